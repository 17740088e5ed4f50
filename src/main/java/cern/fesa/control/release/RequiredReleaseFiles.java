/*
 * Decides which changed files of a project must be committed before a release: the three
 * makefiles, anything under generated/cpp or generated/xml, the project's design document, and
 * anything under the folder that FesaProjectUtils.getProjectSourceFolder gives.
 * filterRequiredFiles takes a collection of relative paths, throws on any absolute one, and keeps
 * only those that isRequiredForRelease accepts.
 */
package cern.fesa.control.release;

import cern.fesa.control.creation.FesaProjectUtils;
import cern.fesa.model.type.ProjectType;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class RequiredReleaseFiles {

    public static final File MAKEFILE = new File("Makefile");

    public static final File MAKEFILE_DEP = new File("Makefile.dep");

    public static final File MAKEFILE_SPECIFIC = new File("Makefile.specific");

    public static final String GENERATED = "generated";

    public static final String GENERATED_CPP = "generated/cpp";

    public static final String GENERATED_XML = "generated/xml";


    /*
     * The paths to these files are relative to the project folder
     */
    public static final File[] REQUIRED_FILES = new File[] {
            MAKEFILE,
            MAKEFILE_DEP,
            MAKEFILE_SPECIFIC,
    };

    public static final Path[] REQUIRED_FOLDERS = new Path[] {
            Paths.get(GENERATED_CPP),
            Paths.get(GENERATED_XML)
    };


    public static boolean isRequiredForRelease(File file, String projectName, ProjectType projectType) {
        for(File f : REQUIRED_FILES) {
            // File.equals compares the whole relative path, so "Makefile" matches but
            // "src/Makefile" does not.
            if (f.equals(file)) {
                return true;
            }
        }
        // Normalizing removes "." and ".." parts, so "generated/../generated/cpp/a.cpp" becomes
        // "generated/cpp/a.cpp" before the folder test; startsWith compares whole path elements,
        // so "generated/cppx/a" does not match.
        Path filePath = Paths.get(file.getPath()).normalize();
        for(Path p : REQUIRED_FOLDERS ) {
            if (filePath.startsWith(p)) {
                return true;
            }
        }
        /*
         * NOTE: We always check for the design file.
         */
        String designFile = FesaProjectUtils.getProjectDocument(projectName, projectType).getPath();
        /* original design file */
        if (file.getPath().equals(designFile)) return true;

        /* design source */
        if(filePath.startsWith(FesaProjectUtils.getProjectSourceFolder(projectName).getPath())) {
            // The design file test above compares the raw path string, while this source folder
            // test uses the normalized path with element-wise startsWith.
            return true;
        }
        return false;
    }

    /* From the list of files given, returns only the ones that are required for release.
       Only relative paths are accepted.
     */
    public static List<File> filterRequiredFiles(Collection<? extends File> files, String projectName, ProjectType projectType) {
        // The result is sized to the input, the largest it can grow to.
        List<File> result = new ArrayList<>(files.size());

        for (File file : files) {
            // A single absolute path stops the whole filter with a RuntimeException instead of
            // being skipped.
            if (file.isAbsolute())
                throw new RuntimeException("Given file has absolute path, only relative paths are accepted: " + file.getPath());

            if (isRequiredForRelease(file, projectName, projectType)) {
                result.add(file);
            }
        }
        return result;
    }
}
