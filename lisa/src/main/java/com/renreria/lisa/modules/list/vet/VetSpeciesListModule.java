/*
 * Provides the "species" list for vet format: four entries whose labels come from the SpeciesText
 * resource bundle. initialize registers that bundle as this module's default and loads it, then
 * registers the generator only in vet format. generateList reads the loaded bundle, so it must not
 * run before initialize.
 */
package com.renreria.lisa.modules.list.vet;

import com.renreria.lisa.core.Application;
import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.core.modulemanager.Module;
import com.renreria.lisa.core.modulemanager.ModuleManager;
import com.renreria.lisa.modules.format.FormatService;
import com.renreria.lisa.modules.i18n.I18NService;
import com.renreria.lisa.modules.list.KeyValueListItem;
import com.renreria.lisa.modules.list.ListGenerator;
import com.renreria.lisa.modules.list.ListService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;

public class VetSpeciesListModule extends Module implements ListGenerator {

	private ListService listService;
	private FormatService formatService;
	private I18NService i18n;
	private ResourceBundle myBundle = null;
	
	@Override
	public List<String> moduleDependencies() {
		return Arrays.asList("list", "i18n");
	}

	@Override
	public void initialize(Properties props) throws ApplicationException {
		ModuleManager moduleManager = Application.getUtilities().getModuleManager();
		listService = (ListService)moduleManager.getModule("list");
		formatService = (FormatService)moduleManager.getModule("format");
		i18n = (I18NService)moduleManager.getModule("i18n");		
		// The bundle is registered before it is fetched, and both calls use the same base name.
		i18n.registerDefaultRB(this, "com.renreria.lisa.modules.list.vet.SpeciesText");
		myBundle = i18n.getBundle("com.renreria.lisa.modules.list.vet.SpeciesText");		
		if (formatService.isVetFormat()) {
			listService.addListGenerator("species", this);
		}
	}

	@Override
	public void destroy() throws ApplicationException {
	}
	
	@Override
	public List<KeyValueListItem> generateList(String listName, String parentId) throws ApplicationException {
		final List<KeyValueListItem> list = new ArrayList<KeyValueListItem>();
		// Any list name other than "species" gives an empty list. parentId is not checked here; it
		// is only copied into each item.
		if (listName.equals("species")) {
			// Key L-80A00 is the parent id for which VetFelineBreedListModule returns its breed
			// list. A missing bundle key would make getString throw MissingResourceException.
			list.add(new KeyValueListItem(listName, parentId, "L-80A00", myBundle.getString("Vet.Species.Feline")));
			list.add(new KeyValueListItem(listName, parentId, "L-80400", myBundle.getString("Vet.Species.Equine")));
			list.add(new KeyValueListItem(listName, parentId, "L-80700", myBundle.getString("Vet.Species.Canine")));	
			list.add(new KeyValueListItem(listName, parentId, "NON-DCM-Other", myBundle.getString("Vet.Species.Other")));
		}		
		return list;
	}	
	
}
