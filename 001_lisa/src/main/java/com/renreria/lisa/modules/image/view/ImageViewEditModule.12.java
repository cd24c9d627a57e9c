package com.renreria.lisa.modules.image.view;

import com.renreria.lisa.core.Application;
import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.core.modulemanager.Module;
import com.renreria.lisa.modules.data.patient.OwnerEntity;
import com.renreria.lisa.modules.data.patient.PatientEntity;
import com.renreria.lisa.modules.data.series.SeriesDAO;
import com.renreria.lisa.modules.data.study.StudyEntity;
import com.renreria.lisa.modules.database.orm.OrmException;
import com.renreria.lisa.modules.debugger.DebuggerService;
import com.renreria.lisa.modules.gui.GuiService;
import com.renreria.lisa.modules.gui.View;
import com.renreria.lisa.modules.gui.preferences.PreferenceListener;
import com.renreria.lisa.modules.image.ImageWrapper;
import com.renreria.lisa.modules.image.OperatorListener;
import com.renreria.lisa.modules.image.doubleclick.DoubleClickService;
import com.renreria.lisa.modules.image.filmstrip.Filmstrip;
import com.renreria.lisa.modules.image.filmstrip.ThumbnailClickedListener;
import com.renreria.lisa.modules.image.pushpull.MediaPushPullService;
import com.renreria.lisa.modules.image.pushpull.MediaSink;
import com.renreria.lisa.modules.image.pushpull.MediaSource;
import com.renreria.lisa.modules.image.pushpull.MediaSourceWrapper;
import com.renreria.lisa.modules.invoker.Invoker;
import com.renreria.lisa.modules.invoker.InvokerListener;
import com.renreria.lisa.modules.invoker.InvokerService;
import com.renreria.lisa.modules.layout.gui.StudyPushPull;
import com.renreria.lisa.modules.patient.PatientListener;
import com.renreria.lisa.modules.patient.PatientService;
import com.renreria.lisa.modules.properties.PropertiesListener;
import java.awt.Color;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.ResourceBundle;
import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;

public class ImageViewEditModule extends Module implements View, MouseListener, MouseMotionListener, MouseWheelListener, OperatorListener, PreferenceListener, MediaSink, MediaSource, InvokerListener, ThumbnailClickedListener, PatientListener, PropertiesListener {

    private static final Color imageBackgroundColor = Color.BLACK;

    /**
     * The number of scroll panes needed to display on this screen.
     */
    private static int SCROLL_PANES_NEEDED = 4;

    public Filmstrip ourFilmStrip = null;

    /**
     * The diagnosis module's currentDiagnosisMedia object.
     */
    private StudyPushPull currentDiagnosisMedia = null;

    /**
     * Our debug utility class.
     */
    private DebuggerService bug;

    /**
     * Utility used for undo/redo.
     */
    private InvokerService invokerService;

    /**
     * Utility for controlling the GUI.
     */
    private GuiService guiService;

    private MediaPushPullService imagePushPullService;

    private DoubleClickService doubleClickService;

    private SeriesDAO seriesDAO;

    private PatientService patientService;

    private ResourceBundle myBundle;

    /**
     * The currently selected scroll pane.
     */
    private JScrollPane selectedScrollPane;

    /**
     * Our main panel for the view image screen.
     */
    private ImageViewEditPanel ourPanel = null;

    /**
     * Our image object.
     */
    private ImageWrapper currentImage = null;

    /**
     * Used to change between multiple images on layout screen.
     */
    private List<ImageWrapper> currentImageList = new ArrayList<ImageWrapper>();

    /**
     * Index for currently selected image (used for updating the Filmstrip).
     */
    int currentImageIndex = 0;

    /**
     * Flag to tell whether or not the screen is currently displaying a blank screen (used when new patient entered).
     */
    public boolean currentlyViewingInitialImage = true;

    /**
     * Index of the zoom to fit entry in the zoom combo box.
     */
    int zoomFitIndex;
    
    /**
     * The JAI wrapped version of our image object. Used in the layout screen
     * imageScrollPane.
     */
    private MyDisplayJAI panelWrappedImage;

    /**
     * Used to change between multiple images on layout screen.
     */
    List<MyDisplayJAI> panelWrappedImageList = new ArrayList<MyDisplayJAI>();

    /**
     * Index for currently selected MyDisplayJAI (used for updating the correct
     * pane).
     */
    int panelWrappedImageIndex = 0;

    /**
     * Current zoom level of the image object.
     */
    private ZoomInfo currentZoomLevel = null;

    /**
     * Used for changing zoom levels in layout screen.
     */
    List<ZoomInfo> currentZoomList = new ArrayList<ZoomInfo>();

    /**
     * This flag is true when the image is currently being updated via JAI. It
     * is set to false by the paintCallback mechanism.
     */
    private boolean imageUpdateInProgress = false;

    /**
     * This queue holds the next update image Runnable, while an update is
     * already in progress.
     */
    private Runnable updateImageQueue = null;

    /**
     * Our markers to be drawn on the image.
     */
    List<ViewMarker> viewMarkers = null;

    /**
     * Bounds of the editable region.
     */
    private int regionTop;
    private int regionBottom;
    private int regionLeft;
    private int regionRight;

    /**
     * Flag for allowing region editing.
     */
    private boolean enableRegionEdit = false;

    /**
     * Flag for allowing manipulation of regions and markers.
     */
    private boolean enableRegionAndMarkerManipulation = true;

    /**
     * Remembers where this module was called from.
     */
    private String imageSource = "";
    
    private List<MediaSourceWrapper> transferredImages = new ArrayList<MediaSourceWrapper>();
    
    private Long currentPatientId = null;
    private Long currentStudyId = null;

    private void updateUndoRedoButtons() throws ApplicationException {
        // Does nothing before the panel is built. Enabled tooltips append the name of the next
        // command.
        if (ourPanel != null) {
            Invoker invoker = invokerService.getDefaultInvoker();
            if (invoker.canUndo()) {
                ourPanel.undoButton.setEnabled(true);
                ourPanel.undoButton.setToolTipText(myBundle.getString("tooltip.undo.enhancement") + invoker.getNameOfNextUndoCommand());
            }
            else {
                ourPanel.undoButton.setEnabled(false);
                ourPanel.undoButton.setToolTipText(myBundle.getString("tooltip.no.undo"));
            }
            if (invoker.canRedo()) {
                ourPanel.redoButton.setEnabled(true);
                ourPanel.redoButton.setToolTipText(myBundle.getString("tooltip.redo.enhancement") + invoker.getNameOfNextRedoCommand());
            }
            else {
                ourPanel.redoButton.setEnabled(false);
                ourPanel.redoButton.setToolTipText(myBundle.getString("tooltip.no.redo"));
            }
        }
    }

    @Override
    public void invokerEvent(List<String> undoList, List<String> redoList) {
        try {
            // An error while refreshing the buttons requests application shutdown.
            updateUndoRedoButtons();
        } catch (ApplicationException e) {
            Application.getInstance().requestApplicationShutdown(e);
        }
    }

    private void verifyStudy(boolean reloadImages) throws ApplicationException, OrmException, IOException {

        PatientEntity patient = patientService.getCurrentPatient();
        StudyEntity study = patientService.getCurrentStudy();

        boolean reloadStudy = false;
        
        // Without a patient, only the filmstrip is refreshed and nothing is reloaded.
        if (patient == null){
            changeFilmstripMediaList();
            return;
        }
        if (study == null){
            changeFilmstripMediaList();
        } else {
            // A study opened by double-click is not reloaded here.
            if (doubleClickService.isDoubleClicked()){
            } else {
                reloadStudy = true;
                currentStudyId = study.getId();
            }
        }
        
        if (reloadStudy == true){
            bug.logMessage(this,"Reloading an old study: id = " + currentStudyId);
            guiService.setGuiWait(true);
            if (reloadImages == true){
                if(imageSource.equalsIgnoreCase("doubleclick")){
                    currentDiagnosisMedia.getStudyMedia().addAll(doubleClickService.getSelectedList());
                } else {
                    currentDiagnosisMedia.getStudyMedia().addAll(transferredImages);
                }
                // One image or none is treated as no selection. The list is then replaced by all
                // media of the current study, so a single transferred image still yields the full
                // filmstrip.
                if(currentDiagnosisMedia.getStudyMedia().isEmpty() || currentDiagnosisMedia.getStudyMedia().size() <= 1){
                    currentDiagnosisMedia.getStudyMedia().clear();
                    currentDiagnosisMedia.getStudyMedia().addAll(patientService.getStudyMedia());
                }
            }
            changeFilmstripMediaList();
            patientService.setCurrentOwnerPatientStudy(null,null,currentStudyId);
            guiService.setGuiWait(false);
        }
        
    }

    // Shows a blank image when the current image's series no longer belongs to the current study
    private void checkImageState() {
        // The double-click and pushed-media flags are one-shot. Each is cleared here and skips the
        // series check only once.
        if (doubleClickService.isDoubleClicked()){
            doubleClickService.setDoubleClicked(false);
        } else {
            if (imagePushPullService.isPushedMedia()){
                imagePushPullService.setPushMediaFlag(false);
            } else {
                Long sId = currentImage.getSeriesId();
                if (sId != null){ //only images loaded from a series are moved and when there is no series id we don't need to worry
                    try {
                        if(seriesDAO.retrieveStudyForSeries(sId).equals(patientService.getCurrentStudy())){
                            //the series id for the currently selected image exists in the current study so do nothing
                        } else {
                            //the series id for the currently selected image cannot be found in the current study so show a black image
                                ImageWrapper image = createInitialMediaItem(10, 10, imageBackgroundColor);
                                image.setSeriesId(null);
                                image.setBlankImage(true);
    
                                setNewImage(image);
                                currentImage.setDirtyFlag(false);
    
                                currentlyViewingInitialImage = true;
                        }
                    } catch (ApplicationException e) {
                        // If the lookup fails, the stack trace is printed and the current image
                        // stays as it is.
                        e.printStackTrace();
                    } catch (OrmException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * This is called by patient service any time a new pt/study/owner is loaded and it makes sure we display just this filmstrip for that patient
     */
    @Override
    public void patientChangeEvent(OwnerEntity owner, PatientEntity patient, StudyEntity study) throws ApplicationException {
        // Null-safe test that the study id changed, including a change to or from no study.
        if( (currentStudyId == null && study != null) || 
                (currentStudyId != null && study == null) || 
                (currentStudyId != null && study != null && !currentStudyId.equals(study.getId()))){

            ImageWrapper image = createInitialMediaItem(10, 10, imageBackgroundColor);
            image.setSeriesId(null);
            image.setBlankImage(true);
            setNewImage(image);
            currentImage.setDirtyFlag(false);
            currentlyViewingInitialImage = true;
            currentDiagnosisMedia.getStudyMedia().clear();
            if (ourFilmStrip != null) {
                ourFilmStrip.updateFilmStrip();
            }
            if (ourPanel != null) {
                // Every pane gets the blank image and the fit zoom. Afterwards pane 0 is selected.
                for (int i = 0; i < currentImageList.size(); i++) {
                    currentImageList.set(i, image);
                    currentImageIndex = i;
                    panelWrappedImageIndex = currentImageIndex;
                    panelWrappedImage = panelWrappedImageList.get(currentImageIndex);
                    setNewImage(image);
                    updateZoomLevel(true);
                }
                setCurrentPanel(0);
            } 
            
            // The study id is recorded only after the reset, so the test above sees the previous
            // id.
            if (study != null){
                currentStudyId = study.getId();
            } else {
                currentStudyId = null;
            }
        }
        if( (currentPatientId == null && patient != null) ||
            (currentPatientId != null && patient == null) ||
            (currentPatientId != null && patient != null && !currentPatientId.equals(patient.getId()))){
            // Transferred images are dropped only when switching away from a known patient. Images
            // transferred before any patient was loaded are kept for the first one.
            if (currentPatientId != null){
                transferredImages.clear();
            }

            if (patient!=null){
                currentPatientId = patient.getId();
            } else if (study != null && study.getPatient() != null) {
                currentPatientId = study.getPatient().getId();
            } else {
                currentPatientId = null;
            }
        }
    }

    /**
     * This is called when the current study is updated...it makes sure we update the filmstrip
     */
    @Override
    public void studyUpdatedEvent(StudyEntity study) throws ApplicationException {
        currentDiagnosisMedia.getStudyMedia().clear();
        String originator = doubleClickService.getSourceClicked();
        
        // For a source naming the layout screen, one that also contains "Film" gets the full study
        // media, and any other layout source gets only the transferred images. A null or any other
        // source gets the full study media.
        if (originator != null && originator.contains("layout")){
            if (originator.contains("Film")){
                currentDiagnosisMedia.getStudyMedia().addAll(patientService.getStudyMedia());    
            } else {
                currentDiagnosisMedia.getStudyMedia().addAll(transferredImages);
            }
        } else {
            currentDiagnosisMedia.getStudyMedia().addAll(patientService.getStudyMedia());
        }
        if (ourFilmStrip != null) {
            ourFilmStrip.updateFilmStrip();
        }
    }

    /**
     * This is called when the patient service adds media to the current study...it makes sure we update the filmstrip
     */
    @Override
    public void studyMediaLoadedEvent(StudyEntity study) throws ApplicationException {
        currentDiagnosisMedia.getStudyMedia().clear();
        currentDiagnosisMedia.getStudyMedia().addAll(patientService.getStudyMedia());
        if (ourFilmStrip != null) {
            ourFilmStrip.updateFilmStrip();
        }
    }

    /**
     * This is called by patient service whenever a study is created; nothing to do here.
     */
    @Override
    public void studyCreatedEvent(StudyEntity study) throws ApplicationException {
    }

    @Override
    public void launchSpeciesBreedForm(JDialog simpleOwnerAgeForm) throws ApplicationException {
    }

    /**
     * Selects the JScrollPane showing the given viewport and adds a border
     * around it, removing the border from the other panes.
     * 
     * @param view
     * @throws ApplicationException
     */
    private void updateScrollPane(JViewport view) throws ApplicationException {

        for (int i = 0; i < ourPanel.imagePanel.getComponentCount(); i++) {
            if (ourPanel.imagePanel.getComponent(i) instanceof JScrollPane) {
                JScrollPane p = (JScrollPane) ourPanel.imagePanel.getComponent(i);

                // The index handed to setCurrentPanel is the component index in imagePanel.
                // Clicking the pane that is already selected changes nothing.
                if (p.getViewport().equals(view)) {
                    if (!p.equals(selectedScrollPane)) {
                        selectedScrollPane = p;
                        setCurrentPanel(i);
                        // The green selection border is drawn only when there is more than one
                        // pane.
                        if (SCROLL_PANES_NEEDED > 1) {
                            p.setBorder(BorderFactory.createLineBorder(Color.GREEN, 4));
                        }
                    }
                }
                else {
                    // remove the border
                    p.setBorder(null);
                }
            }
        }
    }

    /**
     * updates all the image viewers
     */
    private void updateAllScrollPanes() throws ApplicationException {
        int i = 0;
        for (i = 0; i < ourPanel.imagePanel.getComponentCount(); i++) {
            setCurrentPanel(i);
            updateImage(false, false, true);
            updateZoomLevel(true);
        }

        // The loop leaves the last pane current. With more than one pane, pane 0 is selected and
        // redrawn again so the method ends with pane 0 current.
        if (i > 1){
            setCurrentPanel(0);
            updateImage(false, false, true);
            updateZoomLevel(true);
        }
    }

    /**
     * Sets the zoom level for the image based on current settings from
     * gui/preferences.
     * 
     * @throws ApplicationException
     */
    private void updateZoomLevel(boolean reloadNeeded) throws ApplicationException {
        // With reloadNeeded, every path resets the combo box to the fit entry, reads
        // currentZoomLevel back from it and redraws. Without a reload, the zoom stored for the
        // pane at currentImageIndex is restored when it is a different object from
        // currentZoomLevel. In that case currentImageIndex must be within currentZoomList.
        if (reloadNeeded) {
            if (SCROLL_PANES_NEEDED > 1) { // Layout screen
                ourPanel.zoomComboBox.setSelectedIndex(zoomFitIndex);
                currentZoomLevel = (ZoomInfo) ourPanel.zoomComboBox.getSelectedItem();
            }
            else if (currentImage != null && currentImage.getPreScaleWidth() > 1201) {
                ourPanel.zoomComboBox.setSelectedIndex(zoomFitIndex);
                currentZoomLevel = (ZoomInfo) ourPanel.zoomComboBox.getSelectedItem();
            }
            else {
                ourPanel.zoomComboBox.setSelectedIndex(zoomFitIndex);
                currentZoomLevel = (ZoomInfo) ourPanel.zoomComboBox.getSelectedItem();
            }

            // call update to image here
            if (ourPanel != null) {
                updateImage(false, false, true);
            }
        }
        else if (currentZoomList != null && currentZoomLevel != null && currentZoomLevel != currentZoomList.get(currentImageIndex)) {
            // the list is populated and the current zoom level differs from the stored one
            setZoomLevel(currentZoomList.get(currentImageIndex), true);
            ourPanel.zoomComboBox.setSelectedItem(currentZoomLevel);
        }
    }

    /**
     * Reloads all of the lists used for the layout screen, one entry per
     * scroll pane.
     * 
     * @throws ApplicationException
     */
    private void updateLists() throws ApplicationException {

        panelWrappedImageList.clear();
        currentImageList.clear();
        currentZoomList.clear();

        ImageWrapper image = createInitialMediaItem(10, 10, imageBackgroundColor);
        image.setSeriesId(null);
        image.setBlankImage(true);
        // Makes the blank 10x10 image current, so every pane's slot in currentImageList starts
        // blank.
        setNewImage(image);
        
        // Builds one display, marker list, image slot and zoom slot per scroll pane. The three
        // lists stay the same length and are indexed together by currentImageIndex and
        // panelWrappedImageIndex.
        for (int i = 0; i < SCROLL_PANES_NEEDED; i++) {
            MyDisplayJAI panelWrappedImageTemp = new MyDisplayJAI();
            // Each pane gets a fresh marker list. After the loop, viewMarkers refers to the last
            // pane's list.
            viewMarkers = new ArrayList<ViewMarker>();
            panelWrappedImageTemp.setMarkers(viewMarkers);
            panelWrappedImageTemp.setBackground(imageBackgroundColor);
            panelWrappedImageTemp.setPaintActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent e) {
                    // Runs when a pane finishes painting. At most one update waits in
                    // updateImageQueue. The waiting Runnable is handed to the event thread and the
                    // slot is cleared so it runs only once. The wait cursor is released only when
                    // nothing is waiting, so it stays on through a chain of queued updates.
                    synchronized (this) {
                        imageUpdateInProgress = false;
                        if (updateImageQueue != null) {
                            // We have another update queued up, call
                            // invokeLater on our Runnable
                            bug.logMessage(this, "Calling invokeLater on our updateImageQueue Runnable...");
                            SwingUtilities.invokeLater(updateImageQueue);
                            updateImageQueue = null;
                        }
                        else {
                            // No queued update, so stop the Wait Cursor
                            SwingUtilities.invokeLater(new Runnable() {

                                @Override
                                public void run() {
                                    guiService.setGuiWait(false);
                                }
                            });
                        }
                    }
                }
            });
            panelWrappedImageList.add(panelWrappedImageTemp);
            currentImageList.add(currentImage);
            // currentZoomLevel may still be null here, so a zoom slot can start out null.
            currentZoomList.add(currentZoomLevel);
        }
    }

    private ImageWrapper findImageWithSeriesID(Long seriesId) {
        ImageWrapper retImage = null;

        // The last match wins. Objects.equals lets a null seriesId match media that has no series.
        // Returns null when nothing matches. Every study media item is cast to MediaSourceWrapper.
        for (int i = 0; i < currentDiagnosisMedia.getStudyMedia().size(); i++) {
            MediaSourceWrapper seriesWrapper = (MediaSourceWrapper) currentDiagnosisMedia.getStudyMedia().get(i);
            if(Objects.equals(seriesWrapper.getMedia().getSeriesId(), seriesId)){
                retImage = (com.renreria.lisa.modules.image.ImageWrapper) seriesWrapper.getMedia();
            }
        }
        return retImage;
    }

    /**
     * Drop down item with a name and a display label.
     */
    private class DropDownItem {

        public String name = null;

        public String label = null;

        public DropDownItem(String newName, String newLabel) {
            name = newName;
            label = newLabel;
        }

        /**
         * The label, not the name, is what a combo box shows.
         */
        @Override
        public String toString() {
            return label;
        }
    }

    /**
     * Operator stacks.
     */
    public enum OperatorSystem {
        ANNOTATION_STACK, PRE_NORMAL_STACK, META_DATA_STACK
    };

    /**
     * Helper class for MouseListener events.
     */
    private class OurMouseHelper {

        public int x1 = 0;

        public int y1 = 0;

        public int x2 = 0;

        public int y2 = 0;

        public int x3 = 0;

        public int y3 = 0;

        public Point upperleft = null;

        public boolean overImage = false;

        public boolean panningPossible = false;

        public ViewMarker overMarker = null;

        public boolean overRegionCenter = false;

        public boolean overRegionTop = false;

        public boolean overRegionBottom = false;

        public boolean overRegionLeft = false;

        public boolean overRegionRight = false;

        public OurMouseHelper(int mx, int my, int ax, int ay) throws ApplicationException {

            // Get the image's upper left coordinates...
            upperleft = ImageViewEditModule.this.selectedScrollPane.getViewport().getViewPosition();

            x3 = mx;
            y3 = my;

            // Converts the mouse point to an image pixel in two steps. Adding the viewport's view
            // position gives the point on the whole zoomed image component (x2/y2), and dividing
            // by the zoom gives the image pixel (x1/y1). For example, a view position of (100,
            // 50), a mouse point of (20, 30) and zoom 2.0 give x2=120, y2=80 and x1=60, y1=40.
            x2 = x3 + upperleft.x; // Exact location of where the image was clicked on the scroll pane component
            y2 = y3 + upperleft.y; // same as above

            // Exact location of where the image was clicked on the image (i.e. pixel 250, 534)
            x1 = Math.round(((float) x2 / currentZoomLevel.zoomValue.floatValue()));
            y1 = Math.round(((float) y2 / currentZoomLevel.zoomValue.floatValue())); // same as above

            // Verify the user is still over the image
            int xmook = selectedScrollPane.getX() + selectedScrollPane.getWidth();
            // The vertical bound reaches 150 pixels below the bottom of the pane, while the
            // horizontal bound stops at its right edge. The comparisons are strict, so a point
            // exactly on an edge is not over the image.
            int ymook = selectedScrollPane.getY() + selectedScrollPane.getHeight() + 150;

            if (ax > selectedScrollPane.getX() && ax < xmook && ay > selectedScrollPane.getY() && ay < ymook) {
                overImage = true;
            }

            // While the magnifier or spotlight is active, the panning, marker and region flags all
            // stay false.
            if (!isMagnifierActive() && !isSpotlightActive()) {

                // if the user zoomed into the image so much that scroll bars
                // appeared, allow panning...
                if (overImage && currentZoomLevel.zoomValue > calculateFitZoomLevel()) {
                    // Only zoom levels above the fit zoom allow panning. At or below the fit zoom
                    // the whole image fits.
                    panningPossible = true;
                }

                if (enableRegionAndMarkerManipulation) {
                    // The marker hit test works in screen pixels. The squared image-pixel distance
                    // is scaled by the zoom squared and compared with the squared marker radius,
                    // so no square root is needed. A marker at (10, 10), a click at image pixel
                    // (13, 14) and zoom 2.0 give 25 * 4 = 100, which is a hit for a radius of 10.
                    // The loop does not stop at a match, so with overlapping markers the last one
                    // in the list wins.
                    for (ViewMarker marker : viewMarkers) {
                        // check our ViewMarkers for a match
                        if ((((marker.getX() - x1) * (marker.getX() - x1)) + ((marker.getY() - y1) * (marker.getY() - y1))) * currentZoomLevel.zoomValue * currentZoomLevel.zoomValue <= (marker
                                .getMarkerRadius() * marker.getMarkerRadius())) {
                            overMarker = marker;
                        }
                    }
                }

                // These rectangles are in zoomed component coordinates, the same space as x2/y2.
                // Each edge band spans one zoomed image pixel plus 4 screen pixels on either side.
                // The center rectangle starts exactly where the edge bands end, so the center
                // never overlaps an edge, while two edges do overlap at each corner. With
                // regionTop 10, regionBottom 30 and zoom 2.0, the top band covers y 16 to 26, the
                // center 26 to 54 and the bottom band 54 to 64. If a region is too small to leave
                // room, the center width or height goes negative and the center never contains a
                // point.
                if (enableRegionEdit && enableRegionAndMarkerManipulation) {
                    // Create some rectangles for checking against
                    Rectangle regionCenterRect = new Rectangle(Math.round((regionLeft + 1) * currentZoomLevel.zoomValue + 4), Math
                            .round(((regionTop + 1) * currentZoomLevel.zoomValue + 4)), Math
                            .round(((regionRight - regionLeft - 2) * currentZoomLevel.zoomValue - 8)), Math
                            .round(((regionBottom - regionTop - 2) * currentZoomLevel.zoomValue - 8)));
                    Rectangle regionTopRect = new Rectangle(Math.round((regionLeft * currentZoomLevel.zoomValue - 4)), Math
                            .round(((regionTop * currentZoomLevel.zoomValue - 4))), Math
                            .round(((regionRight - regionLeft) * currentZoomLevel.zoomValue + 8)), Math
                            .round((currentZoomLevel.zoomValue + 8)));
                    Rectangle regionBottomRect = new Rectangle(Math.round((regionLeft * currentZoomLevel.zoomValue - 4)), Math
                            .round(((regionBottom - 1) * currentZoomLevel.zoomValue - 4)), Math
                            .round(((regionRight - regionLeft) * currentZoomLevel.zoomValue + 8)), Math
                            .round((currentZoomLevel.zoomValue + 8)));
                    Rectangle regionLeftRect = new Rectangle(Math.round((regionLeft * currentZoomLevel.zoomValue - 4)), Math
                            .round(((regionTop * currentZoomLevel.zoomValue - 4))), Math
                            .round((currentZoomLevel.zoomValue + 8)), Math
                            .round(((regionBottom - regionTop) * currentZoomLevel.zoomValue + 8)));
                    Rectangle regionRightRect = new Rectangle(Math.round(((regionRight - 1) * currentZoomLevel.zoomValue - 4)), Math
                            .round(((regionTop * currentZoomLevel.zoomValue - 4))), Math
                            .round((currentZoomLevel.zoomValue + 8)), Math
                            .round(((regionBottom - regionTop) * currentZoomLevel.zoomValue + 8)));

                    // Near a corner two edge flags are true at the same time.
                    overRegionCenter = regionCenterRect.contains(x2, y2);
                    overRegionTop = regionTopRect.contains(x2, y2);
                    overRegionBottom = regionBottomRect.contains(x2, y2);
                    overRegionLeft = regionLeftRect.contains(x2, y2);
                    overRegionRight = regionRightRect.contains(x2, y2);
                }
            }
        }
    }

    /**
     * Helps determine current zoom level of the image.
     */
    private class ZoomInfo {

        public String zoomLabel = null;

        public Float zoomValue = 1.0f;

        // The initial zoom value
        public Float actualZoomValue = 1.0f;

        // We verify Zoom to Actual Size by monitoring this flag
        public boolean actualSizeFlag = false;

        // We verify Zoom to Fit by monitoring this flag
        public boolean zoomToFitFlag = false;

        // Custom zoom level flag
        public boolean customFlag = false;

        public ZoomInfo(String newZoomLabel, Float newZoomValue, boolean newActualSizeFlag, boolean newZoomToFitFlag, boolean newCustomFlag) {

            zoomLabel = newZoomLabel;
            zoomValue = newZoomValue;

            // actualZoomValue keeps the value given at construction, even if zoomValue changes
            // later.
            actualZoomValue = newZoomValue;
            actualSizeFlag = newActualSizeFlag;
            zoomToFitFlag = newZoomToFitFlag;
            customFlag = newCustomFlag;
        }

        /**
         * Swing's default combo box renderer shows this label.
         */
        @Override
        public String toString() {
            return zoomLabel;
        }
    }


}
