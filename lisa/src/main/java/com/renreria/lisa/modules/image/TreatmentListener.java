package com.renreria.lisa.modules.image;

import com.renreria.lisa.core.ApplicationException;

/**
 * The treatment listener interface
 */
public interface TreatmentListener{
	  
  /**  
   * Reports a data change
   * 
   * @param source
   *            The object source of the data change
   * @param colorChange
   *            If true, the source of the change is Treatment colors
   * @throws ApplicationException 
   */ 
  public void treatmentDataChanged(Treatment source, boolean colorChange) throws ApplicationException;

  /**  
   * Reports a data change using the "edit view"
   * 
   * @param source
   *            The object source of the data change
   * @param colorChange
   *            If true, the source of the change is Treatment colors
   * @throws ApplicationException 
   */ 
  public void treatmentEditDataChanged(Treatment source, boolean colorChange) throws ApplicationException;
}
