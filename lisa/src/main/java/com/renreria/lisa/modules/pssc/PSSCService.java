/*
 * Contract for a registry of PSSCListener objects: register one under a unique panel name, fetch
 * it by name, or list all names.
 */
package com.renreria.lisa.modules.pssc;

import com.renreria.lisa.core.ApplicationException;

import java.util.Set;

public interface PSSCService {
	public void registerPSSCListener(String panelUniqueName, PSSCListener psscl) throws ApplicationException;
	public PSSCListener getPSSCListener(String panelUniqueName) throws ApplicationException;
	public Set<String> getRegisteredPSSCListeners() throws ApplicationException;
}
