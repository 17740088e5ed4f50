package cern.fesa.plugin.editor.instance.ui;

import cern.fesa.model.instance.mutable.MutableDeviceInstance;
import cern.fesa.model.instance.serialize.util.XmlSerializerUtils;
import cern.fesa.model.xml.XmlUtils;
import cern.fesa.plugin.message.Message;
import cern.fesa.plugin.message.Messages;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Section;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Section of a device's form showing the device's information: name, description, configuration and
 * state. It also knows the values the configuration of a device may take.
 */
public class DeviceInformationSection {

	private static final Logger LOGGER = LoggerFactory.getLogger(DeviceInformationSection.class);

	/**
	 * Values of a device's main multiplexing criterion.
	 */
	public static final String[] MUX_CRITERION_VALUES = { "NONE", "USER", "CYCLE" };

	/**
	 * Element of a class's instantiation schema whose enumeration lists the timing domains a device
	 * of the class may have.
	 */
	private static final String TIMING_DOMAIN_ELEMENT = "timing-domain";

	/**
	 * Adds the section to a device's form.
	 * 
	 * @param parent
	 *            body of the device's form
	 * @param toolkit
	 *            form toolkit of the editor
	 * @param device
	 *            the device shown
	 */
	public DeviceInformationSection(Composite parent, FormToolkit toolkit, MutableDeviceInstance device) {
		Section section = toolkit.createSection(parent, Section.TITLE_BAR);
		section.setText(Messages.get(Message.INFORMATION));
		section.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		Composite client = toolkit.createComposite(section);
		client.setLayout(new GridLayout(2, false));
		section.setClient(client);

		addRow(client, toolkit, Message.NAME, device.getName());
		addRow(client, toolkit, Message.DESCRIPTION, device.getDescription());
		addRow(client, toolkit, Message.TIMING_DOMAIN, device.getTimingDomain().getValue());
		addRow(client, toolkit, Message.ACCELERATOR, device.getAccelerator().getValue());
		addRow(client, toolkit, Message.ACCELERATOR_ZONE,
				device.getAcceleratorZone() != null ? device.getAcceleratorZone().getValue() : null);
		addRow(client, toolkit, Message.MAIN_MUX_CRITERION, device.getMuxCriterion().getValue());
		addRow(client, toolkit, Message.STATE, device.getState());
	}

	private static void addRow(Composite client, FormToolkit toolkit, Message label, String value) {
		toolkit.createLabel(client, Messages.get(label));
		toolkit.createLabel(client, value != null ? value : "");
	}

	/**
	 * Reads the timing domains that the schema of the device's class allows: the enumeration of its
	 * timing-domain element.
	 * 
	 * @param schemaLocation
	 *            location of the FEC's instance schema
	 * @param device
	 *            a device of the class
	 * @return the timing domains in schema order; none when the schema cannot be found or read
	 */
	public static String[] parseTimingDomainValues(String schemaLocation, MutableDeviceInstance device) {
		File schema = XmlSerializerUtils.getDesignInstantiationSchema(schemaLocation, device.getFesaClassInstance());
		if (schema == null) {
			return new String[0];
		}

		try {
			Element element = XmlUtils.getFirstChildElement(XmlUtils.buildDocument(schema).getDocumentElement(),
					"xsd:element", TIMING_DOMAIN_ELEMENT);
			if (element == null) {
				LOGGER.warn("No timing domains in {}", schema);
				return new String[0];
			}

			NodeList enumeration = element.getElementsByTagName("xsd:enumeration");
			String[] values = new String[enumeration.getLength()];
			for (int i = 0; i < values.length; i++) {
				values[i] = ((Element) enumeration.item(i)).getAttribute("value");
			}
			return values;
		} catch (ParserConfigurationException | SAXException | IOException e) {
			LOGGER.warn("Unable to read the timing domains from {}", schema, e);
			return new String[0];
		}
	}
}
