/*
 * Runs against the database the program starts, in name order so that a_ sees the fresh defaults
 * and z_ runs last. All tests share one program start and its data, which is why counts are
 * checked against the entries a test made itself. server builds a Derby control object for
 * localhost:1527 with the program's default credentials; it is used to ping the server and to read
 * its runtime info, from which sessions counts open sessions. The final test destroys the ORM and
 * database modules and waits for pings to fail.
 */
package com.renreria.lisa.modules.database;

import static com.renreria.lisa.LisaTestSupport.module;
import static com.renreria.lisa.LisaTestSupport.patient;
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;

import org.apache.derby.drda.NetworkServerControl;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.renreria.lisa.LisaTestSupport;
import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.modules.data.facility.FacilityDAO;
import com.renreria.lisa.modules.data.facility.FacilityListDTO;
import com.renreria.lisa.modules.data.facility.ProviderListDTO;
import com.renreria.lisa.modules.data.hippa.HippaDAO;
import com.renreria.lisa.modules.data.hippa.HippaEntity;
import com.renreria.lisa.modules.data.hippa.HippaListDTO;
import com.renreria.lisa.modules.data.metadata.MetaDataTransferService;
import com.renreria.lisa.modules.data.patient.PatientDAO;
import com.renreria.lisa.modules.data.patient.PatientEntity;
import com.renreria.lisa.modules.data.patient.PatientListDTO;
import com.renreria.lisa.modules.data.report.ReportDAO;
import com.renreria.lisa.modules.data.report.ReportEntity;
import com.renreria.lisa.modules.data.series.SeriesDAO;
import com.renreria.lisa.modules.data.series.SingleImageSeriesEntity;
import com.renreria.lisa.modules.data.study.StudyDAO;
import com.renreria.lisa.modules.data.study.StudyEntity;
import com.renreria.lisa.modules.data.study.StudyListDTO;
import com.renreria.lisa.modules.data.thumbnail.ThumbnailDAO;
import com.renreria.lisa.modules.data.thumbnail.ThumbnailEntity;
import com.renreria.lisa.modules.data.user.UserDAO;
import com.renreria.lisa.modules.data.user.UserListDTO;
import com.renreria.lisa.modules.database.orm.OrmService;
import com.renreria.lisa.modules.database.setup.PrimaryDatabaseSetupModule;
import com.renreria.lisa.modules.image.ImageThumbnail;
import com.renreria.lisa.modules.image.ImageWrapper;
import com.renreria.lisa.modules.properties.PropertiesService;

/**
 * The database as the program starts it: PrimaryDatabaseSetupModule launches the Derby server JVM
 * at go, OrmModule bootstraps Hibernate, and the DAOs work against it. The program starts once
 * for the whole class; the last test stops the server as the program's shutdown does.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DatabaseTest {

    @BeforeClass
    public static void startProgram() throws Exception {
        LisaTestSupport.startProgram();
    }

    private static List<Long> ids(List<PatientListDTO> list) {
        List<Long> out = new ArrayList<Long>();
        for (PatientListDTO d : list) {
            out.add(d.getId());
        }
        return out;
    }

    private static NetworkServerControl server() throws Exception {
        // A new control object on each call; it talks to the running server and does not start
        // one.
        return new NetworkServerControl(InetAddress.getByName("localhost"), 1527,
                PrimaryDatabaseSetupModule.PRIMARY_DATABASE_DEFAULT_USERNAME,
                PrimaryDatabaseSetupModule.PRIMARY_DATABASE_DEFAULT_PASSWORD);
    }

    /** Server JVM started in the working folder, ORM check, defaults made when the DB came online. */
    @Test
    public void a_serverStartedOrmCheckAndDefaults() throws Exception {
        // ping throws if no server answers on 1527.
        server().ping();
        assertTrue(new File(LisaTestSupport.workingFolder(), "primarydb").isDirectory());
        assertTrue(((OrmService) module("orm")).ormOkay());

        FacilityDAO facilities = module("facilitydao");
        List<FacilityListDTO> f = facilities.retrieveAllFacilities(false);
        // Exactly one facility and one provider, which holds only while a_ runs before any test
        // that adds them.
        assertEquals(1, f.size());
        assertEquals("Default Facility", f.get(0).getName());
        List<ProviderListDTO> p = facilities.retrieveAllProviders(false);
        assertEquals(1, p.size());
        assertTrue(p.get(0).getName(), p.get(0).getName().contains("Default Doctor"));
    }

    /** Soft delete and restore of a patient. */
    @Test
    public void b_patientSoftDeleteAndRestore() throws Exception {
        PatientDAO patients = module("patientdao");
        Long tom = patient("Tom", "Whiskers");
        // Soft delete: the patient leaves the normal list and the name search but shows up among
        // the deleted.
        patients.deletePatient(tom);
        assertFalse(ids(patients.retrieveAllPatients()).contains(tom));
        assertTrue(patients.retrieveAllPatientsByName("tom", "").isEmpty());
        assertTrue(ids(patients.retrieveAllDeletedPatients()).contains(tom));

        PatientEntity restored = patients.retrievePatient(tom);
        // Restoring is only clearing the flag and saving the entity.
        restored.setDeleted(false);
        patients.updatePatient(restored);
        assertTrue(ids(patients.retrieveAllPatients()).contains(tom));
        assertFalse(ids(patients.retrieveAllDeletedPatients()).contains(tom));
    }

    /** Studies of a patient, series in a study, the recycle flag and moving a study. */
    @Test
    public void c_studySeriesLinksAndRecycle() throws Exception {
        StudyDAO studies = module("studydao");
        SeriesDAO series = module("seriesdao");
        FacilityDAO facilities = module("facilitydao");
        Long facility = facilities.retrieveAllFacilities(false).get(0).getId();
        Long bella = patient("Bella", "Study");
        Long max = patient("Max", "Other");

        StudyEntity study = studies.createStudy(bella, facility);
        List<StudyListDTO> listed = studies.retrieveStudiesForPatient(bella);
        assertEquals(1, listed.size());
        assertEquals(study.getId(), listed.get(0).getId());
        // New studies are named starting with "Study - ".
        assertTrue(listed.get(0).getName().startsWith("Study - "));

        Long s1 = series.createSingleImageSeries(study.getId()).getId();
        Long s2 = series.createSingleImageSeries(study.getId()).getId();
        assertEquals(2, series.retrieveAllSeriesIdsFromStudy(study.getId(), false).size());
        assertEquals(study.getId(), series.retrieveStudyForSeries(s1).getId());
        // retreiveStudyforSeries returns the study id, not the entity.
        assertEquals(study.getId(), studies.retreiveStudyforSeries(s2));

        series.setDeletedFlagForSeries(s1, true);
        // A flagged series is left out when false is passed and counted again when true is passed.
        assertEquals(java.util.Arrays.asList(s2), series.retrieveAllSeriesIdsFromStudy(study.getId(), false));
        assertEquals(2, series.retrieveAllSeriesIdsFromStudy(study.getId(), true).size());
        assertTrue(series.getDeletedSeriesEntities().contains(s1));
        series.setDeletedFlagForSeries(s1, false);
        assertFalse(series.getDeletedSeriesEntities().contains(s1));
        assertEquals(2, series.retrieveAllSeriesIdsFromStudy(study.getId(), false).size());

        series.updateSeriesComment(s2, "Fractured canine");
        // Searching "fractured" finds "Fractured canine", so the match ignores case and covers
        // part of the comment.
        assertEquals(ids(((PatientDAO) module("patientdao")).retrieveAllPatientsBySeriesComment("fractured")),
                java.util.Arrays.asList(bella));

        // After the move Bella has no studies and the study is Max's last.
        studies.updateStudyChangePatient(study.getId(), max);
        assertTrue(studies.retrieveStudiesForPatient(bella).isEmpty());
        assertEquals(study.getId(), studies.retrieveLastStudy(max).getId());
    }

    /** An image saved to a series (original as DICOM in the DFS plus XML) loads back; large thumbnail kept. */
    @Test
    public void d_imageStoredLoadedBackAndLargeThumbnail() throws Exception {
        StudyDAO studies = module("studydao");
        SeriesDAO series = module("seriesdao");
        Long facility = ((FacilityDAO) module("facilitydao")).retrieveAllFacilities(false).get(0).getId();
        StudyEntity study = studies.createStudy(patient("Image", "Holder"), facility);

        BufferedImage img = new BufferedImage(40, 30, BufferedImage.TYPE_BYTE_GRAY);
        for (int y = 0; y < 30; y++) {
            for (int x = 0; x < 40; x++) {
                // Each pixel is (x*6+y)&0xff: at (17,9) 102+9=111, at (39,29) 234+29=263, stored
                // as 7.
                img.getRaster().setSample(x, y, 0, (x * 6 + y) & 0xff);
            }
        }
        ImageWrapper wrapper = new ImageWrapper();
        wrapper.setSourceImage(img);
        wrapper.setToothNumbers("104");
        // The thumbnail is built before saving, and its width is checked on the loaded copy.
        wrapper.getThumbnail().getThumbnailIcon(ImageThumbnail.THUMBNAIL_SIZE);
        SingleImageSeriesEntity entity = series.createSingleImageSeries(study.getId());
        ((MetaDataTransferService) module("metadatatransfer")).updateMetaData(wrapper, entity.getId());
        series.encodeMediaItem(entity, wrapper);
        series.updateSeries(entity);
        // encodeMediaItem stored the image, so the entity now has a DFS id.
        assertNotNull(entity.getImageDfsId());

        ImageWrapper loaded = (ImageWrapper) series.retrieveSeriesAsMediaItem(entity.getId(), false);
        BufferedImage back = loaded.getOriginalImage().getAsBufferedImage();
        assertEquals(40, back.getWidth());
        assertEquals(30, back.getHeight());
        assertEquals(img.getRaster().getSample(17, 9, 0), back.getRaster().getSample(17, 9, 0));
        assertEquals(img.getRaster().getSample(39, 29, 0), back.getRaster().getSample(39, 29, 0));
        assertEquals("104", loaded.getToothNumbers());
        assertEquals(96, loaded.getThumbnail().getThumbnailIcon(ImageThumbnail.THUMBNAIL_SIZE).getIconWidth());
        assertTrue(series.getSeriesEntitiesforToothNumber("104").contains(entity.getId()));

        ThumbnailDAO thumbs = module("thumbnaildao");
        // No large thumbnail exists until createImageThumbnail; the 256-pixel icon is then read
        // back at full width.
        assertNull(thumbs.retrieveThumbnailEntity(entity.getId()));
        ThumbnailEntity t = thumbs.createImageThumbnail(entity.getId());
        thumbs.updateImageThumbnail(t, new ImageIcon(new BufferedImage(256, 192, BufferedImage.TYPE_INT_RGB)));
        assertEquals(256, thumbs.getImageThumbnail(entity.getId()).getIconWidth());
    }

    /** Users made at ORM online, audit entries, reports with their series, cluster properties. */
    @Test
    public void e_usersAuditReportsAndClusterProperties() throws Exception {
        UserDAO users = module("userdao");
        List<UserListDTO> visible = users.retrieveAllUsers(false);
        List<UserListDTO> all = users.retrieveAllUsers(true);
        // Passing true lists one more user than false, so exactly one user is hidden from the
        // normal list.
        assertEquals(all.size() - 1, visible.size());
        assertTrue(users.retrieveUserByUsername(visible.get(0).getName()).isAdminFlag());

        HippaDAO audit = module("hippadao");
        HippaEntity h = audit.createHippa();
        h.setUserName("nurse");
        h.setPatientName("Rex Barkley");
        h.setType("view");
        h.setDescription("opened images");
        audit.updateHippa(h);
        List<HippaListDTO> byUser = audit.retrieveHippaByUsername("nurse");
        assertEquals(1, byUser.size());
        assertEquals("opened images", byUser.get(0).getDescription());
        assertNotNull(byUser.get(0).getCreatedTimestamp());
        // Exact counts for "nurse" and "view" hold only while no other test writes such audit
        // entries.
        assertEquals(1, audit.retrieveHippaType("view").size());

        ReportDAO reports = module("reportdao");
        // Reports are keyed by the number passed in; retrieveAllReports with the same 4711 finds
        // exactly this one.
        ReportEntity r = reports.createReport(4711L);
        r.getMediaList().add(99L);
        r.setTitle("Dental chart");
        reports.updateReport(r);
        assertEquals(1, reports.retrieveAllReports(4711L).size());
        assertEquals(java.util.Arrays.asList(99L), reports.retrieveMediaListFromReport(r.getId()));
        assertEquals("Dental chart", reports.retrieveReport(r.getId()).getTitle());

        PropertiesService props = module("properties");
        StringBuilder big = new StringBuilder();
        // 2000 × 7 characters gives a 14000-character value.
        for (int i = 0; i < 2000; i++) {
            big.append("<item/>");
        }
        props.setClusterProperty("db.test.template", big.toString());
        // The second set replaces the first, so a read returns the value ending in "!".
        props.setClusterProperty("db.test.template", big.toString() + "!");
        assertEquals(big.toString() + "!", props.getClusterProperty("db.test.template"));
    }

    /** A new study (its deleted flag not yet set) goes to the recycle bin by id or entity; an unknown id is refused. */
    @Test
    public void f_newStudyDeletedAndUnknownStudy() throws Exception {
        StudyDAO studies = module("studydao");
        Long facility = ((FacilityDAO) module("facilitydao")).retrieveAllFacilities(false).get(0).getId();
        Long rex = patient("Rex", "Recycled");
        StudyEntity first = studies.createStudy(rex, facility);
        StudyEntity second = studies.createStudy(rex, facility);
        // One study is deleted by id and one by entity; both end up in the recycle list.
        studies.deleteStudy(first.getId(), true);
        studies.deleteStudy(second, true);
        assertTrue(studies.getDeletedStudyEntities().containsAll(java.util.Arrays.asList(first.getId(), second.getId())));
        assertTrue(studies.retrieveStudiesForPatient(rex).isEmpty());
        try {
            // -1 matches no study, so deleteStudy must throw an ApplicationException whose message
            // starts with "Error 44".
            studies.deleteStudy(-1L, true);
            fail();
        } catch (ApplicationException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("Error 44"));
        }
    }

    /** An owner without phone numbers: the combined phone text of an image has no "null" in it. */
    @Test
    public void g_ownerWithoutPhonesInMetaData() throws Exception {
        Long facility = ((FacilityDAO) module("facilitydao")).retrieveAllFacilities(false).get(0).getId();
        StudyEntity study = ((StudyDAO) module("studydao")).createStudy(patient("Kitty", "Nophone"), facility);
        SingleImageSeriesEntity entity = ((SeriesDAO) module("seriesdao")).createSingleImageSeries(study.getId());
        ImageWrapper wrapper = new ImageWrapper();
        wrapper.setSourceImage(new BufferedImage(4, 4, BufferedImage.TYPE_BYTE_GRAY));
        ((MetaDataTransferService) module("metadatatransfer")).updateMetaData(wrapper, entity.getId());
        // The combined phone text exists even when the owner has no numbers.
        String phones = wrapper.getMetaDataValue("owner.phone.all");
        assertNotNull(phones);
        assertFalse(phones, phones.contains("null"));
    }

    /** Resetting the ORM (as a failed context or the ORM check does) keeps no connections of the factory it replaces. */
    @Test
    public void h_ormResetReleasesConnections() throws Exception {
        OrmService orm = module("orm");
        assertTrue(orm.ormOkay());
        // Counts server sessions before and after three resets; the count must not grow.
        int before = sessions();
        for (int i = 0; i < 3; i++) {
            orm.ResetORM();
        }
        assertTrue(orm.ormOkay());
        int after = sessions();
        assertTrue(before + " sessions before, " + after + " after", after <= before);
    }

    private static int sessions() throws Exception {
        // Splitting with limit -1 keeps trailing empties, so two "Session # :" markers give three
        // pieces, and the count is 2.
        return server().getRuntimeInfo().split("Session # :", -1).length - 1;
    }

    /** Destroying the database module (as the program's shutdown does) stops the server JVM. */
    @Test
    public void z_serverStopsWithProgram() throws Exception {
        ((DatabaseService) module("database")).getPrimaryDatabaseSystem();
        ((com.renreria.lisa.core.modulemanager.Module) module("orm")).destroy();
        ((com.renreria.lisa.core.modulemanager.Module) module("database")).destroy();
        boolean stopped = false;
        // Pings up to 40 times, 250 ms apart (about 10 s); the first failed ping marks the server
        // as stopped, and if every ping succeeds the test fails.
        for (int i = 0; i < 40 && !stopped; i++) {
            try {
                server().ping();
                Thread.sleep(250);
            } catch (Exception e) {
                stopped = true;
            }
        }
        assertTrue(stopped);
    }
}
