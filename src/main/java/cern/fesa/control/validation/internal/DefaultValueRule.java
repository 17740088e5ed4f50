package cern.fesa.control.validation.internal;

import cern.fesa.model.document.FesaDocumentError;
import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.entity.FesaEntity;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.xml.ConstantsView;
import cern.fesa.model.xml.XmlUtils;

import java.io.File;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class DefaultValueRule implements ValidationRule {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(DefaultValueRule.class);
	
	private static final int INT8_T_LOWER_LIMIT = -128;
	private static final int INT8_T_HIGHER_LIMIT = 127;
	private static final int UINT8_T_HIGHER_LIMIT = 255;
	private static final int INT16_T_LOWER_LIMIT = -32768;
	private static final int INT16_T_HIGHER_LIMIT = 32767;
	private static final int UINT16_T_HIGHER_LIMIT = 65535;
	
	private static final long UINT32_T_HIGHER_LIMIT = 4294967295L;
	private static final BigInteger UINT64_T_HIGHER_LIMIT =  new BigInteger("18446744073709551615");
	

	/**
	 * Selects which attribute names the item type and which check each array item gets.
	 */
	private static final int SCALAR = 0;		// check scalar values
	private static final int BUILTIN = 1;		// additional check for builtin types
	private static final int CUSTOM = 2;		// additional check for custom types
	
	@Override
	public List<FesaDocumentError> execute(File projectPath, FesaEntity entity) {
		List<FesaDocumentError> errors = new LinkedList<>();
		try {
			if (!(entity instanceof DesignClass))
				return errors; // early return
	        
			DesignClass design = (DesignClass) entity;
	        
	        // constant values validation
	        Map<String, String> constantValues = new HashMap<>();
	        // A bad constant ends the rule here, so no default values are checked; dimensions may
	        // refer to constants, and their evaluated values are needed first.
	        if (!parseAndValidateConstants(design, projectPath, constantValues, errors))
	        	return errors; // early return
	        
	        // struct elements validation
	        processElements(design.getStructItemElements(), design, constantValues, errors);
	        
	        // plain fields validation
	        processElements(design.getFieldElements(), design, constantValues, errors);
	        
		} catch (Exception e) { // fallback
			// Any exception, including a FesaException from an unrecognised type or dimension,
			// ends validation here; it is logged and the errors found so far are still returned,
			// with no error entry added for the failure.
			String message = "Could not execute default value rule: " + e.getMessage();
			LOGGER.error(message, e);
		}
        return errors;
	}

	@Override
	public boolean fix(File projectPath, FesaEntity entity) {
		// This rule offers no automatic fix.
		return false;
	}
	
	/**
	 * Processes a list of elements
	 * @param elements Document elements to validate
	 * @param designClass Design class
	 * @param constantValues map linking constant names with their values
	 * @param errors list of errors
	 * @throws FesaException
	 */
	private void processElements(List<Element> elements, DesignClass designClass, Map<String, String> constantValues, List<FesaDocumentError> errors) throws FesaException {
		
		for (Element element : elements) {
			Element defaultNode = XmlUtils.getFirstChildElement(element, "default");
			if (defaultNode == null)
				continue;
			
			String text = defaultNode.getTextContent();
			// A missing or empty default is not an error; only text that is present is checked.
			if (text == null || text.isEmpty())
				continue;
			
			String value = text.trim();
			 
			String fieldType = getElementType(element);
			boolean valid = processFieldType(designClass, element, value, fieldType, constantValues);
			
			if (!valid) 
				errors.add(buildElementError(element, value));
		}
	}
	
	/**
	 * Parses constants and validates their values. Puts the evaluated value of every constant in constantValues
	 * @param designClass Design class
	 * @param projectPath File location of the project
	 * @param constantValues Map with evaluated constants values
	 * @param errors List of errors
	 * @return true if all constants are correct, false otherwise
	 * @throws FesaException
	 */
	private boolean parseAndValidateConstants(DesignClass designClass, File projectPath, Map<String, String> constantValues, List<FesaDocumentError> errors) throws FesaException {
		
		ConstantsView constantsView = null;
		
		for (Element constant : designClass.getCustomConstants()) {
			String constantName = constant.getAttribute("name");
			String constantType = constant.getAttribute("type");
			String constantValue = constant.getAttribute("value").trim();
			
			// check constants values
			if (!scalarCheck(constantType, constantValue)) {
				
				// String and bool constants are never evaluated; a literal that fails is reported
				// at once and ends the constant pass.
				if (constantType.equals(DesignClass.ConstantType.STRING.toString()) ||  constantType.equals(DesignClass.ConstantType.BOOL.toString())) {
					errors.add(buildConstantError(constant, constantType, constantValue));
					return false;
				}
				
				// The view is built once, only when the first constant that is not a plain literal
				// appears; if it cannot be built, checking stops with a warning.
				if (constantsView == null) { 
					try {
						constantsView = new ConstantsView(designClass, projectPath);
					} catch (FesaException e) {
						errors.add(new FesaDocumentError(FesaDocumentError.ErrorLevel.WARNING, "Error parsing constant " + constantName + ". "
								+ "Try to fix the value or synchronize the code if there are expressions in it in order to validate values from default fields."));
						return false;
					}
				}
				
				constantValue = constantsView.getEvaluatedValue(constantName);
				if (!scalarCheck(constantType, constantValue)) {
					errors.add(buildConstantError(constant, constantType, constantValue));
					return false;
				}
			}
			// Stores the literal or evaluated value; getDimension reads dimension sizes from this
			// map by constant name.
			constantValues.put(constantName, constantValue);
		}
		return true;
	}
	
	
	/**
	 * Process every field type and perform the right check
	 * @param designClass Design class to extract information
	 * @param field Element related to the specific field
	 * @param value Value of the default field
	 * @param fieldType Specific type of the field
	 * @param constantValues Map linking constant names with their values
	 * @return true if the value fulfills the type constraints, false otherwise
	 * @throws FesaException
	 */
	private boolean processFieldType(DesignClass designClass, Element field, String value, String fieldType, Map<String, String> constantValues) throws FesaException {
		if(field == null || value == null || fieldType == null || constantValues == null)
			return false;
		
		boolean valid = false;
		
		switch (fieldType) {				
			case "scalar":
				Element scalarNode = XmlUtils.getFirstChildElement(field, "scalar");
				valid = scalarCheck(scalarNode, value);
				break;
			case "array":
				Element arrayNode = XmlUtils.getFirstChildElement(field, "array");
				valid = arrayCheck(designClass, arrayNode, value, SCALAR, constantValues);
				break;
			case "array2D":
				Element array2DNode = XmlUtils.getFirstChildElement(field, "array2D");
				valid = array2DCheck(designClass, array2DNode, value, SCALAR, constantValues);
				break;
			case "builtin-type-array":
				Element builtinNode = XmlUtils.getFirstChildElement(field, "builtin-type-array");
				valid = arrayCheck(designClass, builtinNode, value, BUILTIN, constantValues);
				break;		
			case "custom-type-array":
				Element customArrayNode = XmlUtils.getFirstChildElement(field, "custom-type-array");
				valid = arrayCheck(designClass, customArrayNode, value, CUSTOM, constantValues);
				break;
			case "custom-type-array2D":
				Element customArray2DNode = XmlUtils.getFirstChildElement(field, "custom-type-array2D");
				valid = array2DCheck(designClass, customArray2DNode, value, CUSTOM, constantValues);
				break;
			case "function":
				Element functionNode = XmlUtils.getFirstChildElement(field, "function");
				// Function values have their spaces removed before checking, so spacing around ':'
				// and ',' does not matter.
				valid = functionCheck(designClass, functionNode, value.replaceAll(" ", ""), constantValues);
				break;
			case "function-list":
				Element functionListNode = XmlUtils.getFirstChildElement(field, "function-list");
				valid = functionListCheck(designClass, functionListNode, value.replaceAll(" ", ""), constantValues);
				break;
			case "custom-type-scalar":
				Element customScalarNode = XmlUtils.getFirstChildElement(field, "custom-type-scalar");
				valid = customCheck(designClass, customScalarNode.getAttribute("data-type-name-ref"), value, constantValues);
				break;
			case "builtin-type-scalar":
				// Builtin scalar defaults are accepted without a check.
				valid = true;
				break;
			default:
				break;
		}
		return valid;
	}
	
	private boolean scalarCheck(Element element, String value) {
    	String type = element.getAttribute("type");
    	return scalarCheck(type, value);
	}
	
	/**
     * Check if <code>value</code> is compatible with the constant <code>type</code>
     * @param type Type of the constant
     * @param value Value of the constant
     * @return true if the value is valid, false otherwise
     */
    private boolean scalarCheck(String type, String value) {
    	String tt = type;
    	
    	String cleanValue = value.trim();
    	// size_t is checked with the same 0..2^64-1 range as uint64_t.
    	if (type.equals("size_t"))
    		tt = DesignClass.ConstantType.UINT64_T.toString();
    	
    	try {
    		// A type name with no ConstantType entry makes valueOf throw IllegalArgumentException.
    		// The catch below takes only NumberFormatException, so that exception reaches the
    		// fallback in execute, which logs it and ends validation with the errors gathered so
    		// far.
    		switch (DesignClass.ConstantType.valueOf(tt.toUpperCase())) {
    		
    			case INT8_T:
    				int i8 = Integer.parseInt(cleanValue);
    				return INT8_T_LOWER_LIMIT <= i8 && i8 <= INT8_T_HIGHER_LIMIT;
    			case UINT8_T:
    				int ui8 = Integer.parseInt(cleanValue);
    				return 0 <= ui8 && ui8 <= UINT8_T_HIGHER_LIMIT;
    			case INT16_T:
    				int i16 = Integer.parseInt(cleanValue);
    				return INT16_T_LOWER_LIMIT <= i16 && i16 <= INT16_T_HIGHER_LIMIT;
    			case UINT16_T:
    				int ui16 = Integer.parseInt(cleanValue);
    				return 0 <= ui16 && ui16 <= UINT16_T_HIGHER_LIMIT;
    			case INT32_T:
    				// parseInt throws for anything outside the int range, so a successful parse is
    				// the whole range check.
    				Integer.parseInt(cleanValue);
    				return true;
    			case UINT32_T:
    				// Parsed as long because the upper bound 4294967295 is above
    				// Integer.MAX_VALUE.
    				long ui32 = Long.parseLong(cleanValue);
    				return 0 <= ui32 && ui32 <= UINT32_T_HIGHER_LIMIT;
    			case INT64_T:
    				Long.parseLong(cleanValue);
    				return true;
    			case UINT64_T:
    				// BigInteger is needed because the upper bound 18446744073709551615 is above
    				// Long.MAX_VALUE.
    				BigInteger bi = new BigInteger(cleanValue);
    				return BigInteger.ZERO.compareTo(bi) <= 0 && bi.compareTo(UINT64_T_HIGHER_LIMIT) <= 0;
    			case FLOAT:
    				Float.parseFloat(cleanValue);
    				return true;
    			case DOUBLE:
    				Double.parseDouble(cleanValue);
    				return true;
    			case BOOL:
    				// Only these four exact, case-sensitive spellings pass; "TRUE" or " 1" inside
    				// a list item fails.
    				return cleanValue.equals("true") || cleanValue.equals("false") || cleanValue.equals("0") || cleanValue.equals("1");
    			case STRING:
    				return true;
    			default:
    				return false;
    		}
    	} catch(NumberFormatException e) {
    		return false;
    	}
    }
    
    /**
     * Check if <code>value</code> is compatible with the custom type <code>typeName</code>
     * @param designClass Design class containing types
     * @param typeName Name of the custom type
     * @param value Value of the custom type
     * @param constantValues Map linking constant names with their values
     * @return true if the value is valid, false otherwise
     * @throws FesaException
     */
    private boolean customCheck(DesignClass designClass, String typeName, String value, Map<String, String> constantValues) throws FesaException {
    	List<Element> customTypes = designClass.getCustomTypeElements();
    	String cleanValue = value.trim();
    	
    	// check custom type
		for (Element t : customTypes) {
			if (t.getAttribute("name").equals(typeName)) {
				switch (t.getNodeName()) {
					case "enum":
						NodeList enumItems = t.getElementsByTagName("item");
						for (int i = 0; i < enumItems.getLength(); i++)
							if (((Element) enumItems.item(i)).getAttribute("symbol").equals(cleanValue))
								return true;
						// This continue moves on to the next custom type with the same name; if
						// none of them accepts the value, the method returns false.
						continue;
					case "state-enum":
						for (DesignClass.StateEnumTag s : DesignClass.StateEnumTag.values()) {
							String tag = s.toString();
							NodeList stateEnumItems = t.getElementsByTagName(tag);
							for (int i = 0; i < stateEnumItems.getLength(); i++)
								if (((Element) stateEnumItems.item(i)).getAttribute("symbol").equals(cleanValue))
									return true;
						}
						continue;
					case "bit-enum-16bits":
						// check if the value is a list of bits (e.g. {1, 0, ..., 1})
						if (cleanValue.startsWith("{")) {
							
							if (cleanValue.length() < 2)
								return false;
							
							// A braced value is a list of bools, "{1,0,1}", with at most 16
							// entries; the outer braces are removed before the list is checked.
							return arrayValuesCheck(designClass, DesignClass.ScalarType.BOOL.toString(), cleanValue.substring(1, cleanValue.length()-1), 16, SCALAR, constantValues);
						}
						
						// Integer.decode accepts decimal, "0x", "0X" or "#" hex, leading-zero
						// octal and a sign. A negative number prints as 32 binary digits, so it
						// fails the 16-bit limit, while 0xFFFF (16 digits) passes and 0x10000 (17
						// digits) does not.
						try {
							// check if the value is a decimal or hexadecimal number (e.g 0xFF)
							Integer val16 = Integer.decode(cleanValue);
							// check if the number of bits is correct
							if (Integer.toBinaryString(val16).length() > 16)
								continue;
						} catch (NumberFormatException e) {
							return false;
						}
						return true;
					case "bit-enum-32bits":
						// check if the value is a list of bits
						if (cleanValue.startsWith("{")) {
							
							if (cleanValue.length() < 2)
								return false;
							
							return arrayValuesCheck(designClass, DesignClass.ScalarType.BOOL.toString(), cleanValue.substring(1, cleanValue.length()-1), 32, SCALAR, constantValues);
						}
						
						// toBinaryString never returns more than 32 characters, so the length test
						// below passes for every int; values above Integer.MAX_VALUE, such as
						// 0xFFFFFFFF, already make decode throw and return false.
						try {
							// check if the value is a decimal or hexadecimal number
							Integer val32 = Integer.decode(cleanValue);
							// check if the number of bits is correct
							if (Integer.toBinaryString(val32).length() > 32)
								continue;
						} catch (NumberFormatException e) {
							return false;
						}
						return true;
					case "struct":
						
						if (cleanValue.length() < 2)
							return false;
						
						// The outer braces are removed and each top-level item is matched, in
						// order, against one struct-item.
						return structCheck(cleanValue.substring(1, cleanValue.length()-1), typeName, designClass, constantValues);
					default:
						return false;
				}
			}
		}
        return false;
    }
    
    /**
	 * Check if the value is compatible with the struct type <code>structName</code>
	 * @param value Value of the struct
	 * @param structName Name of the custom type
	 * @param designClass Design class containing types
	 * @param constantValues Map containing constants and their values 
	 * @return true if the value is valid, false otherwise
	 * @throws FesaException
	 */
	private boolean structCheck(String value, String structName, DesignClass designClass, Map<String, String> constantValues) throws FesaException {
		List<String> values = splitValues(value);
		if (values == null)
			return false;
		
		for (Element type : designClass.getCustomTypeElements()) {
			if (type.getAttribute("name").equals(structName)) {
				List<Element> structElements = XmlUtils.getChildElements(type, "struct-item");
				// A struct value needs exactly as many items as the struct has struct-items; each
				// item is then checked recursively as a full field, so nested arrays and structs
				// work.
				if (structElements.size() == values.size()) {
					int structIndex = 0;
					for (Element item : structElements) {
						String fieldType = getElementType(item);
						if(!processFieldType(designClass, item, values.get(structIndex++), fieldType, constantValues))
							return false;
					}
					return true;
				}
			}
		}
		return false;
	}
    
    /**
     * Check if the value is compatible with the builtin type <code>type</code>
     * @param type Type of the builtin
     * @param value Value of the builtin type
     * @return true if the value is valid, false otherwise
     */
    private boolean builtinCheck(String type, String value) {
    	String cleanValue = value.trim();
    	switch (type) {
			case "FaultSeverity":
				for (DesignClass.FaultSeverityValue fault : DesignClass.FaultSeverityValue.values())
					if (cleanValue.equals(fault.toString()))
						return true;
				break;
			default:
				break;
    	}
    	return false;
    }
    
    /**
     * Check if the value is compatible with the array type <code>type</code>
     * @param designClass Design class containing types
     * @param element Tag containing the array
     * @param value Value of the array
     * @param itemType Type of the array
     * @param constantValues Map containing constants and their values
     * @return true if the value is valid, false otherwise
     * @throws FesaException
     */
    private boolean arrayCheck(DesignClass designClass, Element element, String value, int itemType, Map<String, String> constantValues) throws FesaException {
    	String type;
    	switch (itemType) {
    		case SCALAR:
    			type = element.getAttribute("type");
    			break;
    		case CUSTOM:
    		case BUILTIN:
    			type = element.getAttribute("data-type-name-ref");
    			break;
    		default:
    			throw new FesaException("Field type not recognized");
    	}
    	
    	String v = value;
    	// Char arrays are taken as raw text with no braces removed, and their limit counts
    	// characters, not items.
    	if (!type.equals("char")) {
    		v = value.trim();
    		
    		if (v.length() < 2)
    			return false;
    		
    		if (v.charAt(0) != '{' || v.charAt(v.length()-1) != '}')
    			return false;
    		
    		v = v.substring(1, v.length()-1);

    	}
    	
    	int maxDimension = getDimension(element, "custom-constant-dim", "dim", "variable-dim", constantValues);
    	return arrayValuesCheck(designClass, type, v, maxDimension, itemType, constantValues);
    }
    
    /**
     * Check the values of the array
     * @param designClass Design class containing types
     * @param type Type of the array
     * @param value Value of the array
     * @param dim Maximum dimension of the array
     * @param itemType Type of the array
     * @param constantValues Map containing constants and their values
     * @return true if the value is valid, false otherwise
     * @throws FesaException
     */
    private boolean arrayValuesCheck(DesignClass designClass, String type, String value, int dim, int itemType, Map<String, String> constantValues) throws FesaException {
    	
    	// An empty or blank body, as in "{}", is a valid empty array whatever the dimension.
    	if (value.trim().isEmpty())
    		return true;
    	
    	if (type.equals("char"))
    		if (value.length() > dim)
				return false;
    		else
    			return true;
    	
    	List<String> values = splitValues(value);
    	if (values == null)
    		return false;
    	
    	// Fewer items than the dimension are allowed: with dim 3, "{1,2}" passes and "{1,2,3,4}"
    	// fails.
    	if (values.size() > dim)
    		return false;
    	
    	switch (itemType) {
			case BUILTIN:	
				for (int i = 0; i < values.size(); i++)
					if (!builtinCheck(type, values.get(i)))
							return false;
				break;
			case CUSTOM:
				for (int i = 0; i < values.size(); i++)
					if (!customCheck(designClass, type, values.get(i), constantValues))
						return false;
				break;
			case SCALAR:
				for (int i = 0; i < values.size(); i++)
						if (!scalarCheck(type, values.get(i)))
							return false;
				break;
    	}
    	
    	return true;
    }
    
    /**
     * Check if the 2D array is compatible with the array type <code>type</code>
     * @param designClass Design class containing types
     * @param element Tag containing the array
     * @param v Value of the array
     * @param itemType Type of the array
     * @param constantValues Map containing constants and their values
     * @return true if the value is valid, false otherwise
     * @throws FesaException
     */
    private boolean array2DCheck(DesignClass designClass, Element element, String v, int itemType, Map<String, String> constantValues) throws FesaException {
    	String type;
    	switch (itemType) {
    		case SCALAR:
    			type = element.getAttribute("type");
    			break;
    		case CUSTOM:
    			type = element.getAttribute("data-type-name-ref");
    			break;
    		// Only scalar and custom item types are handled for 2D arrays; any other item type
    		// makes the value invalid.
    		default:
    			return false;
    	}
    	
    	String value = v.trim();
    	
    	if (value.length() < 2)
			return false;
    	
    	// check external brackets
    	if (!(value.charAt(0) == '{' && value.charAt(value.length()-1) == '}'))
    		return false;
		
		value = value.substring(1, value.length()-1);
		if (value.isEmpty())
			return true;
		
		// get array dimensions
		int maxDimension1 = getDimension(element, "custom-constant-dim1", "dim1", "variable-dim1", constantValues);
		int maxDimension2 = getDimension(element, "custom-constant-dim2", "dim2", "variable-dim2", constantValues);
		
		List<String> arrays = splitValues(value);
		if (arrays == null)
			return false;
    	
		// The number of rows is limited by dim1 and each row's length by dim2; "{}" passes with no
		// limit checked.
		if (arrays.size() > maxDimension1)
			return false;
		
		// remove internal brackets
		if (!type.equals("char"))
			for (int i = 0; i < arrays.size(); i++) {
				// Each row loses its first and last characters, its braces, before the row is
				// checked against dim2.
				String arr = arrays.get(i).trim();
				if (arr.length() < 2) {
					return false;
				}
				arrays.set(i, arr.substring(1, arr.length() - 1));
			}
		
		// check 2d arrays
		for (String arr : arrays)
			if (!arrayValuesCheck(designClass, type, arr, maxDimension2, itemType, constantValues))
				return false;
		
		return true;
    	
    }
    
    /**
     * Check if the function value is valid (e.g {0:0, 1:1, 2:2})
     * @param designClass Design class containing types
     * @param element Tag containing the function
     * @param v Value of the function
     * @param constantValues Map containing constants and their values
     * @return true if the value is valid, false otherwise
     * @throws FesaException
     */
    private boolean functionCheck(DesignClass designClass, Element element, String v, Map<String, String> constantValues) throws FesaException {
    	
    	if (!v.startsWith("{") || !v.endsWith("}"))
			return false;
		String value = v.substring(1, v.length()-1);
		
		if (value.isEmpty())
			return true;
		
		// Spaces were removed by the caller, so "{0:1, 2:3}" arrives as "{0:1,2:3}".
		String[] points = value.split(",");
		String[] xPoints = Stream.of(points).map(s -> s.split(":")[0]).toArray(String[]::new);
		Set<Double> distinct;
		try {
			// X values are compared as doubles, so "{1:5,1.0:6}" has a duplicate x and fails.
			distinct = Stream.of(xPoints).map(Double::parseDouble).collect(Collectors.toSet());
		} catch (NumberFormatException e) {
			return false;
		}
		
		if (distinct.size() != xPoints.length)
			return false;
		
		// Each point must contain exactly one colon; "1:2:3" and a point with no colon both fail.
		if (!Stream.of(points).allMatch(x -> x.contains(":") && x.indexOf(":") == x.lastIndexOf(":")))
			return false;
		
		String[] yPoints;
		try {
			// split drops trailing empty strings, so "1:" gives a single part and index 1 throws,
			// which is reported as invalid.
			yPoints = Stream.of(points).map(s -> s.split(":")[1]).toArray(String[]::new);
		} catch (ArrayIndexOutOfBoundsException e) {
			return false;
		}
		
        int dim = getDimension(element, "custom-constant-number-of-points", "number-of-points", "variable-number-of-points", constantValues);
    	
		String xArr = String.join(",", xPoints);
		String yArr = String.join(",", yPoints);
		
		// Both coordinate lists must parse as doubles and neither may have more points than the
		// number-of-points limit.
		return arrayValuesCheck(designClass, DesignClass.ConstantType.DOUBLE.toString(), xArr, dim, SCALAR, constantValues) && arrayValuesCheck(designClass, DesignClass.ConstantType.DOUBLE.toString(), yArr, dim, SCALAR, constantValues);
    }
    
    /**
     * Check if list of functions is correct
     * @param designClass Design class containing types
     * @param element Tag containing the function
     * @param v Value of the function list
     * @param constantValues Map containing constants and their values
     * @return true if the value is valid, false otherwise
     * @throws FesaException
     */
    private boolean functionListCheck(DesignClass designClass, Element element, String v, Map<String, String> constantValues) throws FesaException {

    	if (!v.startsWith("{") || !v.endsWith("}"))
			return false;
    	
		String value = v.substring(1, v.length()-1);
		
		List<String> functions = splitValues(value);
		if (functions == null)
			return false;
    	
		int dim = getDimension(element, "custom-constant-number-of-functions", "number-of-functions", "variable-number-of-functions", constantValues);
    	
		// check functions number
		if (functions.size() > dim)
			return false;
		
		// check that every function is correct
		for (String function : functions) {
			// Every function is checked against the same number-of-points limit read from this
			// element.
			if (!functionCheck(designClass, element, function, constantValues))
				return false;
		}
		
		return true;
    }
    
    /**
     * Get the type of the element
     * @param element Element to be parsed
     * @return Type of the element
     * @throws FesaException
     */
    private String getElementType(Element element) throws FesaException {
    	// Returns the first FieldType whose tag occurs exactly once anywhere below the element, so
    	// the enum order decides which tag wins. No match throws, which ends validation in
    	// execute.
    	for (DesignClass.FieldType fieldType : DesignClass.FieldType.values()) {
    		String type = fieldType.toString();
    		if (element.getElementsByTagName(type).getLength() == 1)
    			return type;
    	}
    	throw new FesaException("Type not recognized in element " + element.getAttribute("name"));
    }
    
    /**
     * Get the dimension of the array/function
     * @param element Document element
     * @param dimConstantName Name of the constant dimension
     * @param dimName Name of the dimension
     * @param varDimName Name of the variable dimension
     * @param constantValues Map containing constants and their values
     * @return the dimension of the array
     * @throws FesaException
     */
    private int getDimension(Element element, String dimConstantName, String dimName, String varDimName, Map<String, String> constantValues) throws FesaException {
    	
    	Element checkDimConstant = XmlUtils.getFirstChildElement(element, dimConstantName);
    	Element checkDim = XmlUtils.getFirstChildElement(element, dimName);
    	Element varDim = XmlUtils.getFirstChildElement(element, varDimName);
    	
    	// With none of the three dimension tags, or a variable dimension with no children or no
    	// max, the size is treated as unlimited.
    	Integer value = Integer.MAX_VALUE;
    	
		if (checkDimConstant != null) { // constant dimension
			String dimConstant = checkDimConstant.getAttribute("constant-name-ref");
			try {
				// A name missing from the map gives parseInt a null, and a non-integer constant
				// such as "2.5" fails too; both become a FesaException that ends validation.
				value = Integer.parseInt(constantValues.get(dimConstant));
			} catch(NumberFormatException e) { // parsing error
				throw new FesaException("Invalid constant type for dimension in element " + element.getAttribute("name"));
			}
		} else if (checkDim != null) { // dimension
			try {
				value = Integer.parseInt(checkDim.getTextContent().trim());
			} catch (NumberFormatException e) {
				throw new FesaException("Wrong dimension value in element " + element.getAttribute("name"));
			}
		} else if (varDim != null && varDim.hasChildNodes()) { // variable dimension
			Element max = XmlUtils.getFirstChildElement(varDim, "max");
			try {
				if (max != null)
					value = Integer.parseInt(max.getTextContent().trim());
				else
					value = Integer.MAX_VALUE;
			} catch (NumberFormatException e) {
				throw new FesaException("Invalid max variable dimension in element " + varDim.getAttribute("name"));
			} 
		}
		return value;
    }
    
    /**
     * Split values between commas and brackets
     * @param value Value to split
     * @return a list with the single items, or null if a bracket is not closed
     */
    private List<String> splitValues(String value) {
    	
		List<String> result = new ArrayList<String>();
		
		if (value.isEmpty())
			return result;
		
		// split values between commas if they are not incapsulated in brackets
		int start = 0;
		int end = 0;
		
		int count = 0;
		// Splits only at top-level commas: "1,{2,3},{4,{5}}" gives ["1", "{2,3}", "{4,{5}}"].
		// Items keep their spaces and braces, a trailing comma adds an empty last item, and only a
		// '{' with no matching '}' makes the result null.
		while (end < value.length()) {
			if (value.charAt(end) == ',') {
				result.add(value.substring(start, end));
				start = end+1;
			}
			else if(value.charAt(end) == '{') {
				
				count = 1;
				
				// if starts with '{', find the corresponding '}'
				do {
					// Walks to the matching '}' while counting nesting depth, so commas inside
					// braces never split; the outer loop's increment then steps past that '}'.
					end++;
					
					if (end >= value.length()) // no closing bracket. Invalid value
						return null;
					
					if (value.charAt(end) == '{')
						count++;
					
					else if(value.charAt(end) == '}')
						count--;
					
				} while (count != 0 && end < value.length()); // find the end of the value
			}
			end++;
		}
		
		// The text after the last top-level comma is always added, so "1,2" yields two items and a
		// value with no comma yields one.
		result.add(value.substring(start, end));
		
		return result;
    }
    
    private FesaDocumentError buildElementError(Element field, String value) {
    	String name = field.getAttribute("name");
		String message = "FesaRule: Default value '" + value + "' incompatible with the specified type in element '" + name + "'.";

		return new FesaDocumentError(FesaDocumentError.ErrorLevel.ERROR, message,
				-1, -1, XmlUtils.xPathFromNode(field));
    }
    
    private FesaDocumentError buildConstantError(Element constant, String type, String value) {
    	String name = constant.getAttribute("name");
		String message = "FesaRule: Value '" + value + "' incompatible with the specified type " + type
				+ " in constant '" + name + "'.";

		return new FesaDocumentError(FesaDocumentError.ErrorLevel.ERROR, message,
				-1, -1, XmlUtils.xPathFromNode(constant));
    }
	
}
