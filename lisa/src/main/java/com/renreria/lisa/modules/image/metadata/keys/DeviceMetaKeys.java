/*
 * Registers twelve device, exposure and station metadata keys with the metadata service when this
 * module is initialized. Each key is paired with a display label read from this module's resource
 * bundle. The module manager supplies the debugger, metadata and i18n modules by name. initialize
 * casts them, registers and then fetches the device bundle, and registers the keys one by one in a
 * fixed order.
 */
package com.renreria.lisa.modules.image.metadata.keys;

import com.renreria.lisa.core.Application;
import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.core.modulemanager.Module;
import com.renreria.lisa.core.modulemanager.ModuleManager;
import com.renreria.lisa.modules.debugger.DebuggerService;
import com.renreria.lisa.modules.i18n.I18NService;
import com.renreria.lisa.modules.image.metadata.MetaDataKey;
import com.renreria.lisa.modules.image.metadata.MetaDataService;

import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;

/**
 * Registers the device-related metadata keys with the metadata service.
 *
 */
public class DeviceMetaKeys extends Module {

	private DebuggerService bug;
	private MetaDataService metaDataService;
	/**
	 * Null until initialize fetches the bundle; every label below is read from it.
	 */
	private ResourceBundle myBundle = null;

	@Override
	public List<String> moduleDependencies() {
		// Names exactly the three modules that initialize looks up through the module manager, so
		// adding a lookup there means adding its name here.
		return Arrays.asList("debugger", "metadata",
				"i18n");
	}

	@Override
	public void initialize(Properties props) throws ApplicationException {

		final ModuleManager mgr = Application.getUtilities().getModuleManager();

		// Each lookup is cast to its service type, so a module registered under one of these names
		// with another type fails here with ClassCastException.
		bug = (DebuggerService) mgr.getModule("debugger");
		metaDataService = (MetaDataService) mgr.getModule("metadata");
		final I18NService i18n = (I18NService) mgr.getModule("i18n");

		// The same base name is registered as this module's default bundle and then fetched back,
		// so the labels below come from whatever bundle the i18n service returns for it.
		i18n.registerDefaultRB(this, "com.renreria.lisa.modules.image.metadata.keys.devicekeystext");

		myBundle = i18n.getBundle("com.renreria.lisa.modules.image.metadata.keys.devicekeystext");

		// ResourceBundle.getString throws MissingResourceException for an absent label key, and
		// lookups are case-sensitive (Keys.Device.Type beside keys.Body.Part). A missing entry
		// therefore stops initialize with the keys above it registered and the rest skipped. Every
		// key here passes null as its third argument.
		metaDataService.registerMetaDataKey(new MetaDataKey("hardware.manufacturer", myBundle.getString("Keys.Device.Manufacturer"), null));

		metaDataService.registerMetaDataKey(new MetaDataKey("hardware.device.sn", myBundle.getString("Keys.Device.Serial.Number"), null));

		metaDataService.registerMetaDataKey(new MetaDataKey("hardware.type", myBundle.getString("Keys.Device.Type"), null));

		metaDataService.registerMetaDataKey(new MetaDataKey("body.part", myBundle.getString("keys.Body.Part"), null));

		// The exposure keys and the key labelled by keys.source.image.distance share the
		// image.technique prefix; code that reads these values must use these exact strings.
		metaDataService.registerMetaDataKey(new MetaDataKey("image.technique.kv", myBundle.getString("Keys.Image.Exposure.kv"), null));

		metaDataService.registerMetaDataKey(new MetaDataKey("image.technique.ma", myBundle.getString("Keys.Image.Exposure.ma"), null));

		metaDataService.registerMetaDataKey(new MetaDataKey("image.technique.s", myBundle.getString("Keys.Image.Exposure.seconds"), null));

		metaDataService.registerMetaDataKey(new MetaDataKey("image.technique.mas", myBundle.getString("Keys.Image.Exposure.mAs"), null));

		metaDataService.registerMetaDataKey(new MetaDataKey("image.technique.sid", myBundle.getString("keys.source.image.distance"), null));

		metaDataService.registerMetaDataKey(new MetaDataKey("hardware.manufacturer.model.name", myBundle.getString("keys.Model.Name"), null));

		metaDataService.registerMetaDataKey(new MetaDataKey("station.name", myBundle.getString("keys.Station.Name"), null));

		metaDataService.registerMetaDataKey(new MetaDataKey("software.version", myBundle.getString("keys.Software.Version"), null));


	}

	/**
	 * Empty, so this module removes none of the keys it registered in initialize.
	 */
	@Override
	public void destroy() throws ApplicationException {

	}

}
