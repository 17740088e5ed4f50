/*
 * Reports every acquisition-property and setting-property element of a design class as a document
 * error located by the element's XPath. Severity is chosen once per class: ERROR when the header
 * state is "operational" or "inUse" or when LabParameters.VALIDATION_DEVELOPMENT_LIKE_OPERATIONAL
 * is true, and WARNING otherwise. Non-design entities give an empty list, and an exception is
 * logged before the errors gathered so far are returned.
 */
package cern.fesa.control.validation.internal;

import cern.fesa.control.configuration.LabParameters;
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
 * Rule reporting non-GSI properties of design classes: errors for operational classes (or when development
 * classes are validated like operational ones), warnings otherwise.
 */
public class LabNonGSIPropertyUsageRule implements ValidationRule {

    private static final Logger LOGGER = LoggerFactory.getLogger(LabNonGSIPropertyUsageRule.class);

    @Override
    public List<FesaDocumentError> execute(File projectPath, FesaEntity entity) {
        List<FesaDocumentError> errors = new LinkedList<>();
        try {
            if (entity instanceof DesignClass) {
                DesignClass designClass = (DesignClass) entity;

                FesaDocumentError.ErrorLevel level;
                String state = designClass.getHeader().getState();
                level = FesaDocumentError.ErrorLevel.WARNING;

                // The state checks run before the flag, so a null state throws even when the flag
                // is true; with the flag true, a "development" class gets ERROR.
                if (state.equals("operational") || state.equals("inUse") || LabParameters.VALIDATION_DEVELOPMENT_LIKE_OPERATIONAL) {
                    level = FesaDocumentError.ErrorLevel.ERROR;
                }

                List<Element> propertyElements = designClass.getPropertyElements();
                for (Element propElem : propertyElements) {
                    String name = propElem.getAttribute("name");

                    // Only these two node names are flagged; other property elements pass
                    // unreported.
                    if (propElem.getNodeName().equals("acquisition-property") || propElem.getNodeName().equals("setting-property")) {
                        String errMsg = "Operational class designs: non GSI-properties such as " + name + " are not allowed.";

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
        // Leaves the entity unchanged and returns false on every call.
        return false;
    }

}
