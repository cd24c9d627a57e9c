package com.renreria.lisa.modules.image.view;

import static com.renreria.lisa.LisaTestSupport.*;
import static org.junit.Assert.*;

import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.MenuSelectionManager;

import org.junit.BeforeClass;
import org.junit.Test;

import com.renreria.lisa.modules.gui.GuiService;
import com.renreria.lisa.modules.image.pushpull.MediaSourceWrapper;
import com.renreria.lisa.modules.image.pushpull.gui.IconWrapper;

/** The View/Edit tab: the filmstrip menu on a right press, and markers kept to their own pane. */
public class PaneMenuAndMarkerTest {

    static ImageViewEditModule view;

    @BeforeClass
    public static void startTheViewTab() throws Exception {
        startProgram();
        view = module("imageviewedit");
        final GuiService gui = module("gui");
        onEdt(() -> gui.getMainViewManager().showView("imageviewedit"));
    }

    /** X11 reports the popup trigger on the press of the right button, not on its release. */
    @Test
    public void rightPressOnAThumbnailOpensItsMenu() throws Exception {
        final List<MediaSourceWrapper> media = new ArrayList<MediaSourceWrapper>();
        media.add(new MediaSourceWrapper(image(40, 30), "img"));
        onEdt(() -> view.ourFilmStrip.setMediaList(media));
        final IconWrapper icon = find(view.ourFilmStrip.getJPanel(), IconWrapper.class);
        onEdt(() -> icon.dispatchEvent(new MouseEvent(icon, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(),
                MouseEvent.BUTTON3_DOWN_MASK, 5, 5, 1, true, MouseEvent.BUTTON3)));
        Object[] path = onEdt(() -> MenuSelectionManager.defaultManager().getSelectedPath());
        assertTrue(path.length > 0 && path[0] instanceof JPopupMenu && ((JPopupMenu) path[0]).isShowing());
        onEdt(() -> MenuSelectionManager.defaultManager().clearSelectedPath());
    }

    @Test
    public void aMarkerInPaneOneIsNotInPaneTwo() throws Exception {
        ImageViewEditTest.open(image(60, 40), image(40, 60));
        // The images reach the panes in a later turn of the event thread.
        for (int i = 0; i < 100 && view.currentlyViewingInitialImage; i++) Thread.sleep(50);
        onEdt(() -> { });
        // A Calibration added to the image in pane 1 is selected: its two points show as markers there.
        JPopupMenu add = field(view, "addTreatmentsPopupMenu");
        for (JMenuItem item : all(add, JMenuItem.class))
            if ("physicalcalibration".equals(item.getName())) click(item);
        @SuppressWarnings("unchecked")
        List<MyDisplayJAI> panes = (List<MyDisplayJAI>) field(view, "panelWrappedImageList");
        List<ViewMarker> inPaneOne = new ArrayList<ViewMarker>(panes.get(0).getMarkers());
        assertFalse(inPaneOne.isEmpty());
        for (ViewMarker m : inPaneOne) assertFalse(panes.get(1).getMarkers().contains(m));
    }
}
