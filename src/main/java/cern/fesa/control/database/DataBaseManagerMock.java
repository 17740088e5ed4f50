/*
 * Implements the database manager contract with no side effects: both export variants report
 * success, instantiation lookup yields an empty list, extraction yields null and the release
 * database setting is discarded, so calling code can follow its normal path with no database
 * present.
 */
package cern.fesa.control.database;

import cern.fesa.control.instantiation.InstantiationDefinition;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.exception.FesaException;

import java.io.File;
import java.util.Collections;
import java.util.List;

/**
 * <code>DataBaseManagerMock</code> does no database work: exports always
 * succeed and no instantiations are found.
 */
public class DataBaseManagerMock implements DataBaseManager {

	@Override
	public boolean export(FesaDocument fesaDocument) throws FesaException {
		return true;
	}
	@Override
	public boolean export(FesaDocument fesaDocument, String cpu) throws FesaException {
		return true;
	}

	@Override
	public List<InstantiationDefinition> getInstantiationDefinitions(String deployUnitName) {
		// Collections.emptyList is immutable, so a caller that tries to add to the returned list
		// gets an UnsupportedOperationException.
		return Collections.emptyList();
	}

	@Override
	public FesaDocument extractInstantiation(InstantiationDefinition instantiationDef, File fecFolder)
			throws FesaException {
		return null;
	}

	@Override
	public void setReleaseDatabase(String releaseDatabase) {

	}

}
