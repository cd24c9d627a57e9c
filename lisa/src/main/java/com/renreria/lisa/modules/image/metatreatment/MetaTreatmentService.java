package com.renreria.lisa.modules.image.metatreatment;

import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.modules.image.pushpull.MediaSink;

import java.util.List;

/**
 * <b>MetaTreatmentService </b><br>
 * This service provides meta treatment templates.
 */

public interface MetaTreatmentService extends MediaSink
{
    /**
     * Register a component with a particular name.
     * 
     * @param componentName The unique name of the meta treatment.
     * @param component The meta treatment component to register.
     * @throws ApplicationException if the component cannot be registered for any reason.
     */
    public abstract void registerMetaTreatmentFactory(String componentName, MetaTreatmentFactory component) throws ApplicationException;

    /**
     * Register a component with one or more unique names.
     * 
     * @param names The unique names of the meta treatment.
     * @param component The meta treatment component to register.
     * @throws ApplicationException if the component cannot be registered for any reason.
     */
    public abstract void registerMetaTreatmentFactory(List<String> names, MetaTreatmentFactory component)
            throws ApplicationException;

    /**
     * Returns the names of the registered meta treatments.
     * 
     * @return An array of the meta treatment names.
     */
    public abstract String[] getRegisteredMetaTreatmentNames();

    /**
     * Returns a meta treatment component by its unique name.
     * 
     * @return The meta treatment component.
     * @throws ApplicationException if the specified meta treatment component cannot be returned for
     *             any reason.
     */
    public abstract MetaTreatment getMetaTreatment(String metaTreatmentName) throws ApplicationException;
}
