package com.renreria.lisa.modules.image.treatments;

import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.modules.image.metadata.MetaDataAnnotation;

import java.util.List;

/**
 * Creates new MetaDataAnnotation objects.
 *
 */
public interface MetaDataAnnotationFactory
{

  /**
   * Gets a new MetaDataAnnotation object of the given type.
   * @param   type  A String identifying the type of MetaDataAnnotation to be created
   * @return        A MetaDataAnnotation object of the requested type
   * @throws  ApplicationException If a requested MetaDataAnnotation type has not been registered
   */
  public MetaDataAnnotation getMetaDataAnnotation(String type) throws ApplicationException;

  /**
   * Gets a String list of all registered operator types.
   * @return  A list of strings identifying the registered operator types
   */
  public List<String> getRegisteredAnnotationNames();
}
