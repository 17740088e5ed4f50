/*
 * Checks two helpers of InstanceUtils against one fully built device: cloneDevice, whose copy must
 * hold equal but independent values, and getDeviceFromClass, which finds a device by name. The
 * constructor wires a class instance with two events and a global device before any test runs.
 * device() builds on that shared state a device whose array dimensions point at fields of three
 * kinds of owner: the device itself, the global device and no device. The clone test first
 * compares every copied part, then changes the clone and checks that the source is untouched.
 */
package cern.fesa.model.instance.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertNotSame;

import cern.fesa.model.entity.DesignClass.FieldCategory;
import cern.fesa.model.entity.DesignClass.FieldType;
import cern.fesa.model.instance.mutable.MutableDeviceInstance;
import cern.fesa.model.instance.mutable.MutableDimension;
import cern.fesa.model.instance.mutable.MutableMultiDimFieldInstance;
import cern.fesa.model.instance.mutable.MutableStructuredDeviceField;
import cern.fesa.model.instance.mutable.impl.FesaClassInstanceImpl;
import cern.fesa.model.instance.mutable.impl.GlobalDeviceInstanceImpl;
import cern.fesa.model.instance.mutable.impl.MutableAcceleratorImpl;
import cern.fesa.model.instance.mutable.impl.MutableAcceleratorZoneImpl;
import cern.fesa.model.instance.mutable.impl.MutableDeviceFieldInstanceImpl;
import cern.fesa.model.instance.mutable.impl.MutableDeviceInstanceImpl;
import cern.fesa.model.instance.mutable.impl.MutableDimensionImpl;
import cern.fesa.model.instance.mutable.impl.MutableEventConfigImpl;
import cern.fesa.model.instance.mutable.impl.MutableEventInstanceImpl;
import cern.fesa.model.instance.mutable.impl.MutableFieldInstanceImpl;
import cern.fesa.model.instance.mutable.impl.MutableMultiDimFieldInstanceImpl;
import cern.fesa.model.instance.mutable.impl.MutableMuxCriterionImpl;
import cern.fesa.model.instance.mutable.impl.MutableStructuredDeviceFieldImpl;
import cern.fesa.model.instance.mutable.impl.MutableTimingDomainImpl;

import java.util.List;

import org.junit.jupiter.api.Test;

class InstanceUtilsTest {

	/**
	 * Shared owner of every device built here; its event order, acquire then publish, is the order
	 * the clone's event mappings are expected in.
	 */
	private final FesaClassInstanceImpl classInstance = new FesaClassInstanceImpl("PowerSupply");

	private final MutableEventInstanceImpl acquire = new MutableEventInstanceImpl("acquire");

	private final MutableEventInstanceImpl publish = new MutableEventInstanceImpl("publish");

	/**
	 * Assigned in the constructor, after both events are registered, because it needs the class
	 * instance it belongs to.
	 */
	private final GlobalDeviceInstanceImpl global;

	/** a field of no device */
	private final MutableFieldInstanceImpl plain = new MutableFieldInstanceImpl("count", "2", FieldCategory.CONFIGURATION_FIELD);

	/**
	 * By default JUnit 5 creates a new test instance for each test method, so each test gets fresh
	 * events, a fresh class instance and a fresh global device.
	 */
	InstanceUtilsTest() {
		acquire.addEventConfig(new MutableEventConfigImpl<String>("fromTiming", "SX.START"));
		acquire.addEventConfig(new MutableEventConfigImpl<Integer>("fromTimer", 100));
		classInstance.addEventInstance(acquire);
		classInstance.addEventInstance(publish);
		global = new GlobalDeviceInstanceImpl("PowerSupply_global", classInstance);
		// maxSize belongs to the global device, so a dimension sized by it must keep pointing at
		// this very field in a clone.
		global.addField(new MutableDeviceFieldInstanceImpl("maxSize", "8", FieldCategory.CONFIGURATION_FIELD, global));
		classInstance.setGlobalDeviceInstance(global);
	}

	/**
	 * Builds a device with every part cloneDevice copies but does not add it to the class
	 * instance; a test adds it only when a lookup needs it.
	 */
	private MutableDeviceInstance device(String name) {
		MutableDeviceInstance dev = new MutableDeviceInstanceImpl(name, classInstance);
		dev.setDescription("first supply");
		dev.setTimingDomain(new MutableTimingDomainImpl("PSB"));
		dev.setAccelerator(new MutableAcceleratorImpl("PSB"));
		dev.setAcceleratorZone(new MutableAcceleratorZoneImpl("RING1"));
		dev.setMainMuxCriterion(new MutableMuxCriterionImpl("USER"));
		// publish is mapped to a config of acquire and acquire is left unmapped, so the clone test
		// can tell a kept mapping from a null one.
		dev.setEventMapping(publish, acquire.getEventConfig("fromTimer"));
		dev.setState("development");
		// the array comes before the field that sizes it
		MutableMultiDimFieldInstanceImpl array = new MutableMultiDimFieldInstanceImpl("samples", "1,2,3",
				FieldCategory.SETTING_FIELD, dev, FieldType.CUSTOM_ARRAY2D);
		array.setIdRef("samplesRef");
		array.addDimension(new MutableDimensionImpl(4));
		// Left empty here because it is bound to the size field only once that field exists.
		array.addDimension(new MutableDimensionImpl());
		array.addDimension(new MutableDimensionImpl(global.getField("maxSize")));
		// plain belongs to no device, so the clone must keep referring to this same object.
		array.addDimension(new MutableDimensionImpl(plain));
		dev.addField(array);
		MutableDeviceFieldInstanceImpl size = new MutableDeviceFieldInstanceImpl("size", "3",
				FieldCategory.CONFIGURATION_FIELD, dev);
		size.setIdRef("sizeRef");
		dev.addField(size);
		// Dimension 1 now points at a field of this same device; the clone is expected to point it
		// at its own copy of size instead.
		array.getDimensions().get(1).setField(size);
		MutableStructuredDeviceField limits = new MutableStructuredDeviceFieldImpl("limits",
				FieldCategory.CONFIGURATION_FIELD, dev);
		// min is set before max, so the clone must list the attributes as min, max.
		limits.setAttribute("min", "-5");
		limits.setAttribute("max", "5");
		dev.addField(limits);
		return dev;
	}

	@Test
	void cloneDeviceCopiesValuesIndependentlyAndRebindsOwnFieldDimensions() {
		MutableDeviceInstance source = device("PS1");
		MutableDeviceInstance clone = InstanceUtils.cloneDevice(source);

		assertEquals("PS1", clone.getName());
		assertSame(classInstance, clone.getFesaClassInstance());
		assertEquals("first supply", clone.getDescription());
		assertEquals("development", clone.getState());
		assertEquals(List.of("PSB", "PSB", "RING1", "USER"),
				List.of(clone.getTimingDomain().getValue(), clone.getAccelerator().getValue(),
						clone.getAcceleratorZone().getValue(), clone.getMuxCriterion().getValue()));
		// mappings in the class's order, the unmapped event kept
		assertEquals(List.of(acquire, publish), List.copyOf(clone.getEventMappings().keySet()));
		// acquire has no mapping in the source, yet the clone still lists it as a key with a null
		// value.
		assertNull(clone.getEventMappings().get(acquire));
		assertSame(acquire.getEventConfig("fromTimer"), clone.getEventMappings().get(publish));

		assertEquals(List.of("samples", "size", "limits"), clone.getFields().stream().map(f -> f.getName()).toList());
		MutableMultiDimFieldInstance array = (MutableMultiDimFieldInstance) clone.getField("samples");
		assertEquals("1,2,3", array.getValueAsString());
		assertEquals("samplesRef", array.getIdRef());
		assertEquals(FieldCategory.SETTING_FIELD, array.getCategory());
		assertEquals(FieldType.CUSTOM_ARRAY2D, array.getFieldType());
		// The copied array is owned by the clone, not by the source device.
		assertSame(clone, array.getDeviceInstance());
		List<MutableDimension> dims = array.getDimensions();
		assertEquals(4, dims.get(0).getDimension());
		assertFalse(dims.get(0).getField().isPresent());
		// Only the dimension bound to a field of the copied device is rebound; the dimensions
		// bound to the global field and to plain stay shared.
		assertSame(clone.getField("size"), dims.get(1).getField().get());
		assertSame(global.getField("maxSize"), dims.get(2).getField().get());
		assertSame(plain, dims.get(3).getField().get());
		assertEquals("3", clone.getField("size").getValueAsString());
		assertEquals("sizeRef", clone.getField("size").getIdRef());
		MutableStructuredDeviceField limits = (MutableStructuredDeviceField) clone.getField("limits");
		assertEquals(List.of("min", "max"), limits.getAttributes());
		assertEquals("5", limits.getValue("max"));

		// changing the clone leaves the source alone
		assertNotSame(source.getField("size"), clone.getField("size"));
		// Each change below targets a part that would show up in the source assertions that follow
		// if it were shared with the source.
		clone.getTimingDomain().setValue("LHC");
		clone.getAccelerator().setValue("LHC");
		clone.getAcceleratorZone().setValue("IP1");
		clone.getMuxCriterion().setValue("NONE");
		clone.getField("size").setValue("9");
		limits.setAttribute("max", "7");
		// Clearing this dimension on the clone must leave the source's dimension pointing at its
		// own size field, which is checked below.
		array.getDimensions().get(1).setField(null);
		clone.setEventMapping(publish, null);
		assertEquals(List.of("PSB", "PSB", "RING1", "USER", "3", "5"),
				List.of(source.getTimingDomain().getValue(), source.getAccelerator().getValue(),
						source.getAcceleratorZone().getValue(), source.getMuxCriterion().getValue(),
						source.getField("size").getValueAsString(),
						((MutableStructuredDeviceField) source.getField("limits")).getValue("max")));
		assertSame(source.getField("size"),
				((MutableMultiDimFieldInstance) source.getField("samples")).getDimensions().get(1).getField().get());
		assertSame(acquire.getEventConfig("fromTimer"), source.getEventMappings().get(publish));
	}

	@Test
	void getDeviceFromClassLooksAtTheGlobalDeviceFirst() {
		MutableDeviceInstance ps1 = device("PS1");
		// shadow has the global device's name and is added before ps1, so getting global back
		// shows that the global device is consulted before the device list.
		MutableDeviceInstance shadow = device("PowerSupply_global");
		classInstance.addDeviceInstance(shadow);
		classInstance.addDeviceInstance(ps1);

		assertSame(global, InstanceUtils.getDeviceFromClass(classInstance, "PowerSupply_global"));
		assertSame(ps1, InstanceUtils.getDeviceFromClass(classInstance, "PS1"));
		// An unknown name gives null rather than an exception.
		assertNull(InstanceUtils.getDeviceFromClass(classInstance, "PS2"));
	}
}
