/*
 * Supplies a fixed, hard-coded list of horse breed entries to the list service under the list name
 * "breed", but only when the format service reports the vet format. initialize looks up the list,
 * format and i18n modules by name from the module manager. In the vet case it registers this
 * object as the generator for "breed". After that, each generateList call checks the list name and
 * parent key and, if both match, builds a new ArrayList of KeyValueListItem entries in the order
 * they appear in the source. No state is kept between generateList calls, so every call returns a
 * freshly built list.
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

/**
 * Extends Module for the lifecycle hooks moduleDependencies, initialize and destroy, and
 * implements ListGenerator so that, once passed to addListGenerator in initialize, it can answer
 * requests for the "breed" list.
 */
public class VetEquineBreedListModule extends Module implements ListGenerator {

	/**
	 * Set in initialize from the module registered as "list" and used there to register this
	 * generator; it stays null until initialize runs.
	 */
	private ListService listService;
	/**
	 * Looked up under "format" in initialize; its isVetFormat answer decides whether this
	 * generator is registered at all.
	 */
	private FormatService formatService;
	/**
	 * Looked up under "i18n" in initialize, which is one of the two names returned by
	 * moduleDependencies.
	 */
	private I18NService i18n;
	
	private ResourceBundle myBundle = null;

	/* (non-Javadoc)
	 * @see com.renreria.lisa.core.modulemanager.Module#moduleDependencies()
	 */
	@Override
	public List<String> moduleDependencies() {
		// Names the modules this one relies on; they are the same strings passed to getModule for
		// the list and i18n services in initialize. Arrays.asList returns a fixed-size list, so
		// callers cannot add or remove entries from it.
		return Arrays.asList("list", "i18n");
	}

	/* (non-Javadoc)
	 * @see com.renreria.lisa.core.modulemanager.Module#initialize(java.util.Properties)
	 */
	@Override
	public void initialize(Properties properties) throws ApplicationException {
		// Dependencies are fetched by string name through the module manager reached from
		// Application's utilities, so the names here must match the ones the modules were stored
		// under.
		ModuleManager moduleManager = Application.getUtilities().getModuleManager();
		// The casts assume the module stored under each name implements the matching service
		// interface; a module of another type under that name makes the cast throw
		// ClassCastException, and initialize stops before any registration happens.
		this.listService = (ListService) moduleManager.getModule("list");
		this.formatService = (FormatService) moduleManager.getModule("format");
		// formatService must be non-null after these lookups, because isVetFormat is called on it
		// in the next step before anything else uses it.
		this.i18n = (I18NService) moduleManager.getModule("i18n");

		// Nothing to do unless VetFormat
		if(!formatService.isVetFormat()) return;
		// The name given here is the same "breed" that generateList tests first; changing one
		// without the other makes every request that reaches this generator return an empty list.
		// In any non-vet format the early return above means this object is never handed to
		// addListGenerator.
		listService.addListGenerator("breed", this);
	}

	/* (non-Javadoc)
	 * @see com.renreria.lisa.core.modulemanager.Module#destroy()
	 */
	@Override
	public void destroy() throws ApplicationException {
		
	}

	/* (non-Javadoc)
	 * @see com.renreria.lisa.modules.list.ListGenerator#generateList(java.lang.String, java.lang.String)
	 */
	@Override
	public List<KeyValueListItem> generateList(String listName, String parentKey) throws ApplicationException {
		// Generate list of horse breed
		List<KeyValueListItem> list=new ArrayList<>();
		// listName must not be null, since equals is called on it. Any name other than exactly
		// "breed" (the comparison is case-sensitive) gets the empty list created above. For
		// example, "Breed" returns an empty list.
		if(!listName.equals("breed")) return list;
		// The parent filter accepts only two cases: no parent (null) or exactly "L-80400". Any
		// other value, such as an empty string or "L-80401", returns the empty list. Because the
		// null test comes first in the ||, parentKey.equals never runs on a null reference.
		if(!(parentKey==null || parentKey.equals("L-80400"))) return list;
		// Each item stores the listName and parentKey exactly as received. A request with a null
		// parent yields items whose parent is null, while a request with "L-80400" yields items
		// carrying "L-80400". Items come back in insertion order, not sorted by label: "Hucul" is
		// first and "AraAppaloosa" second.
		list.add(new KeyValueListItem(listName, parentKey, "L-80470", "Hucul"));
		list.add(new KeyValueListItem(listName, parentKey, "L-80471", "AraAppaloosa"));
		list.add(new KeyValueListItem(listName, parentKey, "L-80472", "Argentine Criollo"));
		list.add(new KeyValueListItem(listName, parentKey, "L-80473", "Argentine Polo Pony"));
		list.add(new KeyValueListItem(listName, parentKey, "L-80474", "Australian Pony"));
		list.add(new KeyValueListItem(listName, parentKey, "L-80475", "Auxois"));
		list.add(new KeyValueListItem(listName, parentKey, "L-80476", "Avelignese"));
		list.add(new KeyValueListItem(listName, parentKey, "L-80477", "Azerbaijan"));
		list.add(new KeyValueListItem(listName, parentKey, "L-80478", "Azores"));
		list.add(new KeyValueListItem(listName, parentKey, "L-80479", "Bali"));
		// Key suffixes in this run step through 0–9 and then A–F, so "L-80479" is followed by
		// "L-8047A". Keys therefore cannot be compared or incremented as decimal numbers.
		list.add(new KeyValueListItem(listName, parentKey, "L-8047A", "Balikun"));
		list.add(new KeyValueListItem(listName, parentKey, "L-8047B", "Waziri"));
		list.add(new KeyValueListItem(listName, parentKey, "L-8047C", "Banker Horse"));
		list.add(new KeyValueListItem(listName, parentKey, "L-8047D", "Bardigiano"));
		list.add(new KeyValueListItem(listName, parentKey, "L-8047E", "Batak"));
		list.add(new KeyValueListItem(listName, parentKey, "L-8047F", "Bavarian Warmblood"));
		// The run carries over from "L-8047F" to "L-80480", continuing the same 0–9, A–F pattern
		// in the next position.
		list.add(new KeyValueListItem(listName, parentKey, "L-80480", "Belgian Ardennais"));
		list.add(new KeyValueListItem(listName, parentKey, "L-80481", "Belgian Halfblood"));
		list.add(new KeyValueListItem(listName, parentKey, "L-80482", "Belgian Warmblood"));
		list.add(new KeyValueListItem(listName, parentKey, "L-80483", "Bhutia"));
		list.add(new KeyValueListItem(listName, parentKey, "L-80484", "Black Sea Horse"));
		list.add(new KeyValueListItem(listName, parentKey, "L-80485", "Bosnian"));
		list.add(new KeyValueListItem(listName, parentKey, "L-80486", "Boulonnais"));
		list.add(new KeyValueListItem(listName, parentKey, "L-80487", "Brandenburg"));
		list.add(new KeyValueListItem(listName, parentKey, "L-80488", "Brazilian Sport Horse"));
		list.add(new KeyValueListItem(listName, parentKey, "L-80489", "British Appaloosa"));
		list.add(new KeyValueListItem(listName, parentKey, "L-8048A", "British Riding Pony"));
		list.add(new KeyValueListItem(listName, parentKey, "L-8048B", "British Spotted Pony"));
		list.add(new KeyValueListItem(listName, parentKey, "L-8048C", "Buohai"));
		list.add(new KeyValueListItem(listName, parentKey, "L-8048D", "Buryat"));
		list.add(new KeyValueListItem(listName, parentKey, "L-8048E", "Calabrian"));
		list.add(new KeyValueListItem(listName, parentKey, "L-8048F", "Camargue"));
		list.add(new KeyValueListItem(listName, parentKey, "L-80490", "Canadian Cutting Horse"));
		list.add(new KeyValueListItem(listName, parentKey, "L-80491", "Canadian Rustic Pony"));
		list.add(new KeyValueListItem(listName, parentKey, "L-80492", "Canadian Sport Horse"));
		list.add(new KeyValueListItem(listName, parentKey, "L-80493", "Canik"));
		list.add(new KeyValueListItem(listName, parentKey, "L-80494", "Cape Horse"));
		// "L-80494" is followed directly by "L-80496", and similar skips occur further down. A key
		// cannot be computed from an entry's position, and a new entry needs its key written out
		// explicitly.
		list.add(new KeyValueListItem(listName, parentKey, "L-80496", "Cerbat"));
		list.add(new KeyValueListItem(listName, parentKey, "L-80497", "Chakouyi"));
		list.add(new KeyValueListItem(listName, parentKey, "L-80498", "Chara Horse"));
		list.add(new KeyValueListItem(listName, parentKey, "L-80499", "Chickasaw"));
		list.add(new KeyValueListItem(listName, parentKey, "L-8049A", "Chilote"));
		list.add(new KeyValueListItem(listName, parentKey, "L-8049B", "Chinese Kazakh"));
		list.add(new KeyValueListItem(listName, parentKey, "L-8049C", "Chinese Mongolian"));
		list.add(new KeyValueListItem(listName, parentKey, "L-8049D", "Chumbivilcas"));
		list.add(new KeyValueListItem(listName, parentKey, "L-8049E", "Chumysh"));
		list.add(new KeyValueListItem(listName, parentKey, "L-8049F", "Cirit"));
		// After "L-8049F" the next key is "L-804A1", not "L-804A0". The later runs that follow an
		// ...F suffix ("L-804B1", "L-804C1", "L-804D1", "L-804E1", "L-804F1") likewise start at 1.
		list.add(new KeyValueListItem(listName, parentKey, "L-804A1", "Irish Draft"));
		list.add(new KeyValueListItem(listName, parentKey, "L-804A2", "Irish Hunter"));
		list.add(new KeyValueListItem(listName, parentKey, "L-804A3", "Cuban Trotter"));
		list.add(new KeyValueListItem(listName, parentKey, "L-804A4", "Italian Heavy Draft"));
		list.add(new KeyValueListItem(listName, parentKey, "L-804A5", "Jabe"));
		list.add(new KeyValueListItem(listName, parentKey, "L-804A6", "Java"));
		list.add(new KeyValueListItem(listName, parentKey, "L-804A8", "Czech Warmblood"));
		list.add(new KeyValueListItem(listName, parentKey, "L-804A9", "Jinhong"));
		list.add(new KeyValueListItem(listName, parentKey, "L-804AA", "Jinzhou"));
		list.add(new KeyValueListItem(listName, parentKey, "L-804AC", "Danubian"));
		list.add(new KeyValueListItem(listName, parentKey, "L-804AD", "Karachai"));
		list.add(new KeyValueListItem(listName, parentKey, "L-804AE", "Karakacan"));
		list.add(new KeyValueListItem(listName, parentKey, "L-804AF", "Kathiawari"));
		list.add(new KeyValueListItem(listName, parentKey, "L-804B1", "Ke-Er-Qin"));
		list.add(new KeyValueListItem(listName, parentKey, "L-804B2", "Kirgiz"));
		list.add(new KeyValueListItem(listName, parentKey, "L-804B3", "Kuznet"));
		list.add(new KeyValueListItem(listName, parentKey, "L-804B4", "Landais"));
		list.add(new KeyValueListItem(listName, parentKey, "L-804B5", "Lewitzer"));
		list.add(new KeyValueListItem(listName, parentKey, "L-804B6", "Lichuan"));
		list.add(new KeyValueListItem(listName, parentKey, "L-804B7", "Lijiang"));
		list.add(new KeyValueListItem(listName, parentKey, "L-804B8", "Llanero"));
		list.add(new KeyValueListItem(listName, parentKey, "L-804B9", "Lombok"));
		list.add(new KeyValueListItem(listName, parentKey, "L-804BA", "Lundy Pony"));
		list.add(new KeyValueListItem(listName, parentKey, "L-804BB", "Malakan"));
		list.add(new KeyValueListItem(listName, parentKey, "L-804BC", "Malopolski"));
		list.add(new KeyValueListItem(listName, parentKey, "L-804BD", "Datong"));
		list.add(new KeyValueListItem(listName, parentKey, "L-804BE", "Mangalarga Paulista"));
		list.add(new KeyValueListItem(listName, parentKey, "L-804BF", "Dulmen Pony"));
		list.add(new KeyValueListItem(listName, parentKey, "L-804C1", "Maremmana"));
		list.add(new KeyValueListItem(listName, parentKey, "L-804C2", "Marwari"));
		list.add(new KeyValueListItem(listName, parentKey, "L-804C3", "Megezh"));
		list.add(new KeyValueListItem(listName, parentKey, "L-804C4", "Megrel"));
		list.add(new KeyValueListItem(listName, parentKey, "L-804C5", "Merens"));
		list.add(new KeyValueListItem(listName, parentKey, "L-804C6", "Messara"));
		list.add(new KeyValueListItem(listName, parentKey, "L-804C7", "Sumba"));
		list.add(new KeyValueListItem(listName, parentKey, "L-804C8", "Sumbawa"));
		list.add(new KeyValueListItem(listName, parentKey, "L-804C9", "Swedish Ardennes"));
		list.add(new KeyValueListItem(listName, parentKey, "L-804CA", "Dutch Tuigpaard"));
		list.add(new KeyValueListItem(listName, parentKey, "L-804CB", "East and Southeast Anadolu"));
		list.add(new KeyValueListItem(listName, parentKey, "L-804CC", "Thai Pony"));
		list.add(new KeyValueListItem(listName, parentKey, "L-804CD", "Thessalonian"));
		list.add(new KeyValueListItem(listName, parentKey, "L-804CE", "Tibetan"));
		list.add(new KeyValueListItem(listName, parentKey, "L-804CF", "Tieling"));
		list.add(new KeyValueListItem(listName, parentKey, "L-804D1", "Timor"));
		list.add(new KeyValueListItem(listName, parentKey, "L-804D2", "Trakya"));
		list.add(new KeyValueListItem(listName, parentKey, "L-804D3", "Trote en Gallope"));
		list.add(new KeyValueListItem(listName, parentKey, "L-804D4", "Turkoman"));
		list.add(new KeyValueListItem(listName, parentKey, "L-804D5", "Tushin"));
		list.add(new KeyValueListItem(listName, parentKey, "L-804D6", "Tuva"));
		list.add(new KeyValueListItem(listName, parentKey, "L-804D7", "Uzunyayla"));
		// "L-804D7" is followed by "L-804D9"; the list holds only the keys written here, and a
		// request can only ever return those.
		list.add(new KeyValueListItem(listName, parentKey, "L-804D9", "Voronezh Coach Horse"));
		list.add(new KeyValueListItem(listName, parentKey, "L-804DA", "Elegant Warmblood"));
		list.add(new KeyValueListItem(listName, parentKey, "L-804DB", "Welsh Cob"));
		list.add(new KeyValueListItem(listName, parentKey, "L-804DC", "Welsh Mountain Pony"));
		list.add(new KeyValueListItem(listName, parentKey, "L-804DE", "English Hack"));
		list.add(new KeyValueListItem(listName, parentKey, "L-804DF", "Wurttemberg"));
		list.add(new KeyValueListItem(listName, parentKey, "L-804E1", "Xilingol"));
		list.add(new KeyValueListItem(listName, parentKey, "L-804E2", "Yanqi"));
		list.add(new KeyValueListItem(listName, parentKey, "L-804E3", "Yemeni Horses"));
		list.add(new KeyValueListItem(listName, parentKey, "L-804E4", "Yili"));
		list.add(new KeyValueListItem(listName, parentKey, "L-804E5", "Yiwu"));
		list.add(new KeyValueListItem(listName, parentKey, "L-804E6", "Yunnan"));
		list.add(new KeyValueListItem(listName, parentKey, "L-804E7", "German Riding Pony"));
		list.add(new KeyValueListItem(listName, parentKey, "L-804E8", "Guanzhong"));
		list.add(new KeyValueListItem(listName, parentKey, "L-804E9", "Guizhou"));
		list.add(new KeyValueListItem(listName, parentKey, "L-804EA", "Guoxia"));
		list.add(new KeyValueListItem(listName, parentKey, "L-804EB", "Erlunchun"));
		list.add(new KeyValueListItem(listName, parentKey, "L-804EC", "Half Saddlebred"));
		list.add(new KeyValueListItem(listName, parentKey, "L-804ED", "Flores"));
		list.add(new KeyValueListItem(listName, parentKey, "L-804EE", "Freiberg"));
		list.add(new KeyValueListItem(listName, parentKey, "L-804EF", "Hessen"));
		list.add(new KeyValueListItem(listName, parentKey, "L-804F1", "Hinis"));
		list.add(new KeyValueListItem(listName, parentKey, "L-804F2", "Hirzai"));
		list.add(new KeyValueListItem(listName, parentKey, "L-804F3", "Hungairan Coldblood"));
		list.add(new KeyValueListItem(listName, parentKey, "L-804F4", "Hungarian Dun"));
		list.add(new KeyValueListItem(listName, parentKey, "L-804F5", "Hungarian Sport Horse"));
		list.add(new KeyValueListItem(listName, parentKey, "L-804F6", "International Striped Horse"));
		list.add(new KeyValueListItem(listName, parentKey, "L-804F7", "Irish Cob"));
		list.add(new KeyValueListItem(listName, parentKey, "L-804F8", "Mezen"));
		list.add(new KeyValueListItem(listName, parentKey, "L-804F9", "Mezohegyes Sport Horse"));
		list.add(new KeyValueListItem(listName, parentKey, "L-804FA", "French Cob"));
		list.add(new KeyValueListItem(listName, parentKey, "L-804FB", "French Saddle pony"));
		list.add(new KeyValueListItem(listName, parentKey, "L-804FC", "Murakoz"));
		list.add(new KeyValueListItem(listName, parentKey, "L-804FE", "Finnhorse Draft"));
		list.add(new KeyValueListItem(listName, parentKey, "L-804FF", "Mecklenburg"));
		// The key prefix changes here from "L-804" to "L-80B". Neither keys nor labels are in
		// alphabetical order, and generateList only preserves the written order without relying on
		// it, so an entry can be placed anywhere in the sequence.
		list.add(new KeyValueListItem(listName, parentKey, "L-80B47", "Baden Wurttemburg"));
		list.add(new KeyValueListItem(listName, parentKey, "L-80B48", "British Warmblood"));
		list.add(new KeyValueListItem(listName, parentKey, "L-80B49", "Israeli"));
		list.add(new KeyValueListItem(listName, parentKey, "L-80B4A", "French Ardennais"));
		// Within the "L-80B" group the keys jump from "L-80B4A" to "L-80B50", and later from
		// "L-80B5F" to "L-80B65" and from "L-80B6F" to "L-80B82".
		list.add(new KeyValueListItem(listName, parentKey, "L-80B50", "Cukurova"));
		list.add(new KeyValueListItem(listName, parentKey, "L-80B51", "Czech Coldblood"));
		list.add(new KeyValueListItem(listName, parentKey, "L-80B52", "Czechoslovakian Small Riding Horse"));
		list.add(new KeyValueListItem(listName, parentKey, "L-80B53", "Jianchang"));
		list.add(new KeyValueListItem(listName, parentKey, "L-80B54", "Jielin"));
		list.add(new KeyValueListItem(listName, parentKey, "L-80B55", "Wielkopolski"));
		list.add(new KeyValueListItem(listName, parentKey, "L-80B56", "Eleia"));
		list.add(new KeyValueListItem(listName, parentKey, "L-80B57", "English Cob"));
		list.add(new KeyValueListItem(listName, parentKey, "L-80B58", "Welsh Pony"));
		list.add(new KeyValueListItem(listName, parentKey, "L-80B59", "Welsh Pony of Cob Type"));
		list.add(new KeyValueListItem(listName, parentKey, "L-80B5A", "English Hunter"));
		list.add(new KeyValueListItem(listName, parentKey, "L-80B5B", "Eriskay Pony"));
		list.add(new KeyValueListItem(listName, parentKey, "L-80B5C", "Hackney Pony"));
		list.add(new KeyValueListItem(listName, parentKey, "L-80B5D", "Estonian Draft"));
		list.add(new KeyValueListItem(listName, parentKey, "L-80B5E", "Heihe"));
		list.add(new KeyValueListItem(listName, parentKey, "L-80B5F", "Heilongkaing"));
		list.add(new KeyValueListItem(listName, parentKey, "L-80B65", "Danish Sport Pony"));
		list.add(new KeyValueListItem(listName, parentKey, "L-80B66", "Kabarda"));
		list.add(new KeyValueListItem(listName, parentKey, "L-80B67", "Kalmyk"));
		list.add(new KeyValueListItem(listName, parentKey, "L-80B68", "Mangalarga Marchador"));
		list.add(new KeyValueListItem(listName, parentKey, "L-80B69", "Don"));
		list.add(new KeyValueListItem(listName, parentKey, "L-80B6A", "Manipuri"));
		list.add(new KeyValueListItem(listName, parentKey, "L-80B6B", "Swiss Warmblood"));
		list.add(new KeyValueListItem(listName, parentKey, "L-80B6C", "Tavda"));
		list.add(new KeyValueListItem(listName, parentKey, "L-80B6D", "East Bulgarian"));
		// Labels may contain parentheses, spaces and mixed case. Each is stored as the plain
		// display string given here, independent of its key.
		list.add(new KeyValueListItem(listName, parentKey, "L-80B6E", "East Friesian (Old Type)"));
		list.add(new KeyValueListItem(listName, parentKey, "L-80B6F", "East Friesian Warmblood (Modern Type)"));
		list.add(new KeyValueListItem(listName, parentKey, "L-80B82", "Minusin"));
		list.add(new KeyValueListItem(listName, parentKey, "L-80B83", "Morochuco"));
		list.add(new KeyValueListItem(listName, parentKey, "L-80B84", "French Trotter"));
		list.add(new KeyValueListItem(listName, parentKey, "L-80B85", "Furioso"));
		list.add(new KeyValueListItem(listName, parentKey, "L-80B86", "Murghese"));
		list.add(new KeyValueListItem(listName, parentKey, "L-80B87", "Mytilene"));
		list.add(new KeyValueListItem(listName, parentKey, "L-80B88", "Namib Desert Horse"));
		list.add(new KeyValueListItem(listName, parentKey, "L-80B89", "Danish Oldenborg"));
		// A third prefix, "L-8A1", begins here and runs to the end of this long block; its first
		// gaps are "L-8A114" and "L-8A119" to "L-8A124".
		list.add(new KeyValueListItem(listName, parentKey, "L-8A111", "American Indian Horse"));
		list.add(new KeyValueListItem(listName, parentKey, "L-8A112", "American Mustang"));
		list.add(new KeyValueListItem(listName, parentKey, "L-8A113", "American Quarter Horse"));
		list.add(new KeyValueListItem(listName, parentKey, "L-8A115", "American Shetland pony"));
		list.add(new KeyValueListItem(listName, parentKey, "L-8A116", "Anadolu"));
		list.add(new KeyValueListItem(listName, parentKey, "L-8A117", "Andean"));
		list.add(new KeyValueListItem(listName, parentKey, "L-8A118", "Anglo-Kabarda"));
		list.add(new KeyValueListItem(listName, parentKey, "L-8A125", "Narym"));
		list.add(new KeyValueListItem(listName, parentKey, "L-8A126", "National Spotted Saddle Horse"));
		list.add(new KeyValueListItem(listName, parentKey, "L-8A127", "Nigerian"));
		list.add(new KeyValueListItem(listName, parentKey, "L-8A128", "North Swedish Trotter"));
		list.add(new KeyValueListItem(listName, parentKey, "L-8A129", "Oriental Horse"));
		list.add(new KeyValueListItem(listName, parentKey, "L-8A12A", "Rhineland Heavy Draft"));
		list.add(new KeyValueListItem(listName, parentKey, "L-8A12B", "Romanian Saddle Horse"));
		list.add(new KeyValueListItem(listName, parentKey, "L-8A12C", "Rottal"));
		list.add(new KeyValueListItem(listName, parentKey, "L-8A12D", "Royal Canadian Mounted Police Horse"));
		list.add(new KeyValueListItem(listName, parentKey, "L-8A12E", "Russian Saddle Horse"));
		list.add(new KeyValueListItem(listName, parentKey, "L-8A12F", "Sable Island Horse"));
		list.add(new KeyValueListItem(listName, parentKey, "L-8A130", "Panje"));
		list.add(new KeyValueListItem(listName, parentKey, "L-8A131", "Patibarcina"));
		list.add(new KeyValueListItem(listName, parentKey, "L-8A132", "Pechora"));
		list.add(new KeyValueListItem(listName, parentKey, "L-8A133", "Peneia"));
		list.add(new KeyValueListItem(listName, parentKey, "L-8A134", "Periangan"));
		list.add(new KeyValueListItem(listName, parentKey, "L-8A135", "Persian Arab"));
		list.add(new KeyValueListItem(listName, parentKey, "L-8A136", "Petiso Argentino"));
		list.add(new KeyValueListItem(listName, parentKey, "L-8A137", "Polish Draft"));
		list.add(new KeyValueListItem(listName, parentKey, "L-8A138", "Priob"));
		list.add(new KeyValueListItem(listName, parentKey, "L-8A139", "Rahvan"));
		list.add(new KeyValueListItem(listName, parentKey, "L-8A13A", "Salerno"));
		list.add(new KeyValueListItem(listName, parentKey, "L-8A13B", "Sandalwood"));
		list.add(new KeyValueListItem(listName, parentKey, "L-8A13C", "Sandan"));
		list.add(new KeyValueListItem(listName, parentKey, "L-8A13D", "Pindos"));
		list.add(new KeyValueListItem(listName, parentKey, "L-8A13E", "Piquira Pony"));
		list.add(new KeyValueListItem(listName, parentKey, "L-8A13F", "Pleven"));
		// Labels such as this one embed an "X" and lower-case words. They are passed through
		// untouched, so the text shown to a user is exactly this literal.
		list.add(new KeyValueListItem(listName, parentKey, "L-8A14A", "Garrano tarpan horse X domestic"));
		list.add(new KeyValueListItem(listName, parentKey, "L-8A14B", "Konink tarpan horse X domestic"));
		list.add(new KeyValueListItem(listName, parentKey, "L-8A14C", "Asturian tarpan horse X domestic"));
		list.add(new KeyValueListItem(listName, parentKey, "L-8A14D", "Pottok tarpan horse X domestic"));
		// Keys "L-8A14E" and "L-8A14F" do not appear; after "L-8A14D" the sequence resumes at
		// "L-8A150".
		list.add(new KeyValueListItem(listName, parentKey, "L-8A150", "Russian Trotter"));
		list.add(new KeyValueListItem(listName, parentKey, "L-8A151", "West African Barb"));
		list.add(new KeyValueListItem(listName, parentKey, "L-8A152", "Fell Pony"));
		list.add(new KeyValueListItem(listName, parentKey, "L-8A153", "National Show Horse"));
		list.add(new KeyValueListItem(listName, parentKey, "L-8A154", "Zhemaichu"));
		list.add(new KeyValueListItem(listName, parentKey, "L-8A155", "Yonaguni"));
		list.add(new KeyValueListItem(listName, parentKey, "L-8A156", "Yakut"));
		list.add(new KeyValueListItem(listName, parentKey, "L-8A157", "Tawleed"));
		list.add(new KeyValueListItem(listName, parentKey, "L-8A158", "Western Sudan Pony"));
		list.add(new KeyValueListItem(listName, parentKey, "L-8A159", "Welera Pony"));
		list.add(new KeyValueListItem(listName, parentKey, "L-8A15A", "Vyatka"));
		list.add(new KeyValueListItem(listName, parentKey, "L-8A15B", "Vladimir Heavy Draft"));
		list.add(new KeyValueListItem(listName, parentKey, "L-8A15C", "Vlaamperd"));
		list.add(new KeyValueListItem(listName, parentKey, "L-8A15D", "Ukrainian Saddle Horse"));
		list.add(new KeyValueListItem(listName, parentKey, "L-8A15E", "Tori"));
		list.add(new KeyValueListItem(listName, parentKey, "L-8A15F", "Tokara"));
		list.add(new KeyValueListItem(listName, parentKey, "L-8A160", "New Kirgiz"));
		list.add(new KeyValueListItem(listName, parentKey, "L-8A161", "Oldenburg"));
		list.add(new KeyValueListItem(listName, parentKey, "L-8A162", "Misaki"));
		list.add(new KeyValueListItem(listName, parentKey, "L-8A163", "Miyako"));
		list.add(new KeyValueListItem(listName, parentKey, "L-8A164", "Mongolian"));
		list.add(new KeyValueListItem(listName, parentKey, "L-8A165", "Waler"));
		list.add(new KeyValueListItem(listName, parentKey, "L-8A166", "Dutch Draft"));
		list.add(new KeyValueListItem(listName, parentKey, "L-8A167", "Egyptian"));
		list.add(new KeyValueListItem(listName, parentKey, "L-8A168", "Estonian Native"));
		list.add(new KeyValueListItem(listName, parentKey, "L-8A169", "Exmoor Pony"));
		list.add(new KeyValueListItem(listName, parentKey, "L-8A16A", "Faeroes Island Horse"));
		list.add(new KeyValueListItem(listName, parentKey, "L-8A16B", "Falabella"));
		list.add(new KeyValueListItem(listName, parentKey, "L-8A16C", "Dutch Warmblood"));
		list.add(new KeyValueListItem(listName, parentKey, "L-8A16D", "Dongola"));
		// "Døle" holds a non-ASCII letter, as does the curly apostrophe in "M’Bayar" below. The
		// source must be compiled with the same encoding it is saved in for these labels to come
		// out as written.
		list.add(new KeyValueListItem(listName, parentKey, "L-8A16E", "Døle"));
		list.add(new KeyValueListItem(listName, parentKey, "L-8A16F", "Djerma"));
		list.add(new KeyValueListItem(listName, parentKey, "L-8A170", "Deliboz"));
		list.add(new KeyValueListItem(listName, parentKey, "L-8A171", "Dartmoor Pony"));
		list.add(new KeyValueListItem(listName, parentKey, "L-8A172", "Crioulo"));
		list.add(new KeyValueListItem(listName, parentKey, "L-8A173", "Finnhorse"));
		list.add(new KeyValueListItem(listName, parentKey, "L-8A174", "Sanfratello"));
		list.add(new KeyValueListItem(listName, parentKey, "L-8A175", "Morab"));
		list.add(new KeyValueListItem(listName, parentKey, "L-8A176", "Moyle"));
		list.add(new KeyValueListItem(listName, parentKey, "L-8A177", "Mustang"));
		list.add(new KeyValueListItem(listName, parentKey, "L-8A178", "M’Bayar"));
		list.add(new KeyValueListItem(listName, parentKey, "L-8A179", "Lusitano"));
		list.add(new KeyValueListItem(listName, parentKey, "L-8A17A", "Newfoundland Pony"));
		list.add(new KeyValueListItem(listName, parentKey, "L-8A17B", "Noma"));
		list.add(new KeyValueListItem(listName, parentKey, "L-8A17C", "Nooitgedacht Pony"));
		list.add(new KeyValueListItem(listName, parentKey, "L-8A17D", "Nordland"));
		list.add(new KeyValueListItem(listName, parentKey, "L-8A17E", "Noric"));
		list.add(new KeyValueListItem(listName, parentKey, "L-8A17F", "North Swedish Horse"));
		list.add(new KeyValueListItem(listName, parentKey, "L-8A180", "Northeastern"));
		list.add(new KeyValueListItem(listName, parentKey, "L-8A181", "Kisber Felver"));
		list.add(new KeyValueListItem(listName, parentKey, "L-8A182", "Anglo-Arab"));
		list.add(new KeyValueListItem(listName, parentKey, "L-8A183", "Nonius"));
		// "Nooitgedacht" and "Nooitgedacht Pony" have separate keys, as do "Mustang" and "American
		// Mustang". Labels that look alike are distinct entries, so anything that matches a
		// selection should go by key, not by label text.
		list.add(new KeyValueListItem(listName, parentKey, "L-8A184", "Nooitgedacht"));
		list.add(new KeyValueListItem(listName, parentKey, "L-8A185", "Iomud"));
		list.add(new KeyValueListItem(listName, parentKey, "L-8A186", "Jutland"));
		list.add(new KeyValueListItem(listName, parentKey, "L-8A187", "Karabair"));
		list.add(new KeyValueListItem(listName, parentKey, "L-8A188", "Karabakh"));
		list.add(new KeyValueListItem(listName, parentKey, "L-8A189", "Kazakh"));
		list.add(new KeyValueListItem(listName, parentKey, "L-8A18A", "Mangalarga"));
		list.add(new KeyValueListItem(listName, parentKey, "L-8A18B", "Kirdi Pony"));
		list.add(new KeyValueListItem(listName, parentKey, "L-8A18C", "Kiso"));
		list.add(new KeyValueListItem(listName, parentKey, "L-8A18D", "Kladruby"));
		list.add(new KeyValueListItem(listName, parentKey, "L-8A18E", "Knabstrup"));
		list.add(new KeyValueListItem(listName, parentKey, "L-8A18F", "Kushum"));
		list.add(new KeyValueListItem(listName, parentKey, "L-8A190", "Kustanai"));
		list.add(new KeyValueListItem(listName, parentKey, "L-8A191", "Latvian"));
		list.add(new KeyValueListItem(listName, parentKey, "L-8A192", "Lithuanian Heavy Draft"));
		list.add(new KeyValueListItem(listName, parentKey, "L-8A193", "Lokai"));
		list.add(new KeyValueListItem(listName, parentKey, "L-8A194", "Kiger Mustang"));
		list.add(new KeyValueListItem(listName, parentKey, "L-8A195", "Pony of the Americas"));
		list.add(new KeyValueListItem(listName, parentKey, "L-8A196", "Pintabian"));
		list.add(new KeyValueListItem(listName, parentKey, "L-8A197", "Pantaneiro"));
		list.add(new KeyValueListItem(listName, parentKey, "L-8A198", "Orlov Trotter"));
		list.add(new KeyValueListItem(listName, parentKey, "L-8A199", "Northern Ardennais"));
		list.add(new KeyValueListItem(listName, parentKey, "L-8A19A", "Abtenauer"));
		list.add(new KeyValueListItem(listName, parentKey, "L-8A19B", "Adaev"));
		list.add(new KeyValueListItem(listName, parentKey, "L-8A19C", "Albanian"));
		list.add(new KeyValueListItem(listName, parentKey, "L-8A19E", "Alter Real"));
		list.add(new KeyValueListItem(listName, parentKey, "L-8A19F", "American Bashkir Curly"));
		list.add(new KeyValueListItem(listName, parentKey, "L-8A1A1", "Poitou Mule Producer"));
		list.add(new KeyValueListItem(listName, parentKey, "L-8A1A2", "Polesian"));
		list.add(new KeyValueListItem(listName, parentKey, "L-8A1A3", "Sardinian Anglo-Arab"));
		list.add(new KeyValueListItem(listName, parentKey, "L-8A1A4", "Sardinian Pony"));
		list.add(new KeyValueListItem(listName, parentKey, "L-8A1A5", "Sarvar"));
		list.add(new KeyValueListItem(listName, parentKey, "L-8A1A6", "Schleswig"));
		list.add(new KeyValueListItem(listName, parentKey, "L-8A1A7", "Schwarzwalder Fuchse"));
		list.add(new KeyValueListItem(listName, parentKey, "L-8A1A8", "Senne"));
		list.add(new KeyValueListItem(listName, parentKey, "L-8A1A9", "Shan"));
		list.add(new KeyValueListItem(listName, parentKey, "L-8A1AA", "Silesian"));
		list.add(new KeyValueListItem(listName, parentKey, "L-8A1AB", "Sini"));
		list.add(new KeyValueListItem(listName, parentKey, "L-8A1AC", "Skyros"));
		list.add(new KeyValueListItem(listName, parentKey, "L-8A1AD", "Slovak Warmblood"));
		list.add(new KeyValueListItem(listName, parentKey, "L-8A1AE", "Sokolka"));
		list.add(new KeyValueListItem(listName, parentKey, "L-8A1AF", "South African Miniature"));
		list.add(new KeyValueListItem(listName, parentKey, "L-8A1B1", "South German Coldblood"));
		list.add(new KeyValueListItem(listName, parentKey, "L-8A1B2", "Southwest Spanish Mustang"));
		list.add(new KeyValueListItem(listName, parentKey, "L-8A1B4", "Spanish-American Horse"));
		list.add(new KeyValueListItem(listName, parentKey, "L-8A1B5", "Spanish Anglo-Arab"));
		list.add(new KeyValueListItem(listName, parentKey, "L-8A1B6", "Spanish Colonial Horse"));
		list.add(new KeyValueListItem(listName, parentKey, "L-8A1B7", "Spiti"));
		list.add(new KeyValueListItem(listName, parentKey, "L-8A1B8", "Sulawesi"));
		// "Criollo" here is a different entry from "Argentine Criollo" and "Colombian Criollo",
		// each with its own key.
		list.add(new KeyValueListItem(listName, parentKey, "L-8A1B9", "Criollo"));
		list.add(new KeyValueListItem(listName, parentKey, "L-8A1BA", "Hequ"));
		list.add(new KeyValueListItem(listName, parentKey, "L-8A1BB", "Connemara Pony"));
		list.add(new KeyValueListItem(listName, parentKey, "L-8A1BC", "Colorado Ranger"));
		list.add(new KeyValueListItem(listName, parentKey, "L-8A1BD", "Dales Pony"));
		list.add(new KeyValueListItem(listName, parentKey, "L-8A1BE", "Gotland"));
		list.add(new KeyValueListItem(listName, parentKey, "L-8A1BF", "Chincoteague Pony"));
		list.add(new KeyValueListItem(listName, parentKey, "L-8A1C1", "Hokkaido"));
		list.add(new KeyValueListItem(listName, parentKey, "L-8A1C2", "Highland Pony"));
		list.add(new KeyValueListItem(listName, parentKey, "L-8A1C3", "Groningen"));
		list.add(new KeyValueListItem(listName, parentKey, "L-8A1C4", "Cuban Pinto"));
		list.add(new KeyValueListItem(listName, parentKey, "L-8A1C5", "Fleuve"));
		list.add(new KeyValueListItem(listName, parentKey, "L-8A1C6", "Golden American Saddlebred"));
		list.add(new KeyValueListItem(listName, parentKey, "L-8A1C7", "Gidran"));
		list.add(new KeyValueListItem(listName, parentKey, "L-8A1C8", "Gelderland"));
		list.add(new KeyValueListItem(listName, parentKey, "L-8A1C9", "Galician Pony"));
		list.add(new KeyValueListItem(listName, parentKey, "L-8A1CA", "Friesian"));
		list.add(new KeyValueListItem(listName, parentKey, "L-8A1CB", "Frederiksborg"));
		list.add(new KeyValueListItem(listName, parentKey, "L-8A1CC", "Fouta"));
		list.add(new KeyValueListItem(listName, parentKey, "L-8A1CD", "Florida Cracker"));
		list.add(new KeyValueListItem(listName, parentKey, "L-8A1CE", "Guangxi"));
		list.add(new KeyValueListItem(listName, parentKey, "L-8A1CF", "Ardennes"));
		list.add(new KeyValueListItem(listName, parentKey, "L-8A1D1", "American Walking Pony"));
		list.add(new KeyValueListItem(listName, parentKey, "L-8A1D2", "Azteca"));
		list.add(new KeyValueListItem(listName, parentKey, "L-8A1D3", "American Cream Draft"));
		list.add(new KeyValueListItem(listName, parentKey, "L-8A1D4", "Altai"));
		list.add(new KeyValueListItem(listName, parentKey, "L-8A1D5", "Akhal-Teke"));
		list.add(new KeyValueListItem(listName, parentKey, "L-8A1D6", "Abyssinian"));
		list.add(new KeyValueListItem(listName, parentKey, "L-8A1D7", "Bhirum Pony"));
		list.add(new KeyValueListItem(listName, parentKey, "L-8A1D8", "Cheju"));
		list.add(new KeyValueListItem(listName, parentKey, "L-8A1D9", "Cayuse"));
		list.add(new KeyValueListItem(listName, parentKey, "L-8A1DA", "Caspian"));
		list.add(new KeyValueListItem(listName, parentKey, "L-8A1DB", "Carthusian"));
		list.add(new KeyValueListItem(listName, parentKey, "L-8A1DC", "Campolina"));
		list.add(new KeyValueListItem(listName, parentKey, "L-8A1DD", "Byelorussian Harness"));
		list.add(new KeyValueListItem(listName, parentKey, "L-8A1DE", "Budyonny"));
		list.add(new KeyValueListItem(listName, parentKey, "L-8A1DF", "Australian Brumby"));
		list.add(new KeyValueListItem(listName, parentKey, "L-8A1E1", "Australian Stock Horse"));
		list.add(new KeyValueListItem(listName, parentKey, "L-8A1E2", "Basuto Pony"));
		// "Bashkir Curly", "Bashkir" and "American Bashkir Curly" are three separate items, a
		// further case where similar labels map to different keys.
		list.add(new KeyValueListItem(listName, parentKey, "L-8A1E3", "Bashkir Curly"));
		list.add(new KeyValueListItem(listName, parentKey, "L-8A1E4", "Bashkir"));
		list.add(new KeyValueListItem(listName, parentKey, "L-8A1E5", "Barb"));
		list.add(new KeyValueListItem(listName, parentKey, "L-8A1E6", "Ban-ei"));
		list.add(new KeyValueListItem(listName, parentKey, "L-8A1E7", "Carpathian Pony"));
		list.add(new KeyValueListItem(listName, parentKey, "L-8A1E8", "Baluchi"));
		list.add(new KeyValueListItem(listName, parentKey, "L-8A1E9", "Balearic"));
		list.add(new KeyValueListItem(listName, parentKey, "L-8A1EA", "Chilean Corralero"));
		list.add(new KeyValueListItem(listName, parentKey, "L-8A1EB", "Breton"));
		list.add(new KeyValueListItem(listName, parentKey, "L-8A1EC", "Taishuh"));
		list.add(new KeyValueListItem(listName, parentKey, "L-8A1ED", "Swedish Warmblood"));
		list.add(new KeyValueListItem(listName, parentKey, "L-8A1EE", "Sudan Country-Bred"));
		list.add(new KeyValueListItem(listName, parentKey, "L-8A1EF", "Spanish-Norman"));
		list.add(new KeyValueListItem(listName, parentKey, "L-8A1F1", "Spanish Barb"));
		list.add(new KeyValueListItem(listName, parentKey, "L-8A1F2", "Soviet Heavy Draft"));
		list.add(new KeyValueListItem(listName, parentKey, "L-8A1F3", "Sorraia"));
		list.add(new KeyValueListItem(listName, parentKey, "L-8A1F4", "Somali Pony"));
		list.add(new KeyValueListItem(listName, parentKey, "L-8A1F5", "Tersk"));
		list.add(new KeyValueListItem(listName, parentKey, "L-8A1F6", "Shagya"));
		list.add(new KeyValueListItem(listName, parentKey, "L-8A1F7", "Selle Francais"));
		list.add(new KeyValueListItem(listName, parentKey, "L-8A1F8", "Sanhe"));
		list.add(new KeyValueListItem(listName, parentKey, "L-8A1FA", "Russian Heavy Draft"));
		list.add(new KeyValueListItem(listName, parentKey, "L-8A1FB", "Rocky Mountain Horse"));
		list.add(new KeyValueListItem(listName, parentKey, "L-8A1FC", "Racking Horse"));
		list.add(new KeyValueListItem(listName, parentKey, "L-8A1FD", "Quarter Pony"));
		list.add(new KeyValueListItem(listName, parentKey, "L-8A1FE", "Quarab"));
		list.add(new KeyValueListItem(listName, parentKey, "L-8A1FF", "Single-Footing Horse"));
		// A short "L-8040" run and "L-8042D" are appended after the "L-8A1" group. Since they come
		// after keys with higher-looking suffixes, the output order does not follow key order
		// either.
		list.add(new KeyValueListItem(listName, parentKey, "L-8040A", "Colombian Criollo"));
		list.add(new KeyValueListItem(listName, parentKey, "L-8040B", "Comtois"));
		list.add(new KeyValueListItem(listName, parentKey, "L-8040C", "Corsican"));
		list.add(new KeyValueListItem(listName, parentKey, "L-8040D", "Costa Rican Saddle Horse"));
		list.add(new KeyValueListItem(listName, parentKey, "L-8040E", "Costeno"));
		list.add(new KeyValueListItem(listName, parentKey, "L-8040F", "Cuban Paso"));
		list.add(new KeyValueListItem(listName, parentKey, "L-8042D", "Danish Warmblood"));
		// The final two entries use a "NON-DICOM-" prefix instead of "L-". They still go through
		// the same four-argument constructor as every other item and get the same listName and
		// parentKey.
		list.add(new KeyValueListItem(listName, parentKey, "NON-DICOM-300", "Other horse breed"));
		list.add(new KeyValueListItem(listName, parentKey, "NON-DICOM-301", "Standard"));
		// The returned ArrayList is newly built and mutable, so a caller that sorts or filters it
		// does not change what the next call returns. The same holds for the empty lists returned
		// by the two guard checks.
		return list;
	}

}
