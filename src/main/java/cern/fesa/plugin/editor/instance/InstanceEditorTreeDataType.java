package cern.fesa.plugin.editor.instance;

/**
 * Kinds of node of the instance editor's tree, each with a form of its own.
 */
public enum InstanceEditorTreeDataType {
	DEVICE
}
