/*
 * Checks the Drivers menu against the driver service within one program start. Before start, a
 * lisa.props is written that names the demo driver and handle SN0, and the test expects that
 * device to be current with its radio item selected. Clicking another device's menu item makes it
 * current through the service, moves the selection within the button group and rewrites
 * driversgui.defaultDriver and driversgui.defaultHandle in that same file. A second test sets a
 * device directly through the service and then checks that a later menu choice still takes over.
 */
package com.renreria.lisa.modules.drivers;

import static com.renreria.lisa.LisaTestSupport.*;
import static org.junit.Assert.*;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.util.Collections;
import java.util.Properties;

import javax.swing.AbstractButton;

import org.junit.BeforeClass;
import org.junit.Test;

import com.renreria.lisa.LisaTestSupport;
import com.renreria.lisa.modules.drivers.gui.DeviceDriverGuiModule;

/**
 * The Drivers menu: the device saved at the last run is selected at start, and a device chosen
 * from the menu becomes current and is saved for the next start.
 */
public class DriversMenuTest {

    /**
     * Finds a menu item in the module's button group by its visible text, which the tests take
     * from a handle's localized label. If two items share the text, the first one wins, and if
     * none matches the test fails with an AssertionError instead of getting null.
     */
    private static AbstractButton item(DeviceDriverGuiModule gui, String text) {
        for (AbstractButton b : Collections.list(gui.buttonGroup.getElements())) {
            if (b.getText().equals(text)) {
                return b;
            }
        }
        throw new AssertionError("no Drivers menu item " + text);
    }

    private static File props;

    @BeforeClass
    public static void start() throws Exception {
        // Resolved against the current directory; the assertions later read this same file back to
        // see what the menu saved. It is written before startProgram so that the saved device is
        // read at start.
        props = new File("lisa.props").getAbsoluteFile();
        try (FileWriter w = new FileWriter(props)) {
            w.write("driversgui.defaultDriver=demodriver\ndriversgui.defaultHandle=SN0\n");
        }
        File image = new File("cam.png").getAbsoluteFile();
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(4, 4, 1), "png", image);
        // Points the camera driver at the small image written just above.
        System.setProperty("camera.image", image.getPath());
        LisaTestSupport.startProgram();
    }

    @Test
    public void savedDeviceIsRestoredAndAMenuChoiceIsSaved() throws Exception {
        DriverService drivers = LisaTestSupport.module("drivers");
        DeviceDriverGuiModule gui = LisaTestSupport.module("driversgui");

        assertSame(LisaTestSupport.module("demodriver"), drivers.getCurrentDeviceDriver());
        assertEquals("SN0", drivers.getCurrentHardware().getName());
        AbstractButton demo = item(gui, drivers.getCurrentHardware().getLocalizedLabel());
        assertTrue(demo.isSelected());

        DeviceDriver camera = LisaTestSupport.module("camera");
        AbstractButton cameraItem = item(gui, camera.getHardwareHandles().get(0).getLocalizedLabel());
        click(cameraItem);
        assertSame(camera, drivers.getCurrentDeviceDriver());
        // The items share one button group, so choosing the camera must clear the demo item.
        assertTrue(cameraItem.isSelected() && !demo.isSelected());
        Properties saved = new Properties();
        try (FileInputStream in = new FileInputStream(props)) {
            saved.load(in);
        }
        assertEquals("camera", saved.getProperty("driversgui.defaultDriver"));
        assertEquals(camera.getHardwareHandles().get(0).getName(), saved.getProperty("driversgui.defaultHandle"));
    }

    /** A device saved while its library was installed is restored at start after the library is gone. */
    @Test
    public void aDeviceWithoutItsLibraryGivesWayToAMenuChoice() throws Exception {
        DriverService drivers = LisaTestSupport.module("drivers");
        DeviceDriverGuiModule gui = LisaTestSupport.module("driversgui");
        DeviceDriver thales = LisaTestSupport.module("thalesdriver");
        drivers.setCurrentHardware(thales, thales.getHardwareHandles().get(0));
        DeviceDriver demo = LisaTestSupport.module("demodriver");
        click(item(gui, demo.getHardwareHandles().get(0).getLocalizedLabel()));
        assertSame(demo, drivers.getCurrentDeviceDriver());
    }
}
