package com.renreria.lisa.modules.image.view;

import com.renreria.lisa.core.Application;
import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.core.modulemanager.Module;
import com.renreria.lisa.modules.data.patient.PatientEntity;
import com.renreria.lisa.modules.data.series.SeriesDAO;
import com.renreria.lisa.modules.data.study.StudyEntity;
import com.renreria.lisa.modules.database.orm.OrmException;
import com.renreria.lisa.modules.debugger.DebuggerService;
import com.renreria.lisa.modules.gui.GuiService;
import com.renreria.lisa.modules.gui.View;
import com.renreria.lisa.modules.gui.preferences.PreferenceListener;
import com.renreria.lisa.modules.image.ImageWrapper;
import com.renreria.lisa.modules.image.Operator;
import com.renreria.lisa.modules.image.OperatorListener;
import com.renreria.lisa.modules.image.Treatment;
import com.renreria.lisa.modules.image.doubleclick.DoubleClickService;
import com.renreria.lisa.modules.image.filmstrip.ThumbnailClickedListener;
import com.renreria.lisa.modules.image.metadata.MetaDataAnnotation;
import com.renreria.lisa.modules.image.metadata.MetaDataStack;
import com.renreria.lisa.modules.image.metadata.MetaDataTemplate;
import com.renreria.lisa.modules.image.metadata.MetaDataTemplateService;
import com.renreria.lisa.modules.image.pushpull.MediaPushPullService;
import com.renreria.lisa.modules.image.pushpull.MediaSink;
import com.renreria.lisa.modules.image.pushpull.MediaSource;
import com.renreria.lisa.modules.image.pushpull.MediaSourceWrapper;
import com.renreria.lisa.modules.image.treatments.TreatmentService;
import com.renreria.lisa.modules.invoker.InvokerListener;
import com.renreria.lisa.modules.invoker.InvokerService;
import com.renreria.lisa.modules.layout.gui.StudyPushPull;
import com.renreria.lisa.modules.patient.PatientListener;
import com.renreria.lisa.modules.patient.PatientService;
import com.renreria.lisa.modules.properties.PropertiesListener;
import java.awt.Rectangle;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelListener;
import java.awt.image.RenderedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import javax.media.jai.RenderedOp;
import javax.swing.Icon;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

/**
 * Image view/edit module: image loading, zoom handling, and the background and
 * foreground steps of refreshing the displayed image.
 */
public class ImageViewEditModule extends Module implements View, MouseListener, MouseMotionListener,
		MouseWheelListener, OperatorListener, PreferenceListener, MediaSink, MediaSource, InvokerListener,
		ThumbnailClickedListener, PatientListener, PropertiesListener {
	private MetaDataTemplateService metaDataTemplateService;
	/**
	 * Number of slots in currentImageList and currentZoomList, one per scroll pane.
	 */
	private static int SCROLL_PANES_NEEDED = 4;
	/**
	 * Zoom preset. The constructor starts zoomValue and actualZoomValue at the same value, and
	 * toString returns the label.
	 */
	private class ZoomInfo {
		public String zoomLabel;
		public Float zoomValue = 1f;
		public Float actualZoomValue = 1f;
		public boolean actualSizeFlag = false;
		public boolean zoomToFitFlag = false;
		public boolean customFlag = false;

		public ZoomInfo(String label, Float value, boolean actualSize, boolean zoomToFit, boolean customFlag) {
			this.zoomLabel = label;
			this.zoomValue = value;
			this.actualZoomValue = value;
			this.actualSizeFlag = actualSize;
			this.zoomToFitFlag = zoomToFit;
			this.customFlag = customFlag;
		}

		public String toString() {
			return zoomLabel;
		}
	}

	/**
	 * Case-insensitive match. An empty array gives false, and a null entry in the array throws.
	 */
	private boolean contains(String[] list, String s) {
		for (String t : list) {
			if (t.equalsIgnoreCase(s))
				return true;
		}
		return false;
	}

	private StudyPushPull currentDiagnosisMedia = null;

	private TreatmentService treatmentService;
	private DebuggerService bug;
	private InvokerService invokerService;
	private GuiService guiService;
	private MediaPushPullService imagePushPullService;
	private DoubleClickService doubleClickService;
	private SeriesDAO seriesDAO;
	private PatientService patientService;

	private ResourceBundle myBundle;
	private boolean automaticOverlays = false;
	private String overlayTemplate = "General Info";

	// Private components
	private JScrollPane selectedScrollPane;

	private ImageViewEditPanel ourPanel = null;

	// keeps track of the active image displayed on the screen
	private ImageWrapper currentImage = null;

	// all of the images that are currently in all windows
	private List<ImageWrapper> currentImageList = new ArrayList<ImageWrapper>();
	/**
	 * Index of the active pane into both currentImageList and currentZoomList.
	 */
	int currentImageIndex = 0;
	public boolean currentlyViewingInitialImage = true;

	// Original size of the source images for each window
	private int originalImageWidth;
	private int originalImageHeight;
	private int originalImageWidthLast = 0;
	private int originalImageHeightLast = 0;

	private MyDisplayJAI panelWrappedImage;

	private ZoomInfo currentZoomLevel = null;
	List<ZoomInfo> currentZoomList = new ArrayList<ImageViewEditModule.ZoomInfo>();
	private boolean delayedInitializationFlag = false;

	private OperatorPanel selectedOperatorPanelLast = null; // tells if changing
	// selection

	private boolean useMultiThreading = false;
	private boolean imageUpdateInProgress = false;
	/**
	 * Holds at most one pending update; a newer request replaces it.
	 */
	private Runnable updateImageQueue = null;

	private RenderedImage planarImage = null;
	private boolean bcMode = false;

	private OperatorPanel selectedOperatorPanel = null;
	private JDialog operWindow = null;

	private Treatment currentlySelectedAnalysisTool = null;
	private int currentlySelectedAnalysisToolIndex = -1;
	private JDialog analysisWindow = null;

	private String imageSource = "";
	private List<MediaSourceWrapper> transferredImages = new ArrayList<MediaSourceWrapper>();
	private Long currentStudyId = null;

	@Override
	public void requestUpdate() throws ApplicationException {
		ourPanel.revalidate();
		ourPanel.repaint();
	}

	/**
	 * View interface requires this to tell other classes if we are okay to be
	 * exited. Refuses while an image update is running; otherwise offers to
	 * save the image and clears an active spotlight or magnifier.
	 */
	public boolean okayToHide() throws ApplicationException {
		// A running update still writes its image into the panel from done(), so hiding is refused
		// while the flag is set.
		if (imageUpdateInProgress) {
			return false;
		}

		testAndPromptForSave(false);
		if (isSpotlightActive()) {
			clearSpotlight();
		}
		if (isMagnifierActive()) {
			clearMagnifier();
		}

		return true;
	}

	/*
	 * Part of the view interface. This is fired when our tab has been hidden;
	 * it releases listeners, open dialogs and the registered media source.
	 */
	public void justHidden() throws ApplicationException {
		invokerService.getDefaultInvoker().removeInvokerListener(this);

		if (selectedOperatorPanel != null) {
			selectedOperatorPanel.getOperator().setExpanded(false, false, false);
		}

		if (operWindow != null) {
			operWindow.setVisible(false);
			operWindow.dispose();
			operWindow = null;
		}

		if (analysisWindow != null) {
			analysisWindow.dispose();
			analysisWindow = null;
			// Assumes currentImage is set whenever the analysis window is open.
			currentImage.setToolTreatment(null, false);
			currentlySelectedAnalysisToolIndex = -1;
			currentlySelectedAnalysisTool = null;
		}

		selectedScrollPane.setBorder(null);
		// Unregisters by name; the name must be the one the source was registered under.
		imagePushPullService.unregisterMediaSource("currentDiagnosisMedia");
	}

	/**
	 * Part of the view interface.
	 */
	public String getViewName() throws ApplicationException {
		return "imageviewedit";
	}

	public String getViewLabel() throws ApplicationException {
		return myBundle.getString("viewtab.label");
	}

	public Icon getViewIcon() throws ApplicationException {
		return null;
	}

	public int getViewWeight() {
		return 40;
	}

	/**
	 * Makes the given image the current one and displays it.
	 *
	 * @param newImage
	 *            the new image to display.
	 * @throws ApplicationException
	 */
	private void setNewImage(ImageWrapper newImage) throws ApplicationException {
		// Reselecting the current image is a no-op: no save prompt, no tool clearing and no second
		// listener registration.
		if (currentImage != null && currentImage.equals(newImage)) {
			return;
		}

		// Tools, operator selection and spotlight are cleared while currentImage still refers to
		// the old image.
		if (ourPanel != null) {
			if (isAnalysisToolSelected()) {
				clearAnalysisTool();
			}

			if (isOperatorSelected()) {
				clearOperatorSelection();
			}

			if (isSpotlightActive()) {
				clearSpotlight();
			}
		}

		// give them a chance to save an image (if it wasn't saved)
		testAndPromptForSave(false);

		currentImage = newImage;
		// The first image with no series fills every one of the SCROLL_PANES_NEEDED slots.
		// Otherwise only the slot at currentImageIndex is replaced, and only if that slot exists.
		// An image with a series id arriving at an empty list is not stored in it.
		if (currentImageList.isEmpty() && newImage.getSeriesId() == null) {
			for (int p = 0; p < SCROLL_PANES_NEEDED; p++) {
				currentImageList.add(p, newImage);
			}
		} else {
			if (currentImageList.size() > currentImageIndex) {
				if (!currentImageList.get(currentImageIndex).equals(newImage)) {
					currentImageList.set(currentImageIndex, newImage);
				}
			}
		}

		// Seeds one zoom slot per pane, possibly with a null currentZoomLevel. setZoomLevel later
		// writes at currentImageIndex and needs the list to be that long.
		if (currentZoomList.isEmpty()) {
			for (int p = 0; p < SCROLL_PANES_NEEDED; p++) {
				currentZoomList.add(p, currentZoomLevel);
			}
		}

		if (currentImage.isBlankImage()) {
			currentlyViewingInitialImage = true;
		} else {
			currentlyViewingInitialImage = false;
		}

		if (currentImage.getTreatmentStack() == null) {
			currentImage.setTreatmentStack(treatmentService.getTreatmentStack());
		}
		if (currentImage.getAnnotationStack() == null) {
			currentImage.setAnnotationStack(treatmentService.getAnnotationStack());
		}
		if (currentImage.getMetaDataStack() == null) {
			currentImage.setMetaDataStack(treatmentService.getMetaDataStack());
		}

		// Overlays are copied in only when the stack is empty, so showing the same image again
		// does not duplicate them. Every operator of the template must be a MetaDataAnnotation or
		// the cast fails.
		if (automaticOverlays && currentImage.getMetaDataStack().size() == 0) {
			MetaDataTemplate mdt = metaDataTemplateService.getMetaDataTemplate(overlayTemplate);
			if (mdt != null) {
				MetaDataStack mds = mdt.getMetaDataStack();
				for (int i = 0; i < mds.size(); i++) {
					Operator anotherOperator = mds.getOperator(i);
					((MetaDataAnnotation) anotherOperator).setMediaItem(currentImage);
					currentImage.getMetaDataStack().addOperator(anotherOperator);
				}
			}
		}
		// Cleared after the stacks and overlays are attached, so that setup does not leave the
		// image marked as unsaved.
		currentImage.setDirtyFlag(false);
		// The result is discarded; this call runs before the pre-scale size is read below.
		currentImage.getFinalImage();

		originalImageWidth = currentImage.getPreScaleWidth();
		originalImageHeight = currentImage.getPreScaleHeight();

		currentImage.registerOperatorListener(this);

		if (ourPanel != null) {
			bug.logMessage(this, "setNewImage calling updateImage...");
			updateImage(false, true, true);
			buildOperatorStackGui();
		} else {
			delayedInitializationFlag = true;
		}
	}

	/**
	 * Deferred setup for when the GUI has been created and is visible.
	 *
	 */
	private void delayedInitialization() throws ApplicationException, OrmException {

		// A blank initial image has no patient or study to synchronise.
		if (currentlyViewingInitialImage) {
			return;
		}

		// Queued to the event thread, so it runs after adjustCurrentPatientStudy and the direct
		// clearInvoker call below. The invoker is therefore cleared twice.
		SwingUtilities.invokeLater(new Runnable() {

			@Override
			public void run() {
				try {
					performCancelOverride();
					invokerService.getDefaultInvoker().clearInvoker();
				} catch (ApplicationException ae) {
					Application.getInstance().requestApplicationShutdown(ae);
				}
			}
		});
		adjustCurrentPatientStudy();
		invokerService.getDefaultInvoker().clearInvoker();
	}

	/**
	 * A null series id shows an information dialog, unless the initial image is being viewed. A
	 * study is assumed to exist for any non-null series id. Every branch except same patient with
	 * same study resets the owner to the new study.
	 */
	private void adjustCurrentPatientStudy() throws ApplicationException, OrmException {
		Long currentSeriesId = currentImage.getSeriesId();
		PatientEntity newPatient = null;
		StudyEntity newStudy = null;

		if (currentSeriesId != null) {
			newStudy = seriesDAO.retrieveStudyForSeries(currentSeriesId);
			newPatient = newStudy.getPatient();
			bug.logMessage(this, "patient/study id of new image =  " + newPatient.getId() + "/" + newStudy.getId());

			PatientEntity activePatient = patientService.getCurrentPatient();
			StudyEntity activeStudy = patientService.getCurrentStudy();

			if (activePatient != null && activeStudy != null && newPatient.getId().equals(activePatient.getId())
					&& newStudy.getId().equals(activeStudy.getId())) {
				bug.logMessage(this, "activePatient NOTNULL, activeStudy NOTNULL");
				// If we currently have this patient/study in the filmstrip,
				// then leave alone for now

			} else if (activePatient != null && activeStudy != null && newPatient.getId().equals(activePatient.getId())
					&& !newStudy.getId().equals(activeStudy.getId())) {
				// This is the same patient, but it is a new study

				bug.logMessage(this,
						" ImageViewEditModule- adjustCurrentPatientStudy()- Loading images into the filmstrip.");
				patientService.setCurrentOwnerPatientStudy(null, null, newStudy.getId());

			} else if (activePatient != null && activeStudy == null && newPatient.getId().equals(activePatient.getId())) {
				// This is the same patient, but no study is active yet

				bug.logMessage(this,
						" ImageViewEditModule- adjustCurrentPatientStudy()- Loading images into the filmstrip.");
				patientService.setCurrentOwnerPatientStudy(null, null, newStudy.getId());

			} else if (activePatient != null && !newPatient.getId().equals(activePatient.getId())) {
				// This is a different patient and probably a different study

				bug.logMessage(this,
						" ImageViewEditModule- adjustCurrentPatientStudy()- Loading images into the filmstrip.");
				patientService.setCurrentOwnerPatientStudy(null, null, newStudy.getId());
			} else {
				bug.logMessage(this,
						" ImageViewEditModule- adjustCurrentPatientStudy()- Loading images into the filmstrip.");
				patientService.setCurrentOwnerPatientStudy(null, null, newStudy.getId());
			}
		} else {
			if (!currentlyViewingInitialImage) {
				String message1 = myBundle.getString("image.no.patient.message1");
				String message2 = myBundle.getString("image.no.patient.message2");

				JOptionPane.showMessageDialog(ourPanel, "<html>" + message1 + "<br/>" + message2 + "</html>",
						myBundle.getString("imahe.no.patient.message3"), JOptionPane.INFORMATION_MESSAGE);
			}
		}
	}

	/**
	 * The filmstrip list is refreshed once after clearing and again after refilling. A selection
	 * of one item or none is replaced by the patient's study media.
	 */
	private void loadNewMedia(StudyEntity newStudy) throws ApplicationException {
		currentDiagnosisMedia.getStudyMedia().clear();
		changeFilmstripMediaList();
		// Matched case-insensitively; any other source uses transferredImages.
		if (imageSource.equalsIgnoreCase("doubleclick")) {
			currentDiagnosisMedia.getStudyMedia().addAll(doubleClickService.getSelectedList());
		} else {
			currentDiagnosisMedia.getStudyMedia().addAll(transferredImages);
		}
		if (currentDiagnosisMedia.getStudyMedia().isEmpty() || currentDiagnosisMedia.getStudyMedia().size() <= 1) {
			currentDiagnosisMedia.getStudyMedia().clear();
			currentDiagnosisMedia.getStudyMedia().addAll(patientService.getStudyMedia());
		}
		changeFilmstripMediaList();

		currentStudyId = newStudy.getId();
	}

	/**
	 * @param zoomInfo
	 *            the zoom level to apply
	 * @param guiUpdateNeeded
	 *            whether markers and the displayed image are rebuilt
	 */
	private void setZoomLevel(ZoomInfo zoomInfo, boolean guiUpdateNeeded) throws ApplicationException {
		// Null is ignored and a negative value throws. Zero is accepted but leaves the image's
		// output scale unchanged. Without a panel the method returns before any state changes.
		if (zoomInfo == null) {
			return;
		}
		if (zoomInfo.zoomValue < 0) {
			throw new ApplicationException(
					"Error 169: Invalid zoom level requested in image view module.  Level: " + zoomInfo.zoomValue);
		}

		if (ourPanel == null) {
			bug.logMessage(this,
					"Error 170: calculate zoom fit value called while the GUI is not currently displayed.");
			return;
		}

		// Runs before any zoom state below is changed.
		eventZoomAboutToChange();

		currentZoomLevel = zoomInfo;
		panelWrappedImage.setZoomLevel(zoomInfo.zoomValue);
		// Needs currentZoomList to hold an entry at currentImageIndex, or set throws.
		currentZoomList.set(currentImageIndex, currentZoomLevel);

		bug.logMessage(this, "Adjusting scale factor to: " + zoomInfo.zoomValue);

		if (isOperatorSelected()) {
			selectedOperatorPanel.getOperator().setEditNodeScale(zoomInfo.zoomValue);
		}

		if (bcMode) {
			Treatment bcOperator = currentImage.getBrightnessContrastTreatment();
			if (bcOperator != null) {
				bcOperator.setEditNodeScale(zoomInfo.zoomValue);
			}
		}
		// Zero passes the check above but is not applied as an output scale.
		if (zoomInfo.zoomValue > 0) {
			currentImage.setOutputScale(zoomInfo.zoomValue);
		}
		if (guiUpdateNeeded) {
			buildMarkersAndRegion();
			bug.logMessage(this, "setZoomLevel calling updateImage...");
			updateImage(false, false, true);
		}

		updateStatusPanelMessage(null);
	}

	/**
	 * called right before the zoom level is about to change to allow for any
	 * last minute cleanup that needs to be done before the zoom level change.
	 */
	private void eventZoomAboutToChange() {
		if (isMagnifierActive()) {
			clearMagnifier();
		}
	}

	/**
	 * Calculates the zoom factor needed to exactly fill the window of the given
	 * display image.
	 */
	private float calculateFitZoomLevelForImageInView(final ImageWrapper theImage, final MyDisplayJAI displayArea)
			throws ApplicationException {
		// With nothing to measure, 1 means no scaling.
		if (theImage == null || displayArea == null) {
			return 1f;
		}

		float zoomLevel;

		Rectangle rect = (Rectangle) displayArea.getVisibleRect();
		// If the visible rectangle has zero width, this ratio is infinite (NaN when both sides are
		// zero). The comparison below is then false and the width branch yields 0. Callers skip
		// non-positive results, so a view that has not been laid out keeps its zoom.
		float aspectRatioDest = (float) rect.height / (float) rect.width;

		float aspectRatioSrc = (float) theImage.getMediaHeight() / theImage.getMediaWidth();

		// Worked example: a view 800 wide and 600 high gives 0.75. An image 1000 by 1000 gives
		// 1.0, so height limits the fit, and at output scale 0.5 the result is 600 / (1000 / 0.5)
		// = 0.3.
		if (aspectRatioSrc > aspectRatioDest) {
			// calculate scale as: ideal size/actual size
			zoomLevel = rect.height / (theImage.getMediaHeight() / theImage.getOutputScale());
		} else {
			zoomLevel = rect.width / (theImage.getMediaWidth() / theImage.getOutputScale());
		}

		return zoomLevel;
	}

	/**
	 * Causes the given image to be put into the given display area. The image
	 * automatically resizes itself to a comfortable size to fill the area with
	 * the image completely visible.
	 *
	 * @param theImage
	 * @param displayArea
	 * @throws ApplicationException
	 */
	private void setImageInView(final ImageWrapper theImage, final MyDisplayJAI displayArea)
			throws ApplicationException {
		if (theImage.getTreatmentStack() == null) {
			theImage.setTreatmentStack(treatmentService.getTreatmentStack());
		}
		if (theImage.getAnnotationStack() == null) {
			theImage.setAnnotationStack(treatmentService.getAnnotationStack());
		}
		if (theImage.getMetaDataStack() == null) {
			theImage.setMetaDataStack(treatmentService.getMetaDataStack());
		}

		if (automaticOverlays && theImage.getMetaDataStack().size() == 0) {
			MetaDataTemplate mdt = metaDataTemplateService.getMetaDataTemplate(overlayTemplate);
			if (mdt != null) {
				MetaDataStack mds = mdt.getMetaDataStack();
				for (int i = 0; i < mds.size(); i++) {
					Operator anotherOperator = mds.getOperator(i);
					((MetaDataAnnotation) anotherOperator).setMediaItem(theImage);
					theImage.getMetaDataStack().addOperator(anotherOperator);
				}
			}
		}

		// re-enable the slow treatments while keeping the image's previous
		// dirty state
		boolean prevDirty = theImage.isDirty();

		theImage.enableSlowTreatments(true);
		theImage.setDirtyFlag(prevDirty);

		// this run enables the GUI to first construct the display window before
		// having
		// the calculateFitZoomLevel() method called on it.
		SwingUtilities.invokeLater(new Runnable() {

			@Override
			public void run() {
				try {
					float autoZoomLevel = calculateFitZoomLevelForImageInView(theImage, displayArea);
					// A non-positive fit, such as from a view that has not been laid out, leaves
					// the zoom unchanged but still shows the image.
					if (autoZoomLevel > 0) {
						displayArea.setZoomLevel(autoZoomLevel);
						theImage.setOutputScale(autoZoomLevel);
					}
					RenderedOp ror = theImage.getFinalImage();
					displayArea.set(ror, 0, 0);
				} catch (ApplicationException e) {
					Application.getInstance().requestApplicationShutdown(e);
				}
			}
		});
	}

	/**
	 * The key part of our view is the updateImage call which displays an image
	 * on the screen.
	 *
	 * The image can be created in a background thread when multithreading is
	 * enabled and a synchronous run is not requested.
	 *
	 */
	private void updateImage(final boolean isRealtimeUpdate, final boolean hasChanged, boolean runSynch) {
		bug.logMessage(this, "updateImage called...");

		if (isRealtimeUpdate == false) {
			guiService.setGuiWait(true);
		}

		if (useMultiThreading && !runSynch) {
			// Only the latest request is kept; an earlier queued one is replaced.
			if (imageUpdateInProgress) {
				bug.logMessage(this,
						"Can't update screen, an update is still running in background.  Queuing up an update.");
				updateImageQueue = new Runnable() {

					@Override
					public void run() {
						bug.logMessage(this,
								"Our delayed Runnable is running - calling updateImageExecute()...");
						updateImageExecute(isRealtimeUpdate, hasChanged);
					}
				};
			} else {
				updateImageExecute(isRealtimeUpdate, hasChanged);
			}
		} else {
			try {
				updateImageBackground(isRealtimeUpdate, hasChanged);
				updateImageForeground(isRealtimeUpdate, hasChanged);
			} catch (ApplicationException e) {
				Application.getInstance().requestApplicationShutdown(e);
			}
		}
	}

	private synchronized void updateImageExecute(final boolean isRealtimeUpdate, final boolean hasChanged) {
		SwingWorker worker = new SwingWorker<Object, Object>() {
			@Override
			public Object doInBackground() throws Exception {
				try {
					updateImageBackground(isRealtimeUpdate, hasChanged);
				} catch (ApplicationException e) {
					Application.getInstance().requestApplicationShutdown(e);
				}
				return null;
			}

			@Override
			public void done() {
				try {
					updateImageForeground(isRealtimeUpdate, hasChanged);
				} catch (ApplicationException e) {
					Application.getInstance().requestApplicationShutdown(e);
				}
			}
		};
		// Set before execute so that an updateImage call arriving while the worker runs stores a
		// queued request instead of starting a second worker.
		imageUpdateInProgress = true;
		worker.execute();
	}

	/**
	 * Runs on the worker thread when multithreading, otherwise on the caller's thread. It only
	 * fills planarImage and the original sizes, which updateImageForeground then reads, so the two
	 * must run in this order.
	 */
	private void updateImageBackground(final boolean isRealtimeUpdate, final boolean hasChanged)
			throws ApplicationException {
		// remember the current operator selection
		Operator currentlySelectedOperator = null;
		if (selectedOperatorPanel != selectedOperatorPanelLast) {
			selectedOperatorPanelLast = selectedOperatorPanel;
		}

		// re-enable the slow treatments while keeping the image's previous
		// dirty state
		boolean prevDirty = currentImage.isDirty();

		currentImage.enableSlowTreatments(true);
		currentImage.setDirtyFlag(prevDirty);

		// Source priority is the selected operator's edit node, then the brightness/contrast edit
		// node, then the final image. In bcMode the brightness/contrast treatment must exist;
		// unlike setZoomLevel, this branch does not check it for null.
		if (selectedOperatorPanel != null) {
			currentlySelectedOperator = selectedOperatorPanel.getOperator();
			planarImage = currentlySelectedOperator.getEditNode();
			originalImageWidth = currentlySelectedOperator.getEditNodePreScaleWidth();
			originalImageHeight = currentlySelectedOperator.getEditNodePreScaleHeight();
			bug.logMessage(this, "from getEditNode, originalImageWidth,Height = " + originalImageWidth + ","
					+ originalImageHeight);

		} else if (bcMode) {
			currentlySelectedOperator = currentImage.getBrightnessContrastTreatment();
			planarImage = currentlySelectedOperator.getEditNode();
			originalImageWidth = currentlySelectedOperator.getEditNodePreScaleWidth();
			originalImageHeight = currentlySelectedOperator.getEditNodePreScaleHeight();
			bug.logMessage(this, "from currentImage, originalImageWidth,Height = " + originalImageWidth + ","
					+ originalImageHeight);
		} else {
			planarImage = currentImage.getFinalImage();
			originalImageWidth = currentImage.getPreScaleWidth();
			originalImageHeight = currentImage.getPreScaleHeight();
			bug.logMessage(this, "from currentImage, originalImageWidth,Height = " + originalImageWidth + ","
					+ originalImageHeight);
		}
	}

	private void updateImageForeground(final boolean isRealtimeUpdate, final boolean hasChanged)
			throws ApplicationException {
		// Callers route this exception to application shutdown.
		if (planarImage == null) {
			throw new ApplicationException(
					"Error 171: planarImage is null in updateImageForground().  Can not update the display.");
		}

		panelWrappedImage.set(planarImage, 0, 0);

		// tell window that real dims of image have changed if they have
		if (isRealtimeUpdate == false) {
			// The last sizes start at 0, so the first non-realtime update of a non-empty image
			// always fires the event.
			if (originalImageWidth != originalImageWidthLast || originalImageHeight != originalImageHeightLast) {
				originalImageWidthLast = originalImageWidth;
				originalImageHeightLast = originalImageHeight;
				bug.logMessage(this, "Firing eventImageSizeHasChanged() event.");
				eventImageSizeHasChanged();
			}

			eventNonRealtimeUpdateImage();
		}
	}

	private void eventNonRealtimeUpdateImage() throws ApplicationException {
		assert currentZoomLevel != null;
		// Exact float comparison after unboxing zoomValue; any difference re-applies actual size.
		// With assertions disabled, a null currentZoomLevel throws here instead.
		if (currentZoomLevel.actualSizeFlag == true) {
			float oneToOneFactor = calculateOneToOneZoomLevel();
			if (currentZoomLevel.zoomValue != oneToOneFactor) {
				zoomToActualSize(currentZoomLevel);
			}
		}
	}
}
