package cern.fesa.model.type;

/**
 * Kinds of project: a class project holds a class design, a deploy-unit project a deploy unit.
 */
public enum ProjectType {
	CLASS_PROJECT, DEPLOY_UNIT_PROJECT
}
