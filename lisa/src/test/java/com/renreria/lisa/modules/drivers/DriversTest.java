/*
 * Drives the TWAIN, camera and demo drivers through the driver service: a listener is registered,
 * the device is selected, its panel is fetched, and then a capture is started and awaited through
 * count-down latches. BeforeClass writes one 6 by 4 image with a single coloured pixel and points
 * both TWAIN and the camera at it, so each capture is compared with that image by size and by two
 * pixels. Drivers whose native libraries are absent must list a handle marked not installed. An
 * EVA filter change refused in the preference form must be rolled back.
 */
package com.renreria.lisa.modules.drivers;

import static com.renreria.lisa.LisaTestSupport.*;
import static org.junit.Assert.*;

import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileWriter;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.swing.JDialog;
import javax.swing.JTextField;

import org.junit.BeforeClass;
import org.junit.Test;

import com.renreria.lisa.LisaTestSupport;
import com.renreria.lisa.modules.drivers.camera.DsjFrame;
import com.renreria.lisa.modules.drivers.eva.EvaDriver;
import com.renreria.lisa.modules.gui.parameter.GuiParameterBoolean;
import com.renreria.lisa.modules.gui.preferences.PreferenceForm;
import com.renreria.lisa.modules.image.ImageWrapper;
import com.renreria.lisa.modules.image.MediaItem;

/**
 * The drivers as the program loads them: TWAIN and the camera acquire the image their stand-ins
 * are pointed at, and the drivers whose native libraries are missing report themselves not
 * installed while the program runs on.
 */
public class DriversTest {

    /** [0] counts down when the driver reports the device selected, [1] when a capture finished. */
    private static CountDownLatch[] listen(DeviceDriver driver) {
        // Both latches start at one, so the first selection event and the first completed capture
        // each release their waiter, and later events change nothing.
        final CountDownLatch selected = new CountDownLatch(1);
        final CountDownLatch done = new CountDownLatch(1);
        driver.registerDeviceDriverListener(new DeviceDriverListener() {
            public void deviceCaptureComplete(DeviceDriver d, DeviceHardwareHandle h) {
                done.countDown();
            }
            public void deviceError(DeviceDriver d, DeviceHardwareHandle h, String message) {
                // Errors are only printed, so a failing device shows up as a timeout on the
                // capture latch in the caller.
                System.err.println("device error: " + message);
            }
            public void deviceReady(DeviceDriver d, DeviceHardwareHandle h) {}
            public void deviceNotReady(DeviceDriver d, DeviceHardwareHandle h) {}
            public void deviceCaptureWillStart(DeviceDriver d, DeviceHardwareHandle h) {}
            public void deviceCaptureStarted(DeviceDriver d, DeviceHardwareHandle h) {}
            public void deviceCaptureFrame(DeviceDriver d, DeviceHardwareHandle h, int num) {}
            public void deviceCaptureAborted(DeviceDriver d, DeviceHardwareHandle h) {}
            public void newDeviceSelected(DeviceDriver d, DeviceHardwareHandle h) {
                selected.countDown();
            }
            public void deviceDeselected(DeviceDriver d, DeviceHardwareHandle h) {}
        });
        return new CountDownLatch[] { selected, done };
    }

    /** Selects the device and, once the driver reports it selected, takes its panel as the acquire view does. */
    private static CountDownLatch select(DriverService drivers, DeviceDriver driver, DeviceHardwareHandle handle) throws Exception {
        // The listener is registered before the device is selected, so the newDeviceSelected event
        // cannot fire before anyone is listening.
        CountDownLatch[] latches = listen(driver);
        drivers.setCurrentHardware(driver, handle);
        assertTrue("device selected", latches[0].await(30, TimeUnit.SECONDS));
        assertNotNull(driver.getJPanel(handle));
        // The capture latch is handed back so the caller can call captureMedia and then wait on
        // it.
        return latches[1];
    }

    private static DeviceHardwareHandle installedHandle(DeviceDriver driver) throws Exception {
        // Waits at most 100 × 100 ms, about 10 seconds, for a first handle to appear; if the list
        // stays empty, get(0) below throws.
        for (int i = 0; i < 100 && driver.getHardwareHandles().isEmpty(); i++) {
            Thread.sleep(100); // TWAIN lists its sources on a thread of its own
        }
        DeviceHardwareHandle handle = driver.getHardwareHandles().get(0);
        // The handle's label is the failure message, so a device that is not installed is named in
        // the report.
        assertTrue(handle.getLocalizedLabel(), handle.isInstalled());
        return handle;
    }

    private static void assertSameImage(BufferedImage expected, MediaItem item) throws Exception {
        BufferedImage got = ((ImageWrapper) item).getSourceImage();
        assertEquals(expected.getWidth(), got.getWidth());
        assertEquals(expected.getHeight(), got.getHeight());
        // Pixel (2,1) is the one set to 0xc08040 and pixel (0,0) is still black. Masking with
        // 0xffffff drops the alpha byte, so 0xffc08040 read from one image type equals 0xc08040
        // from another.
        assertEquals(expected.getRGB(2, 1) & 0xffffff, got.getRGB(2, 1) & 0xffffff);
        assertEquals(expected.getRGB(0, 0) & 0xffffff, got.getRGB(0, 0) & 0xffffff);
    }

    private static BufferedImage scan;

    @BeforeClass
    public static void start() throws Exception {
        scan = new BufferedImage(6, 4, BufferedImage.TYPE_3BYTE_BGR);
        // This single coloured pixel is what tells a real copy apart from a blank image of the
        // same size.
        scan.setRGB(2, 1, 0xc08040);
        File file = new File("scan.png").getAbsoluteFile();
        ImageIO.write(scan, "png", file);
        System.setProperty("twain.image", file.getPath());
        System.setProperty("camera.image", file.getPath());
        // Seven blank 64 by 48 gray images, 0.png to 6.png, are written for the demo driver to
        // serve.
        File images = new File("tempdatabase"); // the demo driver's images
        images.mkdirs();
        for (int i = 0; i <= 6; i++) {
            ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_BYTE_GRAY), "png", new File(images, i + ".png"));
        }
        // the demo driver's pre-treatments: a treatment that takes an argument, written without it
        try (FileWriter w = new FileWriter("eva.txt")) {
            w.write("gamma\n");
        }
        LisaTestSupport.startProgram();
    }

    @Test
    public void standInDevicesDeliverTheirImageAndMissingLibrariesReportNotInstalled() throws Exception {
        DriverService drivers = LisaTestSupport.module("drivers");

        DeviceDriver twain = LisaTestSupport.module("twaindriver");
        DeviceHardwareHandle twainHandle = installedHandle(twain);
        CountDownLatch twainDone = select(drivers, twain, twainHandle);
        twain.captureMedia(twainHandle);
        // Allows up to 60 seconds for the scan, which must then yield exactly one media item.
        assertTrue("TWAIN capture completes", twainDone.await(60, TimeUnit.SECONDS));
        List<MediaItem> scanned = twain.getMediaItem(twainHandle);
        assertEquals(1, scanned.size());
        assertSameImage(scan, scanned.get(0));

        DeviceDriver camera = LisaTestSupport.module("camera");
        DeviceHardwareHandle cameraHandle = installedHandle(camera);
        CountDownLatch cameraDone = select(drivers, camera, cameraHandle);
        camera.captureMedia(cameraHandle);
        DsjFrame preview = null;
        // The camera shows a preview window instead of finishing on its own. This polls up to 200
        // × 100 ms, about 20 seconds, for a showing DsjFrame whose capture button already has a
        // listener, because clicking it before then would do nothing.
        for (int i = 0; i < 200 && preview == null; i++) {
            Thread.sleep(100);
            for (Window w : Window.getWindows()) {
                if (w instanceof DsjFrame && w.isShowing() && ((DsjFrame) w).captureButton.getActionListeners().length > 0) {
                    preview = (DsjFrame) w;
                }
            }
        }
        assertNotNull("camera preview window", preview);
        click(preview.captureButton);
        assertTrue("camera capture completes", cameraDone.await(60, TimeUnit.SECONDS));
        assertSameImage(scan, camera.getMediaItem(cameraHandle).get(0));

        // These two drivers load without their native libraries, so each still lists a first
        // handle but reports it as not installed.
        for (String name : new String[] { "evadriver", "thalesdriver" }) {
            DeviceDriver driver = LisaTestSupport.module(name);
            assertFalse(name, driver.getHardwareHandles().get(0).isInstalled());
        }
        // The owandy driver is only checked for having initialized, read from the module manager's
        // map.
        assertTrue(LisaTestSupport.utilities().getModuleManager().getModuleMap().get("owandydriver").isInitialized());
    }

    @Test
    public void demoCaptureCompletesWhenAPreTreatmentLineLacksItsArgument() throws Exception {
        DriverService drivers = LisaTestSupport.module("drivers");
        DeviceDriver demo = LisaTestSupport.module("demodriver");
        DeviceHardwareHandle handle = installedHandle(demo);
        // The bare gamma line in eva.txt must not stop the demo capture, which still completes
        // with one media item.
        CountDownLatch done = select(drivers, demo, handle);
        demo.captureMedia(handle);
        assertTrue("demo capture completes", done.await(60, TimeUnit.SECONDS));
        assertEquals(1, demo.getMediaItem(handle).size());
    }

    /** An EVA filter change that the preference password refuses does not act on captures. */
    @Test
    public void evaFilterChangeWithAWrongPasswordIsDropped() throws Exception {
        EvaDriver eva = LisaTestSupport.module("evadriver");
        click(item("tools", "options"));
        PreferenceForm form = window(PreferenceForm.class, null);
        final GuiParameterBoolean filter = field(eva, "boolParameterUseFilter");
        // setValue runs on the event thread, and useFilter follows it at once, before the form is
        // confirmed.
        onEdt(new Act() { public void run() throws Exception { filter.setValue(false, true, false); } });
        assertFalse((Boolean) field(eva, "useFilter"));
        // OK on the form asks for the preference password. The first dialog gets the text wrong
        // and is answered with OK, a second dialog is dismissed with OK, and the filter flag must
        // then be back to true.
        dialogs(press(form.okButton), new Fill() { public void in(JDialog d) { find(d, JTextField.class).setText("wrong"); } }, "OK", null, "OK");
        assertTrue((Boolean) field(eva, "useFilter"));
    }
}
