package cern.fesa.control.release;

import cern.fesa.control.repository.RepositoryManager;
import cern.fesa.control.resource.ClassProjectLocator;
import cern.fesa.control.validation.DocumentFixer;
import cern.fesa.control.validation.Validator;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.document.FesaDocumentError;
import cern.fesa.model.entity.DeployUnit;
import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.entity.FesaEntity;
import cern.fesa.model.entity.header.DesignClassHeader;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.type.ProjectType;
import cern.fesa.model.version.Version;
import cern.fesa.utils.file.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.SortedSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs the pre-release checks on a batch of class designs and deploy units. Findings are appended
 * to the caller's problem list. The collaborators set through the setters are used without null
 * checks.
 */
public class ReleaseChecker {

	private static final Logger LOGGER = LoggerFactory.getLogger(ReleaseChecker.class);

	protected static final Validator VALIDATOR = new Validator();
	protected DocumentFixer documentFixer;
	protected ReleaseManager releaseManager;
	protected RepositoryManager repositoryManager;

	/**
	 *
	 * Check if a release is possible for a list of documents and a given list of cpus.
	 *
	 * @param documents the fesa documents
	 * @param cpus a list of cpus
	 * @param problems a list containing any problem encountered while releasing
	 * @param sortedDocumentsOut the sorted documents that will be used for release
	 * @param ignoreFesaDocuments true if uncommitted design files are ignored
	 * @return true if release is possible
	 */
	public boolean isReleasePossible(List<FesaDocument> documents, List<String> cpus, List<ReleaseProblem> problems,
			SortedSet<DependencyContainer> sortedDocumentsOut, boolean ignoreFesaDocuments) {
		// The sorted set is copied to sortedDocumentsOut before any check, so the caller gets the
		// release order even when the release is refused.
		SortedSet<DependencyContainer> sortedDocuments = releaseManager.sortForRelease(documents);

		if (sortedDocumentsOut != null) {
			sortedDocumentsOut.clear();
			sortedDocumentsOut.addAll(sortedDocuments);
		}

		// Checks run in this order and stop at the first that fails, so problems holds findings
		// only up to that step. The workspace check comes before the relation check, which takes
		// the workspace from the first document only.
		if (!checkValidity(sortedDocuments, problems)) {
			return false;
		}

		if (!checkNotAlreadyReleased(sortedDocuments, cpus, problems)) {
			return false;
		}

		if (!precheckAllDocuments(sortedDocuments, cpus, problems)) {
			return false;
		}

		if (!checkDocumentsInSameWorkspace(sortedDocuments, problems)) {
			return false;
		}

		if (!checkRelationAvailability(sortedDocuments, cpus, problems)) {
			return false;
		}

		if (!checkRepositoryState(sortedDocuments, problems, ignoreFesaDocuments)) {
			return false;
		}

		// Some steps record ERROR problems yet return true, such as a failed tag lookup, so they
		// are caught here. Entries already in the caller's list before this call also count.
		for (ReleaseProblem problem : problems) {
			if (problem.getLevel() == ReleaseProblem.Level.ERROR) {
				return false;
			}
		}

		return true;
	}

	/**
	 *
	 * Check if a document is valid, as well as its properties.
	 *
	 * @param document the document to check
	 * @return the errors found for the document
	 */
	public List<FesaDocumentError> isValid(final FesaDocument document) {
		List<FesaDocumentError> errors;

		// fix document if needed
		DocumentFixer.FixResult result = documentFixer.fix(document);
		// The fixer may change the document before it is validated. If fixing fails, its error is
		// the only one reported and validation is skipped.
		if (result.isOk()) {
			errors = VALIDATOR.validate(document, false);
		} else {
			errors = Collections.singletonList(result.error);
		}

		return errors;
	}

	/**
	 *
	 * Return true if all documents are valid.
	 *
	 * @param sortedDocuments
	 * @param problems
	 * @return true if all documents are valid
	 */
	public boolean checkValidity(SortedSet<DependencyContainer> sortedDocuments, List<ReleaseProblem> problems) {
		boolean allValid = true;
		// Every document is validated without stopping early, so each invalid one gets its own
		// InvalidDocument problem.
		for (DependencyContainer container : sortedDocuments) {
			FesaDocument fesaDocument = container.fesaDocument;
			List<FesaDocumentError> errors = isValid(fesaDocument);
			if (Validator.containsError(errors)) {
				allValid = false;
				problems.add(new InvalidDocument(fesaDocument));
			}
		}
		return allValid;
	}

	/**
	 *
	 * Return false if one of the documents is already released for one of the given cpus.
	 *
	 * @param sortedDocuments
	 * @param cpus
	 * @param problems
	 * @return true if no documents are released for given cpus.
	 */
	private boolean checkNotAlreadyReleased(SortedSet<DependencyContainer> sortedDocuments, List<String> cpus, List<ReleaseProblem> problems) {
		for (DependencyContainer container : sortedDocuments) {
			// Check if it is already released
			FesaDocument fesaDocument = container.fesaDocument;

			ProjectType type;
			if (fesaDocument.isDesignClass()) {
				type = ProjectType.CLASS_PROJECT;
			} else if (fesaDocument.isDeployUnit()) {
				type = ProjectType.DEPLOY_UNIT_PROJECT;
			} else {
				problems.add(new DefaultReleaseProblem(ReleaseProblem.Level.ERROR, fesaDocument,
						"Expected document " + fesaDocument.getName() + " to be a class design or a deploy unit", null));
				return false;
			}

			try {
				FesaEntity entity = fesaDocument.read();
				for (String cpu : cpus) {
					// Name and version come from the document content, not the project folder. The
					// first released name, version and cpu combination ends the check.
					if (releaseManager.isReleased(entity.getName(), entity.getVersion(), type, cpu)) {
						problems.add(new AlreadyReleased(fesaDocument, cpu));
						return false;
					}
				}
			} catch (FesaException e) {
				LOGGER.error("Could not check release status for " + fesaDocument.getName(), e);
				problems.add(new DefaultReleaseProblem(ReleaseProblem.Level.ERROR, fesaDocument,
						"Could not check release status for " + fesaDocument.getName(), null));
				return false;
			}
		}

		return true;
	}

	/**
	 *
	 * Check if all documents pass the release precheck for every cpu given.
	 *
	 * @param sortedDocuments
	 * @param cpus
	 * @param problems
	 * @return true if are ready for release
	 */
	public boolean precheckAllDocuments(SortedSet<DependencyContainer> sortedDocuments, List<String> cpus, List<ReleaseProblem> problems) {
		for (DependencyContainer container : sortedDocuments) {
			FesaDocument fesaDocument = container.fesaDocument;
			for (String cpu : cpus) {
				if (!releaseManager.precheckRelease(fesaDocument.getProjectPath(), cpu)) {
					problems.add(new PrecheckFailed(fesaDocument, cpu));
					return false;
				}
			}
		}
		return true;
	}

	/**
	 *
	 * Returns true if all documents belong to the same workspace.
	 *
	 * @param sortedDocuments The orderd FESA documents
	 * @param problems The problems found till the moment of check
	 * @return True if all documents are located in the same workspace.
	 */
	public boolean checkDocumentsInSameWorkspace(SortedSet<DependencyContainer> sortedDocuments, List<ReleaseProblem> problems) {
		File workspace = null;
		for (DependencyContainer container : sortedDocuments) {
			FesaDocument fesaDocument = container.fesaDocument;
			// The workspace is the parent folder of the project folder. The first document sets
			// the reference, and an empty set passes.
			File currentProjectWorkspace = fesaDocument.getProjectPath().getParentFile();
			
			if(workspace == null) {
				workspace = currentProjectWorkspace;
			} else if(!currentProjectWorkspace.equals(workspace)) {
				problems.add(new DefaultReleaseProblem(ReleaseProblem.Level.ERROR, null, "Not all fesa documents are in the same workspace.", null));
				return false;
			}
			
		}
		return true;
	}

	/**
	 *
	 * Check if all relation are satisfied by:
	 * 	- also contained in the list
	 * 	- be released
	 * @param sortedDocuments
	 * @param cpus
	 * @param problems
	 * @return true if relations are satisfied
	 */
	public boolean checkRelationAvailability(SortedSet<DependencyContainer> sortedDocuments, List<String> cpus, List<ReleaseProblem> problems) {
		try {
			File workspace = null;
			List<DesignClassHeader> composedClasses;
			for (DependencyContainer container : sortedDocuments) {
				FesaDocument fesaDocument = container.fesaDocument;
				

				if(workspace == null) {
					workspace = fesaDocument.getProjectPath().getParentFile();
				}
				
				FesaEntity entity = fesaDocument.read();
				
				// Check that asociations are satisfied
				if (entity instanceof DesignClass) {
					composedClasses = ((DesignClass) entity).getCompositions();
					List<DesignClassHeader> associatedClasses = ((DesignClass) entity).getAssociations();
					for (DesignClassHeader associatedClass : associatedClasses) {
						String depName = associatedClass.getName();
						Version depVersion = associatedClass.getVersion();
						
						// An association is satisfied by a batch entry with equal name and
						// version, or else by a released class of that version looked up without a
						// cpu.
						boolean dependencyInReleaseBatch = containsDependency(sortedDocuments, associatedClass);
						if (!dependencyInReleaseBatch) {
							if (ClassProjectLocator.getReleasedClass(depName, depVersion) == null) {
								problems.add(new UnsatisfiedDependency(fesaDocument, associatedClass, null));
								return false;
							} else {
								// The local class is looked up by name only. A differing version
								// adds a problem but does not fail the check.
								FesaDocument localClass = ClassProjectLocator.getLocalClass(workspace, depName, null);
								if(localClass != null) { //The local class version differs from the one used as dependency
									Version localVersion = localClass.read().getVersion();
									if(!localVersion.equals(depVersion)) {
										problems.add(new LocalClassVersionNotUsed(fesaDocument, depName, depVersion, localVersion));
									}
								}
							}
						}
					}
					
				} else if (entity instanceof DeployUnit) {
					composedClasses = ((DeployUnit) entity).getClasses();
				} else {
					throw new FesaException("Expected document " + fesaDocument.getName() + " to be a class design or a deploy unit");
				}
	
				// composedClasses is set in both branches above and the other branch throws, so it
				// is always assigned here.
				for (DesignClassHeader composedClass : composedClasses) {
					String depName = composedClass.getName();
					Version depVersion = composedClass.getVersion();
					boolean dependencyInReleaseBatch = containsDependency(sortedDocuments, composedClass);
					if (!dependencyInReleaseBatch) {
						// A composition not in the batch must be released for every cpu. The first
						// cpu where it is missing fails the check; continue only moves on to the
						// next cpu.
						for (String cpu : cpus) {
							if (ClassProjectLocator.isClassReleased(depName, depVersion, cpu)) {
								continue;
							}

							problems.add(new UnsatisfiedDependency(fesaDocument, composedClass, cpu));
							return false;
						}
						
						FesaDocument localClass = ClassProjectLocator.getLocalClass(workspace, depName, null);
						if(localClass != null) { //The local class version differs from the one used as dependency
							Version localVersion = localClass.read().getVersion();
							if(!localVersion.equals(depVersion)) {
								problems.add(new LocalClassVersionNotUsed(fesaDocument, depName, depVersion, localVersion));
							}
						}
					}
				}

			}
		} catch (FesaException e) {
			// Any FesaException, including the one for an unexpected document type, becomes one
			// ERROR problem with no document.
			LOGGER.error("Exception checking dependencies", e);
			problems.add(new DefaultReleaseProblem(ReleaseProblem.Level.ERROR, null,
					"Exception checking dependencies: " + e.getMessage(), null));
			return false;
		}

		return true;
	}

	/**
	 *
	 * Check if all projects are working copies of the repository.
	 *
	 * @param sortedDocuments
	 * @param problems
	 * @return true if all documents are in repository
	 */
	public boolean checkProjectsOnRepository(SortedSet<DependencyContainer> sortedDocuments, List<ReleaseProblem> problems) {
		for (DependencyContainer container : sortedDocuments) {
			FesaDocument fesaDocument = container.fesaDocument;
			File project = fesaDocument.getProjectPath();

			try {
				if (!repositoryManager.isProjectWorkingCopy(project)) {
					problems.add(new ProjectNotOnRepository(fesaDocument));
					return false;
				}
			} catch (FesaException e) {
				LOGGER.error("Exception checking project status on repository", e);
				problems.add(new DefaultReleaseProblem(ReleaseProblem.Level.ERROR, null,
						"Exception checking project " + fesaDocument.getName() + " status on repository: " + e.getMessage(), null));
				return false;
			}
		}
		return true;
	}

	/**
	 *
	 * Check if all projects have modified files  committed in repository
	 *
	 * @param sortedDocuments
	 * @param problems
	 * @param ignoreFesaDocuments <code>boolean</code> true if the uncommitted design files are ignored 
	 * @return true if all required files are committed in repository
	 */

	public boolean checkProjectsCommittedRequiredFiles(SortedSet<DependencyContainer> sortedDocuments, List<ReleaseProblem> problems, boolean ignoreFesaDocuments) {

		boolean isCommitted = true;
		
		for (DependencyContainer container : sortedDocuments) {
			FesaDocument fesaDocument = container.fesaDocument;

			// The call also adds a warning for an existing tag or a release branch, or an ERROR if
			// the lookup fails. In that last case the files are still checked.
			if(checkProjectTagsExistInRepository(fesaDocument, problems)) {	//On this case the local changes are not considered.
				continue;
			}
			
			try {
				File project = fesaDocument.getProjectPath();
				List<File> changes = repositoryManager.projectStatus(project);

				// filterRequiredFiles throws a RuntimeException for absolute paths, which is not
				// caught here, so projectStatus must return paths relative to the project.
				List<File> requiredFiles = RequiredReleaseFiles.filterRequiredFiles(changes, fesaDocument.getProjectName(), fesaDocument.getProjectType());

				if(!requiredFiles.isEmpty()) {
					List<String> fileNames = new ArrayList<String>();
					
					for (File f : requiredFiles) {
						// With ignoreFesaDocuments, uncommitted .design and .deploy files give
						// only INFO problems and do not make the check fail.
						if(ignoreFesaDocuments && (FileUtils.getExtension(f).equals(".design") || FileUtils.getExtension(f).equals(".deploy"))) {
							problems.add(new DefaultReleaseProblem(ReleaseProblem.Level.INFO, fesaDocument, "Local changes are not committed on the repository: " + f.getName(), null));
						} else {
							fileNames.add(f.getPath());
						}
					}
					
					if(!fileNames.isEmpty()) {
						// The loop goes on, so the uncommitted files of every document are listed.
						// UncommittedFiles is only a WARNING; the false return is what refuses the
						// release.
						isCommitted = false;
						problems.add(new UncommittedFiles(fesaDocument,fileNames));
					}

				}

			} catch (FesaException e) {
				LOGGER.error("Exception checking local project files are committed on repository", e);
				problems.add(new DefaultReleaseProblem(ReleaseProblem.Level.ERROR, fesaDocument,
						"Exception checking local project files are committed on repository " + e.getMessage() , null));
				return false;
			}
		}

		return isCommitted;
	}

	/**
	 * Checks that all given documents (projects) are located on the repository and also
	 * checks that required files are committed on the repository and return true if
	 * there are no uncommitted files. If there are uncommitted files but
	 * they are all for FESA documents and we ignore them, it will return true anyway!!!
	 *
	 * @param sortedDocuments
	 * @param problems
	 * @param ignoreFesaDocuments
	 * @return true if the repository state allows the release
	 */
	public boolean checkRepositoryState(SortedSet<DependencyContainer> sortedDocuments, List<ReleaseProblem> problems,
			boolean ignoreFesaDocuments) {
		// The && skips the commit check unless every project is a working copy.
		return checkProjectsOnRepository(sortedDocuments, problems)
				&& checkProjectsCommittedRequiredFiles(sortedDocuments, problems, ignoreFesaDocuments);
	}

	/**
	 * Returns true and records TagAlreadyExists if the repository already has a tag for the
	 * document's version, looked up by project folder name. Otherwise records the project's
	 * branch, if any. On a failed lookup it records an ERROR and returns false.
	 */
	public boolean checkProjectTagsExistInRepository(FesaDocument fesaDocument, List<ReleaseProblem> problems) {
		File project = fesaDocument.getProjectPath();
		boolean tagExists = false;

		try {
			String branchName = null;
			FesaEntity entity = fesaDocument.read();
			Version version = entity.getVersion();
			if (entity instanceof DesignClass) {
				tagExists = repositoryManager.doesTagExist(project.getName(), ProjectType.CLASS_PROJECT, version);
			} else if (entity instanceof DeployUnit) {
				tagExists = repositoryManager.doesTagExist(project.getName(), ProjectType.DEPLOY_UNIT_PROJECT, version);
			}

			if (tagExists) {
				problems.add(new TagAlreadyExists(fesaDocument, version.toString()));
			} else {
				// check if the project is on a release branch
				branchName = repositoryManager.getProjectBranch(project);
			}

			if (branchName != null) {
				problems.add(new ProjectReleaseBranch(fesaDocument, branchName));
			}

		} catch (FesaException e) {
			LOGGER.error("Exception checking project tag on repository ", e);
			problems.add(new DefaultReleaseProblem(ReleaseProblem.Level.ERROR, fesaDocument,
					"Exception checking project tag on repository " + e.getMessage(), null));
		}

		return tagExists;
	}

	/**
	 * True if the batch holds a design class with the same name and version; deploy units never
	 * match. Every document is read again on each call, and read failures propagate.
	 */
	private boolean containsDependency(SortedSet<DependencyContainer> sortedDocuments, DesignClassHeader designClass) throws FesaException {
		for (DependencyContainer container : sortedDocuments) {
			FesaDocument fesaDocument = container.fesaDocument;
			FesaEntity entity = fesaDocument.read();
			if (!(entity instanceof DesignClass)) {
				continue;
			}

			if (!entity.getName().equals(designClass.getName())) {
				continue;
			}

			if (!entity.getVersion().equals(designClass.getVersion())) {
				continue;
			}

			return true;
		}

		return false;
	}

	/**
	 * Set the {@link DocumentFixer} to use.
	 *
	 * @param documentFixer the {@link DocumentFixer} to use.
	 */
	public void setDocumentFixer(DocumentFixer documentFixer) {
		this.documentFixer = documentFixer;
	}

	public void setReleaseManager(ReleaseManager releaseManager) {
		this.releaseManager = releaseManager;
	}

	public void setRepositoryManager(RepositoryManager repositoryManager) {
		this.repositoryManager = repositoryManager;
	}

}
