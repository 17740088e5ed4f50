package cern.fesa.model.entity;

import cern.fesa.model.entity.header.DesignClassHeader;
import cern.fesa.model.entity.header.Header;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.exception.FesaXmlException;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A deploy unit: the classes it deploys and how their scheduling units and client notifications
 * are run.
 */
public class DeployUnit extends FesaEntity {

	public static final String ROOT_TAG = "deploy-unit";

	static final String XPATH_INFORMATION = "/" + ROOT_TAG + "/" + DesignClass.INFORMATION_TAG;

	/** One element per deployed class, holding its name and version. */
	static final String XPATH_CLASS = "/" + ROOT_TAG + "/" + DesignClass.CLASS_TAG;

	static final String XPATH_SCHEDULING = "/" + ROOT_TAG + "/scheduling/";

	/** Concurrency layers, with their prio and scheduling-unit children. */
	static final String XPATH_CONCURRENCY_LAYER = XPATH_SCHEDULING + "concurrency-layer";

	/** Scheduling units of the classes included in the deploy unit, with their prio-order. */
	static final String XPATH_INCLUDED_SCHEDULING_UNIT = XPATH_SCHEDULING + "included-scheduling-unit";

	/** Client notifications, named Class:Name, with their prio. */
	static final String XPATH_CLIENT_NOTIFICATION = XPATH_SCHEDULING + "client-notification";

	/** Client notifications of the classes included in the deploy unit, with their prio-order. */
	static final String XPATH_INCLUDED_CLIENT_NOTIFICATION = XPATH_SCHEDULING + "included-client-notification";

	/**
	 * @param xmlDocument the deploy unit document
	 */
	public DeployUnit(Document xmlDocument) {
		super(xmlDocument);
	}

	@Override
	public Header getHeader() throws FesaException {
		Element headerRoot = getSingleElement(XPATH_INFORMATION);
		if (headerRoot == null) {
			throw new FesaXmlException("Could not extract deploy unit information", this.xmlDocument);
		}
		return new Header(headerRoot);
	}

	/**
	 * @return headers of the deployed classes
	 * @throws FesaException
	 */
	public List<DesignClassHeader> getClasses() throws FesaException {
		List<DesignClassHeader> classes = new ArrayList<DesignClassHeader>();
		for (Element e : getElements(XPATH_CLASS)) {
			classes.add(new DesignClassHeader(e));
		}
		return classes;
	}

	public List<Element> getConcurrencyLayerElements() throws FesaException {
		return getElements(XPATH_CONCURRENCY_LAYER);
	}

	public List<Element> getIncludedSchedulingUnitElements() throws FesaException {
		return getElements(XPATH_INCLUDED_SCHEDULING_UNIT);
	}

	public List<Element> getClientNotificationElements() throws FesaException {
		return getElements(XPATH_CLIENT_NOTIFICATION);
	}

	public List<Element> getIncludedClientNotificationElements() throws FesaException {
		return getElements(XPATH_INCLUDED_CLIENT_NOTIFICATION);
	}
}
