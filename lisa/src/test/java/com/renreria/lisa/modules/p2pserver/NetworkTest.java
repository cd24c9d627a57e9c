package com.renreria.lisa.modules.p2pserver;

import static com.renreria.lisa.LisaTestSupport.*;
import static org.junit.Assert.*;

import java.io.File;
import java.io.FileWriter;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.renreria.lisa.LisaTestSupport;
import com.renreria.lisa.modules.backup.BackupCancelFrame;
import com.renreria.lisa.modules.backup.BackupFrame;
import com.renreria.lisa.modules.data.patient.PatientDAO;
import com.renreria.lisa.modules.data.patient.PatientEntity;
import com.renreria.lisa.modules.data.patient.PatientListDTO;
import com.renreria.lisa.modules.dfs.DFSWriter;
import com.renreria.lisa.modules.dfs.DistributedFileSystemService;
import com.renreria.lisa.modules.p2pserver.ping.Ping;

/**
 * Command-line arguments, the peer network on this machine (network mode, this computer being the
 * database host: TCP ping, the practice-management UDP message), the distributed file system
 * tools and Tools > Backup, in one program run.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NetworkTest {

    static PatientDAO patients;

    @BeforeClass
    public static void startProgram() throws Exception {
        LisaTestSupport.startProgram(new String[] {"add;PM77;Ann;Lee;01/02/2003;F;1 Main St;Town;NY;12345",
                "-mhelp.online.baseurl---http://127.0.0.1/lisa-help"}, "app.mode=network");
        patients = LisaTestSupport.module("patientdao");
    }

    static List<PatientListDTO> withId(String id, int count) throws Exception {
        List<PatientListDTO> l = patients.retrieveAllPatientsWithId(id);
        for (int i = 0; i < 200 && l.size() < count; i++) { Thread.sleep(50); l = patients.retrieveAllPatientsWithId(id); }
        return l;
    }

    /** "add;..." creates the patient with its owner; "-m<key>---<value>" replaces a modules.txt key. */
    @Test
    public void a_commandLine() throws Exception {
        List<PatientListDTO> l = withId("PM77", 1);
        assertEquals(1, l.size());
        PatientEntity p = patients.retrievePatient(l.get(0).getId());
        assertEquals("Lee, Ann", l.get(0).getName());
        assertEquals("01/02/2003", new SimpleDateFormat("MM/dd/yyyy").format(p.getPatientDOB()));
        assertEquals("F", p.getPatientGender());
        assertEquals("Town", p.getOwners().get(0).getOwnerCity());
        List<String> msg = dialogs(menu("help", "onlinehelp"), null, "OK");
        assertTrue(msg.toString(), msg.get(0).contains("http://127.0.0.1/lisa-help"));
    }

    static void sendUdp(String message) throws Exception {
        try (MulticastSocket s = new MulticastSocket()) {
            byte[] b = message.getBytes("UTF-8");
            s.send(new DatagramPacket(b, b.length, InetAddress.getByName("239.255.35.80"), 35680));
        }
    }

    /** The ping service answers over TCP; the PM message over UDP adds a patient, then finds it again by name. */
    @Test
    public void b_peerNetwork() throws Exception {
        P2PService p2p = LisaTestSupport.module("p2p");
        assertEquals(p2p.getOurHostName() + ":hello", ((Ping) LisaTestSupport.module("ping")).Ping(p2p.getOurNode(), "hello"));

        String pm = "REQUEST01123581321~~~0.1b~~~pmaddpatient~~~PM88,Bob,Stone,03/04/2005,M,2 Elm,Ville,County,54321";
        sendUdp(pm);
        assertEquals("Stone, Bob", withId("PM88", 1).get(0).getName());
        // A second patient under the same id: the next message still picks Bob by his name.
        Long other = patient("Carl", "Other");
        PatientEntity c = patients.retrievePatient(other);
        c.setPatientId("PM88");
        patients.updatePatient(c);
        sendUdp(pm);
        Thread.sleep(2000);
        assertEquals(2, withId("PM88", 2).size());
    }

    /** A file written to the DFS lands under dfs1/; Tools > Purge removes a deleted one from disk; Replicate and Sync node finish. */
    @Test
    public void c_distributedFiles() throws Exception {
        DistributedFileSystemService dfs = LisaTestSupport.module("dfs");
        DFSWriter w = dfs.createFile(null, "txt");
        try (FileWriter out = new FileWriter(w.getFile())) { out.write("x-ray"); }
        w.close();
        File f = dfs.retrieveFile(w.getId(), false);
        assertTrue(f.getCanonicalPath(), f.getCanonicalPath().startsWith(new File(LisaTestSupport.workingFolder(), "dfs1").getCanonicalPath()));
        assertTrue(dfs.fileExists(w.getId()));

        assertTrue(dfs.deleteFile(w.getId()));
        assertTrue(f.exists());
        // Tools > Purge Files (Tools > Update Thumbnails carries the same component name)
        javax.swing.JMenuItem purge = null;
        for (java.awt.Component c : ((javax.swing.JMenu) item("tools")).getMenuComponents())
            if ("purgedfs".equals(c.getName()) && "Purge Files".equals(((javax.swing.JMenuItem) c).getText())) purge = (javax.swing.JMenuItem) c;
        List<String> msg = dialogs(press(purge), null, "OK", null, "OK");
        assertEquals("The purge is complete.", msg.get(msg.size() - 1));
        assertFalse(f.exists());
        assertEquals(Arrays.asList("<html>All files were replicated.</html>"), dialogs(menu("tools", "replicate"), null, "OK"));
        msg = dialogs(menu("tools", "syncdfs"), null, "OK", null, "OK");
        assertEquals(Arrays.asList("<html>Copy all local files to the host?</html>", "<html>The node sync is complete.</html>"), msg);
    }

    /** Tools > Backup copies the database and the local files into the chosen folder. */
    @Test
    public void d_backup() throws Exception {
        onEdt(menu("tools", "BackupUtility"));
        BackupFrame f = window(BackupFrame.class, "Backup");
        File dst = new File(LisaTestSupport.workingFolder(), "backupdir");
        assertEquals(Arrays.asList("The backup is complete."), dialogs(press(f.ContinueButton), file(dst), null, null, "OK"));
        assertTrue(new File(dst, "modules.txt").isFile());
        assertTrue(new File(dst, "lisa.props").isFile());
        assertTrue(new File(dst, "dfs1").isDirectory());
        assertTrue(new File(dst, "primarydb").isDirectory());
    }

    /** Cancelling the folder choice of Tools > Backup closes the progress window again. */
    @Test
    public void d_backupCancelled() throws Exception {
        onEdt(menu("tools", "BackupUtility"));
        BackupFrame f = window(BackupFrame.class, "Backup");
        dialogs(press(f.ContinueButton), null, "Cancel");
        BackupCancelFrame progress = window(BackupCancelFrame.class, null);
        for (int i = 0; i < 200 && progress != null && progress.isShowing(); i++) Thread.sleep(50);
        assertFalse(progress != null && progress.isShowing());
    }

    /** A node list sent to p2p.nodelist.send as another station sends it (header, then the list) joins the node list. */
    @Test
    public void e_nodeListReceived() throws Exception {
        P2PService p2p = LisaTestSupport.module("p2p");
        Node other = new Node();
        other.setHostName("127.0.0.1");
        other.setPort("35690");
        NodeDialog d = p2p.startNodeDialog(p2p.getOurNode(), "p2p.nodelist.send");
        d.getObjectSendStream().writeObject(new ArrayList<Node>(Arrays.asList(other)));
        d.getObjectSendStream().flush();
        d.close();
        for (int i = 0; i < 100 && !p2p.getActiveNodes().contains(other); i++) Thread.sleep(50);
        assertTrue(p2p.getActiveNodes().toString(), p2p.getActiveNodes().contains(other));
    }

    /** A practice-management message without patient text is ignored, and the next message is still handled. */
    @Test
    public void f_emptyPracticeManagementMessage() throws Exception {
        sendUdp("REQUEST01123581321~~~0.1b~~~pmaddpatient~~~");
        sendUdp("REQUEST01123581321~~~0.1b~~~pmaddpatient~~~PM99,Dan,Reed,05/06/2007,M,3 Oak,Burg,County,11111");
        List<PatientListDTO> l = withId("PM99", 1);
        assertEquals(1, l.size());
        assertEquals("Reed, Dan", l.get(0).getName());
    }
}
