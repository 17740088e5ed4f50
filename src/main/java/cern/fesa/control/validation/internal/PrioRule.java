/*
 * Checks that thread priorities in a deploy unit or an instantiation follow the ordering that the
 * class level implies, and reports each breach as an error. For a deploy unit, concurrency layers
 * are sorted by their prio attribute and their scheduling units' prio-order must not rise as prio
 * rises; client notifications are grouped per class and checked the same way. For an
 * instantiation, each class's client-notification threads must have non-increasing prio in
 * document order. Any exception stops the rule and returns only the errors found before it.
 */
package cern.fesa.control.validation.internal;

import cern.fesa.model.document.FesaDocumentError;
import cern.fesa.model.document.FesaDocumentError.ErrorLevel;
import cern.fesa.model.entity.DeployUnit;
import cern.fesa.model.entity.FesaEntity;
import cern.fesa.model.entity.InstantiationClass;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.xml.XmlUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

public class PrioRule implements ValidationRule {

	private static final Logger LOGGER = LoggerFactory.getLogger(ValidationRule.class);

	/**
	 * Orders elements by ascending numeric prio; an element with no prio attribute sorts as prio
	 * 10, and a non-numeric value throws NumberFormatException out of the sort.
	 */
	public class PrioElementComparator implements Comparator<Element> {
		public int compare(Element cl1, Element cl2) {
			Integer prio1 = getPrio(cl1);
			Integer prio2 = getPrio(cl2);

			return prio1.compareTo(prio2);
		}

		private Integer getPrio(Element elem) {
			String prio = elem.getAttribute("prio");
			if (prio.isEmpty()) {
				prio = "10";
			}
			return Integer.parseInt(prio);
		}
	}

	@Override
	public List<FesaDocumentError> execute(File projectPath, FesaEntity entity) {
		List<FesaDocumentError> errors = new LinkedList<FesaDocumentError>();

		try {
			if (entity instanceof DeployUnit) {
				PrioElementComparator prioComparator = new PrioElementComparator();
				DeployUnit deploy = (DeployUnit) entity;

				List<Element> concurrencyLayers = deploy.getConcurrencyLayerElements();
				Collections.sort(concurrencyLayers, prioComparator);
				// Layers are walked from lowest to highest prio, so prio-order must stay equal or
				// fall; starting at MAX_VALUE and MIN_VALUE lets the first layer pass.
				int previousPrioOrder = Integer.MAX_VALUE;
				int previousPrio = Integer.MIN_VALUE;
				for (Element cl : concurrencyLayers) {
					String clName = cl.getAttribute("name");
					int prioOrder = getConcurrencyLayerPrioOrder(deploy, cl);
					// -1 means the layer's scheduling units disagree on prio-order; 0 means none
					// of them sets one, so the layer is not ordered at all.
					if (prioOrder < 0) {
						errors.add(new FesaDocumentError(ErrorLevel.ERROR, "Concurrency layer '" + clName
								+ "' contains scheduling units with different prio-order", -1, -1, XmlUtils.xPathFromNode(cl)));
					} else if (prioOrder > 0) {
						if (!cl.hasAttribute("prio")) {
							errors.add(new FesaDocumentError(ErrorLevel.ERROR, "Concurrency layer '" + clName
									+ "' needs a prio attribute because it contains schedulings units with prio-order defined", -1,
									-1, XmlUtils.xPathFromNode(cl)));
						} else {
							int prio = Integer.parseInt(cl.getAttribute("prio"));
							// Example: prio 1 with prio-order 3, then prio 2 with prio-order 5,
							// gives 3 < 5 and an error. Two layers sharing one prio but with
							// different prio-orders are also an error.
							if (previousPrioOrder < prioOrder || (previousPrio == prio && previousPrioOrder != prioOrder)) {
								errors.add(new FesaDocumentError(ErrorLevel.ERROR, "Concurrency layer '" + clName
										+ "' does not respect the prio ordering defined at class level", -1, -1, XmlUtils.xPathFromNode(cl)));
							}
							// Only layers that carry a prio-order update the previous values, so
							// unordered layers in between do not break the chain.
							previousPrioOrder = prioOrder;
							previousPrio = prio;
						}
					}
				}
				// verify client notification priorities
				Map<String, List<Element>> cnByClass = getClientNotifications(deploy);
				// Each class's notifications are checked separately, so the previous values are
				// reset for every group.
				for (List<Element> clientNotifications : cnByClass.values()) {
					Collections.sort(clientNotifications, prioComparator);
					previousPrioOrder = Integer.MAX_VALUE;
					previousPrio = Integer.MIN_VALUE;
					for (Element cn : clientNotifications) {
						String cnName = cn.getAttribute("name");
						int prioOrder = getClientNotificationPrioOrder(deploy, cnName);
						// The prio attribute is required here; an empty value throws and ends the
						// whole rule. Unlike the layer check, an equal prio is an error even when
						// the prio-orders match.
						int prio = Integer.parseInt(cn.getAttribute("prio"));
						if (previousPrioOrder < prioOrder || previousPrio == prio) {
							errors.add(new FesaDocumentError(ErrorLevel.ERROR, "Client notification '" + cnName
									+ "' does not respect the prio ordering. '", -1, -1, XmlUtils.xPathFromNode(cn)));
						}
						previousPrioOrder = prioOrder;
						previousPrio = prio;
					}
				}
			} else if (entity instanceof InstantiationClass) {
				InstantiationClass instance = (InstantiationClass) entity;
				List<String> classNames = instance.getClassNames();
				for (String className : classNames) {
					// Threads must be listed with non-increasing prio; for example 50, 40, 45
					// reports the third thread.
					int previousPrio = Integer.MAX_VALUE;
					for (Element e : instance.getClientNotificationThreadsElements(className)) {
						if (e.hasAttribute("prio")) {
							int prio = Integer.parseInt(e.getAttribute("prio"));
							if (prio > previousPrio) {
								errors.add(new FesaDocumentError(ErrorLevel.ERROR, "Client notification '" + e.getTagName()
										+ "' does not respect the prio ordering", -1, -1, XmlUtils.xPathFromNode(e)));
							}
							previousPrio = prio;
						} else {
							// A thread without prio is skipped and leaves previousPrio unchanged,
							// so the next thread is compared with the last one that had a prio.
							LOGGER.info("Priority check could not be performed, priority attribute missing in thread configuration in {}", instance.getName());
						}
					}
				}
			}
		} catch (Exception e) {
			LOGGER.error("Could not execute prio rule: {}", e.getMessage());
		}
		return errors;
	}

	@Override
	public boolean fix(File projectPath, FesaEntity entity) {
		// Automatic fix is not supported
		return false;
	}

	/**
	 * Collects the distinct prio-order values of the included scheduling units that this layer
	 * references. It returns 0 if there are none, that value if there is exactly one, and -1 if
	 * there are several.
	 */
	private int getConcurrencyLayerPrioOrder(DeployUnit deploy, Element concurrencyLayer) throws FesaException {
		List<Element> includedSU = deploy.getIncludedSchedulingUnitElements();
		Set<Integer> prioOrder = new HashSet<Integer>(1);
		List<Element> schedulingUnits = deploy.getElements(concurrencyLayer, "scheduling-unit");
		for (Element su : schedulingUnits) {
			String suName = su.getAttribute("scheduling-unit-name-ref");
			for (Element isu : includedSU) {
				if (isu.getAttribute("name").equals(suName)) {
					String prioOrderStr = isu.getAttribute("prio-order");
					if (!prioOrderStr.isEmpty()) {
						prioOrder.add(Integer.parseInt(prioOrderStr));
					}
				}
			}
		}
		if (prioOrder.isEmpty()) {
			return 0;
		}
		if (prioOrder.size() == 1) {
			return prioOrder.iterator().next();
		}
		return -1;
	}

	/**
	 * Groups client notifications by the text before the first ':' in their name. A name without
	 * ':' makes substring throw, which ends the rule.
	 */
	private Map<String, List<Element>> getClientNotifications(DeployUnit deploy) throws FesaException {
		Map<String, List<Element>> clByClass = new HashMap<String, List<Element>>();
		List<Element> clientNotifications = deploy.getClientNotificationElements();
		for (Element cn : clientNotifications) {
			String cnName = cn.getAttribute("name");
			String className = cnName.substring(0, cnName.indexOf(':'));
			if (clByClass.containsKey(className)) {
				clByClass.get(className).add(cn);
			} else {
				List<Element> classCls = new ArrayList<Element>();
				classCls.add(cn);
				clByClass.put(className, classCls);
			}
		}
		return clByClass;
	}

	/**
	 * Returns the prio-order of the included client notification with this name, or 0 when none
	 * matches; a match with an empty prio-order throws.
	 */
	private int getClientNotificationPrioOrder(DeployUnit deploy, String clientNotificationName) throws FesaException {
		List<Element> includedCN = deploy.getIncludedClientNotificationElements();
		for (Element icn : includedCN) {
			if (icn.getAttribute("name").equals(clientNotificationName)) {
				return Integer.parseInt(icn.getAttribute("prio-order"));
			}
		}
		return 0;
	}
}
