/*
 * Copies series, study, facility, provider, owner and patient records from the database into a
 * media item's metadata as string key/value pairs. initialize must run first: it fetches from the
 * module manager the same twelve modules that moduleDependencies names, and updateMetaData relies
 * on those fields. updateMetaData reads all entities inside one ORM context and closes it. Only
 * then does it read attributes off the loaded entities and write them with setMetaDataValue.
 * Layout and placeholder labels supply the image position and projection, and the format service
 * decides whether veterinary or dental fields and which software version are written.
 */
package com.renreria.lisa.modules.data.metadata;

import com.renreria.lisa.core.Application;
import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.core.modulemanager.Module;
import com.renreria.lisa.core.modulemanager.ModuleManager;
import com.renreria.lisa.modules.data.facility.FacilityDAO;
import com.renreria.lisa.modules.data.facility.FacilityEntity;
import com.renreria.lisa.modules.data.facility.ProviderEntity;
import com.renreria.lisa.modules.data.patient.OwnerEntity;
import com.renreria.lisa.modules.data.patient.PatientDAO;
import com.renreria.lisa.modules.data.patient.PatientEntity;
import com.renreria.lisa.modules.data.series.SeriesDAO;
import com.renreria.lisa.modules.data.series.SeriesEntity;
import com.renreria.lisa.modules.data.study.StudyDAO;
import com.renreria.lisa.modules.data.study.StudyEntity;
import com.renreria.lisa.modules.database.orm.OrmContext;
import com.renreria.lisa.modules.database.orm.OrmException;
import com.renreria.lisa.modules.database.orm.OrmService;
import com.renreria.lisa.modules.debugger.DebuggerService;
import com.renreria.lisa.modules.facility.FacilityService;
import com.renreria.lisa.modules.format.FormatService;
import com.renreria.lisa.modules.image.MediaItem;
import com.renreria.lisa.modules.image.metadata.MetaDataService;
import com.renreria.lisa.modules.layout.Layout;
import com.renreria.lisa.modules.layout.LayoutPlaceholderDO;
import com.renreria.lisa.modules.layout.LayoutService;
import com.renreria.lisa.modules.layout.Placeholder;
import com.renreria.lisa.modules.list.ListService;
import com.renreria.lisa.modules.patient.PatientService;
import com.renreria.lisa.utils.TextUtilities;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Properties;

/** A module to take the information from the series, study, facility and patient
 * tables in the database and apply it to the metadata of a media item
 *
 * @see MetaDataTransferService
 */
public class MetaDataTransferModule extends Module implements MetaDataTransferService
{
	/**
	 * Turns the layout and placeholder names stored on a media item into the localized labels
	 * written as position and projection.
	 */
	private LayoutService layoutService;
	
	/** The debugger
	 */
	private DebuggerService bug;

	/** The patient module object
	 */
	private PatientService patientService;
	
	/** An instance of the OrmService
	 */
	private OrmService ormService;
	
	/** An instance of the StudyDAO
	 */
	private StudyDAO studyDAO;
	
	/** An instance of the SeriesDAO
	 */
	private SeriesDAO seriesDAO;
	
	/** An instance of the FacilityDAO
	 */
	private FacilityDAO facilityDAO;
	
	/** An instance of the ListService
	 */
	private ListService listService;

	private FacilityService facilityService;

	/**
	 * Picks between veterinary and dental fields in updateMetaData and supplies the software
	 * version written for each.
	 */
	private FormatService formatService;
	
	private PatientDAO patientDAO;
	
	/**
	 * Supplies the localized labels that prefix each line of the combined owner phone value.
	 */
	private MetaDataService metaDataService;
	
	/** The software version
	 */
	private final String SOFTWARE_VERSION = "1.1";
	
	/**
	 * Returns the same twelve module names that initialize fetches, so a collaborator added in one
	 * place belongs in the other as well.
	 */
	@Override
	public List<String> moduleDependencies()
	{
		return Arrays.asList(new String [] {"debugger","layout", "patient","orm","studydao","seriesdao","facilitydao","list","facility", "format", "patientdao","metadata"});
	}

	@Override
	public void initialize(Properties props) throws ApplicationException
	{
		// Each lookup is cast to its service interface, so a module registered under one of these
		// names with another type fails here with a ClassCastException.
		ModuleManager mm = Application.getUtilities().getModuleManager();
		bug = (DebuggerService)mm.getModule("debugger");
		layoutService = (LayoutService)mm.getModule("layout");
		patientService=(PatientService)mm.getModule("patient");
		ormService = (OrmService)mm.getModule("orm");
		studyDAO = (StudyDAO)mm.getModule("studydao");
		seriesDAO = (SeriesDAO)mm.getModule("seriesdao");
		facilityDAO = (FacilityDAO)mm.getModule("facilitydao");
		listService = (ListService)mm.getModule("list");
		facilityService = (FacilityService)mm.getModule("facility");
		formatService = (FormatService)mm.getModule("format");
		patientDAO = (PatientDAO)mm.getModule("patientdao");
		metaDataService = (MetaDataService)mm.getModule("metadata");
	}

	/**
	 * Nothing to release: the ORM context used by updateMetaData is opened and closed within each
	 * call.
	 */
	@Override
	public void destroy() throws ApplicationException
	{
	}

	/** Updates the metaData tags in the mediaItem with information 
	 * from the database for the selected seriesId, studyId, patientId... 
	 * 
	 * @param mediaItem A reference to the mediaItem object
	 * @param seriesId The current series
	 * @throws ApplicationException Unable to generate the metadata
	 * @throws OrmException Unable to access the database
	 */
	public void updateMetaData(MediaItem mediaItem, Long seriesId) throws ApplicationException, OrmException
	{
		// A null media item is rejected before any database work.
		if(mediaItem==null)
		{
			throw new ApplicationException("Error 33: null parameter passed to updateMetaData");
		}
		// A null seriesId falls back to the id stored on the media item; if that is null too, the
		// call fails with error 34 before any ORM context is opened.
		if(seriesId==null)
		{
			seriesId=mediaItem.getSeriesId();
		}
		if(seriesId==null)
		{
			throw new ApplicationException("Error 34: Media Item has not been stored in the database, unable to update MetaData."); 
		}
		// Every exit path below closes this context exactly once, with the closed flag deciding
		// whether the finally block still has to do it.
		OrmContext context = ormService.getOrmContext("MetaDataTransferModule.updateMetaData");
		// Set just before each explicit close so the finally block does not close a second time;
		// it stays false only when an exception escapes from the entity reads.
		boolean closed=false;
		SeriesEntity se;
		String comment;
		StudyEntity st;
		int seriesCount;
		FacilityEntity fac;
		PatientEntity pat;
		ProviderEntity prov;
		// Stays null when the patient has no owners, which skips the whole owner section further
		// down.
		OwnerEntity own=null;
		try
		{
			// Every association the later code needs (study, its series list, facility, patient,
			// provider, owners) is reached here while the context is open; after the close only
			// these captured references are used.
			se = context.getEntityManager().find(SeriesEntity.class, seriesId);
			// A missing series, study or patient each closes the context with false, unlike the
			// close(true) of the success path, and then throws; a null facility or provider is not
			// an error and is skipped later.
			if(se==null)
			{
				closed=true;
				context.close(false);
				throw new ApplicationException("Error 35: Unable to find series in the database.");
			}
			comment = se.getComment();
			st = se .getStudy();
			if(st==null)
			{
				closed=true;
				context.close(false);
				throw new ApplicationException("Error 36: Unable to find study in the database.");
			}
			// Count of series in the study, written later as series.number and as the last part of
			// series.instance.id; a study with 3 series gives "3".
			seriesCount=st.getSeries().size();
			fac = st.getFacility();
			pat = st.getPatient();
			if(pat==null)
			{
				closed=true;
				context.close(false);
				throw new ApplicationException("Error 37: Unable to find patient in the datbase.");
			}
			prov = pat.getProvider();
			List<OwnerEntity> owners = pat.getOwners();
			// Only the first owner in the list is transferred; an empty list leaves own null.
			if(owners.size()>0)
			{
				own=owners.get(0);
			}
			// The flag is set before the close so that the finally block leaves the already closed
			// context alone.
			closed=true;
			context.close(true);
		}
		finally
		{
			// Reached with closed still false only when find or a getter threw; the context is
			// then closed before the exception propagates.
			if(!closed)
			{
				context.close(false);
			}
		}

		// Default-locale LONG formats: df renders only the date and mf only the time, so each
		// timestamp is split across a date key and a time key.
		DateFormat df = DateFormat.getDateInstance(DateFormat.LONG);
		DateFormat mf = DateFormat.getTimeInstance(DateFormat.LONG);
		DateFormat cdf = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG);
		DateFormat val = null;

		String placeholderLabel = null;
		String regionLabel = null;
		List<LayoutPlaceholderDO> layoutPlaceholderList = mediaItem.getLayoutPlaceholderList();
		// Only the first placeholder whose isGood() is true contributes labels; if none is good
		// both labels stay null and position and projection are left as they are.
		for(LayoutPlaceholderDO lpdo:layoutPlaceholderList)
		{
			if(!lpdo.isGood())
			{
				continue;//skip this layoutPlaceholder
			}
			String layoutKey=lpdo.getLayoutName();
			String placeholderKey = lpdo.getPlaceholderName();
			Layout l = layoutService.getLayout(layoutKey);
			String layoutText = l.getLocalizedLabel();
			Placeholder p = l.getPlaceholder(placeholderKey);
			String placeholderText = p.getLocalizedLabel();
			// A placeholder without a region name leaves regionText null, so image.position is not
			// written for it.
			String regionKey = p.getRegionName();
			String regionText = null;
			if(regionKey!=null)
			{
				regionText = l.getRegion(regionKey).getLocalizedLabel();
			}

			//only the labels of the first good placeholder are used
			placeholderLabel = placeholderText;
			regionLabel = regionText;
			break;
		}

		// The series id rendered as text; series 42 gives "42".
		mediaItem.setMetaDataValue("image.id",""+seriesId);
		// Series creation time in epoch milliseconds; it fills the acquired, modified and archived
		// keys alike, and all of them are skipped when it is null.
		Long s = se.getCreatedTimestamp();
		if(s!=null)
		{
			mediaItem.setMetaDataValue("image.date.acquired",df.format(new Date(s)));
			mediaItem.setMetaDataValue("image.time.acquired",mf.format(new Date(s)));
			mediaItem.setMetaDataValue("image.epoc.acquired",""+s);
			mediaItem.setMetaDataValue("image.epoc.modified",""+s);
			mediaItem.setMetaDataValue("image.date.modified",df.format(new Date(s)));//TODO need an updateTimestamp for the image
			mediaItem.setMetaDataValue("image.epoc.archived",""+s);
			mediaItem.setMetaDataValue("image.date.archived",df.format(new Date(s)));//TODO is this the correct timestamp??
		}
		
		if(regionLabel!=null)
		{
			mediaItem.setMetaDataValue("image.position",regionLabel);
		}
		// An existing non-blank projection is kept; the placeholder label is written only when the
		// current value is null or only whitespace, which the two branches below check in that
		// order.
		String metaProjection = mediaItem.getMetaDataValue("image.projection");
		if(placeholderLabel!=null&&metaProjection==null)
		{
			mediaItem.setMetaDataValue("image.projection", placeholderLabel);
		}
		else if(placeholderLabel!=null&&metaProjection.trim().length()==0)
		{
			mediaItem.setMetaDataValue("image.projection", placeholderLabel);
		}

		if(comment!=null)
		{
			mediaItem.setMetaDataValue("image.comment",comment);
		}
		
		//series attributes
		String station = se.getAcquisitionStation();
		// Station name from the series; when a facility exists, the host name written further down
		// replaces it.
		if(station!=null)
		{
			mediaItem.setMetaDataValue("station.name", station);
		}

		if(st!=null)
		{
			mediaItem.setMetaDataValue("study.id",""+st.getId());
			mediaItem.setMetaDataValue("study.epoc.modified",""+st.getUpdateTimestamp());
			mediaItem.setMetaDataValue("study.date.modified",df.format(new Date(st.getUpdateTimestamp())));
			mediaItem.setMetaDataValue("study.time.modified",mf.format(new Date(st.getUpdateTimestamp())));
			mediaItem.setMetaDataValue("study.epoc.creation",""+st.getCreatedTimestamp());//this is the creation timestamp
			mediaItem.setMetaDataValue("study.date.created",df.format(new Date(st.getCreatedTimestamp())));
			mediaItem.setMetaDataValue("study.time.creation",mf.format(new Date(st.getCreatedTimestamp())));
			// Without an accession number the study's numeric id is used, so study 17 gives
			// image.accession "17".
			if(st.getAccessionNumber()==null)
			{
				mediaItem.setMetaDataValue("image.accession",""+st.getId());
			}
			else
			{
				mediaItem.setMetaDataValue("image.accession",st.getAccessionNumber());
			}
			
			mediaItem.setMetaDataValue("series.number", ""+seriesCount);// this number must equal the number of series for the study (last series for the last image)
			// The instance number is fixed at "1" for every item.
			mediaItem.setMetaDataValue("instance.number", "1");
			// A null or empty stored study instance id is replaced by a generated one: the fixed
			// prefix, the study id, a dot and the update date as yyyyMMdd in the default time
			// zone, so study 17 gives the prefix, "17." and eight date digits.
			if(st.getStudyInstanceID()==null||st.getStudyInstanceID().equals(""))
			{
				mediaItem.setMetaDataValue("study.instance.id","1.2.40.0.13.1.1."+st.getId()+"."+new SimpleDateFormat("yyyyMMdd").format(new Date(st.getUpdateTimestamp())));//heuristic study instance #
			}
			else
			{
				mediaItem.setMetaDataValue("study.instance.id",st.getStudyInstanceID());
			}
			
			// Always generated, never read from the database: the same prefix, study id and
			// yyyyMMdd update date as the generated study id, plus a dot and the series count, so
			// study 17 with 3 series ends in "17.<eight date digits>.3".
			mediaItem.setMetaDataValue("series.instance.id","1.2.40.0.13.1.1."+st.getId()+"."+new SimpleDateFormat("yyyyMMdd").format(new Date(st.getUpdateTimestamp()))+"."+seriesCount);//heuristic series instance #
			
			// The study comment becomes the study description; the series comment went to
			// image.comment above.
			String desc = st.getComment();
			if(desc!=null)
			{
				mediaItem.setMetaDataValue("study.description",desc);
			}
		}

		// Facility values are written only when the study has a facility; the full address is
		// written from concatinateAddress without a null check, while each single part is written
		// only when present.
		if(fac!=null)
		{
			if(fac.getFacilityName()!=null)
			{
				mediaItem.setMetaDataValue("facility.name", fac.getFacilityName());
			}
			String fullAddress = TextUtilities.concatinateAddress(fac.getFacilityAddress1(),fac.getFacilityAddress2(),fac.getFacilityCity(),fac.getFacilityStateProvince(),fac.getFacilityZipPostalCode());
			mediaItem.setMetaDataValue("facility.address.full", fullAddress);
			if(fac.getFacilityAddress1()!=null)
				mediaItem.setMetaDataValue("facility.address1", fac.getFacilityAddress1());
			if(fac.getFacilityAddress2()!=null)
				mediaItem.setMetaDataValue("facility.address2", fac.getFacilityAddress2());
			if(fac.getFacilityCity()!=null)
				mediaItem.setMetaDataValue("facility.city", fac.getFacilityCity());
			if(fac.getFacilityStateProvince()!=null)
				mediaItem.setMetaDataValue("facility.state", fac.getFacilityStateProvince());
			if(fac.getFacilityZipPostalCode()!=null)
				mediaItem.setMetaDataValue("facility.zip", fac.getFacilityZipPostalCode());
			if(fac.getFacilityPhone()!=null)
				mediaItem.setMetaDataValue("facility.phone", fac.getFacilityPhone());
			if(fac.getFacilityFax()!=null)
				mediaItem.setMetaDataValue("facility.fax", fac.getFacilityFax());
			if(fac.getFacilityWebSite()!=null)
				mediaItem.setMetaDataValue("facility.website", fac.getFacilityWebSite());
			
			//the local computer name is used as the station name
			try
			{
				// Overwrites any station.name taken from the series for every item whose study has
				// a facility.
				mediaItem.setMetaDataValue("station.name",InetAddress.getLocalHost().getHostName());
			}
			catch (UnknownHostException e)
			{
				// A failed host lookup is only logged, so the series station name, if any, remains
				// and the method goes on.
				bug.logMessage(this,"Error getting computer name for DICOM Tag.");
			}
		}
		// The provider comes from the patient, not the study; provider.name.full and provider.id
		// are written without null checks, while the other parts are written only when non-null.
		if(prov!=null)
		{
			if(prov.getProviderFirstName()!=null)
				mediaItem.setMetaDataValue("provider.name.first", prov.getProviderFirstName());
			if(prov.getProviderMiddleName()!=null)
				mediaItem.setMetaDataValue("provider.name.middle", prov.getProviderMiddleName());
			if(prov.getProviderLastName()!=null)
				mediaItem.setMetaDataValue("provider.name.last", prov.getProviderLastName());
			if(prov.getProviderTitle()!=null)
				mediaItem.setMetaDataValue("provider.title", prov.getProviderTitle());
			mediaItem.setMetaDataValue("provider.name.full", TextUtilities.concatinateNamesLFM(prov.getProviderFirstName(),prov.getProviderMiddleName(),prov.getProviderLastName()));
			mediaItem.setMetaDataValue("provider.id", ""+prov.getProviderId());
			String fullAddress = TextUtilities.concatinateAddress(prov.getProviderAddress1(),prov.getProviderAddress2(),prov.getProviderCity(),prov.getProviderStateProvince(),prov.getProviderZipPostalCode());
			mediaItem.setMetaDataValue("provider.address.full",fullAddress);
			if(prov.getProviderAddress1()!=null)
				mediaItem.setMetaDataValue("provider.address1", prov.getProviderAddress1());
			if(prov.getProviderAddress2()!=null)
				mediaItem.setMetaDataValue("provider.address2", prov.getProviderAddress2());
			if(prov.getProviderCity()!=null)
				mediaItem.setMetaDataValue("provider.city", prov.getProviderCity());
			if(prov.getProviderStateProvince()!=null)
				mediaItem.setMetaDataValue("provider.state", prov.getProviderStateProvince());
			if(prov.getProviderZipPostalCode()!=null)
				mediaItem.setMetaDataValue("provider.zip", prov.getProviderZipPostalCode());
			if(prov.getProviderPhone()!=null)
				mediaItem.setMetaDataValue("provider.phone", prov.getProviderPhone());
			if(prov.getProviderEmail()!=null)
				mediaItem.setMetaDataValue("provider.email", prov.getProviderEmail());
		}
		// Owner values follow the provider pattern: single parts only when non-null, full name and
		// full address always.
		if(own!=null)
		{
			if(own.getOwnerFirstName()!=null)
				mediaItem.setMetaDataValue("owner.name.first", own.getOwnerFirstName());
			if(own.getOwnerMiddleName()!=null)
				mediaItem.setMetaDataValue("owner.name.middle", own.getOwnerMiddleName());
			if(own.getOwnerLastName()!=null)
				mediaItem.setMetaDataValue("owner.name.last", own.getOwnerLastName());
			mediaItem.setMetaDataValue("owner.name.full", TextUtilities.concatinateNamesLFM(own.getOwnerFirstName(),own.getOwnerMiddleName(),own.getOwnerLastName()));
			String fullAddress = TextUtilities.concatinateAddress(own.getOwnerAddress1(),own.getOwnerAddress2(),own.getOwnerCity(),own.getOwnerStateProvince(),own.getOwnerZipPostalCode());
			mediaItem.setMetaDataValue("owner.address.full",fullAddress);
			if(own.getOwnerAddress1()!=null)
				mediaItem.setMetaDataValue("owner.address1", own.getOwnerAddress1());
			if(own.getOwnerAddress2()!=null)
				mediaItem.setMetaDataValue("owner.address2", own.getOwnerAddress2());
			if(own.getOwnerCity()!=null)
				mediaItem.setMetaDataValue("owner.city", own.getOwnerCity());
			if(own.getOwnerStateProvince()!=null)
				mediaItem.setMetaDataValue("owner.state", own.getOwnerStateProvince());
			if(own.getOwnerZipPostalCode()!=null)
				mediaItem.setMetaDataValue("owner.zip", own.getOwnerZipPostalCode());
			if(own.getOwnerDayPhone()!=null)
				mediaItem.setMetaDataValue("owner.phone.day", own.getOwnerDayPhone());
			if(own.getOwnerEveningPhone()!=null)
				mediaItem.setMetaDataValue("owner.phone.evening", own.getOwnerEveningPhone());
			if(own.getOwnerMobilePhone()!=null)
				mediaItem.setMetaDataValue("owner.phone.mobile", own.getOwnerMobilePhone());
			// Three lines of localized label, colon and number, with a missing number rendered as
			// empty; an owner with only a day phone gets a filled first line and two lines ending
			// after ": ".
			String allPhones = metaDataService.getMetaDataKey("owner.phone.day").getLocalizedLabel()+": "+TextUtilities.convertNullToEmptyString(own.getOwnerDayPhone())+"\n";
			allPhones+=metaDataService.getMetaDataKey("owner.phone.evening").getLocalizedLabel()+": "+TextUtilities.convertNullToEmptyString(own.getOwnerEveningPhone())+"\n";
			allPhones+=metaDataService.getMetaDataKey("owner.phone.mobile").getLocalizedLabel()+": "+TextUtilities.convertNullToEmptyString(own.getOwnerMobilePhone());
			mediaItem.setMetaDataValue("owner.phone.all", allPhones);
			if(own.getOwnerEmail()!=null)
				mediaItem.setMetaDataValue("owner.email", own.getOwnerEmail());
			if(own.getOwnerInsurance()!=null)
				mediaItem.setMetaDataValue("owner.insurance", own.getOwnerInsurance());
			if(own.getOwnerComments()!=null)
				mediaItem.setMetaDataValue("owner.comments", own.getOwnerComments());
			if(own.getOwnerResponsiblePersonRole()!=null)
				mediaItem.setMetaDataValue("owner.role", own.getOwnerResponsiblePersonRole());
			// The responsible organization is written only in veterinary format.
			if(formatService.isVetFormat())
			{
				if(own.getOwnerResponsibleOrganization()!=null)
					mediaItem.setMetaDataValue("owner.organization", own.getOwnerResponsibleOrganization());
			}
		}
		if(pat!=null)
		{
			if(pat.getPatientFirstName()!=null)
				mediaItem.setMetaDataValue("patient.name.first", pat.getPatientFirstName());
			if(pat.getPatientMiddleName()!=null)
				mediaItem.setMetaDataValue("patient.name.middle", pat.getPatientMiddleName());
			if(pat.getPatientLastName()!=null)
				mediaItem.setMetaDataValue("patient.name.last", pat.getPatientLastName());
			// patient.uid is the database row id, while patient.id is the stored patient
			// identifier and is skipped when null.
			mediaItem.setMetaDataValue("patient.name.full", TextUtilities.concatinateNamesLFM(pat.getPatientFirstName(),pat.getPatientMiddleName(),pat.getPatientLastName()));
			mediaItem.setMetaDataValue("patient.uid", ""+pat.getId());
			if(pat.getPatientId()!=null)
				mediaItem.setMetaDataValue("patient.id", pat.getPatientId());
			if(pat.getPatientGender()!=null)
				mediaItem.setMetaDataValue("patient.gender", pat.getPatientGender());
			// The date of birth is written both as a LONG date and as its raw epoch value.
			if(pat.getPatientDOB()!=null)
			{
				mediaItem.setMetaDataValue("patient.dob", df.format(new Date(pat.getPatientDOB())));
				mediaItem.setMetaDataValue("patient.dob.epoc", pat.getPatientDOB()+"");
			}
			if(pat.getPatientWeight()!=null)
				mediaItem.setMetaDataValue("patient.weight", ""+pat.getPatientWeight());
			if(pat.getPatientHeight()!=null)
				mediaItem.setMetaDataValue("patient.height", ""+pat.getPatientHeight());
			if(pat.getPatientComments()!=null)
				mediaItem.setMetaDataValue("patient.comments", pat.getPatientComments());
			if(pat.getPatientIssuerOfPatientId()!=null)
				mediaItem.setMetaDataValue("patient.id.issuer", pat.getPatientIssuerOfPatientId());
			if(pat.getPatientTypeOfPatientId()!=null)
				mediaItem.setMetaDataValue("patient.id.type", pat.getPatientTypeOfPatientId());
			if(pat.getPatientReferringPhysicianName()!=null)
				mediaItem.setMetaDataValue("patient.referring.physician", pat.getPatientReferringPhysicianName());
			// Veterinary format is checked first, so dental fields are written only when it is
			// false; when neither format applies no software.version is written at all.
			if(formatService.isVetFormat())
			{
				mediaItem.setMetaDataValue("software.version", formatService.getVetVersion());
				// Species and breed codes are written as stored, and the description found through
				// the list service is added only when findKey returns non-null.
				if(pat.getPatientSpeciesId()!=null) 
				{
					mediaItem.setMetaDataValue("patient.species.code", pat.getPatientSpeciesId());//this needs to resolve to a localized string for display
					String description = listService.findKey("species",pat.getPatientSpeciesId());
					if(description!=null)
					{
						mediaItem.setMetaDataValue("patient.species.description",description);
					}
				}
				if(pat.getPatientBreedId()!=null) 
				{
					mediaItem.setMetaDataValue("patient.breed.code", pat.getPatientBreedId());
					String description = listService.findKey("breed",pat.getPatientBreedId());
					if(description!=null)
					{
						mediaItem.setMetaDataValue("patient.breed.description",description);
					}
				}
				if(pat.getPatientBreedRegistrationNumber()!=null) 
					mediaItem.setMetaDataValue("patient.breed.registration.number", pat.getPatientBreedRegistrationNumber());
				if(pat.getPatientBreedRegistryValue()!=null)
					mediaItem.setMetaDataValue("patient.breed.registry.code", pat.getPatientBreedRegistryValue());
				if(pat.getPatientGenderNeutered()!=null)
					mediaItem.setMetaDataValue("patient.gender.neutered", pat.getPatientGenderNeutered());
				if(pat.getPatientColor()!=null) 
					mediaItem.setMetaDataValue("patient.color", pat.getPatientColor());
				if(pat.getPatientRFIDTag()!=null)
					mediaItem.setMetaDataValue("patient.rfid", pat.getPatientRFIDTag());
			}
			else if(formatService.isDentalFormat())
			{
				// The relationship is written only when present, while the dental software version
				// is written on every dental call.
				if(pat.getPatientRelationship()!=null)
					mediaItem.setMetaDataValue("patient.relationship", pat.getPatientRelationship());
				mediaItem.setMetaDataValue("software.version", formatService.getDentalVersion());
			}
		}
	}
}
