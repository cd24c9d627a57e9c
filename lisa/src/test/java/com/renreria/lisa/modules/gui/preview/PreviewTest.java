package com.renreria.lisa.modules.gui.preview;

import static com.renreria.lisa.LisaTestSupport.*;
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;

import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import org.junit.Test;

import com.renreria.lisa.LisaTestSupport;
import com.renreria.lisa.modules.image.ImageWrapper;
import com.renreria.lisa.modules.image.pushpull.MediaPushPullService;
import com.renreria.lisa.modules.image.pushpull.MediaSourceWrapper;

public class PreviewTest {
    static void run(Runnable r) throws Exception { SwingUtilities.invokeAndWait(r); }

    @Test
    public void manageWindowsShowAndClearImages() throws Exception {
        startProgram();
        PreviewService previews = LisaTestSupport.module("preview");
        // The first start gives one hidden default window, listed in the Preview menu.
        assertEquals(1, previews.getCount());
        assertEquals("Preview", previews.getPreviewKeys().iterator().next());
        assertEquals("Preview", item("preview").getText());

        // Preview > Manage...: a typed name and Add make a new window with its own menu item.
        click(item("preview", "clearall")); // nothing to clear yet
        click(findManage());
        final PreviewManagerForm form = window(PreviewManagerForm.class, null);
        run(new Runnable() { public void run() { form.previewText.setText("Left"); } });
        click(form.addButton);
        assertEquals(2, previews.getCount());
        PreviewWindow left = previews.get("Left");
        assertTrue(left.isVisible());
        assertEquals(2, form.previewList.getModel().getSize());

        // Undo and redo of the add, from the form's own menu bar.
        JMenuItem undo = (JMenuItem) form.getJMenuBar().getComponent(0);
        click(undo);
        assertNull(previews.get("Left"));
        click((JMenuItem) form.getJMenuBar().getComponent(1));
        left = previews.get("Left");
        assertNotNull(left);

        // A rejected add or remove leaves nothing for undo to take back.
        run(new Runnable() { public void run() { form.previewText.setText("Left"); } });
        dialogs(press(form.addButton), null, "OK");
        click(undo);
        assertSame(left, previews.get("Left"));
        run(new Runnable() { public void run() { form.previewText.setText("Right"); } });
        dialogs(press(form.removeButton), null, "OK");
        click(undo);
        assertNull(previews.get("Right"));
        click(form.finishButton);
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
        click(item("preview", "clearall"));
        assertNull(left.getMediaItem());

        // A name with a comma is saved at exit and restored at the next start.
        onEdt(new Act() { public void run() { previews.add("Upper, left"); } });
        ((PreviewModule) previews).destroy();
        click(findManage());
        final PreviewManagerForm manager = window(PreviewManagerForm.class, null);
        for (final String name : new String[] {"Preview", "Left", "Upper, left"}) {
            run(new Runnable() { public void run() { manager.previewText.setText(name); } });
            click(manager.removeButton);
        }
        click(manager.finishButton);
        assertEquals(0, previews.getCount());
        onEdt(new Act() { public void run() throws Exception { ((PreviewModule) previews).processGoVisual(); } });
        assertEquals(3, previews.getCount());
        assertNotNull(previews.get("Upper, left"));
    }

    /** Preview > Manage...; the per-window items carry the same name, so match the text too. */
    static JMenuItem findManage() {
        for (java.awt.Component c : ((javax.swing.JMenu) item("preview")).getMenuComponents()) {
            if ("manage".equals(c.getName()) && "Manage...".equals(((JMenuItem) c).getText())) return (JMenuItem) c;
        }
        return null;
    }
}
