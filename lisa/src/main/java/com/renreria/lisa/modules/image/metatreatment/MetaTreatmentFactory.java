package com.renreria.lisa.modules.image.metatreatment;

import com.renreria.lisa.core.ApplicationException;

import java.util.List;

/**
 * <b>MetaTreatmentFactory</b><br>
 * A MetaTreatmentFactory is a one-to-many relationship to create meta treatments.
 */
public interface MetaTreatmentFactory
{
    /**
     * Returns the names of the meta treatments this factory can create.
     * 
     * @return A List of the meta treatment names.
     */
    public abstract List<String> getRegisteredMetaTreatmentNames();
    
    /**
     * Returns a meta treatment component by its unique name.
     * 
     * @return The meta treatment component.
     * @throws ApplicationException if the specified meta treatment component cannot be returned for
     *             any reason.
     */
    public abstract MetaTreatment getMetaTreatment(String metaTreatmentName) throws ApplicationException;

}
