package com.renreria.lisa.modules.image.view;

import com.renreria.lisa.core.Application;
import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.core.modulemanager.Module;
import com.renreria.lisa.modules.data.series.SeriesDAO;
import com.renreria.lisa.modules.data.series.SingleImageSeriesEntity;
import com.renreria.lisa.modules.database.orm.OrmException;
import com.renreria.lisa.modules.database.orm.OrmService;
import com.renreria.lisa.modules.debugger.DebuggerService;
import com.renreria.lisa.modules.gui.View;
import com.renreria.lisa.modules.gui.parameter.GuiParameterSet;
import com.renreria.lisa.modules.gui.preferences.PreferenceListener;
import com.renreria.lisa.modules.image.ImageWrapper;
import com.renreria.lisa.modules.image.Operator;
import com.renreria.lisa.modules.image.OperatorListener;
import com.renreria.lisa.modules.image.Treatment;
import com.renreria.lisa.modules.image.filmstrip.ThumbnailClickedListener;
import com.renreria.lisa.modules.image.pushpull.MediaSink;
import com.renreria.lisa.modules.image.pushpull.MediaSource;
import com.renreria.lisa.modules.image.treatments.TreatmentService;
import com.renreria.lisa.modules.image.treatments.basic.BrightnessContrastTreatment;
import com.renreria.lisa.modules.invoker.InvokerListener;
import com.renreria.lisa.modules.invoker.InvokerService;
import com.renreria.lisa.modules.patient.PatientListener;
import com.renreria.lisa.modules.properties.PropertiesListener;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.image.ColorModel;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;
import java.util.ResourceBundle;
import javax.media.jai.RenderedOp;
import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.WindowConstants;

/**
 * Module that manages the image view and editing: the operator stacks, operator and analysis tool
 * selection, and the related GUI and image refresh logic.
 */
public class ImageViewEditModule extends Module implements View, MouseListener, MouseMotionListener, MouseWheelListener,
        OperatorListener, PreferenceListener, MediaSink, MediaSource, InvokerListener,
        ThumbnailClickedListener, PatientListener, PropertiesListener {

    /** The status bar color for when a treatment is selected. */
    private static final Color SELECTED_TREATEMENT_STATUS_COLOR = Color.RED;

    /** The status bar color for when NO treatment is selected. */
    private Color UNSELECTED_TREATEMENT_STATUS_COLOR;

    /** Our treatment services. */
    private TreatmentService treatmentService;

    /** The debugger service, for log messages. */
    private DebuggerService bug;

    /** The invoker service, used for undo/redo. */
    private InvokerService invokerService;

    /** Access to the stored series. */
    private SeriesDAO seriesDAO;

    /** The ORM service, for handling database errors. */
    private OrmService ormService;

    /** Our localized strings. */
    private ResourceBundle myBundle;

    /** Our main panel. */
    private ImageViewEditPanel ourPanel = null;

    /** The image currently shown. */
    private ImageWrapper currentImage = null;

    /** Are we showing the initial image? */
    public boolean currentlyViewingInitialImage = true;

    /** The current zoom level. */
    private ZoomInfo currentZoomLevel = null;

    /** Our magnifier, if any. */
    private Magnifier ourMag = null;

    /** Are we in brightness/contrast mode? */
    private boolean bcMode = false;

    /** Our operator stack panel. */
    private Box operatorStackPanel = null;

    /** Are we in real-time mode? */
    @SuppressWarnings("unused")
    private transient boolean realTimeMode = false;

    /** Our currently selected operator, if any, wrapped in a panel. */
    private OperatorPanel selectedOperatorPanel = null;

    /** Our operator editing window. */
    private JDialog operWindow = null;

    /** Our operator "done" button. */
    private transient JButton addButton = null;

    /** Our array of analysis tools. */
    private String[] analysisToolNames;

    /** Our analysis tool window. */
    private JDialog analysisWindow = null;

    /**
     * Pack and scroll the operator stack to the given operator panel location.
     * 
     * @param shouldScrollToPane Should we scroll to the specified pane?
     * @param specificPane The operator panel that we want to scroll to.
     */
    private void packAndScrollStack(boolean shouldScrollToPane, OperatorPanel specificPane) {
        // The last child of the stack panel is taken to be the filler JPanel that pads the stack,
        // so the stack panel must never be empty when this runs.
        Component fillerComponent = operatorStackPanel.getComponent(operatorStackPanel.getComponentCount() - 1);
        assert (fillerComponent instanceof JPanel);

        // Need to reset the stack panel height or the following
        // will not work properly.
        fillerComponent.setPreferredSize(new Dimension(fillerComponent.getWidth(), 2000));
        // Revalidating with the oversized filler lets the layout settle before the heights below
        // are read.
        operatorStackPanel.revalidate();
        operatorStackPanel.repaint();
        ourPanel.treatmentStackScrollPane.revalidate();

        // Now compute the necessary height of the filler component so we properly fill the viewport
        int vh = ourPanel.treatmentStackScrollPane.getViewport().getHeight();
        int sh = operatorStackPanel.getHeight();
        int ph = fillerComponent.getHeight();

        bug.logMessage(this, "vh = " + vh + ", sh = " + sh + ", ph = " + ph);

        // Fill as much as we can
        int newHeight = 1;
        // sh - ph is the height of everything in the stack except the filler. For example, vh =
        // 600, sh = 2400 and ph = 2000 leave 400 for the operators, so the filler becomes 200
        // high.
        if (vh > (sh - ph)) {
            // The viewport is bigger than the what is available
            // to the stack (viewport - the other components).
            // So fill the available space
            newHeight = (vh - (sh - ph));
        }
        // When the operators already fill or overflow the viewport, the filler keeps a height of
        // 1.
        bug.logMessage(this, "new height of packing panel = " + newHeight);

        // Only the height matters here; the width is carried over from the filler's current width.
        Dimension preferredSize = new Dimension(fillerComponent.getWidth(), newHeight);
        ((JPanel) fillerComponent).setPreferredSize(preferredSize);
        operatorStackPanel.revalidate();
        ourPanel.treatmentStackScrollPane.revalidate();

        // A null pane means scroll to the bottom of the stack, where the filler sits.
        if (shouldScrollToPane) {
            if (specificPane == null) {
                // Scroll to the bottom of the stack
                ((JPanel) fillerComponent).scrollRectToVisible(fillerComponent.getBounds());
            } else {
                // Scroll to the given operator
                specificPane.scrollRectToVisible(specificPane.getBounds());
            }
        }// end if scrollToPane
    }// end method

    public void operatorDataChanged(Operator thisOperator, boolean isRealTimeUpdate) throws ApplicationException {

        // The real-time flag is recorded before the null check, so it is kept even before the
        // stack panel exists.
        if (this.realTimeMode != isRealTimeUpdate) {
            this.realTimeMode = isRealTimeUpdate;
        }

        // Until the stack panel is built there is no GUI to refresh and no image refresh happens.
        if (operatorStackPanel == null) {
            return;
        }

        // Real-time updates skip the operator GUI and marker rebuild; only the image and magnifier
        // are refreshed.
        if (!isRealTimeUpdate) {
            updateOperatorGUI(thisOperator);
        }

        assert (ourPanel != null);

        if (!isRealTimeUpdate) {
            updateMarkersAndRegion(thisOperator);
        }

        bug.logMessage(this, "operatorDataChanged calling updateImage...");
        updateImage(isRealTimeUpdate, false, false);

        // Also update our magnifier, if we have one
        if (isMagnifierActive()) {
            ourMag.reloadImage();
        }

        // This runs only in brightness/contrast mode. doClick() fires the toggle button's own
        // listeners, so the mode changes through the same path as a user click.
        if (BrightnessContrastTreatment.class.isInstance(thisOperator) && bcMode) {
            // If the user turned off the brightness/contrast operator in the stack,
            // also toggle the button.
            if (!thisOperator.isEnabled()) {
                ourPanel.bcToggleButton.doClick();
            }
        }
    }// end method

    public void operatorEditDataChanged(Operator thisOperator, boolean isStructuralUpdate) throws ApplicationException {

        bug.logMessage(this, "operatorEditDataChanged() called for: " + thisOperator.getLocalizedLabel());

        // Also update the marker layout
        updateMarkersAndRegion(thisOperator);
    }// end method

    /** Did the user select an operator? */
    private boolean isOperatorSelected() {
        if (selectedOperatorPanel != null) {
            return true;
        } else {
            return false;
        }
    }

    /** Did the user select a specific operator? */
    @SuppressWarnings("unused")
    private boolean isOperatorSelected(Treatment treatment) {
        // The operator is compared by identity, not equals().
        if ((selectedOperatorPanel != null) && (selectedOperatorPanel.getOperator() == treatment)) {
            return true;
        } else {
            return false;
        }
    }// end method

    /** Unselect the operator, possibly triggering an image refresh. */
    @SuppressWarnings("unused")
    private void clearOperatorSelection(boolean updateImage) throws ApplicationException {
        bug.logMessage(this, "clearOperatorSelection() called.");
        // With no selection this method does nothing at all.
        if (selectedOperatorPanel != null) {
            // The editor dialog is disposed and nulled so the next selection builds a fresh one.
            if (operWindow != null) {
                operWindow.dispose();
                operWindow = null;
            }

            OperatorPanel operPanel = selectedOperatorPanel;
            Operator oper = operPanel.getOperator();

            // Return to "natural" scale for editing
            oper.setEditNodeScale(1.0f);

            // Null out the selection
            selectedOperatorPanel = null;

            // Markers are cleared before the event handler runs, which rebuilds them for the
            // now-empty selection.
            clearMarkersAndRegion();
            eventSelectionHasBeenCleared(operPanel, oper);

            // Callers that go on to select something else pass false to avoid a second image
            // refresh.
            if (updateImage) {
                bug.logMessage(this, "ClearOperatorSelection calling updateImage...");
                updateImage(false, false, true);
            }

            // The operator is collapsed only after the selection field has been cleared.
            oper.setExpanded(false, false, false);
            updateOperatorGUI(oper);
        }// end if the panel is not null
    }

    /** Unselect the operator, possibly triggering an image refresh. */
    private void clearOperatorSelection() throws ApplicationException {
        clearOperatorSelection(true);
    }

    /** Select the given operator, possibly clearing the current selection. */
    private void selectOperatorPanel(OperatorPanel newOperPanel) throws ApplicationException {

        bug.logMessage(this, "selectOperatorPanel() called.");

        // Reselecting the current panel returns early, so the dialog and key bindings are not
        // rebuilt. The panel passed in must belong to the stack.
        if (selectedOperatorPanel == newOperPanel) {
            return;
        }

        // Both the operator and the analysis tool selections are cleared without an image refresh.
        // An operator and a tool are never selected at the same time.
        clearOperatorSelection(false);
        clearAnalysisTool(false);

        // Set the current operator selection
        selectedOperatorPanel = newOperPanel;

        // Build the edit node
        selectedOperatorPanel.getOperator().getEditNode();

        // Adjust the scale to match the current zoom
        selectedOperatorPanel.getOperator().setEditNodeScale(currentZoomLevel.zoomValue);
        // currentZoomLevel must be set before any operator is selected. oper is final because the
        // listeners below capture it.
        final Operator oper = selectedOperatorPanel.getOperator();

        // This handler does nothing while the initial image is shown.
        eventSelectionHasBeenSet(selectedOperatorPanel, oper);

        // Expand the selected operator
        if (selectedOperatorPanel != null) {
            oper.setExpanded(true, false, false);
            updateOperatorGUI(oper);
        }// end if we are still selected

        JPanel auxPanel = oper.getAuxiliaryPanel();
        // Only operators with an auxiliary panel get an editor dialog and the undo/redo keys.
        if (auxPanel != null) {
            // Add undo/redo
            auxPanel.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
                    KeyStroke.getKeyStroke(KeyEvent.VK_Z, InputEvent.CTRL_DOWN_MASK), "undoPressed");
            // WHEN_IN_FOCUSED_WINDOW makes Ctrl+Z and Ctrl+Y work anywhere in the dialog, not only
            // when the panel has focus.
            auxPanel.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
                    KeyStroke.getKeyStroke(KeyEvent.VK_Y, InputEvent.CTRL_DOWN_MASK), "redoPressed");

            AbstractAction undoAction = new AbstractAction() {
                public void actionPerformed(ActionEvent ae) {
                    // Undo and redo go through the default invoker.
                    invokerService.getDefaultInvoker().undo();
                }
            };// end class

            AbstractAction redoAction = new AbstractAction() {
                public void actionPerformed(ActionEvent ae) {
                    invokerService.getDefaultInvoker().redo();
                }
            };// end class

            auxPanel.getActionMap().put("undoPressed", undoAction);
            auxPanel.getActionMap().put("redoPressed", redoAction);

            // Add a "Done" button
            addButton = new JButton();
            addButton.setText(myBundle.getString("done.button.text"));
            addButton.setAlignmentX(Component.CENTER_ALIGNMENT);
            addButton.setMaximumSize(new Dimension(500, 50));
            addButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // The Done button and closing the dialog both route through the same call.
                    selectOperatorWithInvoker(oper);
                }
            });

            auxPanel.add(addButton);

            // A dialog is built only when none exists. clearOperatorSelection() disposes it, so
            // each new selection gets its own dialog.
            if (operWindow == null) {
                operWindow = new JDialog(Application.getJFrame());
                String title = oper.getLocalizedLabel();
                operWindow.setTitle(title);

                operWindow.setContentPane(auxPanel);
                operWindow.setAlwaysOnTop(true);

                // DO_NOTHING_ON_CLOSE leaves closing to the windowClosing handler below, so the
                // close button itself never hides the dialog.
                operWindow.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
                operWindow.addWindowListener(new WindowListener() {
                    // Empty methods
                    public void windowActivated(WindowEvent we) {
                    }

                    public void windowClosed(WindowEvent we) {
                    }

                    public void windowDeactivated(WindowEvent we) {
                    }

                    public void windowDeiconified(WindowEvent we) {
                    }

                    public void windowIconified(WindowEvent we) {
                    }

                    public void windowOpened(WindowEvent we) {
                    }

                    public void windowClosing(WindowEvent we) {
                        selectOperatorWithInvoker(oper);
                    }// end method
                });

                operWindow.pack();

                // Align with the top-right corner of the image panel
                Point p = ourPanel.imagePanel.getLocationOnScreen();
                // Right edges are aligned. For example, an image panel at screen x = 100 with
                // width 800 and a dialog 300 wide gives x = 600.
                double x = p.getX() + ourPanel.imagePanel.getWidth() - operWindow.getWidth();
                double y = p.getY();
                operWindow.setLocation((int) x, (int) y);

                operWindow.setVisible(true);
            }
        }// end if we have an editor

    }// end method

    /**
     * Select the given operator, and display its editor if it has one.
     * 
     * @param oper
     *            The operator to select.
     */
    private void selectOperator(Operator oper) throws ApplicationException {
        // findOperatorPanel() returns null when the operator is not in the visible stack.
        OperatorPanel operPanel = findOperatorPanel(oper);

        selectOperatorPanel(operPanel);

        return;
    }

    /** Find the operator panel corresponding to the given operator. */
    private OperatorPanel findOperatorPanel(Operator oper) {
        // Only the stack panel currently shown is searched, and the first panel holding this exact
        // operator wins.
        Component[] components = operatorStackPanel.getComponents();
        OperatorPanel operPanel = null;
        for (Component component : components) {
            if (component instanceof OperatorPanel) {
                if (((OperatorPanel) component).getOperator() == oper) {
                    operPanel = (OperatorPanel) component;
                    break;
                }
            }
        }
        return operPanel;
    }

    /** Collapse/expand all operators. */
    private void collapseAll(boolean isCollapse) throws ApplicationException {

        // Our treatment components are contained in a tabbed pane,
        // so collapse/expand the components in each tab
        for (int i = 0; i < 3; i++) {
            // Three tabs are hard-coded, so the tabbed pane must have at least three or
            // setSelectedIndex throws. The loop relies on operatorStackPanel showing the selected
            // tab's stack.
            ourPanel.stackSelectorTabbedPane.setSelectedIndex(i);

            // Get the treatment panel of the visible stack
            Component[] components = operatorStackPanel.getComponents();
            for (Component component : components) {
                if (component instanceof OperatorPanel) {
                    Operator oper = ((OperatorPanel) component).getOperator();
                    oper.setExpanded(!isCollapse, false, false);
                    updateOperatorGUI(oper);
                }
            }
        }
    }// end method

    /** Enable/disable all operators in all stacks. */
    private void enableAll(boolean isEnable) throws ApplicationException {

        // Our treatment components are contained in a tabbed pane,
        // so enable/disable the components in each tab
        int selectedTabIndex = ourPanel.stackSelectorTabbedPane.getSelectedIndex();

        // Unlike collapseAll, this walks the actual tab count and restores the selected tab
        // afterwards.
        for (int i = 0; i < ourPanel.stackSelectorTabbedPane.getTabCount(); i++) {
            ourPanel.stackSelectorTabbedPane.setSelectedIndex(i);

            // Get the treatment panel of the visible stack
            Component[] components = operatorStackPanel.getComponents();
            for (Component component : components) {
                if (component instanceof OperatorPanel) {

                    // Don't update pre-stack operators
                    if (!((OperatorPanel) component).isPreStack()) {
                        Operator oper = ((OperatorPanel) component).getOperator();
                        oper.setEnabled(isEnable, true);
                        updateOperatorGUI(oper);
                    }
                }
            }
        }

        // Return to prior selection
        ourPanel.stackSelectorTabbedPane.setSelectedIndex(selectedTabIndex);

        // Also toggle the brightness/contrast treatment, if we have one
        Treatment bcTreat = currentImage.getBrightnessContrastTreatment();
        // currentImage must be non-null here. The brightness/contrast treatment is optional and is
        // not part of any stack.
        if (bcTreat != null) {
            bcTreat.setEnabled(isEnable, true);
        }

    }// end method

    /** Update the GUI after the operator selection has been cleared. */
    private void eventSelectionHasBeenCleared(OperatorPanel operPanel, Operator oper) throws ApplicationException {

        // Deselecting an operator returns a selected analysis tool to edit mode, which is the
        // reverse of eventSelectionHasBeenSet.
        if (isAnalysisToolSelected()) {
            currentlySelectedAnalysisTool.setEditMode(true);
        }

        ourPanel.moveUpButton.setEnabled(false);
        ourPanel.moveDownButton.setEnabled(false);
        buildMarkersAndRegion();

        oper.setEditMode(false);
        // Both the status panel and the quick view button return to the colour that shows no
        // selection.
        updateStatusPanelMessage("");
        ourPanel.statusPanel.setBackground(UNSELECTED_TREATEMENT_STATUS_COLOR);

        ourPanel.quickViewButton.setBackground(UNSELECTED_TREATEMENT_STATUS_COLOR);

        if (isMagnifierActive()) {
            clearMagnifier();
        }
    }// end method

    /** Update the GUI after an operator has been selected. */
    private void eventSelectionHasBeenSet(OperatorPanel operPanel, Operator oper) throws ApplicationException {

        // Nothing to do while the initial image is shown
        if (currentlyViewingInitialImage == false) {

            // While an operator is edited, the analysis tool leaves edit mode so only one of them
            // takes input.
            if (isAnalysisToolSelected()) {
                currentlySelectedAnalysisTool.setEditMode(false);
            }

            // Pre-stack operators cannot be moved, so the move buttons stay disabled for them.
            if (!operPanel.isPreStack()) {
                ourPanel.moveUpButton.setEnabled(true);
                ourPanel.moveDownButton.setEnabled(true);
            }

            oper.setEditMode(true);
            // Clear user feedback from any tool
            updateStatusPanelMessage("");
            buildMarkersAndRegion();

            ourPanel.statusPanel.setBackground(SELECTED_TREATEMENT_STATUS_COLOR);

            ourPanel.quickViewButton.setBackground(SELECTED_TREATEMENT_STATUS_COLOR);

            if (isMagnifierActive()) {
                clearMagnifier();
            }
        }
    }// end method

    /** Popup a dialog box with information about the image. */
    private void displayInfo() throws ApplicationException {
        StringBuffer sb = new StringBuffer();

        // Without an image the dialog shows only the warning.
        if (currentImage == null) {
            sb.append(myBundle.getString("image.no.image.selected.warning.message"));
        } else {

            // Get the final, rendered image
            RenderedOp finalImg = currentImage.getFinalImage();

            sb.append("Info for " + "Final Image" + " (from last treatment):\n" + "\n");

            int imgWidth = finalImg.getWidth();
            int imgHeight = finalImg.getHeight();

            sb.append("Width: " + imgWidth + "\n" + "Height: " + imgHeight + "\n");

            ColorModel cm = finalImg.getColorModel();

            int numColorComps = cm.getNumColorComponents();
            int numComps = cm.getNumComponents();
            int[] compSize = cm.getComponentSize();

            sb.append(myBundle.getString("display.image.info.color") + numColorComps
                    + myBundle.getString("display.image.info.color2") + numComps + "\n");
            sb.append(myBundle.getString("display.image.info.color3"));

            // The colour model gives one size in bits per component, and each is printed in order.
            for (int compSizeElem : compSize) {
                sb.append("" + compSizeElem + " ");
            }// end for loop

            sb.append("\n");

            int pixelSize = cm.getPixelSize();
            sb.append(myBundle.getString("display.image.info.color4") + pixelSize + "\n");

            sb.append(myBundle.getString("display.image.info.alpha1"));

            if (cm.hasAlpha()) {
                sb.append(myBundle.getString("display.image.info.alpha.yes"));
            } else {
                sb.append(myBundle.getString("display.image.info.alpha.no"));
            }

            sb.append(myBundle.getString("display.image.info.alpha2"));

            if (cm.isAlphaPremultiplied()) {
                sb.append(myBundle.getString("display.image.info.alpha.yes"));
            } else {
                sb.append(myBundle.getString("display.image.info.alpha.no"));
            }

            // The keys "display.image.info.title" and "display.image.info.hieght" label the tile
            // width and tile height.
            sb.append(myBundle.getString("display.image.info.title") + finalImg.getTileWidth()
                    + myBundle.getString("display.image.info.hieght") + finalImg.getTileHeight() + "\n");

            // If the image is saved, also write its xml to a file for detailed inspection
            Long seriesId = currentImage.getSeriesId();
            // Only images stored as a series have an id. Unsaved images get no XML dump.
            if (seriesId != null) {
                try {
                    // The stored series is cast to SingleImageSeriesEntity, so it must be of that
                    // type.
                    SingleImageSeriesEntity wse = (SingleImageSeriesEntity) seriesDAO.retrieveSeries(seriesId);
                    String xmlRepresentation = wse.getImageWrapperXml();
                    FileWriter fStream;
                    try {
                        // The file name is relative, so it resolves against the working directory
                        // and is overwritten on each call.
                        fStream = new FileWriter(new File("imagewrapper.xml"));
                        fStream.write(xmlRepresentation);
                        fStream.flush();
                        fStream.close();
                    } catch (IOException e) {
                        // Nothing to do
                    }

                    // This message is appended whether or not the file write succeeded.
                    sb.append(myBundle.getString("display.image.info.xml.file.message"));
                } catch (OrmException e) {
                    // After an ORM failure the dialog is still shown, just without the XML
                    // message.
                    ormService.handleOrmException(e);
                }

            }// end if we are saved

        }// end if we have an image

        // Now finally open a dialog displaying the message
        JOptionPane.showMessageDialog(Application.getJFrame(), sb.toString(),
                myBundle.getString("display.image.info.message.title"), JOptionPane.PLAIN_MESSAGE);

    }// end method

    /** Our currently selected analysis tool. */
    private Treatment currentlySelectedAnalysisTool = null;

    /** Index of the analysis tool currently selected (or -1 if none). */
    @SuppressWarnings("unused")
    private int currentlySelectedAnalysisToolIndex = -1;

    /**
     * Select the given analysis tool, and display its editor, given its toolName. Clear any current editor.
     * 
     * @param toolName
     *            The name of the analysis tool to select
     */
    private void selectAnalysisTool(String toolName) throws ApplicationException {

        // binarySearch needs analysisToolNames sorted in ascending order. A negative result means
        // the name was not found.
        int index = Arrays.binarySearch(analysisToolNames, toolName);
        bug.logMessage(this, "index = " + index);
        if (index < 0) {
            throw new ApplicationException("Error 175: Could not find the specified analysis tool in our list: "
                    + toolName);
        }

        // This flag only shifts the new window's position so it does not sit exactly where the old
        // one was.
        boolean alreadyHaveTool = false;

        if (isAnalysisToolSelected()) {
            bug.logMessage(this, "Clearing currently selected tool.");
            clearAnalysisTool(false);
            alreadyHaveTool = true;
        }

        // Clear the selection
        clearOperatorSelection(false);

        // Both selections are cleared before the new tool is fetched and attached to the image.
        currentlySelectedAnalysisTool = treatmentService.getAnalysisTool(toolName);

        // Now set so that it will be applied to the image
        currentImage.setToolTreatment(currentlySelectedAnalysisTool, false);

        // Now activate the edit mode
        currentlySelectedAnalysisTool.setEditMode(true);

        // Build the node
        currentlySelectedAnalysisTool.getRenderedNode();

        bug.logMessage(this, "SelectAnalysisTool calling updateImage...");
        // The image is refreshed after the tool is attached and in edit mode, so the tool's output
        // is visible before its dialog opens.
        updateImage(false, false, true);

        // Add the GUI for the tool
        GuiParameterSet paramSet = currentlySelectedAnalysisTool.getGuiParameterSet();

        // Add any associated panel
        JPanel auxPanel = currentlySelectedAnalysisTool.getAuxiliaryPanel();

        // Set up the dialog and populate it with our components
        AnalysisToolPanel ourPanel = new AnalysisToolPanel();
        // Inside this method ourPanel is the local AnalysisToolPanel, which hides the field of the
        // same name.
        ourPanel.guiParamPanel.add(paramSet.getJPanel(), BorderLayout.CENTER);

        if (auxPanel != null) {
            ourPanel.auxDisplayPanel.add(auxPanel, BorderLayout.CENTER);
        }

        // Display the window using the current panel
        analysisWindow = new JDialog(Application.getJFrame());
        analysisWindow.setTitle(currentlySelectedAnalysisTool.getLocalizedLabel());

        // As with the operator dialog, closing is handled by the listener rather than by the
        // window itself.
        analysisWindow.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        analysisWindow.setContentPane(ourPanel);
        analysisWindow.setAlwaysOnTop(true);
        analysisWindow.addWindowListener(new WindowListener() {
            // Empty methods
            public void windowActivated(WindowEvent we) {
            }

            public void windowClosed(WindowEvent we) {
            }

            public void windowDeactivated(WindowEvent we) {
            }

            public void windowDeiconified(WindowEvent we) {
            }

            public void windowOpened(WindowEvent we) {
            }

            public void windowClosing(WindowEvent we) {
                try {
                    clearAnalysisTool();
                } catch (ApplicationException e) {
                    // Window callbacks cannot throw ApplicationException, so a failure requests
                    // application shutdown.
                    Application.getInstance().requestApplicationShutdown(e);
                }
            }// end method

            // Iconifying the window deselects the tool just like closing it.
            public void windowIconified(WindowEvent we) {
                // Iconifying also deselects the tool.
                try {
                    clearAnalysisTool();
                } catch (ApplicationException e) {
                    Application.getInstance().requestApplicationShutdown(e);
                }
            }// end method
        });// end class

        // Setup the add button
        ourPanel.addToStackButton.setText(myBundle.getString("image.stack.add.enhancement"));
        ourPanel.addToStackButton.setToolTipText(myBundle.getString("tooltip.add.enhancement.to.stack.massage"));
        ourPanel.addToStackButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                try {
                    // The tool is captured first because clearAnalysisTool() sets the field to
                    // null.
                    Treatment theTreatment = currentlySelectedAnalysisTool;
                    clearAnalysisTool();
                    assert (currentImage.getTreatmentStack() != null);

                    // Add to the very end
                    int insertIndex = currentImage.getTreatmentStack().size();
                    // Inserting at index size() appends the tool as the last treatment in the
                    // stack.
                    insertOperator(theTreatment, currentImage.getTreatmentStack(), insertIndex);
                    theTreatment.getRenderedNode();
                    selectOperatorWithInvoker(theTreatment);
                } catch (ApplicationException e1) {
                    Application.getInstance().requestApplicationShutdown(e1);
                }
            }// end method
        });// end class

        // The add button and its label are hidden
        ourPanel.addToStackButton.setVisible(false);
        // The add button, its label and the spacer are all hidden, so the listener above only runs
        // if they are shown again.
        ourPanel.toolLabel.setVisible(false);
        ourPanel.spacer.setVisible(false);

        analysisWindow.pack();

        // Position at bottom-right
        double h = Application.getJFrame().getLocationOnScreen().getY() + Application.getJFrame().getHeight()
                - analysisWindow.getHeight();
        // Right and bottom edges are aligned with the main frame. For example, a frame at (0, 0)
        // sized 1280x1024 and a window sized 300x200 give (980, 824). That becomes 920 with an
        // operator selected, and 860 if a tool was also already shown.
        double w = Application.getJFrame().getLocationOnScreen().getX() + Application.getJFrame().getWidth()
                - analysisWindow.getWidth();

        // If the operator panel is shown, then offset the window horizontally
        if (isOperatorSelected()) {
            w -= 60;
        }

        // If an analysis tool was already shown, then offset the window even more horizontally
        if (alreadyHaveTool) {
            w -= 60;
        }

        analysisWindow.setLocation((int) w, (int) h);
        analysisWindow.setVisible(true);

        // The index is recorded only after the window is shown.
        currentlySelectedAnalysisToolIndex = index;

        eventAnalysisToolChange();
    }// end method

    /** Unselect the analysis tool, possibly triggering an image refresh. */
    private void clearAnalysisTool(boolean updateImage) throws ApplicationException {
        if (isAnalysisToolSelected()) {
            // The dialog is disposed before the tool is detached from the image.
            analysisWindow.dispose();
            analysisWindow = null;

            currentlySelectedAnalysisTool.setEditMode(false);
            // Detach
            currentImage.setToolTreatment(null, false);

            if (updateImage) {
                bug.logMessage(this, "ClearAnalysisTool calling updateImage...");
                updateImage(false, false, true);
            }

            // No selection
            currentlySelectedAnalysisToolIndex = -1;
            // The tool field is nulled only after the image refresh and before the markers are
            // cleared.
            currentlySelectedAnalysisTool = null;
            clearMarkersAndRegion();

            eventAnalysisToolChange();
        }
    }

    /** Unselect the analysis tool, triggering an image refresh. */
    private void clearAnalysisTool() throws ApplicationException {
        clearAnalysisTool(true);
    }
}// end class
