package cern.fesa.control.instantiation;

/**
 * An instantiation stored in the database, as listed and extracted by the database manager. No
 * member is needed yet.
 */
public class InstantiationDefinition {

}
