/*
 * Scans a design class's property elements and reports each acquisition-property or
 * setting-property element as a document error. The error is at ERROR level when the class header
 * state is "operational" or "inUse", and at WARNING otherwise. Any other entity type yields an
 * empty list. Any exception during the scan is logged and ends it, returning whatever errors were
 * collected so far.
 */
package cern.fesa.control.validation.internal;

import cern.fesa.model.document.FesaDocumentError;
import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.entity.FesaEntity;
import cern.fesa.model.xml.XmlUtils;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

/**
 * Rule reporting non-GSI properties of design classes: errors for operational classes, warnings otherwise.
 */
public class LabGSIPropertiesRule implements ValidationRule {

    private static final Logger LOGGER = LoggerFactory.getLogger(LabGSIPropertiesRule.class);

    @Override
    public List<FesaDocumentError> execute(File projectPath, FesaEntity entity) {
        List<FesaDocumentError> errors = new LinkedList<>();
        try {
            if (entity instanceof DesignClass) {
                DesignClass designClass = (DesignClass) entity;

                FesaDocumentError.ErrorLevel level;
                String state = designClass.getHeader().getState();
                // WARNING is the default; for example, a state of "development" stays WARNING,
                // while "inUse" raises the level to ERROR for every property reported below.
                level = FesaDocumentError.ErrorLevel.WARNING;

                // A null state throws here, and through the catch below the rule returns an empty
                // list.
                if ((state.equals("operational") || state.equals("inUse"))) {
                    level = FesaDocumentError.ErrorLevel.ERROR;
                }

                List<Element> propertyElements = designClass.getPropertyElements();
                for (Element propElem : propertyElements) {
                    String name = propElem.getAttribute("name");

                    // Property elements with any other node name are not reported.
                    if (propElem.getNodeName().equals("acquisition-property") || propElem.getNodeName().equals("setting-property")) {
                        String errMsg = "Operational class designs: non GSI-properties such as " + name + " are not allowed.";

                        // Passes -1 for both numeric positions and locates the element by the
                        // XPath built from the node.
                        errors.add(new FesaDocumentError(level, errMsg, -1, -1, XmlUtils.xPathFromNode(propElem)));
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.error("Could not apply non-GSI property validation rule: " + e.getMessage());
        }
        return errors;
    }

    @Override
    public boolean fix(File projectPath, FesaEntity entity) {
        return false;
    }

}
