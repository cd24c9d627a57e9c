package com.renreria.lisa.modules.image.view;

import com.renreria.lisa.core.Application;
import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.core.modulemanager.Module;
import com.renreria.lisa.modules.database.orm.OrmException;
import com.renreria.lisa.modules.database.orm.OrmService;
import com.renreria.lisa.modules.debugger.DebuggerService;
import com.renreria.lisa.modules.format.FormatService;
import com.renreria.lisa.modules.gui.GuiService;
import com.renreria.lisa.modules.gui.View;
import com.renreria.lisa.modules.gui.icongenerator.IconGeneratorService;
import com.renreria.lisa.modules.gui.iconhelpers.IconHelperService;
import com.renreria.lisa.modules.gui.preferences.PreferenceListener;
import com.renreria.lisa.modules.image.Annotation;
import com.renreria.lisa.modules.image.ImageWrapper;
import com.renreria.lisa.modules.image.Operator;
import com.renreria.lisa.modules.image.OperatorListener;
import com.renreria.lisa.modules.image.OperatorStack;
import com.renreria.lisa.modules.image.Treatment;
import com.renreria.lisa.modules.image.comment.ImageCommentService;
import com.renreria.lisa.modules.image.filmstrip.Filmstrip;
import com.renreria.lisa.modules.image.filmstrip.FilmstripService;
import com.renreria.lisa.modules.image.filmstrip.ThumbnailClickedListener;
import com.renreria.lisa.modules.image.metadata.MetaDataAnnotation;
import com.renreria.lisa.modules.image.pushpull.MediaPushPullGuiService;
import com.renreria.lisa.modules.image.pushpull.MediaPushPullService;
import com.renreria.lisa.modules.image.pushpull.MediaSink;
import com.renreria.lisa.modules.image.pushpull.MediaSource;
import com.renreria.lisa.modules.image.pushpull.MediaSourceWrapper;
import com.renreria.lisa.modules.image.treatments.TreatmentService;
import com.renreria.lisa.modules.image.treatments.basic.BrightnessContrastTreatment;
import com.renreria.lisa.modules.image.treatments.basic.GammaTreatment;
import com.renreria.lisa.modules.invoker.DoWorkCommand;
import com.renreria.lisa.modules.invoker.InvokerListener;
import com.renreria.lisa.modules.invoker.InvokerService;
import com.renreria.lisa.modules.layout.gui.StudyPushPull;
import com.renreria.lisa.modules.patient.PatientListener;
import com.renreria.lisa.modules.properties.PropertiesListener;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelListener;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * View and edit module for one image at a time. It builds the image panes, zoom and tool controls,
 * the three operator stacks, their popup menus and the filmstrip. Clear All and gamma changes on
 * an existing treatment run as commands on the default invoker, so undo and redo reverse them.
 */
public class ImageViewEditModule extends Module implements View, MouseListener, MouseMotionListener,
		MouseWheelListener, OperatorListener, PreferenceListener, MediaSink, MediaSource, InvokerListener,
		ThumbnailClickedListener, PatientListener, PropertiesListener {

	private static final Color imageBackgroundColor = Color.BLACK;

	private Color UNSELECTED_TREATEMENT_STATUS_COLOR;

	/**
	 * Number of image panes built. Above 2 they are laid out in two rows, and above 1 the selected
	 * pane gets a border.
	 */
	private static int SCROLL_PANES_NEEDED = 4;

	/** Default FIlmstrip visible/invisible */
	private boolean defaultFilmStripVisibility = true;
	public Filmstrip ourFilmStrip = null;// Filmstrip for view mode
	private StudyPushPull currentDiagnosisMedia = null;

	private TreatmentService treatmentService;
	private DebuggerService bug;
	private IconGeneratorService iconService;
	private InvokerService invokerService;
	private GuiService guiService;
	private MediaPushPullService imagePushPullService;
	private MediaPushPullGuiService imagePushPullGuiService;
	private OrmService ormService;
	private IconHelperService iconHelperService;
	private ImageCommentService imageCommentService;
	private FilmstripService filmstripService;
	private FormatService formatService;

	private ResourceBundle myBundle;

	private JDialog dialog;

	private JScrollPane selectedScrollPane;

	/** Swing components */
	private ImageViewEditPanel ourPanel = null;

	private JPopupMenu addTreatmentsPopupMenu = null;

	private JPopupMenu addAnnotationsPopupMenu = null;

	private JPopupMenu addMetaDataPopupMenu = null;

	/**
	 * Position in the current stack where the next operator from an add menu goes. The add and
	 * gamma buttons set it to the stack size, which means the end.
	 */
	private int whereToInsertTreatment = 0;

	/** Whether the operator stack side panel is shown initially */
	private boolean defaultStackVisibility;

	/**
	 * Represents what to display
	 */
	private ImageWrapper currentImage = null;

	/**
	 * A flag to track what type of image is now viewing.
	 */
	public boolean currentlyViewingInitialImage = true;

	private JPopupMenu imagePopupMenu = null;

	/** zoom drop down indices */
	private int noScaleZoomIndex;
	/**
	 * Indices into the zoom combo box, set in buildOurPanel to match the order of its entries.
	 */
	int customZoomIndex, zoomFitIndex, fiftyPercentIndex, twentyFiveIndex;

	private MyDisplayJAI panelWrappedImage;

	private ZoomInfo currentZoomLevel = null;

	/**
	 * When true, the next resize or show of any image pane runs delayedInitialization and clears
	 * the flag.
	 */
	private boolean delayedInitializationFlag = false;
	private boolean rubberBandZoomMode = false;
	private boolean bcMode = false;

	/**
	 * 3 operator stacks
	 */
	public enum OperatorSystem {
		/**
		 * Selects which stack the side panel, the add button and Clear All work on. It is switched
		 * by the stack tabs.
		 */
		ANNOTATION_STACK, PRE_NORMAL_STACK, META_DATA_STACK
	};

	private OperatorSystem currentOperatorSystem = OperatorSystem.PRE_NORMAL_STACK;

	private Box operatorStackPanel = null;
	private transient boolean realTimeMode = false;

	private OperatorPanel selectedOperatorPanel = null;

	/**
	 * Reused list for print and fullscreen transfers. It is cleared before each transfer.
	 */
	private List<MediaSourceWrapper> transferingImages = new ArrayList<>();

	/**
	 * One zoom combo entry. The flags mark the three entries whose value is computed: actual size,
	 * fit and custom. actualZoomValue starts equal to zoomValue.
	 */
	private class ZoomInfo {
		public String zoomLabel;
		public Float zoomValue = 1.0f;
		public Float actualZoomValue = 1.0f;
		public boolean actualSizeFlag = false;
		public boolean zoomToFitFlag = false;
		public boolean customFlag = false;

		public ZoomInfo(String zoomLabel, Float zoomValue, boolean actualSizeFlag, boolean zoomToFitFlag,
				boolean customFlag) {
			super();
			this.zoomLabel = zoomLabel;
			this.zoomValue = zoomValue;
			this.actualZoomValue = zoomValue;
			this.actualSizeFlag = actualSizeFlag;
			this.zoomToFitFlag = zoomToFitFlag;
			this.customFlag = customFlag;
		}

		/**
		 * for displaying in combo box
		 */
		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append(zoomLabel);
			return sb.toString();
		}

	} // internal class

	/**
	 * Builds the panel and wires up its controls, menus and filmstrip.
	 */
	private void buildOurPanel() throws ApplicationException {

		// Needs the services, myBundle and currentDiagnosisMedia set beforehand. Handlers that
		// touch the image return early while currentlyViewingInitialImage is true.
		this.ourPanel = new ImageViewEditPanel();

		// Preferred, minimum and maximum sizes are all 300 x 300, which fixes the side panel's
		// size.
		Dimension sidePanelDimension = new Dimension(300, 300);
		ourPanel.sidePanel.setPreferredSize(sidePanelDimension);
		ourPanel.sidePanel.setMinimumSize(sidePanelDimension);
		ourPanel.sidePanel.setMaximumSize(sidePanelDimension);

		Dimension p14Dimension = new Dimension(70, 70);
		ourPanel.imageHeaderPanel.setPreferredSize(p14Dimension);
		ourPanel.imageHeaderPanel.setMinimumSize(p14Dimension);

		// The status panel's default background is kept as the unselected colour. It must be read
		// before anything recolours the panel.
		UNSELECTED_TREATEMENT_STATUS_COLOR = ourPanel.statusPanel.getBackground();

		// Hide the status panel for now.
		ourPanel.statusPanel.setVisible(false);

		this.ourPanel.imagePanel.removeAll();

		// create dynamic grid layout manager with rows.
		GridLayout imageLayoutManager = new GridLayout();
		// With more than two panes the grid has two rows, so the default of 4 gives a 2 x 2 grid.
		// Two or fewer panes share one row.
		if (ImageViewEditModule.SCROLL_PANES_NEEDED > 2)
			imageLayoutManager.setRows(2);
		else
			imageLayoutManager.setRows(1);

		this.ourPanel.imagePanel.setLayout(imageLayoutManager);

		for (int i = 0; i < ImageViewEditModule.SCROLL_PANES_NEEDED; i++) {

			JScrollPane scrollPane = new JScrollPane();
			scrollPane.setBackground(imageBackgroundColor);
			scrollPane.setViewportBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
			scrollPane.setSize(500, 500);
			scrollPane.getViewport().addMouseListener(this);
			scrollPane.getViewport().addMouseMotionListener(this);
			scrollPane.setWheelScrollingEnabled(true);
			scrollPane.getViewport().addMouseWheelListener(this);
			// Backing-store mode keeps an off-screen copy of the view that is used when scrolling.
			scrollPane.getViewport().setScrollMode(JViewport.BACKINGSTORE_SCROLL_MODE);
			scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
			scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
			scrollPane.addComponentListener(new ComponentListener() {

				@Override
				public void componentHidden(ComponentEvent e) {
					return;
				}

				@Override
				public void componentMoved(ComponentEvent e) {
					return;
				}

				@Override
				public void componentResized(ComponentEvent e) {

					// Delayed initialisation runs on the first resize or show event after the flag
					// is set, whichever comes first. The flag is cleared before the call, so it
					// runs only once even if the call throws.
					if (ImageViewEditModule.this.delayedInitializationFlag) {

						bug.logMessage(this, "Performing delayed reinitialization.");
						ImageViewEditModule.this.delayedInitializationFlag = false;

						try {

							try {
								ImageViewEditModule.this.delayedInitialization();
							} catch (OrmException ex) {
								ormService.handleOrmException(ex);
							}
						} catch (ApplicationException ex) {
							Application.getInstance().requestApplicationShutdown(ex);
						}
					} else {

						try {

							// currentZoomLevel is set near the end of buildOurPanel from the zoom
							// combo box selection.
							assert (null != ImageViewEditModule.this.currentZoomLevel);

							// Only zoom to fit depends on the pane size. Fixed percentages keep
							// their value on resize.
							if (ImageViewEditModule.this.currentZoomLevel.zoomToFitFlag) {
								ImageViewEditModule.this.currentZoomLevel.zoomValue = ImageViewEditModule.this
										.calculateFitZoomLevel();
								ImageViewEditModule.this.setZoomLevel(ImageViewEditModule.this.currentZoomLevel, true);
							}
						} catch (ApplicationException ex) {
							Application.getInstance().requestApplicationShutdown(ex);
						}
					}
				}

				@Override
				public void componentShown(ComponentEvent e) {

					if (ImageViewEditModule.this.delayedInitializationFlag) {

						bug.logMessage(this, "Performing delayed reinitialization.");
						ImageViewEditModule.this.delayedInitializationFlag = false;

						try {

							try {
								ImageViewEditModule.this.delayedInitialization();
							} catch (OrmException ex) {
								ormService.handleOrmException(ex);
							}

						} catch (ApplicationException ex) {
							Application.getInstance().requestApplicationShutdown(ex);
						}
					}
				}

			});

			scrollPane.setVisible(true);
			scrollPane.validate();
			scrollPane.repaint();

			this.ourPanel.imagePanel.add(scrollPane, i);

		}

		// The first pane starts as the selected one. With more than one pane, a green border marks
		// which pane is selected.
		this.selectedScrollPane = (JScrollPane) this.ourPanel.imagePanel.getComponent(0);

		if (ImageViewEditModule.SCROLL_PANES_NEEDED > 1) {
			this.selectedScrollPane.setBorder(BorderFactory.createLineBorder(Color.GREEN, 4));
		}

		if (defaultStackVisibility) {
			// The button text shows arrows pointing the way the side panel will move. The listener
			// below keeps text and visibility in step.
			ourPanel.stackHideShowButton.setText("<html>&gt<br/>&gt<br/>&gt</html>");
		} else {
			ourPanel.stackHideShowButton.setText("<html>&lt<br/>&lt<br/>&lt</html>");
			ourPanel.sidePanel.setVisible(false);
		}
		ourPanel.stackHideShowButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				if (ourPanel.sidePanel.isVisible()) {
					ourPanel.sidePanel.setVisible(false);
					ourPanel.stackHideShowButton.setText("<html>&lt<br/>&lt<br/>&lt</html>");
					ourPanel.revalidate();
					ourPanel.repaint();
				} else {
					ourPanel.sidePanel.setVisible(true);
					ourPanel.stackHideShowButton.setText("<html>&gt<br/>&gt<br/>&gt</html>");
					ourPanel.revalidate();
					ourPanel.repaint();
				}
			}

		});

		/** Create a container for the stack entries. */
		this.operatorStackPanel = new Box(BoxLayout.Y_AXIS);

		this.ourPanel.treatmentStackScrollPane.setViewportView(this.operatorStackPanel);

		String customZoomLabel = this.myBundle.getString("zoomcombobox.customlabel");
		String toFitZoomLabel = this.myBundle.getString("zoomcombobox.fitlabel");

		/** Setup the zoom control defaults. */
		this.ourPanel.zoomLabel.setText(this.myBundle.getString("image.zoom.label"));
		this.ourPanel.zoomComboBox.removeAllItems();
		this.ourPanel.zoomComboBox.addItem(new ZoomInfo(toFitZoomLabel, 1.0f, false, true, false));
		this.ourPanel.zoomComboBox.addItem(new ZoomInfo(customZoomLabel, 1.0f, false, false, true));

		this.ourPanel.zoomComboBox.addItem(new ZoomInfo("1:1", 1.0f, true, false, false));
		this.ourPanel.zoomComboBox.addItem(new ZoomInfo("25%", 0.25f, false, false, false));
		this.ourPanel.zoomComboBox.addItem(new ZoomInfo("50%", 0.50f, false, false, false));
		this.ourPanel.zoomComboBox.addItem(new ZoomInfo("75%", 0.75f, false, false, false));
		this.ourPanel.zoomComboBox.addItem(new ZoomInfo("100%", 1.00f, false, false, false));
		this.ourPanel.zoomComboBox.addItem(new ZoomInfo("200%", 2.00f, false, false, false));
		this.ourPanel.zoomComboBox.addItem(new ZoomInfo("300%", 3.00f, false, false, false));
		this.ourPanel.zoomComboBox.addItem(new ZoomInfo("400%", 4.00f, false, false, false));

		// These indices must match the order of the addItem calls above: 0 fit, 1 custom, 3 25%, 4
		// 50%, 6 100%. Reordering the list means updating them.
		this.noScaleZoomIndex = 6;
		this.customZoomIndex = 1;
		this.zoomFitIndex = 0;
		this.fiftyPercentIndex = 4;
		this.twentyFiveIndex = 3;
		this.ourPanel.zoomComboBox.setSelectedIndex(this.zoomFitIndex);

		// When a zoom was already chosen before this build, the same entry is reselected by label.
		// Fit, custom and 1:1 also take over the previous zoomValue, because their value is
		// computed rather than fixed.
		if (null != currentZoomLevel) {
			for (int i = 0; i < this.ourPanel.zoomComboBox.getItemCount(); i++) {
				ZoomInfo item = (ZoomInfo) this.ourPanel.zoomComboBox.getItemAt(i);
				if (item.zoomLabel.equals(this.currentZoomLevel.zoomLabel)) {
					this.ourPanel.zoomComboBox.setSelectedIndex(i);
					if (item.customFlag || item.actualSizeFlag || item.zoomToFitFlag) {
						item.zoomValue = this.currentZoomLevel.zoomValue;
					}
				}
			}
		}
		// The selection is made before the action listener is attached, so setting up the combo
		// box never triggers a zoom.
		this.currentZoomLevel = (ZoomInfo) this.ourPanel.zoomComboBox.getSelectedItem();

		this.ourPanel.zoomComboBox.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				if (!currentlyViewingInitialImage) {
					ZoomInfo item = (ZoomInfo) ourPanel.zoomComboBox.getSelectedItem();
					try {
						// 1:1 and fit compute their value at selection time. The fixed percentages
						// use zoomValue as stored.
						if (item.actualSizeFlag) {
							zoomToActualSize(item);
						} else if (item.zoomToFitFlag) {
							item.zoomValue = calculateFitZoomLevel();
							setZoomLevel(item, true);
						} else {
							setZoomLevel(item, true);
						}
					} catch (ApplicationException ex) {
						Application.getInstance().requestApplicationShutdown(ex);
					}
				}
			}

		});

		this.ourPanel.zoomModeButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				if (!currentlyViewingInitialImage) {
					rubberBandZoomMode = true;
					updateStatusPanelMessage(myBundle.getString("zoom.statusmessage.zoommodehelp"));
				}
			}

		});

		this.ourPanel.zoomInButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				if (!currentlyViewingInitialImage) {
					// Each click zooms in by a step of 0.2.
					zoomInOut(0.2f, true);
				}
			}

		});

		this.ourPanel.zoomOutButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				if (!currentlyViewingInitialImage) {
					// Each click zooms out by a step of 0.2.
					zoomInOut(0.2f, false);
				}
			}

		});

		this.ourPanel.bcToggleButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				// The flag flips on every click, including while the initial image is shown. Only
				// the treatment work below is skipped then.
				bcMode = !bcMode;

				if (!currentlyViewingInitialImage) {
					try {

						if (bcMode == true) {
							clearOperatorSelection(false);
							clearAnalysisTool(false);
							if (isSpotlightActive()) {
								clearSpotlight();
							}
							if (isMagnifierActive()) {
								clearMagnifier();
							}

							Treatment theTreatment = currentImage.getBrightnessContrastTreatment();

							// The first time bc mode is entered for an image, the treatment is
							// created and attached. The stack panel is then rebuilt so it lists
							// the new entry.
							if (theTreatment == null) {
								theTreatment = treatmentService.getTreatment("brightness.contrast");

								currentImage.setBrightnessContrastTreatment(theTreatment, false);
								theTreatment.getRenderedNode();

								buildOperatorStackGui();

							}

							theTreatment.getEditNode();
							// The edit node is scaled to the current zoom. Leaving bc mode sets
							// the scale back to 1.0 and turns edit mode off.
							theTreatment.setEditNodeScale(currentZoomLevel.zoomValue);
							theTreatment.setEditMode(true);

							updateImage(false, false, true);

							theTreatment.setEnabled(true, false);

							// Update any operator GUI's.
							updateOperatorGUI(theTreatment);

							// Close any open treatment dialog.
							if (dialog != null) {
								dialog.setVisible(false);
								dialog = null;
							}
						} else {
							Treatment theTreatment = currentImage.getBrightnessContrastTreatment();

							// Return the edit node to the normal scale.
							if (theTreatment != null && theTreatment instanceof BrightnessContrastTreatment) {
								BrightnessContrastTreatment bcTreatment = (BrightnessContrastTreatment) theTreatment;
								bcTreatment.setEditNodeScale(1.0f);
								bcTreatment.setEditMode(false);
							}

							updateImage(false, false, true);
						}
					} catch (ApplicationException ex) {
						Application.getInstance().requestApplicationShutdown(ex);
					}
				}
			}

		});

		this.ourPanel.magnifierToggleButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				if (!currentlyViewingInitialImage) {
					if (ourPanel.magnifierToggleButton.isSelected()) {
						if (isMagnifierActive() == false) {

							// Magnifier, spotlight and brightness/contrast mode are mutually
							// exclusive. Clicking the bc toggle leaves bc mode through that
							// button's own listener.
							if (isSpotlightActive()) {
								clearSpotlight();
							}

							if (ImageViewEditModule.this.bcMode == true) {
								ImageViewEditModule.this.ourPanel.bcToggleButton.doClick();
							}

							// The magnifier is centred on the visible part of the image: the
							// view's top-left corner plus half of the visible extent in each
							// direction.
							Point topLeft = ImageViewEditModule.this.selectedScrollPane.getViewport()
									.getViewPosition();
							// xDelta is the width of image to the right of the view's left edge,
							// capped at the viewport width. For example, an image 2000 wide viewed
							// from x 1500 gives 500 and a centre x of 1750. Viewed from x 200 in
							// an 800-wide viewport, it is capped to 800 and the centre x is 600.
							int xDelta = ImageViewEditModule.this.panelWrappedImage.getSource().getWidth()
									- topLeft.x;
							int yDelta = ImageViewEditModule.this.panelWrappedImage.getSource().getHeight()
									- topLeft.y;

							Dimension viewportSize = ImageViewEditModule.this.selectedScrollPane.getViewport()
									.getSize();

							if (viewportSize.width < xDelta)
								xDelta = viewportSize.width;

							if (viewportSize.height < yDelta)
								yDelta = viewportSize.height;

							buildMagnifier(topLeft.x + xDelta / 2, topLeft.y + yDelta / 2);
						}
					} else {
						if (isMagnifierActive() == true) {
							clearMagnifier();
						}
					}
				}
			}

		});

		this.ourPanel.spotLightToggleButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				if (!currentlyViewingInitialImage) {
					if (ourPanel.spotLightToggleButton.isSelected()) {
						if (isSpotlightActive() == false) {

							// Turning on the spotlight first removes the magnifier and leaves bc
							// mode, keeping the three tools exclusive.
							if (isMagnifierActive()) {
								clearMagnifier();
							}

							if (ImageViewEditModule.this.bcMode == true) {
								ImageViewEditModule.this.ourPanel.bcToggleButton.doClick();
							}

							// The spotlight is centred on the visible part of the image in the
							// same way as the magnifier. The centre is the view position plus half
							// the image extent past it, capped at the viewport size.
							Point topLeft = ImageViewEditModule.this.selectedScrollPane.getViewport()
									.getViewPosition();
							int xDelta = ImageViewEditModule.this.panelWrappedImage.getSource().getWidth()
									- topLeft.x;
							int yDelta = ImageViewEditModule.this.panelWrappedImage.getSource().getHeight()
									- topLeft.y;

							Dimension viewportSize = ImageViewEditModule.this.selectedScrollPane.getViewport()
									.getSize();

							if (viewportSize.width < xDelta)
								xDelta = viewportSize.width;

							if (viewportSize.height < yDelta)
								yDelta = viewportSize.height;

							buildSpotlight(topLeft.x + xDelta / 2, topLeft.y + yDelta / 2);
						}
					} else {
						if (isSpotlightActive() == true) {
							clearSpotlight();
						}
					}
				}
			}

		});

		this.ourPanel.quickViewButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				try {
					performCancelOverride();
				} catch (ApplicationException ex) {
					Application.getInstance().requestApplicationShutdown(ex);
				}
			}

		});

		// This is the single thumbnail popup on the image pane.
		if (this.imagePopupMenu == null) {

			// The image popup and the three add menus are built only once. Later calls reuse them,
			// and their listeners read currentImage and whereToInsertTreatment when clicked, not
			// when built.
			this.imagePopupMenu = new JPopupMenu(this.myBundle.getString("image.popup.menu.title"));

			// Inside the anonymous listeners "this" is the listener, so the module is captured
			// here as both source and sink.
			final MediaSource sourceRef = this;
			final MediaSink sinkRef = this;

			// Push Sub menu
			JMenuItem pushImageMenu = imagePushPullGuiService.generatePushMenuItem(false);

			pushImageMenu.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent e) {
					try {

						List<MediaSourceWrapper> selectedImages = new ArrayList<MediaSourceWrapper>();
						selectedImages.add(new MediaSourceWrapper(currentImage, "Image from Edit Tab"));
						imagePushPullGuiService.showPushPullDialog(sourceRef, sinkRef, null, selectedImages, true);
					} catch (ApplicationException ex) {
						Application.getInstance().requestApplicationShutdown(ex);
					}
				}

			});

			this.imagePopupMenu.add(pushImageMenu);

			JMenuItem pullImageMenu = imagePushPullGuiService.generatePullMenuItem(false);

			pullImageMenu.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent e) {
					try {

						List<MediaSourceWrapper> selectedImages = new ArrayList<MediaSourceWrapper>();
						selectedImages.add(new MediaSourceWrapper(currentImage, "Image from Edit Tab"));
						imagePushPullGuiService.showPushPullDialog(sourceRef, sinkRef, null, selectedImages, false);
					} catch (ApplicationException ex) {
						Application.getInstance().requestApplicationShutdown(ex);
					}
				}

			});

			this.imagePopupMenu.add(pullImageMenu);

			JMenuItem saveMenuItem = new JMenuItem();
			saveMenuItem.setText(this.myBundle.getString("image.right.click.menu.save.text"));

			saveMenuItem.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent e) {
					if (!currentlyViewingInitialImage) {
						saveViewportToFile();
					}
				}

			});

			this.imagePopupMenu.add(saveMenuItem);

			JMenuItem fullScreenMenuItem = new JMenuItem();
			fullScreenMenuItem.setText(this.myBundle.getString("image.right.click.menu.fullscreen.text"));

			fullScreenMenuItem.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent e) {
					if (!currentlyViewingInitialImage) {
						try {
							MediaSink previewSink = imagePushPullService.getSink("preview");
							MediaSource source = imagePushPullService.getSource("ViewEdit");

							MediaSourceWrapper mediaSourceWrapper = new MediaSourceWrapper();
							mediaSourceWrapper.setMedia(currentImage);

							// The shared transfer list is cleared so the preview sink receives
							// only the current image. Failures here are only logged.
							transferingImages.clear();
							transferingImages.add(mediaSourceWrapper);

							imagePushPullService.transferMedia(source, previewSink, "fullscreen", transferingImages);
						} catch (ApplicationException ex) {
							bug.logMessage(this, ex.getLocalizedMessage());
						}
					}
				}
			});

			this.imagePopupMenu.add(fullScreenMenuItem);
		}

		if (this.addTreatmentsPopupMenu == null) {
			String[] treatmentNames = this.treatmentService.getRegisteredTreatmentNames();

			this.addTreatmentsPopupMenu = new JPopupMenu(this.myBundle.getString("image.popup.menu.enhancements"));

			// Each item carries its registered name in setName and in the captured tname. The
			// treatment itself is fetched from the service at click time.
			for (String tname : treatmentNames) {

				String localName = treatmentService.getTreatment(tname).getLocalizedLabel();

				JMenuItem menuItem = new JMenuItem();
				menuItem.setText(localName);
				menuItem.setName(tname);
				this.addTreatmentsPopupMenu.add(menuItem);

				menuItem.addActionListener(new ActionListener() {

					@Override
					public void actionPerformed(ActionEvent e) {
						if (!currentlyViewingInitialImage) {
							try {
								clearOperatorSelection(false);
								Treatment aTreatment = treatmentService.getTreatment(tname);
								// The treatment is inserted at whereToInsertTreatment, which the
								// add button sets to the stack size just before showing this menu,
								// so new entries go at the end.
								insertOperator(aTreatment, currentImage.getTreatmentStack(), whereToInsertTreatment);
								aTreatment.getRenderedNode();
								selectOperatorWithInvoker(aTreatment);
							} catch (ApplicationException ex) {
								Application.getInstance().requestApplicationShutdown(ex);
							}
						}
					}

				});

			}
		}

		if (this.addAnnotationsPopupMenu == null) {
			String[] annotationNames = this.treatmentService.getRegisteredAnnotationNames();

			this.addAnnotationsPopupMenu = new JPopupMenu(this.myBundle.getString("image.popup.annotations.title"));

			for (String aname : annotationNames) {

				String localName = treatmentService.getAnnotation(aname).getLocalizedLabel();

				bug.logMessage("jordan", "Adding annotation to menu: " + aname + ", localname = " + localName);

				JMenuItem menuItem = new JMenuItem();
				menuItem.setText(localName);
				menuItem.setName(aname);
				this.addAnnotationsPopupMenu.add(menuItem);

				menuItem.addActionListener(new ActionListener() {

					@Override
					public void actionPerformed(ActionEvent e) {
						if (!currentlyViewingInitialImage) {
							try {
								clearOperatorSelection(false);
								Annotation anAnnotation = treatmentService.getAnnotation(aname);
								insertOperator(anAnnotation, currentImage.getAnnotationStack(), whereToInsertTreatment);
								anAnnotation.getRenderedNode();
								selectOperatorWithInvoker(anAnnotation);
							} catch (ApplicationException ex) {
								Application.getInstance().requestApplicationShutdown(ex);
							}
						}
					}

				});

			}
		}

		if (this.addMetaDataPopupMenu == null) {
			String[] metaDataAnnotationNames = this.treatmentService.getRegisteredMetaDataAnnotationNames();

			this.addMetaDataPopupMenu = new JPopupMenu(this.myBundle.getString("image.popup.demographic.title"));

			for (String aname : metaDataAnnotationNames) {

				String localName = treatmentService.getMetaDataAnnotation(aname).getLocalizedLabel();

				bug.logMessage("jordan", "Adding MetaDataAnnotation to menu: " + aname + ", localname = " + localName);

				JMenuItem menuItem = new JMenuItem();
				menuItem.setText(localName);
				menuItem.setName(aname);
				this.addMetaDataPopupMenu.add(menuItem);

				menuItem.addActionListener(new ActionListener() {

					@Override
					public void actionPerformed(ActionEvent e) {
						if (!currentlyViewingInitialImage) {
							try {
								clearOperatorSelection(false);
								MetaDataAnnotation anAnnotation = treatmentService.getMetaDataAnnotation(aname);
								// The metadata annotation is bound to the current image before it
								// enters the stack.
								anAnnotation.setMediaItem(currentImage);
								insertOperator(anAnnotation, currentImage.getMetaDataStack(), whereToInsertTreatment);
								anAnnotation.getRenderedNode();
								selectOperatorWithInvoker(anAnnotation);
							} catch (ApplicationException ex) {
								Application.getInstance().requestApplicationShutdown(ex);
							}
						}
					}

				});

			}
		}

		this.ourPanel.addTreatmentButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {

				// The insertion index is the size of the stack on the current tab, so a pick from
				// the menu appends at the end.
				if (ImageViewEditModule.this.currentOperatorSystem == OperatorSystem.PRE_NORMAL_STACK) {
					ImageViewEditModule.this.whereToInsertTreatment = ImageViewEditModule.this.currentImage
							.getTreatmentStack().size();
				} else if (ImageViewEditModule.this.currentOperatorSystem == OperatorSystem.ANNOTATION_STACK) {
					ImageViewEditModule.this.whereToInsertTreatment = ImageViewEditModule.this.currentImage
							.getAnnotationStack().size();
				} else if (ImageViewEditModule.this.currentOperatorSystem == OperatorSystem.META_DATA_STACK) {
					ImageViewEditModule.this.whereToInsertTreatment = ImageViewEditModule.this.currentImage
							.getMetaDataStack().size();
				}

				if (ImageViewEditModule.this.currentOperatorSystem == OperatorSystem.PRE_NORMAL_STACK) {
					ImageViewEditModule.this.addTreatmentsPopupMenu.show(
							ImageViewEditModule.this.ourPanel.addTreatmentButton, 10, 10);
				} else if (ImageViewEditModule.this.currentOperatorSystem == OperatorSystem.ANNOTATION_STACK) {
					ImageViewEditModule.this.addAnnotationsPopupMenu.show(
							ImageViewEditModule.this.ourPanel.addTreatmentButton, 10, 10);
				} else if (ImageViewEditModule.this.currentOperatorSystem == OperatorSystem.META_DATA_STACK) {
					ImageViewEditModule.this.addMetaDataPopupMenu.show(
							ImageViewEditModule.this.ourPanel.addTreatmentButton, 10, 10);

				} else {
					assert (false);
				}

				if (ImageViewEditModule.this.currentOperatorSystem == OperatorSystem.PRE_NORMAL_STACK) {
					ImageViewEditModule.this.whereToInsertTreatment = ImageViewEditModule.this.currentImage
							.getTreatmentStack().size();
				} else if (ImageViewEditModule.this.currentOperatorSystem == OperatorSystem.ANNOTATION_STACK) {
					ImageViewEditModule.this.whereToInsertTreatment = ImageViewEditModule.this.currentImage
							.getAnnotationStack().size();
				} else if (ImageViewEditModule.this.currentOperatorSystem == OperatorSystem.META_DATA_STACK) {
					ImageViewEditModule.this.whereToInsertTreatment = ImageViewEditModule.this.currentImage
							.getMetaDataStack().size();
				}

				if (ImageViewEditModule.this.currentOperatorSystem == OperatorSystem.PRE_NORMAL_STACK) {
					ImageViewEditModule.this.addTreatmentsPopupMenu.show(
							ImageViewEditModule.this.ourPanel.addTreatmentButton, 10, 10);
				} else if (ImageViewEditModule.this.currentOperatorSystem == OperatorSystem.ANNOTATION_STACK) {
					ImageViewEditModule.this.addAnnotationsPopupMenu.show(
							ImageViewEditModule.this.ourPanel.addTreatmentButton, 10, 10);
				} else if (ImageViewEditModule.this.currentOperatorSystem == OperatorSystem.META_DATA_STACK) {
					ImageViewEditModule.this.addMetaDataPopupMenu.show(
							ImageViewEditModule.this.ourPanel.addTreatmentButton, 10, 10);
				} else {
					assert (false);
				}
			}
		});

		this.ourPanel.moveDownButton.setVisible(false);
		this.ourPanel.moveUpButton.setVisible(false);

		this.ourPanel.collapseAllButton.setVisible(false);
		this.ourPanel.collapseAllButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				try {
					collapseAll(true);
				} catch (ApplicationException ex) {
					Application.getInstance().requestApplicationShutdown(ex);
				}
			}

		});

		this.ourPanel.expandAllbutton.setVisible(false);
		this.ourPanel.expandAllbutton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				try {
					collapseAll(false);
				} catch (ApplicationException ex) {
					Application.getInstance().requestApplicationShutdown(ex);
				}
			}

		});

		this.ourPanel.enableAllButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				try {
					enableAll(true);
				} catch (ApplicationException ex) {
					Application.getInstance().requestApplicationShutdown(ex);
				}
			}

		});

		this.ourPanel.disableAllButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				try {
					enableAll(false);
				} catch (ApplicationException ex) {
					Application.getInstance().requestApplicationShutdown(ex);
				}
			}

		});

		this.ourPanel.resetAllButton.setVisible(false);

		this.ourPanel.clearAllButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {

				OperatorStack transferHelper = null;

				if (ImageViewEditModule.this.currentOperatorSystem == OperatorSystem.PRE_NORMAL_STACK) {
					transferHelper = ImageViewEditModule.this.currentImage.getTreatmentStack();
				} else if (ImageViewEditModule.this.currentOperatorSystem == OperatorSystem.ANNOTATION_STACK) {
					transferHelper = ImageViewEditModule.this.currentImage.getAnnotationStack();
				} else if (ImageViewEditModule.this.currentOperatorSystem == OperatorSystem.META_DATA_STACK) {
					transferHelper = ImageViewEditModule.this.currentImage.getMetaDataStack();
				}

				else {
					assert (false);
				}

				// An empty stack returns before the confirmation dialog, so nothing is asked and
				// no command reaches the undo history.
				if (transferHelper.size() == 0) {
					return;
				}

				int choice = JOptionPane.showConfirmDialog(ImageViewEditModule.this.ourPanel.treatmentStackToolbarPanel,
						ImageViewEditModule.this.myBundle.getString("clearalldialog.message"),
						ImageViewEditModule.this.myBundle.getString("clearalldialog.title"), JOptionPane.YES_NO_OPTION);

				if (choice != JOptionPane.YES_OPTION) {
					return;
				}

				// Selection is cleared only when a panel is selected, and before the command runs,
				// so no panel stays selected for an operator that is about to be removed.
				if (ImageViewEditModule.this.selectedOperatorPanel != null) {
					try {
						clearOperatorSelection();
					} catch (ApplicationException ex) {
						Application.getInstance().requestApplicationShutdown(ex);
					}
				}

				final OperatorStack finalStack = transferHelper;

				/**
				 * Anonymous Inner class implementing DoWorkCommand.
				 */
				ImageViewEditModule.this.invokerService.getDefaultInvoker().invoke(new DoWorkCommand() {

					private OperatorStack stack;
					private List<Operator> ops = new ArrayList<Operator>();

					@Override
					public String getName() {
						return ImageViewEditModule.this.myBundle.getString("image.menu.test.clear.stack");
					}

					/**
					 * Remember the stack and its operators here so they don't change in do and undo.
					 */
					@Override
					public void setup() {
						// The snapshot is taken once, so a redo after an undo removes exactly the
						// operators that were present when Clear All was pressed.
						stack = finalStack;

						for (Operator op : stack) {
							ops.add(op);
						}
					}

					/**
					 * Clears the stack, or on undo puts the remembered operators back.
					 */
					@Override
					public void doWork(boolean undo) throws ApplicationException {

						if (undo) {
							for (Operator op : ops) {
								stack.addOperator(op);
							}
						} else {
							// Operators are removed from last to first, and undo re-adds them from
							// first to last, so an undo restores the stack in its original order.
							for (int i = (ops.size() - 1); i >= 0; i--) {
								Operator op = ops.get(i);
								stack.removeOperator(op);
							}
						}

						bug.logMessage(this, "clear all button calling updateImage...");
						// Both directions refresh the image and rebuild the stack panel, so after
						// an undo or redo the side panel matches the stack again.
						updateImage(false, false, true);

						buildOperatorStackGui();
					}

				});

			}

		});

		this.ourPanel.undoButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				invokerService.getDefaultInvoker().undo();
			}

		});

		this.ourPanel.redoButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				invokerService.getDefaultInvoker().redo();
			}

		});

		// WHEN_IN_FOCUSED_WINDOW makes Ctrl+Z and Ctrl+Y work wherever focus is inside the window,
		// not only when the panel itself has focus.
		this.ourPanel.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
				KeyStroke.getKeyStroke(KeyEvent.VK_Z, InputEvent.CTRL_DOWN_MASK), "undoPressed");

		this.ourPanel.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
				KeyStroke.getKeyStroke(KeyEvent.VK_Y, InputEvent.CTRL_DOWN_MASK), "redoPressed");

		this.ourPanel.getActionMap().put("undoPressed", new AbstractAction() {

			@Override
			public void actionPerformed(ActionEvent e) {
				invokerService.getDefaultInvoker().undo();
			}
		});

		this.ourPanel.getActionMap().put("redoPressed", new AbstractAction() {

			@Override
			public void actionPerformed(ActionEvent e) {
				invokerService.getDefaultInvoker().redo();
			}
		});

		this.ourPanel.infoButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				if (!currentlyViewingInitialImage) {
					try {
						displayInfo();
					} catch (ApplicationException ex) {
						Application.getInstance().requestApplicationShutdown(ex);
					}

				}

			}

		});
		this.ourPanel.infoButton.setVisible(false);

		this.ourPanel.metaButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				if (!currentlyViewingInitialImage) {
					try {
						applyMetaTreatment();
					} catch (ApplicationException ex) {
						Application.getInstance().requestApplicationShutdown(ex);
					}

				}

			}

		});

		this.ourPanel.metaDataButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				if (!currentlyViewingInitialImage) {
					try {
						applyMetaDataTemplate();
					} catch (ApplicationException ex) {
						Application.getInstance().requestApplicationShutdown(ex);
					}
				}
			}

		});
		this.ourPanel.metaButton.setVisible(false);
		this.ourPanel.metaDataButton.setVisible(false);

		this.ourPanel.hideAnnotationsToggleButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				if (!currentlyViewingInitialImage) {

					// Selected means hidden. The metadata and annotation stacks are disabled or
					// enabled together.
					boolean toggle = ourPanel.hideAnnotationsToggleButton.isSelected();

					bug.logMessage(this, "hide annotation toggle changed to: " + toggle);
					try {
						currentImage.getMetaDataStack().setEnabled(!toggle, true);
						currentImage.getAnnotationStack().setEnabled(!toggle, true);
						ourPanel.statusTextArea.setText(myBundle.getString("image.annotation.hide.text"));

					} catch (ApplicationException ex) {
						Application.getInstance().requestApplicationShutdown(ex);
					}
				}
			}

		});

		this.ourPanel.originalImageToggleButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				if (!currentlyViewingInitialImage) {

					final boolean enabledFlag = ourPanel.originalImageToggleButton.isSelected();

					// Showing the original leaves bc mode first, through the bc toggle's own
					// listener.
					if (bcMode && !enabledFlag) {
						ourPanel.bcToggleButton.doClick();
					}

					// Enabling the operators and updating the status text run in a later event,
					// after this handler has returned.
					SwingUtilities.invokeLater(new Runnable() {

						@Override
						public void run() {
							try {
								enableAll(!enabledFlag);
								if (!enabledFlag) {
									ourPanel.statusTextArea.setText(myBundle.getString("viewing.original.image"));
								} else {
									ourPanel.statusTextArea.setText(myBundle.getString("viewing.modified.image"));
								}
								// While the original image is shown, the bc and gamma controls are
								// disabled. They are re-enabled when the modified image is shown
								// again.
								ourPanel.bcToggleButton.setEnabled(!enabledFlag);
								ourPanel.gammaAddButton.setEnabled(!enabledFlag);
								ourPanel.gammaMinusButton.setEnabled(!enabledFlag);
							} catch (ApplicationException ex) {
								Application.getInstance().requestApplicationShutdown(ex);
							}

						}

					});

				}
			}

		});

		this.ourPanel.saveButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {

				if (!currentlyViewingInitialImage) {
					try {
						testAndPromptForSave(true);
					} catch (ApplicationException ex) {
						Application.getInstance().requestApplicationShutdown(ex);
					}
				}

			}

		});

		this.ourPanel.printButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				if (!currentlyViewingInitialImage) {
					try {

						// Printing leaves bc mode first, which returns the edit node to scale 1.0
						// before the image is handed to the print sink.
						if (bcMode) {
							ourPanel.bcToggleButton.doClick();
						}

						// transferingImages is a shared field. It is cleared so that only the
						// current image is sent.
						transferingImages.clear();

						MediaSink printSink = imagePushPullService.getSink("print");
						MediaSource source = imagePushPullService.getSource("ViewEdit");

						MediaSourceWrapper mediaSourceWrapper = new MediaSourceWrapper();
						mediaSourceWrapper.setMedia(currentImage);
						transferingImages.add(mediaSourceWrapper);

						imagePushPullService.transferMedia(source, printSink, null, transferingImages);
					} catch (ApplicationException ex) {
						bug.logMessage(this, ex.getLocalizedMessage());
					}
				}
			}

		});

		this.ourPanel.clearImageButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				if (!currentlyViewingInitialImage) {

					ImageWrapper wrapper;
					try {
						// The cleared view shows a 10 x 10 placeholder in the background colour,
						// marked blank and with no series.
						wrapper = createInitialMediaItem(10, 10, imageBackgroundColor);
						wrapper.setSeriesId(null);
						wrapper.setBlankImage(true);
						setNewImage(wrapper);
						// The flag is set after setNewImage, and the dirty flag is cleared so the
						// placeholder does not count as a modified image.
						currentlyViewingInitialImage = true;
						currentImage.setDirtyFlag(false);

						ourPanel.statusTextArea.setText("Please Select an Image");

					} catch (ApplicationException ae) {
						ae.printStackTrace();
					}

				}
			}

		});

		this.ourPanel.bcgButton.setVisible(false);

		this.ourPanel.toolsButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				try {
					generateToolPanel();
				} catch (ApplicationException ex) {
					Application.getInstance().requestApplicationShutdown(ex);
				}
			}

		});

		// BUILD AND SHOW THE FILMSTRIP FOR UNPAIRED VIEWING
		// Now added as a single component. Must size the component here before it's packed.
		this.ourFilmStrip = this.filmstripService.generateFilmstrip(false);
		this.ourPanel.add(this.ourFilmStrip.getJPanel(), BorderLayout.SOUTH);

		Dimension filmStripPreferedSize = new Dimension(130, 130);
		this.ourFilmStrip.getJPanel().setPreferredSize(filmStripPreferedSize);
		this.ourFilmStrip.getJPanel().setMinimumSize(filmStripPreferedSize);

		// currentDiagnosisMedia must be set before this method runs. Its study media fill the
		// filmstrip.
		ourFilmStrip.setSource(currentDiagnosisMedia);
		ourFilmStrip.setMediaList(currentDiagnosisMedia.getStudyMedia());

		ourFilmStrip.addThumbnailClickedListener(this); // KEEP!

		ArrayList<JMenuItem> contextSpecificMenuItems = new ArrayList<JMenuItem>();

		JMenuItem deleteMenuItem = new JMenuItem();
		deleteMenuItem.setText(this.myBundle.getString("view.filmstrip.menu.item.text1"));
		deleteMenuItem.setIcon(this.iconService.getIcon("trash_16.png"));
		deleteMenuItem.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent ae) {

				// Delete and Comment act on the thumbnail last clicked in the filmstrip, not on
				// the image being shown.
				MediaSourceWrapper msw = ourFilmStrip.getLastClickedMSW();
				try {
					try {
						commandDeleteMedia(msw);
					} catch (OrmException ex) {
						ormService.handleOrmException(ex);
					}
				} catch (ApplicationException ex) {
					Application.getInstance().requestApplicationShutdown(ex);
				}
			}

		});
		contextSpecificMenuItems.add(deleteMenuItem);

		JMenuItem jmiComment = new JMenuItem();
		jmiComment.setText(this.myBundle.getString("view.filmstrip.menu.item.comment"));
		jmiComment.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent ae) {

				MediaSourceWrapper msw = ourFilmStrip.getLastClickedMSW();
				try {
					try {
						imageCommentService.displaySeriesCommentEditor(msw.getMedia());
					} catch (OrmException ex) {
						ormService.handleOrmException(ex);
					}
				} catch (ApplicationException e) {
					Application.getInstance().requestApplicationShutdown(e);
				}

			}
		});
		contextSpecificMenuItems.add(jmiComment);

		ourFilmStrip.setAdditionalMenuItems(contextSpecificMenuItems);

		this.ourPanel.gammaAddButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				if (!currentlyViewingInitialImage) {
					try {
						clearOperatorSelection(false);
						// Gamma always lives in the enhancement stack. Selecting tab 0 fires the
						// tab change listener, which switches to PRE_NORMAL_STACK and rebuilds the
						// stack panel.
						if (currentOperatorSystem != OperatorSystem.PRE_NORMAL_STACK) {
							ourPanel.stackSelectorTabbedPane.setSelectedIndex(0);
						}
						GammaTreatment aTreatment = getGamma();
						// With no gamma treatment in the chain, a new one is appended at the end
						// of the enhancement stack and moved one step from its starting value. The
						// limits checked in the other branch are not applied to this first step.
						if (aTreatment == null) {
							whereToInsertTreatment = currentImage.getTreatmentStack().size();
							String gammaTreatmentName = "gamma";
							currentImage.getTreatmentStack();
							GammaTreatment treatment = (GammaTreatment) treatmentService
									.getTreatment(gammaTreatmentName);
							insertOperator(treatment, currentImage.getTreatmentStack(), whereToInsertTreatment);
							treatment.getRenderedNode();
							treatment.setGamma(treatment.getGamma() + 0.1, true, realTimeMode);
							currentImage.setDirtyFlag(true);
							guiService.setGuiWait(false);
						} else {
							// The increase is applied only while the result stays below 6. For
							// example 5.85 becomes 5.95, but 5.95 would give 6.05 and the click is
							// ignored.
							if (aTreatment.getGamma() + 0.1 < 6) {
								invokerService.getDefaultInvoker().invoke(new DoWorkCommand() {

									private GammaTreatment gamma;
									double initLevel;

									@Override
									public void setup() {
										gamma = aTreatment;
										// The starting level is captured in setup, so undo
										// restores that exact value and redo reapplies the same
										// single step of 0.1.
										initLevel = aTreatment.getGamma();
									}

									@Override
									public void doWork(boolean undo) throws ApplicationException {
										if (undo) {
											gamma.setGamma(initLevel, true, realTimeMode);
											currentImage.setDirtyFlag(true);
										} else {
											double newGammaDouble = (double) (initLevel + 0.1);
											gamma.setGamma(newGammaDouble, true, realTimeMode);
											currentImage.setDirtyFlag(true);
										}
									}

									@Override
									public String getName() {
										return "Gamma Increase";
									}

								});
							}
						}
					} catch (ApplicationException ex) {
						bug.logMessage(this, "Application Exception adding Gamma treatment.");
					}
				}
			}

		});
		this.ourPanel.gammaMinusButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				if (!currentlyViewingInitialImage) {
					try {
						clearOperatorSelection(false);
						if (currentOperatorSystem != OperatorSystem.PRE_NORMAL_STACK) {
							ourPanel.stackSelectorTabbedPane.setSelectedIndex(0);
						}
						GammaTreatment aTreatment = getGamma();
						// With no gamma treatment in the chain, a new one is appended at the end
						// of the enhancement stack and moved one step down from its starting
						// value. The 0.3 limit below is not applied here.
						if (aTreatment == null) {
							whereToInsertTreatment = currentImage.getTreatmentStack().size();
							String gammaTreatmentName = "gamma";
							currentImage.getTreatmentStack();
							GammaTreatment treatment = (GammaTreatment) treatmentService
									.getTreatment(gammaTreatmentName);
							insertOperator(treatment, currentImage.getTreatmentStack(), whereToInsertTreatment);
							treatment.getRenderedNode();
							treatment.setGamma(treatment.getGamma() - 0.1, true, realTimeMode);
							currentImage.setDirtyFlag(true);
							guiService.setGuiWait(false);
						} else {
							// The decrease is applied only while the result stays above 0.3. For
							// example 0.45 becomes 0.35, but 0.35 would give 0.25 and the click is
							// ignored.
							if (aTreatment.getGamma() - 0.1 > 0.3) {
								invokerService.getDefaultInvoker().invoke(new DoWorkCommand() {

									private GammaTreatment gamma;
									double initLevel;

									@Override
									public void setup() {
										gamma = aTreatment;
										initLevel = aTreatment.getGamma();
									}

									@Override
									public void doWork(boolean undo) throws ApplicationException {
										if (undo) {
											gamma.setGamma(initLevel, true, realTimeMode);
											currentImage.setDirtyFlag(true);
										} else {
											double newGammaDouble = (double) (initLevel - 0.1);
											gamma.setGamma(newGammaDouble, true, realTimeMode);
											currentImage.setDirtyFlag(true);
										}
									}

									@Override
									public String getName() {
										return "Gamma Decrease";
									}
								});
							}
						}
					} catch (ApplicationException ex) {
						bug.logMessage(this, "Application Exception adding Gamma treatment.");
					}
				}
			}

		});

		// Hide these items from the ui for now.
		this.ourPanel.quickViewButton.setVisible(false);
		this.ourPanel.editCommentButton.setVisible(false);
		this.ourPanel.hideAnnotationsToggleButton.setVisible(false);
		this.ourPanel.infoButton.setVisible(false);

		// setup tooltips ----------------------

		this.ourPanel.quickViewButton.setToolTipText(this.myBundle.getString("tooltip.canceloverridebutton"));
		this.ourPanel.zoomComboBox.setToolTipText(this.myBundle.getString("tooltip.zoomdropdown"));
		this.ourPanel.addTreatmentButton.setToolTipText(this.myBundle.getString("tooltip.addtreatmentbutton"));
		this.ourPanel.zoomModeButton.setToolTipText(this.myBundle.getString("tooltip.zoommodebutton"));
		this.ourPanel.saveButton.setToolTipText(this.myBundle.getString("tooltip.savebutton"));
		this.ourPanel.printButton.setToolTipText(this.myBundle.getString("tooltip.printbutton"));
		this.ourPanel.moveUpButton.setToolTipText(this.myBundle.getString("tooltip.moveupbutton"));
		this.ourPanel.moveDownButton.setToolTipText(this.myBundle.getString("tooltip.movedownbutton"));

		this.ourPanel.resetAllButton.setToolTipText(this.myBundle.getString("tooltip.resetallbutton"));
		this.ourPanel.expandAllbutton.setToolTipText(this.myBundle.getString("tooltip.expandallbutton"));
		this.ourPanel.collapseAllButton.setToolTipText(this.myBundle.getString("tooltip.collapseallbutton"));

		this.ourPanel.zoomInButton.setToolTipText(this.myBundle.getString("tooltip.zoominbutton"));
		this.ourPanel.zoomOutButton.setToolTipText(this.myBundle.getString("tooltip.zoomoutbutton"));
		this.ourPanel.hideAnnotationsToggleButton.setToolTipText(this.myBundle.getString("tooltip.hideannotationsbutton"));

		this.ourPanel.enableAllButton.setToolTipText(this.myBundle.getString("tooltip.enableallbutton"));
		this.ourPanel.disableAllButton.setToolTipText(this.myBundle.getString("tooltip.disableallbutton"));
		this.ourPanel.stackHideShowButton.setToolTipText(this.myBundle.getString("tooltip.stackhideshowbutton"));

		this.ourPanel.magnifierToggleButton.setToolTipText(this.myBundle.getString("tooltip.toggle.magnifier.button"));

		this.ourPanel.infoButton.setToolTipText(this.myBundle.getString("tooltip.image.info.button"));
		this.ourPanel.metaButton.setToolTipText(this.myBundle.getString("toolip.apply.grouped.enhancement"));

		this.ourPanel.clearAllButton.setToolTipText(this.myBundle.getString("tooltip.clear.stack.button"));
		this.ourPanel.metaDataButton.setToolTipText(this.myBundle.getString("tooltip.demographic.data.button"));

		this.ourPanel.editCommentButton.setToolTipText(this.myBundle.getString("tooltip.comment.button"));
		this.ourPanel.clearImageButton.setToolTipText(this.myBundle.getString("tooltip.clear.image.button"));

		if (formatService.isVetFormat()) {
			this.ourPanel.spotLightToggleButton
					.setToolTipText(this.myBundle.getString("tooltip.spotlight.button"));
		} else {
			this.ourPanel.spotLightToggleButton.setToolTipText(this.myBundle
					.getString("tooltip.careis.spotlight.button"));

		}
		this.ourPanel.toolsButton.setToolTipText(this.myBundle.getString("tool.button.tooltip"));

		this.ourPanel.originalImageToggleButton.setToolTipText(this.myBundle.getString("original.button.tooltip"));
		this.ourPanel.gammaAddButton.setToolTipText(this.myBundle.getString("image.gamma.tooltip.increase"));
		this.ourPanel.gammaMinusButton.setToolTipText(this.myBundle.getString("image.gamma.tooltip.decrease"));

		// setup icons--------------------------------------------------------

		this.iconHelperService.updateButton(this.ourPanel.gammaAddButton, "bright_up_48.png");
		this.ourPanel.gammaAddButton.setText(null);
		this.iconHelperService.updateButton(this.ourPanel.gammaMinusButton, "bright_down_48.png");
		this.ourPanel.gammaMinusButton.setText(null);

		this.iconHelperService.updateButton(this.ourPanel.printButton, "printer_48.png");
		this.ourPanel.printButton.setText(null);

		this.iconHelperService.updateButton(this.ourPanel.saveButton, "save_48.png");
		this.ourPanel.saveButton.setText(null);

		this.iconHelperService.updateButton(this.ourPanel.zoomModeButton, "zoom_box_48.png");
		this.ourPanel.zoomModeButton.setText(null);

		this.iconHelperService.updateButton(this.ourPanel.zoomInButton, "zoom_plus_48.png");
		this.ourPanel.zoomInButton.setText(null);

		this.iconHelperService.updateButton(this.ourPanel.zoomOutButton, "zoom_minus_48.png");
		this.ourPanel.zoomOutButton.setText(null);

		this.iconHelperService.updateButton(this.ourPanel.magnifierToggleButton, "zoom_48.png");
		this.ourPanel.magnifierToggleButton.setText(null);

		this.iconHelperService.updateButton(this.ourPanel.hideAnnotationsToggleButton, "stamp_48.png");
		this.ourPanel.hideAnnotationsToggleButton.setText(null);

		this.iconHelperService.updateButton(this.ourPanel.quickViewButton, "four_arrows_48.png");
		this.ourPanel.quickViewButton.setText(null);

		this.iconHelperService.updateButton(this.ourPanel.metaButton, "wizard_tool_48.png");
		this.ourPanel.metaButton.setText(null);
		this.iconHelperService.updateButton(this.ourPanel.metaDataButton, "wizard_dcm_48.png");
		this.ourPanel.metaDataButton.setText(null);

		this.iconHelperService.updateButton(this.ourPanel.addTreatmentButton, "tool_add_32.png");
		this.ourPanel.addTreatmentButton.setText(null);

		this.iconHelperService.updateButton(this.ourPanel.clearAllButton, "tool_close_32.png");
		this.ourPanel.clearAllButton.setText(null);

		this.iconHelperService.updateButton(this.ourPanel.undoButton, "undo_32.png");
		this.ourPanel.undoButton.setText(null);

		this.iconHelperService.updateButton(this.ourPanel.redoButton, "redo_32.png");
		this.ourPanel.redoButton.setText(null);

		this.iconHelperService.updateButton(this.ourPanel.enableAllButton, "select_all_32.png");
		this.ourPanel.enableAllButton.setText(null);

		this.iconHelperService.updateButton(this.ourPanel.disableAllButton, "select_none_32.png");
		this.ourPanel.disableAllButton.setText(null);

		this.iconHelperService.updateButton(this.ourPanel.editCommentButton, "notepad_48.png");
		this.ourPanel.editCommentButton.setText(null);

		this.iconHelperService.updateButton(this.ourPanel.clearImageButton, "eraser_48.png");
		this.ourPanel.clearImageButton.setText(null);

		this.iconHelperService.updateButton(this.ourPanel.spotLightToggleButton, "flashlight_48.png");
		this.ourPanel.spotLightToggleButton.setText(null);

		this.iconHelperService.updateButton(this.ourPanel.toolsButton, "tool_48.png");
		this.ourPanel.toolsButton.setText(null);

		this.iconHelperService.updateButton(this.ourPanel.originalImageToggleButton, "loop_48.png");
		this.ourPanel.originalImageToggleButton.setText(null);

		this.iconHelperService.updateButton(this.ourPanel.bcToggleButton, "brightness_contrast_48.png");
		this.ourPanel.bcToggleButton.setText(null);

		// hide unused buttons for now.

		this.ourPanel.measureButton.setVisible(false);
		this.ourPanel.invertButton.setVisible(false);

		// Set the initial undo/redo button state.
		updateUndoRedoButtons();

		this.ourPanel.stackSelectorTabbedPane.removeAll();

		// The tab pages are empty zero-size panels. The tabs only select a stack, and the stack
		// entries appear in treatmentStackScrollPane.
		Dimension tabForDimension = new Dimension(0, 0);

		JPanel fp1 = new JPanel();
		fp1.setPreferredSize(tabForDimension);
		fp1.setMinimumSize(tabForDimension);
		// The tab order fixes the indices used in the change listener: 0 enhancements, 1
		// annotations, 2 demographic data.
		this.ourPanel.stackSelectorTabbedPane.addTab(this.myBundle.getString("image.enhancements.tab.title"), null, fp1,
				this.myBundle.getString("tooltip.enhancement.tab"));

		JPanel fp2 = new JPanel();
		fp2.setPreferredSize(tabForDimension);
		fp2.setMinimumSize(tabForDimension);
		this.ourPanel.stackSelectorTabbedPane.addTab(this.myBundle.getString("image.annotations.tab.title"), null, fp2,
				this.myBundle.getString("tooltip.annotation.tab"));

		JPanel fp3 = new JPanel();
		fp3.setPreferredSize(tabForDimension);
		fp3.setMinimumSize(tabForDimension);
		this.ourPanel.stackSelectorTabbedPane.addTab(this.myBundle.getString("image.demographic.tab.title"), null, fp3,
				this.myBundle.getString("tooltip.demographic.tab"));

		this.ourPanel.stackSelectorTabbedPane.addChangeListener(new ChangeListener() {

			@Override
			public void stateChanged(ChangeEvent ce) {
				int selectedTabIndex = ourPanel.stackSelectorTabbedPane.getSelectedIndex();

				bug.logMessage(this, "tab index = " + selectedTabIndex);

				// After changing tabs we send deselect to the node that will be hidden.

				if (selectedTabIndex == 0) {
					try {
						clearOperatorSelection();
						currentOperatorSystem = OperatorSystem.PRE_NORMAL_STACK;
						buildOperatorStackGui();
					} catch (ApplicationException e) {
						Application.getInstance().requestApplicationShutdown(e);
					}

				} else if (selectedTabIndex == 1) {
					try {
						clearOperatorSelection();
						currentOperatorSystem = OperatorSystem.ANNOTATION_STACK;
						buildOperatorStackGui();
					} catch (ApplicationException e) {
						Application.getInstance().requestApplicationShutdown(e);
					}

				} else if (selectedTabIndex == 2) {
					try {
						clearOperatorSelection();
						currentOperatorSystem = OperatorSystem.META_DATA_STACK;
						buildOperatorStackGui();
					} catch (ApplicationException e) {
						Application.getInstance().requestApplicationShutdown(e);
					}

				}
			}
		});

		this.ourPanel.imageFooterPanel.setVisible(false);
		this.ourPanel.testButton.setVisible(false);

		// FILMSTRIP SHOW/HIDE CONTROL ADDED FOR VIEW/EDIT TAB
		if (defaultFilmStripVisibility) {
			// The arrows on the button point the way the filmstrip will move when clicked.
			ourPanel.filmstripHideShowButton.setText("vvv");
		} else {
			ourPanel.filmstripHideShowButton.setText("^^^");
			ourFilmStrip.getJPanel().setVisible(false);
		}
		ourPanel.filmstripHideShowButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				try {
					if (ourFilmStrip.getJPanel().isVisible()) {
						ourFilmStrip.getJPanel().setVisible(false);
						ourPanel.filmstripHideShowButton.setText("^^^");
						ourPanel.revalidate();
						ourPanel.repaint();
						// Visibility is stored in defaultFilmStripVisibility, so a rebuilt panel
						// starts with the filmstrip as it was left.
						defaultFilmStripVisibility = false;
					} else {
						ourFilmStrip.getJPanel().setVisible(true);
						ourPanel.filmstripHideShowButton.setText("vvv");
						ourPanel.revalidate();
						ourPanel.repaint();
						defaultFilmStripVisibility = true;
					}
				} catch (ApplicationException ex) {
					Application.getInstance().requestApplicationShutdown(ex);
				}
			}
		});

		updateStatusPanelMessage(null);

	}

	/**
	 * Walks the treatment chain backwards through getSourceOperator and returns the first
	 * GammaTreatment found, or null when the chain ends without one. The walk starts at the final
	 * operator's source, so the final operator itself is not examined.
	 */
	private GammaTreatment getGamma() throws ApplicationException {
		GammaTreatment gamma = null;
		boolean foundGamma = false;
		Operator operator = currentImage.getTreatmentStack().getFinalOperator();
		// first we want to find a gamma in the chain
		while (!foundGamma) {
			operator = operator.getSourceOperator();
			if (operator != null) {
				if (operator instanceof GammaTreatment) {
					gamma = (GammaTreatment) operator;
					foundGamma = true;
				}
			} else {
				// A null source marks the start of the chain and ends the loop with gamma still
				// null.
				foundGamma = true;
			}
		}
		return gamma;

	}
}
