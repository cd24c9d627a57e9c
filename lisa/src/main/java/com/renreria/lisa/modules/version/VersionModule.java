/*
 * Module that depends on the debugger module, fetches it from the module manager during initialize
 * and logs revision details through it. It also reports AppVersion's highest revision as the build
 * string; destroy does nothing.
 */
package com.renreria.lisa.modules.version;

import com.renreria.lisa.core.Application;
import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.core.modulemanager.Module;
import com.renreria.lisa.core.modulemanager.ModuleManager;
import com.renreria.lisa.modules.debugger.DebuggerService;
import com.renreria.lisa.version.AppVersion;

import java.util.Arrays;
import java.util.List;
import java.util.Properties;

public class VersionModule extends Module implements VersionService {

	private DebuggerService bug;

	public VersionModule() {
	}

	public List<String> moduleDependencies() {
		// Naming debugger here is what lets initialize look it up by that name.
		String[] sa = { "debugger" };
		return Arrays.asList(sa);
		
	}

	public void initialize(Properties applicationProperties) throws com.renreria.lisa.core.ApplicationException {
		ModuleManager manager = Application.getUtilities().getModuleManager();
		// The cast relies on the module registered as "debugger" implementing DebuggerService.
		bug = (DebuggerService) manager.getModule("debugger");
		bug.logMessage(this, "highest revision = " + AppVersion.highestRevision);
		bug.logMessage(this, "revision date = 2017/07/24 17:31");
		bug.logMessage(this, "local modifications found? = true");
	}

	public void destroy() throws com.renreria.lisa.core.ApplicationException {
	}

	public String getBuildString() {
		return AppVersion.highestRevision;
	}

}
