/*
 * Builds Filmstrip instances for the module system and hands each one its text resources.
 * initialize looks up the debugger, image push/pull and i18n modules and loads the filmstrip's
 * resource bundle into myBundle. generateFilmstrip then creates a FilmstripImpl and passes that
 * bundle to it, so initialize must run first.
 */
package com.renreria.lisa.modules.image.filmstrip;

import com.renreria.lisa.core.Application;
import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.core.modulemanager.Module;
import com.renreria.lisa.core.modulemanager.ModuleManager;
import com.renreria.lisa.modules.debugger.DebuggerService;
import com.renreria.lisa.modules.i18n.I18NService;
import com.renreria.lisa.modules.image.pushpull.MediaPushPullService;

import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;

public class FilmstripModule extends Module implements FilmstripService {


	DebuggerService bug;
	MediaPushPullService pushPullService;
	I18NService i18nService;
	ResourceBundle myBundle;


	/**
	 * These names are module ids, the same keys that initialize passes to moduleManager.getModule.
	 */
	public List<String> moduleDependencies() {
		return Arrays.asList("imagepushpull", "invoker", "debugger", "i18n");
	}

	public void initialize(Properties props) throws ApplicationException {

		// grab module references
		ModuleManager moduleManager = Application.getUtilities().getModuleManager();

		bug = (DebuggerService) moduleManager.getModule("debugger");
		pushPullService = (MediaPushPullService) moduleManager.getModule("imagepushpull");
		i18nService = (I18NService) moduleManager.getModule("i18n");
		
		//setup the resource bundle for the strings used by the FilmstripImpl
		i18nService.registerDefaultRB(this, "com.renreria.lisa.modules.image.filmstrip.FilmstripModuleText");
		// The base name matches the one registered just above, so this bundle holds the
		// filmstrip's own strings.
		myBundle = i18nService.getBundle("com.renreria.lisa.modules.image.filmstrip.FilmstripModuleText");


	}


	public void destroy() throws ApplicationException {

	}

	
	/*
	 * (non-Javadoc)
	 * @see com.renreria.lisa.modules.image.filmstrip.FilmstripService#generateFilmstrip(boolean)
	 */
	public Filmstrip generateFilmstrip(boolean dragAndDropEnabled) throws ApplicationException {
		
		FilmstripImpl fsi = new FilmstripImpl(dragAndDropEnabled);
		
		// FilmstripImpl reads its popup menu labels and floating window title from this bundle.
		fsi.setResourceBundle(myBundle);
		
		return fsi;
	}

	
}
