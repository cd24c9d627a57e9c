/*
 * Measures the angle at the middle of three markers on the image, shows it in an auxiliary panel
 * and draws it onto the output. Markers come in up to three groups of three, held twice in
 * parallel lists: localMarkers in view coordinates and originalMarkers mapped through the source
 * treatment. They are also copied into the inherited edit point lists by the index ranges 0-2, 3-5
 * and 6-8. Dragging an edit point or the marker slider applies changes live while adjusting, and
 * on release commits them through an invoker command. Source switches and changes remap the
 * markers, recompute the angle and redraw.
 */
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
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.geom.Line2D;
import java.awt.image.renderable.ParameterBlock;
import java.io.Serializable;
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
 * <b>AngleTreatment</b> - Measures the angle formed by three
 * markers placed on the image.
*/
public class AngleTreatment extends Treatment implements GuiParameterChangeListener, Serializable {
	/**
	 * Markers per group; the index ranges 0-2, 3-5 and 6-8 used throughout assume groups of
	 * exactly three.
	 */
	public final transient int DEFAULT_NUM_MARKERS = 3;

	public final transient int MAX_NUMBER_OF_MARKERS = 9;

	public final transient int MAX_NUMBER_OF_GROUPS = 3;

	public final transient int  DEFAULT_NUM_GROUPS =1;

	/**
	 * Number of three-marker groups present, 1 to 3; setNumMarkers changes it one step at a time,
	 * before each addMarker and after each removeMarkers, because both read it to pick the edit
	 * point list.
	 */
	public int groupCount = 1;

	private transient DebuggerService bug;

	/**
	 * Set by updateRenderedGraph so that the next processDefault redraws the overlay once, then
	 * cleared.
	 */
	private boolean needGraphics = false;

	private transient GuiParameterSlider numMarkersSlider = null;

	private transient GuiParameterLabel readOnlyLabel = null;

	/**
	 * True between interactions; the first adjusting event clears it so the start count or start
	 * point is captured only once, and the committing event sets it again.
	 */
	private transient boolean startDataChange = true;

	private transient int startMarkerCount = 0;

	private int numMarkers;

	/**
	 * Marker positions in view coordinates, grouped by three; index i matches index i in
	 * originalMarkers.
	 */
	private List<Point> localMarkers;

	/**
	 * The same markers in original image coordinates, from which localMarkers are rebuilt when the
	 * source changes.
	 */
	private List<Point> originalMarkers;

	private transient Point startPoint;

	private transient int startIndex;


	private transient JLabel calibratedLabel;

	private transient JPanel calibratedLabelPanel;

	private transient JButton addButton;

	private transient JPanel labelPanel;

	private transient Color defaultColor;

	/**
	 * Last angle computed by updateAuxPanel, in degrees, drawn as text by drawGraphics.
	 */
	private float result;

	/**
	 * Construct me.
	 */
	public AngleTreatment() {
		super();
		numMarkers = DEFAULT_NUM_MARKERS;
		//Arraylists of points on the image.
		localMarkers = new ArrayList<Point>();
		originalMarkers = new ArrayList<Point>();
		startPoint = null;
		startIndex = 0;
		
		calibratedLabel = null;
		calibratedLabelPanel = null;
		addButton = null;
		labelPanel = null;
		try {
			// A failed lookup of the debugger module asks the application to shut down rather than
			// continuing without it.
			bug = (DebuggerService) Application.getUtilities()
					.getModuleManager().getModule("debugger");
		} catch (ApplicationException ae) {
			Application.getInstance().requestApplicationShutdown(ae);
		}

		//List of tringular edit points.
		editPoints = new ArrayList<Point>();  
		editPointsTwo = new ArrayList<Point>();
		editPointsThree = new ArrayList<Point>();
	}

	protected void initRenderedNode() throws ApplicationException {
		// The loop runs once, so only the first group is created here; further groups come from
		// setNumMarkers.
		if (localMarkers.size() == 0) {
			for (int i = 0; i < 1 ; i++) {
				addMarker();
			}
		}
		ParameterBlock pb = new ParameterBlock();
		pb.addSource(getSourceRenderedOp());
		// The JAI "null" operation passes its source through unchanged, so the output is the
		// source image with the overlay from drawGraphics.
		opEnable = JAI.create("null", pb);
	
	}

	protected void processSourceSwitch() throws ApplicationException {
		// Points the pass-through node at the new source before the markers are remapped.
		opEnable.setSource(getSourceRenderedOp(), 0);

		//[1]	local to original conversion
		convertLocalToOriginalPoints();
		
		//[2]	Original to local conversiom
		convertOriginalToLocallPoints();
		 
		//[3]add all stored points to the edit points
		for (int i = 0; i < localMarkers.size(); ++i) {
			// The ranges are disjoint, so each marker lands in one edit list at its place in its
			// group, e.g. marker 4 goes to editPointsTwo index 1.
			if (0<=i && i<=2){
				editPoints.set(i, localMarkers.get(i));
			}if (3<=i && i<=5){
				editPointsTwo.set(i-3, localMarkers.get(i));
			}if (6<=i && i<=8){
				editPointsThree.set(i-6, localMarkers.get(i));
			}
		}
		updateAuxPanel();
		//[4]Local to original conversion.
		convertLocalToOriginalPoints();
		
		//[5]
		drawGraphics(false, false);
	}

	protected void processSourceChange() throws ApplicationException {
		//[1]Original to local conversion.
		convertOriginalToLocallPoints();
		
		//[2]add all stored points to the edit points
		for (int i = 0; i < localMarkers.size(); ++i) {
			if (0<=i && i<=2){
				editPoints.set(i, localMarkers.get(i));
			}if (3<=i && i<=5){
				editPointsTwo.set(i-3, localMarkers.get(i));
			}if (6<=i && i<=8){
				editPointsThree.set(i-6, localMarkers.get(i));
			}
		}
		updateAuxPanel();
		// Only in edit mode is the parent told that edit data changed.
		if (isEditMode()) {
			processOperatorEditDataChanged(true);
		}
		//[3] Local to original conversion.
		convertLocalToOriginalPoints();
		
		//[4]
		drawGraphics(false, false);
	}

	protected void processEnableChange() throws ApplicationException {
		//[1] local to original conversion.
		convertLocalToOriginalPoints();
		
		//[2]
		drawGraphics(false, false);
	}

	public String getLocalizedLabel() {
		return myBundle.getString("localized.label");
	}

	public String getLocalizedTooltip() {
		return myBundle.getString("localized.tooltip");
	}

	public String getIconName() throws ApplicationException {
		return "triangle_48.png";
	}

	public GuiParameterSet getGuiParameterSet() throws ApplicationException {
		bug.logMessage("ThresholdTreatment", "getGuiParameterSet");
		GuiParameterSet set = null;
		GuiParameterService svc = (GuiParameterService) Application
				.getUtilities().getModuleManager().getModule("parameters");
		set = (GuiParameterSet) svc.GUIParameterFactory("GuiParameterSet",
				myBundle.getString("control.set.label"), myBundle
						.getString("control.set.tooltip"), 0, true);
		
		if (readOnly) {
			readOnlyLabel = (GuiParameterLabel) svc.GUIParameterFactory("GuiParameterLabel",
					myBundle.getString("read.only.label"), myBundle
							.getString("read.only.tooltip"), 0, false);
			readOnlyLabel.setText(myBundle.getString("read.only.label") + "("
					+ Double.toString(numMarkers) + ") mm");
			set.add(readOnlyLabel);
		} else {
			// Nothing is added in this branch, so the returned set holds no controls; the call
			// only runs getRenderedNode.
			this.getRenderedNode();
		}
		return set;
	}

	/**
	 * @see com.renreria.lisa.modules.image.Operator#resetToDefault(boolean)
	 */
	public void resetToDefault(boolean advanced) throws ApplicationException {
		
	
	}

	public void dataChanged(GuiParameterData data, boolean adjusting)
			throws ApplicationException {

		// Only the marker slider is handled; other parameters are ignored.
		if (data == numMarkersSlider) {
			if (startDataChange) {
				// Keeps the group count from before the drag so the command can undo back to it.
				startMarkerCount = numMarkers;
			}
			if (!adjusting) {
				// On release the change is committed through the invoker; while adjusting the
				// count is applied directly without updating the slider, which is where the value
				// came from.
				ChangeMarkerCountCommand cmd = new ChangeMarkerCountCommand();
				myInvoker.invoke(cmd);
				startDataChange = true;
			} else {
				if (startDataChange) {
					startDataChange = false;
				}
				setNumMarkers(numMarkersSlider.getValue().intValue(), false,
						true);
			}
		}

	}

	/**
	 * @return the number of makers
	 * @throws ApplicationException
	 */
	public int getNumMarkers() throws ApplicationException {
		return numMarkersSlider.getValue().intValue();
	}

	/**
	 * Set the marker group count
	 * 
	 * @param count
	 *            the number of marker groups
	 * @param updateParameters
	 *            update the gui to reflect the change
	 * @param refreshGraphics
	 *            whether we should update the graph image
	 * @throws ApplicationException
	 */
	public void setNumMarkers(int count, boolean updateParameters,
			boolean refreshGraphics) throws ApplicationException {
		// count is a number of groups. From 1 to 3 the loop runs i=1 and i=2: groupCount becomes 2
		// and addMarker fills editPointsTwo, then 3 and editPointsThree. From 3 to 1 group 3 is
		// removed, then group 2.
		if (count > groupCount) {
			for (int i = groupCount; i < count; ++i) {
				groupCount = i + 1;
				addMarker();
			}
		} else if (count < groupCount) {
			for (int i = groupCount; i > count; --i) {
				removeMarkers();
				groupCount = i - 1;
			}
		}

		updateRenderedGraph(refreshGraphics);
		updateAuxPanel();

		if (updateParameters) {
			if (numMarkersSlider != null) {
				numMarkersSlider.setValue(count, false, false);
			}
			if (readOnlyLabel != null) {
				readOnlyLabel.setText(myBundle.getString("read.only.label")
						+ "(" + Double.toString(count) + ")");
			}
		}
	}

	/**
	 * add a marker.
	 * 
	 * @throws ApplicationException
	 */
	private void addMarker() throws ApplicationException {
		// New markers are appended, so index is the first index of the new group.
		int index = localMarkers.size();
		// Only indices 0 to 2 have distinct defaults, so every group after the first starts with
		// all three points at (0,0).
		localMarkers.add(getDefaultStartPoint(index));
		localMarkers.add(getDefaultStartPoint(index+1));
		localMarkers.add(getDefaultStartPoint(index+2));

		// These originals keep the two lists the same length; the conversion below overwrites them
		// from the local points.
		for (int i = 0 ; i<3; i++){
			if (i==0){
				originalMarkers.add(new Point(50, 50));
			}
			else if (i==1){
				originalMarkers.add(new Point(20, 100));
			}
			else if (i==2){
				originalMarkers.add(new Point(50, 150));
			}
			else{
				originalMarkers.add(new Point(0, 0));
			}
		}


		//[1]local to original conversion
		convertLocalToOriginalPoints();
				
		//[2]
		if( groupCount == 1 ){
			editPoints.add(new Point(localMarkers.get(0)));
			editPoints.add(new Point(localMarkers.get(1)));
			editPoints.add(new Point(localMarkers.get(2)));

		}else if( groupCount == 2 ){
			editPointsTwo.add(new Point(localMarkers.get(index)));
			editPointsTwo.add(new Point(localMarkers.get(index+1)));
			editPointsTwo.add(new Point(localMarkers.get(index+2)));
		}else if( groupCount == 3 ){
			editPointsThree.add(new Point(localMarkers.get(index)));
			editPointsThree.add(new Point(localMarkers.get(index+1)));
			editPointsThree.add(new Point(localMarkers.get(index+2)));
		}
	}

	/**
	 * get rid of edit points
	 * @throws ApplicationException 
	 */
	private void removeMarkers() throws ApplicationException {
		// Removing from the end downward keeps the indices computed from the starting size valid;
		// group 1 has no branch and is never removed.
		int index = localMarkers.size();

			if(groupCount == 3){
				localMarkers.remove(index-1);
				originalMarkers.remove(index-1);
				editPointsThree.remove(2);

				localMarkers.remove(index-2);
				originalMarkers.remove(index-2);
				editPointsThree.remove(1);

				localMarkers.remove(index-3);
				originalMarkers.remove(index-3);
				editPointsThree.remove(0);
			}else if(groupCount == 2){
				localMarkers.remove(index-1);
				originalMarkers.remove(index-1);
				editPointsTwo.remove(2);

				localMarkers.remove(index-2);
				originalMarkers.remove(index-2);
				editPointsTwo.remove(1);

				localMarkers.remove(index-3);
				originalMarkers.remove(index-3);
				editPointsTwo.remove(0);
			}
	}

	protected void setGuiEnabled(boolean enabled) throws ApplicationException {
		if (numMarkersSlider != null) {
			numMarkersSlider.setEnabled(enabled);
		}
	}

	/**
	 * set needGraphics to true since graphics need to be redrawn.
	 * triggers a refresh.
	 * @param processEditDataChanged
	 * @throws ApplicationException
	 */
	private void updateRenderedGraph(boolean processEditDataChanged)
			throws ApplicationException {
		// Before initRenderedNode has built opEnable there is nothing to refresh.
		if (opEnable == null) {
			return;
		}
		setChanged(true);
		needGraphics = true;
		processOperatorDataChanged(processEditDataChanged);
	}

	/**
	 * @param ind
	 * @return the default start point
	 * @throws ApplicationException
	 */
	public Point getDefaultStartPoint(int ind) throws ApplicationException {
		Point defPt;
		// Without a source image every default is (0,0); with one, indices 0, 1 and 2 give
		// (200,50), (50,100) and (200,150), a V opening to the right.
		if (getSourcePlanarImage() != null) {
			if (ind == 0) {
				defPt = new Point(200, 50);
			} else if (ind ==1) {
				defPt = new Point(50, 100);
			} else if (ind == 2) {
				defPt = new Point(200, 150);
			} else {
				defPt = new Point(0, 0);
			}
		} else {
			defPt = new Point(0,0);
		}
		return defPt;
	}

	private void updateGui() throws ApplicationException {
		
	}

	/**
	 * Returns the rendered node that should be used for edit manipulations.
	 */
	public RenderedOp getEditNode() throws ApplicationException {
		return getRenderedNode();
	}

	/**
	 * Sets the scale that should be used for the edit mode.
	 * 
	 * @param editModeScale
	 *            The scale to give the edit node.
	 */
	public void setEditNodeScale(float editModeScale)
			throws ApplicationException {
		// The source stays unscaled so the edit scale is applied once, on this operator.
		this.editModeScale = editModeScale;
		//[1]set the source operator to not be scaled
		getSourceOperator().setOutputScale(1.0f);
		//[2]set this operaators scaling.
		setOutputScale(editModeScale);
	}

	public int getEditNodePreScaleWidth() throws ApplicationException {
		return opEnable.getWidth();
	}

	public int getEditNodePreScaleHeight() throws ApplicationException {
		return opEnable.getHeight();
	}

	public boolean connectEditPointsWithLine() {
		return true;
	}

	public void setEditPoint(int index, Point startPos, boolean isAdjusting)
			throws ApplicationException {
		
		//[1]start position recognition.
		super.setEditPoint(index , new Point(startPos) , isAdjusting);
		
		//[2]use only for the starting data change
		if (startDataChange) {
			startPoint = new Point(startPos);
			startIndex = index;
		}
		//[3] Update points and by them creat the undo cmd.
		if (!isAdjusting) {
			// On release the command copies all edit points back into the markers; its undo is
			// disabled.
			startIndex = index;
			EditPointCommand cmd = new EditPointCommand();
			myInvoker.invoke(cmd);
			startDataChange = true;
		} else {
			if (startDataChange) {
				startDataChange = false;
			}
		}
	}

	private void updateEditPoints(boolean setModified) throws ApplicationException {
		//[1] point update
		for (int i = 0; i < localMarkers.size(); ++i) {
			if (0<=i && i<=2){
				localMarkers.set(i, editPoints.get(i));
			}if (3<=i && i<=5){
				localMarkers.set(i, editPointsTwo.get(i-3));
			}if (6<=i && i<=8){
				localMarkers.set(i, editPointsThree.get(i-6));
			}
		}
		
		//convert local to original.
		convertLocalToOriginalPoints(); 
		
		//[2] 
		updateAuxPanel();
		processOperatorEditDataChanged(setModified);
		
		//convert local to original again
		convertLocalToOriginalPoints(); 

		//[4] 
		drawGraphics(false, false);
	}


	public String getEditPointLocalizedLabel(int ind) throws ApplicationException {
		// Index 0 gives "1", index 1 (the vertex) gives "Angle", any higher index gives "2".
		if (ind == 1){
			return "Angle";
		}else if (ind > 1){
			return "2";
		}else{
			return ""+ (ind + 1);
		}		
	}


	/**
	* copy coordinates manualy
	* @throws ApplicationException
	*/
	private void convertLocalToOriginalPoints() throws ApplicationException {
		// Both conversion loops are bounded by localMarkers.size() and rely on the two lists
		// having equal length.
		for (int i =0; i< localMarkers.size(); ++i){			
			originalMarkers.set( i, getSourceTreatment().convertToOriginal(localMarkers.get(i)) );
		}
	}

	/**
	* copy cordinates manualy
	* @throws ApplicationException
	*/
	private void convertOriginalToLocallPoints() throws ApplicationException {
		for (int i= 0; i< localMarkers.size(); ++i){
			localMarkers.set(i, getSourceTreatment().convertFromOriginal(originalMarkers.get(i)));
		}
	}

	/**
	 *@inheritDoc
	 */
	public JPanel getAuxiliaryPanel() throws ApplicationException {
		JPanel auxPanel = new JPanel();
		auxPanel.setLayout(new BoxLayout(auxPanel, BoxLayout.Y_AXIS));
		int gap = 5; //gap for layout managers


		labelPanel = new JPanel();
		labelPanel.setBorder(BorderFactory.createTitledBorder(myBundle
				.getString("auxpanel.border.label")));
		// The header is component 0 and the empty label component 1; updateAuxPanel fetches
		// component 1 and writes the angle into it.
		labelPanel.setLayout(new GridLayout(10, 3, gap,gap));
		labelPanel.add(new JLabel(myBundle
		.getString("auxpanel.header.segmentlabel")));
		labelPanel.add(new JLabel(""));
		auxPanel.add(labelPanel, BorderLayout.CENTER);

		// labelPanel is created only here, so updateAuxPanel does nothing until this panel has
		// been requested.
		updateAuxPanel();
		return auxPanel;	
	}


	/**
	* update the values for the table
	* @throws ApplicationException
	*/
	private void updateAuxPanel() throws ApplicationException {
		if (labelPanel == null)
			return;


		double cx , cy , bx , by , ax , ay , ac , cb , ba ;
		float r ;
		Object temp ;
		int i = 0;

		JLabel distvalues = (JLabel)labelPanel.getComponent(1);

		// Only the first group is measured, so at least three markers must exist.
		Point point1 = localMarkers.get(i);
		Point point2 = localMarkers.get(i+1);
		Point point3 = localMarkers.get(i+2);
		ax = point1.x;
		ay = point1.y;
		bx = point2.x;
		by = point2.y;
		cx = point3.x;
		cy = point3.y;

		//[1]
		ac = Math.sqrt((ax - cx) * (ax - cx) + (ay - cy) * (ay - cy));
		//[2]
		cb = Math.sqrt((cx - bx) * (cx - bx) + (cy - by) * (cy - by));
		//[3]
		ba = Math.sqrt((bx - ax) * (bx - ax) + (by - ay) * (by - ay)); 
		//angle calculation using law of cosine: ac^2 = ba^2 + cb^2 - 2(ba*cb)cosA
		double angle = Math.acos(((cb*cb) + (ba*ba)-(ac*ac))/((2.0)*(ba*cb)));
		//[4] convert to degrees from radians.
		r = (float) Math.toDegrees(angle);

		// By the law of cosines the angle is at point2, opposite side ac. With the defaults
		// (200,50), (50,100), (200,150): ba = cb = sqrt(25000) ≈ 158.1, ac = 100, cosine =
		// 40000/50000 = 0.8, angle ≈ 36.87 degrees. If point2 coincides with another marker the
		// division is 0/0 and the angle is NaN.
		result = r;
		temp =Float.valueOf( r);
		distvalues.setText(temp + "");
	}

	public void copySettings(Operator sourceOp) throws ApplicationException {
		
		//[1]
		super.copySettings(sourceOp);

		//[2] 
		if (sourceOp instanceof AngleTreatment) {
			defaultColor = ((AngleTreatment) sourceOp).defaultColor;
			// The lists are assigned by reference, so this treatment and sourceOp share the same
			// marker lists afterwards.
			localMarkers = ((AngleTreatment) sourceOp).localMarkers;
			numMarkers = ((AngleTreatment) sourceOp).numMarkers;
			groupCount = ((AngleTreatment) sourceOp).groupCount;
			originalMarkers =((AngleTreatment) sourceOp).originalMarkers;

			//[3] add all stored points to the edit points
			int pos = 0;
			// Positions past 8 are skipped; each of the first nine markers is appended to its
			// group's edit list.
			for (Point p : localMarkers) {
				if (0<=pos && pos<=2){
					editPoints.add(p);
					pos++;
				}else if (3<=pos && pos<=5){
					editPointsTwo.add(p);
					pos++;
				}else if (6<=pos && pos<=8){
					editPointsThree.add(p);
					pos++;
				}
			}
		}
	}

	protected void processDefault() throws ApplicationException {
		// Redraws once after updateRenderedGraph has flagged it.
		if (needGraphics) {
			drawGraphics(false, false);
			needGraphics = false;
		}
	}

	//methods for painting and drawing

	private void drawGraphics(boolean processOpDataChanged, boolean setModified)
			throws ApplicationException {
		//[1] 
		convertOriginalToLocallPoints();
		//[2]
		Graphics2D g2d = getAsBufferedImage().createGraphics();
		RenderingHints rh = new RenderingHints(null);
		rh.put(RenderingHints.KEY_TEXT_ANTIALIASING,
				RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		rh.put(RenderingHints.KEY_ANTIALIASING,
				RenderingHints.VALUE_ANTIALIAS_ON);
		g2d.setRenderingHints(rh);
		double x0 = 0;
		double y0 = 0;
		double x1 = 0;
		double y1 = 0;
		Line2D.Double tempLine = new Line2D.Double();
		g2d.setColor(Color.DARK_GRAY);
		// editPoints holds the first group, so this draws the segments 0-1 and 1-2 forming the
		// measured angle, labelling each start point with the angle one pixel down and right.
		for (int i = 1; i < editPoints.size(); ++i) {
			Point strtpnt = localMarkers.get(i-1);
			Point endpnt = localMarkers.get(i);
			x0 = strtpnt.getX();
			y0 = strtpnt.getY();
			x1 = endpnt.getX();
			y1 = endpnt.getY();
			tempLine.setLine(x0, y0, x1, y1);
			g2d.draw(tempLine);
			g2d.drawString(result + "", (1 + Math.round(x0)), 1
			+ Math.round(y0));
		}
		g2d.dispose();
		//[3] need to process data changes?
		if (processOpDataChanged) {
			processOperatorDataChanged(setModified);
		}
	}

	private class EditPointCommand implements Command {
		Point old;

		int oldIndex;

		public void execute() throws ApplicationException {
			// Keeps the drag's start point and index, then commits every edit point into the
			// markers.
			old = new Point(startPoint);
			oldIndex = startIndex;
			updateEditPoints(false);
		}

		public boolean canUndo() {
			return false;
		}

		public void undo() throws ApplicationException {
		}

		public boolean canRedo() {
			return true;
		}

		public void redo() throws ApplicationException {
			undo();
		}

		public String getName() {
			return myBundle.getString("edit.point.command.name");
		}
	}

	/**
	 * invoker undoable command for the marker count.
	 */
	private class ChangeMarkerCountCommand implements Command {
		int old;

		public void execute() throws ApplicationException {
			// startMarkerCount was captured by dataChanged when the drag began.
			old = startMarkerCount;
			setNumMarkers(numMarkersSlider.getValue().intValue()
					, false, false);
		}

		public boolean canUndo() {
			return true;
		}

		public void undo() throws ApplicationException {
			// Undo swaps the stored and current counts, so redo, which calls undo, toggles back:
			// after a drag from 1 to 3, undo sets 1 and stores 3, redo sets 3 and stores 1.
			int newOld = old;
			old = getNumMarkers();
			setNumMarkers(newOld, true, false);

		}

		public boolean canRedo() {
			return true;
		}

		public void redo() throws ApplicationException {
			undo();
		}

		public String getName() {
			return myBundle.getString("distance.parameter.command.name");
		}
	}

}
