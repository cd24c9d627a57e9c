/*
 * Supplies a fixed list of body part codes paired with localized display text to the list service
 * under the type "bodypart". initialize looks up the list, format and i18n modules through the
 * module manager, registers and loads the BodyPartsText resource bundle, and registers this object
 * as the "bodypart" generator only when the format service reports the vet format. The list
 * service can then call generateList, which reads its labels from the bundle loaded in initialize,
 * so initialize must run first. destroy leaves everything as it is.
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

public class VetBodyPartListModule extends Module implements ListGenerator
{

	/**
	 * These three service references are assigned in initialize and read nowhere else in this
	 * class.
	 */
	private ListService listService;
	private FormatService formatService;
	private I18NService i18n;

	/**
	 * Stays null until initialize runs; a "bodypart" request before that would fail on the first
	 * label lookup.
	 */
	private ResourceBundle myBundle = null;

	@Override
	public List<String> moduleDependencies()
	{
		// The module names returned here match the "list" and "i18n" lookups made in initialize.
		return Arrays.asList("list", "i18n");
	}

	@Override
	public void initialize(Properties properties) throws ApplicationException
	{
		ModuleManager moduleManager = Application.getUtilities().getModuleManager();
		listService = (ListService) moduleManager.getModule("list");
		formatService = (FormatService) moduleManager.getModule("format");
		i18n = (I18NService) moduleManager.getModule("i18n");

		// The bundle is registered for this module and then fetched with the same base name, so
		// both strings have to change together.
		i18n.registerDefaultRB(this, "com.renreria.lisa.modules.list.vet.BodyPartsText");
		myBundle = i18n.getBundle("com.renreria.lisa.modules.list.vet.BodyPartsText");

		// When the vet format is off the generator is never registered, so the list service gets
		// no "bodypart" list from this module.
		if (formatService.isVetFormat()) listService.addListGenerator("bodypart", this);
	}

	/**
	 * The generator registered in initialize is not removed here, and the fields keep their
	 * values.
	 */
	@Override
	public void destroy() throws ApplicationException
	{
	}

	/**
	 * Generate the list for the given type.  Only the "bodypart" type produces
	 * entries; any other type yields an empty list.
	 */
	@Override
	public List<KeyValueListItem> generateList(String type, String defaultValue) throws ApplicationException
	{
		// A new list is built on every call, so callers may change the returned list without
		// affecting later calls.
		List<KeyValueListItem> list = new ArrayList<KeyValueListItem>();

		// A null type throws NullPointerException here because equals is called on it.
		if (type.equals("bodypart"))
		{

			// The first entry has an empty key and the label "---", giving a no-selection choice
			// ahead of the 51 body parts, 52 items in all; defaultValue is passed unchanged into
			// every item, this one included.
			list.add(new KeyValueListItem(type, defaultValue, "", "---"));

			//body part codes with localized display text
			list.add(new KeyValueListItem(type, defaultValue, "T-D4000", myBundle.getString("Vet.BodyPart.ABDOMEN")));
			// ResourceBundle.getString throws MissingResourceException when a key is absent, so
			// one missing label aborts the whole list instead of skipping that entry.
			list.add(new KeyValueListItem(type, defaultValue, "T-D8030", myBundle.getString("Vet.BodyPart.LEGS")));
			list.add(new KeyValueListItem(type, defaultValue, "T-1531B", myBundle.getString("Vet.BodyPart.ATLANTOAXIAL")));
			list.add(new KeyValueListItem(type, defaultValue, "T-15311", myBundle.getString("Vet.BodyPart.ATLANTOOCCIPITAL")));
			list.add(new KeyValueListItem(type, defaultValue, "T-74000", myBundle.getString("Vet.BodyPart.BLADDER")));
			list.add(new KeyValueListItem(type, defaultValue, "T-12771", myBundle.getString("Vet.BodyPart.CALCANEALTBERCLE")));
			list.add(new KeyValueListItem(type, defaultValue, "T-D0788", myBundle.getString("Vet.BodyPart.CARPUS")));
			list.add(new KeyValueListItem(type, defaultValue, "T-11501", myBundle.getString("Vet.BodyPart.CSPINE")));
			list.add(new KeyValueListItem(type, defaultValue, "T-D00F7", myBundle.getString("Vet.BodyPart.CTSPINE")));
			list.add(new KeyValueListItem(type, defaultValue, "T-D3000", myBundle.getString("Vet.BodyPart.CHEST")));
			list.add(new KeyValueListItem(type, defaultValue, "R-FAB55", myBundle.getString("Vet.BodyPart.CHESTABDOMEN")));
			list.add(new KeyValueListItem(type, defaultValue, "T-11B02", myBundle.getString("Vet.BodyPart.TAIL")));
			list.add(new KeyValueListItem(type, defaultValue, "T-59300", myBundle.getString("Vet.BodyPart.COLON")));
			list.add(new KeyValueListItem(type, defaultValue, "T-D0310", myBundle.getString("Vet.BodyPart.DIGIT")));
			list.add(new KeyValueListItem(type, defaultValue, "T-110A2", myBundle.getString("Vet.BodyPart.DISTALPHALANX")));
			list.add(new KeyValueListItem(type, defaultValue, "T-D8300", myBundle.getString("Vet.BodyPart.ELBOW")));
			list.add(new KeyValueListItem(type, defaultValue, "T-D0010", myBundle.getString("Vet.BodyPart.WHOLEBODY")));
			list.add(new KeyValueListItem(type, defaultValue, "T-56000", myBundle.getString("Vet.BodyPart.ESOPHAGUS")));
			list.add(new KeyValueListItem(type, defaultValue, "T-12710", myBundle.getString("Vet.BodyPart.FEMUR")));
			// Items appear in exactly the order they are added; nothing sorts them afterwards, so
			// the order a user sees does not follow the localized text.
			list.add(new KeyValueListItem(type, defaultValue, "T-D8640", myBundle.getString("Vet.BodyPart.FOREFETLOCK")));
			list.add(new KeyValueListItem(type, defaultValue, "T-D9540", myBundle.getString("Vet.BodyPart.HINDFETLOCK")));
			list.add(new KeyValueListItem(type, defaultValue, "T-D04F2", myBundle.getString("Vet.BodyPart.FOREFOOT")));
			list.add(new KeyValueListItem(type, defaultValue, "T-22200", myBundle.getString("Vet.BodyPart.FRONTALSINUS")));
			list.add(new KeyValueListItem(type, defaultValue, "T-D9713", myBundle.getString("Vet.BodyPart.HINDFOOT")));
			list.add(new KeyValueListItem(type, defaultValue, "T-15710", myBundle.getString("Vet.BodyPart.HIP")));
			list.add(new KeyValueListItem(type, defaultValue, "T-12410", myBundle.getString("Vet.BodyPart.HUMERUS")));
			list.add(new KeyValueListItem(type, defaultValue, "T-11503", myBundle.getString("Vet.BodyPart.LSPINE")));
			list.add(new KeyValueListItem(type, defaultValue, "T-D00F9", myBundle.getString("Vet.BodyPart.LSSPINE")));
			list.add(new KeyValueListItem(type, defaultValue, "T-11180", myBundle.getString("Vet.BodyPart.JAW")));
			list.add(new KeyValueListItem(type, defaultValue, "T-54170", myBundle.getString("Vet.BodyPart.MANDIBLAR")));
			list.add(new KeyValueListItem(type, defaultValue, "T-54160", myBundle.getString("Vet.BodyPart.MAXILLARY")));
			list.add(new KeyValueListItem(type, defaultValue, "T-1254D", myBundle.getString("Vet.BodyPart.METACARPUS")));
			list.add(new KeyValueListItem(type, defaultValue, "T-12847", myBundle.getString("Vet.BodyPart.METATARSUS")));
			list.add(new KeyValueListItem(type, defaultValue, "T-127EC", myBundle.getString("Vet.BodyPart.NAVICULAR")));
			list.add(new KeyValueListItem(type, defaultValue, "T-D8650", myBundle.getString("Vet.BodyPart.FOREPASTERN")));
			list.add(new KeyValueListItem(type, defaultValue, "T-D9550", myBundle.getString("Vet.BodyPart.HINDPASERN")));
			list.add(new KeyValueListItem(type, defaultValue, "T-12730", myBundle.getString("Vet.BodyPart.PATELLA")));
			list.add(new KeyValueListItem(type, defaultValue, "T-D6000", myBundle.getString("Vet.BodyPart.PELVIS")));
			list.add(new KeyValueListItem(type, defaultValue, "T-12403", myBundle.getString("Vet.BodyPart.RADIUSULNA")));
			list.add(new KeyValueListItem(type, defaultValue, "T-11AD0", myBundle.getString("Vet.BodyPart.SSPINE")));
			list.add(new KeyValueListItem(type, defaultValue, "T-D2220", myBundle.getString("Vet.BodyPart.SHOULDER")));
			list.add(new KeyValueListItem(type, defaultValue, "T-11100", myBundle.getString("Vet.BodyPart.SKULL")));
			list.add(new KeyValueListItem(type, defaultValue, "T-15728", myBundle.getString("Vet.BodyPart.STIFFLE")));
			list.add(new KeyValueListItem(type, defaultValue, "T-11096", myBundle.getString("Vet.BodyPart.TARSUS")));
			list.add(new KeyValueListItem(type, defaultValue, "T-11502", myBundle.getString("Vet.BodyPart.TSPINE")));
			list.add(new KeyValueListItem(type, defaultValue, "T-D00F8", myBundle.getString("Vet.BodyPart.TLSPINE")));
			list.add(new KeyValueListItem(type, defaultValue, "T-12701", myBundle.getString("Vet.BodyPart.TIBIAFIBULA")));
			list.add(new KeyValueListItem(type, defaultValue, "T-50110", myBundle.getString("Vet.BodyPart.UGITRACT")));
			list.add(new KeyValueListItem(type, defaultValue, "T-75000", myBundle.getString("Vet.BodyPart.URETHRA")));
			list.add(new KeyValueListItem(type, defaultValue, "T-70000", myBundle.getString("Vet.BodyPart.URINARYTRACT")));
			list.add(new KeyValueListItem(type, defaultValue, "T-D8040", myBundle.getString("Vet.BodyPart.WING")));
		}

		// Any type other than "bodypart" gets this empty list rather than null.
		return list;
	}
}
