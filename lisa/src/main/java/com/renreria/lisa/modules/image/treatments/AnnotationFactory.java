package com.renreria.lisa.modules.image.treatments;

import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.modules.image.Annotation;

import java.util.List;

/**
 * Creates new Annotation objects.
 * <p>
 * This interface defines how a class may generate new Annotation objects.
 * <p>
 */
public interface AnnotationFactory
{

  /**
   * Gets a new Annotation object of the given type
   * @param   type A String identifying the type of Annotation to be created
   * @return  An Annotation object of the requested type
   * @throws  ApplicationException If a requested Annotation type has not been registered, a new Annotation may not be created
   */
  public Annotation getAnnotation(String type) throws ApplicationException;

  /**
   * Gets a String list of all registered operator types.
   * @return  A list of strings identifying the registered Annotation types
   */
  public List<String> getRegisteredAnnotationNames();
}
