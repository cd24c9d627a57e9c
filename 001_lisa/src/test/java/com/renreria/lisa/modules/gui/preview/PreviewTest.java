package com.renreria.lisa.modules.gui.preview;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;

import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import org.junit.Test;

import com.renreria.lisa.LisaTestSupport;
import com.renreria.lisa.modules.gui.GuiTestKit;
import com.renreria.lisa.modules.image.ImageWrapper;
import com.renreria.lisa.modules.image.pushpull.MediaPushPullService;
import com.renreria.lisa.modules.image.pushpull.MediaSourceWrapper;

public class PreviewTest {
    static final String M = "load.%s=com.renreria.lisa.modules.%s\n";
    static final String PREVIEW = GuiTestKit.BASE
        + String.format(M, "preview", "gui.preview.PreviewModule")
        + "preview.menu.preview.weight=20\npreview.menu.manage.weight=50\npreview.menu.clearall.weight=51\n"
        + String.format(M, "image", "image.ImageModule")
        + String.format(M, "treatment", "image.treatments.TreatmentModule")
        + String.format(M, "basictreatments", "image.treatments.basic.BasicTreatmentsModule")
        + String.format(M, "basicannotations", "image.treatments.basic.BasicAnnotationsModule")
        + String.format(M, "imagepushpull", "image.pushpull.MediaPushPullModule")
        + String.format(M, "imagepushpullgui", "image.pushpull.gui.PushPullGuiModule")
        + String.format(M, "p2p", "p2pserver.P2PServerModule")
        + "p2p.tcpip.port=35679\np2p.udp.port=35680\np2p.udp.group=239.255.35.80\napp.mode=standalone\n"
        + String.format(M, "practicemanagement", "practicemanagement.PracticeManagementModule")
        + String.format(M, "patient", "patient.PatientModule")
        + String.format(M, "user", "user.UserModule")
        + String.format(M, "provider", "provider.ProviderModule")
        + String.format(M, "patientdao", "data.patient.PatientDAOModule")
        + String.format(M, "studydao", "data.study.StudyDAOModule")
        + String.format(M, "facilitydao", "data.facility.FacilityDAOModule")
        + String.format(M, "userdao", "data.user.UserDAOModule")
        + String.format(M, "hippadao", "data.hippa.HippaDAOModule");

    static void run(Runnable r) throws Exception { SwingUtilities.invokeAndWait(r); }

    @Test
    public void manageWindowsShowAndClearImages() throws Exception {
        LisaTestSupport.start(PREVIEW);
        PreviewService previews = LisaTestSupport.module("preview");
        // The first start gives one hidden default window, listed in the Preview menu.
        assertEquals(1, previews.getCount());
        assertEquals("Preview", previews.getPreviewKeys().iterator().next());
        assertEquals("Preview", GuiTestKit.item("preview").getText());

        // Preview > Manage...: a typed name and Add make a new window with its own menu item.
        GuiTestKit.click(GuiTestKit.item("preview", "clearall")); // nothing to clear yet
        GuiTestKit.click(findManage());
        final PreviewManagerForm form = GuiTestKit.window(PreviewManagerForm.class, 5000);
        run(new Runnable() { public void run() { form.previewText.setText("Left"); } });
        GuiTestKit.click(form.addButton);
        assertEquals(2, previews.getCount());
        PreviewWindow left = previews.get("Left");
        assertTrue(left.isVisible());
        assertEquals(2, form.previewList.getModel().getSize());

        // Undo and redo of the add, from the form's own menu bar.
        JMenuItem undo = (JMenuItem) form.getJMenuBar().getComponent(0);
        GuiTestKit.click(undo);
        assertNull(previews.get("Left"));
        GuiTestKit.click((JMenuItem) form.getJMenuBar().getComponent(1));
        left = previews.get("Left");
        assertNotNull(left);
        GuiTestKit.click(form.finishButton);
        assertFalse(form.isDisplayable());

        // An image pushed to sink "preview" with the window title as selector shows there.
        MediaPushPullService pushPull = LisaTestSupport.module("imagepushpull");
        ImageWrapper image = new ImageWrapper();
        image.setSourceImage(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB));
        pushPull.pushMedia(pushPull.getSource("preview"), new MediaSourceWrapper(image, "img"),
                pushPull.getSink("preview"), "Left");
        assertSame(image, left.getMediaItem());
        assertTrue(left.isVisible());

        // Preview > Clear all empties every window.
        GuiTestKit.click(GuiTestKit.item("preview", "clearall"));
        assertNull(left.getMediaItem());
    }

    /** Preview > Manage...; the per-window items carry the same name, so match the text too. */
    static JMenuItem findManage() {
        for (java.awt.Component c : ((javax.swing.JMenu) GuiTestKit.item("preview")).getMenuComponents()) {
            if ("manage".equals(c.getName()) && "Manage...".equals(((JMenuItem) c).getText())) return (JMenuItem) c;
        }
        return null;
    }
}
