/*
 * Supplies a fixed list of feline breeds under the list name "breed", registered with the list
 * service only when the format service reports vet format. initialize looks up the list, format
 * and i18n modules through the module manager, and it must run before any list is requested. After
 * registration the list service calls generateList with a list name and a parent id. The parent id
 * "L-80A00" is the key VetSpeciesListModule gives its feline entry, so picking that species, or
 * passing no parent, yields these breeds, while any other parent yields nothing.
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

public class VetFelineBreedListModule extends Module implements ListGenerator {

	/**
	 * The service this module registers with; it is set in initialize and used only there.
	 */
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
		// Each cast assumes the named module implements the matching service interface; a mismatch
		// throws ClassCastException during initialize.
		listService = (ListService)moduleManager.getModule("list");
		formatService = (FormatService)moduleManager.getModule("format");
		i18n = (I18NService)moduleManager.getModule("i18n");
		
		// Outside vet format the generator is never registered, so the list service never asks
		// this module for "breed" lists.
		if (formatService.isVetFormat()) {
			listService.addListGenerator("breed", this);
		}
	}

	@Override
	public void destroy() throws ApplicationException {
	}

	/**
	 * Builds a new list on every call, so each caller gets its own copy. Entries keep insertion
	 * order: first 31 keys starting with "L-80A", then 36 keys from NON-DICOM-1 to NON-DICOM-36,
	 * 67 in all.
	 */
	@Override
	public List<KeyValueListItem> generateList(String listName, String parentId) throws ApplicationException {
		final List<KeyValueListItem> list = new ArrayList<KeyValueListItem>();
		// Example: ("breed", null) and ("breed", "L-80A00") both return all 67 items, while
		// ("breed", "L-80400") or ("species", null) return an empty list. listName must not be
		// null because equals is called on it; parentId may be null.
		if (listName.equals("breed") && (parentId == null || parentId.equals("L-80A00")) ) {
			// Each item carries the requested list name and parent id unchanged, then its key and
			// display label. The labels here are literal text, not looked up in a resource bundle.
			list.add(new KeyValueListItem(listName, parentId, "L-80A70", "Harlequin"));
			list.add(new KeyValueListItem(listName, parentId, "L-80A71", "Manxamese"));
			list.add(new KeyValueListItem(listName, parentId, "L-80A73", "Maltese"));
			list.add(new KeyValueListItem(listName, parentId, "L-80A74", "Mixed"));
			list.add(new KeyValueListItem(listName, parentId, "L-80A75", "Ragdoll"));
			list.add(new KeyValueListItem(listName, parentId, "L-80A76", "Turkish Van"));
			list.add(new KeyValueListItem(listName, parentId, "L-80A77", "British Blue"));
			list.add(new KeyValueListItem(listName, parentId, "L-80A78", "American Bobtail Shorthair"));
			list.add(new KeyValueListItem(listName, parentId, "L-80A79", "American Bobtail Longhair"));
			list.add(new KeyValueListItem(listName, parentId, "L-80A80", "American Curl"));
			list.add(new KeyValueListItem(listName, parentId, "L-80A81", "Australian Mist"));
			list.add(new KeyValueListItem(listName, parentId, "L-80A83", "Bengal"));
			list.add(new KeyValueListItem(listName, parentId, "L-80A84", "Brazilian Shorthair"));
			list.add(new KeyValueListItem(listName, parentId, "L-80A85", "California Spangled"));
			list.add(new KeyValueListItem(listName, parentId, "L-80A86", "Chantilly/Tiffany"));
			list.add(new KeyValueListItem(listName, parentId, "L-80A87", "Shorthair"));
			list.add(new KeyValueListItem(listName, parentId, "L-80A88", "German Rex"));
			list.add(new KeyValueListItem(listName, parentId, "L-80A89", "LaPerm Shorthair"));
			list.add(new KeyValueListItem(listName, parentId, "L-80A90", "LaPerm Longhair"));
			list.add(new KeyValueListItem(listName, parentId, "L-80A91", "Munchkin Shorthair"));
			list.add(new KeyValueListItem(listName, parentId, "L-80A92", "Munchkin Longhair"));
			list.add(new KeyValueListItem(listName, parentId, "L-80A93", "Nebelung"));
			list.add(new KeyValueListItem(listName, parentId, "L-80A94", "Norwegian Forest"));
			list.add(new KeyValueListItem(listName, parentId, "L-80A95", "Oriental Longhair"));
			list.add(new KeyValueListItem(listName, parentId, "L-80A96", "Pixiebob"));
			list.add(new KeyValueListItem(listName, parentId, "L-80A97", "Ragamuffin"));
			list.add(new KeyValueListItem(listName, parentId, "L-80A99", "Selkirk Rex"));
			list.add(new KeyValueListItem(listName, parentId, "L-80AA1", "Siberian"));
			list.add(new KeyValueListItem(listName, parentId, "L-80AA2", "Snowshoe"));
			list.add(new KeyValueListItem(listName, parentId, "L-80AA3", "Sokoke"));
			list.add(new KeyValueListItem(listName, parentId, "L-80AA4", "Sphynx"));
			// From here on, keys use the NON-DICOM- prefix with a running number; the last entry,
			// NON-DICOM-36, is the catch-all "Other cat breed".
			list.add(new KeyValueListItem(listName, parentId, "NON-DICOM-1", "Abyssinian"));
			list.add(new KeyValueListItem(listName, parentId, "NON-DICOM-2", "American Wirehair"));
			list.add(new KeyValueListItem(listName, parentId, "NON-DICOM-3", "Asian"));
			list.add(new KeyValueListItem(listName, parentId, "NON-DICOM-4", "Balinese"));
			list.add(new KeyValueListItem(listName, parentId, "NON-DICOM-5", "Birman"));
			list.add(new KeyValueListItem(listName, parentId, "NON-DICOM-6", "Bombay"));
			list.add(new KeyValueListItem(listName, parentId, "NON-DICOM-7", "Burmese"));
			list.add(new KeyValueListItem(listName, parentId, "NON-DICOM-8", "Bermilla"));
			list.add(new KeyValueListItem(listName, parentId, "NON-DICOM-9", "Chartreux"));
			list.add(new KeyValueListItem(listName, parentId, "NON-DICOM-10", "Chausie"));
			list.add(new KeyValueListItem(listName, parentId, "NON-DICOM-11", "Colorpoint Longhair"));
			list.add(new KeyValueListItem(listName, parentId, "NON-DICOM-12", "Colorpoint Shorthair"));
			list.add(new KeyValueListItem(listName, parentId, "NON-DICOM-13", "Cornish Rex"));
			list.add(new KeyValueListItem(listName, parentId, "NON-DICOM-14", "Devon Rex"));
			list.add(new KeyValueListItem(listName, parentId, "NON-DICOM-15", "Egyption Mau"));
			list.add(new KeyValueListItem(listName, parentId, "NON-DICOM-16", "Exoctic Shorthiar"));
			list.add(new KeyValueListItem(listName, parentId, "NON-DICOM-17", "Havana Brown"));
			list.add(new KeyValueListItem(listName, parentId, "NON-DICOM-18", "Himalayan"));
			list.add(new KeyValueListItem(listName, parentId, "NON-DICOM-19", "Japanese Bobtail"));
			list.add(new KeyValueListItem(listName, parentId, "NON-DICOM-20", "Javanese"));
			list.add(new KeyValueListItem(listName, parentId, "NON-DICOM-21", "Korat"));
			list.add(new KeyValueListItem(listName, parentId, "NON-DICOM-22", "Maine Coon"));
			list.add(new KeyValueListItem(listName, parentId, "NON-DICOM-23", "Manx"));
			list.add(new KeyValueListItem(listName, parentId, "NON-DICOM-24", "Ocicat"));
			list.add(new KeyValueListItem(listName, parentId, "NON-DICOM-25", "Persian"));
			list.add(new KeyValueListItem(listName, parentId, "NON-DICOM-26", "Peterbald"));
			list.add(new KeyValueListItem(listName, parentId, "NON-DICOM-27", "Russian Blue"));
			list.add(new KeyValueListItem(listName, parentId, "NON-DICOM-28", "Savannah"));
			list.add(new KeyValueListItem(listName, parentId, "NON-DICOM-29", "Scottish Fold"));
			list.add(new KeyValueListItem(listName, parentId, "NON-DICOM-30", "Siamese"));
			list.add(new KeyValueListItem(listName, parentId, "NON-DICOM-31", "Singapura"));
			list.add(new KeyValueListItem(listName, parentId, "NON-DICOM-32", "Somali"));
			list.add(new KeyValueListItem(listName, parentId, "NON-DICOM-33", "Tonkinese"));
			list.add(new KeyValueListItem(listName, parentId, "NON-DICOM-34", "Toyger"));
			list.add(new KeyValueListItem(listName, parentId, "NON-DICOM-35", "Tukish Angora"));
			list.add(new KeyValueListItem(listName, parentId, "NON-DICOM-36", "Other cat breed"));	
		}		
		// An unmatched name or parent returns the empty list rather than null, so callers can
		// iterate without a null check.
		return list;
	}

}
