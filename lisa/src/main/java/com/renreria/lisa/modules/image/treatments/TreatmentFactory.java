package com.renreria.lisa.modules.image.treatments;

import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.modules.image.Treatment;

import java.util.List;

/**
 * Creates new Treatment objects.
 * This interface defines how a class may generate new Treatment objects.
 */
public interface TreatmentFactory
{

  /**
   * Gets a new Treatment of the given type.
   * @param   type    A String identifying the type of Treatment to be created
   * @return          A Treatment object of the requested type
   * @throws  ApplicationException If a requested Treatment type has not been registered, a new Treatment may not be created
   */
  public Treatment getTreatment(String type) throws ApplicationException;

  /**
   * Gets a String List of all registered Treatment types.
   * @return  A list of strings identifying the registered TreatmentFactory types
   */
  public List<String> getRegisteredTreatmentNames();
}
