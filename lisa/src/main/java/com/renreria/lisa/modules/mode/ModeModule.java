/*
 * Reads start-up properties once in initialize and exposes them as fixed flags through
 * ModeService. Each optional flag becomes true only when its property equals the exact string
 * "true", so "TRUE", "yes" or an absent property leave it false. Network and standalone mode are
 * always opposites, chosen by app.mode.
 */
package com.renreria.lisa.modules.mode;

import com.renreria.lisa.core.Application;
import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.core.modulemanager.Module;

import java.util.List;
import java.util.Properties;

public class ModeModule extends Module implements ModeService {
	/**
	 * Flags start false, and initialize only ever sets them to true, apart from the network and
	 * standalone pair.
	 */
	private boolean safeMode = false;
	private boolean viewerOnlyMode = false;
	private boolean networkMode = false;
	private boolean databaseHost = false;
	private boolean standaloneMode = false;
	private boolean pmMode = false;
	private boolean trayMode = false;
	private boolean ddeMode = false;
	
	@Override
	public List<String> moduleDependencies() {
		return null;
	}

	@Override
	public void initialize(Properties props) throws ApplicationException {
		Application.getUtilities().getModuleManager();
		if (props.getProperty("app.safemode") != null) {
			if (props.getProperty("app.safemode").equals("true")) {
				safeMode = true;
			}
		}
		if (props.getProperty("app.viewermode") != null) {
			if (props.getProperty("app.viewermode").equals("true")) {
				viewerOnlyMode = true;
			}
		}
		if (props.getProperty("app.pmmode") != null) {
			if (props.getProperty("app.pmmode").equals("true")) {
				pmMode = true;
			}
		}
		if (props.getProperty("app.traymode") != null) {
			if (props.getProperty("app.traymode").equals("true")) {
				trayMode = true;
			}
		}
		if (props.getProperty("app.ddemode") != null) {
			if (props.getProperty("app.ddemode").equals("true")) {
				ddeMode = true;
			}
		}		
		// Example: app.mode=network makes network true and standalone false; any other value,
		// including "Network" or no value at all, makes standalone true.
		String myMode = props.getProperty("app.mode");
		if (myMode != null && myMode.equals("network")) {
			networkMode = true;
			standaloneMode = false;
		} else {
			networkMode = false;
			standaloneMode = true;
		}
		// Unlike app.mode, this flag has no else branch, so it keeps its prior value when the
		// property is not "true".
		String sprop = props.getProperty("database.primary.startserver");
		if (sprop != null && sprop.equals("true")) {
			databaseHost = true;
		}
	}
	
	@Override
	public void destroy() throws ApplicationException {
	}

	@Override
	public boolean isSafeMode() {
		return safeMode;
	}
	
	@Override
	public boolean isViewerOnlyMode() {
		return viewerOnlyMode;
	}

	@Override
	public boolean isNetworkMode() {
		return networkMode;
	}	
	
	@Override
	public boolean isDatabaseHost() {
		return databaseHost;
	}
	
	@Override
	public boolean isStandaloneMode() {
		return standaloneMode;
	}	
	
	@Override
	public boolean isPmMode() {
		return pmMode;
	}	
	
	
	@Override
	public boolean isTrayMode() {
		return trayMode;
	}
	
	@Override
	public boolean isDdeMode() {
		return ddeMode;
	}
}
