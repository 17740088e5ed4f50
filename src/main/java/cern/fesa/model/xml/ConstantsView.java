package cern.fesa.model.xml;

import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.exception.FesaException;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.objecthunter.exp4j.Expression;
import net.objecthunter.exp4j.ExpressionBuilder;

import org.w3c.dom.Element;

/**
 * The values of a class's numeric constants, evaluated where a value is an expression over
 * numbers and other constants of the class (e.g. <code>2*N</code>).
 */
public class ConstantsView {

	/** Value text of every constant, by name. */
	private final Map<String, String> definitions = new HashMap<String, String>();

	/** Evaluated value of every numeric constant, by name. */
	private final Map<String, Double> values = new HashMap<String, Double>();

	/**
	 * @param designClass class whose constants are evaluated
	 * @param projectPath folder of the class project
	 * @throws FesaException if the value of a numeric constant cannot be evaluated
	 */
	public ConstantsView(DesignClass designClass, File projectPath) throws FesaException {
		Map<String, String> types = new HashMap<String, String>();
		for (Element constant : designClass.getCustomConstants()) {
			definitions.put(constant.getAttribute("name"), constant.getAttribute("value").trim());
			types.put(constant.getAttribute("name"), constant.getAttribute("type"));
		}
		for (Map.Entry<String, String> type : types.entrySet()) {
			// String and bool constants are not arithmetic.
			if (!DesignClass.ConstantType.STRING.equalsValue(type.getValue())
					&& !DesignClass.ConstantType.BOOL.equalsValue(type.getValue())) {
				evaluate(type.getKey(), new HashMap<String, Boolean>());
			}
		}
	}

	/**
	 * @param name name of a numeric constant
	 * @return its value, written as a whole number when it is one (e.g. "8"), or null if the class
	 *         has no such numeric constant
	 */
	public String getEvaluatedValue(String name) {
		Double value = values.get(name);
		if (value == null) {
			return null;
		}
		if (value == Math.rint(value) && !Double.isInfinite(value) && Math.abs(value) < 1e18) {
			return Long.toString(value.longValue());
		}
		return value.toString();
	}

	/**
	 * @param visiting constants whose evaluation is under way, to refuse circular definitions
	 */
	private double evaluate(String name, Map<String, Boolean> visiting) throws FesaException {
		if (values.containsKey(name)) {
			return values.get(name);
		}
		String definition = definitions.get(name);
		if (definition == null) {
			throw new FesaException("Constant " + name + " is not defined");
		}
		if (visiting.put(name, Boolean.TRUE) != null) {
			throw new FesaException("Constant " + name + " is defined through itself");
		}
		try {
			Set<String> others = new HashSet<String>(definitions.keySet());
			others.remove(name);
			Expression expression = new ExpressionBuilder(definition).variables(others).build();
			for (String variable : expression.getVariableNames()) {
				expression.setVariable(variable, evaluate(variable, visiting));
			}
			double value = expression.evaluate();
			values.put(name, value);
			return value;
		} catch (RuntimeException e) {
			throw new FesaException("Could not evaluate constant " + name + " = " + definition + ": " + e.getMessage(), e);
		}
	}
}
