/*
 * Registers nine veterinary patient metadata keys with the metadata service, but only when the
 * format service reports the vet format. The debugger, metadata, i18n and format modules are
 * looked up by name. The vet bundle is registered and fetched before the format is checked, so it
 * is loaded even when no key is registered. Each key's label comes from that bundle, and destroy
 * leaves the registrations untouched.
 */
package com.renreria.lisa.modules.image.metadata.keys;

import com.renreria.lisa.core.Application;
import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.core.modulemanager.Module;
import com.renreria.lisa.core.modulemanager.ModuleManager;
import com.renreria.lisa.modules.debugger.DebuggerService;
import com.renreria.lisa.modules.format.FormatService;
import com.renreria.lisa.modules.i18n.I18NService;
import com.renreria.lisa.modules.image.metadata.MetaDataKey;
import com.renreria.lisa.modules.image.metadata.MetaDataService;

import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;

/**
 * Registers the veterinary patient metadata keys with the metadata service
 * when the vet format is active.
 *
 */
public class VetMetaKeys extends Module {

	private DebuggerService bug;
	private MetaDataService metaDataService;
	private ResourceBundle myBundle = null;
	/**
	 * Null until initialize looks up the format module; after that it is only used for the single
	 * vet check.
	 */
	private FormatService formatService = null;

	@Override
	public List<String> moduleDependencies() {
		// Lists exactly the four modules that initialize looks up.
		return Arrays.asList("debugger", "metadata", "i18n", "format");
	}

	@Override
	public void initialize(Properties props) throws ApplicationException {

		final ModuleManager mgr = Application.getUtilities().getModuleManager();
		bug = (DebuggerService) mgr.getModule("debugger");
		metaDataService = (MetaDataService) mgr.getModule("metadata");

		final I18NService i18n = (I18NService) mgr.getModule("i18n");

		// The base name mixes case (vetkeysText). It is passed identically to both calls, and it
		// must match the bundle resource exactly.
		i18n.registerDefaultRB(this, "com.renreria.lisa.modules.image.metadata.keys.vetkeysText");

		myBundle = i18n.getBundle("com.renreria.lisa.modules.image.metadata.keys.vetkeysText");

		// The format lookup happens after the bundle is loaded, so the bundle is registered and
		// fetched even when the check below registers nothing.
		formatService = (FormatService) mgr.getModule("format");
		// Outside the vet format this method ends without registering any key.
		if (formatService.isVetFormat()) {
			// The first label key starts with Keys. and the rest with key.; getString is
			// case-sensitive and throws MissingResourceException on a mismatch, leaving the
			// earlier keys registered.
			metaDataService.registerMetaDataKey(new MetaDataKey("patient.species.description", myBundle.getString("Keys.Patient.Species.Description.Vet"), null));

			metaDataService.registerMetaDataKey(new MetaDataKey("patient.species.code", myBundle.getString("key.Patient.Species.Code.Vet"), null));

			metaDataService.registerMetaDataKey(new MetaDataKey("patient.breed.description", myBundle.getString("key.Patient.Breed.Description.Vet"), null));

			metaDataService.registerMetaDataKey(new MetaDataKey("patient.breed.code", myBundle.getString("key.Patient.Breed.Code.Vet"), null));

			metaDataService.registerMetaDataKey(new MetaDataKey("patient.breed.registration.number", myBundle.getString("key.Patient.Breed.Registration.Number.Vet"), null));

			metaDataService.registerMetaDataKey(new MetaDataKey("patient.breed.registry.code", myBundle.getString("key.Patient.Breed.Registry.Code.Vet"), null));

			// patient.gender.neutered is separate from the patient.gender key registered by the
			// general keys module.
			metaDataService.registerMetaDataKey(new MetaDataKey("patient.gender.neutered", myBundle.getString("key.Patient.Gender.Neutered.Vet"), null));

			metaDataService.registerMetaDataKey(new MetaDataKey("patient.color", myBundle.getString("key.Patient.Color.Vet"), null));

			metaDataService.registerMetaDataKey(new MetaDataKey("patient.rfid", myBundle.getString("key.Patient.RFID.Tag.Vet"), null));
		}
	}

	/**
	 * Empty, so this module removes none of the keys it registered in initialize.
	 */
	@Override
	public void destroy() throws ApplicationException {

	}
}
