/*
 * Keeps a name-keyed map of PSSCListener objects behind PSSCService; initialize fetches the
 * debugger module, and each name maps to one listener, so repeats and unknown names throw.
 */
package com.renreria.lisa.modules.pssc;

import com.renreria.lisa.core.Application;
import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.core.modulemanager.Module;
import com.renreria.lisa.modules.debugger.DebuggerService;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.Set;

/**
 * Keeps a registry of named PSSC listeners.
 * 
 * @see Module
 * 
 */
public class PSSCModule extends Module implements PSSCService {
	/**
	 * Null until initialize fetches it from the module manager.
	 */
	private DebuggerService bug;
	private HashMap<String, PSSCListener> listeners = new HashMap<String, PSSCListener>();

	@Override
	public List<String> moduleDependencies() {
		return Arrays.asList("debugger");
	}

	@Override
	public void initialize(Properties props) throws ApplicationException {
		this.bug = (DebuggerService) Application.getUtilities().getModuleManager().getModule("debugger");
		this.bug.logMessage(this, "PSSC Module initializing...");
	}

	@Override
	public void destroy() throws ApplicationException {
	}

	@Override
	public void registerPSSCListener(String panelUniqueName, PSSCListener psscl) throws ApplicationException {
		// A second registration of the same name throws and leaves the first listener in place.
		if (this.listeners.containsKey(panelUniqueName)) {
			throw new ApplicationException("Error 227: A PSSC handler is already registered with the name: " + panelUniqueName);
		} else {
			this.listeners.put(panelUniqueName, psscl);
		}
	}

	@Override
	public PSSCListener getPSSCListener(String panelUniqueName) throws ApplicationException {
		PSSCListener psscl = this.listeners.get(panelUniqueName);
		// A name mapped to a null listener is reported as unregistered too.
		if (psscl == null) {
			throw new ApplicationException("Error 227: No PSSC listener by that name was registered: " + panelUniqueName);
		} else {
			return psscl;
		}
	}

	@Override
	public Set<String> getRegisteredPSSCListeners() throws ApplicationException {
		// The key set is a live view: later registrations show up in it, and removing a name from
		// it drops that listener.
		return this.listeners.keySet();
	}
}
