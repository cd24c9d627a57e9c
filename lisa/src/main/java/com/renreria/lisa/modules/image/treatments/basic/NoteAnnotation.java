/*
 * Draws one line of note text onto the annotation image at a marker position, with a dark outline,
 * and lets the user change the text, the font size and the marker position. Each marker position
 * is kept in three index-aligned lists: originalMarkers in source-original coordinates
 * (serialized), localMarkers where the text is drawn, and editPoints as exchanged with the point
 * editor. The conversion helpers keep these lists in step. Parameter widgets from the "parameters"
 * module route user changes through myInvoker as Command objects. Each command's undo swaps the
 * stored value with the current one, and its redo repeats that swap or re-executes. The processing
 * hooks redraw through drawGraphics while enabled, and setters mark the operator changed and call
 * processOperatorDataChanged.
 */
package com.renreria.lisa.modules.image.treatments.basic;

import com.renreria.lisa.core.Application;
import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.modules.debugger.DebuggerService;
import com.renreria.lisa.modules.gui.parameter.GuiParameterChangeListener;
import com.renreria.lisa.modules.gui.parameter.GuiParameterData;
import com.renreria.lisa.modules.gui.parameter.GuiParameterDropDown;
import com.renreria.lisa.modules.gui.parameter.GuiParameterService;
import com.renreria.lisa.modules.gui.parameter.GuiParameterSet;
import com.renreria.lisa.modules.gui.parameter.GuiParameterString;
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

public class NoteAnnotation extends Annotation
        implements GuiParameterChangeListener, Serializable {
    /**
     * Number of markers created when the marker lists are empty; with one marker the note is
     * anchored at localMarkers.get(0), the only marker drawGraphics reads.
     */
    public final transient int DEFAULT_NUM_MARKERS = 1;

    /**
     * Parameters
     */
    private transient GuiParameterString noteParameter = null;
    /**
     * Font size drop-down, created only by getAuxiliaryPanel, so it stays null until that runs;
     * every use checks for null first.
     */
    private transient GuiParameterDropDown fontSizeParameter = null;

    /**
     * Serializable attributes
     */
    private List<Point> localMarkers = new ArrayList<Point>();
    /**
     * Same markers as localMarkers but in source-original coordinates, index-aligned with it;
     * convertLocalToOriginalPoints and convertOriginalToLocalPoints copy values between the two
     * lists.
     */
    private List<Point> originalMarkers = new ArrayList<Point>();
    /**
     * Starts empty; getNoteText replaces an empty value with the bundle's default text, while
     * drawGraphics draws this field exactly as stored.
     */
    private String noteText = "";

    /**
     * The value getNoteText compares against to decide that no note has been entered yet.
     */
    public final String DEFAULT_NOTE = "";
    /**
     * Position of the dragged edit point when the drag began, captured by setEditPoint and read by
     * SetEditPointCommand as its undo value.
     */
    private transient Point startPoint = null;
    /**
     * True when the next setEditPoint call starts a new drag, so only that first call records
     * startPoint.
     */
    private transient boolean startDataChange = true;
    /**
     * Edit point index that SetEditPointCommand records when it executes.
     */
    private transient int editPointIndex = 0;
    /**
     * Only the font name is used when drawing; size and bold style come from fontSize and
     * drawGraphics.
     */
    private transient Font font = new Font("SansSerif", Font.BOLD, 12);
    /**
     * Point size before output scaling; for example, 32 at an output scale of 0.5 is drawn at 16.
     */
    private int fontSize = 32;
    private transient float strokeSize = 1f;
    private Color fontColor = Color.YELLOW;

    /**
     * Constructor
     */
    public NoteAnnotation() {
        super();

        // Starts empty and is filled by addRemoveMarker, setPoints, copySettings or initData.
        editPoints = new ArrayList<Point>();
    }

    /**
     * Basic image processing
     */
    @Override
    protected void initAnnotation() throws ApplicationException {
        // drawGraphics reads the first marker, so a new annotation gets its default markers before
        // the first draw, while an annotation that already holds markers keeps them.
        if (localMarkers.size() == 0) {
            for (int ii = 0; ii < DEFAULT_NUM_MARKERS; ii++) {
                addRemoveMarker(true);
            }
        }
        drawGraphics(false, false);
    }

    @Override
    protected void processSourceSwitch() throws ApplicationException {
        // This hook and the three below redraw only while enabled, so a disabled annotation leaves
        // the image untouched.
        if (enabled) {
            drawGraphics(false, false);
        }
    }

    @Override
    protected void processSourceChange() throws ApplicationException {
        if (enabled) {
            drawGraphics(false, false);
        }
    }

    @Override
    protected void processEnableChange() throws ApplicationException {
        if (enabled) {
            drawGraphics(false, false);
        }
    }

    @Override
    protected void processDefault() throws ApplicationException {
        if (enabled) {
            drawGraphics(false, false);
        }
    }

    /**
     * Strings for menu and title bar
     */
    @Override
    public String getLocalizedLabel() {
        return myBundle.getString("localized.label");
    }

    @Override
    public String getLocalizedTooltip() {
        return myBundle.getString("localized.tooltip");
    }

    @Override
    public String getLocalizedSubLabel() {
        // Returns the raw field, which can still be empty if getNoteText has not yet filled it.
        return noteText;
    }

    @Override
    public String getIconName() throws ApplicationException {
        return "notepad_48.png";
    }

    /**
     * Parameters
     */
    @Override
    public GuiParameterSet getGuiParameterSet() throws ApplicationException {
        GuiParameterService gps = (GuiParameterService) Application.getUtilities().
                getModuleManager().getModule("parameters");

        GuiParameterSet set = (GuiParameterSet)
                gps.GUIParameterFactory("GuiParameterSet",
                myBundle.getString("control.set.label"),
                myBundle.getString("control.set.tooltip"),
                0, true);
        noteParameter = (GuiParameterString)
                gps.GUIParameterFactory("GuiParameterString",
                myBundle.getString("note.parameter.label"),
                myBundle.getString("note.parameter.tooltip"),
                -1, false);
        // getNoteText fills an empty note with the default text, so the widget starts with
        // readable text.
        noteParameter.setInitialValue(getNoteText());
        noteParameter.addGUIParameterChangeListener(this);
        set.add(noteParameter);

        // Applies the current edit-mode state to the widget just created.
        setGuiEnabled(isGuiEnabled());

        return set;
    }

    @Override
    public void dataChanged(GuiParameterData data, boolean adjusting) throws ApplicationException {
        // Only a final, non-adjusting value becomes a NoteCommand, giving one undo step per
        // completed edit.
        if (data == noteParameter
                && !adjusting) {
            myInvoker.invoke(new NoteCommand());
        }
    }

    @Override
    public void resetToDefault(boolean undoable) throws ApplicationException {
        // A locked annotation ignores reset; the undoable path wraps the reset in a ResetCommand
        // whose execute calls back here with undoable false.
        if (!isLocked()) {
            if (undoable) {
                myInvoker.invoke(new ResetCommand());
            } else {
                // Passes updateParameters as true so the note widget also shows the default text.
                setNoteText(getDefaultNote(), true, false);
                localMarkers.clear();
                originalMarkers.clear();
                editPoints.clear();
                // Rebuilds the markers from getDefaultStartPoint, which places them from the
                // current source image size.
                if (localMarkers.size() == 0) {
                    for (int ii = 0; ii < DEFAULT_NUM_MARKERS; ii++) {
                        addRemoveMarker(true);
                    }
                }
            }
        }
    }

    @Override
    protected void setGuiEnabled(boolean enabled) throws ApplicationException {
        if (fontSizeParameter != null) {
            fontSizeParameter.setEnabled(enabled);
        }
        if (noteParameter != null) {
            noteParameter.setEnabled(enabled);
        }
    }

    @Override
    public JPanel getAuxiliaryPanel() throws ApplicationException {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        panel.setBackground(Color.GRAY);

        GuiParameterService gps = (GuiParameterService) Application.getUtilities().
                getModuleManager().getModule("parameters");

        GuiParameterSet set = (GuiParameterSet)
                gps.GUIParameterFactory("GuiParameterSet",
                myBundle.getString("control.set.label"),
                myBundle.getString("control.set.tooltip"),
                0, true);

        // The note widget is reused only if getGuiParameterSet has already created it; otherwise
        // this panel holds the font size choice alone.
        if (noteParameter != null) {
            set.add(noteParameter);
        }

        fontSizeParameter = (GuiParameterDropDown)
                gps.GUIParameterFactory("GuiParameterDropDown",
                myBundle.getString("control.font.size.label"),
                myBundle.getString("control.font.size.tooltip"),
                1, false);
        fontSizeParameter.setInitialValue(Integer.toString(getFontSize()));
        // Unlike the note widget, this listener issues an undoable command on every notification,
        // whether adjusting or final.
        fontSizeParameter.addGUIParameterChangeListener(new GuiParameterChangeListener() {
            @Override
            public void dataChanged(GuiParameterData data, boolean adjusting) throws ApplicationException {
                myInvoker.invoke(new Command() {

                    int old;

                    @Override
                    public void execute() throws ApplicationException {
                        // Records the previous size, then applies the drop-down value without
                        // writing it back, since the widget already shows it.
                        old = getFontSize();
                        setFontSize(Integer.parseInt(fontSizeParameter.getValue()), false, false);
                    }

                    @Override
                    public boolean canUndo() {
                        return true;
                    }

                    @Override
                    public void undo() throws ApplicationException {
                        // Swaps the stored and current sizes, so calling it again (redo) swaps
                        // back; for example, after changing 32 to 48, undo sets 32 and stores 48,
                        // and redo sets 48 and stores 32.
                        int tempOld = old;
                        old = getFontSize();
                        setFontSize(tempOld, true, false);
                    }

                    @Override
                    public boolean canRedo() {
                        return true;
                    }

                    @Override
                    public void redo() throws ApplicationException {
                        undo();
                    }

                    @Override
                    public String getName() {
                        return myBundle.getString("font.size.command.label");
                    }
                });
            }
        });
        // Each choice is a string whose value is parsed with Integer.parseInt when the command
        // executes.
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
        set.add(fontSizeParameter);

        JPanel subPanel = set.getJPanel();
        // The panel holding the parameters is fixed at 250 by 250 pixels.
        subPanel.setMinimumSize(new Dimension(250, 250));
        subPanel.setPreferredSize(new Dimension(250, 250));

        panel.add(subPanel);

        setGuiEnabled(isGuiEnabled());

        return panel;
    }

    /**
     * edit points
     */
    private void addRemoveMarker(boolean adding) throws ApplicationException {
        // A new marker gets index numMarkers, which is also the index passed to
        // getDefaultStartPoint.
        int numMarkers = localMarkers.size();
        if (adding) {
            localMarkers.add(getDefaultStartPoint(numMarkers));
            // Placeholder that keeps originalMarkers the same length as localMarkers;
            // convertLocalToOriginalPoints then overwrites every entry, the new one included.
            originalMarkers.add(new Point(0, 0));
            convertLocalToOriginalPoints();
            editPoints.add(new Point(getDefaultStartPoint(numMarkers)));
        } else if (numMarkers > 2) {
            localMarkers.remove(numMarkers - 1);
            originalMarkers.remove(numMarkers - 1);
            editPoints.remove(numMarkers - 1);
        }
    }

    /**
     * With no source image the default is (0, 0). The first two markers sit on the vertical middle
     * at one and two tenths of the width; later markers continue the line through the previous
     * two.
     */
    public Point getDefaultStartPoint(int subChainIndex) throws ApplicationException {
        Point point;
        if (getSourcePlanarImage() != null) {
            if (subChainIndex >= 2) {
                // Extrapolates 80% of the last step; for example, with previous (100, 50) and the
                // one before (60, 30), x = 100 + 0.8 × 40 = 132 and y = 50 + 0.8 × 20 = 66, and
                // the result is then clamped into the image bounds.
                double scale = 0.8;
                Point lastStartPoint = localMarkers.get(subChainIndex - 1);
                Point lastLastStartPoint = localMarkers.get(subChainIndex - 2);
                int newX = (int) Math.round(lastStartPoint.x
                        + scale * (lastStartPoint.x - lastLastStartPoint.x));
                int newY = (int) Math.round(lastStartPoint.y
                        + scale * (lastStartPoint.y - lastLastStartPoint.y));
                if (newX < 0) {
                    newX = 0;
                }
                if (newX > getSourcePlanarImage().getWidth() - 1) {
                    newX = getSourcePlanarImage().getWidth() - 1;
                }
                if (newY < 0) {
                    newY = 0;
                }
                if (newY > getSourcePlanarImage().getHeight() - 1) {
                    newY = getSourcePlanarImage().getHeight() - 1;
                }
                point = new Point(newX, newY);
            } else {
                // Multiplies before dividing, so with a width of 640 index 0 gives x = 64 and
                // index 1 gives x = 128, and a height of 480 gives y = 240.
                int startX = (subChainIndex + 1)
                        * getSourcePlanarImage().getWidth() / 10;
                int startY = getSourcePlanarImage().getHeight() / 2;
                point = new Point(startX, startY);
            }
        } else {
            point = new Point(0, 0);
        }
        return point;
    }

    public String getDefaultNote() throws ApplicationException {
        return myBundle.getString("default.note.text");
    }

    public String getNoteText() {
        // Writes the default text into the field itself, so later calls and drawGraphics see it as
        // well.
        if (noteText.equals(DEFAULT_NOTE)) {
            noteText = myBundle.getString("default.note.text");
        }
        return noteText;
    }

    /**
     * The text is stored before updateRenderedGraph runs, so the redraw uses it; the widget is
     * refreshed only when asked and only if it exists.
     */
    public void setNoteText(String noteText, boolean updateParameters, boolean notifyChangeListeners) throws ApplicationException {
        this.noteText = noteText;
        updateRenderedGraph(notifyChangeListeners);
        if (updateParameters && noteParameter != null) {
            noteParameter.setValue(this.noteText, false, false);
        }
    }

    /**
     * Replaces the edit points with the cursor points converted to original coordinates; the
     * marker lists are not touched here.
     */
    public void setPoints(List<Point> cursorPoints,
            boolean updateParameters,
            boolean notifyChangeListeners) throws ApplicationException {
        editPoints.clear();
        int iii = 0;
        for (Point point : cursorPoints) {
            editPoints.add(getSourceOperator().convertToOriginal(point));
        }
        updateRenderedGraph(notifyChangeListeners);
    }

    /**
     * Image processing utilities
     */
    private void drawGraphics(boolean updateOperatorFlag,
            boolean notifyListeners) throws ApplicationException {
        DebuggerService debugger = (DebuggerService) Application.getUtilities().
                getModuleManager().getModule("debugger");
        debugger.logMessage("NoteAnnotation", "drawGraphics");

        // Refreshes the local markers from the original ones so the text follows the current
        // source geometry.
        convertOriginalToLocalPoints();

        float outputScale = getAnnotationChainSourceTreatment().getOutputScale();
        Graphics2D g = image.createGraphics();

        RenderingHints hints = new RenderingHints(null);
        hints.put(RenderingHints.KEY_TEXT_ANTIALIASING,
                RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        hints.put(RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHints(hints);
        float thisStrokeSize = strokeSize;
        // Scaling only shrinks: at an output scale of 1 or above, the configured stroke and font
        // sizes are used unchanged.
        if (outputScale < 1f) {
            thisStrokeSize = outputScale * strokeSize;
        }
        BasicStroke strokeWide = new BasicStroke(thisStrokeSize + 2f, BasicStroke.CAP_ROUND,
                BasicStroke.JOIN_ROUND);
        BasicStroke stroke = new BasicStroke(thisStrokeSize, BasicStroke.CAP_ROUND,
                BasicStroke.JOIN_ROUND);
        g.setStroke(stroke);

        int thisFontSize = fontSize;
        if (outputScale < 1f) {
            // Math.round of a float gives an int; for example, 0.25 × 32 rounds to 8.
            thisFontSize = Math.round(outputScale * fontSize);
        }
        Font fontWide = new Font(getFont().getFontName(), Font.BOLD, thisFontSize + 2);
        Font font = new Font(getFont().getFontName(), Font.BOLD, thisFontSize);
        g.setFont(font);
        FontMetrics metrics = g.getFontMetrics();
        int hgt = metrics.getAscent();
        int adv = metrics.stringWidth(noteText);

        // Only the first marker is used, as the baseline origin of the text in Java2D's
        // drawString.
        Point location = localMarkers.get(0);
        double x = location.getX();
        double y = location.getY();

        // dark outline drawn at one-pixel diagonal offsets, then the text on top
        g.setColor(Color.DARK_GRAY);
        g.drawString(noteText, 1 + Math.round(x), 1 + Math.round(y));
        g.drawString(noteText, -1 + Math.round(x), -1 + Math.round(y));
        g.drawString(noteText, 1 + Math.round(x), -1 + Math.round(y));
        g.drawString(noteText, -1 + Math.round(x), 1 + Math.round(y));
        g.setColor(fontColor);
        g.drawString(noteText, Math.round(x), Math.round(y));
        // Releases the graphics context created from the image above.
        g.dispose();

        if (updateOperatorFlag) {
            processOperatorDataChanged(notifyListeners);
        }
    }

    private void updateRenderedGraph(boolean notifyListeners) throws ApplicationException {
        // Does nothing while opEnable is null; otherwise it marks the operator changed and passes
        // the notify flag to processOperatorDataChanged.
        if (opEnable == null) {
            return;
        }
        setChanged(true);
        processOperatorDataChanged(notifyListeners);
    }

    /**
     * Editable attributes and the user interface to edit them.
     */
    @Override
    public Point getEditPoint(int location) throws ApplicationException {
        if (editPoints == null) {
            throw new ApplicationException(
                    "Error 163: No edit points have been defined for operator "
                    + getLocalizedLabel());
        }
        // Refreshes the local markers from the original ones before reading, so the returned point
        // matches the current source.
        convertOriginalToLocalPoints();

        Point point;
        // Below an edit scale of 1, the local marker is mapped into the source treatment's input
        // coordinates; otherwise a copy is returned, so callers cannot alter the stored marker.
        if (editModeScale < 1f) {
            point = getAnnotationChainSourceTreatment().convertToInput(
                    localMarkers.get(location));
        } else {
            point = new Point(localMarkers.get(location));
        }

        return point;
    }

    /**
     * Sets an edit point; an undoable command is issued once tracking ends.
     */
    @Override
    public void setEditPoint(int location,
            Point point,
            boolean tracking) throws ApplicationException {
        // Only the first call of a drag records the point's prior position; later tracking calls
        // skip it.
        if (startDataChange) {
            startPoint = new Point(editPoints.get(location));
        }

        // During a drag only editPoints changes; localMarkers and the image follow when the
        // command runs updateEditPoints.
        editPoints.set(location, new Point(point));

        if (tracking) {
            if (startDataChange) {
                startDataChange = false;
            }
        } else {
            // The final, non-tracking call records the move as a command and re-arms
            // startDataChange for the next drag.
            myInvoker.invoke(new SetEditPointCommand());
            startDataChange = true;
        }
    }

    private void updateEditPoints(boolean notifyListeners) throws ApplicationException {
        // The reverse of getEditPoint: below an edit scale of 1, edit points are mapped to the
        // source treatment's output coordinates.
        for (int ii = 0; ii < editPoints.size(); ii++) {
            if (editModeScale < 1f) {
                Treatment source = getAnnotationChainSourceTreatment();
                localMarkers.set(ii, source.convertToOutput(editPoints.get(ii)));
            } else {
                localMarkers.set(ii, new Point(editPoints.get(ii)));
            }
        }

        // Original coordinates are derived afterwards, so the convertOriginalToLocalPoints call in
        // drawGraphics reproduces these positions.
        convertLocalToOriginalPoints();
        setChanged(true);
        processOperatorDataChanged(notifyListeners);
    }

    @Override
    public String getEditPointLocalizedLabel(int location) throws ApplicationException {
        // Labels are 1-based, so index 0 is shown as "1".
        return "" + (location + 1);
    }

    @Override
    public void setEditMode(boolean editMode) {
        super.setEditMode(editMode);
        try {
            setGuiEnabled(isGuiEnabled());
        } catch (ApplicationException ex) {
            // This override cannot throw ApplicationException, so a failure requests application
            // shutdown instead.
            Application.getUtilities().requestApplicationShutdown(ex);
        }
    }

    ///////////////////////////////////////////////////////////////
    // Conversions between the original points and the local points
    // used to render the note.
    ///////////////////////////////////////////////////////////////
    private void convertLocalToOriginalPoints() throws ApplicationException {
        // Both conversions loop over the size of localMarkers and index originalMarkers with it,
        // so the two lists must have the same length, as addRemoveMarker keeps them.
        for (int ii = 0; ii < localMarkers.size(); ii++) {
            originalMarkers.set(ii, getSourceOperator().convertToOriginal(localMarkers.get(ii)));
        }
    }

    private void convertOriginalToLocalPoints() throws ApplicationException {
        for (int ii = 0; ii < localMarkers.size(); ii++) {
            localMarkers.set(ii, getSourceOperator().convertFromOriginal(originalMarkers.get(ii)));
        }
    }

    @Override
    public boolean connectEditPointsWithLine() {
        return true;
    }

    public Font getFont() {
        if (font == null) {
            font = new Font("SansSerif", Font.BOLD, 12);
        }
        return font;
    }

    public void setFont(Font font) {
        this.font = font;
    }

    public int getFontSize() {
        return fontSize;
    }

    public void setFontSize(int fontSize,
            boolean updateParametersFlag,
            boolean notifyListeners) throws ApplicationException {
        this.fontSize = fontSize;
        updateEditPoints(notifyListeners);
        if (updateParametersFlag
                && fontSizeParameter != null) {
            fontSizeParameter.setValue(Integer.toString(fontSize), false, false);
        }
    }

    public Color getFontColor() {
        return fontColor;
    }

    public void setFontColor(Color newFontColor,
            boolean updateParametersFlag,
            boolean notifyListeners) throws ApplicationException {
        // Stores the result of DeepCopyMaker rather than the passed object, then redraws through
        // processOperatorDataChanged.
        fontColor = (Color) DeepCopyMaker.makeDeepCopy(newFontColor);
        setChanged(true);
        processOperatorDataChanged(notifyListeners);
    }

    @Override
    public void copySettings(Operator operator) throws ApplicationException {
        super.copySettings(operator);
        // Type-specific settings are copied only from another NoteAnnotation; the text, font and
        // color objects are assigned by reference.
        if (operator instanceof NoteAnnotation) {
            noteText = ((NoteAnnotation) operator).noteText;
            font = ((NoteAnnotation) operator).font;
            fontColor = ((NoteAnnotation) operator).fontColor;
            fontSize = ((NoteAnnotation) operator).fontSize;
            // The marker lists are copied point by point from the other annotation. Edit
            // points are appended after any already held.
            localMarkers = new ArrayList<Point>();
            for (Point point : ((NoteAnnotation) operator).localMarkers) {
                localMarkers.add(new Point(point));
            }
            originalMarkers = new ArrayList<Point>();
            for (Point point : ((NoteAnnotation) operator).originalMarkers) {
                originalMarkers.add(new Point(point));
            }
            for (Point point : localMarkers) {
                editPoints.add(new Point(point));
            }
        }
    }

    public void initData(String value,
            Color fontColor,
            int fontSize,
            Point point) {
        // Uses the given point unconverted in all three lists and replaces any existing markers;
        // nothing is redrawn or notified here.
        noteText = value;
        this.fontColor = fontColor;
        this.fontSize = fontSize;
        localMarkers.clear();
        localMarkers.add(new Point(point));
        originalMarkers.clear();
        originalMarkers.add(new Point(point));
        editPoints.clear();
        editPoints.add(new Point(point));
    }

    /**
     * Inner classes
     */
    private class ResetCommand implements Command {

        /**
         * Snapshots of the edit point and local marker lists taken when the command executes,
         * swapped with the current lists on each undo.
         */
        ArrayList<Point> old = null;
        ArrayList<Point> oldLocal = null;
        String oldNoteText;

        public ResetCommand() {
        }

        @Override
        public void execute() throws ApplicationException {
            // Snapshots are taken before the reset; redo runs execute again, so it snapshots
            // whatever state exists at that moment.
            old = new ArrayList<Point>(editPoints);
            oldLocal = new ArrayList<Point>(localMarkers);
            oldNoteText = getNoteText();
            resetToDefault(false);
        }

        @Override
        public boolean canUndo() {
            return true;
        }

        @Override
        public void undo() throws ApplicationException {
            ArrayList<Point> temp = new ArrayList<Point>(old);
            ArrayList<Point> tempLocal = new ArrayList<Point>(oldLocal);
            old = new ArrayList<Point>(editPoints);
            oldLocal = new ArrayList<Point>(localMarkers);
            editPoints.clear();
            editPoints.addAll(temp);
            localMarkers.clear();
            localMarkers.addAll(tempLocal);
            originalMarkers.clear();
            // Original markers are recomputed from the restored local markers rather than stored,
            // keeping the three lists aligned.
            for (Point point : tempLocal) {
                originalMarkers.add(getSourceOperator().convertToOriginal(point));
            }
            updateRenderedGraph(false);
            // The note text is swapped back last; setNoteText also refreshes the note widget.
            String tempNoteText = oldNoteText;
            oldNoteText = getNoteText();
            setNoteText(tempNoteText, true, false);
        }

        @Override
        public boolean canRedo() {
            return true;
        }

        @Override
        public void redo() throws ApplicationException {
            execute();
        }

        @Override
        public String getName() {
            return myBundle.getString("reset.command.name");
        }
    }

    private class SetEditPointCommand implements Command {

        Point old;
        int index;

        @Override
        public void execute() throws ApplicationException {
            // Captures the edit point index and the drag's start position when the command first
            // runs; updateEditPoints then applies the new position.
            index = editPointIndex;
            old = new Point(startPoint);
            updateEditPoints(false);
        }

        @Override
        public boolean canUndo() {
            return true;
        }

        @Override
        public void undo() throws ApplicationException {
            // Swaps the stored and current positions of the edit point, so redo, which calls undo
            // again, swaps them back.
            Point temp = new Point(old);
            old = new Point(editPoints.get(index));
            editPoints.set(index, temp);
            updateEditPoints(false);
        }

        @Override
        public boolean canRedo() {
            return true;
        }

        @Override
        public void redo() throws ApplicationException {
            undo();
        }

        @Override
        public String getName() {
            return myBundle.getString("start.point.command.name");
        }
    }

    private class NoteCommand implements Command {

        String old;

        public NoteCommand() {
        }

        @Override
        public void execute() throws ApplicationException {
            old = getNoteText();
            // The widget already holds the new value, so it is applied without writing it back to
            // the widget.
            setNoteText(noteParameter.getValue(), false, false);
        }

        @Override
        public boolean canUndo() {
            return true;
        }

        @Override
        public void undo() throws ApplicationException {
            // Swaps the stored and current texts and writes the restored text to the widget.
            String temp = old;
            old = getNoteText();
            setNoteText(temp, true, false);
        }

        @Override
        public boolean canRedo() {
            return true;
        }

        @Override
        public void redo() throws ApplicationException {
            undo(); // equivalent to redo()
        }

        @Override
        public String getName() {
            return myBundle.getString("note.parameter.command.name");
        }
    }
}
