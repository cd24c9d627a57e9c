/*
 * Supplies a fixed catalogue of dog breed entries as a key/value list through the list service.
 * During initialize the class fetches the list, format and i18n modules from the application's
 * module manager. Only when the format module reports vet format does it register itself with the
 * list service under the name "breed". generateList answers only that list name, and only for a
 * null parent or the single parent code it checks, and it builds a new ArrayList each time in a
 * fixed order. That order is a block of items keyed with "L-" codes followed by a block keyed with
 * "NON-DICOM-" codes.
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
 * List generator for dog breeds.
 */
public class VetCanineBreedListModule extends Module implements ListGenerator {

	/**
	 * Assigned in initialize from the module registered as "list", and used there as the registry
	 * this generator adds itself to. It is null until initialize has run, so nothing in this class
	 * touches it before then.
	 */
	private ListService listService;
	/**
	 * Assigned in initialize from the module registered as "format". Its isVetFormat answer
	 * decides whether this generator is registered at all. That answer is read once, during
	 * initialize, and no other method in this class checks it again, so a later change in the
	 * answer does not affect what initialize already did.
	 */
	private FormatService formatService;
	/**
	 * Assigned in initialize from the module registered as "i18n". The breed names built in
	 * generateList are literal strings that are returned as written and do not pass through this
	 * service.
	 */
	private I18NService i18n;
	
	private ResourceBundle myBundle = null;

	/**
	 * Arrays.asList returns a fixed-size list backed by an array, so a caller that tries to add or
	 * remove dependency names on the returned value gets UnsupportedOperationException and has to
	 * copy it first.
	 */
	@Override
	public List<String> moduleDependencies() {
		// The names here are the same plain strings used as lookup keys in initialize, so a
		// renamed module must be changed in both places.
		return Arrays.asList("list", "i18n");
	}

	/**
	 * Order matters: listService and formatService must both be assigned before the vet-format
	 * check, because that check reads formatService and the registration call uses listService.
	 * Each lookup result is cast to the expected service type. A module registered under one of
	 * these names that does not implement that type fails here with ClassCastException. A null
	 * result for "format" makes the isVetFormat call throw NullPointerException and leaves the
	 * generator unregistered.
	 */
	@Override
	public void initialize(Properties properties) throws ApplicationException {
		// The module manager is reached through the static Application utilities rather than
		// passed in, so this method can only do its work once the application has set those
		// utilities up. Lookups use fixed name strings, so the compiler does not catch a
		// misspelled module name.
		ModuleManager moduleManager = Application.getUtilities().getModuleManager();
		listService = (ListService)moduleManager.getModule("list");
		formatService = (FormatService)moduleManager.getModule("format");
		i18n = (I18NService)moduleManager.getModule("i18n");
		// Registration is conditional: when isVetFormat returns false the method ends without
		// calling addListGenerator, so this call adds nothing to the list service. The name
		// "breed" registered here must match the string generateList compares against. If only one
		// of the two is changed, the registered generator returns nothing but empty lists.
		if (formatService.isVetFormat()) {
			// The instance itself is handed over, not a copy, so the fields set above belong to
			// the object the list service receives.
			listService.addListGenerator("breed", this);
		}
	}

	/**
	 * This class opens no resource, so there is nothing to release. The registration made in
	 * initialize is not undone here, so the list service is not told by this method that the
	 * generator is going away.
	 */
	@Override
	public void destroy() throws ApplicationException {
		// nothing to do
	}

	/**
	 * Each call allocates a new ArrayList, so the caller owns the result and can sort or change it
	 * without affecting later calls. listName is dereferenced before any check, so a null listName
	 * throws NullPointerException. Any other name, or a parent other than null or the accepted
	 * code, yields an empty list, never null. Example: ("breed", null) returns every entry below
	 * with a null parent. ("breed", "L-80700") returns the same entries, each carrying "L-80700".
	 * ("species", null) and ("breed", "X") both return an empty list.
	 */
	@Override
	public List<KeyValueListItem> generateList(String listName, String parentValue) throws ApplicationException {
		// Created before the name check so that every path through the method, including
		// non-matching names and parents, returns this same non-null list.
		List<KeyValueListItem> list = new ArrayList<KeyValueListItem>();
		// The match is exact and case-sensitive. "Breed", or "breed" with a trailing space, falls
		// through to the empty result.
		if (listName.equals("breed")) {
			// if parentValue != null, list only items specific to Canine species
			if (parentValue == null || parentValue.equals("L-80700")) {
				// Each item is built from four values in this order: the list name, the parent
				// value as received (possibly null), a key string, and a breed name text. The
				// ArrayList keeps insertion order, so the order of these add calls is exactly the
				// order of the returned list.
				list.add(new KeyValueListItem(listName, parentValue, "L-807E1", "Bizanian Hound"));
				list.add(new KeyValueListItem(listName, parentValue, "L-807E2", "Bichon Teneriffe"));
				
				// Labels are stored exactly as written and this method trims nothing, so the
				// trailing space in this name is part of the returned text. Any caller that
				// compares labels by exact string sees that space.
				list.add(new KeyValueListItem(listName, parentValue, "L-807E3", "Bizanian Hound "));
				list.add(new KeyValueListItem(listName, parentValue, "L-807E4", "Bloodhound, St. Hubert "));
				list.add(new KeyValueListItem(listName, parentValue, "L-807E5", "Bloodhound, Southern Hound"));
				list.add(new KeyValueListItem(listName, parentValue, "L-807E6", "Bordeaux"));
				list.add(new KeyValueListItem(listName, parentValue, "L-807E7", "Brandlbracke"));
				// This and several later labels contain non-ASCII letters. They come out as
				// written only if the source file is compiled with the same character encoding it
				// was saved in. Otherwise these characters are garbled in the returned text, while
				// the ASCII keys are unaffected.
				list.add(new KeyValueListItem(listName, parentValue, "L-807E8", "Braque d'Ariége"));
				list.add(new KeyValueListItem(listName, parentValue, "L-807E9", "Portuguese Guard"));
				list.add(new KeyValueListItem(listName, parentValue, "L-807EA", "Great Münsterländer"));
				list.add(new KeyValueListItem(listName, parentValue, "L-807EB", "Beagle, Smooth"));
				list.add(new KeyValueListItem(listName, parentValue, "L-807EC", "Beagle, Rough"));
				list.add(new KeyValueListItem(listName, parentValue, "L-807ED", "Belgian Griffon, Rough"));
				list.add(new KeyValueListItem(listName, parentValue, "L-807EE", "Belgian Griffon, Smooth"));
				list.add(new KeyValueListItem(listName, parentValue, "L-807EF", "Braque Belge"));
				list.add(new KeyValueListItem(listName, parentValue, "L-807F1", "Belgian Street"));
				list.add(new KeyValueListItem(listName, parentValue, "L-807F2", "Bernese Hound"));
				// Keys are handled only as whole strings. Moving from the L-807 group to the L-808
				// group here has no effect on behaviour, because nothing in this method parses,
				// orders or validates the keys.
				list.add(new KeyValueListItem(listName, parentValue, "L-808A1", "Eurasier"));
				list.add(new KeyValueListItem(listName, parentValue, "L-808A2", "English Bulldog"));
				list.add(new KeyValueListItem(listName, parentValue, "L-808A3", "Dogue de Bourdeaux"));
				list.add(new KeyValueListItem(listName, parentValue, "L-808A4", "Kai Ken"));
				list.add(new KeyValueListItem(listName, parentValue, "L-808A5", "Kui Mlk"));
				list.add(new KeyValueListItem(listName, parentValue, "L-808A6", "Argentine Dogo"));
				list.add(new KeyValueListItem(listName, parentValue, "L-808A7", "Alentejo herder"));
				list.add(new KeyValueListItem(listName, parentValue, "L-808A8", "Saint Bernard, Long-haired"));
				list.add(new KeyValueListItem(listName, parentValue, "L-808A9", "Saint Bernard, Short-haired"));
				list.add(new KeyValueListItem(listName, parentValue, "L-808AA", "West Siberian Laika"));
				list.add(new KeyValueListItem(listName, parentValue, "L-808AB", "Basset Fauve de Bretagne"));
				list.add(new KeyValueListItem(listName, parentValue, "L-808AC", "Japanese Retriever"));
				list.add(new KeyValueListItem(listName, parentValue, "L-808AD", "Kai"));
				list.add(new KeyValueListItem(listName, parentValue, "L-808AE", "American Blue Gascon Hound"));
				list.add(new KeyValueListItem(listName, parentValue, "L-808AF", "Beagle Harrier"));
				list.add(new KeyValueListItem(listName, parentValue, "L-808B1", "Kangal"));
				list.add(new KeyValueListItem(listName, parentValue, "L-808B2", "Leopard Cur"));
				list.add(new KeyValueListItem(listName, parentValue, "L-808B3", "Patterdale Terrier"));
				list.add(new KeyValueListItem(listName, parentValue, "L-808B4", "Petit Brabaçon"));
				list.add(new KeyValueListItem(listName, parentValue, "L-808B5", "Aidi"));
				list.add(new KeyValueListItem(listName, parentValue, "L-808B6", "American Indian"));
				list.add(new KeyValueListItem(listName, parentValue, "L-808B7", "Austrian Pinscher"));
				list.add(new KeyValueListItem(listName, parentValue, "L-808B8", "American Eskimo, standard"));
				list.add(new KeyValueListItem(listName, parentValue, "L-808B9", "American Eskimo, Miniature"));
				list.add(new KeyValueListItem(listName, parentValue, "L-808BA", "American Eskimo, Toy"));
				list.add(new KeyValueListItem(listName, parentValue, "L-808BB", "Basset Griffon Vendéen"));
				list.add(new KeyValueListItem(listName, parentValue, "L-808BC", "Batard"));
				list.add(new KeyValueListItem(listName, parentValue, "L-808BD", "Basset Bleu de Gascogne"));
				list.add(new KeyValueListItem(listName, parentValue, "L-808BE", "Braque Dupuy"));
				list.add(new KeyValueListItem(listName, parentValue, "L-808BF", "Bruno de Jura"));
				list.add(new KeyValueListItem(listName, parentValue, "L-808C1", "Cão da Serra de Aires"));
				list.add(new KeyValueListItem(listName, parentValue, "L-808C2", "Cão de Castro Laboreiro"));
				list.add(new KeyValueListItem(listName, parentValue, "L-808C3", "Cão de Fila Miguel"));
				list.add(new KeyValueListItem(listName, parentValue, "L-808C4", "Catalan Sheepdog"));
				list.add(new KeyValueListItem(listName, parentValue, "L-808C5", "Caucasian Shepherd"));
				// The apostrophe here is the typographic ’ rather than ASCII ', so a search for
				// this name typed with a plain apostrophe would not match the label exactly. The
				// same holds for the other labels written with ’.
				list.add(new KeyValueListItem(listName, parentValue, "L-808C6", "Cirneco dell’Etna"));
				list.add(new KeyValueListItem(listName, parentValue, "L-808C7", "English Toy Terrier"));
				list.add(new KeyValueListItem(listName, parentValue, "L-808C8", "German Spitz"));
				list.add(new KeyValueListItem(listName, parentValue, "L-808C9", "Dingo"));
				list.add(new KeyValueListItem(listName, parentValue, "L-808CA", "Fauve de Bretagne"));
				list.add(new KeyValueListItem(listName, parentValue, "L-808CB", "Hellenic Hound"));
				list.add(new KeyValueListItem(listName, parentValue, "L-808CC", "Holland Shepherd"));
				list.add(new KeyValueListItem(listName, parentValue, "L-808CD", "Japanese Spitz"));
				list.add(new KeyValueListItem(listName, parentValue, "L-808CE", "Jämthund"));
				list.add(new KeyValueListItem(listName, parentValue, "L-808CF", "Jindo"));
				list.add(new KeyValueListItem(listName, parentValue, "L-808D1", "Karelo-Finnish Laika"));
				list.add(new KeyValueListItem(listName, parentValue, "L-808D2", "King Shepherd"));
				list.add(new KeyValueListItem(listName, parentValue, "L-808D3", "Kishu"));
				list.add(new KeyValueListItem(listName, parentValue, "L-808D4", "Kirhiz"));
				list.add(new KeyValueListItem(listName, parentValue, "L-808D5", "Magyar Agår"));
				list.add(new KeyValueListItem(listName, parentValue, "L-808D6", "Middle Asian Ovtcharka"));
				list.add(new KeyValueListItem(listName, parentValue, "L-808D7", "Mi-Ki"));
				list.add(new KeyValueListItem(listName, parentValue, "L-808D8", "Miniature Australian Shepherd"));
				list.add(new KeyValueListItem(listName, parentValue, "L-808D9", "Min-pei"));
				list.add(new KeyValueListItem(listName, parentValue, "L-808DA", "Mountain Cur"));
				list.add(new KeyValueListItem(listName, parentValue, "L-808DB", "Moscow Longhaired Toy Terrier"));
				list.add(new KeyValueListItem(listName, parentValue, "L-808DC", "Perdigueiro Portuguese"));
				list.add(new KeyValueListItem(listName, parentValue, "L-808DD", "Podengo Canario"));
				list.add(new KeyValueListItem(listName, parentValue, "L-808DE", "Podengo Pequeno"));
				list.add(new KeyValueListItem(listName, parentValue, "L-808DF", "Pressa Mallorquin"));
				list.add(new KeyValueListItem(listName, parentValue, "L-808E1", "Pyrenean Mastiff"));
				list.add(new KeyValueListItem(listName, parentValue, "L-808E2", "Rastreador Brasileiro"));
				list.add(new KeyValueListItem(listName, parentValue, "L-808E3", "Sabuesos Españoles"));
				list.add(new KeyValueListItem(listName, parentValue, "L-808E4", "Schiller Hound"));
				list.add(new KeyValueListItem(listName, parentValue, "L-808E5", "South Russian Steppe Hound"));
				list.add(new KeyValueListItem(listName, parentValue, "L-808E6", "Styrian Mountain"));
				list.add(new KeyValueListItem(listName, parentValue, "L-808E7", "Berger du Languedoc"));
				list.add(new KeyValueListItem(listName, parentValue, "L-808E8", "Teddy Roosevelt Terrier"));
				list.add(new KeyValueListItem(listName, parentValue, "L-808E9", "Transylvanian Hound"));
				list.add(new KeyValueListItem(listName, parentValue, "L-808EA", "Trigg Hound"));
				list.add(new KeyValueListItem(listName, parentValue, "L-808EB", "Tyrolean Hound"));
				list.add(new KeyValueListItem(listName, parentValue, "L-808EC", "White Shepherd"));
				list.add(new KeyValueListItem(listName, parentValue, "L-808ED", "Wirehair Styrian mountain"));
				list.add(new KeyValueListItem(listName, parentValue, "L-808EE", "Yugoslavian Hound"));
				list.add(new KeyValueListItem(listName, parentValue, "L-808EF", "Old Farm Collie"));
				list.add(new KeyValueListItem(listName, parentValue, "L-808F1", "Old German Shepherd"));
				list.add(new KeyValueListItem(listName, parentValue, "L-808F2", "New Zealand Heading"));
				list.add(new KeyValueListItem(listName, parentValue, "L-808F3", "German Koolie"));
				list.add(new KeyValueListItem(listName, parentValue, "L-808F4", "Smithfield"));
				list.add(new KeyValueListItem(listName, parentValue, "L-808F5", "Spanish Greyhound"));
				list.add(new KeyValueListItem(listName, parentValue, "L-808F6", "Armant"));
				list.add(new KeyValueListItem(listName, parentValue, "L-808F8", "Australian Greyhound"));
				list.add(new KeyValueListItem(listName, parentValue, "L-808F9", "Australian Terrier, rough-coated"));
				list.add(new KeyValueListItem(listName, parentValue, "L-808FA", "Australian Terrier, silky"));
				list.add(new KeyValueListItem(listName, parentValue, "L-808FB", "Austrian Hound"));
				list.add(new KeyValueListItem(listName, parentValue, "L-808FC", "Austrian Smooth-Haired Bracke"));
				list.add(new KeyValueListItem(listName, parentValue, "L-808FD", "Balkan Hound"));
				list.add(new KeyValueListItem(listName, parentValue, "L-808FE", "Banjara greyhound"));
				list.add(new KeyValueListItem(listName, parentValue, "L-808FF", "Beagle, Standard"));
				// Keys from here on are again opaque strings to this method. Because it neither
				// sorts nor checks them, a new entry can be inserted at any line, and it appears
				// at exactly that position in the returned list.
				list.add(new KeyValueListItem(listName, parentValue, "L-80916", "Estrela Mountain"));
				list.add(new KeyValueListItem(listName, parentValue, "L-80917", "Epagneul Picard"));
				list.add(new KeyValueListItem(listName, parentValue, "L-80918", "Epagneul Bleu de Picardie"));
				list.add(new KeyValueListItem(listName, parentValue, "L-80919", "Estonian Hound"));
				list.add(new KeyValueListItem(listName, parentValue, "L-80920", "Epagneul Pont-Audemer"));
				list.add(new KeyValueListItem(listName, parentValue, "L-80921", "Eurasian"));
				list.add(new KeyValueListItem(listName, parentValue, "L-80922", "Fell Terrier"));
				list.add(new KeyValueListItem(listName, parentValue, "L-80923", "Fila Brasileiro"));
				list.add(new KeyValueListItem(listName, parentValue, "L-80924", "Finnish Hound"));
				list.add(new KeyValueListItem(listName, parentValue, "L-80925", "Finnish Lapphund"));
				list.add(new KeyValueListItem(listName, parentValue, "L-80926", "Entlebucher"));
				list.add(new KeyValueListItem(listName, parentValue, "L-80927", "French Guard"));
				list.add(new KeyValueListItem(listName, parentValue, "L-80928", "French Spaniel"));
				list.add(new KeyValueListItem(listName, parentValue, "L-80929", "Coton de Tuléar"));
				list.add(new KeyValueListItem(listName, parentValue, "L-80930", "Hamiltonstövare"));
				list.add(new KeyValueListItem(listName, parentValue, "L-80931", "Danish Broholmer"));
				list.add(new KeyValueListItem(listName, parentValue, "L-80932", "English Shepherd"));
				list.add(new KeyValueListItem(listName, parentValue, "L-80933", "Drentse Patrijshond"));
				list.add(new KeyValueListItem(listName, parentValue, "L-80934", "Dunker"));
				list.add(new KeyValueListItem(listName, parentValue, "L-80935", "Dutch Kooiker"));
				list.add(new KeyValueListItem(listName, parentValue, "L-80936", "Dutch Shepherd"));
				list.add(new KeyValueListItem(listName, parentValue, "L-80937", "East Siberian Laika"));
				list.add(new KeyValueListItem(listName, parentValue, "L-80938", "Deutsche bracke"));
				list.add(new KeyValueListItem(listName, parentValue, "L-80939", "Hanoverian Hound"));
				list.add(new KeyValueListItem(listName, parentValue, "L-80940", "Hovawart"));
				list.add(new KeyValueListItem(listName, parentValue, "L-80941", "Icelandic Sheepdog"));
				list.add(new KeyValueListItem(listName, parentValue, "L-80942", "Inca Hairless"));
				list.add(new KeyValueListItem(listName, parentValue, "L-80943", "Irish Red and White Setter"));
				list.add(new KeyValueListItem(listName, parentValue, "L-80944", "Jagdterrier"));
				list.add(new KeyValueListItem(listName, parentValue, "L-80945", "German Spaniel"));
				list.add(new KeyValueListItem(listName, parentValue, "L-80946", "Grand Anglo-Français"));
				list.add(new KeyValueListItem(listName, parentValue, "L-80947", "Grand Bassett Griffon Vendeen"));
				list.add(new KeyValueListItem(listName, parentValue, "L-80948", "Grand Bleu de Gascogne"));
				list.add(new KeyValueListItem(listName, parentValue, "L-80949", "Grand Gascon-Saintongeois"));
				list.add(new KeyValueListItem(listName, parentValue, "L-80950", "German Pinscher"));
				list.add(new KeyValueListItem(listName, parentValue, "L-80951", "Greater Swiss Mountain"));
				list.add(new KeyValueListItem(listName, parentValue, "L-80952", "Greenland"));
				list.add(new KeyValueListItem(listName, parentValue, "L-80953", "Griffon Fauve de Bretegne"));
				list.add(new KeyValueListItem(listName, parentValue, "L-80954", "Griffon Nivernais"));
				list.add(new KeyValueListItem(listName, parentValue, "L-80955", "Grand Griffon Vendeen"));
				list.add(new KeyValueListItem(listName, parentValue, "L-80956", "Ainu"));
				list.add(new KeyValueListItem(listName, parentValue, "L-80957", "Basset Artésian Normand"));
				list.add(new KeyValueListItem(listName, parentValue, "L-80958", "Bavarian Mountain Hound"));
				list.add(new KeyValueListItem(listName, parentValue, "L-80959", "Beauceron"));
				list.add(new KeyValueListItem(listName, parentValue, "L-80960", "Azawakh"));
				list.add(new KeyValueListItem(listName, parentValue, "L-80961", "Australian Shepherd"));
				list.add(new KeyValueListItem(listName, parentValue, "L-80962", "Belgian Wolfhound"));
				list.add(new KeyValueListItem(listName, parentValue, "L-80963", "Bergamasco"));
				list.add(new KeyValueListItem(listName, parentValue, "L-80964", "Berger de Picard"));
				list.add(new KeyValueListItem(listName, parentValue, "L-80965", "Berger de Pyrenees"));
				list.add(new KeyValueListItem(listName, parentValue, "L-80966", "Billy"));
				list.add(new KeyValueListItem(listName, parentValue, "L-80967", "Belgian Griffon"));
				list.add(new KeyValueListItem(listName, parentValue, "L-80968", "American Hairless Terrier"));
				list.add(new KeyValueListItem(listName, parentValue, "L-80969", "Beagle, Elizabethan"));
				list.add(new KeyValueListItem(listName, parentValue, "L-80970", "Japanese Pointer"));
				list.add(new KeyValueListItem(listName, parentValue, "L-80971", "Akbash"));
				list.add(new KeyValueListItem(listName, parentValue, "L-80972", "Alapaha Blueblood BullDog"));
				list.add(new KeyValueListItem(listName, parentValue, "L-80973", "Barbet"));
				list.add(new KeyValueListItem(listName, parentValue, "L-80974", "American Bulldog"));
				list.add(new KeyValueListItem(listName, parentValue, "L-80975", "Black Russian Terrier"));
				list.add(new KeyValueListItem(listName, parentValue, "L-80976", "Anglo-Francais de moyen venerie"));
				list.add(new KeyValueListItem(listName, parentValue, "L-80977", "Anglo-Francais de petit venerie"));
				list.add(new KeyValueListItem(listName, parentValue, "L-80978", "Appenzeller"));
				list.add(new KeyValueListItem(listName, parentValue, "L-80979", "Ariégeois"));
				list.add(new KeyValueListItem(listName, parentValue, "L-80980", "Alano Español"));
				list.add(new KeyValueListItem(listName, parentValue, "L-80981", "Australian Kelpie"));
				list.add(new KeyValueListItem(listName, parentValue, "L-80982", "Alpine dachsbracke"));
				list.add(new KeyValueListItem(listName, parentValue, "L-80983", "Chien Français Blanc et Noir"));
				list.add(new KeyValueListItem(listName, parentValue, "L-80984", "Carolina"));
				list.add(new KeyValueListItem(listName, parentValue, "L-80985", "Catahoula Leopard"));
				list.add(new KeyValueListItem(listName, parentValue, "L-80986", "Caucasian Mountain"));
				list.add(new KeyValueListItem(listName, parentValue, "L-80987", "Cesky Fousek"));
				list.add(new KeyValueListItem(listName, parentValue, "L-80988", "Cesky Terrier"));
				list.add(new KeyValueListItem(listName, parentValue, "L-80989", "Chart Polski"));
				list.add(new KeyValueListItem(listName, parentValue, "L-80990", "Black Forest Hound"));
				list.add(new KeyValueListItem(listName, parentValue, "L-80991", "Chien d’Artois"));
				list.add(new KeyValueListItem(listName, parentValue, "L-80992", "Canaan"));
				list.add(new KeyValueListItem(listName, parentValue, "L-80993", "Chien Français Tricolore"));
				list.add(new KeyValueListItem(listName, parentValue, "L-80994", "Chinese Crested"));
				list.add(new KeyValueListItem(listName, parentValue, "L-80995", "Chinese Foo"));
				list.add(new KeyValueListItem(listName, parentValue, "L-80996", "Chinese Imperial ch’in"));
				list.add(new KeyValueListItem(listName, parentValue, "L-80997", "Chinook"));
				list.add(new KeyValueListItem(listName, parentValue, "L-80998", "Chien Français Blanc et Orange"));
				list.add(new KeyValueListItem(listName, parentValue, "L-80999", "Braque Français de Grand Taille"));
				list.add(new KeyValueListItem(listName, parentValue, "L-809A1", "Bolognese"));
				list.add(new KeyValueListItem(listName, parentValue, "L-809A2", "Border Collie"));
				list.add(new KeyValueListItem(listName, parentValue, "L-809A3", "Bracco Italiano"));
				list.add(new KeyValueListItem(listName, parentValue, "L-809A4", "Cane Corso"));
				list.add(new KeyValueListItem(listName, parentValue, "L-809A5", "Braque du Bourbonnais"));
				list.add(new KeyValueListItem(listName, parentValue, "L-809A6", "Braque Francais de Petite Taille"));
				list.add(new KeyValueListItem(listName, parentValue, "L-809A7", "Braque Saint-Germain"));
				list.add(new KeyValueListItem(listName, parentValue, "L-809A8", "Briquet Basset Griffon Vendeen"));
				list.add(new KeyValueListItem(listName, parentValue, "L-809A9", "Black Mouth Cur"));
				list.add(new KeyValueListItem(listName, parentValue, "L-809AA", "Braque d’Auvergne"));
				list.add(new KeyValueListItem(listName, parentValue, "L-809AB", "Schapendoes"));
				list.add(new KeyValueListItem(listName, parentValue, "L-809AC", "Sarplaninac"));
				list.add(new KeyValueListItem(listName, parentValue, "L-809AD", "Russo-Laika"));
				list.add(new KeyValueListItem(listName, parentValue, "L-809AE", "Bosnian Hound"));
				list.add(new KeyValueListItem(listName, parentValue, "L-809AF", "Rat Terrier"));
				list.add(new KeyValueListItem(listName, parentValue, "L-809B1", "Pumi"));
				list.add(new KeyValueListItem(listName, parentValue, "L-809B2", "Presa Canario"));
				list.add(new KeyValueListItem(listName, parentValue, "L-809B3", "Portuguese Pointer"));
				list.add(new KeyValueListItem(listName, parentValue, "L-809B4", "Porcelaine"));
				list.add(new KeyValueListItem(listName, parentValue, "L-809B5", "Shropshire Terrier"));
				list.add(new KeyValueListItem(listName, parentValue, "L-809B6", "Boykin Spaniel"));
				list.add(new KeyValueListItem(listName, parentValue, "L-809B7", "Southern Blackmouth Cur"));
				list.add(new KeyValueListItem(listName, parentValue, "L-809B8", "South Russian Ovcharka"));
				list.add(new KeyValueListItem(listName, parentValue, "L-809B9", "Small Spanish Hound"));
				list.add(new KeyValueListItem(listName, parentValue, "L-809BA", "Small Münsterländer"));
				list.add(new KeyValueListItem(listName, parentValue, "L-809BB", "Slovak Cuvak"));
				list.add(new KeyValueListItem(listName, parentValue, "L-809BC", "Shiloh Shepherd"));
				list.add(new KeyValueListItem(listName, parentValue, "L-809BD", "Shiba Inu"));
				list.add(new KeyValueListItem(listName, parentValue, "L-809BE", "Welsh Sheepdog"));
				list.add(new KeyValueListItem(listName, parentValue, "L-809BF", "Shar-pei"));
				list.add(new KeyValueListItem(listName, parentValue, "L-809C1", "Sloughi"));
				list.add(new KeyValueListItem(listName, parentValue, "L-809C2", "Owczarek Podhalandski"));
				list.add(new KeyValueListItem(listName, parentValue, "L-809C3", "Norbottenspets"));
				list.add(new KeyValueListItem(listName, parentValue, "L-809C4", "Norwegian Dunkerhound"));
				list.add(new KeyValueListItem(listName, parentValue, "L-809C5", "Old Danish Bird"));
				list.add(new KeyValueListItem(listName, parentValue, "L-809C6", "Old Format Dachsund"));
				list.add(new KeyValueListItem(listName, parentValue, "L-809C7", "Old Format Manchester Terrier"));
				list.add(new KeyValueListItem(listName, parentValue, "L-809C8", "Old Format Min/Toy Poodle"));
				list.add(new KeyValueListItem(listName, parentValue, "L-809C9", "Old Format Welsh Corgi"));
				list.add(new KeyValueListItem(listName, parentValue, "L-809CA", "Neopolitan Mastiff"));
				list.add(new KeyValueListItem(listName, parentValue, "L-809CB", "Perdiguero de Burgos"));
				list.add(new KeyValueListItem(listName, parentValue, "L-809CC", "Perdiguero Navarro"));
				list.add(new KeyValueListItem(listName, parentValue, "L-809CD", "Peruvian Inca Orchid"));
				list.add(new KeyValueListItem(listName, parentValue, "L-809CE", "Petit Bleu de Gascogne"));
				list.add(new KeyValueListItem(listName, parentValue, "L-809CF", "Petit Gascon-Saintongeois"));
				list.add(new KeyValueListItem(listName, parentValue, "L-809D1", "Petit Griffon Bleu de Gascogne"));
				list.add(new KeyValueListItem(listName, parentValue, "L-809D2", "Olde English Bulldogge"));
				list.add(new KeyValueListItem(listName, parentValue, "L-809D3", "Löwchen"));
				list.add(new KeyValueListItem(listName, parentValue, "L-809D4", "Polski Owczarek Nizinny"));
				list.add(new KeyValueListItem(listName, parentValue, "L-809D5", "Polish Hound"));
				list.add(new KeyValueListItem(listName, parentValue, "L-809D6", "Poitevin"));
				list.add(new KeyValueListItem(listName, parentValue, "L-809D7", "Spanish Pointer"));
				list.add(new KeyValueListItem(listName, parentValue, "L-809D8", "Kyi-Leo"));
				list.add(new KeyValueListItem(listName, parentValue, "L-809D9", "Large Spanish Hound"));
				list.add(new KeyValueListItem(listName, parentValue, "L-809DA", "Lundehund"));
				list.add(new KeyValueListItem(listName, parentValue, "L-809DB", "Lurcher Hound"));
				list.add(new KeyValueListItem(listName, parentValue, "L-809DC", "Maremma Sheepdogs"));
				list.add(new KeyValueListItem(listName, parentValue, "L-809DD", "McNab"));
				list.add(new KeyValueListItem(listName, parentValue, "L-809DE", "Miniature Bull Terrier"));
				// "Mixed" gets no special handling here. It is an ordinary item, returned with the
				// specific breeds under the same name and parent checks.
				list.add(new KeyValueListItem(listName, parentValue, "L-809DF", "Mixed"));
				list.add(new KeyValueListItem(listName, parentValue, "L-809E1", "Mudi"));
				list.add(new KeyValueListItem(listName, parentValue, "L-809E2", "Munster Lander Pointer"));
				list.add(new KeyValueListItem(listName, parentValue, "L-809E3", "Loenberger"));
				list.add(new KeyValueListItem(listName, parentValue, "L-809E4", "Chi Terrier"));
				list.add(new KeyValueListItem(listName, parentValue, "L-809E5", "Krasky Ovcar"));
				list.add(new KeyValueListItem(listName, parentValue, "L-809E6", "Kromfohrländer"));
				list.add(new KeyValueListItem(listName, parentValue, "L-809E7", "Havanese"));
				list.add(new KeyValueListItem(listName, parentValue, "L-809E8", "American Lamalese"));
				list.add(new KeyValueListItem(listName, parentValue, "L-809E9", "Perro de Pressa Canario"));
				list.add(new KeyValueListItem(listName, parentValue, "L-809EA", "Norwegian Lundehund"));
				list.add(new KeyValueListItem(listName, parentValue, "L-809EB", "North American Shepherd"));
				list.add(new KeyValueListItem(listName, parentValue, "L-809EC", "Kyi Apso"));
				list.add(new KeyValueListItem(listName, parentValue, "L-809ED", "Swedish Lapphund"));
				list.add(new KeyValueListItem(listName, parentValue, "L-809EE", "Treeing Tennessee Brindle"));
				list.add(new KeyValueListItem(listName, parentValue, "L-809EF", "Telomain"));
				list.add(new KeyValueListItem(listName, parentValue, "L-809F1", "Swedish Vallhund"));
				list.add(new KeyValueListItem(listName, parentValue, "L-809F2", "Stumpy Tail Cattle"));
				list.add(new KeyValueListItem(listName, parentValue, "L-809F3", "Stabyhoun"));
				list.add(new KeyValueListItem(listName, parentValue, "L-809F4", "Spinone Italiano"));
				list.add(new KeyValueListItem(listName, parentValue, "L-809F5", "Spanish Mastiff"));
				list.add(new KeyValueListItem(listName, parentValue, "L-809F6", "Berger Shetland"));
				list.add(new KeyValueListItem(listName, parentValue, "L-809F7", "Thai Ridgeback"));
				list.add(new KeyValueListItem(listName, parentValue, "L-809F8", "Swiss Mountain"));
				list.add(new KeyValueListItem(listName, parentValue, "L-809F9", "Tibetan Mastiff"));
				list.add(new KeyValueListItem(listName, parentValue, "L-809FA", "Glen of Imaal Terrier"));
				list.add(new KeyValueListItem(listName, parentValue, "L-809FB", "Tosa Inu"));
				list.add(new KeyValueListItem(listName, parentValue, "L-809FC", "Toy Havanese Terrier"));
				list.add(new KeyValueListItem(listName, parentValue, "L-809FD", "Treeing Cur"));
				list.add(new KeyValueListItem(listName, parentValue, "L-809FE", "Treeing Feist"));
				// This is the last entry keyed with "L-". Everything added after this point
				// belongs to the second block, so a new L- entry placed below here would appear
				// among the NON-DICOM items in the returned order.
				list.add(new KeyValueListItem(listName, parentValue, "L-809FF", "Greater Swiss Mountain Hound"));
				

					// NON-DICOM List
				
				
				list.add(new KeyValueListItem(listName, parentValue, "NON-DICOM-50", "Affenpincher")); 
				// This block is appended after the L- block under the same name and parent checks,
				// so a successful call always returns both blocks together. A caller wanting only
				// one block has to filter by key prefix itself. The numeric suffixes have gaps
				// (54, 62, 68 and 69 are absent). That is harmless, because no key is computed
				// from a position or a counter.
				list.add(new KeyValueListItem(listName, parentValue, "NON-DICOM-51", "Afgan Hound")); 
				list.add(new KeyValueListItem(listName, parentValue, "NON-DICOM-52", "Airdale Terrier"));
				list.add(new KeyValueListItem(listName, parentValue, "NON-DICOM-53", "Akita"));
				list.add(new KeyValueListItem(listName, parentValue, "NON-DICOM-55", "Alaskan Malamute"));
				list.add(new KeyValueListItem(listName, parentValue, "NON-DICOM-56", "American Foxhound"));
				list.add(new KeyValueListItem(listName, parentValue, "NON-DICOM-57", "American Pit Bull"));
				list.add(new KeyValueListItem(listName, parentValue, "NON-DICOM-58", "American Staffordshire Terrier"));
				list.add(new KeyValueListItem(listName, parentValue, "NON-DICOM-59", "American Water Spaniel"));
				list.add(new KeyValueListItem(listName, parentValue, "NON-DICOM-60", "Anatolian Shepherd"));
				list.add(new KeyValueListItem(listName, parentValue, "NON-DICOM-61", "Australian Cattle")); 
				list.add(new KeyValueListItem(listName, parentValue, "NON-DICOM-63", "Australian Terrier"));
				list.add(new KeyValueListItem(listName, parentValue, "NON-DICOM-64", "Basenji"));
				list.add(new KeyValueListItem(listName, parentValue, "NON-DICOM-65", "Basset Hound"));
				list.add(new KeyValueListItem(listName, parentValue, "NON-DICOM-66", "Bedlington Tarrier"));
				// The ampersand is stored verbatim. If a caller inserts labels into HTML or XML,
				// it must escape them there, since nothing in this method escapes text.
				list.add(new KeyValueListItem(listName, parentValue, "NON-DICOM-67", "Blank&Tan Coonhound")); 
				list.add(new KeyValueListItem(listName, parentValue, "NON-DICOM-70", "Blue Healer"));
				list.add(new KeyValueListItem(listName, parentValue, "NON-DICOM-71", "Blue Tick Coonhound")); 
				list.add(new KeyValueListItem(listName, parentValue, "NON-DICOM-73", "Border Terrier"));
				list.add(new KeyValueListItem(listName, parentValue, "NON-DICOM-74", "Borzoi"));
				list.add(new KeyValueListItem(listName, parentValue, "NON-DICOM-75", "Boston Spaniel"));
				list.add(new KeyValueListItem(listName, parentValue, "NON-DICOM-76", "Boston Terrier"));
				list.add(new KeyValueListItem(listName, parentValue, "NON-DICOM-77", "Bouvier Des Flandres"));
				list.add(new KeyValueListItem(listName, parentValue, "NON-DICOM-78", "Boxer"));
				list.add(new KeyValueListItem(listName, parentValue, "NON-DICOM-79", "Briard"));
				list.add(new KeyValueListItem(listName, parentValue, "NON-DICOM-80", "Brittany Spaniel"));
				list.add(new KeyValueListItem(listName, parentValue, "NON-DICOM-81", "Brussels Griffon"));
				list.add(new KeyValueListItem(listName, parentValue, "NON-DICOM-82", "Bull Terrier"));
				list.add(new KeyValueListItem(listName, parentValue, "NON-DICOM-83", "Bulldog"));
				list.add(new KeyValueListItem(listName, parentValue, "NON-DICOM-84", "Bullmastiff"));
				list.add(new KeyValueListItem(listName, parentValue, "NON-DICOM-85", "Cairn Terrier"));
				list.add(new KeyValueListItem(listName, parentValue, "NON-DICOM-86", "Cardigan Welsh Corgi"));
				list.add(new KeyValueListItem(listName, parentValue, "NON-DICOM-87", "Cavalier King Charles"));
				list.add(new KeyValueListItem(listName, parentValue, "NON-DICOM-88", "Chesapeake Bay Retreiver"));
				list.add(new KeyValueListItem(listName, parentValue, "NON-DICOM-89", "Chihuahua Longhair"));
				list.add(new KeyValueListItem(listName, parentValue, "NON-DICOM-90", "Chihuahua Shorthair"));
				list.add(new KeyValueListItem(listName, parentValue, "NON-DICOM-92", "Chinese Shar-Pei"));
				list.add(new KeyValueListItem(listName, parentValue, "NON-DICOM-93", "Chow Chow"));
				list.add(new KeyValueListItem(listName, parentValue, "NON-DICOM-94", "Clumber Spaniel"));
				list.add(new KeyValueListItem(listName, parentValue, "NON-DICOM-95", "Cockapoo"));
				list.add(new KeyValueListItem(listName, parentValue, "NON-DICOM-96", "Cocker Spaniel")); 
				list.add(new KeyValueListItem(listName, parentValue, "NON-DICOM-97", "Cocker Ascob"));
				list.add(new KeyValueListItem(listName, parentValue, "NON-DICOM-98", "Cocker Parti"));
				list.add(new KeyValueListItem(listName, parentValue, "NON-DICOM-99", "Collie"));
				// Suffixes grow from two digits to three here. Because keys are strings, a caller
				// sorting them as text would place "NON-DICOM-100" before "NON-DICOM-50": the
				// first differing characters are '1' and '5', and '1' sorts lower. A numeric order
				// needs the suffix parsed as a number.
				list.add(new KeyValueListItem(listName, parentValue, "NON-DICOM-100", "Bearded Collie"));
				list.add(new KeyValueListItem(listName, parentValue, "NON-DICOM-102", "Collie Rough Coat"));
				list.add(new KeyValueListItem(listName, parentValue, "NON-DICOM-103", "Collie Smooth Coat"));
				list.add(new KeyValueListItem(listName, parentValue, "NON-DICOM-104", "Coonhound"));
				list.add(new KeyValueListItem(listName, parentValue, "NON-DICOM-105", "Corgi Pembrook"));
				list.add(new KeyValueListItem(listName, parentValue, "NON-DICOM-106", "Corgi Welsh"));
				list.add(new KeyValueListItem(listName, parentValue, "NON-DICOM-108", "Curly Coat Retriever"));
				list.add(new KeyValueListItem(listName, parentValue, "NON-DICOM-109", "Dachshund Longhiar"));
				list.add(new KeyValueListItem(listName, parentValue, "NON-DICOM-110", "Dachshund Shorthair"));
				list.add(new KeyValueListItem(listName, parentValue, "NON-DICOM-111", "Dachsund Wirehair"));
				list.add(new KeyValueListItem(listName, parentValue, "NON-DICOM-112", "Dalmation"));
				list.add(new KeyValueListItem(listName, parentValue, "NON-DICOM-113", "Dandy Dinmont Terrier"));
				list.add(new KeyValueListItem(listName, parentValue, "NON-DICOM-114", "Doberman"));
				// Each add creates a separate item even when names overlap with a neighbouring
				// entry, because nothing in this method checks labels or keys for repeats.
				list.add(new KeyValueListItem(listName, parentValue, "NON-DICOM-115", "Doberman Pinscher"));
				list.add(new KeyValueListItem(listName, parentValue, "NON-DICOM-116", "English Cocker Spaniel"));
				list.add(new KeyValueListItem(listName, parentValue, "NON-DICOM-117", "English Foxhound"));
				list.add(new KeyValueListItem(listName, parentValue, "NON-DICOM-118", "English Pointer"));
				list.add(new KeyValueListItem(listName, parentValue, "NON-DICOM-119", "English Setter"));
				list.add(new KeyValueListItem(listName, parentValue, "NON-DICOM-120", "English Springer Spaniel"));
				list.add(new KeyValueListItem(listName, parentValue, "NON-DICOM-121", "English Toy Spaniel"));
				list.add(new KeyValueListItem(listName, parentValue, "NON-DICOM-122", "Field Spaniel"));
				list.add(new KeyValueListItem(listName, parentValue, "NON-DICOM-123", "Finnish Spitz"));
				list.add(new KeyValueListItem(listName, parentValue, "NON-DICOM-124", "Flat Coat Retriever"));
				list.add(new KeyValueListItem(listName, parentValue, "NON-DICOM-125", "Fox Terrier"));
				list.add(new KeyValueListItem(listName, parentValue, "NON-DICOM-126", "Foxhound"));
				list.add(new KeyValueListItem(listName, parentValue, "NON-DICOM-127", "French Bull Terrier"));
				list.add(new KeyValueListItem(listName, parentValue, "NON-DICOM-128", "French Bulldog"));
				list.add(new KeyValueListItem(listName, parentValue, "NON-DICOM-130", "German Shepherd"));
				list.add(new KeyValueListItem(listName, parentValue, "NON-DICOM-131", "German Pointer"));
				list.add(new KeyValueListItem(listName, parentValue, "NON-DICOM-132", "Giant Schnuazer"));
				list.add(new KeyValueListItem(listName, parentValue, "NON-DICOM-133", "Glen of Imaal Terrierdog"));
				list.add(new KeyValueListItem(listName, parentValue, "NON-DICOM-134", "Golden Retriever"));
				list.add(new KeyValueListItem(listName, parentValue, "NON-DICOM-135", "Gordon Setter"));
				list.add(new KeyValueListItem(listName, parentValue, "NON-DICOM-136", "Great Dane"));
				list.add(new KeyValueListItem(listName, parentValue, "NON-DICOM-137", "Great Pyrenees"));
				list.add(new KeyValueListItem(listName, parentValue, "NON-DICOM-138", "Greyhound"));
				list.add(new KeyValueListItem(listName, parentValue, "NON-DICOM-139", "Harrier"));
				list.add(new KeyValueListItem(listName, parentValue, "NON-DICOM-140", "Hound"));
				list.add(new KeyValueListItem(listName, parentValue, "NON-DICOM-141", "Alaskan Husky"));
				list.add(new KeyValueListItem(listName, parentValue, "NON-DICOM-142", "Siberian Husky"));
				list.add(new KeyValueListItem(listName, parentValue, "NON-DICOM-143", "Ibizan Hound"));
				list.add(new KeyValueListItem(listName, parentValue, "NON-DICOM-144", "Irish Setter"));
				list.add(new KeyValueListItem(listName, parentValue, "NON-DICOM-145", "Irish Terrier"));
				list.add(new KeyValueListItem(listName, parentValue, "NON-DICOM-146", "Irish Water Spaniel"));
				list.add(new KeyValueListItem(listName, parentValue, "NON-DICOM-147", "Irish Wolfhound"));
				list.add(new KeyValueListItem(listName, parentValue, "NON-DICOM-148", "Italian Greyhound"));
				list.add(new KeyValueListItem(listName, parentValue, "NON-DICOM-149", "Jack Russel Terrier"));
				list.add(new KeyValueListItem(listName, parentValue, "NON-DICOM-150", "Japanese Chin"));
				list.add(new KeyValueListItem(listName, parentValue, "NON-DICOM-151", "Keeshond"));
				list.add(new KeyValueListItem(listName, parentValue, "NON-DICOM-152", "Kerry Blue Terrier"));
				list.add(new KeyValueListItem(listName, parentValue, "NON-DICOM-153", "Komondor"));
				list.add(new KeyValueListItem(listName, parentValue, "NON-DICOM-154", "Kuvasz"));
				list.add(new KeyValueListItem(listName, parentValue, "NON-DICOM-156", "Labrador Retriever"));
				list.add(new KeyValueListItem(listName, parentValue, "NON-DICOM-157", "Lakeland Terrier"));
				list.add(new KeyValueListItem(listName, parentValue, "NON-DICOM-158", "Leonberger"));
				list.add(new KeyValueListItem(listName, parentValue, "NON-DICOM-159", "Lhasa Apso"));
				list.add(new KeyValueListItem(listName, parentValue, "NON-DICOM-160", "Maltese"));
				list.add(new KeyValueListItem(listName, parentValue, "NON-DICOM-161", "Manchester Terrier"));
				list.add(new KeyValueListItem(listName, parentValue, "NON-DICOM-162", "Mastiff"));
				list.add(new KeyValueListItem(listName, parentValue, "NON-DICOM-164", "Miniature Pinscher"));
				list.add(new KeyValueListItem(listName, parentValue, "NON-DICOM-165", "Miniature Schnauzer"));
				list.add(new KeyValueListItem(listName, parentValue, "NON-DICOM-166", "Neapalitan Mastiff"));
				list.add(new KeyValueListItem(listName, parentValue, "NON-DICOM-167", "Newfoundland"));
				list.add(new KeyValueListItem(listName, parentValue, "NON-DICOM-168", "Norfolk Terrier"));
				list.add(new KeyValueListItem(listName, parentValue, "NON-DICOM-169", "Norwegian Elkhound"));
				list.add(new KeyValueListItem(listName, parentValue, "NON-DICOM-170", "Norwich Terrier"));
				list.add(new KeyValueListItem(listName, parentValue, "NON-DICOM-171", "Nova Scotia Duck Tolling Retriever"));
				list.add(new KeyValueListItem(listName, parentValue, "NON-DICOM-172", "Otteround"));
				list.add(new KeyValueListItem(listName, parentValue, "NON-DICOM-173", "Papillon"));
				list.add(new KeyValueListItem(listName, parentValue, "NON-DICOM-174", "Parson Russel Terrier"));
				list.add(new KeyValueListItem(listName, parentValue, "NON-DICOM-175", "Peke-A-Poo"));
				list.add(new KeyValueListItem(listName, parentValue, "NON-DICOM-176", "Pekingese"));
				list.add(new KeyValueListItem(listName, parentValue, "NON-DICOM-177", "Pit Bull Mix"));
				list.add(new KeyValueListItem(listName, parentValue, "NON-DICOM-178", "Plott"));
				list.add(new KeyValueListItem(listName, parentValue, "NON-DICOM-179", "Pointer"));
				list.add(new KeyValueListItem(listName, parentValue, "NON-DICOM-180", "Pomeranian"));
				list.add(new KeyValueListItem(listName, parentValue, "NON-DICOM-181", "Poodle Standard"));
				list.add(new KeyValueListItem(listName, parentValue, "NON-DICOM-182", "Poodle Mix"));
				list.add(new KeyValueListItem(listName, parentValue, "NON-DICOM-183", "Poodle Miniature"));
				list.add(new KeyValueListItem(listName, parentValue, "NON-DICOM-184", "Poodle Toy"));
				list.add(new KeyValueListItem(listName, parentValue, "NON-DICOM-185", "Pug"));
				list.add(new KeyValueListItem(listName, parentValue, "NON-DICOM-186", "Puli"));
				list.add(new KeyValueListItem(listName, parentValue, "NON-DICOM-188", "Red Bone Coonhound"));
				list.add(new KeyValueListItem(listName, parentValue, "NON-DICOM-189", "Red Tick Coonhound"));
				list.add(new KeyValueListItem(listName, parentValue, "NON-DICOM-190", "Rhodesian Ridgeback"));
				list.add(new KeyValueListItem(listName, parentValue, "NON-DICOM-191", "Rottweiler"));
				list.add(new KeyValueListItem(listName, parentValue, "NON-DICOM-192", "Saluki"));
				list.add(new KeyValueListItem(listName, parentValue, "NON-DICOM-193", "Samoyed"));
				list.add(new KeyValueListItem(listName, parentValue, "NON-DICOM-194", "Schipperke"));
				list.add(new KeyValueListItem(listName, parentValue, "NON-DICOM-195", "Schnauzer Giant"));
				list.add(new KeyValueListItem(listName, parentValue, "NON-DICOM-196", "Schnauzer Miniature"));
				list.add(new KeyValueListItem(listName, parentValue, "NON-DICOM-197", "Scottish Deerhound"));
				list.add(new KeyValueListItem(listName, parentValue, "NON-DICOM-198", "Scottish Terrier"));
				list.add(new KeyValueListItem(listName, parentValue, "NON-DICOM-199", "Sealyham Terrier"));
				list.add(new KeyValueListItem(listName, parentValue, "NON-DICOM-200", "Setter Mix"));
				list.add(new KeyValueListItem(listName, parentValue, "NON-DICOM-202", "Shetland Sheepdog"));
				list.add(new KeyValueListItem(listName, parentValue, "NON-DICOM-203", "Shih Tzu"));
				list.add(new KeyValueListItem(listName, parentValue, "NON-DICOM-204", "Silky Terrier"));
				list.add(new KeyValueListItem(listName, parentValue, "NON-DICOM-205", "Skye Terrier"));
				list.add(new KeyValueListItem(listName, parentValue, "NON-DICOM-206", "Smooth Fox Terrier"));
				list.add(new KeyValueListItem(listName, parentValue, "NON-DICOM-207", "Soft Coated Wheaten Terrier"));
				list.add(new KeyValueListItem(listName, parentValue, "NON-DICOM-208", "Spaniel Mix"));
				list.add(new KeyValueListItem(listName, parentValue, "NON-DICOM-210", "Spitz"));
				list.add(new KeyValueListItem(listName, parentValue, "NON-DICOM-211", "Staffordshire Bull Terrier"));
				list.add(new KeyValueListItem(listName, parentValue, "NON-DICOM-212", "Schnauzer"));
				list.add(new KeyValueListItem(listName, parentValue, "NON-DICOM-213", "Sussex Spaniel"));
				list.add(new KeyValueListItem(listName, parentValue, "NON-DICOM-215", "Terrier"));
				list.add(new KeyValueListItem(listName, parentValue, "NON-DICOM-217", "Tibetan Spaniel"));
				list.add(new KeyValueListItem(listName, parentValue, "NON-DICOM-218", "Tibetan Terrier"));
				list.add(new KeyValueListItem(listName, parentValue, "NON-DICOM-219", "Toy Fox Terrir"));
				list.add(new KeyValueListItem(listName, parentValue, "NON-DICOM-220", "Toy Manchester Terrier"));
				list.add(new KeyValueListItem(listName, parentValue, "NON-DICOM-221", "Vizsla"));
				list.add(new KeyValueListItem(listName, parentValue, "NON-DICOM-222", "Weimaraner"));
				list.add(new KeyValueListItem(listName, parentValue, "NON-DICOM-223", "Welsh Springer Spaniel"));
				list.add(new KeyValueListItem(listName, parentValue, "NON-DICOM-224", "Welsh Terrier"));
				list.add(new KeyValueListItem(listName, parentValue, "NON-DICOM-225", "West Highland White Terrier"));
				list.add(new KeyValueListItem(listName, parentValue, "NON-DICOM-226", "Whippet"));
				list.add(new KeyValueListItem(listName, parentValue, "NON-DICOM-227", "Yorkshire Terrier"));
				// This catch-all is an ordinary item and is not last: two more entries follow it.
				// A caller that expects it at the end of the list has to move it there itself.
				list.add(new KeyValueListItem(listName, parentValue, "NON-DICOM-228", "Other dog breed"));
				list.add(new KeyValueListItem(listName, parentValue, "NON-DICOM-230", "Norwegian Buhund"));
				// Final entry of both blocks. After it the parent and name checks close, and
				// control goes straight to the return.
				list.add(new KeyValueListItem(listName, parentValue, "NON-DICOM-231", "Pyrenean Shepherd"));

			}
		}
		// Every path reaches this return. The list is empty unless both the name check and the
		// parent check passed. In that case it holds every entry added above, in source order,
		// each tagged with the list name and parent value given by the caller.
		return list;
	}	
}
