/*
 * Copies a device of a FESA class instance into a new mutable device, and finds a device of a
 * class instance by name. cloneDevice rebuilds the device's own settings, then passes each field
 * to cloneDeviceField together with a shared map. cloneDeviceField puts into that map any
 * dimension whose length comes from a field of a non-global device. cloneDevice resolves those
 * dimensions by name only after every field has been added. getDeviceFromClass is a separate name
 * lookup over the global device and the ordinary devices.
 */
package cern.fesa.model.instance.util;

import cern.fesa.model.instance.DeviceFieldInstance;
import cern.fesa.model.instance.DeviceInstance;
import cern.fesa.model.instance.FesaClassInstance;
import cern.fesa.model.instance.GlobalDeviceInstance;
import cern.fesa.model.instance.MultiDimFieldInstance;
import cern.fesa.model.instance.StructuredDeviceField;
import cern.fesa.model.instance.mutable.MutableDeviceFieldInstance;
import cern.fesa.model.instance.mutable.MutableDeviceInstance;
import cern.fesa.model.instance.mutable.MutableDimension;
import cern.fesa.model.instance.mutable.MutableEventConfig;
import cern.fesa.model.instance.mutable.MutableEventInstance;
import cern.fesa.model.instance.mutable.MutableMultiDimFieldInstance;
import cern.fesa.model.instance.mutable.MutableStructuredDeviceField;
import cern.fesa.model.instance.mutable.impl.MutableAcceleratorImpl;
import cern.fesa.model.instance.mutable.impl.MutableAcceleratorZoneImpl;
import cern.fesa.model.instance.mutable.impl.MutableDeviceFieldInstanceImpl;
import cern.fesa.model.instance.mutable.impl.MutableDeviceInstanceImpl;
import cern.fesa.model.instance.mutable.impl.MutableDimensionImpl;
import cern.fesa.model.instance.mutable.impl.MutableMultiDimFieldInstanceImpl;
import cern.fesa.model.instance.mutable.impl.MutableMuxCriterionImpl;
import cern.fesa.model.instance.mutable.impl.MutableStructuredDeviceFieldImpl;
import cern.fesa.model.instance.mutable.impl.MutableTimingDomainImpl;

import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

/**
 * Utility class to clone devices and their fields and to look up devices of a {@link FesaClassInstance}.
 * 
 */
public class InstanceUtils
{
    public static String FESA_INSTANCE = "FESA Instance";

    /**
     * Clone a device.
     * 
     * @param dev
     *            to clone
     * @return clone
     */
    public static MutableDeviceInstance cloneDevice(MutableDeviceInstance dev)
    {
        MutableDeviceInstance d = new MutableDeviceInstanceImpl(dev.getName(), dev.getFesaClassInstance());
        d.setDescription(dev.getDescription());
        // The timing domain, accelerator, optional zone and mux criterion are each rebuilt from
        // their value, so the clone gets its own objects for them. Only the zone may be absent,
        // and it is then left unset.
        d.setTimingDomain(new MutableTimingDomainImpl(dev.getTimingDomain().getValue()));
        d.setAccelerator(new MutableAcceleratorImpl(dev.getAccelerator().getValue()));
        if (dev.getAcceleratorZone() != null)
        {
            d.setAcceleratorZone(new MutableAcceleratorZoneImpl(dev.getAcceleratorZone().getValue()));
        }
        d.setMainMuxCriterion(new MutableMuxCriterionImpl(dev.getMuxCriterion().getValue()));
        // Event mappings are passed over entry by entry, with the same event and config objects as
        // the source device.
        for (Entry<MutableEventInstance, MutableEventConfig<?>> e : dev.getEventMappings().entrySet())
        {
            d.setEventMapping(e.getKey(), e.getValue());
        }

        // Collects dimensions whose field must be found on the device being built; they can only
        // point at that field once it has been cloned and added.
        Map<MutableDimension, String> dimFieldRefs = new HashMap<MutableDimension, String>();

        for (MutableDeviceFieldInstance field : dev.getFields())
        {
            d.addField(cloneDeviceField(field, d, dimFieldRefs));
        }

        // Runs after all fields are added, so a dimension may name a field that was cloned later.
        // For example, a dimension of a field "spectrum" that waits on "nbPoints" is set here to
        // d.getField("nbPoints").
        for (Entry<MutableDimension, String> entry : dimFieldRefs.entrySet())
        {
            entry.getKey().setField(d.getField(entry.getValue()));
        }

        d.setState(dev.getState());

        return d;
    }

    /**
     * Clone a field.
     * 
     * @param field
     *            to clone
     * @param newDev
     *            to clone the field for
     * @param dimFieldRefs
     *            receives the dimensions whose referenced field must still be resolved by name on the new device
     * @return clone
     */
    public static MutableDeviceFieldInstance cloneDeviceField(MutableDeviceFieldInstance field,
            MutableDeviceInstance newDev, Map<MutableDimension, String> dimFieldRefs)
    {
        MutableDeviceFieldInstance f;
        if (field instanceof MultiDimFieldInstance)
        {
            MutableMultiDimFieldInstanceImpl f2 = new MutableMultiDimFieldInstanceImpl(field.getName(),
                    field.getValueAsString(), field.getCategory(), newDev,
                    ((MultiDimFieldInstance) field).getFieldType());
            f2.setIdRef(field.getIdRef());
            for (MutableDimension d : ((MutableMultiDimFieldInstance) field).getDimensions())
            {
                MutableDimension d2;
                // A dimension is either bound to a field or holds a fixed size; the fixed size is
                // copied as is.
                if (d.getField().isPresent())
                {
                    if (d.getField().get() instanceof DeviceFieldInstance)
                    {
                        // Fields of the global device stay referenced directly. Any other device
                        // field is replaced by an empty dimension, recorded under the field's
                        // name, and cloneDevice resolves it on newDev.
                        if (((DeviceFieldInstance) d.getField().get()).getDeviceInstance() instanceof GlobalDeviceInstance)
                        {
                            d2 = new MutableDimensionImpl(d.getField().get());
                        }
                        else
                        {
                            d2 = new MutableDimensionImpl();
                            dimFieldRefs.put(d2, d.getField().get().getName());
                        }
                    }
                    else
                    {
                        // Fields that are not device fields are not on the new device either, so
                        // they are referenced directly too.
                        d2 = new MutableDimensionImpl(d.getField().get());
                    }
                }
                else
                {
                    d2 = new MutableDimensionImpl(d.getDimension());
                }
                f2.addDimension(d2);
            }
            f = f2;
        }
        else if (field instanceof StructuredDeviceField)
        {
            // Structured fields are built without a value string; their content is carried over
            // attribute by attribute.
            MutableStructuredDeviceField f2 = new MutableStructuredDeviceFieldImpl(field.getName(),
                    field.getCategory(), newDev);
            for (String attr : ((StructuredDeviceField) field).getAttributes())
            {
                f2.setAttribute(attr, ((StructuredDeviceField) field).getValue(attr));
            }
            f = f2;
        }
        else
        {
            // Plain fields keep their name, value string, category and idRef, now with newDev as
            // their device.
            MutableDeviceFieldInstanceImpl f2 = new MutableDeviceFieldInstanceImpl(field.getName(),
                    field.getValueAsString(), field.getCategory(), newDev);
            f2.setIdRef(field.getIdRef());
            f = f2;
        }
        return f;
    }

    /**
     * Get a device from the class by its name.
     * 
     * @param classInstance
     *            to search in
     * @param deviceName
     *            name of the wanted device
     * @return device instance, or null if no device has that name
     */
    public static DeviceInstance getDeviceFromClass(FesaClassInstance classInstance, String deviceName)
    {
        // The global device is checked first, so it wins if an ordinary device shares its name.
        // Otherwise the devices are scanned in order and the first match is returned, or null if
        // none matches.
        if (classInstance.getGlobalDeviceInstance().getName().equals(deviceName))
        {
            return classInstance.getGlobalDeviceInstance();
        }
        for (DeviceInstance dev : classInstance.getDeviceInstances())
        {
            if (dev.getName().equals(deviceName))
            {
                return dev;
            }
        }
        return null;
    }
}
