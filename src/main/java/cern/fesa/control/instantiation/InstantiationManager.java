package cern.fesa.control.instantiation;

import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.exception.FesaException;

import java.io.File;
import java.util.Map;

/**
 * Creates the FEC folders of a deploy unit and the instance files in them, and brings instance
 * files up to date with their schema.
 */
public interface InstantiationManager {

	/**
	 * Gives the folder of a FEC of the deploy unit, creating it when missing.
	 *
	 * @param deployUnit the deploy unit document
	 * @param fecName name of the FEC
	 * @param fecConfigs FEC configuration options, as offered by {@link #getFecConfigs()}
	 * @return the FEC folder
	 * @throws FesaException if the folder cannot be had
	 */
	File createFec(FesaDocument deployUnit, String fecName, Map<String, String> fecConfigs) throws FesaException;

	/**
	 * Creates the instance file &lt;instanceName&gt;.instance in the FEC folder, from the FEC
	 * schema or as a copy of a base instance file.
	 *
	 * @param deployUnit the deploy unit document
	 * @param fecFolder folder of the FEC, as given by
	 *            {@link #createFec(FesaDocument, String, Map)}
	 * @param instanceName name of the instance file, without extension
	 * @param baseInstance instance file to copy, or null to start from the schema
	 * @return the written instance file
	 * @throws FesaException if the base file is refused or the file cannot be made
	 */
	FesaDocument createInstance(FesaDocument deployUnit, File fecFolder, String instanceName, FesaDocument baseInstance)
			throws FesaException;

	/**
	 * Rewrites an instance file so that it follows its (changed) schema, keeping its content
	 * where the schema still has a place for it.
	 *
	 * @param instanceFile the instance file
	 * @throws FesaException if the file cannot be promoted
	 */
	void promoteInstance(FesaDocument instanceFile) throws FesaException;

	/**
	 * @return the FEC configuration options, by name, each with its possible values
	 */
	Map<String, String[]> getFecConfigs();
}
