/*
 * Stores, finds and lists patients and owners through ORM contexts taken from the orm module, and
 * registers the owner, patient, provider and facility entity classes. initialize must run before
 * anything else, because it fills the service fields and the resource bundle that every other
 * method reads. Most public methods open their own context and run one EntityManager call or JPQL
 * query. They close the context with true once the work is done and with false on the failure
 * paths they catch. Query rows come back as Object arrays and are turned into PatientListDTO or
 * OwnerListDTO name-and-id entries. Patients are soft-deleted through a flag, and
 * retrieveSearchResultEntry, which runs inside the caller's context, notifies registered listeners
 * once its row is filled.
 */
package com.renreria.lisa.modules.data.patient;

import com.renreria.lisa.core.Application;
import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.core.modulemanager.Module;
import com.renreria.lisa.core.modulemanager.ModuleManager;
import com.renreria.lisa.modules.data.facility.FacilityEntity;
import com.renreria.lisa.modules.data.facility.ProviderEntity;
import com.renreria.lisa.modules.database.orm.EntityRegistrationWrapper;
import com.renreria.lisa.modules.database.orm.OrmContext;
import com.renreria.lisa.modules.database.orm.OrmException;
import com.renreria.lisa.modules.database.orm.OrmService;
import com.renreria.lisa.modules.debugger.DebuggerService;
import com.renreria.lisa.modules.format.FormatService;
import com.renreria.lisa.modules.i18n.I18NService;
import com.renreria.lisa.utils.TextUtilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceException;
import javax.persistence.Query;

/**
 * Data access module for patients and owners.
 */
public class PatientDAOModule extends Module implements PatientDAO {
  /**
   * Selects owners whether or not they are deleted. Row layout is [0] id, [1] last, [2] first, [3]
   * middle; callers pass 2, 3 and 1 to the name helper. Sorting is on the uppercased last and
   * first names joined with no separator, so "Lian, Bo" (LIANBO) comes before "Li, Ann" (LIANN).
   */
  private static final String QUERY_SELECT_ALL_OWNERS = "select o.id,o.ownerLastName,o.ownerFirstName,o.ownerMiddleName "
      + "from OwnerEntity as o order by upper(concat(o.ownerLastName,o.ownerFirstName)) ";

  /**
   * Same columns and order as the full owner query, but only owners whose deleted flag is false,
   * so an owner whose flag is null is left out.
   */
  private static final String QUERY_SELECT_ALL_UNDELETED_OWNERS = "select o.id,o.ownerLastName,o.ownerFirstName,o.ownerMiddleName from OwnerEntity as o where o.deleted=false order by upper(concat(o.ownerLastName,o.ownerFirstName)) ";

  /**
   * Bulk JPQL update run by checkOwners, which sets deleted to false on the owners its where
   * clause matches; it changes rows in the database, not entities already loaded.
   */
  private static final String UPDATE_ALL_OWNERS = "update OwnerEntity set deleted = false where deleted = null";

  /**
   * The only patient list query with a fifth column, patientDOB at index 4, which
   * retrieveAllPatients casts to Long for the three-argument PatientListDTO.
   */
  private static final String QUERY_SELECT_ALL_PATIENTS = "select p.id,p.patientLastName,p.patientFirstName,p.patientMiddleName,p.patientDOB "
      + "from PatientEntity as p where p.deleted=false order by upper(concat(p.patientLastName,p.patientFirstName)) ";

  /**
   * The only list that keeps rows with deleted=true, which are the patients soft-deleted by
   * deletePatient.
   */
  private static final String QUERY_SELECT_ALL_DELETED_PATIENTS = "select p.id,p.patientLastName,p.patientFirstName,p.patientMiddleName "
      + "from PatientEntity as p where p.deleted=true order by upper(concat(p.patientLastName,p.patientFirstName)) ";

  /**
   * Undeleted patients whose statPatient flag is true, with the same four columns and name order
   * as the other list queries.
   */
  private static final String QUERY_SELECT_ALL_STAT_PATIENTS = "select p.id,p.patientLastName,p.patientFirstName,p.patientMiddleName "
      + "from PatientEntity as p where p.deleted=false and p.statPatient=true order by upper(concat(p.patientLastName,p.patientFirstName)) ";

  /**
   * Undeleted patients whose flagged flag is true; createPatient starts every new patient with
   * flagged false.
   */
  private static final String QUERY_SELECT_ALL_FLAGGED_PATIENTS = "select p.id,p.patientLastName,p.patientFirstName,p.patientMiddleName "
      + "from PatientEntity as p where p.deleted=false and p.flagged=true order by upper(concat(p.patientLastName,p.patientFirstName)) ";

  /**
   * Joins each patient to its studies and filters on the study's updateTimestamp, not the
   * patient's. distinct keeps a patient with three matching studies to one row instead of three.
   */
  private static final String QUERY_SELECT_ALL_PATIENTS_BY_DATE_RANGE = "select distinct p.id,p.patientLastName,p.patientFirstName,p.patientMiddleName "
      + "from PatientEntity as p, in(p.studies) s where p.deleted=false and s.updateTimestamp between :start and :end order by upper(concat(p.patientLastName,p.patientFirstName)) ";

  /**
   * Same range test as the study query, but on the patient's own updateTimestamp, the value that
   * touchPatient sets.
   */
  private static final String QUERY_SELECT_ALL_PATIENTS_BY_TIMESTAMP = "select distinct p.id,p.patientLastName,p.patientFirstName,p.patientMiddleName "
      + "from PatientEntity as p where p.deleted=false and p.updateTimestamp between :start and :end order by upper(concat(p.patientLastName,p.patientFirstName)) ";

  /**
   * Aggregate query, so it yields a single value, the highest patient updateTimestamp;
   * getMaxTimestamp returns it.
   */
  private static final String QUERY_SELECT_MAX_PATIENT_TIMESTAMP = "select max(p.updateTimestamp) from PatientEntity as p where p.updateTimestamp <> null";

  /**
   * Filters through the provider association's id, so the parameter is the provider entity id, not
   * a name.
   */
  private static final String QUERY_SELECT_ALL_PATIENTS_BY_PROVIDER = "select p.id,p.patientLastName,p.patientFirstName,p.patientMiddleName "
      + "from PatientEntity as p where p.deleted=false and p.provider.id = :providerid order by upper(concat(p.patientLastName,p.patientFirstName)) ";

  /**
   * Exact, case-sensitive equality on the breed id string; no wildcards are added by the caller.
   */
  private static final String QUERY_SELECT_ALL_PATIENTS_BY_BREED = "select p.id,p.patientLastName,p.patientFirstName,p.patientMiddleName "
      + "from PatientEntity as p where p.deleted=false and p.patientBreedId = :breedid order by upper(concat(p.patientLastName,p.patientFirstName)) ";

  /**
   * Used with a pattern that the caller wraps in % signs, so it is a substring match on the
   * patientId text.
   */
  private static final String QUERY_SELECT_ALL_PATIENTS_BY_ID = "select p.id,p.patientLastName,p.patientFirstName,p.patientMiddleName "
      + "from PatientEntity as p where p.deleted=false and p.patientId like :searchtext order by upper(concat(p.patientLastName,p.patientFirstName)) ";

  /**
   * Exact equality on patientId, unlike the LIKE query above.
   */
  private static final String QUERY_SELECT_ALL_PATIENTS_WITH_ID = "select p.id,p.patientLastName,p.patientFirstName,p.patientMiddleName "
      + "from PatientEntity as p where p.deleted=false and p.patientId = :searchtext order by upper(concat(p.patientLastName,p.patientFirstName)) ";

  /**
   * No order by clause; retrievePatientEntityID keeps the id of the last row returned.
   */
  private static final String QUERY_SELECT_PATIENT_BY_ID = "select p.id,p.patientLastName,p.patientFirstName,p.patientMiddleName "
      + "from PatientEntity as p where p.deleted=false and p.patientId= :searchtext ";

  /**
   * Both columns are lowercased here and the callers lowercase their patterns, so the match
   * ignores case. A patient must match the first-name pattern and the last-name pattern.
   */
  private static final String QUERY_SELECT_ALL_PATIENTS_BY_FIRST_LAST = "select p.id,p.patientLastName,p.patientFirstName,p.patientMiddleName "
      + "from PatientEntity as p where p.deleted=false and (lower(p.patientFirstName) like :first) and "
      + "(lower(p.patientLastName) like :last) order by upper(concat(p.patientLastName,p.patientFirstName)) ";

  // "55555" is replaced by the generated where clause.
  private static final String QUERY_SELECT_ALL_PATIENTS_BY_NAME = "select p.id,p.patientLastName,p.patientFirstName,p.patientMiddleName "
      + "from PatientEntity as p "
      + "where p.deleted=false and "
      + "(55555) "
      + "order by upper(concat(p.patientLastName,p.patientFirstName)) ";

  /**
   * Inner join with no distinct, so a patient appears once per matching owner. Two owners both
   * named Smith give the same patient twice for the last name "smith".
   */
  private static final String QUERY_SELECT_ALL_PATIENTS_BY_OWNER_FIRST_LAST = "select p.id,p.patientLastName,p.patientFirstName,p.patientMiddleName "
      + "from PatientEntity as p inner join p.owners as o where p.deleted=false and (lower(o.ownerFirstName) like :first) and (lower(o.ownerLastName) like :last) order by upper(concat(p.patientLastName,p.patientFirstName)) ";

  // "55555" is replaced by the generated where clause.
  private static final String QUERY_SELECT_ALL_PATIENTS_BY_OWNER_NAME = "select p.id,p.patientLastName,p.patientFirstName,p.patientMiddleName "
      + "from PatientEntity as p "
      + "inner join p.owners as o "
      + "where p.deleted=false and "
      + "(55555) "
      + "order by upper(concat(p.patientLastName,p.patientFirstName)) ";

  /**
   * Column order is id, first, middle, last, unlike the other list queries; the caller reads
   * indexes 1, 2, 3 to match. Only the series deleted flag is tested, so soft-deleted patients can
   * still appear.
   */
  private static final String QUERY_SELECT_ALL_PATIENTS_BY_SERIES_COMMENT = "select distinct p.id,p.patientFirstName,p.patientMiddleName,p.patientLastName "
      + "from PatientEntity as p inner join p.studies as s inner join s.series as i where (i.deleted=false) and (lower(i.comment) like :stext) "
      + "order by upper(concat(p.patientLastName,p.patientFirstName)) ";

  /**
   * Substring match on the lowercased toothNumbers column of undeleted series; distinct collapses
   * a patient with several matching series to one row.
   */
  private static final String QUERY_SELECT_ALL_PATIENTS_BY_TOOTH_NUMBER = "select distinct p.id,p.patientLastName,p.patientFirstName,p.patientMiddleName "
      + "from PatientEntity as p inner join p.studies as s inner join s.series as i where (i.deleted=false) and (lower(i.toothNumbers) like :number) "
      + "order by upper(concat(p.patientLastName,p.patientFirstName)) ";

  /**
   * Logging service, set in initialize; checkOwners and the word-based name searches log through
   * it.
   */
  private DebuggerService bug;

  /**
   * Source of every ORM context, of new entity ids from getUID and of the epoch timestamp used by
   * touchPatient.
   */
  private OrmService ormService;

  /**
   * Read only by createOwner, to choose the owner's responsible-person role.
   */
  private FormatService formatService;

  private I18NService i18n;

  /**
   * Localized texts for the default first, middle and last names used by updateOwner and
   * updatePatient; null until initialize has run.
   */
  private ResourceBundle myBundle = null;

  /**
   * Listeners for retrieveSearchResultEntry; the list is created on the first registration, so
   * null means none are registered.
   */
  private transient ArrayList<PatientDAOListener> patientDAOListenerList;

  /**
   * Returns list of dependencies.
   *
   * @return list of required modules
   */
  @Override
  public List<String> moduleDependencies() {
    // These names must match the keys that initialize passes to getModule.
    return Arrays.asList("debugger", "orm", "format", "i18n");
  }

  /**
   * Module initialization.
   *
   * @param props configuration properties
   */
  @Override
  public void initialize(final Properties props) throws ApplicationException {
    // Each module is looked up by name and cast to its service interface; a module of another type
    // would fail the cast here.
    final ModuleManager mgr = Application.getUtilities().getModuleManager();
    this.bug = (DebuggerService) mgr.getModule("debugger");
    this.ormService = (OrmService) mgr.getModule("orm");
    this.formatService = (FormatService) mgr.getModule("format");
    this.i18n = (I18NService) mgr.getModule("i18n");
    // The default bundle is registered first, then fetched from the i18n service for the
    // default-name lookups.
    this.i18n.registerDefaultRB(this, "com.renreria.lisa.modules.data.patient.PatientDAOModuleText");
    this.myBundle = this.i18n.getBundle("com.renreria.lisa.modules.data.patient.PatientDAOModuleText");
    bug.logMessage(this, "PatientDAO module initializing...");

    // Register persistent objects.
    ormService.registerEntityClass(new EntityRegistrationWrapper(OwnerEntity.class, this));
    // ProviderEntity is registered with the patient entities because createPatient and the
    // provider query reach providers through the patient.
    ormService.registerEntityClass(new EntityRegistrationWrapper(PatientEntity.class, this));
    ormService.registerEntityClass(new EntityRegistrationWrapper(ProviderEntity.class, this));
    ormService.registerEntityClass(new EntityRegistrationWrapper(FacilityEntity.class, this));

  }

  /**
   * Checks and fixes owner data.
   */
  @Override
  public void checkOwners() {
    // Two nested handlers. The inner one passes OrmException to the orm service's handler; the
    // outer one catches ApplicationException from getOrmContext or from that handler and only logs
    // it. So no checked exception reaches callers, and retrieveAllOwners and retrievePatient go on
    // after a failure here.
    try {
      try {
        bug.logMessage(this, "**** XYZ: PatientDAOModule.checkOwners() called...");

        // Opens its own context, so the update is committed independently of any context the
        // caller holds.
        final OrmContext ctx = ormService.getOrmContext("PatientDAOModule.checkOwners");
        final EntityManager em = ctx.getEntityManager();

        // For all owners, set deleted to false where it is null.
        Query query = em.createQuery(UPDATE_ALL_OWNERS);
        try {
          query.executeUpdate();
        } catch (final Exception e) {
          // The failed update is rolled back before the wrapped OrmException goes to the inner
          // handler above.
          ctx.close(false);
          throw new OrmException("Error 247: " + e.getMessage(), e);
        }

        // Committing here makes the corrected flags visible to the query the caller runs next in a
        // fresh context.
        ctx.close(true);
      } catch (final OrmException oe) {
        bug.logMessage(this, "**** XYZ: PatientDAOModule.checkOwners(): About to handle orm exception: oe=" + oe);
        ormService.handleOrmException(oe);
      }
    } catch (final ApplicationException ae) {
      bug.logMessage(this, "**** XYZ: PatientDAOModule.checkOwners(): application exception squashed: ae.getMessage(): " + ae.getMessage());
    }
  }

  /**
   * Destroy method implementation.
   */
  @Override
  public void destroy() throws ApplicationException {
  }

  /**
   * Creates a new owner object.
   *
   * @return owner object
   */
  @Override
  public OwnerEntity createOwner() throws ApplicationException, OrmException {
    // The context is opened before the entity is built, and the id comes from the orm service's
    // getUID, not from database generation.
    final OrmContext ctx = ormService.getOrmContext("PatientDAOModule.createOwner");

    final OwnerEntity owner = new OwnerEntity();
    owner.setId(ormService.getUID());
    owner.setDeleted(false);

    // Vet format sets the role to "OWNER" and dental format to the empty string; under any other
    // format the setter is not called and the entity keeps its own default.
    if (formatService.isVetFormat())
    {
      owner.setOwnerResponsiblePersonRole("OWNER");
    } else
    if (formatService.isDentalFormat())
    {
      owner.setOwnerResponsiblePersonRole("");
    }

    final EntityManager em = ctx.getEntityManager();
    // On a persistence failure the context is closed without committing and the error is rewrapped
    // as an OrmException.
    try {
      em.persist(owner);
    } catch (final PersistenceException pe) {
      ctx.close(false);
      throw new OrmException("Error 247: " + pe.getMessage(), pe);
    }

    // The new owner is committed and returned after its context closes; later edits go back
    // through updateOwner, which merges them.
    ctx.close(true);
    return owner;
  }

  /**
   * Updates an owner.
   *
   * @param owner the owner object to be updated
   */
  @Override
  public void updateOwner(final OwnerEntity owner) throws ApplicationException, OrmException {
    // A null owner is rejected before any context is opened.
    if (owner == null) {
      throw new ApplicationException("Error 38: parameter is null.");
    }

    // If all name fields are empty, fill each of them with a default text.
    if ((owner.getOwnerFirstName() == null || owner.getOwnerFirstName().length() == 0) && (owner.getOwnerMiddleName() == null || owner.getOwnerMiddleName().length() == 0) && (owner.getOwnerLastName() == null || owner.getOwnerLastName().length() == 0)) {
      // Defaults apply only when all three names are null or empty. First "" with middle null and
      // last "" gets all three texts, but last "Smith" with the others empty keeps the empty first
      // and middle names.
      owner.setOwnerFirstName(myBundle.getString("First.Name"));
      owner.setOwnerMiddleName(myBundle.getString("Middle.Name"));
      owner.setOwnerLastName(myBundle.getString("Last.Name"));
    }

    final OrmContext ctx = ormService.getOrmContext("PatientDAOModule.updateOwner");

    final EntityManager em = ctx.getEntityManager();
    // merge copies the owner's state onto a managed instance; the argument itself stays unmanaged
    // and the managed copy is not returned.
    em.merge(owner);

    // Committing the context writes the merged state, including any default names set above.
    ctx.close(true);
  }

  /**
   * Deletes an owner. Currently does nothing.
   *
   * @param ownerId ID of the owner to be deleted
   */
  @Override
  public void deleteOwner(final Long ownerId) throws ApplicationException, OrmException {
  }

  /**
   * Retrieves an owner by ID.
   *
   * @param ownerId id of the owner
   * @return owner object
   */
  @Override
  public OwnerEntity retrieveOwner(final Long ownerId) throws ApplicationException, OrmException {
    // Unlike most lookups here, retrieveOwner returns null, not an error, when no owner has this
    // id.
    if (ownerId == null) {
      throw new ApplicationException("Error 38: parameter is null.");
    }

    final OrmContext ctx = ormService.getOrmContext("PatientDAOModule.retrieveOwner");
    final EntityManager em = ctx.getEntityManager();
    OwnerEntity ownerEntity = null;

    try {
      // find returns null for an unknown id; only exceptions from the lookup itself lead to
      // rollback and an OrmException.
      ownerEntity = em.find(OwnerEntity.class, ownerId);
    } catch (final Exception e) {
      ctx.close(false);
      throw new OrmException("Error 247: " + e.getMessage(), e);
    }

    ctx.close(true);
    return ownerEntity;
  }

  /**
   * Returns a list of patients for a given owner.
   *
   * @param ownerId owner id
   * @return list of patients (PatientListDTO objects)
   */
  @Override
  public List<PatientListDTO> retrieveOwnerPatientList(final Long ownerId) throws ApplicationException, OrmException {
    if (ownerId == null) {
      throw new ApplicationException("Error 38: parameter is null.");
    }

    // One context covers both the lookup and the walk over the owner's patients below.
    final OrmContext ctx = ormService.getOrmContext("PatientDAOModule.retrieveOwnerPatientList");
    final EntityManager em = ctx.getEntityManager();
    OwnerEntity ownerEntity = null;

    try {
      ownerEntity = em.find(OwnerEntity.class, ownerId);
    } catch (final Exception e) {
      ctx.close(false);
      throw new OrmException("Error 247: " + e.getMessage(), e);
    }

    // An unknown owner is an error here, unlike retrieveOwner, and the context is closed without
    // committing.
    if (ownerEntity == null) {
      ctx.close(false);
      throw new ApplicationException("Error 39: Unable to find owner to retrieve patient list.");
    }
    final List<PatientListDTO> patientList = new ArrayList<PatientListDTO>();

    // Walks the owner's patient collection while the context is still open. The collection has no
    // deleted filter, so soft-deleted patients are listed too, in the collection's own order.
    for (final PatientEntity e : ownerEntity.getPatients()) {
      // The name helper takes first, middle, last; the list DTO gets only name and entity id, no
      // date of birth.
      final String patientName = TextUtilities.concatinateNamesLFM(e.getPatientFirstName(), e.getPatientMiddleName(), e.getPatientLastName());
      final Long pid = e.getId();
      final PatientListDTO dto = new PatientListDTO(patientName, pid);
      patientList.add(dto);
    }
    ctx.close(true);
    return patientList;
  }

  /**
   * Returns the owner object by name.
   *
   * @param name name of the owner
   * @return owner object
   */
  @Override
  public List<OwnerEntity> retrieveOwnerByName(final String name) throws ApplicationException, OrmException {
    // Stub, always returns null.
    return null;
  }

  /**
   * Returns the entire list of owners.
   *
   * @return list of owners (OwnerListDTO objects)
   */
  @Override
  public List<OwnerListDTO> retrieveAllOwners() throws ApplicationException, OrmException {
    // Runs checkOwners in its own context first, so flags fixed there are already committed; any
    // failure there is logged inside checkOwners and listing still goes ahead.
    checkOwners();
    final OrmContext ctx = ormService.getOrmContext("PatientDAOModule.retrieveAllOwners");
    final EntityManager em = ctx.getEntityManager();
    final Query query = em.createQuery(QUERY_SELECT_ALL_OWNERS);
    final List<Object[]> rs;
    try {
      rs = query.getResultList();
    } catch (final Exception e) {
      ctx.close(false);
      throw new OrmException("Error 247: " + e.getMessage(), e);
    }
    // Each row is [id, last, first, middle] as laid out by the owner query.
    final Iterator<Object[]> it = rs.iterator();
    final List<OwnerListDTO> ownerList = new ArrayList<OwnerListDTO>();

    while (it.hasNext()) {
      final Object[] thisArray = it.next();
      // For a row [7, "Smith", "Ann", "B"] the helper receives "Ann", "B", "Smith" and the DTO
      // gets id 7.
      final String ownerName = TextUtilities.concatinateNamesLFM((String) thisArray[2], (String) thisArray[3], (String) thisArray[1]);
      final Long ownerId = (Long) thisArray[0];
      final OwnerListDTO dto = new OwnerListDTO(ownerName, ownerId);
      ownerList.add(dto);
    }
    ctx.close(true);
    return ownerList;
  }

  /**
   * Same steps as retrieveAllOwners but with the undeleted-only query. The checkOwners call before
   * it matters here, since owners whose flag is still null do not match deleted=false.
   */
  @Override
  public List<OwnerListDTO> retrieveAllUndeletedOwners() throws ApplicationException, OrmException {
    checkOwners();
    final OrmContext ctx = ormService.getOrmContext("PatientDAOModule.retrieveAllUndeletedOwners");
    final EntityManager em = ctx.getEntityManager();
    final Query query = em.createQuery(QUERY_SELECT_ALL_UNDELETED_OWNERS);
    final List<Object[]> rs;
    try {
      rs = query.getResultList();
    } catch (final Exception e) {
      ctx.close(false);
      throw new OrmException("Error 247: " + e.getMessage(), e);
    }
    final Iterator<Object[]> it = rs.iterator();
    final List<OwnerListDTO> ownerList = new ArrayList<OwnerListDTO>();

    while (it.hasNext()) {
      final Object[] thisArray = it.next();
      final String ownerName = TextUtilities.concatinateNamesLFM((String) thisArray[2], (String) thisArray[3], (String) thisArray[1]);
      final Long ownerId = (Long) thisArray[0];
      final OwnerListDTO dto = new OwnerListDTO(ownerName, ownerId);
      ownerList.add(dto);
    }
    ctx.close(true);
    return ownerList;
  }

  // Patient Methods

  /**
   * Creates a new patient object.
   *
   * @param ownid      id of the owner of the patient, may be null
   * @param providerId id of the provider of the patient
   * @return patient object
   */
  @Override
  public PatientEntity createPatient(final Long ownid, final Long providerId) throws ApplicationException, OrmException {
    // The provider is required but the owner is optional; a null ownid creates a patient with no
    // owner.
    if (providerId == null) {
      throw new ApplicationException("Error 38: providerID parameter is null.");
    }

    final OrmContext ctx = ormService.getOrmContext("PatientDAOModule.createPatient");
    final EntityManager em = ctx.getEntityManager();
    OwnerEntity owner = null;
    // A non-null owner id that matches nothing fails with Error 39 instead of creating an
    // ownerless patient.
    if (ownid != null) {
      try {
        owner = em.find(OwnerEntity.class, ownid);
      } catch (final Exception e) {
        ctx.close(false);
        throw new OrmException("Error 247: " + e.getMessage(), e);
      }
      if (owner == null) {
        ctx.close(false);
        throw new ApplicationException("Error 39: Could not find owner entity for new patient, id = " + ownid);
      }
    }
    // The provider must exist as well; the lookup runs in the same context as the owner lookup.
    ProviderEntity provider = null;
    try {
      provider = em.find(ProviderEntity.class, providerId);
    } catch (final Exception e) {
      ctx.close(false);
      throw new OrmException("Error 247: " + e.getMessage(), e);
    }
    if (provider == null) {
      ctx.close(false);
      throw new ApplicationException("Error 39: Specified provider not found in createPatient method.");
    }

    // New patients start undeleted and unflagged, with an id from the orm service's getUID.
    final PatientEntity pE = new PatientEntity();
    pE.setId(ormService.getUID());
    pE.setDeleted(false);
    pE.setFlagged(false);

    // The visible patientId defaults to the entity id as text, for example id 1024 gives "1024".
    // It must come after setId, because it reads getId.
    pE.setPatientId(pE.getId().toString());

    // Only the patient's side of the link is set here; the owner's patient collection is not
    // touched in memory, unlike updatePatientAddOwner.
    if (owner != null) {
      pE.getOwners().add(owner);
    }
    pE.setProvider(provider);
    // persist is not wrapped, so its exception propagates directly instead of through the
    // close(false) path.
    em.persist(pE);
    ctx.close(true);

    return pE;
  }

  /**
   * Retrieves patients by name.
   *
   * @param name name of the patient
   * @return list of patient object
   */
  @Override
  public List<PatientEntity> retrievePatientByName(final String name) throws ApplicationException, OrmException {
    // Stub, always returns null.
    return null;
  }

  /**
   * Deletes a patient.
   *
   * @param patientId ID of the patient to be deleted
   */
  @Override
  public void deletePatient(final Long patientId) throws ApplicationException, OrmException {
    // A null id is rejected before a context is opened.
    if (patientId == null) {
      throw new ApplicationException("Error 38: parameter is null.");
    }
    final OrmContext ctx = ormService.getOrmContext("PatientDAOModule.deletePatient");
    final EntityManager em = ctx.getEntityManager();
    PatientEntity pE = null;

    try {
      // find returns null for an unknown id, which is reported below as Error 39.
      pE = em.find(PatientEntity.class, patientId);
    } catch (final Exception e) {
      ctx.close(false);
      throw new OrmException("Error 247: " + e.getMessage(), e);
    }

    if (pE == null) {
      ctx.close(false);
      throw new ApplicationException("Error 39: could not find patient.");
    }
    // Soft delete: only the flag changes on the managed entity, and it is written when the context
    // commits. Owner links and studies are untouched, and deleting an already deleted patient just
    // sets true again.
    pE.setDeleted(true);
    ctx.close(true);
  }

  /**
   * Updates a patient.
   *
   * @param patient the patient object to be updated
   */
  @Override
  public void updatePatient(final PatientEntity patient) throws ApplicationException, OrmException {
    // A null patient is rejected before a context is opened.
    if (patient == null) {
      throw new ApplicationException("Error 38: Parameter is null.");
    }

    // If all name fields are empty, fill each of them with a default text.
    if ((patient.getPatientFirstName() == null || patient.getPatientFirstName().length() == 0) && (patient.getPatientMiddleName() == null || patient.getPatientMiddleName().length() == 0) && (patient.getPatientLastName() == null || patient.getPatientLastName().length() == 0)) {
      // Same rule as updateOwner: defaults are set only when first, middle and last are all null
      // or empty.
      patient.setPatientFirstName(myBundle.getString("First.Name"));
      patient.setPatientMiddleName(myBundle.getString("Middle.Name"));
      patient.setPatientLastName(myBundle.getString("Last.Name"));
    }

    final OrmContext ctx = ormService.getOrmContext("PatientDAOModule.updatePatient");
    final EntityManager em = ctx.getEntityManager();

    // As with owners, merge updates a managed copy, and the commit on close writes it.
    em.merge(patient);
    ctx.close(true);
  }

  /**
   * Retrieves and returns a patient.
   *
   * @param patientId id of the patient
   * @return patient object
   */
  @Override
  public PatientEntity retrievePatient(Long patientId) throws ApplicationException, OrmException {
    // Returns null for an unknown id; nothing is thrown for a missing patient.
    if (patientId == null) {
      throw new ApplicationException("Error 38: parameter is null.");
    }

    final OrmContext ctx = ormService.getOrmContext("PatientDAOModule.retrievePatient");
    final EntityManager em = ctx.getEntityManager();
    PatientEntity patientE = null;

    try {
      patientE = em.find(PatientEntity.class, patientId);
    } catch (final Exception e) {
      // Fix the owners and then try again.
      checkOwners();
      try {
        // The retry uses the same context after checkOwners has committed in its own context. If
        // it fails again, the message comes from the first exception and the cause is the second.
        patientE = em.find(PatientEntity.class, patientId);
      } catch (Exception e2) {
        ctx.close(false);
        throw new OrmException("Error 247: " + e.getMessage(), e2);
      }
    }

    ctx.close(true);
    return patientE;
  }

  /**
   * Retrieves and returns a patient within the given context.
   *
   * @param patientId id of the patient
   * @param ctx       ORM context to use
   * @return patient object
   */
  @Override
  public PatientEntity retrievePatient(Long patientId, OrmContext ctx) throws ApplicationException, OrmException {
    // The caller owns this context: it is not closed here, even on failure, so the caller decides
    // whether to commit or roll back.
    if (patientId == null || ctx == null) {
      throw new ApplicationException("Error 38: parameter is null.");
    }

    final EntityManager em = ctx.getEntityManager();
    PatientEntity patientE = null;

    try {
      patientE = em.find(PatientEntity.class, patientId);
    } catch (final Exception e) {
      throw new OrmException("Error 247: " + e.getMessage(), e);
    }

    return patientE;
  }

  /**
   * Retrieves the entity id of the patient with the given patient ID number.
   *
   * @param patientID patient ID number
   * @return entity id, or null if not found
   */
  @Override
  public Long retrievePatientEntityID(final String patientID) throws ApplicationException, OrmException {
    if (patientID == null) {
      throw new ApplicationException("Error 38: parameter is null.");
    }
    // Looks up the internal entity id from the user-visible patientId string.
    final OrmContext ctx = ormService.getOrmContext("PatientDAOModule.retrievePatientEntityID");
    final EntityManager em = ctx.getEntityManager();

    final Query query = em.createQuery(QUERY_SELECT_PATIENT_BY_ID);
    query.setParameter("searchtext", patientID);
    final List<Object[]> rs;
    try {
      rs = query.getResultList();
    } catch (final Exception e) {
      ctx.close(false);
      throw new OrmException("Error 247: " + e.getMessage(), e);
    }

    // Keeps the last row. With no match the result is null; when several undeleted patients share
    // the patientId, one of them is returned, and since the query has no ordering, which one is
    // unspecified.
    final Iterator<Object[]> it = rs.iterator();
    Long theID = null;
    while (it.hasNext()) {
      final Object[] row = it.next();
      theID = (Long) row[0];
    }
    ctx.close(true);
    return theID;
  }

  /**
   * Retrieves the list of owners.
   *
   * @param patientId patient id of the patient
   * @return list of owners (OwnerListDTO objects)
   */
  @Override
  public List<OwnerListDTO> retrievePatientOwnerList(final Long patientId) throws ApplicationException, OrmException {
    if (patientId == null) {
      throw new ApplicationException("Error 38: parameter is null.");
    }

    // Mirror of retrieveOwnerPatientList, going from a patient to its owners.
    final OrmContext ctx = ormService.getOrmContext("PatientDAOModule.retrievePatientOwnerList");
    final EntityManager em = ctx.getEntityManager();
    PatientEntity patient = null;

    try {
      patient = em.find(PatientEntity.class, patientId);
    } catch (final Exception e) {
      ctx.close(false);
      throw new OrmException("Error 247: " + e.getMessage(), e);
    }

    if (patient == null) {
      ctx.close(false);
      throw new ApplicationException("Error 39: Unable to find patient to retrieve owner list.");
    }
    final List<OwnerListDTO> ownerList = new ArrayList<OwnerListDTO>();

    // The owner collection has no deleted filter, so deleted owners are listed as well.
    for (final OwnerEntity e : patient.getOwners()) {
      final String ownerName = TextUtilities.concatinateNamesLFM(e.getOwnerFirstName(), e.getOwnerMiddleName(), e.getOwnerLastName());
      final Long ownerId = e.getId();
      final OwnerListDTO dto = new OwnerListDTO(ownerName, ownerId);
      ownerList.add(dto);
    }
    ctx.close(true);
    return ownerList;
  }

  /**
   * Adds an owner link to the specified patient
   *
   * @param pE      patient object
   * @param ownerId id of the owner
   */
  @Override
  public void updatePatientAddOwner(final PatientEntity pE, final Long ownerId) throws ApplicationException, OrmException {
    // Both arguments are required; pE is the caller's instance, which is later merged rather than
    // looked up again.
    if (ownerId == null || pE == null) {
      throw new ApplicationException("Error 38: parameter is null for updatePatientAddOwner method.");
    }

    // Check if owner is already linked.
    boolean alreadyThere = false;
    // The duplicate check reads the in-memory owner collection of pE before any context is opened.
    // If the id is already there, the method returns without touching the database.
    for (OwnerEntity e : pE.getOwners()) {
      // Compares ids with equals, so every linked owner must have a non-null id.
      if (e.getId().equals(ownerId)) {
        alreadyThere = true;
        break;
      }
    }
    if (alreadyThere) {
      return;
    }

    final OrmContext ctx = ormService.getOrmContext("PatientDAOModule.updatePatientAddOwner");
    final EntityManager em = ctx.getEntityManager();
    OwnerEntity owner = null;
    try {
      owner = em.find(OwnerEntity.class, ownerId);
    } catch (final Exception e) {
      ctx.close(false);
      throw new OrmException("Error 247: " + e.getMessage(), e);
    }
    if (owner == null) {
      ctx.close(false);
      throw new ApplicationException("Error 39: Could not find owner entity, id = " + ownerId);
    }
    // Both sides of the link are updated in memory and merged, so the patient's owners and the
    // owner's patients agree once the context commits.
    pE.getOwners().add(owner);
    em.merge(pE);
    owner.getPatients().add(pE);
    em.merge(owner);
    ctx.close(true);
  }

  /**
   * Removes an owner link from the specified patient
   *
   * @param pE      patient object
   * @param ownerId id of the owner
   */
  @Override
  public void updatePatientRemoveOwner(final PatientEntity pE, final Long ownerId) throws ApplicationException, OrmException {
    // No duplicate or presence shortcut here: the owner is always loaded first, and an unknown id
    // fails with Error 39.
    if (ownerId == null || pE == null) {
      throw new ApplicationException("Error 38: parameter is null for updatePatientRemoveOwner method.");
    }
    final OrmContext ctx = ormService.getOrmContext("PatientDAOModule.updatePatientRemoveOwner");
    final EntityManager em = ctx.getEntityManager();
    OwnerEntity owner = null;
    try {
      owner = em.find(OwnerEntity.class, ownerId);
    } catch (final Exception e) {
      ctx.close(false);
      throw new OrmException("Error 247: " + e.getMessage(), e);
    }
    if (owner == null) {
      ctx.close(false);
      throw new ApplicationException("Error 39: Could not find owner entity, id = " + ownerId);
    }

    // The link must be present in both collections; if either side lacks it, Error 40 is raised
    // and nothing changes.
    if (!pE.getOwners().contains(owner) || !owner.getPatients().contains(pE)) {
      ctx.close(false);
      throw new ApplicationException("Error 40: patient and owner are not related.  Can not remove link.");
    }

    // Both sides are removed before merging, keeping the two collections consistent.
    pE.getOwners().remove(owner);
    owner.getPatients().remove(pE);
    em.merge(pE);
    em.merge(owner);
    ctx.close(true);
  }

  /**
   * Retrieves a list of all patients.
   *
   */
  @Override
  public List<PatientListDTO> retrieveAllPatients() throws ApplicationException, OrmException {
    // Undeleted patients only; these DTOs, unlike the other list DTOs, also carry the date of
    // birth.
    final OrmContext ctx = ormService.getOrmContext("PatientDAOModule.retrieveAllPatients");
    final EntityManager em = ctx.getEntityManager();
    final Query query = em.createQuery(QUERY_SELECT_ALL_PATIENTS);
    final List<Object[]> rs;
    try {
      rs = query.getResultList();
    } catch (final Exception e) {
      ctx.close(false);
      throw new OrmException("Error 247: " + e.getMessage(), e);
    }
    final Iterator<Object[]> it = rs.iterator();
    final List<PatientListDTO> patientList = new ArrayList<PatientListDTO>();
    while (it.hasNext()) {
      final Object[] thisArray = it.next();
      final String patientName = TextUtilities.concatinateNamesLFM((String) thisArray[2], (String) thisArray[3], (String) thisArray[1]);
      final Long pid = (Long) thisArray[0];
      // The date of birth is read as a Long from index 4, which only this query selects.
      final Long patientDOB = (Long) thisArray[4];
      final PatientListDTO dto = new PatientListDTO(patientName, pid, patientDOB);
      patientList.add(dto);
    }
    ctx.close(true);
    return patientList;
  }

  /**
   * Retrieves a list of all deleted patients.
   *
   */
  @Override
  public List<PatientListDTO> retrieveAllDeletedPatients() throws ApplicationException, OrmException {
    // Lists the soft-deleted patients, in the same name order, without date of birth.
    final OrmContext ctx = ormService.getOrmContext("PatientDAOModule.retrieveAllDeletedPatients");
    final EntityManager em = ctx.getEntityManager();
    final Query query = em.createQuery(QUERY_SELECT_ALL_DELETED_PATIENTS);
    final List<Object[]> rs;
    try {
      rs = query.getResultList();
    } catch (final Exception e) {
      ctx.close(false);
      throw new OrmException("Error 247: " + e.getMessage(), e);
    }
    final Iterator<Object[]> it = rs.iterator();
    final List<PatientListDTO> patientList = new ArrayList<PatientListDTO>();
    while (it.hasNext()) {
      final Object[] thisArray = it.next();
      final String patientName = TextUtilities.concatinateNamesLFM((String) thisArray[2], (String) thisArray[3], (String) thisArray[1]);
      final Long pid = (Long) thisArray[0];
      final PatientListDTO dto = new PatientListDTO(patientName, pid);
      patientList.add(dto);
    }
    ctx.close(true);
    return patientList;
  }

  /**
   * Retrieves a list of all stat patients.
   *
   */
  @Override
  public List<PatientListDTO> retrieveAllStatPatients() throws ApplicationException, OrmException {
    // Stat patients, mapped the same way as the deleted list.
    final OrmContext ctx = ormService.getOrmContext("PatientDAOModule.retrieveAllStatPatients");
    final EntityManager em = ctx.getEntityManager();
    final Query query = em.createQuery(QUERY_SELECT_ALL_STAT_PATIENTS);
    final List<Object[]> rs;
    try {
      rs = query.getResultList();
    } catch (final Exception e) {
      ctx.close(false);
      throw new OrmException("Error 247: " + e.getMessage(), e);
    }
    final Iterator<Object[]> it = rs.iterator();
    final List<PatientListDTO> patientList = new ArrayList<PatientListDTO>();
    while (it.hasNext()) {
      final Object[] thisArray = it.next();
      final String patientName = TextUtilities.concatinateNamesLFM((String) thisArray[2], (String) thisArray[3], (String) thisArray[1]);
      final Long pid = (Long) thisArray[0];
      final PatientListDTO dto = new PatientListDTO(patientName, pid);
      patientList.add(dto);
    }
    ctx.close(true);
    return patientList;
  }

  /**
   * Retrieves a list of all flagged patients.
   *
   */
  @Override
  public List<PatientListDTO> retrieveAllFlaggedPatients() throws ApplicationException, OrmException
  {
    // Flagged patients, with the same row mapping as the lists above.
    final OrmContext ctx = ormService.getOrmContext("PatientDAOModule.retrieveAllFlaggedPatients");
    final EntityManager em = ctx.getEntityManager();
    final Query query = em.createQuery(QUERY_SELECT_ALL_FLAGGED_PATIENTS);
    final List<Object[]> rs;
    try {
      rs = query.getResultList();
    } catch (final Exception e) {
      ctx.close(false);
      throw new OrmException("Error 247: " + e.getMessage(), e);
    }
    final Iterator<Object[]> it = rs.iterator();
    final List<PatientListDTO> patientList = new ArrayList<PatientListDTO>();
    while (it.hasNext()) {
      final Object[] thisArray = it.next();
      final String patientName = TextUtilities.concatinateNamesLFM((String) thisArray[2], (String) thisArray[3], (String) thisArray[1]);
      final Long pid = (Long) thisArray[0];
      final PatientListDTO dto = new PatientListDTO(patientName, pid);
      patientList.add(dto);
    }
    ctx.close(true);
    return patientList;
  }

  /**
   * Retrieves a list of all patients with a study whose update timestamp lies in the given range.
   *
   */
  @Override
  public List<PatientListDTO> retrieveAllPatientsByDateRange(final long start, final long end) throws ApplicationException, OrmException {
    // The range is tested against study timestamps, so a patient whose own record changed but has
    // no study in the range is left out.
    final OrmContext ctx = ormService.getOrmContext("PatientDAOModule.retrieveAllPatientsByDateRange");
    final EntityManager em = ctx.getEntityManager();
    final Query query = em.createQuery(QUERY_SELECT_ALL_PATIENTS_BY_DATE_RANGE);
    // between is inclusive: start 100 and end 200 include both 100 and 200.
    query.setParameter("start", new Long(start));
    // The primitive bounds are boxed to Long to match the Long timestamp columns.
    query.setParameter("end", new Long(end));
    final List<Object[]> rs;
    try {
      rs = query.getResultList();
    } catch (final Exception e) {
      ctx.close(false);
      throw new OrmException("Error 247: " + e.getMessage(), e);
    }
    final Iterator<Object[]> it = rs.iterator();
    final List<PatientListDTO> patientList = new ArrayList<PatientListDTO>();
    while (it.hasNext()) {
      final Object[] thisArray = it.next();
      final String patientName = TextUtilities.concatinateNamesLFM((String) thisArray[2], (String) thisArray[3], (String) thisArray[1]);
      final Long pid = (Long) thisArray[0];
      final PatientListDTO dto = new PatientListDTO(patientName, pid);
      patientList.add(dto);
    }
    ctx.close(true);
    return patientList;
  }

  /**
   * Retrieves all patients by tooth number specified
   *
   */
  @Override
  public List<PatientListDTO> retrieveAllPatientsByToothNumber(final String toothNumber) throws ApplicationException, OrmException {
    // Matches anywhere in the toothNumbers text: "1" also matches series with "11" or "21".
    final OrmContext ctx = ormService.getOrmContext("PatientDAOModule.retrieveAllPatientsByToothNumber");
    final EntityManager em = ctx.getEntityManager();
    final Query query = em.createQuery(QUERY_SELECT_ALL_PATIENTS_BY_TOOTH_NUMBER);
    // The argument is used as given, without trimming or lowercasing. A null argument is not
    // rejected and string concatenation turns it into the pattern "%null%".
    query.setParameter("number", "%" + toothNumber + "%");
    final List<Object[]> rs;
    try {
      rs = query.getResultList();
    } catch (final Exception e) {
      ctx.close(false);
      throw new OrmException("Error 247: " + e.getMessage(), e);
    }
    final Iterator<Object[]> it = rs.iterator();
    final List<PatientListDTO> patientList = new ArrayList<PatientListDTO>();
    while (it.hasNext()) {
      final Object[] thisArray = it.next();
      final String patientName = TextUtilities.concatinateNamesLFM((String) thisArray[2], (String) thisArray[3], (String) thisArray[1]);
      final Long pid = (Long) thisArray[0];
      final PatientListDTO dto = new PatientListDTO(patientName, pid);
      patientList.add(dto);
    }
    ctx.close(true);
    return patientList;
  }

  /**
   * Retrieves a list of all patients by provider
   *
   */
  @Override
  public List<PatientListDTO> retrieveAllPatientsByProvider(final Long providerId) throws ApplicationException, OrmException {
    // Without a provider id there is nothing to filter on, so null is rejected.
    if (providerId == null) {
      throw new ApplicationException("Error 38: null parameter.");
    }

    final OrmContext ctx = ormService.getOrmContext("PatientDAOModule.retrieveAllPatientsByProvider");
    final EntityManager em = ctx.getEntityManager();
    final Query query = em.createQuery(QUERY_SELECT_ALL_PATIENTS_BY_PROVIDER);
    query.setParameter("providerid", providerId);
    final List<Object[]> rs;
    try {
      rs = query.getResultList();
    } catch (final Exception e) {
      ctx.close(false);
      throw new OrmException("Error 247: " + e.getMessage(), e);
    }
    final Iterator<Object[]> it = rs.iterator();
    final List<PatientListDTO> patientList = new ArrayList<PatientListDTO>();
    while (it.hasNext()) {
      final Object[] thisArray = it.next();
      final String patientName = TextUtilities.concatinateNamesLFM((String) thisArray[2], (String) thisArray[3], (String) thisArray[1]);
      final Long pid = (Long) thisArray[0];
      final PatientListDTO dto = new PatientListDTO(patientName, pid);
      patientList.add(dto);
    }
    ctx.close(true);
    return patientList;
  }

  /**
   * Retrieves a list of all patients by breed
   *
   */
  @Override
  public List<PatientListDTO> retrieveAllPatientsByBreed(final String breed) throws ApplicationException, OrmException {
    // The breed argument must equal the stored breed id exactly.
    if (breed == null) {
      throw new ApplicationException("Error 38: null parameter.");
    }
    final OrmContext ctx = ormService.getOrmContext("PatientDAOModule.retrieveAllPatientsByBreed");
    final EntityManager em = ctx.getEntityManager();
    final Query query = em.createQuery(QUERY_SELECT_ALL_PATIENTS_BY_BREED);
    query.setParameter("breedid", breed);
    final List<Object[]> rs;
    try {
      rs = query.getResultList();
    } catch (final Exception e) {
      ctx.close(false);
      throw new OrmException("Error 247: " + e.getMessage(), e);
    }
    final Iterator<Object[]> it = rs.iterator();
    final List<PatientListDTO> patientList = new ArrayList<PatientListDTO>();

    while (it.hasNext()) {
      final Object[] row = it.next();
      final String patientName = TextUtilities.concatinateNamesLFM((String) row[2], (String) row[3], (String) row[1]);
      final Long pid = (Long) row[0];
      final PatientListDTO dto = new PatientListDTO(patientName, pid);
      patientList.add(dto);
    }
    ctx.close(true);
    return patientList;
  }

  /**
   * Retrieves a list of all patients that have searchText in their ID.
   *
   */
  @Override
  public List<PatientListDTO> retrieveAllPatientsById(final String searchText) throws ApplicationException, OrmException {
    // Unlike retrieveAllPatientsWithId, a null argument here is an error.
    if (searchText == null) {
      throw new ApplicationException("Error 38: null parameter.");
    }
    // Substring pattern with no lowercasing, so the match is case-sensitive: "12" finds patientIds
    // "1123" and "512".
    final String text = "%" + searchText + "%";
    final OrmContext ctx = ormService.getOrmContext("PatientDAOModule.retrieveAllPatientsById");
    final EntityManager em = ctx.getEntityManager();
    final Query query = em.createQuery(QUERY_SELECT_ALL_PATIENTS_BY_ID);
    query.setParameter("searchtext", text);
    final List<Object[]> rs;
    try {
      rs = query.getResultList();
    } catch (final Exception e) {
      ctx.close(false);
      throw new OrmException("Error 247: " + e.getMessage(), e);
    }
    final Iterator<Object[]> it = rs.iterator();
    final List<PatientListDTO> patientList = new ArrayList<PatientListDTO>();
    while (it.hasNext()) {
      final Object[] row = it.next();
      final String patientName = TextUtilities.concatinateNamesLFM((String) row[2], (String) row[3], (String) row[1]);
      final Long pid = (Long) row[0];
      final PatientListDTO dto = new PatientListDTO(patientName, pid);
      patientList.add(dto);
    }
    ctx.close(true);
    return patientList;
  }

  /**
   * Retrieves a list of all patients whose ID equals searchText.
   *
   */
  @Override
  public List<PatientListDTO> retrieveAllPatientsWithId(final String searchText) throws ApplicationException, OrmException {
    // A null argument returns null rather than an empty list or an exception.
    if (searchText == null) {
      return null;
    }
    final OrmContext ctx = ormService.getOrmContext("PatientDAOModule.retrieveAllPatientsWithId");
    final EntityManager em = ctx.getEntityManager();
    final Query query = em.createQuery(QUERY_SELECT_ALL_PATIENTS_WITH_ID);
    query.setParameter("searchtext", searchText);
    final List<Object[]> rs;
    try {
      rs = query.getResultList();
    } catch (final Exception e) {
      ctx.close(false);
      throw new OrmException("Error 247: " + e.getMessage(), e);
    }
    final Iterator<Object[]> it = rs.iterator();
    final List<PatientListDTO> patientList = new ArrayList<PatientListDTO>();
    while (it.hasNext()) {
      final Object[] row = it.next();
      final String patientName = TextUtilities.concatinateNamesLFM((String) row[2], (String) row[3], (String) row[1]);
      final Long pid = (Long) row[0];
      final PatientListDTO dto = new PatientListDTO(patientName, pid);
      patientList.add(dto);
    }
    ctx.close(true);
    return patientList;
  }

  /**
   * Search by partial match on patient first and last name. Does not handle comma
   * separated mixed-up names.
   *
   * @param pfname patient first name
   * @param plname patient last name
   * @return list of matching patients
   */
  @Override
  public List<PatientListDTO> retrieveAllPatientsByName(final String pfname, final String plname) throws ApplicationException, OrmException {
    // Both names are required; an empty string becomes "%%" and so matches any non-null name.
    if (pfname == null || plname == null) {
      throw new ApplicationException("Error 38: null parameter(s).");
    }
    // Lowercased and then trimmed, so "  Ann " becomes "%ann%", which matches the lowercased
    // first-name column.
    final String fname = "%" + pfname.toLowerCase().trim() + "%";
    final String lname = "%" + plname.toLowerCase().trim() + "%";

    final OrmContext ctx = ormService.getOrmContext("PatientDAOModule.retrieveAllPatientsByName");
    final EntityManager em = ctx.getEntityManager();
    final Query query = em.createQuery(QUERY_SELECT_ALL_PATIENTS_BY_FIRST_LAST);

    query.setParameter("first", fname);
    query.setParameter("last", lname);

    final List<Object[]> rs;
    try {
      rs = query.getResultList();
    } catch (final Exception e) {
      ctx.close(false);
      throw new OrmException("Error 247: " + e.getMessage(), e);
    }
    final Iterator<Object[]> it = rs.iterator();
    final List<PatientListDTO> patientList = new ArrayList<PatientListDTO>();
    while (it.hasNext()) {
      final Object[] row = it.next();
      final String patientName = TextUtilities.concatinateNamesLFM((String) row[2], (String) row[3], (String) row[1]);
      final Long pid = (Long) row[0];
      final PatientListDTO dto = new PatientListDTO(patientName, pid);
      patientList.add(dto);
    }
    ctx.close(true);
    return patientList;
  }

  /**
   * Search by partial match on patient name parts; each word is matched against
   * first and last name. If table/column names containing name parts are changed,
   * this will break.
   *
   * @param words array of name parts
   * @return list of matching patients
   */
  @Override
  public List<PatientListDTO> retrieveAllPatientsByName(final String[] words) throws ApplicationException, OrmException {
    // Every word becomes two OR'ed LIKE tests, one on the first name and one on the last name. A
    // patient matches when any word is found in either name.
    if (words == null) {
      throw new ApplicationException("Error 38: null parameter.");
    }
    // Build the query prior to binding parameters.
    final StringBuffer whereClauseAddition = new StringBuffer();
    // Positional parameters count from 1. The words {"ann","lee"} give "lower(p.patientFirstName)
    // like ?1 or lower(p.patientLastName) like ?2 or lower(p.patientFirstName) like ?3 or
    // lower(p.patientLastName) like ?4".
    int paramCount = 1;
    for (final String s : words) {
      if (whereClauseAddition.length() > 0) {
        whereClauseAddition.append(" or");
      }
      whereClauseAddition.append(" lower(p.patientFirstName) like ?" + paramCount++);
      whereClauseAddition.append(" or lower(p.patientLastName) like ?" + paramCount++);
    }
    bug.logMessage(this, "whereClauseAddition = " + whereClauseAddition.toString());
    // The inserted text holds only fixed column paths and ?n markers, never the words themselves,
    // which are bound as parameters below.
    final String finalQuery = QUERY_SELECT_ALL_PATIENTS_BY_NAME.replaceFirst("55555", whereClauseAddition.toString());
    bug.logMessage(this, "finalQuery = " + finalQuery);

    final OrmContext ctx = ormService.getOrmContext("PatientDAOModule.retrieveAllPatientsByName");
    final EntityManager em = ctx.getEntityManager();
    final Query query = em.createQuery(finalQuery);

    // Binding follows the same order as paramCount above, so word k fills parameters 2k-1 and 2k.
    // A null word fails with a NullPointerException on toLowerCase.
    int i = 1;
    for (final String word : words) {
      final String text = "%" + word.toLowerCase().trim() + "%";
      bug.logMessage(this, "text = " + text);
      query.setParameter(i++, text);
      query.setParameter(i++, text);
    }
    final List<Object[]> rs;
    try {
      rs = query.getResultList();
    } catch (final Exception e) {
      ctx.close(false);
      throw new OrmException("Error 247: " + e.getMessage(), e);
    }
    final Iterator<Object[]> it = rs.iterator();
    final List<PatientListDTO> patientList = new ArrayList<PatientListDTO>();
    while (it.hasNext()) {
      final Object[] row = it.next();
      final String patientName = TextUtilities.concatinateNamesLFM((String) row[2], (String) row[3], (String) row[1]);
      final Long pid = (Long) row[0];
      final PatientListDTO dto = new PatientListDTO(patientName, pid);
      patientList.add(dto);
    }
    ctx.close(true);
    return patientList;
  }

  /**
   * Search by partial match on owner first and last name.
   *
   * @param pfname owner first name
   * @param plname owner last name
   * @return list of matching patients
   */
  @Override
  public List<PatientListDTO> retrieveAllPatientsByOwnerName(final String pfname, final String plname) throws ApplicationException, OrmException {
    // Same input rules as the patient-name search, applied to owner names instead.
    if (pfname == null || plname == null) {
      throw new ApplicationException("Error 38: null parameter(s).");
    }

    // Lowercased and trimmed, to match the lowercased owner-name columns in the query.
    final String fname = "%" + pfname.toLowerCase().trim() + "%";
    final String lname = "%" + plname.toLowerCase().trim() + "%";

    final OrmContext ctx = ormService.getOrmContext("PatientDAOModule.retrieveAllPatientsByOwnerName");
    final EntityManager em = ctx.getEntityManager();
    // The query has no distinct, so a patient can be listed once per matching owner.
    final Query query = em.createQuery(QUERY_SELECT_ALL_PATIENTS_BY_OWNER_FIRST_LAST);
    query.setParameter("first", fname);
    query.setParameter("last", lname);

    final List<Object[]> rs;
    try {
      rs = query.getResultList();
    } catch (final Exception e) {
      ctx.close(false);
      throw new OrmException("Error 247: " + e.getMessage(), e);
    }

    final Iterator<Object[]> it = rs.iterator();
    final List<PatientListDTO> patientList = new ArrayList<PatientListDTO>();
    while (it.hasNext()) {
      final Object[] row = it.next();
      final String patientName = TextUtilities.concatinateNamesLFM((String) row[2], (String) row[3], (String) row[1]);
      final Long pid = (Long) row[0];
      final PatientListDTO dto = new PatientListDTO(patientName, pid);
      patientList.add(dto);
    }
    ctx.close(true);
    return patientList;
  }

  /**
   * Search by partial match on owner name parts; each word is matched against
   * owner first and last name. If table/column names containing name parts are
   * changed, this will break.
   *
   * @param words array of name parts
   * @return list of matching patients
   */
  @Override
  public List<PatientListDTO> retrieveAllPatientsByOwnerName(final String[] words) throws ApplicationException, OrmException {
    // Same clause building as the word-based patient-name search, but on the owner alias o joined
    // through p.owners.
    if (words == null) {
      throw new ApplicationException("Error 38: null parameter.");
    }

    // Build the query prior to binding parameters.
    final StringBuffer whereClauseAddition = new StringBuffer();
    int paramCount = 1;
    for (final String s : words) {
      if (whereClauseAddition.length() > 0) {
        whereClauseAddition.append(" or");
      }
      // Two positional parameters per word, numbered in the order the binding loop below follows.
      whereClauseAddition.append(" lower(o.ownerFirstName) like ?" + paramCount++);
      whereClauseAddition.append(" or lower(o.ownerLastName) like ?" + paramCount++);
    }
    bug.logMessage(this, "whereClauseAddition = " + whereClauseAddition.toString());
    final String finalQuery = QUERY_SELECT_ALL_PATIENTS_BY_OWNER_NAME.replaceFirst("55555", whereClauseAddition.toString());
    bug.logMessage(this, "finalQuery = " + finalQuery);

    final OrmContext ctx = ormService.getOrmContext("PatientDAOModule.retrieveAllPatientsByOwnerName");
    final EntityManager em = ctx.getEntityManager();
    final Query query = em.createQuery(finalQuery);
    // A patient with two owners who both match is listed twice, because this query has no
    // distinct.
    int i = 1;
    for (final String word : words) {
      final String text = "%" + word.toLowerCase().trim() + "%";
      bug.logMessage(this, "text = " + text);
      query.setParameter(i++, text);
      query.setParameter(i++, text);
    }
    final List<Object[]> rs;
    try {
      rs = query.getResultList();
    } catch (final Exception e) {
      ctx.close(false);
      throw new OrmException("Error 247: " + e.getMessage(), e);
    }
    final Iterator<Object[]> it = rs.iterator();
    final List<PatientListDTO> patientList = new ArrayList<PatientListDTO>();
    while (it.hasNext()) {
      final Object[] row = it.next();
      final String patientName = TextUtilities.concatinateNamesLFM((String) row[2], (String) row[3], (String) row[1]);
      final Long pid = (Long) row[0];
      final PatientListDTO dto = new PatientListDTO(patientName, pid);
      patientList.add(dto);
    }
    ctx.close(true);
    return patientList;
  }

  /**
   * Searches the comments of undeleted series across all studies of a patient.
   */
  @Override
  public List<PatientListDTO> retrieveAllPatientsBySeriesComment(final String str) throws ApplicationException, OrmException {
    if (str == null) {
      throw new ApplicationException("Error 38: null parameter.");
    }
    // Lowercased but not trimmed, so leading or trailing spaces stay part of the pattern.
    final String text = "%" + str.toLowerCase() + "%";

    final OrmContext ctx = ormService.getOrmContext("PatientDAOModule.retrieveAllPatientsBySeriesComment");
    final EntityManager em = ctx.getEntityManager();
    final Query query = em.createQuery(QUERY_SELECT_ALL_PATIENTS_BY_SERIES_COMMENT);
    query.setParameter("stext", text);
    final List<Object[]> rs;
    try {
      rs = query.getResultList();
    } catch (final Exception e) {
      ctx.close(false);
      throw new OrmException("Error 247: " + e.getMessage(), e);
    }
    final Iterator<Object[]> it = rs.iterator();
    final List<PatientListDTO> patientList = new ArrayList<PatientListDTO>();

    while (it.hasNext()) {
      // This query selects id, first, middle, last.
      final Object[] row = it.next();
      // Indexes 1, 2, 3 are passed straight through, because this query already selects first,
      // middle, last.
      final String patientName = TextUtilities.concatinateNamesLFM((String) row[1], (String) row[2], (String) row[3]);
      final Long pid = (Long) row[0];
      final PatientListDTO d = new PatientListDTO(patientName, pid);
      patientList.add(d);
    }
    ctx.close(true);
    return patientList;
  }

  /**
   * Runs three queries in the caller's context and never closes it. Neither argument is checked
   * for null before use.
   */
  @Override
  public SearchTableDTO retrieveSearchResultEntry(final Long patientID, final OrmContext ctx) throws ApplicationException, OrmException {

    final SearchTableDTO dto = new SearchTableDTO();

    final EntityManager em = ctx.getEntityManager();

    Query query = null;

    List<Object[]> rs = null;

    Iterator<Object[]> it = null;

    // Navigating p.provider in the select list is an implicit inner join, so a patient without a
    // provider returns no row and ends in Error 39.
    query = em.createQuery("select p.patientId, p.patientSpeciesId, p.patientBreedId, p.patientDOB, p.patientGender, "
        + "p.provider.providerFirstName, p.provider.providerMiddleName, p.provider.providerLastName from PatientEntity as p where p.id = :pid");
    query.setParameter("pid", patientID);
    try {
      rs = query.getResultList();
    } catch (final Exception e) {
      throw new OrmException("Error 247: " + e.getMessage(), e);
    }

    it = rs.iterator();

    if (it.hasNext()) {
      final Object[] r = it.next();
      // Columns are copied in select order; DOB is read as a Long timestamp.
      dto.patientId = (String) r[0];
      dto.speciesId = (String) r[1];
      dto.breedId = (String) r[2];
      dto.DOB = (Long) r[3];
      dto.gender = (String) r[4];
      // The provider name goes through the LFM helper, while owner names below use
      // concatinateNamesFML.
      dto.providerFullName = TextUtilities.concatinateNamesLFM((String) r[5], (String) r[6], (String) r[7]);

      // Owners
      query = em.createQuery("select o.ownerFirstName, o.ownerMiddleName, o.ownerLastName from OwnerEntity as o inner join o.patients as p where p.id = :pid");
      query.setParameter("pid", patientID);
      try {
        rs = query.getResultList();
      } catch (final Exception e) {
        throw new OrmException("Error 247: " + e.getMessage(), e);
      }
      it = rs.iterator();
      // "---" stands for no owners; several owners are joined with "/", for example "A/B".
      String ownersString = "---";
      if (it.hasNext()) {
        Object[] row = it.next();
        ownersString = TextUtilities.concatinateNamesFML((String) row[0], (String) row[1], (String) row[2]);
        while (it.hasNext()) {
          row = it.next();
          ownersString += "/" + TextUtilities.concatinateNamesFML((String) row[0], (String) row[1], (String) row[2]);
        }
      }
      dto.owners = ownersString;

      // Studies
      query = em.createQuery("select s.updateTimestamp from StudyEntity as s where (s.patient.id = :pid and s.deleted=false) or (s.patient.id = :pid and s.deleted=null) order by s.updateTimestamp DESC");
      // Counts studies whose deleted flag is false or null, newest first, because of the
      // descending order.
      query.setParameter("pid", patientID);
      final List<Long> studyDates;
      try {
        studyDates = query.getResultList();
      } catch (final Exception e) {
        throw new OrmException("Error 247: " + e.getMessage(), e);
      }
      final Iterator<Long> studyIt = studyDates.iterator();

      // Counts every timestamp and keeps the first one seen, which is the newest: [300, 200, 100]
      // gives 3 studies and last date 300. With no studies the count is 0 and the date null.
      int numStudies = 0;
      Long lastStudyDate = null;
      while (studyIt.hasNext()) {
        // A null timestamp leaves lastStudyDate null, so the next row's value is taken instead.
        if (lastStudyDate == null) {
          lastStudyDate = studyIt.next();
        } else {
          studyIt.next();
        }
        numStudies++;
      }
      dto.numStudies = numStudies;
      dto.lastStudyDate = lastStudyDate;

      // Listeners run after the DTO is filled and get the same context. An ApplicationException
      // from a listener propagates, and the DTO is then not returned.
      fireRetrieveSearchResultEntryFinished(dto, ctx);

      return dto;
    } else {
      throw new ApplicationException("Error 39: Could not find patient: " + patientID);
    }
  }

  /**
   * Marks a patient as changed by setting its updateTimestamp, which the timestamp query and
   * getMaxTimestamp read.
   */
  @Override
  public void touchPatient(final Long patientId) throws ApplicationException, OrmException {
    if (patientId == null) {
      throw new ApplicationException("Error 44: parameter is null.");
    }

    final OrmContext ctx = ormService.getOrmContext("PatientDAOModule.touchPatient");
    final EntityManager em = ctx.getEntityManager();
    PatientEntity patientE = null;

    try {
      // find returns null for an unknown id, which is reported below with the Error 44 code.
      patientE = em.find(PatientEntity.class, patientId);
    } catch (final Exception e) {
      ctx.close(false);
      throw new OrmException("Error 250: " + e.getMessage(), e);
    }

    if (patientE == null) {
      ctx.close(false);
      throw new ApplicationException("Error 44: Could not find the patient.");
    }

    // The managed entity is changed in place and written when the context commits; no merge is
    // needed.
    patientE.setUpdateTimestamp(ormService.getEpocTimestamp());

    ctx.close(true);
  }

  /**
   * Returns the highest patient updateTimestamp, or null when the query yields no value.
   */
  @Override
  public Long getMaxTimestamp() throws ApplicationException, OrmException {
    final OrmContext ctx = ormService.getOrmContext("PatientDAOModule.getMaxTimestamp");
    final EntityManager em = ctx.getEntityManager();
    final Query query = em.createQuery(QUERY_SELECT_MAX_PATIENT_TIMESTAMP);

    Long maxTimestamp = null;
    final List<Long> rs;
    try {
      rs = query.getResultList();
    } catch (final Exception e) {
      ctx.close(false);
      throw new OrmException("Error 247: " + e.getMessage(), e);
    }
    final Iterator<Long> it = rs.iterator();
    // The aggregate yields a single row, so the loop just takes that value.
    while (it.hasNext()) {
      maxTimestamp = it.next();
    }
    ctx.close(true);
    return maxTimestamp;
  }

  /**
   * Registers a listener.
   *
   * @param listener listener to be registered
   */
  @Override
  public void registerPatientDAOListener(PatientDAOListener listener) {
    // The list is created on the first registration. Duplicates are not checked, so a listener
    // registered twice is notified twice.
    if (patientDAOListenerList == null) {
      patientDAOListenerList = new ArrayList<PatientDAOListener>();
    }
    patientDAOListenerList.add(listener);
  }

  /**
   * Removes a listener.
   *
   * @param listener listener to be removed
   */
  @Override
  public void removePatientDAOListener(PatientDAOListener listener) {
    // ArrayList.remove takes out one occurrence, the first; removing before any registration does
    // nothing.
    if (patientDAOListenerList != null) {
      patientDAOListenerList.remove(listener);
    }
  }

  private void fireRetrieveSearchResultEntryFinished(final SearchTableDTO dto, final OrmContext ctx) throws ApplicationException {
    // With no list or an empty list, notification is skipped without locking.
    if (patientDAOListenerList == null || patientDAOListenerList.isEmpty()) {
      return;
    }
    ArrayList<PatientDAOListener> listeners;
    synchronized (patientDAOListenerList) {
      // Listeners are notified from a copy made under the list's lock, so one that registers or
      // removes listeners during the callback does not change the list being iterated. They are
      // called in registration order.
      listeners = (ArrayList<PatientDAOListener>) patientDAOListenerList.clone();
    }
    for (int i = 0; i < listeners.size(); ++i) {
      (listeners.get(i)).onRetrieveSearchResultEntryFinished(dto, ctx);
    }
  }
}
