/*
 * Callback FacilityModule runs after storing each new default facility id; handlers may throw.
 */
package com.renreria.lisa.modules.facility;

import com.renreria.lisa.core.ApplicationException;

import java.util.EventListener;


public interface FacilityChangeListener extends EventListener 
{

	void defaultFacilityChanged() throws ApplicationException;
}
