package cern.fesa.control.resource;

/**
 * Locates the resources a release manager works with. No member is needed yet.
 */
public interface ResourceLocator {

}
