package cern.fesa.model.instance.mutable.impl;

import cern.fesa.model.instance.FesaClassInstance;
import cern.fesa.model.instance.GlobalDeviceInstance;
import cern.fesa.model.instance.mutable.MutableDeviceInstance;
import cern.fesa.model.instance.mutable.MutableEventInstance;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A class instance whose devices can be added and removed. Its events are added before its devices
 * are created, since a device maps the events its class instance has when it is created.
 */
public class FesaClassInstanceImpl implements FesaClassInstance {

	private final String name;

	private GlobalDeviceInstance globalDeviceInstance;

	private final List<MutableDeviceInstance> deviceInstances = new ArrayList<MutableDeviceInstance>();

	private final List<MutableEventInstance> eventInstances = new ArrayList<MutableEventInstance>();

	/**
	 * @param name name of the instantiated class
	 */
	public FesaClassInstanceImpl(String name) {
		this.name = name;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public GlobalDeviceInstance getGlobalDeviceInstance() {
		return globalDeviceInstance;
	}

	/**
	 * @param globalDeviceInstance the global device of the class
	 */
	public void setGlobalDeviceInstance(GlobalDeviceInstance globalDeviceInstance) {
		this.globalDeviceInstance = globalDeviceInstance;
	}

	/**
	 * @return a read-only view of the devices; add and remove them through this class
	 */
	@Override
	public List<MutableDeviceInstance> getDeviceInstances() {
		return Collections.unmodifiableList(deviceInstances);
	}

	/**
	 * @param device device to append
	 */
	public void addDeviceInstance(MutableDeviceInstance device) {
		deviceInstances.add(device);
	}

	/**
	 * @param device device to remove
	 * @return true when the class instance held the device
	 */
	public boolean removeDeviceInstance(MutableDeviceInstance device) {
		return deviceInstances.remove(device);
	}

	/**
	 * @return a read-only view of the events
	 */
	@Override
	public List<MutableEventInstance> getEventInstances() {
		return Collections.unmodifiableList(eventInstances);
	}

	/**
	 * @param event event to append
	 */
	public void addEventInstance(MutableEventInstance event) {
		eventInstances.add(event);
	}
}
