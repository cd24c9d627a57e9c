/*
 * Runs the storescp tool as a DICOM storage peer on a free local port. It then writes two
 * destinations to lisa.props before starting the program: a default one on that port and a second
 * on a port where nothing listens. The test pushes two images to each destination through the
 * dicomsend module and reads the messages of the dialogs it raises. Last, it copies an echo script
 * into the working folder and validates both ports. The storescp process lives for the whole class
 * and is destroyed after it.
 */
package com.renreria.lisa.modules.image.pushpull.dicomsend;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.renreria.lisa.LisaTestSupport;
import com.renreria.lisa.modules.image.pushpull.MediaSourceWrapper;

/** DICOM send (push dialog sink "DicomSend") to a storage peer on this machine: dcmtk's storescp. */
public class DicomSendTest {

    private static Process storescp;
    private static File received;
    private static int port;
    private static int closedPort;

    /**
     * Binding port 0 lets the system choose a free port; the socket is closed and only the number
     * is kept.
     */
    private static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    @BeforeClass
    public static void start() throws Exception {
        port = freePort();
        // Nothing is started on closedPort, so sends and echoes to it get no peer.
        closedPort = freePort();
        received = new File(LisaTestSupport.workingFolder(), "received");
        received.mkdirs();
        // storescp stores what it receives in received under the AE title PEER, on port. Its
        // output and errors go to storescp.log beside that folder.
        storescp = new ProcessBuilder("storescp", "-od", received.getPath(), "-aet", "PEER", "" + port)
                .redirectErrorStream(true).redirectOutput(new File(received.getParentFile(), "storescp.log")).start();
        // Waits up to 50 × 100 ms = 5 s until the peer accepts a connection; if it never does, the
        // loop just ends and setup goes on.
        for (int i = 0; i < 50; i++) {
            try (Socket s = new Socket("127.0.0.1", port)) {
                break;
            } catch (Exception e) {
                Thread.sleep(100);
            }
        }
        // the destinations as the DICOM preferences page stores them (lisa.props, keys "dicomsend.<key>")
        try (FileWriter w = new FileWriter(new File(LisaTestSupport.workingFolder(), "lisa.props"))) {
            // count=2 gives entries 0 and 1. Only entry 0 has default=yes, which is why the
            // auto-send list below holds just peer.
            w.write("dicomsend.dicomsend.count=2\n"
                    + "dicomsend.dicomsend.label0=peer\ndicomsend.dicomsend.address0=127.0.0.1\n"
                    + "dicomsend.dicomsend.port0=" + port + "\ndicomsend.dicomsend.remoteaet0=PEER\n"
                    + "dicomsend.dicomsend.localaet0=LISA\ndicomsend.dicomsend.default0=yes\n"
                    + "dicomsend.dicomsend.label1=gone\ndicomsend.dicomsend.address1=127.0.0.1\n"
                    + "dicomsend.dicomsend.port1=" + closedPort + "\ndicomsend.dicomsend.remoteaet1=GONE\n"
                    + "dicomsend.dicomsend.localaet1=LISA\ndicomsend.dicomsend.default1=no\n"
                    + "dicomsend.retry.key=10\n");
        }
        // Started after lisa.props is written, so both destinations are there at startup.
        LisaTestSupport.startProgram();
    }

    @AfterClass
    public static void stop() {
        // Null if setup failed before the process started.
        if (storescp != null)
            storescp.destroy();
    }

    @Test
    public void sendsImagesToTheStoragePeerAndReportsAFailedPeer() throws Exception {
        DicomSend ds = LisaTestSupport.module("dicomsend");
        List<?> destinations = ds.getSelectorList();
        assertEquals(2, destinations.size());
        assertEquals(Arrays.asList("peer"), ds.retrieveAutoSendList());
        // The port is kept as a string, so it is compared with "" + port.
        assertEquals("" + port, ds.retrieveServerInfo("peer").port);

        List<MediaSourceWrapper> images = Arrays.asList(
                new MediaSourceWrapper(LisaTestSupport.image(64, 48), "test"),
                new MediaSourceWrapper(LisaTestSupport.image(32, 32), "test"));
        // Transfer and post-processing run as one push to the first destination; the one dialog is
        // answered OK, and its message is kept in messages.
        List<String> messages = LisaTestSupport.dialogs(new LisaTestSupport.Act() { public void run() throws Exception {
            ds.transferringImagesToSink(ds, destinations.get(0), images);
            ds.postTransferToSinkProcessing(ds, destinations.get(0));
        } }, null, "OK");
        File[] files = received.listFiles();
        assertEquals(2, files.length);
        // The first received file must be larger than 32 × 32 = 1024 bytes, the pixel count of the
        // smaller image, so it carries image data.
        assertTrue(files[0].length() > 32 * 32);
        assertTrue(messages.toString(), messages.get(0).contains("PEER"));
        assertTrue(messages.get(0).contains("successfully"));

        messages = LisaTestSupport.dialogs(new LisaTestSupport.Act() { public void run() throws Exception {
            ds.transferringImagesToSink(ds, destinations.get(1), images);
            ds.postTransferToSinkProcessing(ds, destinations.get(1));
        } }, null, "OK");
        // The second destination has no listener, so the report names its remote AE title GONE as
        // failed.
        assertTrue(messages.toString(), messages.get(0).startsWith("The images could not be sent to GONE"));

        // Validate runs the toolkit's echo script from the working folder
        File script = new File(LisaTestSupport.workingFolder(), "dcm4che/bin/dcmecho.bat");
        script.getParentFile().mkdirs();
        // The script comes from the test resources; Files.copy fails if the target already exists.
        try (java.io.InputStream in = getClass().getResourceAsStream("/dcm4che/bin/dcmecho.bat")) {
            java.nio.file.Files.copy(in, script.toPath());
        }
        script.setExecutable(true);
        // Two validations raise two dialogs, each answered OK, and their messages come back in
        // call order: the live peer first, the closed port second.
        assertEquals(Arrays.asList("The DICOM server answered.", "The DICOM server did not answer."),
                LisaTestSupport.dialogs(new LisaTestSupport.Act() { public void run() throws Exception {
                    ds.doValidation("PEER", "127.0.0.1", "" + port);
                    ds.doValidation("GONE", "127.0.0.1", "" + closedPort);
                } }, null, "OK", null, "OK"));
    }
}
