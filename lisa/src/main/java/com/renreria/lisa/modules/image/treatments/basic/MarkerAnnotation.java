package com.renreria.lisa.modules.image.treatments.basic;

import com.renreria.lisa.core.Application;
import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.modules.debugger.DebuggerService;
import com.renreria.lisa.modules.gui.parameter.GuiParameterChangeListener;
import com.renreria.lisa.modules.gui.parameter.GuiParameterData;
import com.renreria.lisa.modules.gui.parameter.GuiParameterDropDown;
import com.renreria.lisa.modules.gui.parameter.GuiParameterService;
import com.renreria.lisa.modules.gui.parameter.GuiParameterSet;
import com.renreria.lisa.modules.image.Annotation;
import com.renreria.lisa.modules.image.Operator;
import com.renreria.lisa.modules.image.Treatment;
import com.renreria.lisa.modules.invoker.Command;
import com.renreria.lisa.utils.DeepCopyMaker;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.JPanel;

public class MarkerAnnotation extends Annotation implements Serializable {
    
    public final transient int DEFAULT_NUM_MARKERS = 1;
    
    /**
     * Special GUI parameter to control font size
     */
    private transient GuiParameterDropDown fontSizeParameter = null;
    
    /**
     * List of points coordinates on the local image (after scaling)                                         
     */
    private List<Point> localMarkers  = new ArrayList<Point>();
    
    /**    
     * List of points coordinates on the original unscaled image                                    
     */
    private List<Point> originalMarkers  = new ArrayList<Point>();
    
    /**
     * Default note to display
     */
    public final String DEFAULT_NOTE = "Place a note here";
    
    /**
     * The current text of the note to display
     */
    private String noteText;
    
    /**
     * The original pre edit start point
     */
    private transient Point startPoint;
    
    /**
     * Flag indicating that the next execute data change (initiated by setEditPoint)
     * is a new command and the start point just before the data change is fixed
     */
    private transient boolean startDataChange;
    
    /**
     * Index of edit point being edited!
     */
    private transient int editPointIndex;
    
    /**
     * The font which is to be used.
     */
    private transient Font font;
    
    /**
     * The font size (expressed in points)
     */
    private int fontSize;
    
    
    /**
     * The size of the line stroke
     */
    private transient float strokeSize;
    
    /**
     * The color of the font
     */
    private Color fontColor;
    
    /**
     * Explicit constructor
     */
    
    
    public MarkerAnnotation() {
        super();
        noteText = DEFAULT_NOTE;
        startPoint = null;
        startDataChange = true;
        editPointIndex = 0;
        font = new Font("SansSerif", Font.BOLD, 12);
        fontSize = 32;
        strokeSize = 1.0f;
        fontColor = Color.YELLOW;
        editPoints=new ArrayList<Point>();
    }
    
    /**
     * Initialize the annotation: creates the default markers if none exist,
     * sets the note to the localized default and draws it.
     */
    
    
    protected void initAnnotation() throws ApplicationException {
        if (localMarkers.size() == 0) {
            for (int i = 0; i < DEFAULT_NUM_MARKERS; i++) {
                addRemoveMarker(true);
            }
        }
        // The note is reset to the localized default on every call, discarding any earlier text.
        // Markers are created only when none exist, so markers already present are kept.
        noteText=getDefaultNote();
        drawGraphics(false,false);
    }
    
    
    protected void processSourceSwitch() throws ApplicationException {
        if (enabled) {
            drawGraphics(false,false);
        }
    }
    
    
    protected void processSourceChange() throws ApplicationException {
        if (enabled) {
            drawGraphics(false,false);
        }
    }
    
    
    protected void processEnableChange() throws ApplicationException {
        if (enabled) {
            drawGraphics(false,false);
        }
    }
    
    
    protected void processDefault() throws ApplicationException {
        if (enabled) {
            drawGraphics(false,false);
        }
    }
    
    
    public String getLocalizedLabel() {
        return myBundle.getString("localized.label");
    }
    
    
    public String getLocalizedTooltip() {
        return myBundle.getString("localized.tooltip");
    }
    
    
    public String getLocalizedSubLabel() {
        return noteText;
    }
    
    
    /**
     * Configures the icon name used by the graphical user interface,
     * taking into account the label of the marker (for localization).
     */
    
    
    public String getIconName() throws ApplicationException {
        // The label is compared against English text, so in other locales the generic icon is
        // returned.
        if (getLocalizedLabel().equalsIgnoreCase("left marker")) {
            return "paintbrush_left.png";
        } else if (getLocalizedLabel().equalsIgnoreCase("right marker")) {
            return "paintbrush_right.png";
        } else {
            return "paintbrush_48.png";
        }
    }
    
    
    /**
     * Make the main set of parameters for controlling the graphic appearance.
     * The returned set contains no parameters.
     */
    
    
    public GuiParameterSet getGuiParameterSet() throws ApplicationException {
        GuiParameterService gps = (GuiParameterService) Application.getUtilities().getModuleManager().getModule("parameters");
        GuiParameterSet pSet= (GuiParameterSet) gps.GUIParameterFactory("GuiParameterSet", myBundle.getString("control.set.label"), myBundle.getString("control.set.tooltip"), 0, true);
        
        setGuiEnabled(isGuiEnabled());
        return pSet;
    }
    
    
    /**
     * Reset to default by clearing the original paint points and replacing
     * it with the canonical set of paint points. Ignored if locked.
     */
    
    
    public void resetToDefault(boolean useCommand) throws ApplicationException {
        // When locked, neither the command nor the direct reset runs. With useCommand true the
        // reset goes through the invoker so it can be undone.
        if (!isLocked()) {
            if (useCommand) {
                myInvoker.invoke(new ResetCommand());
            } else {
                localMarkers.clear();
                originalMarkers.clear();
                editPoints.clear();
                if (localMarkers.size() == 0) {
                    for (int i = 0; i < DEFAULT_NUM_MARKERS; i++) {
                        addRemoveMarker(true);
                    }
                }
            }
        }
    }
    
    
    protected void setGuiEnabled(boolean enabled) throws ApplicationException {
        if (fontSizeParameter != null) {
            fontSizeParameter.setEnabled(enabled);
        }
    }
    
    
    public javax.swing.JPanel getAuxiliaryPanel() throws ApplicationException {
        JPanel auxPanel = new JPanel();
        auxPanel.setLayout(new BoxLayout(auxPanel, BoxLayout.Y_AXIS));
        auxPanel.setBackground(Color.GRAY);
        
        GuiParameterService gps = (GuiParameterService) Application.getUtilities().getModuleManager().getModule("parameters");
        GuiParameterSet pSet= (GuiParameterSet) gps.GUIParameterFactory("GuiParameterSet", myBundle.getString("control.set.label"), myBundle.getString("control.set.tooltip"), 0, true);
        
        fontSizeParameter=(GuiParameterDropDown)(gps.GUIParameterFactory("GuiParameterDropDown", myBundle.getString("control.font.size.label"), myBundle.getString("control.font.size.tooltip"), -2, false));
        fontSizeParameter.setInitialValue(Integer.toString(getFontSize()));
        fontSizeParameter.addGUIParameterChangeListener(new GuiParameterChangeListener() {
            public void dataChanged(GuiParameterData newData, boolean isTentative) throws ApplicationException {
                // create and execute the command
                myInvoker.invoke(new Command() {
                    int old;
                    public void execute() throws ApplicationException {
                        old=getFontSize();
                        // The dropdown values are all numeric strings added below, so parseInt
                        // does not fail on them.
                        setFontSize(Integer.parseInt(fontSizeParameter.getValue()),false,false);
                    }
                    
                    public boolean canUndo() {
                        return true;
                    }
                    
                    // Undo swaps the saved size with the current one, so a second call restores
                    // it; redo relies on this. Undo passes updateGui true so the dropdown shows
                    // the restored size. Execute passes false because the value came from the
                    // dropdown.
                    public void undo() throws ApplicationException {
                        int temp=old;
                        old=getFontSize();
                        setFontSize(temp,true,false);
                    }
                    
                    public boolean canRedo() {
                        return true;
                    }
                    
                    public void redo() throws ApplicationException {
                        undo();
                    }
                    
                    public String getName() {
                        return myBundle.getString("font.size.command.label");
                    }
                });
            }
        });
        fontSizeParameter.add("10", "10");
        fontSizeParameter.add("12", "12");
        fontSizeParameter.add("14", "14");
        fontSizeParameter.add("16", "16");
        fontSizeParameter.add("18", "18");
        fontSizeParameter.add("24", "24");
        fontSizeParameter.add("32", "32");
        fontSizeParameter.add("48", "48");
        fontSizeParameter.add("72", "72");
        fontSizeParameter.add("96", "96");
        fontSizeParameter.add("120", "120");
        pSet.add(fontSizeParameter);
        
        JPanel controlPanel = pSet.getJPanel();
        controlPanel.setMinimumSize(new Dimension(250, 250));
        controlPanel.setPreferredSize(new Dimension(250, 250));
        auxPanel.add(controlPanel);
        
        setGuiEnabled(isGuiEnabled());
        
        return auxPanel;
    }
    
    
    /**
     * Adds or removes a marker, making sure to take care of
     * all of the auxiliary structures
     */
    
    
    private void addRemoveMarker(boolean add) throws ApplicationException {
        int n = localMarkers.size();
        
        if (add) {
            localMarkers.add(getDefaultStartPoint(n));
            // The placeholder keeps originalMarkers the same length as localMarkers. Without it,
            // convertLocalToOriginalPoints would call set at index n and throw. The conversion
            // then overwrites the placeholder.
            originalMarkers.add(new Point(0, 0));
            convertLocalToOriginalPoints();
            editPoints.add(new Point(getDefaultStartPoint(n)));
        } else if (n > 2) {
            localMarkers.remove(n - 1);
            originalMarkers.remove(n - 1);
            editPoints.remove(n - 1);
        }
    }
    
    
    /**
     * Computes the default start point for the marker at the given index:
     * the first markers are spread along the middle row of the image, later
     * ones extrapolate from the two previous markers and are clamped to the image.
     */
    
    
    public Point getDefaultStartPoint(int index) throws ApplicationException {
        Point newpt;
        
        if (getSourcePlanarImage() != null) {
            // Markers from index 2 on continue the line through the two previous markers at 0.8 of
            // their spacing. For a 1000x600 image, markers 0 and 1 sit at (100,300) and (200,300),
            // and marker 2 at 200 + 0.8*100 = (280,300). The result is then clamped to 0..width-1
            // and 0..height-1.
            if (index >= 2) {
                double FACTOR = 0.8;
                Point pt1 = localMarkers.get(index - 1);
                Point pt2 = localMarkers.get(index - 2);
                int xval = (int) Math.round(pt1.x + FACTOR * (pt1.x - pt2.x));
                int yval = (int) Math.round(pt1.y + FACTOR * (pt1.y - pt2.y));
                if (xval < 0) {
                    xval = 0;
                }
                if (xval > getSourcePlanarImage().getWidth() - 1) {
                    xval = getSourcePlanarImage().getWidth() - 1;
                }
                if (yval < 0) {
                    yval = 0;
                }
                if (yval > getSourcePlanarImage().getHeight() - 1) {
                    yval = getSourcePlanarImage().getHeight() - 1;
                }
                newpt = new Point(xval, yval);
            } else {
                // The first two markers are placed at one tenth and two tenths of the width, on
                // the middle row. Without a source image every marker defaults to (0,0).
                newpt = new Point((index + 1) * getSourcePlanarImage().getWidth() / 10, getSourcePlanarImage().getHeight() / 2);
            }
        } else {
            newpt = new Point(0, 0);
        }
        return newpt;
    }
    
    
    /**
     * Returns the localized default note text.
     */
    
    
    public String getDefaultNote() throws ApplicationException {
        return myBundle.getString("localized.marker");
    }
    
    
    /**
     * Getter for property noteText.
     */
    
    
    public String getNoteText() {
        return noteText;
    }
    
    
    /**
     * Sets the note text to the indicated string
     */
    
    
    public void setNoteText(String text, boolean updateGui, boolean postNotification) throws ApplicationException {
        noteText = text;
        updateRenderedGraph(postNotification);
    }
    
    
    /**
     * Replaces the edit points with the given points, converted to the original image space
     */
    
    
    public void setPoints(List<Point> pts, boolean updateGui, boolean postNotification) throws ApplicationException {
        // clear current array of edit points, then
        // iterate over pts and copy, converting each point to
        // the corresponding points on the original unscaled image
        
        editPoints.clear();
        int i=0;
        for (Point pt : pts) {
            // Each incoming point is stored converted to the original unscaled image space.
            editPoints.add(getSourceOperator().convertToOriginal(pt));
            i++;
        }
        updateRenderedGraph(postNotification);
    }
    
    
    /**
     * Draws the annotation: the note text is drawn at the first marker,
     * first four times in dark gray with one-pixel offsets as an outline,
     * then once on top in the font color.
     */
    
    
    private void drawGraphics(boolean notifyListeners, boolean existEvents) throws ApplicationException {
        // Write a message to the log file to be nice
        DebuggerService deb = ((DebuggerService) Application.getUtilities().getModuleManager().getModule("debugger"));
        deb.logMessage("MarkerAnnotation", "drawGraphics");
        
        // Stroke and font sizes are reduced when the output scale is below 1.
        convertOriginalToLocalPoints();
        // Assumes scale is the same in x and y
        float scf = getAnnotationChainSourceTreatment().getOutputScale();
        
        Graphics2D g2 = image.createGraphics();
        
        // Anti-aliasing for text and shapes
        RenderingHints renderingHints = new RenderingHints(null);
        renderingHints.put(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        renderingHints.put(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setRenderingHints(renderingHints);
        
        float initjavaStroke = strokeSize;
        // Stroke and font sizes shrink only when the scale is below 1 and are never enlarged. For
        // example, fontSize 32 at scale 0.5 draws at 16.
        if (scf < 1f) {
            initjavaStroke = strokeSize * scf;
        }
        BasicStroke blackStroke = new BasicStroke(initjavaStroke + 2.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
        BasicStroke yellowStroke = new BasicStroke(initjavaStroke, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
        g2.setStroke(yellowStroke);
        
        // This code makes sure that the strokes and fonts are the appropriate
        // size in the output.
        int initfontSize;
        initfontSize = fontSize;
        if (scf < 1f) {
            initfontSize = Math.round(fontSize * scf);
        }
        // Only the font name is taken from the font field; its size of 12 is ignored in favour of
        // fontSize.
        Font blackFont = new Font(getFont().getFontName(), Font.BOLD, initfontSize + 2);
        Font yellowFont = new Font(getFont().getFontName(), Font.BOLD, initfontSize);
        g2.setFont(yellowFont);
        
        FontMetrics fm = g2.getFontMetrics();
        int fmWidth = fm.stringWidth(noteText);
        int ascent = fm.getAscent();
        Point p0 = localMarkers.get(0);
        int basex = (int) p0.getX();
        int basey = (int) p0.getY();
        
        // Draw a first pass of the text, in dark gray.
        g2.setColor(Color.DARK_GRAY);
        // The four dark gray copies are offset one pixel diagonally in each direction to form an
        // outline. The y coordinate is the text baseline, so the note sits just above the first
        // marker.
        g2.drawString(noteText, 1 + Math.round(basex), 1 + Math.round(basey));
        g2.drawString(noteText, 0 - 1 + Math.round(basex), 0 - 1 + Math.round(basey));
        g2.drawString(noteText, 1 + Math.round(basex), 0 - 1 + Math.round(basey));
        g2.drawString(noteText, 0 - 1 + Math.round(basex), 1 + Math.round(basey));
        
        // Draw a second pass of the text, in the font color
        g2.setColor(fontColor);
        g2.drawString(noteText, Math.round(basex), Math.round(basey));
        g2.dispose();
        if (notifyListeners) {
            processOperatorDataChanged(existEvents);
        }
    }
    
    
    /**
     * Sets the change flag and notifies the processor, which can import
     * the image data from this annotation
     * @param postNotification boolean indicating whether or not to notify downstream operators
     */
    
    
    private void updateRenderedGraph(boolean postNotification) throws ApplicationException {
        if (opEnable == null) {
            return;            // The drawGraphics method has not initialized the rendered space.
        }
        setChanged(true);            // Make sure the system knows about the image that will be rendered.
        processOperatorDataChanged(postNotification);
    }
    
    
    /**
     * Returns the edit point at the given index, in the edit mode space.
     * @return the edit point
     */
    
    
    public Point getEditPoint(int n) throws ApplicationException {
        if (editPoints == null) {
            throw new ApplicationException("Error 163: No edit points have been defined for operator " + getLocalizedLabel());
        }
        
        // The edit point is derived from the local marker, converted to the
        // input space when the edit mode scale is below 1.
        convertOriginalToLocalPoints();
        // In edit mode below scale 1 the marker is converted to the input space. Otherwise a copy
        // is returned, so callers cannot move the marker through the result. An index outside the
        // marker list throws.
        Point p;
        if (editModeScale < 1.0f) {
            p = getAnnotationChainSourceTreatment().convertToInput(localMarkers.get(n));
        } else {
            p = new Point(localMarkers.get(n));
        }
        return p;
    }
    
    
    /**
     * Sets an edit point to the specified point.  Selects the appropriate
     * edit point and then modifies its position.
     * @param n the index of the edit point (indexed from zero)
     * @param edPt edit point with the coordinates preconverted to be in the
     * location specified by the getEditPoint instruction for
     * the given annotation.
     * @param newData boolean indicating that the edit is still in progress
     */
    
    
    public void setEditPoint(int n, Point edPt, boolean newData) throws ApplicationException {
        // The start point is taken before the point is stored, so startPoint keeps the
        // coordinates from before the drag. startDataChange stays false for the rest of a drag and is
        // set back to true only when the final (newData false) call arrives. Only that call
        // records a command, so a whole drag becomes one undo step.
        // Record the start point just before the first mouse drag on this
        // control point so that undo and redo are supported
        if (startDataChange) {
            startPoint = new Point(editPoints.get(n));
        }
        editPoints.set(n, new Point(edPt));
        if (!newData) {
            // This doesn't allow commands to be recorded while dragging the edit
            // points, but does allow the recording of a command at the end of the operation
            // create and execute the command
            myInvoker.invoke(new SetEditPointCommand());
            startDataChange = true;
        } else if (startDataChange) {
            startDataChange = false;
        }
    }
    
    
    /**
     * The actual code that sets the edit points
     */
    
    
    private void updateEditPoints(boolean postNotifications) throws ApplicationException {
        // This mirrors getEditPoint: edit points go back to the output space when the edit mode
        // scale is below 1. The originals are updated after the local markers so both describe the
        // same positions before listeners are notified.
        for (int i = 0; i < editPoints.size(); i++) {
            // Sets the local markers from the edit points, converting them
            // to the output space when the edit mode scale is below 1.
            if (editModeScale < 1.0f) {
                Treatment t = getAnnotationChainSourceTreatment();
                localMarkers.set(i, t.convertToOutput(editPoints.get(i)));
            } else {
                localMarkers.set(i, new Point(editPoints.get(i)));
            }
        }
        
        convertLocalToOriginalPoints();
        setChanged(true);
        processOperatorDataChanged(postNotifications);
    }
    
    
    /**
     * Returns the localized edit point label n (1-based)
     */
    
    
    public String getEditPointLocalizedLabel(int n) throws ApplicationException {
        // Labels are 1-based, so index 0 is shown as "1".
        return "" + (n + 1);
    }
    
    
    /**
     * Sets the edit mode and then refreshes the enabled state of the GUI parameters.
     */
    
    
    public void setEditMode(boolean ed) {
        super.setEditMode(ed);
        // setEditMode cannot throw ApplicationException, so a failure requests an application
        // shutdown instead.
        try {
            setGuiEnabled(isGuiEnabled());
        } catch (ApplicationException ae) {
            Application.getUtilities().requestApplicationShutdown(ae);
        }
    }
    
    
    /**
     * Convenience procedure to convert each of the points in the local
     * marker list of points to the corresponding point in the original
     * space.
     * @throws com.renreria.lisa.core.ApplicationException
     */
    private void convertLocalToOriginalPoints() throws ApplicationException {
        // Both loops index by localMarkers.size(), so localMarkers and originalMarkers must always
        // have the same length.
        for (int i = 0; i < localMarkers.size(); i++) {
            Operator sc = getSourceOperator();
            originalMarkers.set(i, sc.convertToOriginal(localMarkers.get(i)));
        }
    }
    
    
    /**
     * Convenience procedure to convert each of the points in the original
     * marker list of points to the corresponding point in the local space
     */
    private void convertOriginalToLocalPoints() throws ApplicationException {
        for (int i = 0; i < localMarkers.size(); i++) {
            Operator sc = getSourceOperator();
            localMarkers.set(i, sc.convertFromOriginal(originalMarkers.get(i)));
        }
    }
    
    
    /**
     * Indicates that a line should be drawn between each of the edit points.
     * @return <code>true</code>
     */
    public boolean connectEditPointsWithLine() {
        return true;
    }
    
    
    /**
     * Returns the font, creating the default one if none is set.
     */
    public Font getFont() {
        // font is transient, so it is null after deserialization. It is recreated here with the
        // constructor's default.
        if (font == null) {
            font = new Font("SansSerif", Font.BOLD, 12);
        }
        return font;
    }
    
    
    /**
     * Sets the font to the indicated font.
     */
    
    
    public void setFont(Font f) {
        font = f;
    }
    
    
    /**
     * Gets the fontSize parameter.
     */
    
    
    public int getFontSize() {
        return fontSize;
    }
    
    
    /**
     * Initializes the local variable fontSize to fs.
     */
    
    
    public void setInitFontSize(int fs) {
        fontSize = fs;
    }
    
    
    /**
     * Sets the fontSize parameter to the indicated font size and then updates the rendered graph.
     */
    
    
    public void setFontSize(int fs, boolean updateGui, boolean postNotification) throws ApplicationException {
        fontSize = fs;
        setChanged(true);
        processOperatorDataChanged(postNotification);
        // The dropdown is updated only when it has been created by getAuxiliaryPanel.
        if (updateGui && fontSizeParameter != null) {
            fontSizeParameter.setValue(Integer.toString(fs), false, false);
        }
    }
    
    
    /**
     * Gets the fontColor parameter.
     */
    
    
    public Color getFontColor() {
        return fontColor;
    }
    
    
    /**
     * Sets the fontColor parameter to the indicated font color and then updates the rendered graph.
     */
    
    
    public void setFontColor(Color fontColor, boolean updateGui, boolean postNotification) throws ApplicationException {
        this.fontColor = (Color) DeepCopyMaker.makeDeepCopy(fontColor);
        setChanged(true);
        processOperatorDataChanged(postNotification);
    }
    
    
    /**
     * Copy the treatment-specific settings from another operator,
     * if it is a MarkerAnnotation.
     */
    
    public void copySettings(Operator op) throws ApplicationException {
        // copy base parameters (i.e., enabled and NumSources)
        super.copySettings(op);
        
        // copy treatment-specific parameters
        if (op instanceof MarkerAnnotation) {
            noteText=((MarkerAnnotation) op).noteText;
            font = ((MarkerAnnotation) op).font;
            // The font color is reset to yellow rather than taken from op.
            fontColor = Color.YELLOW; // the color is not copied
           fontSize = ((MarkerAnnotation) op).fontSize;
            localMarkers = new ArrayList<Point>(((MarkerAnnotation) op).localMarkers);
            originalMarkers = new ArrayList<Point>(((MarkerAnnotation) op).originalMarkers);
            // Copy the edit points
            for(Point pt : localMarkers){
                editPoints.add(pt);
            }
        }
    }
    
    
    /**
     * Initialize the text, color, size and single marker point at once.
     */
    
    public void initData(String labelText, Color textColor, int textSize, Point originalPoint) {
        // Local, original and edit points all receive the same coordinates without conversion,
        // leaving exactly one marker.
        noteText=labelText;
        fontColor=textColor;
        fontSize=textSize;
        localMarkers.clear();
        localMarkers.add(new Point(originalPoint));
        originalMarkers.clear();
        originalMarkers.add(new Point(originalPoint));
        editPoints.clear();
        editPoints.add(new Point(originalPoint));
    }
    
    
    /**
     * Command that records the start point of an edit point move so that
     * it can be undone and redone.
     */
    private class SetEditPointCommand implements Command {
        Point old;
        int index;
        
        public void execute() throws ApplicationException {
            index=editPointIndex;
            old=new Point(startPoint);
            updateEditPoints(false);
        }
        
        public boolean canUndo() {
            return true;
        }
        /**
         * Undo swaps the recorded point with the current one, so calling it again swaps them back.
         * That is why redo simply calls undo.
         */
        public void undo() throws ApplicationException {
            Point temp = new Point(old);
            old=new Point(editPoints.get(index));
            editPoints.set(index, temp);
            updateEditPoints(false);
        }
        
        public boolean canRedo() {
            return true;
        }
        public void redo() throws ApplicationException {
            undo();
        }
        
        public String getName() {
            return myBundle.getString("start.point.command.name");
        }
        
    }
    
    
    /**
     * Command that resets the markers to their default positions.
     */
    private class ResetCommand implements Command {
        ArrayList<Point> old=null;
        ArrayList<Point> oldLocal= null;
        public ResetCommand() {}
        public void execute() throws ApplicationException {
            // Record the edit points and local markers.
            old=new ArrayList<Point>(editPoints);
            oldLocal = new ArrayList<Point>(localMarkers);
            // Passing false applies the reset directly. Passing true would invoke another
            // ResetCommand from inside this one.
            resetToDefault(false);
        }
        
        public boolean canUndo() {
            return true;
        }
        /**
         * Both recorded lists are copied before being replaced by the current state, so undo
         * followed by redo and undo again keeps alternating. The edit points and local markers
         * are restored directly, and the original markers are recomputed from the local ones.
         */
        public void undo() throws ApplicationException {
            ArrayList<Point> oldPoint=new ArrayList<Point>(old);
            ArrayList<Point> oldLocalPoint=new ArrayList<Point>(oldLocal);
            // Replace the recorded points with the current ones.
            old=new ArrayList<Point>(editPoints);
            oldLocal = new ArrayList<Point>(localMarkers);
            // Set the points using the old point lists.
            editPoints.clear();
            editPoints.addAll(oldPoint);
            localMarkers.clear();
            localMarkers.addAll(oldLocalPoint);
            convertLocalToOriginalPoints();
            updateRenderedGraph(false);
        }
        
        public boolean canRedo() {
            return true;
        }
        public void redo() throws ApplicationException {
            execute();
        }
        
        public String getName() {
            return myBundle.getString("reset.command.name");
        }
    }
    
}
