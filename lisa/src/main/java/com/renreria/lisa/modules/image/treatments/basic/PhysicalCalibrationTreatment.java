package com.renreria.lisa.modules.image.treatments.basic;

import com.renreria.lisa.core.Application;
import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.modules.debugger.DebuggerService;
import com.renreria.lisa.modules.gui.parameter.GuiParameterChangeListener;
import com.renreria.lisa.modules.gui.parameter.GuiParameterData;
import com.renreria.lisa.modules.gui.parameter.GuiParameterLabel;
import com.renreria.lisa.modules.gui.parameter.GuiParameterNumber;
import com.renreria.lisa.modules.gui.parameter.GuiParameterService;
import com.renreria.lisa.modules.gui.parameter.GuiParameterSet;
import com.renreria.lisa.modules.image.Operator;
import com.renreria.lisa.modules.image.Treatment;
import com.renreria.lisa.modules.invoker.Command;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.image.renderable.ParameterBlock;
import java.io.Serializable;
import java.util.ArrayList;

import javax.media.jai.JAI;
import javax.media.jai.RenderedOp;
import javax.swing.BoxLayout;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * The physical calibration lets the user place two points on the image and assign the physical distance between
 * them.
 */

public class PhysicalCalibrationTreatment extends Treatment implements GuiParameterChangeListener, Serializable
{
	/** Default distance. */
	public final transient double DEFAULT_DISTANCE = 1;

	/** Edit point index. */
	public final transient int EDIT_POINT_1 = 0;

	/** Edit point index. */
	public final transient int EDIT_POINT_2 = 1;

	/** Debugger module instance. */
	private transient DebuggerService bug;

	/** If true use the defaults to start. */
	private boolean useDefualts = true;

	/** Distance -> gui parameter. */
	private transient GuiParameterNumber distanceGuiParam = null;

	/** Read only distance label. */
	private transient GuiParameterLabel readOnlyLabel = null;

	/** Flag that indicates dataChanged start. */
	private transient boolean startDataChange = true;

	/** Distance at the start of a change. */
	private transient double startDistance = 0;

	/** Distance between the two points -> models a parameter. */
	private double distance = DEFAULT_DISTANCE;

	/** Local point 1. */
	private Point localPoint1 = null;

	/** Original (pre crop) point 1. */
	private Point originalPoint1 = null;

	/** Local point 2. */
	private Point localPoint2 = null;

	/** Original (pre crop) point 2. */
	private Point originalPoint2 = null;

	/** Location where to drag from. */
	private transient Point startPoint = null;

	// --------------------------------------------------------------------------------------------
	// METHOD
	// --------------------------------------------------------------------------------------------

	/**
	 * Default constructor.
	 */
	public PhysicalCalibrationTreatment()
	{
		// Get Debugger Module
		try
		{
			bug = (DebuggerService) Application.getUtilities().getModuleManager().getModule("debugger");
		}
		catch (ApplicationException e)
		{
			// If the debugger module cannot be obtained, the application is asked to shut down.
			Application.getInstance().requestApplicationShutdown(e);
		}
	}

	/** {@inheritDoc} */
	protected void initRenderedNode() throws ApplicationException
	{
		// If both points are defined, don't use defualts
		if (localPoint1 != null && localPoint2 != null)
		{
			// Once both points exist, from a restored state or from initData, the defaults never
			// overwrite them. The flag is serialized, so a saved treatment keeps its points.
			useDefualts = false;
		}

		// If use defualts get the defualts
		if (useDefualts)
		{
			// Defaults sit on the middle row at one quarter and three quarters of the width. For
			// example, 800x600 gives (200,300) and (600,300).
			localPoint1 = getDefaultStartPoint();
			localPoint2 = getDefaultEndPoint();
		}

		// Convert to original image points
		convertLocalToOriginalPoints();

		// Create a dummy op that doesn't do anything so that
		// this operator may be on for caching sources.
		ParameterBlock pb1 = new ParameterBlock();
		// The "null" operation passes its single source through unchanged. processSourceSwitch
		// relies on it having exactly one source at index 0.
		pb1.addSource(getSourceRenderedOp());
		opEnable = JAI.create("null", pb1);
	}

	/** {@inheritDoc} */
	protected void processSourceSwitch() throws ApplicationException
	{
		// Replace last source in rendered op
		opEnable.setSource(getSourceRenderedOp(), 0);
	}

	/** {@inheritDoc} */
	protected void processSourceChange() throws ApplicationException
	{
		// Convert points
		convertOriginalToLocalPoints();
		
		// If in edit mode, update points
		if (isEditMode())
		{
			// The local points were just recomputed from the pre-crop ones, so the edit overlay
			// moves with the new source.
			processOperatorEditDataChanged(true);
		}
	}

	/** {@inheritDoc} */
	protected void processEnableChange() throws ApplicationException
	{
		// Nothing to do on enable change
	}

	public String getLocalizedLabel()
	{
		return myBundle.getString("localized.label");
	}

	public String getLocalizedTooltip()
	{
		return myBundle.getString("localized.tooltip");
	}

	public String getIconName() throws ApplicationException
	{
		return "geometry_config_48.png";
	}

	/** {@inheritDoc} */
	public GuiParameterSet getGuiParameterSet() throws ApplicationException
	{
		bug.logMessage("ThresholdTreatment", "getGuiParameterSet");

		// Use Factory from parameter module
		GuiParameterService factory = (GuiParameterService) Application.getUtilities().getModuleManager().getModule(
				"parameters");

		// Create set
		GuiParameterSet set = (GuiParameterSet) factory.GUIParameterFactory("GuiParameterSet",
				myBundle.getString("control.set.label"), myBundle.getString("control.set.tooltip"),
				0, true);

		// If only a read only parameter
		if (readOnly)
		{
			// Create label to for read only mode
			readOnlyLabel = (GuiParameterLabel) factory.GUIParameterFactory("GuiParameterLabel", myBundle
					.getString("read.only.label"), myBundle.getString("read.only.tooltip"),
					0, false);

			// Update gui
			readOnlyLabel.setText(myBundle.getString("read.only.label") + "(" + Double.toString(distance) + ") mm");

			// Add to set
			set.add(readOnlyLabel);
		}
		// Otherwise add gui parameters
		else
		{
			// Render the node
			getRenderedNode();

			// Create distance number parameter
			distanceGuiParam = (GuiParameterNumber) factory.GUIParameterFactory("GuiParameterNumber", myBundle
					.getString("control.distance.label"), myBundle.getString("control.distance.tooltip"),
					-1, false);

			// Update GuiParameter data
			distanceGuiParam.setInitialValue(distance);

			// Add as change listener
			distanceGuiParam.addGUIParameterChangeListener(this);
			// The treatment listens to its own control so edits arrive in dataChanged as undoable
			// commands.
			set.add(distanceGuiParam);
		}

		return set;
	}

	/** {@inheritDoc} */
	public void resetToDefault(boolean undoable) throws ApplicationException
	{
		if (!isLocked())
		{
			if (undoable)
			{
				// The command's execute calls back here with undoable false, so the reset runs
				// once and is recorded for undo.
				myInvoker.invoke(new ResetCommand());
			}
			else
			{
				distance = DEFAULT_DISTANCE;
				// The GUI is updated so the control shows the default value.
				setDistance(distance, true, false);
			}
		}
	}

	/** {@inheritDoc} */
	public void dataChanged(GuiParameterData data, boolean finished) throws ApplicationException
	{
		// If the distance parameter has changed
		if (data == distanceGuiParam)
		{
			// Make sure the distance is not a negative number
			if (distanceGuiParam.getValue().doubleValue() < 0)
			{
				JOptionPane.showMessageDialog(null, "Negative Numbers are not allowed. Please enter a new distance.",
						"No Negative Numbers", JOptionPane.INFORMATION_MESSAGE);

				// A negative entry is replaced by zero before anything reads it, so the distance
				// applied below is never negative.
				distanceGuiParam.setValue(0.0, true, false);
			}

			// Start of operator
			if (startDataChange)
			{
				// While the flag is true, each event records the distance in effect before it is
				// applied. Drag steps keep the flag true, and a finished event clears it.
				startDistance = distance;
			}

			// Dragging
			if (!finished)
			{
				// Invoke
				myInvoker.invoke(new DistanceCommand());
				startDataChange = true;
			}
			// Finished
			else
			{
				// A finished event ends the change. The distance is applied with a render update
				// but no GUI push, since the value came from the control itself.
				if (startDataChange)
				{
					startDataChange = false;
				}

				// Update distance
				setDistance(distanceGuiParam.getValue().doubleValue(), false, true);
			}
		}
	}

	/**
	 * Get the distance.
	 * 
	 * @return Distance in mm.
	 */
	public double getDistance()
	{
		return distance;
	}

	/**
	 * Get point one of the line.
	 * 
	 * @return Local point 1.
	 */
	public Point getPoint1()
	{
		return localPoint1;
	}

	/**
	 * Get point two of the line.
	 * 
	 * @return Local point 2.
	 */
	public Point getPoint2()
	{
		return localPoint2;
	}

	/**
	 * Get original (pre crop) point 1 of the line.
	 * 
	 * @return Original point 1.
	 */
	public Point getOriginalPoint1()
	{
		return originalPoint1;
	}

	/**
	 * Get original (pre crop) point 2 of the line.
	 * 
	 * @return Original point 2.
	 */
	public Point getOriginalPoint2()
	{
		return originalPoint2;
	}

	/**
	 * Update the distance.
	 * 
	 * @param distance New distance.
	 * @param updateGui If true, update gui.
	 * @param updateRender Passed on to the rendered graph update.
	 * @throws ApplicationException
	 */
	public void setDistance(double distance, boolean updateGui, boolean updateRender) throws ApplicationException
	{
		// Update local value
		this.distance = distance;

		// Update rendered image
		updateRenderedGraph(updateRender);

		// If updating gui
		if (updateGui)
		{
			// Parameter
			if (distanceGuiParam != null)
			{
				distanceGuiParam.setValue(this.distance, false, false);
			}

			// Label
			if (readOnlyLabel != null)
			{
				readOnlyLabel.setText(myBundle.getString("read.only.label") + "(" + Double.toString(distance) + ")");
			}
		}
	}

	/** {@inheritDoc} */
	protected void setGuiEnabled(boolean enabled) throws ApplicationException
	{
		if (distanceGuiParam != null)
		{
			distanceGuiParam.setEnabled(enabled);
		}
	}

	/**
	 * Update the rendered image chain based on the contents of the current class instance variables.
	 * 
	 * @param fromEdit If updating from edit point.
	 */
	private void updateRenderedGraph(boolean fromEdit) throws ApplicationException
	{
		// Before initRenderedNode has run, a new distance is only stored and nothing is
		// re-rendered.
		if (opEnable == null)
		{
			return;
		}

		// Set invalid
		setChanged(true);

		processOperatorDataChanged(fromEdit);
	}

	/**
	 * Return the point a quarter of the width from the left, at half the height of the image.
	 * 
	 * @return Default start point.
	 */
	public Point getDefaultStartPoint() throws ApplicationException
	{
		Point start = new Point(0, 0);

		if (getSourcePlanarImage() != null)
		{
			// Integer division rounds down. A width of 7 gives x = 1, and a height of 5 gives y =
			// 2.
			start = new Point(getSourcePlanarImage().getWidth() / 4, getSourcePlanarImage().getHeight() / 2);
		}

		return start;
	}

	/**
	 * Return the point three quarters of the width from the left, at half the height of the image.
	 * 
	 * @return Default end point.
	 */
	public Point getDefaultEndPoint() throws ApplicationException
	{
		Point end = new Point(0, 0);

		if (getSourcePlanarImage() != null)
		{
			// 3 * width is computed before dividing. A width of 7 gives x = 21 / 4 = 5.
			end = new Point(3 * getSourcePlanarImage().getWidth() / 4, getSourcePlanarImage().getHeight() / 2);
		}

		return end;
	}

	/**
	 * Set the initial parameters of the treatment.
	 * 
	 * @param distance Distance between the points.
	 * @param width Horizontal offset of point 2 from point 1.
	 */
	public void initData(double distance, int width) throws ApplicationException
	{
		// Update locals
		this.localPoint1 = new Point(0, 0);
		// Point 2 sits width pixels to the right of point 1 on the same row, so the line spans
		// width pixels for the given distance.
		this.localPoint2 = new Point(width, 0);
		this.distance = distance;

		// Don't use defaults
		useDefualts = false;
	}

	/**
	 * Does nothing.
	 */
	private void updateGui()
	{
	}

	/**
	 * @see com.renreria.lisa.modules.image.Treatment#getEditNode()
	 */
	public RenderedOp getEditNode() throws ApplicationException
	{
		return getRenderedNode();
	}

	/**
	 * The source always renders at full scale, and the edit scale is applied only to this
	 * operator's output.
	 */
	public void setEditNodeScale(float editModeScale)
		throws ApplicationException
	{
		// Store setting
		this.editModeScale = editModeScale;
		
		// Always make our source operator unscaled
		getSourceOperator().setOutputScale(1f);
		
		// Scale ourself
		setOutputScale(editModeScale);
	}
	
	/**
	 * This is the unscaled size of the pass-through node, so it needs initRenderedNode to have run
	 * first.
	 */
	public int getEditNodePreScaleWidth()
		throws ApplicationException
	{
		return opEnable.getWidth();
	}

	public int getEditNodePreScaleHeight()
		throws ApplicationException
	{
		return opEnable.getHeight();
	}

	/**
	 * @see com.renreria.lisa.modules.image.Treatment#getEditPointCount()
	 */
	public int getEditPointCount()
	{
		return 2;
	}

	/**
	 * @see com.renreria.lisa.modules.image.Treatment#getEditPoint(int)
	 */
	public Point getEditPoint(int pointIndex) throws ApplicationException
	{
		// Convert
		convertOriginalToLocalPoints();
		
		// Any index other than EDIT_POINT_1 returns point 2. Copies are returned so callers cannot
		// move the stored points.
		if (pointIndex == EDIT_POINT_1)
		{
			return new Point(localPoint1);
		}
		else
		{
			return new Point(localPoint2);
		}
	}

	/**
	 * @see com.renreria.lisa.modules.image.Treatment#setEditPoint(int, java.awt.Point, boolean)
	 */
	public void setEditPoint(int pointIndex, Point pt, boolean finished) throws ApplicationException
	{
		if (pointIndex == EDIT_POINT_1)
		{
			// Start of operator
			if (startDataChange)
			{
				startPoint = new Point(localPoint1);
			}

			// Dragging
			if (!finished)
			{
				// A copy is stored so later changes to the caller's point do not move the edit
				// point.
				localPoint1 = new Point(pt);

				myInvoker.invoke(new EditPoint1Command());
				// Keeping the flag true during a drag makes every step record its start point
				// before it is applied.
				startDataChange = true;
			}
			// Finished
			else
			{
				// Start of operator
				if (startDataChange)
				{
					startDataChange = false;
				}
			}
		}
		else if (pointIndex == EDIT_POINT_2)
		{
			// Start of operator
			if (startDataChange)
			{
				startPoint = new Point(localPoint2);
			}

			// Dragging
			if (!finished)
			{
				localPoint2 = new Point(pt);

				myInvoker.invoke(new EditPoint2Command());
				startDataChange = true;
			}
			// Finished
			else
			{
				// Start of operator
				if (startDataChange)
				{
					startDataChange = false;
				}
			}
		}
	}

	/**
	 * Utility method that updates the edit point locations in original image space from the local points and
	 * notifies the edit data change.
	 * 
	 * @param fromEdit If updating from edit point.
	 * @throws ApplicationException
	 */
	private void updateEditPoints(boolean fromEdit) throws ApplicationException
	{
		// Update points in original image space
		convertLocalToOriginalPoints();

		// Logging
		bug.logMessage(this, "Point1 stored as: " + localPoint1.toString());
		bug.logMessage(this, "Point2 stored as: " + localPoint2.toString());

		// Notify edit data change
		processOperatorEditDataChanged(fromEdit);
	}

	/**
	 * @see com.renreria.lisa.modules.image.Treatment#getEditPointLocalizedLabel(int)
	 */
	public String getEditPointLocalizedLabel(int pointIndex) throws ApplicationException
	{
		if (editPointLabels == null)
		{
			editPointLabels = new ArrayList<String>();
			editPointLabels.add(myBundle.getString("edit.point.one.label"));
			editPointLabels.add(myBundle.getString("edit.point.two.label"));
		}

		// An index outside 0..1 makes ArrayList.get throw IndexOutOfBoundsException.
		return editPointLabels.get(pointIndex);
	}

	/**
	 * Utility method that updates the original image space edit points to reflect the state of the local edit
	 * coordinates. This method should be called every time the operator's data changes internally.
	 * 
	 * @throws ApplicationException
	 */
	private void convertLocalToOriginalPoints() throws ApplicationException
	{
		// The original coordinates are derived from the local ones through the source treatment.
		// Call this after any internal change to the local points.
		originalPoint1 = getSourceTreatment().convertToOriginal(localPoint1);
		originalPoint2 = getSourceTreatment().convertToOriginal(localPoint2);
	}

	/**
	 * Utility method that updates the local edit points to match the original image space edit points. This method
	 * should be called every time the operator's source image changes so that the edit points move with the source.
	 * 
	 * @throws ApplicationException
	 */
	private void convertOriginalToLocalPoints() throws ApplicationException
	{
		// Local points are recomputed from the stored original ones. Call this after the source
		// changes so the points follow it.
		localPoint1 = getSourceTreatment().convertFromOriginal(originalPoint1);
		localPoint2 = getSourceTreatment().convertFromOriginal(originalPoint2);
	}

	/**
	 * @see com.renreria.lisa.modules.image.Treatment#connectEditPointsWithLine()
	 */
	public boolean connectEditPointsWithLine()
	{
		return true;
	}

	/** {@inheritDoc} */
	public void copySettings(Operator operator) throws ApplicationException
	{
		// Super method
		super.copySettings(operator);

		// Copy settings
		if (operator instanceof PhysicalCalibrationTreatment)
		{
			this.distance = ((PhysicalCalibrationTreatment) operator).distance;			
			// The points are shared with the other operator, not copied. This class always
			// replaces its points with new objects rather than changing them in place.
			this.localPoint1 = ((PhysicalCalibrationTreatment) operator).localPoint1;
			this.localPoint2 = ((PhysicalCalibrationTreatment) operator).localPoint2;
			this.originalPoint1 = ((PhysicalCalibrationTreatment) operator).originalPoint1;
			this.originalPoint2 = ((PhysicalCalibrationTreatment) operator).originalPoint2;
		}
	}

	/** {@inheritDoc} */
	public JPanel getAuxiliaryPanel() throws ApplicationException
	{
		// Create panel
		JPanel auxPanel = new JPanel();
		auxPanel.setBackground(Color.GRAY);
		auxPanel.setLayout(new BoxLayout(auxPanel, BoxLayout.Y_AXIS));

		// Use Factory from parameter module
		GuiParameterService factory = (GuiParameterService) Application.getUtilities().getModuleManager().getModule(
				"parameters");

		// Create set
		GuiParameterSet set = (GuiParameterSet) factory.GUIParameterFactory("GuiParameterSet",
				myBundle.getString("control.set.label"), myBundle.getString("control.set.tooltip"),
				0, true);

		// Add parameters to set
		if (distanceGuiParam != null)
		{
			set.add(distanceGuiParam);
		}

		// Retrieve
		JPanel guiPanel = set.getJPanel();
		guiPanel.setMinimumSize(new Dimension(300, 300));
		guiPanel.setPreferredSize(new Dimension(300, 300));
		auxPanel.add(guiPanel);
		// The distance control has been moved into this new panel, so the current enabled state is
		// applied again.
		setGuiEnabled(isGuiEnabled());

		// Return panel
		return auxPanel;
	}

	// --------------------------------------------------------------------------------------------
	// INNER CLASS FOR UNDO/REDO WITH EDIT POINT
	// --------------------------------------------------------------------------------------------

	/**
	 * Edit point 2 command.
	 */
	private class EditPoint2Command implements Command
	{
		Point old;

		/**
		 * By the time this runs, setEditPoint has already stored the new point. Execute only
		 * records what undo should restore and then propagates the change.
		 */
		public void execute() throws ApplicationException
		{
			// Store old point
			old = new Point(startPoint);

			// Update main
			updateEditPoints(false);
		}

		public boolean canUndo()
		{
			return true;
		}

		/**
		 * This swaps the stored and current point 2, so each call alternates between the two
		 * positions.
		 */
		public void undo() throws ApplicationException
		{
			// Temp value
			Point temp = new Point(old);

			// Store current point
			old = new Point(localPoint2);

			// Update local value
			localPoint2 = new Point(temp);

			// Update main
			updateEditPoints(false);
		}

		public boolean canRedo()
		{
			return true;
		}

		public void redo() throws ApplicationException
		{
			// Undo swaps the stored value with the current one, so calling it again swaps them
			// back. That makes redo the same operation as undo.
			undo();
		}

		public String getName()
		{
			return myBundle.getString("width.point.command.name");
		}
	}

	// --------------------------------------------------------------------------------------------
	// INNER CLASS FOR UNDO/REDO WITH EDIT POINT
	// --------------------------------------------------------------------------------------------

	/**
	 * Edit point 1 command.
	 */
	private class EditPoint1Command implements Command
	{
		Point old;

		public void execute() throws ApplicationException
		{
			// Store old point
			old = new Point(startPoint);

			// Update main
			updateEditPoints(false);
		}

		public boolean canUndo()
		{
			return true;
		}

		/**
		 * This swaps the stored and current point 1, so each call alternates between the two
		 * positions.
		 */
		public void undo() throws ApplicationException
		{
			// Temp value
			Point temp = new Point(old);

			// Store current point
			old = new Point(localPoint1);

			// Update local value
			localPoint1 = new Point(temp);

			// Update main
			updateEditPoints(false);
		}

		public boolean canRedo()
		{
			return true;
		}

		public void redo() throws ApplicationException
		{
			// Redo is undo run again: each run swaps the stored point with the current point 1.
			undo();
		}

		public String getName()
		{
			return myBundle.getString("center.point.command.name");
		}
	}

	// --------------------------------------------------------------------------------------------
	// INNER CLASS FOR UNDO/REDO WITH distance PARAMETER
	// --------------------------------------------------------------------------------------------

	/**
	 * Distance change command.
	 */
	private class DistanceCommand implements Command
	{
		double old;

		/**
		 * The value comes from the GUI control, so setDistance is told not to push it back to the
		 * GUI.
		 */
		public void execute() throws ApplicationException
		{
			// Undo must return to the distance from before the drag, so this takes the value
			// recorded at the start of the change rather than the one just before this step.
			old = startDistance;
			setDistance(distanceGuiParam.getValue().doubleValue(), false, false);
		}

		public boolean canUndo()
		{
			return true;
		}

		/**
		 * This swaps the stored and current distance and pushes the result to the GUI, because the
		 * control did not originate this value.
		 */
		public void undo() throws ApplicationException
		{
			// Temp value
			double temp = old;

			// Store current distance
			old = getDistance();

			// Update local value
			setDistance(temp, true, false);
		}

		public boolean canRedo()
		{
			return true;
		}

		public void redo() throws ApplicationException
		{
			// Redo is undo run again: each run swaps the stored distance with the current one.
			undo();
		}

		public String getName()
		{
			return myBundle.getString("distance.parameter.command.name");
		}
	}

	// --------------------------------------------------------------------------------------------
	// INNER CLASS FOR UNDO/REDO WITH Parameters RESET
	// --------------------------------------------------------------------------------------------

	/**
	 * Reset to default command.
	 */
	private class ResetCommand implements Command
	{
		double old;

		public ResetCommand()
		{
		}

		/**
		 * The current distance is recorded before resetting so undo can restore it.
		 */
		public void execute() throws ApplicationException
		{
			// Store current distance
			old = getDistance();

			// Update main
			resetToDefault(false);
		}

		public boolean canUndo()
		{
			return true;
		}

		/**
		 * This swaps the distance from before the reset with the current one and updates the GUI
		 * to show it.
		 */
		public void undo() throws ApplicationException
		{
			// Temp value
			double temp = old;

			// Store current distance
			old = getDistance();

			// Update local value
			setDistance(temp, true, false);
		}

		public boolean canRedo()
		{
			return true;
		}

		public void redo() throws ApplicationException
		{
			// Redo runs execute again, which records the distance in effect at that moment before
			// resetting. A later undo then returns to that value.
			execute();
		}

		public String getName()
		{
			return myBundle.getString("reset.command.name");
		}
	}
}
