package cern.fesa.control.database;

import cern.fesa.control.instantiation.InstantiationDefinition;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.exception.FesaException;

import java.io.File;
import java.util.List;

/**
 * Interface used as an entry point for all implementations of database
 * management operations.
 */
public interface DataBaseManager {

	/**
	 * Exports Class along with its instances to the database and allocates on
	 * particular cpu specified in FEC tag.
	 * 
	 * @param fesaDocument
	 *            document which is supposed to exported
	 * @return <code>true</code> if exported successful <code>false</code>
	 *         otherwise
	 * @throws FesaException
	 *             if exportation failed
	 */
	public abstract boolean export(FesaDocument fesaDocument) throws FesaException;

	/**
	 * Exports one of instances of Class to the database and allocates on
	 * particular cpu specified in FEC tag.
	 *
	 * @param fesaDocument
	 *            document which is supposed to exported
	 * @param cpu
	 * 			  fully qualified name of cpu where propertys are intended to be allocated
	 * @return <code>true</code> if exported successful <code>false</code>
	 *         otherwise
	 * @throws FesaException
	 *             if exportation failed
	 */
	public abstract boolean export(FesaDocument fesaDocument,String cpu) throws FesaException;



	/**
	 * Gets instantiations from the database for the given deploy unit name.
	 * Before using this method you should invoke appropriate variant of
	 * setRelease method.
	 * 
	 * @param deployUnitName
	 *            the name of the deploy unit whose instantiations should be extracted
	 * @return list of instantiations definitions
	 */
	public abstract List<InstantiationDefinition> getInstantiationDefinitions(String deployUnitName);

	/**
	 * Extracts instantiation from the database to a file
	 * 
	 * @param instantiationDef
	 *            instantiation definition
	 * @param fecFolder
	 *            folder where xml files representing instantiation are deployed
	 *            in the file system
	 * @return containing extracted instantiation
	 */
	public abstract FesaDocument extractInstantiation(InstantiationDefinition instantiationDef, File fecFolder)
			throws FesaException;

	/**
	 * Sets release to the database manager based on the url of a xml file
	 * describing the database.
	 * 
	 * @param releaseDatabase
	 *            to set
	 */
	public abstract void setReleaseDatabase(String releaseDatabase);

}
