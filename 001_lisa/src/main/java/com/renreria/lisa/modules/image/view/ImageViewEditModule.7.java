package com.renreria.lisa.modules.image.view;

import com.renreria.lisa.core.Application;
import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.core.modulemanager.Module;
import com.renreria.lisa.modules.debugger.DebuggerService;
import com.renreria.lisa.modules.gui.View;
import com.renreria.lisa.modules.gui.preferences.PreferenceListener;
import com.renreria.lisa.modules.image.AnnotationStack;
import com.renreria.lisa.modules.image.ImageWrapper;
import com.renreria.lisa.modules.image.Operator;
import com.renreria.lisa.modules.image.OperatorListener;
import com.renreria.lisa.modules.image.Treatment;
import com.renreria.lisa.modules.image.TreatmentStack;
import com.renreria.lisa.modules.image.filmstrip.ThumbnailClickedListener;
import com.renreria.lisa.modules.image.metadata.MetaDataStack;
import com.renreria.lisa.modules.image.pushpull.MediaSink;
import com.renreria.lisa.modules.image.pushpull.MediaSource;
import com.renreria.lisa.modules.image.treatments.basic.BrightnessContrastTreatment;
import com.renreria.lisa.modules.invoker.InvokerListener;
import com.renreria.lisa.modules.patient.PatientListener;
import com.renreria.lisa.modules.properties.PropertiesListener;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.util.ResourceBundle;
import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;

public class ImageViewEditModule extends Module implements View, MouseListener, MouseMotionListener, MouseWheelListener, OperatorListener, PreferenceListener,
        MediaSink, MediaSource, InvokerListener, ThumbnailClickedListener, PatientListener, PropertiesListener {

    // Handle to the debugger service.
    private DebuggerService bug;

    // This module's resource bundle.
    private ResourceBundle myBundle;

    // The scroll pane which contains the image panel.
    private JScrollPane selectedScrollPane;

    // Our panel containing all this module's content.
    private ImageViewEditPanel ourPanel = null;

    // The lisa image we are currently viewing.
    private ImageWrapper currentImage = null;

    // Are we currently (for any reason) viewing the initial image?
    public boolean currentlyViewingInitialImage = true;

    // Popup menu for when the user right-clicks on the image.
    private JPopupMenu imagePopupMenu = null;

    // A helper object to display the image with labels on it.
    private MyDisplayJAI panelWrappedImage;

    // The current zoom level of the displayed image.
    private ZoomInfo currentZoomLevel = null;

    // Are we in a zoom mode?  If so for now only zoom mode is rubber band, so it is the rubber band
    // case that is checked.
    private boolean rubberBandZoomMode = false;

    // Bounds of the region being edited, and the operator holding the markers and region being edited.
    private int regionTop;
    private int regionBottom;
    private int regionLeft;
    private int regionRight;
    private Operator currentMarkersAndRegionOperator = null;

    // When the mouse is clicked we store the point here.
    private Point clickPoint = null;

    // Set while the user pans the image.
    private boolean panMode = false;

    // If we are currently editing from the Brightness / Contrast Treatment
    private boolean bcMode = false;

    // The marker being dragged, or null.
    private ViewMarker markerMoveMode = null;

    // When the user is moving the whole region
    private boolean regionMoveModeCenter = false;

    // When the user is dragging the rectangle from the edges
    private boolean regionMoveModeTop = false;
    private boolean regionMoveModeBottom = false;
    private boolean regionMoveModeLeft = false;
    private boolean regionMoveModeRight = false;

    // Which of the three operator stacks are we now editing?
    private OperatorSystem currentOperatorSystem = OperatorSystem.PRE_NORMAL_STACK;

    // This panel contains all of the operator gui panels when the module is in the normal viewing mode.
    private Box operatorStackPanel = null;

    // The selected operator panel, or null if none is selected.
    private OperatorPanel selectedOperatorPanel = null;

    /**
     * The three operator stacks the side panel can show. buildOperatorStackGui gives each one a
     * branch.
     */
    public enum OperatorSystem { ANNOTATION_STACK, PRE_NORMAL_STACK, META_DATA_STACK };

    @Override
    public void mouseReleased(MouseEvent e) {

        bug.logMessage("drag", "currentMarkersAndRegionOperator = " + currentMarkersAndRegionOperator);

        try {

            // Only one drag action is finished per release, in this order: region, marker, pan,
            // rubber band zoom, then brightness/contrast.
            if (regionMoveModeCenter || regionMoveModeTop || regionMoveModeBottom || regionMoveModeLeft || regionMoveModeRight) {
                // All five region flags are cleared together, so no edge stays latched into the
                // next drag.
                regionMoveModeCenter = false;
                regionMoveModeTop = false;
                regionMoveModeBottom = false;
                regionMoveModeLeft = false;
                regionMoveModeRight  = false;
                // The rectangle is rebuilt from the four bounds tracked during the drag and handed
                // to the operator only now, on release.
                Rectangle newRect = new Rectangle(regionLeft, regionTop, regionRight - regionLeft, regionBottom - regionTop);
                assert(currentMarkersAndRegionOperator != null);
                currentMarkersAndRegionOperator.setEditRectangle(newRect, false);
            }
            else if (markerMoveMode != null) {
                int index = markerMoveMode.getIndex();
                int xP = Math.round(markerMoveMode.getX());
                int yP = Math.round(markerMoveMode.getY());
                assert(currentMarkersAndRegionOperator != null);
                // The marker's float position is rounded to whole pixels before it is stored in
                // the operator.
                currentMarkersAndRegionOperator.setEditPoint(index, new Point(xP, yP), false);
                panelWrappedImage.repaint();
                markerMoveMode = null;
            }
            else if (panMode) {
                panMode = false;
            }
            else if (rubberBandZoomMode == true && panelWrappedImage.isRubberbanding()) {
                // Both the view's rubber band flag and the module's zoom mode are cleared, so the
                // next drag does not start another zoom.
                panelWrappedImage.setRubberbanding(false);

                // Turn off the rubber band zoom mode.
                rubberBandZoomMode  = false;

                // Get the well formed shape of the rubberband.
                Rectangle rect = panelWrappedImage.convertRubberBandToWellFormedRectangle();

                // The rubber band is in displayed (zoomed) pixels, so each edge is divided by the
                // zoom to get image pixels. At zoom 2.0 a band at x=200, width 300 becomes x=100,
                // width 150.
                zoomToRegion(new Rectangle( Math.round(rect.x / currentZoomLevel.zoomValue.floatValue() ),
                                            Math.round(rect.y / currentZoomLevel.zoomValue.floatValue() ),
                                            Math.round(rect.width / currentZoomLevel.zoomValue.floatValue() ),
                                            Math.round(rect.height / currentZoomLevel.zoomValue.floatValue()) ) );

                updateStatusPanelMessage("");


            }
            else if (bcMode) {
                Treatment t = currentImage.getBrightnessContrastTreatment();
                if (t != null && t instanceof BrightnessContrastTreatment) {
                    BrightnessContrastTreatment bct = (BrightnessContrastTreatment)t;

                    double w = ourPanel.getWidth();
                    double h = ourPanel.getHeight();

                    // deltaX and deltaY subtract half the panel size from the screen position, so
                    // they only give the drag distance if clickPoint was stored in the same
                    // offset-from-half-panel frame.
                    double deltaX = e.getXOnScreen() - (w / 2.0d) - clickPoint.getX();
                    double deltaY = e.getYOnScreen() - (h / 2.0d) - clickPoint.getY();

                    // A drag of rangeLength pixels sweeps a whole brightness or contrast range.
                    // For an 800x600 panel rangeLength is 300, so with a brightness range of -1 to
                    // 1 a 150 px drag moves brightness by 1.
                    double rangeLength = Math.min(w, h) / 2.0d;
                    double rangeHalfLength = rangeLength / 2.0d;

                    double minX = clickPoint.getX() - rangeHalfLength;
                    double maxX = clickPoint.getX() + rangeHalfLength;
                    double minY = clickPoint.getY() - rangeHalfLength;
                    double maxY = clickPoint.getY() + rangeHalfLength;

                    // Vertical drag changes brightness, horizontal drag changes contrast, both clamped to their ranges.
                    double brightnessMin = bct.getBrightnessMin();
                    double brightnessMax = bct.getBrightnessMax();
                    // deltaY is subtracted because screen y grows downward, so dragging up raises
                    // brightness. The value is always measured from the start brightness, not the
                    // last update, and then clamped to [min, max].
                    double newB = Math.min( brightnessMax,
                                            Math.max( brightnessMin,
                                                      bct.getStartBrightness() - (brightnessMax - brightnessMin) / rangeLength * deltaY ) );

                    double contrastMin = bct.getContrastMin();
                    double contrastMax = bct.getContrastMax();
                    // Dragging right raises contrast, measured from the start contrast and clamped
                    // to [min, max].
                    double newC = Math.min( contrastMax,
                                            Math.max( contrastMin,
                                                      bct.getStartContrast() + (contrastMax - contrastMin) / rangeLength * deltaX ) );

                    System.out.println("b: " + newB + ", c: " + newC);
                    bct.updateBrightnessContrast(newB, newC, false);
                }

            }
            else if (panelWrappedImage.isRubberbanding()){

            }

            //If this is a right mouse click, popup the menu
            if ( e.isPopupTrigger() && currentlyViewingInitialImage == false) {
                OurMouseHelper helper = new OurMouseHelper(e.getX(), e.getY(), e.getXOnScreen(), e.getYOnScreen());

                // The menu opens 10 px up and left of the computed point.
                imagePopupMenu.show(panelWrappedImage, helper.x2 - 10, helper.y2 - 10);
            }

        }
        catch (ApplicationException ee) {
            // An ApplicationException from any step ends the whole application, not just this
            // drag.
            Application.getInstance().requestApplicationShutdown(ee);
        }

    }

    @Override
    public void mouseWheelMoved(MouseWheelEvent e) {
        // Scroll the image vertically, clamped to the scrollable range.
        int wheelRotation = e.getWheelRotation();
        bug.logMessage(this, "Wheel rotation: " + wheelRotation);

        Point oldVP = selectedScrollPane.getViewport().getViewPosition();
        // Each wheel notch scrolls 40 px, so a rotation of 3 moves the view down 120 px and -1
        // moves it up 40 px.
        int newY = oldVP.y + (wheelRotation * 40);
        Rectangle vr = selectedScrollPane.getViewport().getVisibleRect();
        // The lowest top edge at which the viewport still shows the bottom of the image.
        int maxHeight = panelWrappedImage.getHeight() - vr.height;

        // The lower bound is checked first, so the view never scrolls above the top of the image.
        if (newY < 0)
        	newY = 0;
        else if (newY > maxHeight)
        	newY = maxHeight;
        	
        Point newVP = new Point(oldVP.x, newY);
        selectedScrollPane.getViewport().setViewPosition(newVP);
    }

//  Build the operator GUI.
    private void buildOperatorStackGui() throws ApplicationException {

        // The selected operator is captured before removeAll, which discards the panel that holds
        // it, so it can be selected again at the end.
        Operator currentOp = selectedOperatorPanel != null ? selectedOperatorPanel.getOperator() : null;

        operatorStackPanel.removeAll();
        
        // With no image the panel is left empty, and the bottom filler and the revalidate are
        // skipped.
        if (currentImage == null) {
            bug.logMessage(this, "No current image.  Returning.");
            return;
        }

        else if (currentOperatorSystem == OperatorSystem.PRE_NORMAL_STACK) {

            TreatmentStack preStack = currentImage.getPreTreatmentStack();
            // Pre-treatment operators come first. buildOperatorPanel gets true only for pre
            // stacks.
            if (preStack != null && preStack.size() > 0) {
                int count = 0;
                for(Operator o : preStack) {
                    if (o.isGuiVisible()) {
                        count++;
                        OperatorPanel opGui = buildOperatorPanel(o, preStack, true);
                        operatorStackPanel.add(opGui);
                        operatorStackPanel.add(Box.createVerticalStrut(4));
                        updateOperatorGUI(o);
                    }
                }

                // The separator goes in only when at least one pre-treatment operator was shown,
                // so an empty or all-hidden pre stack leaves no line.
                if (count > 0) {
                    // To signify the end, insert a line below the last item in the pre-treatment stack.
                    JPanel pointsLabelAboveLine = new JPanel();
                    pointsLabelAboveLine.setBackground(Color.BLACK);
                    pointsLabelAboveLine.setPreferredSize(new Dimension(10, 10));
                    operatorStackPanel.add(pointsLabelAboveLine);
                    pointsLabelAboveLine.setToolTipText(myBundle.getString("tooltip.enhancement.stack.pre.treatmetn"));
                    operatorStackPanel.add(Box.createVerticalStrut(4));
                }

            }

            // The pre stack may be missing, but the treatment stack must exist; its absence is
            // treated as fatal.
            if (currentImage.getTreatmentStack() == null) {
                throw new ApplicationException("Error 173: Trying to display an image with no treatment stack.  One should have been automatically inserted!");
            }

            TreatmentStack stack = currentImage.getTreatmentStack();
            bug.logMessage(this, "Building gui for treatment stack.  Num treatments: " + stack.size());

            int count = 0;
            for(Operator o : stack) {
                if (o.isGuiVisible()) {
                    count++;
                    OperatorPanel opGui = buildOperatorPanel(o, stack, false);
                    operatorStackPanel.add(opGui);
                    operatorStackPanel.add(Box.createVerticalStrut(4));
                    updateOperatorGUI(o);
                }
            }

            // The empty message counts only visible operators, so a stack that holds only hidden
            // operators still shows it.
            if (count == 0) {
                JLabel emptyLabel1 = new JLabel(myBundle.getString("treatmentstack.emptymessage.part1"));
                JLabel emptyLabel2 = new JLabel(myBundle.getString("treatmentstack.emptymessage.part2"));
                emptyLabel1.setHorizontalAlignment(JLabel.CENTER);
                emptyLabel2.setHorizontalAlignment(JLabel.CENTER);

                operatorStackPanel.add(Box.createVerticalStrut(10));
                operatorStackPanel.add(emptyLabel1);
                operatorStackPanel.add(emptyLabel2);

            }

            // Show the b/c treatment.
            Treatment bcTr = currentImage.getBrightnessContrastTreatment();
            // The brightness/contrast treatment sits below its own separator line, after the
            // treatment stack or its empty message, and is built with the treatment stack as its
            // container.
            if (bcTr != null && bcTr.isGuiVisible()) {
                JPanel pointsLabelAboveLine = new JPanel();
                pointsLabelAboveLine.setBackground(Color.BLACK);
                pointsLabelAboveLine.setPreferredSize(new Dimension(10, 10));
                operatorStackPanel.add(pointsLabelAboveLine);
                operatorStackPanel.add(Box.createVerticalStrut(4));

                count++;
                OperatorPanel opGui = buildOperatorPanel(bcTr, stack, false);
                operatorStackPanel.add(opGui);
                operatorStackPanel.add(Box.createVerticalStrut(4));
                updateOperatorGUI(bcTr);
            }
        }
        else if (currentOperatorSystem == OperatorSystem.ANNOTATION_STACK) {

            // If annotations are marked hidden, change this state until we have something to display.
            if (ourPanel.hideAnnotationsToggleButton.isSelected()) {
                ourPanel.hideAnnotationsToggleButton.setSelected(false);
                currentImage.getAnnotationStack().setEnabled(true, false);
            }

            if (currentImage.getAnnotationStack() == null) {
                throw new ApplicationException("Error 173: There is no annotation stack for this image.");
            }

            AnnotationStack stack = currentImage.getAnnotationStack();
            bug.logMessage(this, "Building gui for annotaion stack.  Num treatments: " + stack.size());

            int count = 0;
            for(Operator o : stack) {
                if (o.isGuiVisible()) {
                    count++;
                    OperatorPanel opGui = buildOperatorPanel(o, stack, false);
                    operatorStackPanel.add(opGui);
                    operatorStackPanel.add(Box.createVerticalStrut(4));
                    updateOperatorGUI(o);
                }
            }

            if (count == 0) {
                JLabel emptyLabel1 = new JLabel(myBundle.getString("annotationstack.emptymessage.part1"));
                JLabel emptyLabel2 = new JLabel(myBundle.getString("annotationstack.emptymessage.part2"));
                emptyLabel1.setHorizontalAlignment(JLabel.CENTER);
                emptyLabel2.setHorizontalAlignment(JLabel.CENTER);

                operatorStackPanel.add(Box.createVerticalStrut(10));
                operatorStackPanel.add(emptyLabel1);
                operatorStackPanel.add(emptyLabel2);

            }
        }
        else if (currentOperatorSystem == OperatorSystem.META_DATA_STACK) {

            // If annotations are marked hidden, change this state until we have something to display.
            if (ourPanel.hideAnnotationsToggleButton.isSelected()) {
                ourPanel.hideAnnotationsToggleButton.setSelected(false);
                currentImage.getMetaDataStack().setEnabled(true, false);
            }

            MetaDataStack preStack = currentImage.getPreMetaDataStack();
            if (preStack != null && preStack.size() > 0) {
                int count = 0;
                for(Operator o : preStack) {
                    if (o.isGuiVisible()) {
                        count++;
                        OperatorPanel opGui = buildOperatorPanel(o, preStack, true);
                        operatorStackPanel.add(opGui);
                        operatorStackPanel.add(Box.createVerticalStrut(4));
                        updateOperatorGUI(o);
                    }
                }

                // The pre meta data separator reuses the pre-treatment tooltip key.
                if (count > 0) {
                    // To signify the end, insert a line below the last item in the pre-meta-data stack.
                    JPanel pointsLabelAboveLine = new JPanel();
                    pointsLabelAboveLine.setBackground(Color.BLACK);
                    pointsLabelAboveLine.setPreferredSize(new Dimension(10, 10));
                    operatorStackPanel.add(pointsLabelAboveLine);
                    pointsLabelAboveLine.setToolTipText(myBundle.getString("tooltip.enhancement.stack.pre.treatmetn"));
                    operatorStackPanel.add(Box.createVerticalStrut(4));
                }

            }

            // The pre meta data stack may be missing, but the meta data stack must exist.
            if (currentImage.getMetaDataStack() == null) {
                throw new ApplicationException("Error 173: There is no meta data stack for this image.");
            }

            MetaDataStack stack = currentImage.getMetaDataStack();
            bug.logMessage(this, "Building gui for MetaData stack.  Num treatments: " + stack.size());

            int count = 0;
            for(Operator o : stack) {
                if (o.isGuiVisible()) {
                    count++;
                    OperatorPanel opGui = buildOperatorPanel(o, stack, false);
                    operatorStackPanel.add(opGui);
                    operatorStackPanel.add(Box.createVerticalStrut(4));
                    updateOperatorGUI(o);
                }
            }

            if (count == 0) {
                JLabel emptyLabel1 = new JLabel(myBundle.getString("metadatastack.emptymessage.part1"));
                JLabel emptyLabel2 = new JLabel(myBundle.getString("metadatastack.emptymessage.part2"));
                emptyLabel1.setHorizontalAlignment(JLabel.CENTER);
                emptyLabel2.setHorizontalAlignment(JLabel.CENTER);

                operatorStackPanel.add(Box.createVerticalStrut(10));
                operatorStackPanel.add(emptyLabel1);
                operatorStackPanel.add(emptyLabel2);

            }
        }
        else {
            // Reached only if a new OperatorSystem value has no branch above.
            assert(false);
        }

        // Insert blank panel on the bottom
        JPanel dummyPanel = new JPanel();
        // A tall filler at the bottom takes up the spare height, so the operator panels stay
        // packed at the top of the Box.
        dummyPanel.setPreferredSize(new Dimension(10, 1000));
        operatorStackPanel.add(dummyPanel);

        // The scroll pane is refreshed only while the panel is visible.
        if (ourPanel.isVisible()) {
            // Refresh the scroll pane so the rebuilt operator panels are shown.
            ourPanel.treatmentStackScrollPane.revalidate();
            ourPanel.treatmentStackScrollPane.repaint();
        }

        // If an image for which there is a selected operator is reloaded...  We shall attempt to
        // select it again as well.
        if (currentOp != null) {
            // If the rebuilt stacks no longer contain this operator, selectOperator decides what
            // happens.
            selectOperator(currentOp);
        }

    }

}
