package com.renreria.lisa.modules.image.view;

import com.renreria.lisa.core.Application;
import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.core.modulemanager.Module;
import com.renreria.lisa.modules.database.orm.OrmException;
import com.renreria.lisa.modules.debugger.DebuggerService;
import com.renreria.lisa.modules.gui.PreferenceService;
import com.renreria.lisa.modules.gui.View;
import com.renreria.lisa.modules.gui.icongenerator.IconGeneratorService;
import com.renreria.lisa.modules.gui.iconhelpers.IconHelperService;
import com.renreria.lisa.modules.gui.parameter.GuiParameterBoolean;
import com.renreria.lisa.modules.gui.parameter.GuiParameterChangeListener;
import com.renreria.lisa.modules.gui.parameter.GuiParameterData;
import com.renreria.lisa.modules.gui.parameter.GuiParameterDropDown;
import com.renreria.lisa.modules.gui.parameter.GuiParameterLabel;
import com.renreria.lisa.modules.gui.parameter.GuiParameterNumber;
import com.renreria.lisa.modules.gui.parameter.GuiParameterRadio;
import com.renreria.lisa.modules.gui.parameter.GuiParameterService;
import com.renreria.lisa.modules.gui.preferences.PreferenceListener;
import com.renreria.lisa.modules.gui.preferences.PreferenceSet;
import com.renreria.lisa.modules.image.ImageWrapper;
import com.renreria.lisa.modules.image.OperatorListener;
import com.renreria.lisa.modules.image.Treatment;
import com.renreria.lisa.modules.image.filmstrip.ThumbnailClickedListener;
import com.renreria.lisa.modules.image.metadata.MetaDataTemplate;
import com.renreria.lisa.modules.image.metadata.MetaDataTemplateService;
import com.renreria.lisa.modules.image.pushpull.MediaSink;
import com.renreria.lisa.modules.image.pushpull.MediaSource;
import com.renreria.lisa.modules.image.treatments.TreatmentService;
import com.renreria.lisa.modules.invoker.Command;
import com.renreria.lisa.modules.invoker.InvokerListener;
import com.renreria.lisa.modules.patient.PatientListener;
import com.renreria.lisa.modules.properties.PropertiesListener;
import com.renreria.lisa.modules.properties.PropertiesService;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.ResourceBundle;

import javax.imageio.ImageIO;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;
import javax.swing.JViewport;
import javax.swing.filechooser.FileNameExtensionFilter;

public class ImageViewEditModule extends Module implements View, MouseListener, MouseMotionListener, MouseWheelListener, OperatorListener,
		PreferenceListener, MediaSink, MediaSource, InvokerListener, ThumbnailClickedListener, PatientListener, PropertiesListener {

	private DebuggerService bug;
	private IconGeneratorService iconService;
	private PropertiesService propService;
	private PreferenceService prefService;
	private IconHelperService iconHelperService;
    private MetaDataTemplateService metaDataTemplateService;
    private TreatmentService treatmentService;
	private ResourceBundle myBundle;
	
	private boolean automaticOverlays = false;
	private String overlayTemplate = "General Info";
	private JScrollPane selectedScrollPane;
	private ImageViewEditPanel ourPanel = null;
	private boolean defaultStackVisibility;
	private ImageWrapper currentImage = null;
	public boolean currentlyViewingInitialImage = true;
	private int originalImageWidth;
	private int originalImageHeight;
	private ZoomInfo currentZoomLevel = null;
	private double mmPerPixelScreen = 0.3;
	private double mmPerPixelScreenTemp;
	private GuiParameterNumber mmPerPixelScreenGUI = null;
	private int whereToInsertTreatment = 0;
	private OperatorSystem currentOperatorSystem = OperatorSystem.PRE_NORMAL_STACK;
	private Treatment currentlySelectedAnalysisTool = null;
	private File lastSaveDir = null;
	
	public enum OperatorSystem { ANNOTATION_STACK, PRE_NORMAL_STACK, META_DATA_STACK };
	
	/**
	 * Static and not final: the pane count is shared by every instance. Only
	 * commitPreferenceDialog changes it, and a change there ends the application without a dialog
	 * so the new count takes effect on the next start.
	 */
	private static int SCROLL_PANES_NEEDED = 4;
	private int scrollPanesNeededTemp;
	private GuiParameterRadio scrollPanesRadio = null;

	private String[] analysisToolNames, quickTreatmentNames;
	
	/**
	 * The panel is cleared first so rebuilding does not add a second set of buttons.
	 */
	private void buildAnalysisToolbar() throws ApplicationException {
		ourPanel.analysisToolsPanel.removeAll();
		analysisToolNames = treatmentService.getRegisteredAnalysisToolNames();
		for (final String toolName : analysisToolNames) {
			Treatment analysisTool = treatmentService.getAnalysisTool(toolName);
			final String toolLabel = analysisTool.getLocalizedLabel();
			String localizedTooltip = analysisTool.getLocalizedTooltip();
			final JToggleButton toolButton = new JToggleButton();
			toolButton.setText(toolLabel);
			toolButton.setToolTipText(toolLabel + " - " + localizedTooltip);
			toolButton.setFocusable(false);
			toolButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent ae) {
					try {
						if (toolButton.isSelected()) {
							bug.logMessage(this, toolLabel + " turned on.");
							// While the initial image is shown, the button can be turned on, but
							// no tool is selected.
							if (!currentlyViewingInitialImage) {
								selectAnalysisTool(toolName);
							}
						} else {
							bug.logMessage(this, toolLabel + " turned off.");
							clearAnalysisTool();
						}
					} catch (ApplicationException ae2) {
						// Any ApplicationException from a toolbar action ends the application.
						Application.getInstance().requestApplicationShutdown(ae2);
					}
				}
			});
			// Preferred, minimum and maximum are all 64x64 so layouts neither stretch nor shrink
			// the button.
			toolButton.setPreferredSize(new Dimension(64,64));
			toolButton.setMinimumSize(new Dimension(64,64));
			toolButton.setMaximumSize(new Dimension(64,64));
			toolButton.setMargin(new Insets(1,1,1,1));
			String iconName = analysisTool.getIconName();
			Icon icon = iconService.getIcon(iconName);
			if (icon != null) {
				iconHelperService.updateButton(toolButton, icon);
				// Once an icon is set, the label is removed from the face and stays only in the
				// tooltip.
				toolButton.setText(null);
			}
			ourPanel.analysisToolsPanel.add(toolButton);
		}
	}
	
	private boolean isAnalysisToolSelected() {
		return (currentlySelectedAnalysisTool != null);
	}
	
	/**
	 * A tool change rebuilds markers and region and closes an active magnifier, but only when the
	 * initial image is not being shown.
	 */
	private void eventAnalysisToolChange() throws ApplicationException {
		if (!currentlyViewingInitialImage) {
			buildMarkersAndRegion();
			if (isMagnifierActive()) clearMagnifier();
		}
	}
	
	private void buildQuickTreatmentToolbar() throws ApplicationException {
		ourPanel.quickTreatmentPanel.removeAll();
		quickTreatmentNames = treatmentService.getRegisteredQuickTreatmentNames();
		for (final String operatorName : quickTreatmentNames) {
			Treatment quickTreatment = treatmentService.getQuickTreatment(operatorName);
			String localizedLabel = quickTreatment.getLocalizedLabel();
			String localizedTooltip = quickTreatment.getLocalizedTooltip();
			JButton button = new JButton();
			button.setText(localizedLabel);
			button.setToolTipText(localizedLabel + " - " + localizedTooltip);
			button.setFocusable(false);
			button.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent ae) {
					if (!currentlyViewingInitialImage) {
						try {
							clearOperatorSelection(false);
							if (currentOperatorSystem != OperatorSystem.PRE_NORMAL_STACK) {
								// A quick treatment always goes into the pre-normal stack, so the
								// first tab is selected when another stack is current.
								ourPanel.stackSelectorTabbedPane.setSelectedIndex(0);
							}
							// Inserting at the stack size appends the treatment after all existing
							// ones.
							whereToInsertTreatment = currentImage.getTreatmentStack().size();
							Treatment treatment = treatmentService.getTreatment(operatorName);
							insertOperator(treatment, currentImage.getTreatmentStack(), whereToInsertTreatment);
							// The returned node is not used here. The call is made before the
							// treatment is selected.
							treatment.getRenderedNode();
							selectOperatorWithInvoker(treatment);
						} catch (ApplicationException ae2) {
							Application.getInstance().requestApplicationShutdown(ae2);
						}
					}
				}
			});
			button.setPreferredSize(new Dimension(64,64));
			button.setMinimumSize(new Dimension(64,64));
			button.setMaximumSize(new Dimension(64,64));
			button.setMargin(new Insets(1,1,1,1));
			String iconName = quickTreatment.getIconName();
			Icon icon = iconService.getIcon(iconName);
			if (icon != null) {
				iconHelperService.updateButton(button, icon);
				button.setText(null);
			}
			ourPanel.quickTreatmentPanel.add(button);
		}
	}
	

	/* Beginning of PreferenceListener implementation */

    private GuiParameterBoolean autoOverlay = null;
    private GuiParameterDropDown  metaDataDropDown = null;
    private GuiParameterBoolean showStack = null;
    
	@Override
	public List<PreferenceSet> openPreferenceDialog() throws ApplicationException {
		GuiParameterService module = (GuiParameterService)Application.getUtilities().getModuleManager().getModule("parameters");

		PreferenceSet set = prefService.createPreferenceSet();
		set.setIcon(iconService.getIcon("preference"));
		set.setIconLabel(myBundle.getString("image.preference.icon.label"));
		set.setWeight(1);
		set.setName("view");
		set.setToolTipText(myBundle.getString("tooltip.image.preference"));
		set.setTitle(myBundle.getString("image.preference.title"));

		mmPerPixelScreenGUI = (GuiParameterNumber)module.GUIParameterFactory("GuiParameterNumber", myBundle.getString("image.preference.pixel.title"), myBundle.getString("tooltip.image.preference.pixel"), 10, true);
		mmPerPixelScreenGUI.setInitialValue(mmPerPixelScreen);
		// Edits go to the temp copy only. mmPerPixelScreen changes on commit, so a dialog closed
		// without commit leaves it untouched.
		mmPerPixelScreenTemp = mmPerPixelScreen;
		// Unlike the boolean options, this listener records a command for every change, transient
		// or not.
		mmPerPixelScreenGUI.addGUIParameterChangeListener(new GuiParameterChangeListener() {
			public void dataChanged(final GuiParameterData data, boolean transient_) throws ApplicationException {
				prefService.getInvoker().invoke(new Command() {
					double old;
					public String getName() { return myBundle.getString("preference.mmPerPixelScreen.parameter.command"); }
					public boolean canUndo() { return true; }
					public boolean canRedo() { return true; }
					public void execute() throws ApplicationException {
						old = mmPerPixelScreenTemp;
						mmPerPixelScreenTemp = ((GuiParameterNumber)data).getValue().doubleValue();
					}
					public void undo() throws ApplicationException {
						double tmp = old;
						old = mmPerPixelScreenTemp;
						mmPerPixelScreenTemp = tmp;
						((GuiParameterNumber)data).setValue(mmPerPixelScreenTemp, false, false);
					}
					// Undo swaps the saved and current values, so calling it again swaps them
					// back. With 0.3 stored and 0.5 entered, undo sets the temp to 0.3 and keeps
					// 0.5, and redo restores 0.5.
					public void redo() throws ApplicationException { undo(); }
				});
			}
		});
		set.add(mmPerPixelScreenGUI);

		autoOverlay = (GuiParameterBoolean)module.GUIParameterFactory("GuiParameterBoolean", 
                                                                              myBundle.getString("Automatically.Overlay.Demographic.Data"),
                                                                              myBundle.getString("Automatically.Overlay.Demographic.Data.tooltip"),2,true);
        autoOverlay.setInitialValue(automaticOverlays);
        set.add(autoOverlay);
        // This option writes automaticOverlays directly when a change is committed to the invoker,
        // not through a temp copy. The field changes before commitPreferenceDialog runs.
        autoOverlay.addGUIParameterChangeListener(new GuiParameterChangeListener() {
            public void dataChanged(final GuiParameterData data, boolean transient_) throws ApplicationException {
                if (!transient_) {
                    prefService.getInvoker().invoke(new Command() {
                            boolean oldValue;
                            public String getName() { return "ToDo - add text here"; }
                            public boolean canUndo() { return true; }
                            public boolean canRedo() { return true; }
                            public void execute() throws ApplicationException {
                                oldValue = automaticOverlays;
                                automaticOverlays = autoOverlay.getValue();
                            }
                            public void undo() throws ApplicationException {
                                boolean tmp = oldValue;
                                oldValue = automaticOverlays;
                                automaticOverlays = tmp;
                                autoOverlay.setValue(automaticOverlays,false,false);
                            }
                            public void redo() throws ApplicationException { undo(); }
                        });
                }
            }
        });

        metaDataDropDown = (GuiParameterDropDown)module.GUIParameterFactory("GuiParameterDropDown", 
                                                                            myBundle.getString("automatic.overlays"), 
                                                                            "",3,
                                                                            true);
        String metaDataTemplateNames[] = metaDataTemplateService.getRegisteredMetaDataTemplateNames();
        if (metaDataTemplateNames.length == 0) {
        	GuiParameterLabel nullLabel = (GuiParameterLabel)module.GUIParameterFactory("GuiParameterLabel", 
        																				myBundle.getString("no.demographic.sets.defined"), 
        																				"", 1, true);
        	nullLabel.setText("");
        	// With no templates there is no drop-down, so commit stores a null overlayTemplate.
        	// That is saved as an empty cluster property.
        	metaDataDropDown = null;
        	set.add(nullLabel);
        } else {
	        String firstTemplateName = null;
	        for (String templateName : metaDataTemplateNames) {
	        	MetaDataTemplate template = metaDataTemplateService.getMetaDataTemplate(templateName);
	        	if (firstTemplateName == null) {
	        		firstTemplateName = templateName;
	        	}
	        	metaDataDropDown.add(templateName, template.getLocalizedLabel());
	        }
	        // A null template, such as one saved while no templates existed, falls back to
	        // "General Info" as the initial selection.
	        if (overlayTemplate == null) {
	        	metaDataDropDown.setInitialValue("General Info");
	        } else {
	        	metaDataDropDown.setInitialValue(overlayTemplate);
	        }
	        set.add(metaDataDropDown);
        }
		
        scrollPanesNeededTemp = SCROLL_PANES_NEEDED;
		scrollPanesRadio = (GuiParameterRadio)module.GUIParameterFactory("GuiParameterRadio", myBundle.getString("number.scroll.panes"), myBundle.getString("number.scroll.panes.tooltip"), 1, true);
		scrollPanesRadio.add("grid1", "1 XRAY                                         ");
		scrollPanesRadio.add("grid2", "2 XRAYS                                        ");
		scrollPanesRadio.add("grid4", "4 XRAYS                                        ");
		// Only 1, 2 and 4 have a radio option; any other stored count preselects "grid2".
		switch (SCROLL_PANES_NEEDED) {
			case 1:
				scrollPanesRadio.setInitialValue("grid1");
				break;
			case 2:
				scrollPanesRadio.setInitialValue("grid2");
				break;
			case 4:
				scrollPanesRadio.setInitialValue("grid4");
				break;
			default:
				scrollPanesRadio.setInitialValue("grid2");
				break;
		}
		scrollPanesRadio.addGUIParameterChangeListener(new GuiParameterChangeListener() {
			public void dataChanged(GuiParameterData data, boolean transient_) throws ApplicationException {
				// The radio value ids are "grid" plus a count, so substring(4) yields the count:
				// "grid4" becomes 4. Any new option id must keep that four-letter prefix followed
				// by an integer, or parseInt throws.
				int newScrollPanesNeeded = Integer.parseInt(scrollPanesRadio.getValue().substring(4));
				// Only an actual change of selection goes further. When a cancelled change resets
				// the radio, the temp value already equals the stored count, so nothing more
				// happens.
				if (scrollPanesNeededTemp != newScrollPanesNeeded) {
					scrollPanesNeededTemp = newScrollPanesNeeded;
					if (scrollPanesNeededTemp != SCROLL_PANES_NEEDED) { // value is different...
						int option = JOptionPane.showConfirmDialog(prefService.getJFrame(), myBundle.getString("preference.gridCount.changed.message"), myBundle.getString("preference.gridCount.changed.title"), JOptionPane.OK_CANCEL_OPTION);
						// A declined confirmation restores both the temp value and the radio to
						// the stored count, so commit sees no difference and requests no restart.
						if (option != JOptionPane.OK_OPTION) { // if user didn't accept the change...
							scrollPanesNeededTemp = SCROLL_PANES_NEEDED;
							switch (SCROLL_PANES_NEEDED) {
								case 1:
									scrollPanesRadio.setValue("grid1", false, true);
									break;
								case 2:
									scrollPanesRadio.setValue("grid2", false, true);
									break;
								case 4:
									scrollPanesRadio.setValue("grid4", false, true);
									break;
								default:
									scrollPanesRadio.setValue("grid2", false, true);
									break;
							}
						}
					}
				}
			}
		});
		set.add(scrollPanesRadio);

		showStack = (GuiParameterBoolean)module.GUIParameterFactory("GuiParameterBoolean", 
																myBundle.getString("tooltip.stackhideshowbutton"), 
																"",5,true);
        showStack.setInitialValue(defaultStackVisibility);
        set.add(showStack);
        // Like autoOverlay, this writes defaultStackVisibility directly; commit only persists it.
        showStack.addGUIParameterChangeListener(new GuiParameterChangeListener() {
            public void dataChanged(final GuiParameterData data, boolean transient_) throws ApplicationException {
                if (!transient_) {
                    prefService.getInvoker().invoke(new Command() {
                            boolean oldValue;
                            public String getName() { return "ToDo - add text here"; }
                            public boolean canUndo() { return true; }
                            public boolean canRedo() { return true; }
                            public void execute() throws ApplicationException {
                                oldValue = defaultStackVisibility;
                                defaultStackVisibility = showStack.getValue();
                            }
                            public void undo() throws ApplicationException {
                                boolean tmp = oldValue;
                                oldValue = defaultStackVisibility;
                                defaultStackVisibility = tmp;
                                showStack.setValue(defaultStackVisibility,false,false);
                            }
                            public void redo() throws ApplicationException { undo(); }
                        });
                }
            }
        });		

		
		return Arrays.asList(new PreferenceSet[] { set });
	}

	@Override
	public void commitPreferenceDialog() throws ApplicationException {
        bug.logMessage(this,"commitPreferenceDialog() called");
        boolean restartNeeded = false;
		// Comparing the temp value to the stored count is what decides the restart. Setting
		// SCROLL_PANES_NEEDED first would hide the change.
		if (scrollPanesNeededTemp != SCROLL_PANES_NEEDED) {
			restartNeeded = true;
			SCROLL_PANES_NEEDED = scrollPanesNeededTemp;
		}
		if (mmPerPixelScreen != mmPerPixelScreenTemp) {
			mmPerPixelScreen = mmPerPixelScreenTemp;
		}
        
        if (metaDataDropDown != null) {
        	this.overlayTemplate = metaDataDropDown.getValue();
        } else {
        	this.overlayTemplate = null;
        }
        bug.logMessage(this,"mmPerPixelScreen changed = " + mmPerPixelScreen);
        // Saved as text, so a value of 0.3 is stored as "0.3".
        propService.setProperty(this, "mmPerPixelScreen", "" + mmPerPixelScreen);
		try {
			// The overlay settings are cluster properties, while pixel size, pane count and stack
			// visibility are stored per module.
			propService.setClusterProperty("use.auto.overlays", automaticOverlays ? "true" : "false");
			propService.setProperty(this, "number.of.panes", "" + SCROLL_PANES_NEEDED);
			if (overlayTemplate == null) {
				propService.setClusterProperty("automatic.overlay.template", "");
			} else {
				propService.setClusterProperty("automatic.overlay.template", overlayTemplate);
			}
		} catch (OrmException ee) {
		}
        propService.setProperty(this, "showStack", defaultStackVisibility ? "true" : "false");

		// The shutdown request comes last so every property is written before the application
		// ends.
		if (restartNeeded) {
			Application.getInstance().requestApplicationShutdownNoUserDialog();
		}
	}

	@Override
	public void closePreferenceDialog() throws ApplicationException {
        // Dropping the control ends this dialog's use of it; the next open creates a new one.
        mmPerPixelScreenGUI = null;
	}

	

	/* Beginning of MediaSink implementation */

	
	private void saveViewportToFile() {
		// With no image loaded, nothing is captured and no file dialog appears.
		if (currentImage == null) {
			return;
		}
		JViewport viewport = selectedScrollPane.getViewport();
		int width = viewport.getWidth();
		int height = viewport.getHeight();
		Point viewPosition = selectedScrollPane.getViewport().getViewPosition();
        // Zoomed image size minus the scroll offset gives how much image lies right of and below
        // the view corner. For example, a 1000 px wide image at zoom 0.5 is 500 px on screen;
        // scrolled to x=100, 400 px remain. A 600 px wide viewport is then cut to 400.
        int imageWidthOnScreen = Math.round((originalImageWidth * currentZoomLevel.zoomValue.floatValue()) - viewPosition.x);
        int imageHeightOnScreen = Math.round((originalImageHeight * currentZoomLevel.zoomValue.floatValue()) - viewPosition.y);

        // The capture is clamped so the saved file holds only the visible part of the image, not
        // empty viewport space.
        if (imageWidthOnScreen < width) width = imageWidthOnScreen;
        if (imageHeightOnScreen < height) height = imageHeightOnScreen;
		
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g2 = image.createGraphics();
		// The whole buffer is filled before the viewport paints over it.
		g2.fillRect(0,0,width,height);
		viewport.paint(g2); // this is where the image gets inserted...
		JFileChooser chooser = new JFileChooser();
		chooser.setMultiSelectionEnabled(false);
		chooser.setAcceptAllFileFilterUsed(false);
		chooser.setFileFilter(new FileNameExtensionFilter("JPEG Image File","jpg"));
		if (lastSaveDir != null) chooser.setCurrentDirectory(lastSaveDir);
		int option = chooser.showSaveDialog(selectedScrollPane);
		if (option == JFileChooser.APPROVE_OPTION) {
			File selectedFile = chooser.getSelectedFile();
			// The check ignores case, so "scan.JPG" is kept as is, and "scan" becomes "scan.jpg".
			if (!selectedFile.getPath().toLowerCase().endsWith(".jpg")) {
				selectedFile = new File(selectedFile.getPath() + ".jpg"); // file had no extension...so add it...
			}
			// Remembered only after an approved dialog, so the next save opens in the same
			// directory.
			lastSaveDir = chooser.getCurrentDirectory();
			try {
				ImageIO.write(image, "jpg", selectedFile);
			} catch (Exception e) {
				JOptionPane.showMessageDialog(selectedScrollPane, myBundle.getString("unable.to.save.image.text") + e.getMessage(),
						myBundle.getString("unable.to.save.image.title"), JOptionPane.ERROR_MESSAGE);
			}
			
		}
	}

	@Override
	public String getLocalizedSinkLabel(MediaSink sink) {
		return myBundle.getString("View.Edit.sink.label");
	}
	
	@Override
	public boolean sinkSupportsMultipleImages(MediaSink sink) {
		// This sink takes one image at a time.
		return false;
	}

	

}
