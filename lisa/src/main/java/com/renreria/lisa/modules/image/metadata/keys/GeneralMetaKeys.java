/*
 * Registers the metadata keys for images, studies, facilities, providers, owners and patients when
 * this module is initialized, each with a label from this module's resource bundle. The debugger,
 * metadata, format and i18n modules are looked up by name, and the general bundle is registered
 * and fetched before any key is added. Most keys are registered for every format. The owner keys
 * and two patient ID keys depend on what the format service reports. Vet format gets the fullest
 * owner set. Dental format gets a smaller owner set labelled as patient-person fields. Any other
 * format gets no owner keys.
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
 * Registers the general image, study, facility, provider, owner and patient
 * metadata keys with the metadata service; owner keys depend on the format.
 *
 */
public class GeneralMetaKeys extends Module  {

	/**
	 * Assigned in initialize.
	 */
	private DebuggerService bug;
	private MetaDataService metaDataService;
	/**
	 * Read twice in initialize to choose the format-dependent keys; it is not consulted again
	 * after that.
	 */
	private FormatService formatService;
	private ResourceBundle myBundle = null;

	@Override
	public List<String> moduleDependencies() {
		// Names exactly the four modules that initialize looks up by name, including format, which
		// the owner and patient ID branches depend on.
		return Arrays.asList("debugger", "metadata", "format",
				"i18n");
	}

	@Override
	public void initialize(Properties props) throws ApplicationException {
		// Each module lookup below is cast to its service type, and a module of another type under
		// that name fails with ClassCastException.
		final ModuleManager mgr = Application.getUtilities().getModuleManager();
		bug = (DebuggerService) mgr.getModule("debugger");
		metaDataService = (MetaDataService) mgr.getModule("metadata");
		formatService = (FormatService) mgr.getModule("format");
		final I18NService i18n = (I18NService) mgr.getModule("i18n");

		// The base name is registered as this module's default bundle and then fetched back under
		// the same string.
		i18n.registerDefaultRB(this, "com.renreria.lisa.modules.image.metadata.keys.generalkeystext");

		myBundle = i18n.getBundle("com.renreria.lisa.modules.image.metadata.keys.generalkeystext");

		// getString throws MissingResourceException for an absent label key, and the bundle keys
		// mix Keys. and keys. prefixes that must match exactly. One missing label aborts
		// initialize partway, so earlier keys stay registered and later ones, including the format
		// branches, are skipped. The 48 keys from here through study.description are registered
		// whatever the format.
		metaDataService.registerMetaDataKey(new MetaDataKey("image.comment", myBundle.getString("Keys.Image.Comment"), null));

		metaDataService.registerMetaDataKey(new MetaDataKey("image.id", myBundle.getString("Keys.Image.ID"), null));

		metaDataService.registerMetaDataKey(new MetaDataKey("image.type", myBundle.getString("Keys.Image.Type"), null));

		// Study modification and creation each get date, time and epoc keys. The metadata names
		// differ between the two (study.date.created but study.time.creation), so readers must use
		// each string exactly as written.
		metaDataService.registerMetaDataKey(new MetaDataKey("study.date.modified", myBundle.getString("Keys.Study.Last.Modified.Date"), null));

		metaDataService.registerMetaDataKey(new MetaDataKey("study.time.modified", myBundle.getString("Keys.Study.Last.Modified.Time"), null));

		metaDataService.registerMetaDataKey(new MetaDataKey("study.epoc.modified", myBundle.getString("Keys.Study.Modified.EPOC"), null));

		metaDataService.registerMetaDataKey(new MetaDataKey("study.date.created", myBundle.getString("Keys.Study.Creation.Date"), null));

		metaDataService.registerMetaDataKey(new MetaDataKey("study.time.creation", myBundle.getString("Keys.Study.Creation.Time"), null));

		metaDataService.registerMetaDataKey(new MetaDataKey("study.epoc.creation", myBundle.getString("Keys.Study.Creation.EPOC"), null));

		// Acquisition has date, time and epoc keys, while image modification and archiving below
		// have only date and epoc keys.
		metaDataService.registerMetaDataKey(new MetaDataKey("image.date.acquired", myBundle.getString("Keys.Date.Image.Acquired"), null));

		metaDataService.registerMetaDataKey(new MetaDataKey("image.time.acquired", myBundle.getString("Keys.Time.Image.Acquired"), null));

		metaDataService.registerMetaDataKey(new MetaDataKey("image.epoc.acquired", myBundle.getString("Keys.DateTime.Image.Acquired.EPOC"), null));

		metaDataService.registerMetaDataKey(new MetaDataKey("image.modality", myBundle.getString("Keys.Modality"), null));

		metaDataService.registerMetaDataKey(new MetaDataKey("image.accession", myBundle.getString("Keys.Assession.Number"), null));

		metaDataService.registerMetaDataKey(new MetaDataKey("image.date.modified", myBundle.getString("Keys.Date.Image.Modified"), null));

		metaDataService.registerMetaDataKey(new MetaDataKey("image.epoc.modified", myBundle.getString("Keys.Date.Image.Modified.EPOC"), null));

		metaDataService.registerMetaDataKey(new MetaDataKey("image.date.archived", myBundle.getString("keys.date.archived"), null));

		metaDataService.registerMetaDataKey(new MetaDataKey("image.epoc.archived", myBundle.getString("keys.date.archived.EPOC"), null));

		metaDataService.registerMetaDataKey(new MetaDataKey("image.position", myBundle.getString("keys.Anatomical.Position"), null));

		metaDataService.registerMetaDataKey(new MetaDataKey("image.projection", myBundle.getString("keys.Anatomical.Projection"), null));

		metaDataService.registerMetaDataKey(new MetaDataKey("code.value", myBundle.getString("keys.Code.Value"), null));

		metaDataService.registerMetaDataKey(new MetaDataKey("study.id", myBundle.getString("keys.Study.Id"), null));

		metaDataService.registerMetaDataKey(new MetaDataKey("study.instance.id", myBundle.getString("keys.Study.Instance.Id"), null));

		// Facility keys cover a full address and its separate parts, and the provider block below
		// follows the same layout.
		metaDataService.registerMetaDataKey(new MetaDataKey("facility.name", myBundle.getString("keys.facility.name"), null));

		metaDataService.registerMetaDataKey(new MetaDataKey("facility.address.full", myBundle.getString("keys.Facility.Full.Address"), null));

		metaDataService.registerMetaDataKey(new MetaDataKey("facility.address1", myBundle.getString("keys.Facility.Address.1"), null));

		metaDataService.registerMetaDataKey(new MetaDataKey("facility.address2", myBundle.getString("keys.Facility.Address.2"), null));

		metaDataService.registerMetaDataKey(new MetaDataKey("facility.city", myBundle.getString("keys.Facility.City"), null));

		metaDataService.registerMetaDataKey(new MetaDataKey("facility.state", myBundle.getString("keys.Facility.State.Province"), null));

		metaDataService.registerMetaDataKey(new MetaDataKey("facility.zip", myBundle.getString("keys.Facility.Zip.Code"), null));

		metaDataService.registerMetaDataKey(new MetaDataKey("facility.phone", myBundle.getString("keys.Facility.Phone"), null));

		metaDataService.registerMetaDataKey(new MetaDataKey("facility.fax", myBundle.getString("keys.Facility.Fax"), null));

		metaDataService.registerMetaDataKey(new MetaDataKey("facility.website", myBundle.getString("keys.Facility.Website"), null));

		// Provider keys include name parts, ID, address parts, phone and email, but no fax or
		// website key, unlike the facility block.
		metaDataService.registerMetaDataKey(new MetaDataKey("provider.title", myBundle.getString("keys.Provider.Title"), null));

		metaDataService.registerMetaDataKey(new MetaDataKey("provider.name.full", myBundle.getString("keys.Provider.Full.Name"), null));

		metaDataService.registerMetaDataKey(new MetaDataKey("provider.name.first", myBundle.getString("keys.Provider.First.Name"), null));

		metaDataService.registerMetaDataKey(new MetaDataKey("provider.name.middle", myBundle.getString("keys.Provider.Middle.Name"), null));

		metaDataService.registerMetaDataKey(new MetaDataKey("provider.name.last", myBundle.getString("keys.Provider.Last.Name"), null));

		metaDataService.registerMetaDataKey(new MetaDataKey("provider.id", myBundle.getString("keys.Provider.Id"), null));

		metaDataService.registerMetaDataKey(new MetaDataKey("provider.address.full", myBundle.getString("keys.Provider.Full.Address"), null));

		metaDataService.registerMetaDataKey(new MetaDataKey("provider.address1", myBundle.getString("keys.Provider.Address.1"), null));

		metaDataService.registerMetaDataKey(new MetaDataKey("provider.address2", myBundle.getString("keys.Provider.Address.2"), null));

		metaDataService.registerMetaDataKey(new MetaDataKey("provider.city", myBundle.getString("keys.Provider.City"), null));

		metaDataService.registerMetaDataKey(new MetaDataKey("provider.state", myBundle.getString("keys.Provider.State.Province"), null));

		metaDataService.registerMetaDataKey(new MetaDataKey("provider.zip", myBundle.getString("keys.Provider.Zip.Code"), null));

		metaDataService.registerMetaDataKey(new MetaDataKey("provider.phone", myBundle.getString("keys.Provider.Phone"), null));

		metaDataService.registerMetaDataKey(new MetaDataKey("provider.email", myBundle.getString("keys.Provider.Email"), null));

		metaDataService.registerMetaDataKey(new MetaDataKey("study.description", myBundle.getString("keys.study.description"), null));

		// The first format check decides the owner keys. isVetFormat is tested first, so if both
		// checks would be true, only the vet set is registered. If neither is true, no owner key
		// is registered at all.
		if (formatService.isVetFormat()) {
			// Vet format registers 19 owner keys: name parts, address parts, four phone keys,
			// email, insurance, comments, role and organization.
			metaDataService.registerMetaDataKey(new MetaDataKey("owner.name.full", myBundle.getString("keys.Owner.Full.Name"), null));

			metaDataService.registerMetaDataKey(new MetaDataKey("owner.name.first", myBundle.getString("keys.Owner.First.Name"), null));

			metaDataService.registerMetaDataKey(new MetaDataKey("owner.name.middle", myBundle.getString("keys.Owner.Middle.Name"), null));

			metaDataService.registerMetaDataKey(new MetaDataKey("owner.name.last", myBundle.getString("keys.Owner.Last.Name"), null));

			metaDataService.registerMetaDataKey(new MetaDataKey("owner.address.full", myBundle.getString("keys.Owner.Full.Address"), null));

			metaDataService.registerMetaDataKey(new MetaDataKey("owner.address1", myBundle.getString("keys.Owner.Address.1"), null));

			metaDataService.registerMetaDataKey(new MetaDataKey("owner.address2", myBundle.getString("keys.Owner.Address.2"), null));

			metaDataService.registerMetaDataKey(new MetaDataKey("owner.city", myBundle.getString("keys.Owner.City"), null));

			metaDataService.registerMetaDataKey(new MetaDataKey("owner.state", myBundle.getString("keys.Owner.State.Province"), null));

			metaDataService.registerMetaDataKey(new MetaDataKey("owner.zip", myBundle.getString("keys.Owner.Zip.Code"), null));

			metaDataService.registerMetaDataKey(new MetaDataKey("owner.phone.day", myBundle.getString("keys.Owner.Day.Phone"), null));

			metaDataService.registerMetaDataKey(new MetaDataKey("owner.phone.evening", myBundle.getString("keys.Owner.Evening.Phone"), null));

			metaDataService.registerMetaDataKey(new MetaDataKey("owner.phone.mobile", myBundle.getString("keys.Owner.Mobil.Phone"), null));

			metaDataService.registerMetaDataKey(new MetaDataKey("owner.phone.all", myBundle.getString("keys.Owner.All.Phones"), null));

			metaDataService.registerMetaDataKey(new MetaDataKey("owner.email", myBundle.getString("keys.Owner.Email"), null));

			metaDataService.registerMetaDataKey(new MetaDataKey("owner.insurance", myBundle.getString("keys.Owner.Insurance"), null));

			metaDataService.registerMetaDataKey(new MetaDataKey("owner.comments", myBundle.getString("keys.Owner.Comments"), null));

			metaDataService.registerMetaDataKey(new MetaDataKey("owner.role", myBundle.getString("keys.Owner.Role"), null));

			metaDataService.registerMetaDataKey(new MetaDataKey("owner.organization", myBundle.getString("keys.Owner.Organization"), null));
		} else if (formatService.isDentalFormat()) {

			// Dental format registers 12 of the vet owner keys under the same metadata names, but
			// reads their labels from keys.Patient.Person entries. It has no owner name, comments,
			// role or organization keys.
			metaDataService.registerMetaDataKey(new MetaDataKey("owner.address.full", myBundle.getString("keys.Patient.Person.Full.Address"), null));

			metaDataService.registerMetaDataKey(new MetaDataKey("owner.address1", myBundle.getString("keys.Patient.Person.Address.1"), null));

			metaDataService.registerMetaDataKey(new MetaDataKey("owner.address2", myBundle.getString("keys.Patient.Person.Address.2"), null));

			metaDataService.registerMetaDataKey(new MetaDataKey("owner.city", myBundle.getString("keys.Patient.Person.City"), null));

			metaDataService.registerMetaDataKey(new MetaDataKey("owner.state", myBundle.getString("keys.Patient.Person.State.Province"), null));

			metaDataService.registerMetaDataKey(new MetaDataKey("owner.zip", myBundle.getString("keys.Patient.Person.Zip.Code"), null));

			metaDataService.registerMetaDataKey(new MetaDataKey("owner.phone.day", myBundle.getString("keys.Patient.Person.Day.Phone"), null));

			metaDataService.registerMetaDataKey(new MetaDataKey("owner.phone.evening", myBundle.getString("keys.Patient.Person.Evening.Phone"), null));

			metaDataService.registerMetaDataKey(new MetaDataKey("owner.phone.mobile", myBundle.getString("keys.Patient.Person.Mobil.Phone"), null));

			metaDataService.registerMetaDataKey(new MetaDataKey("owner.phone.all", myBundle.getString("keys.Patient.Person.All.Phones"), null));

			metaDataService.registerMetaDataKey(new MetaDataKey("owner.email", myBundle.getString("keys.Patient.Person.Email"), null));

			metaDataService.registerMetaDataKey(new MetaDataKey("owner.insurance", myBundle.getString("keys.Patient.Person.Insurance"), null));
		}

		// The 11 patient keys from here through patient.comments are registered for every format,
		// after any owner keys.
		metaDataService.registerMetaDataKey(new MetaDataKey("patient.name.full", myBundle.getString("keys.Patient.Full.Name"), null));

		metaDataService.registerMetaDataKey(new MetaDataKey("patient.name.first", myBundle.getString("keys.Patient.First.Name"), null));

		metaDataService.registerMetaDataKey(new MetaDataKey("patient.name.middle", myBundle.getString("keys.Patient.Middle.Name"), null));

		metaDataService.registerMetaDataKey(new MetaDataKey("patient.name.last", myBundle.getString("keys.Patient.Last.Name"), null));

		metaDataService.registerMetaDataKey(new MetaDataKey("patient.id", myBundle.getString("keys.Patient.Record.Id"), null));

		// patient.id and patient.uid are separate keys with separate labels: the record ID and the
		// unique ID.
		metaDataService.registerMetaDataKey(new MetaDataKey("patient.uid", myBundle.getString("keys.Patient.Unique.ID"), null));

		metaDataService.registerMetaDataKey(new MetaDataKey("patient.gender", myBundle.getString("keys.Patient.Gender"), null));

		metaDataService.registerMetaDataKey(new MetaDataKey("patient.dob", myBundle.getString("keys.Patient.DOB"), null));

		metaDataService.registerMetaDataKey(new MetaDataKey("patient.height", myBundle.getString("keys.Patient.Height"), null));

		metaDataService.registerMetaDataKey(new MetaDataKey("patient.weight", myBundle.getString("keys.Patient.Weight"), null));

		metaDataService.registerMetaDataKey(new MetaDataKey("patient.comments", myBundle.getString("keys.Patient.Comments"), null));

		// A second, independent vet check adds the patient ID issuer and ID type keys. No other
		// format registers them.
		if (formatService.isVetFormat()) {
			metaDataService.registerMetaDataKey(new MetaDataKey("patient.id.issuer", myBundle.getString("keys.Patient.Issuer.of.ID"), null));

			metaDataService.registerMetaDataKey(new MetaDataKey("patient.id.type", myBundle.getString("keys.Patient.Type.of.ID"), null));
		}
	}

	/**
	 * Empty, so this module removes none of the keys it registered in initialize.
	 */
	@Override
	public void destroy() throws ApplicationException {

	}

}
