/*
 * Supplies a fixed list of breed registry codes with localized display text to the list service
 * under the type "breedregistry". initialize fetches the list, format and i18n modules, registers
 * and loads the BreedRegistryText bundle, and registers this object as a generator only when the
 * format service reports the vet format. generateList then builds the items from that bundle, so
 * it depends on initialize having run first.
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

public class VetBreedRegistryList extends Module implements ListGenerator
{

	/**
	 * Set in initialize and read nowhere else in this class.
	 */
	private ListService listService;
	private FormatService formatService;
	private I18NService i18n;

	/**
	 * Null until initialize loads it; generateList reads every label from it.
	 */
	private ResourceBundle myBundle = null;

	@Override
	public List<String> moduleDependencies()
	{
		return Arrays.asList("list", "i18n");
	}

	@Override
	public void initialize(Properties properties) throws ApplicationException
	{
		ModuleManager moduleManager = Application.getUtilities().getModuleManager();
		listService = (ListService) moduleManager.getModule("list");
		formatService = (FormatService) moduleManager.getModule("format");
		i18n = (I18NService) moduleManager.getModule("i18n");

		// Registration and lookup use the same base name, so renaming the bundle means changing
		// both strings.
		i18n.registerDefaultRB(this, "com.renreria.lisa.modules.list.vet.BreedRegistryText");
		myBundle = i18n.getBundle("com.renreria.lisa.modules.list.vet.BreedRegistryText");

		// Outside the vet format this generator is never registered, so no "breedregistry" list is
		// produced by this module.
		if (formatService.isVetFormat()) listService.addListGenerator("breedregistry", this);
	}

	@Override
	public void destroy() throws ApplicationException
	{
	}

	/**
	 * Generate the list for the given type.  Only the "breedregistry" type produces
	 * entries; any other type yields an empty list.
	 */
	@Override
	public List<KeyValueListItem> generateList(String type, String defaultValue) throws ApplicationException
	{
		// A fresh list per call, so callers may modify it freely.
		List<KeyValueListItem> list = new ArrayList<KeyValueListItem>();

		// A null type throws NullPointerException here; any other type returns the empty list.
		if (type.equals("breedregistry"))
		{

			//breed registry codes with localized display text
			list.add(new KeyValueListItem(type, defaultValue, "109200", myBundle.getString("Vet.BreedRegsitry.AKC")));
			// Codes run consecutively from 109200 to 109222, giving 23 entries; unlike the body
			// part list there is no empty "---" entry first, so the first registry is the first
			// choice.
			list.add(new KeyValueListItem(type, defaultValue, "109201", myBundle.getString("Vet.BreedRegsitry.APRI")));
			list.add(new KeyValueListItem(type, defaultValue, "109202", myBundle.getString("Vet.BreedRegsitry.ACA")));
			list.add(new KeyValueListItem(type, defaultValue, "109203", myBundle.getString("Vet.BreedRegsitry.APR")));
			list.add(new KeyValueListItem(type, defaultValue, "109204", myBundle.getString("Vet.BreedRegsitry.ARBA")));
			list.add(new KeyValueListItem(type, defaultValue, "109205", myBundle.getString("Vet.BreedRegsitry.ARU")));
			list.add(new KeyValueListItem(type, defaultValue, "109206", myBundle.getString("Vet.BreedRegsitry.ARF")));
			list.add(new KeyValueListItem(type, defaultValue, "109207", myBundle.getString("Vet.BreedRegsitry.CBCA")));
			list.add(new KeyValueListItem(type, defaultValue, "109208", myBundle.getString("Vet.BreedRegsitry.CKC")));
			list.add(new KeyValueListItem(type, defaultValue, "109209", myBundle.getString("Vet.BreedRegsitry.CLRA")));
			list.add(new KeyValueListItem(type, defaultValue, "109210", myBundle.getString("Vet.BreedRegsitry.CFC")));
			list.add(new KeyValueListItem(type, defaultValue, "109211", myBundle.getString("Vet.BreedRegsitry.Continental")));
			list.add(new KeyValueListItem(type, defaultValue, "109212", myBundle.getString("Vet.BreedRegsitry.DRA")));
			list.add(new KeyValueListItem(type, defaultValue, "109213", myBundle.getString("Vet.BreedRegsitry.FIC")));
			list.add(new KeyValueListItem(type, defaultValue, "109214", myBundle.getString("Vet.BreedRegsitry.IPDBA")));
			list.add(new KeyValueListItem(type, defaultValue, "109215", myBundle.getString("Vet.BreedRegsitry.NKC")));
			list.add(new KeyValueListItem(type, defaultValue, "109216", myBundle.getString("Vet.BreedRegsitry.NAPDR")));
			list.add(new KeyValueListItem(type, defaultValue, "109217", myBundle.getString("Vet.BreedRegsitry.UABR")));
			list.add(new KeyValueListItem(type, defaultValue, "109218", myBundle.getString("Vet.BreedRegsitry.UKC")));
			list.add(new KeyValueListItem(type, defaultValue, "109219", myBundle.getString("Vet.BreedRegsitry.UKCI")));
			list.add(new KeyValueListItem(type, defaultValue, "109220", myBundle.getString("Vet.BreedRegsitry.WCAC")));
			list.add(new KeyValueListItem(type, defaultValue, "109221", myBundle.getString("Vet.BreedRegsitry.WKC")));
			list.add(new KeyValueListItem(type, defaultValue, "109222", myBundle.getString("Vet.BreedRegsitry.WWKC")));

		}

		// Non-matching types get an empty list, never null.
		return list;
	}
}
