package com.renreria.lisa.modules.image.treatments.basic;

import com.renreria.lisa.core.Application;
import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.modules.debugger.DebuggerService;
import com.renreria.lisa.modules.gui.parameter.GuiParameterChangeListener;
import com.renreria.lisa.modules.gui.parameter.GuiParameterData;
import com.renreria.lisa.modules.gui.parameter.GuiParameterLabel;
import com.renreria.lisa.modules.gui.parameter.GuiParameterService;
import com.renreria.lisa.modules.gui.parameter.GuiParameterSet;
import com.renreria.lisa.modules.gui.parameter.GuiParameterSlider;
import com.renreria.lisa.modules.image.Operator;
import com.renreria.lisa.modules.image.Treatment;
import com.renreria.lisa.modules.invoker.Command;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.image.renderable.ParameterBlock;
import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

import javax.media.jai.JAI;
import javax.media.jai.RenderedOp;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * This class compute measurements.
 *
 *
 */
public class PhysicalMeasurementTreatment extends Treatment implements GuiParameterChangeListener, Serializable {

    /**
     * Also the minimum marker count: it is the slider minimum and the floor for removal.
     */
    public final transient int DEFAULT_NUM_MARKERS = 2;
    public final transient int MAX_NUMBER_OF_MARKERS = 10;
    private transient DebuggerService bug;
    private transient GuiParameterSlider numMarkersSlider = null;  //number of markers determines number of distances
    private transient GuiParameterLabel readOnlyLabel = null;
    private transient boolean startDataChange = true;
    private transient int startMarkerCount = 0; //for undoredo
    /**
     * numMarkers and the two marker lists are the serialized state; GUI and undo fields are
     * transient.
     */
    private int numMarkers; //number of points allowed
    private List<Point> localMarkers; //in local coordinates
    private List<Point> originalMarkers; //for file save
    private transient Point startPoint; //for undo/redo
    private transient int startIndex;
    private transient JLabel calibratedLabel;
    private transient JPanel calibratedLabelPanel;
    private transient JButton addButton;
    private transient JPanel labelPanel; //where labels live
    private transient Color defaultColor;

    /**
     * Standard constructor.
     */
    public PhysicalMeasurementTreatment() {
        super();

        numMarkers = DEFAULT_NUM_MARKERS;
        localMarkers = new ArrayList<>();
        originalMarkers = new ArrayList<>();
        startPoint = null;
        startIndex = 0;
        calibratedLabel = null;
        calibratedLabelPanel = null;
        addButton = null;
        labelPanel = null;

        try {
            bug = (DebuggerService) Application.getUtilities().getModuleManager().getModule("debugger");
        } catch (ApplicationException e) {
            Application.getInstance().requestApplicationShutdown(e);
        }

        editPoints = new ArrayList<>();
    }

    /**
     * This method will act as a passthrough for now.
     *
     * @throws ApplicationException
     */
    @Override
    protected void initRenderedNode() throws ApplicationException {
        // Defaults are created only when no markers exist, so markers that were restored or copied
        // are kept.
        if (localMarkers.size() == 0) {
            //create the initial points
            for (int i = 0; i < DEFAULT_NUM_MARKERS; i++) {
                addRemoveMarker(true);
            }
        }

        ParameterBlock pb = new ParameterBlock();
        pb.addSource(getSourceRenderedOp());
        // The JAI "null" operation passes its source through unchanged; this treatment only draws
        // markers and reports distances.
        opEnable = JAI.create("null", pb);
    }

    /**
     * Process source switch.
     *
     * @throws ApplicationException
     */
    @Override
    protected void processSourceSwitch() throws ApplicationException {
        opEnable.setSource(getSourceRenderedOp(), 0);
        //when the source switches we need to convert local to original (using the original code but the new size) and then new local points should be correct
        convertLocalToOriginalPoints();
        // Once both conversions run, originals are recomputed from the current locals and the
        // locals are then refreshed through the current source.
        convertOriginalToLocallPoints();

        // Requires editPoints to be at least as long as localMarkers.
        for (int i = 0; i < localMarkers.size(); i++) {
            editPoints.set(i, localMarkers.get(i));
        }

        updateAuxPanel();
    }

    /**
     * Process source change.
     *
     * @throws ApplicationException
     */
    @Override
    protected void processSourceChange() throws ApplicationException {
        //when the source changes we convert the original points to local ones
        convertOriginalToLocallPoints();

        for (int i = 0; i < localMarkers.size(); i++) {
            editPoints.set(i, localMarkers.get(i));
        }

        updateAuxPanel();
        if (isEditMode()) {
            // Wakes the edit view only in edit mode, so that the markers are redrawn at their new
            // local positions.
            processOperatorEditDataChanged(true); //wake up view
        }
    }

    @Override
    protected void processEnableChange() throws ApplicationException {
    }

    @Override
    public String getLocalizedLabel() {
        return myBundle.getString("localized.label");
    }

    @Override
    public String getLocalizedTooltip() {
        return myBundle.getString("localized.tooltip");
    }

    @Override
    public String getIconName() throws ApplicationException {
        return "geometry_48.png";
    }

    /**
     * Control panel interface for this treatment.
     *
     * @return Returns a ParameterSet.
     * @throws ApplicationException
     */
    @Override
    public GuiParameterSet getGuiParameterSet() throws ApplicationException {
        bug.logMessage("ThresholdTreatment", "getGuiParameterSet");
        GuiParameterService gs = ((GuiParameterService) Application.getUtilities().getModuleManager().getModule("parameters"));
        GuiParameterSet paramSet = (GuiParameterSet) gs.GUIParameterFactory("GuiParameterSet", myBundle.getString("control.set.label"), myBundle.getString("control.set.tooltip"), 0, true);

        if (readOnly) {
            readOnlyLabel = (GuiParameterLabel) gs.GUIParameterFactory("GuiParameterLabel", myBundle.getString("read.only.label"), myBundle.getString("read.only.tooltip"), 0, false);
            readOnlyLabel.setText(myBundle.getString("read.only.label") + "(" + Double.toString(numMarkers) + ") mm");
            paramSet.add(readOnlyLabel);
        } else {
            getRenderedNode();
            numMarkersSlider = (GuiParameterSlider) gs.GUIParameterFactory("GuiParameterSlider", myBundle.getString("control.numpoints.label"), myBundle.getString("control.numpoints.tooltip"), -1, false);
            numMarkersSlider.setLabelType(GuiParameterSlider.AUTOMATIC_LABELS);
            numMarkersSlider.setInitialValue(numMarkers);
            numMarkersSlider.setMinValue(DEFAULT_NUM_MARKERS);
            numMarkersSlider.setMaxValue(MAX_NUMBER_OF_MARKERS);
            numMarkersSlider.setIncrement(1);
            // Values run from 2 to 10, giving MAX_NUMBER_OF_MARKERS - 1 = 9 positions.
            numMarkersSlider.setTickCount(MAX_NUMBER_OF_MARKERS - 1);
            numMarkersSlider.setLabelCount(MAX_NUMBER_OF_MARKERS - 1);
            numMarkersSlider.addGUIParameterChangeListener(this);
            paramSet.add(numMarkersSlider);
        }
        return paramSet;
    }

    /**
     * Reset to default controls values.
     *
     * @param noUpdate
     * @throws ApplicationException
     */
    @Override
    public void resetToDefault(boolean noUpdate) throws ApplicationException {
    }

    /**
     * Respond to control changes.
     *
     * @param parameter
     * @param valueIsAdjusting
     * @throws ApplicationException
     */
    @Override
    public void dataChanged(GuiParameterData parameter, boolean valueIsAdjusting) throws ApplicationException {
        if (parameter == numMarkersSlider) {
            // startDataChange marks the first event of a slider gesture, so startMarkerCount keeps
            // the count from before the drag for the undo command.
            if (startDataChange) {
                startMarkerCount = numMarkers;
            }
            // Intermediate values are applied directly; only the released value goes through the
            // invoker as one undoable command, after which the next event starts a new gesture.
            if (!valueIsAdjusting) {
                myInvoker.invoke(new ChangeMarkerCountCommand());
                startDataChange = true;
            } else {
                if (startDataChange) {
                    startDataChange = false;
                }
                setNumMarkers(numMarkersSlider.getValue().intValue(), false, true);
            }
        }
    }

    public int getNumMarkers() throws ApplicationException {
        return numMarkersSlider.getValue().intValue();
    }

    public void setNumMarkers(int num_markers, boolean updateGui, boolean notifyChangeListeners) throws ApplicationException {
        // Both loops measure the difference against the old numMarkers, so the field is assigned
        // only afterwards.
        if (num_markers > numMarkers) {
            for (int i = 0; i < num_markers - numMarkers; i++) {
                addRemoveMarker(true);
            }
        } else if (num_markers < numMarkers) {
            for (int i = 0; i < numMarkers - num_markers; i++) {
                addRemoveMarker(false);
            }
        }
        numMarkers = num_markers;
        updateRenderedGraph(notifyChangeListeners);

        //update GUI
        updateAuxPanel();
        // Undo passes true so the slider and label follow the restored count; the slider's own
        // changes pass false because it already shows the value.
        if (updateGui) {
            if (numMarkersSlider != null) {
                numMarkersSlider.setValue(numMarkers, false, false);
            }
            if (readOnlyLabel != null) {
                readOnlyLabel.setText(myBundle.getString("read.only.label") + "(" + Double.toString(numMarkers) + ")");
            }
        }
    }

    /**
     * Internal implementation method to add or remove a marker point.
     *
     * @param isAdding
     * @throws ApplicationException
     */
    private void addRemoveMarker(boolean isAdding) throws ApplicationException {
        int numberPoints = localMarkers.size();
        if (isAdding) {
            localMarkers.add(getDefaultStartPoint(numberPoints));
            // A placeholder keeps originalMarkers as long as localMarkers, because
            // convertLocalToOriginalPoints uses set() on each index.
            originalMarkers.add(new Point(0, 0));
            convertLocalToOriginalPoints();
            editPoints.add(new Point(localMarkers.get(numberPoints)));
        } else if (numberPoints > DEFAULT_NUM_MARKERS) {
            localMarkers.remove(numberPoints - 1);
            originalMarkers.remove(numberPoints - 1);
            editPoints.remove(numberPoints - 1);
        }
    }

    /**
     * Override the set gui enabled method.
     *
     * @param b
     * @throws ApplicationException
     */
    @Override
    protected void setGuiEnabled(boolean b) throws ApplicationException {
        if (numMarkersSlider != null) {
            numMarkersSlider.setEnabled(b);
        }
    }

    /**
     *
     *
     * @param mark Used to mark the undo event horizon for the data when true.
     * @throws ApplicationException
     */
    private void updateRenderedGraph(boolean mark) throws ApplicationException {
        if (opEnable == null) {
            return;
        }
        setChanged(true);
        processOperatorDataChanged(mark);
    }

    public Point getDefaultStartPoint(int pointnum) throws ApplicationException {
        Point retPnt = null;
        if (getSourcePlanarImage() != null) {
            //expected width and expected height are based on previous points
            if (pointnum < DEFAULT_NUM_MARKERS) {
                // The first two markers go at 1/10 and 2/10 of the width, halfway down; a 1000 x
                // 600 source gives (100, 300) and (200, 300).
                retPnt = new Point((pointnum + 1) * getSourceRenderedOp().getWidth() / 10, getSourceRenderedOp().getHeight() / 2);
            } else {
                //create based on trajectory of last two
                double trajectory = 0.8;
                // Extends the last step by 0.8 of its length: (100, 300) then (200, 300) yields
                // (280, 300), clamped into the image. This needs pointnum >= 2 and pointnum equal
                // to the current marker count.
                Point beforelast = localMarkers.get(pointnum - 1);
                Point twobeforelast = localMarkers.get(pointnum - 2);
                int newx = (int) Math.round(beforelast.x + trajectory * (beforelast.x - twobeforelast.x));
                int newy = (int) Math.round(beforelast.y + trajectory * (beforelast.y - twobeforelast.y));
                if (newx < 0) {
                    newx = 0;
                }
                if (newx > getSourcePlanarImage().getWidth() - 1) {
                    newx = getSourceRenderedOp().getWidth() - 1;
                }
                if (newy < 0) {
                    newy = 0;
                }
                if (newy > getSourcePlanarImage().getHeight() - 1) {
                    newy = getSourceRenderedOp().getHeight() - 1;
                }
                retPnt = new Point(newx, newy);
            }
        } else {
            // With no source image yet, every default point is (0, 0).
            retPnt = new Point(0, 0);
        }
        return retPnt;
    }

    /**
     * Update the GUI-parameters.
     */
    private void updateGui() {
        //nothing for now
    }

    /**
     * Get an edit mode node.
     *
     * @return Returns a RenderedOp.
     * @throws ApplicationException
     */
    @Override
    public RenderedOp getEditNode() throws ApplicationException {
        return getRenderedNode();
    }

    /**
     * Set the edit mode scale
     *
     * @param scale
     * @throws ApplicationException
     */
    @Override
    public void setEditNodeScale(float scale) throws ApplicationException {
        editModeScale = scale;
        getSourceOperator().setOutputScale(1.0f);
        setOutputScale(scale);
    }

    /**
     * Get the edit definition width.
     *
     * @return Returns an int.
     * @throws ApplicationException
     */
    @Override
    public int getEditNodePreScaleWidth() throws ApplicationException {
        return opEnable.getWidth();
    }

    /**
     * Get the edit definition height.
     *
     * @return Returns an int.
     * @throws ApplicationException
     */
    @Override
    public int getEditNodePreScaleHeight() throws ApplicationException {
        return opEnable.getHeight();
    }

    /**
     * Set the position of an edit point.
     *
     * @param index
     * @param position
     * @param adjusting
     * @throws ApplicationException
     */
    @Override
    public void setEditPoint(int index, Point position, boolean adjusting) throws ApplicationException {
        // Same gesture tracking as the slider: the first event records the point and index, and
        // the release issues a single EditPointCommand.
        if (startDataChange) {
            startPoint = new Point(editPoints.get(index));
            startIndex = index;
        }
        // Passes a copy so later changes to the caller's Point do not move the edit point.
        super.setEditPoint(index, new Point(position), adjusting);
        if (!adjusting) {
            startIndex = index;
            myInvoker.invoke(new EditPointCommand());
            startDataChange = true;
        } else if (startDataChange) {
            startDataChange = false;
        }

    }

    /**
     * Copy the edit points into the markers and recompute.
     *
     * @param adjusting
     * @throws ApplicationException
     */
    private void updateEditPoints(boolean adjusting) throws ApplicationException {
        for (int i = 0; i < editPoints.size(); i++) {
            // After this loop, localMarkers and editPoints hold the same Point objects.
            localMarkers.set(i, editPoints.get(i));
        }
        convertLocalToOriginalPoints();
        updateAuxPanel();
        processOperatorEditDataChanged(adjusting);
    }

    /**
     * Field label for user feedback.
     *
     * @param index
     * @return Returns a String.
     * @throws ApplicationException
     */
    @Override
    public String getEditPointLocalizedLabel(int index) throws ApplicationException {
        // Labels are 1-based to match the "1 - 2" segment names in the panel.
        return "" + (index + 1);
    }

    private void convertLocalToOriginalPoints() throws ApplicationException {
        for (int i = 0; i < localMarkers.size(); i++) {
            originalMarkers.set(i, getSourceTreatment().convertToOriginal(localMarkers.get(i)));
        }
    }

    private void convertOriginalToLocallPoints() throws ApplicationException {
        for (int i = 0; i < localMarkers.size(); i++) {
            localMarkers.set(i, getSourceTreatment().convertFromOriginal(originalMarkers.get(i)));
        }
    }

    @Override
    public boolean connectEditPointsWithLine() {
        return true;
    }

    /**
     * Auxillary panel.
     *
     * A display of all distances between points and a total.
     *
     * @return Returns a JPanel.
     * @throws ApplicationException
     */
    @Override
    public JPanel getAuxiliaryPanel() throws ApplicationException {
        int space = 5;
        JPanel ret = new JPanel();
        ret.setLayout(new BoxLayout(ret, BoxLayout.Y_AXIS));

        //calibrated or not?
        calibratedLabel = new JLabel();
        calibratedLabel.setText(" --- ");
        calibratedLabelPanel = new JPanel();
        calibratedLabelPanel.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
        calibratedLabelPanel.setLayout(new BorderLayout());
        calibratedLabelPanel.add(calibratedLabel, BorderLayout.CENTER);
        ret.add(calibratedLabelPanel, BorderLayout.NORTH);

        // Captured before any red background is set, so a calibrated state can restore it.
        defaultColor = calibratedLabelPanel.getBackground();

        //label for distance
        labelPanel = new JPanel();
        labelPanel.setBorder(BorderFactory.createTitledBorder(myBundle.getString("auxpanel.border.label")));
        // 11 rows of 3 columns: a header, 9 segments for 10 markers, and the total.
        labelPanel.setLayout(new GridLayout(MAX_NUMBER_OF_MARKERS + 1, 3, space, space));
        labelPanel.add(new JLabel(myBundle.getString("auxpanel.header.segmentlabel")));
        labelPanel.add(new JLabel(myBundle.getString("auxpanel.header.valuelabel")));
        labelPanel.add(new JLabel(myBundle.getString("auxpanel.header.unitslabel")));
        for (int i = 0; i < MAX_NUMBER_OF_MARKERS - 1; i++) {
            labelPanel.add(new JLabel("" + (i + 1) + " - " + (i + 2)));
            labelPanel.add(new JLabel("99999.99"));
            labelPanel.add(new JLabel(" (mm) "));
        }
        labelPanel.add(new JLabel(myBundle.getString("auxpanel.total.label")));
        labelPanel.add(new JLabel("0.0"));
        labelPanel.add(new JLabel(" (mm) "));
        ret.add(labelPanel, BorderLayout.CENTER);

        //a separate parameter set holding the marker count slider
        GuiParameterService gs = ((GuiParameterService) Application.getUtilities().getModuleManager().getModule("parameters"));
        GuiParameterSet auxPanel = (GuiParameterSet) gs.GUIParameterFactory("GuiParameterSet", myBundle.getString("control.set.label"), myBundle.getString("control.set.tooltip"), 0, true);
        if (numMarkersSlider != null) {
            auxPanel.add(numMarkersSlider);
        }
        JPanel auxpanelPanel = auxPanel.getJPanel();
        auxpanelPanel.setMinimumSize(new Dimension(300, 300));
        auxpanelPanel.setPreferredSize(new Dimension(300, 300));

        ret.add(auxpanelPanel);

        //update
        updateAuxPanel();

        return ret;
    }

    private void updateAuxPanel() throws ApplicationException {
        // Does nothing until getAuxiliaryPanel has built the labels.
        if (labelPanel == null) {
            return;
        }

        //compute calibration value
        PhysicalCalibrationTreatment c = null;
        boolean done = false;
        Operator co = this;
        // Walks upstream one source at a time and stops at the first PhysicalCalibrationTreatment.
        // If that one is disabled, the result is "not calibrated" even when another calibration
        // lies further upstream.
        while (!done) {
            co = co.getSourceOperator();
            if (co == null) {
                done = true;
            } else if (co instanceof PhysicalCalibrationTreatment) {
                c = (PhysicalCalibrationTreatment) co;
                done = true;
                if (!c.isEnabled()) {
                    c = null;
                }
            }
        }

        //compute label and color
        if (c == null) {
            calibratedLabelPanel.setBackground(Color.RED);
            calibratedLabel.setText("<html><center>" + myBundle.getString("auxpanel.notcalibrated.message.html") + "</center></html>");
        } else {
            calibratedLabelPanel.setBackground(defaultColor);
            calibratedLabel.setText("<html><center>" + myBundle.getString("auxpanel.calibrated.message.html") + "</center></html>");
        }


        // Stays 0 when uncalibrated, but in that case every segment shows " --- " anyway.
        double calib = 0;
        if (c != null) {
            //scaling factor is calib/sqrt((_x1-_x2)*(_x1-_x2)+(_y1-_y2)*(_y1-_y2));
            Point firstPoint, secondPoint;
            firstPoint = c.getOriginalPoint1();
            secondPoint = c.getOriginalPoint2();
            Point _p1 = firstPoint;
            Point _p2 = secondPoint;
            double pythag = Math.sqrt((_p1.x - _p2.x) * (_p1.x - _p2.x) + (_p1.y - _p2.y) * (_p1.y - _p2.y));
            // calib is the calibration distance per pixel of the calibration pair. For example, 50
            // over points 100 apart gives 0.5, so a 30-pixel segment shows 15.0. If both
            // calibration points coincide, pythag is 0 and calib becomes infinite or NaN.
            calib = c.getDistance() / pythag;
        }
        float totalValue = 0;
        for (int i = 0; i < MAX_NUMBER_OF_MARKERS; i++) {
            // Row i's value cell sits at index 3 * i + 4, after the three header cells and that
            // row's own segment label; for example, row 0 is component 4 and row 1 is component 7.
            JLabel theLabel = (JLabel) labelPanel.getComponent(3 * i + 4);
            if (c == null) {
                theLabel.setText(" --- ");
            } else {
                float fval = 0;
                double computed = 0;

                // Rows past the last segment show 0.0 so that stale distances from a larger marker
                // count are cleared.
                if (i < numMarkers - 1) {
                    Point _p1 = localMarkers.get(i);
                    Point _p2 = localMarkers.get(i + 1);
                    double dist = Math.sqrt((_p1.x - _p2.x) * (_p1.x - _p2.x) + (_p1.y - _p2.y) * (_p1.y - _p2.y));
                    fval = (float) (dist * calib);
                    //2 digits...
                    String sval = "" + fval;
                    // Cuts the float's text two places after the point rather than rounding, so
                    // 12.3456 shows as 12.34. A shorter text such as "12.5" is kept whole.
                    computed = (Float.isNaN(fval) || Float.isInfinite(fval)) ? fval : new BigDecimal(sval).setScale(2, RoundingMode.DOWN).doubleValue();
                }
                theLabel.setText("" + computed);
                totalValue += computed;
            }
        }
        // The grid holds 3 header cells, 9 segment rows of 3 cells and a total row, so with 10
        // markers the total's value cell is component 10 * 3 + 1 = 31.
        JLabel theLabel = (JLabel) labelPanel.getComponent(MAX_NUMBER_OF_MARKERS * 3 + 1);
        theLabel.setText("" + totalValue);
    }

    /**
     * Copy the settings from the other Operator to this Operator.
     *
     * @param other
     * @throws ApplicationException
     */
    @Override
    public void copySettings(Operator other) throws ApplicationException {
        super.copySettings(other);
        if (other instanceof PhysicalMeasurementTreatment) {
            PhysicalMeasurementTreatment ptmMe = (PhysicalMeasurementTreatment) other;
            defaultColor = ptmMe.defaultColor;
            // The marker lists are copied from the other instance. editPoints is cleared and
            // refilled.
            localMarkers = copyPoints(ptmMe.localMarkers);
            numMarkers = ptmMe.numMarkers;
            originalMarkers = copyPoints(ptmMe.originalMarkers);
            editPoints.clear();
            for (Point pnt : localMarkers) {
                editPoints.add(new Point(pnt));
            }
        }
    }

    private static List<Point> copyPoints(List<Point> points) {
        List<Point> copy = new ArrayList<>();
        for (Point pnt : points) {
            copy.add(new Point(pnt));
        }
        return copy;
    }

    /**
     * Inner class for adjusting the edit Points.
     *
     * Undo-redoable.
     */
    private class EditPointCommand implements Command {

        Point old;
        int oldIndex;

        /**
         * Execute the operator.
         *
         * @throws ApplicationException
         */
        @Override
        public void execute() throws ApplicationException {
            //assumes editpoint is already set
            old = new Point(startPoint);
            oldIndex = startIndex;

            updateEditPoints(false);
        }

        /**
         * Query if it can be undone.
         *
         * @return Returns a boolean.
         */
        @Override
        public boolean canUndo() {
            return true;
        }

        /**
         * Undo the operator.
         *
         * @throws ApplicationException
         */
        @Override
        public void undo() throws ApplicationException {
            // Undo swaps the stored point with the current one, so a second call restores the
            // first state; redo relies on this.
            Point old2 = new Point(old);
            old = new Point(editPoints.get(oldIndex));
            editPoints.set(oldIndex, old2);
            updateEditPoints(false);
        }

        /**
         * Query if it can be redone.
         *
         * @return Returns a boolean.
         */
        @Override
        public boolean canRedo() {
            return true;
        }

        /**
         * Redo the operator.
         *
         * @throws ApplicationException
         */
        @Override
        public void redo() throws ApplicationException {
            undo();
        }

        /**
         * Get the name of this command.
         *
         * @return Returns a String.
         */
        @Override
        public String getName() {
            return myBundle.getString("edit.point.command.name");
        }
    }

    /**
     * Nested class for parameter command (undoabel).
     */
    private class ChangeMarkerCountCommand implements Command {

        int old;

        /**
         * Execute the operator.
         *
         * @throws ApplicationException
         */
        @Override
        public void execute() throws ApplicationException {
            old = startMarkerCount;
            setNumMarkers(numMarkersSlider.getValue().intValue(), false, false);
        }

        /**
         * Query if it can be undone.
         *
         * @return Returns a boolean.
         */
        @Override
        public boolean canUndo() {
            return true;
        }

        /**
         * Undo the operator.
         *
         * @throws ApplicationException
         */
        @Override
        public void undo() throws ApplicationException {
            int old2 = old;
            // Reads the slider rather than numMarkers, so the slider must exist when this runs.
            old = getNumMarkers();
            setNumMarkers(old2, true, false);
        }

        /**
         * Query if it can be redone.
         *
         * @return Returns a boolean.
         */
        @Override
        public boolean canRedo() {
            return true;
        }

        /**
         * Redo the operator.
         *
         * @throws ApplicationException
         */
        @Override
        public void redo() throws ApplicationException {
            // Redo is the same swap as undo: the stored count and the current count trade places.
            undo();
        }

        /**
         * Get the name of this command.
         *
         * @return Returns a String.
         */
        @Override
        public String getName() {
            return myBundle.getString("distance.parameter.command.name");
        }
    }
}
