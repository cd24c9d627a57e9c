/*
 * Draws a callout onto the annotation's image: a polyline through numbered markers, an arrow head
 * at the first marker, and a text label just past the last marker. Each marker is held three ways,
 * at the same index in each list: editPoints in edit-mode coordinates, localMarkers in current
 * image coordinates, and originalMarkers in original image coordinates. Conversions between them
 * go through the source operator and the chain source treatment. Every user change (note text,
 * font size, stroke size, adding, removing or moving markers, reset) is wrapped in a Command and
 * run by myInvoker, so it can be undone. The widgets are built by getGuiParameterSet and
 * getAuxiliaryPanel, and the setters write values back to those widgets only when updateParameter
 * is true.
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
import com.renreria.lisa.modules.gui.parameter.GuiParameterSlider;
import com.renreria.lisa.modules.gui.parameter.GuiParameterString;
import com.renreria.lisa.modules.image.Annotation;
import com.renreria.lisa.modules.image.Operator;
import com.renreria.lisa.modules.image.Treatment;
import com.renreria.lisa.modules.invoker.Command;
import com.renreria.lisa.utils.DeepCopyMaker;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Line2D;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JPanel;

public class CalloutAnnotation extends Annotation implements GuiParameterChangeListener, Serializable{ 

	/**
	 * Two is also the floor: drawGraphics reads markers 0 and 1 and the last two, and
	 * addRemoveMarker refuses to drop below two.
	 */
	public transient final int DEFAULT_NUM_MARKERS = 2;
	public transient final int MAX_NUMBER_OF_MARKERS = 10;
	private transient GuiParameterString noteParameter = null;
	private transient GuiParameterString noteTextParameter = null;
	private transient GuiParameterDropDown fontSizeParameter = null;
	private transient GuiParameterSlider strokeSizeParameter = null;
	private transient JButton addButton = null;
	private transient JButton removeButton = null;
	
	/**
	 * Positions in the current image's coordinates, which drawGraphics draws from; index i here,
	 * in originalMarkers and in editPoints must name the same marker.
	 */
	private List<Point> localMarkers = new ArrayList<Point>(); //List of points
	/**
	 * Not transient, so this list survives serialization; convertOriginalToLocalPoints rebuilds
	 * localMarkers from it before each draw.
	 */
	private List<Point> originalMarkers = new ArrayList<Point>(); //List of points

	
	/**
	 * An empty value is replaced by the bundle's default note the first time getNoteText reads it.
	 */
	private String noteText = "";
	/**
	 * Position an edit point had before the current drag began; SetEditPointCommand keeps it as
	 * the undo value.
	 */
	private transient Point startPoint = null;
	/**
	 * True while no drag or slider gesture is in progress, so the next change event knows it is
	 * the first of a gesture; the marker drag and the stroke slider share this flag.
	 */
	private transient boolean startDataChange = true;
	/**
	 * Index of the edit point moved last; SetEditPointCommand and the remove button's guard read
	 * it.
	 */
	private transient int editPointIndex = 0;
	/**
	 * Transient, so it is null after deserialization; getFont recreates it, and drawGraphics uses
	 * only its name, taking the size from fontSize.
	 */
	private transient Font font = new Font("SansSerif", Font.BOLD, 12);
	/**
	 * Size in original-image pixels; drawGraphics shrinks it when the output scale is below 1.
	 */
	private int fontSize = 32;
	private float strokeSize = 5.0f;
	private transient float strokeSizeStart = 0.0f;
	private Color fontColor = Color.YELLOW;
	
	
	//constructor
	public CalloutAnnotation(){
		super();
		// editPoints is inherited and must be set up before initAnnotation or copySettings add
		// markers to it.
		editPoints = new ArrayList<Point>();
	}

	/**
	 * Creates the default markers only for an empty marker list, so markers already filled in by
	 * copySettings or deserialization are kept. It then rebuilds local positions from the original
	 * ones and draws without notifying listeners.
	 */
	protected void initAnnotation() throws ApplicationException{
		//Add markers
		if(localMarkers.size() == 0){
			for(int i =0 ;i< DEFAULT_NUM_MARKERS;i++){
				addRemoveMarker(true);
			}
		}
		convertOriginalToLocalPoints();
		drawGraphics(false,false);
	}

	/**
	 * This hook and the three below it redraw only while the annotation is enabled; a disabled
	 * callout leaves the image untouched.
	 */
	protected void processSourceSwitch() throws ApplicationException{
		if (enabled){
			drawGraphics(false,false);
		}
	}
	
	protected void processSourceChange() throws ApplicationException{
		if (enabled){
			drawGraphics(false,false);
		}
	}
	
	protected void processEnableChange() throws ApplicationException{
		if (enabled){
			//--draw the markers
			drawGraphics(false,false);
		}
	}

	protected void processDefault() throws ApplicationException{
		if (enabled){
			drawGraphics(false,false);
		}
	}

	public String getLocalizedLabel(){
		return myBundle.getString("localized.label");
	}

	public String getLocalizedTooltip() {
		return myBundle.getString("localized.tooltip");
	}
	
	public String getIconName() throws ApplicationException{
		//overriding in sub-classes
		return "shuffle_48.png";
	}

	/**
	 * The note text itself serves as the sub-label, so the default note shows when no text has
	 * been set.
	 */
	public String getLocalizedSubLabel(){
		return noteText;
	}

	/**
	 * Builds only the note text widget. getAuxiliaryPanel reuses noteTextParameter only if it is
	 * non-null, so this method must run first for the note field to appear in the auxiliary panel.
	 */
	public GuiParameterSet getGuiParameterSet() throws ApplicationException {
		GuiParameterService guiParameterService=(GuiParameterService)Application.getUtilities().getModuleManager().getModule("parameters");
		GuiParameterSet guiParameters = (GuiParameterSet)guiParameterService.GUIParameterFactory("GuiParameterSet",myBundle.getString("control.set.label"),myBundle.getString("control.set.tooltip"),0, true);
		
		noteTextParameter = (GuiParameterString) guiParameterService.GUIParameterFactory("GuiParameterString", myBundle.getString("note.parameter.label"), myBundle.getString("note.parameter.tooltip"),-1, false);
		noteTextParameter.setInitialValue(this.getNoteText());
		noteTextParameter.addGUIParameterChangeListener(this);
		guiParameters.add(noteTextParameter);
		
		// Brings the new widget into line with the current enabled state, for example when edit
		// mode is off.
		setGuiEnabled(isGuiEnabled());
		return guiParameters;
	}
	
	/**
	 * Only the final value of an edit (stateChanging false) is turned into an undoable command;
	 * intermediate values are ignored.
	 */
	public void dataChanged(GuiParameterData data,boolean stateChanging)throws ApplicationException {
		//set note text from note parameter
		if (data == noteTextParameter && !stateChanging){
			myInvoker.invoke(new NoteCommand());
		}
	}
	
	/**
	 * Undo and redo both swap the stored text with the current one. If old is "A" and the note is
	 * "B", undo shows "A" and stores "B", and redo then shows "B" again.
	 */
	private class NoteCommand implements Command{
		String old;
		
		public void execute() throws ApplicationException {
			old = getNoteText();
			// updateParameter is false because the widget already holds the value that is being
			// applied.
			setNoteText(noteTextParameter.getValue(),false,false);
		}

		public boolean canUndo() {
			return true;
		}

		public void undo() throws ApplicationException {
			String old2 = old;
			old = getNoteText();
			setNoteText(old2,true,false);
		}

		public boolean canRedo() {
			return true;
		}

		public void redo() throws ApplicationException {
			undo();
		}

		public String getName() {
			return myBundle.getString("note.parameter.command.name");
		}
	}
	
	/**
	 * Snapshots editPoints, localMarkers and the note before resetting; redo simply resets again,
	 * which takes a fresh snapshot.
	 */
	private class ResetCommand implements Command{

		ArrayList<Point> old = null; //List of points
		ArrayList<Point> oldLocal = null; //List of points
		String oldNoteText;
		
		public void execute() throws ApplicationException {
			old = new ArrayList<Point>(editPoints);
			oldLocal = new ArrayList<Point>(localMarkers);
			oldNoteText = getNoteText();
			resetToDefault(false);
		}

		public boolean canUndo() {
			return true;
		}

		public void undo() throws ApplicationException {
			ArrayList<Point> old2 = new ArrayList<Point>(old);
			ArrayList<Point> oldLocal2 = new ArrayList<Point>(oldLocal);
			// The current lists are stored before the restore, so the snapshot and the live state
			// trade places.
			old = new ArrayList<Point>(editPoints);
			oldLocal = new ArrayList<Point>(localMarkers);
			editPoints = old2;
			localMarkers = oldLocal2;
			// The restored localMarkers can be longer than originalMarkers. Without padding,
			// convertLocalToOriginalPoints inside updateEditPoints would call set on a missing
			// index.
			syncOriginalMarkerCount();
			// Recomputes localMarkers from the restored edit points and originalMarkers from
			// those, then notifies, so all three lists agree again.
			updateEditPoints(false);
			String oldNoteText2 = oldNoteText;
			oldNoteText = getNoteText();
			setNoteText(oldNoteText2, true, false);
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
	
	/**
	 * Does nothing while locked. With useCommand true the reset runs through ResetCommand, whose
	 * execute calls back here with false, so the reset can be undone.
	 */
	public void resetToDefault(boolean useCommand) throws ApplicationException {
		if (!isLocked()){
			if (useCommand){
				myInvoker.invoke(new ResetCommand());
			}
			else {
				// The text goes back to the bundle default and is pushed to the widget before the
				// marker lists are cleared and refilled with the default markers.
				setNoteText(getDefaultNote(),true,false);
				
				localMarkers.clear();
				originalMarkers.clear();
				editPoints.clear();
				//Add markers
				if(localMarkers.size() == 0){
					for(int i =0 ;i< DEFAULT_NUM_MARKERS;i++){
						addRemoveMarker(true);
					}
				}
			}
		}
	}
	
	/**
	 * Each widget is null until getGuiParameterSet or getAuxiliaryPanel has created it, hence a
	 * separate null check for each one.
	 */
	protected void setGuiEnabled(boolean enable)throws ApplicationException {
		//enable/disable widgets as required
		
		if (noteTextParameter != null){
			noteTextParameter.setEnabled(enable);
		}

		if (fontSizeParameter != null){
			fontSizeParameter.setEnabled(enable);
		}

		if (strokeSizeParameter != null){
			strokeSizeParameter.setEnabled(enable);
		}

		if (addButton != null){
			addButton.setEnabled(enable);
		}
		
		if (removeButton != null){
			removeButton.setEnabled(enable);
		}
	}

	/**
	 * Each call creates a new drop-down, slider and pair of buttons and overwrites the fields, so
	 * later enable and disable calls and the listeners act on the newest widgets.
	 */
	public JPanel getAuxiliaryPanel() throws ApplicationException{
		JPanel auxPanel = new JPanel();
		auxPanel.setLayout(new BoxLayout(auxPanel, BoxLayout.Y_AXIS));
		auxPanel.setBackground(Color.GRAY);
		
		GuiParameterService guiParameterService=(GuiParameterService)Application.getUtilities().getModuleManager().getModule("parameters");
		GuiParameterSet guiSet = (GuiParameterSet)guiParameterService.GUIParameterFactory("GuiParameterSet",myBundle.getString("control.set.label"),myBundle.getString("control.set.tooltip"),0, true);

		if (noteTextParameter != null) {
			guiSet.add(noteTextParameter);
		}
		
		//font size
		fontSizeParameter = (GuiParameterDropDown) guiParameterService.GUIParameterFactory("GuiParameterDropDown", myBundle.getString("control.font.size.label"), myBundle.getString("control.font.size.tooltip"),1, false);
		fontSizeParameter.setInitialValue(Integer.toString(getFontSize()));
		// Unlike the note and stroke listeners, this one issues an undoable command on every
		// change event without checking stateChanging.
		fontSizeParameter.addGUIParameterChangeListener(new GuiParameterChangeListener() {
			public void dataChanged(GuiParameterData data, boolean change) throws ApplicationException{
				myInvoker.invoke(new Command(){

					int old;

					public void execute() throws ApplicationException {
						old=getFontSize();
						// Drop-down values are the numeric strings added below, so "24" parses to
						// a font size of 24.
						setFontSize(Integer.parseInt(fontSizeParameter.getValue()),false,false);  //apply the new font size
					}
					public boolean canUndo(){
						return (true);
					}
					// Same swap pattern as NoteCommand: undo and redo each exchange the stored
					// size with the current one and push the result to the drop-down.
					public void undo() throws ApplicationException {
						int current=old;
						old=getFontSize();
						setFontSize(current,true,false);  //apply the new font size
					}
					public boolean canRedo(){
						return (true);
					}
					public void redo() throws ApplicationException {
						undo(); //redo just calls undo
					}
					public String getName(){
						return (myBundle.getString("font.size.command.label"));
					}
				});		
			}
		});  
		// Labels equal values so that Integer.parseInt in the command can read the selection
		// directly.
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
		guiSet.add(fontSizeParameter);

		//stroke size	
		strokeSizeParameter = (GuiParameterSlider) guiParameterService.GUIParameterFactory("GuiParameterSlider", myBundle.getString("control.stroke.size.label"), myBundle.getString("control.stroke.size.tooltip"),2, false);
		// Range 1 to 50 in steps of 0.1, shown with one decimal, which matches the float held in
		// strokeSize.
		strokeSizeParameter.setLabelType(GuiParameterSlider.AUTOMATIC_LABELS);
		strokeSizeParameter.setValueDisplayFormat("%.1f");
		strokeSizeParameter.setMinValue(1f);
		strokeSizeParameter.setMaxValue(50f);
		strokeSizeParameter.setIncrement(.1f);
		strokeSizeParameter.setTickCount(5);
		strokeSizeParameter.setLabelCount(5);
		strokeSizeParameter.setInitialValue(strokeSize);
		// While dragging (stateChanging true), the first event clears startDataChange and the
		// later ones do nothing, so the drawing does not change yet. The release event sets the
		// flag back and issues one command. For a drag from 5.0 to 8.0, that command records 5.0
		// and applies 8.0, giving a single undo step.
		strokeSizeParameter.addGUIParameterChangeListener(new GuiParameterChangeListener(){
			public void dataChanged(GuiParameterData data,boolean stateChanging) throws ApplicationException {
				if (startDataChange){
					strokeSizeStart = getStrokeSize();
				}
				if (!stateChanging){
					startDataChange = true;
					myInvoker.invoke(new Command(){
						float old;
						public void execute() throws ApplicationException {
							old = getStrokeSize();
							setStrokeSize(strokeSizeParameter.getValue().floatValue(),false,false);  //apply the new stroke size
						}
						public boolean canUndo(){
							return (true);
						}
						public void undo() throws ApplicationException {
							float current=old;
							old = getStrokeSize();
							setStrokeSize(current,true,false);  //apply the new stroke size
						}
						public boolean canRedo(){
							return (true);
						}
						public void redo() throws ApplicationException {
							undo(); //redo just calls undo
						}
						public String getName(){
							return (myBundle.getString("stroke.size.command.label"));
						}
					});		

				}
				else if (startDataChange){
					startDataChange = false;
				}
			}
		});
		guiSet.add(strokeSizeParameter);
		
		//add GUI set to panel
		JPanel guiSetPanel=guiSet.getJPanel();
		guiSetPanel.setMinimumSize(new Dimension(250,250));
		guiSetPanel.setPreferredSize(new Dimension(250,250));
		
		auxPanel.add(guiSetPanel);
		
		// Applied here, before the buttons are created, so it reaches only the parameter widgets
		// made above and any buttons left from an earlier call.
		setGuiEnabled(isGuiEnabled());
		
		addButton = new JButton();
		addButton.setText("Add Marker");
		addButton.setAlignmentX(Component.CENTER_ALIGNMENT);
		addButton.setMaximumSize(new Dimension(500,50));
		addButton.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				myInvoker.invoke(new AddEditPointCommand());

			}	});
		auxPanel.add(addButton);
		
		removeButton = new JButton();
		removeButton.setText("Remove Marker");
		removeButton.setAlignmentX(Component.CENTER_ALIGNMENT);
		removeButton.setMaximumSize(new Dimension(500,50));
		removeButton.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				// Needs more than two points and a valid last-moved index, but the command removes
				// the last marker, not the one at editPointIndex.
				if (editPoints.size() > 2 && editPointIndex >= 0 && editPointIndex<editPoints.size()){
					myInvoker.invoke(new RemoveEditPointCommand());
				}
			}	});
		auxPanel.add(removeButton);
		return auxPanel;
	}
	
 
	/**
	 * Adds a marker to the image or removes the last one (at least two are kept)
	 * @param addRemove - if true, adds a marker, else removes one
	 */
	private void addRemoveMarker(boolean addRemove) throws ApplicationException{
		
		// Adding puts a new local marker at the default position and a (0,0) placeholder in
		// originalMarkers, so both lists have the same length before convertLocalToOriginalPoints
		// fills every original position. Removing drops the last entry from all three lists, and
		// only while more than two markers exist.
		int currentPointCount = localMarkers.size();
		if (addRemove){
			localMarkers.add(getDefaultStartPoint(currentPointCount));
			originalMarkers.add(new Point(0,0));
			convertLocalToOriginalPoints();
			//editPoints list stays at original proportions
			Treatment t = this.getAnnotationChainSourceTreatment();
			// When the output is scaled down, the new local position is mapped back into edit
			// coordinates; otherwise the edit point is a copy of the local point.
			if (t.getOutputScale() < 1){
				editPoints.add(t.convertToInput(localMarkers.get(currentPointCount)));
			}
			else {
				editPoints.add(new Point(localMarkers.get(currentPointCount)));
			}
				
		}else{
			if(currentPointCount>2){
				//remove the last marked point
				localMarkers.remove(currentPointCount-1);
				originalMarkers.remove(currentPointCount-1);
				editPoints.remove(currentPointCount-1);
			}
		}
			
	}
	
	/**
	 * Computes the position of the next marker. 
	 * The first two points are placed at predefined places, 
	 * the following ones continue the trajectory of the last 
	 * two points, clamped to the image bounds
	 * @param thisMarkerNumber - ordinal position of this marker to be added 
	 * @return last marker + 80% of the last segment
	 * @throws ApplicationException 
	 */
	public Point getDefaultStartPoint(int thisMarkerNumber) throws ApplicationException {
		// Without a source image the result is (0,0). For markers 2 and up, localMarkers must
		// already hold the two previous markers, which is true when the caller passes the current
		// list size.
		int xcord=0,ycord=0;
		
		if(getSourcePlanarImage()!=null){
			if(thisMarkerNumber>=2){
				//follow the trajectory
				double scaleFactor=0.8;
				Point lastMarker = localMarkers.get(thisMarkerNumber-1);
				Point prevMarker = localMarkers.get(thisMarkerNumber-2);
				// Extends the last segment by 80 percent. With markers at (100,300) and (200,300),
				// the next one lands at 200 + 0.8 × 100 = 280, and the one after that at 280 + 0.8
				// × 80 = 344, each kept inside 0..width-1 and 0..height-1.
				xcord =  (int)Math.round(lastMarker.x + scaleFactor * (lastMarker.x - prevMarker.x));
				ycord =  (int)Math.round(lastMarker.y + scaleFactor * (lastMarker.y - prevMarker.y)); 
				if(xcord<0){
					xcord=0;
				}
				if(xcord>getSourcePlanarImage().getWidth()-1){
					xcord=getSourcePlanarImage().getWidth()-1;
				}
				if(ycord<0){
					ycord=0;
				}
				if(ycord>getSourcePlanarImage().getHeight()-1){
					ycord=getSourcePlanarImage().getHeight()-1;
				}
			} else {
				//fixed positions along the vertical middle of the image
				xcord = (thisMarkerNumber+1)*getSourcePlanarImage().getWidth()/10; 
				ycord = getSourcePlanarImage().getHeight()/2;
			}
		}
		return new Point(xcord,ycord);
	
	}
	
	public String getDefaultNote() throws ApplicationException{
		return myBundle.getString("default.note");
	}
	
	public String getNoteText(){
		// The default is stored back into noteText, so an empty note cannot persist once the text
		// has been read.
		if (noteText.equals("")){
			noteText = myBundle.getString("default.note");
		}
		return noteText;
	}
	
	/**
	 * Callers that react to the widget itself pass updateParameter false to avoid writing the
	 * value back to it.
	 */
	public void setNoteText(String newNote,boolean updateParameter,boolean isMoving) throws ApplicationException{
		noteText = newNote;
		updateRenderedGraph(isMoving);
		if (updateParameter && noteTextParameter != null){
			noteTextParameter.setValue(noteText,false,false);
		}
	}
	
	/**
	 * Replaces only editPoints, each point converted to original coordinates by the source
	 * operator; localMarkers and originalMarkers keep their values.
	 */
	public void setPoints(List<Point> points,boolean notify,boolean isMoving) throws ApplicationException{
		editPoints.clear();
		int whichPoint=0;
		for(Point sheep : points){
			editPoints.add(getSourceOperator().convertToOriginal(sheep));
		}
		
		updateRenderedGraph(isMoving);
			
	}
	
	
	/**
	 * Draws into the inherited image and needs at least two markers. Local positions are rebuilt
	 * first, so the drawing follows the original coordinates rather than any stale local ones.
	 */
	private void drawGraphics(boolean isMovingFlag,boolean isNotifyAll) throws ApplicationException{
		
		((DebuggerService)Application.getUtilities().getModuleManager().getModule("debugger")).logMessage("CalloutAnnotation", "drawGraphics");
		
		convertOriginalToLocalPoints();
		float scaleFactor = this.getAnnotationChainSourceTreatment().getOutputScale();
		
		//Create Graphics
		Graphics2D g = image.createGraphics();
		int numComp = getSourcePlanarImage().getColorModel().getColorSpace().getNumComponents();
		
		RenderingHints rh = new RenderingHints(null);
        rh.put(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        rh.put(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHints(rh);
		
       
		//Create outline stroke
		float lineWidth = strokeSize;
		if (scaleFactor < 1){
			lineWidth = strokeSize * scaleFactor;
		}
		BasicStroke outlineStroke =  new BasicStroke(lineWidth+2,BasicStroke.CAP_ROUND,BasicStroke.JOIN_ROUND);
		
		//Create main stroke
		BasicStroke mainStroke = new BasicStroke(lineWidth,BasicStroke.CAP_ROUND,BasicStroke.JOIN_ROUND);
		g.setStroke(mainStroke);	
			
				
		Point p1 = localMarkers.get(localMarkers.size()-2);
		Point p2 = localMarkers.get(localMarkers.size()-1);
		double sx = p1.getX(); double sy = p1.getY();
		double ex = p2.getX(); double ey = p2.getY();
		
		//Draw the arrow head
		p1 = localMarkers.get(0);
		p2 = localMarkers.get(1);
		double arrowStartX = p1.getX(); 
		double arrowStartY = p1.getY();
		double arrowEndX = p2.getX();
		double arrowEndY = p2.getY();
		
		
				
		// The head points at marker 0 along the first segment. Its barbs meet the segment at a
		// point 15 percent of the way toward marker 1 and reach out sideways by 3.75 percent of
		// the segment length. With markers at (100,300) and (200,300), the barbs run from
		// (100,300) to (115,303.75) and to (115,296.25). A longer first segment therefore gives a
		// larger head.
		double prop=0.15;
		double hipProp = prop/4.0;
					
		double dx=arrowStartX-arrowEndX;
        double dy=arrowStartY-arrowEndY;
        
        double alax=arrowStartX-prop*dx;
        double alay=arrowStartY-prop*dy;
        
        double c1x=alax+hipProp*dy;
        double c1y=alay-hipProp*dx;
        double c2x=alax-hipProp*dy;
        double c2y=alay+hipProp*dx;    
        
	
		Line2D l = new Line2D.Double(); //reuse line shape
		
		//Draw the arrow head with drop shadow
		g.setColor(Color.DARK_GRAY);
		g.setStroke(outlineStroke);
		l.setLine(arrowStartX,arrowStartY,c1x,c1y);
		g.draw(l);
		l.setLine(arrowStartX,arrowStartY,c2x,c2y);
		g.draw(l);
				
		
		//Draw the arrow tail: drop shadow stroke dark grey
		g.setColor(Color.DARK_GRAY);
		p1=null;p2=null;
		for(int i = 1; i<localMarkers.size();i++){	
			p1 = localMarkers.get(i-1);
			p2 = localMarkers.get(i);
			double xp1 = p1.getX(); 
			double yp1 = p1.getY();
			double xp2 = p2.getX();
			double yp2 = p2.getY();
			g.setStroke(outlineStroke);
			l.setLine(xp1,yp1,xp2,yp2);
			g.draw(l);
		}
		
		//line stroke light grey
		g.setColor(Color.LIGHT_GRAY);
		p1=null;p2=null;
		for(int i = 1; i<localMarkers.size();i++){	
			p1 = localMarkers.get(i-1);
			p2 = localMarkers.get(i);
			double xp1 = p1.getX(); 
			double yp1 = p1.getY();
			double xp2 = p2.getX();
			double yp2 = p2.getY();
			g.setStroke(mainStroke);
			l.setLine(xp1,yp1,xp2,yp2);
			g.draw(l);
		}
		
			
		//Draw the arrow head line stroke
		g.setStroke(mainStroke);
		l.setLine(arrowStartX,arrowStartY,c1x,c1y);
		g.draw(l);
		l.setLine(arrowStartX,arrowStartY,c2x,c2y);
		g.draw(l);
		
		// The font scales the same way as the stroke; size 32 at scale 0.5 becomes 16.
		int localFontSize=fontSize;
		if (scaleFactor < 1){
			localFontSize = Math.round(fontSize * scaleFactor);
		}
		Font adjustedFont = new Font(getFont().getFontName(), Font.BOLD, localFontSize+2);
		g.setFont(new Font(getFont().getFontName(), Font.BOLD, localFontSize));
		FontMetrics fontMetrics=g.getFontMetrics();
		
		Point localStartPoint = localMarkers.get(localMarkers.size()-2);
		Point localEndPoint = localMarkers.get(localMarkers.size()-1);
		double startPointX=localStartPoint.getX();
		double startPointY=localStartPoint.getY(); 	
		double endPointX=localEndPoint.getX();
		double endPointY=localEndPoint.getY();
	
		int stringWidth=fontMetrics.stringWidth(noteText);
		int stringHeight=fontMetrics.getAscent();
		double sourceWidth=(double)getSourcePlanarImage().getWidth();
		double sourceHeight=(double)getSourcePlanarImage().getHeight();
		
		// The label starts 5 pixels beyond the last marker, in the direction of the last segment.
		// When that segment points left or straight up or down (slopeX ≤ 0), the label is moved
		// left by its own width so that its right end sits at the marker. The y value is the text
		// baseline.
		double slopeY = (endPointY-startPointY);            //"Rise"
		double slopeX = (endPointX-startPointX);    //"Run"
		double magnitude=Math.sqrt((slopeX*slopeX)+(slopeY*slopeY));    //Magnitude: used for normalizing vector/slope
		double normalSlopeX = slopeX/magnitude;  //normalizes the vector
		double normalSlopeY = slopeY/magnitude;
		double spaceAroundLabel = 5;		//number of pixels around label
		double normalSlopeX_scaled = spaceAroundLabel*normalSlopeX;  //multiply each value by the value for spaceAroundLabel
		double normalSlopeY_scaled = spaceAroundLabel*normalSlopeY;
		
		double startDrawX = (endPointX+normalSlopeX_scaled);
		double startDrawY = (endPointY+normalSlopeY_scaled);
		
		double strWidth = stringWidth;
		double strHeight = stringHeight;
		if(slopeX<=0){	
			startDrawX-=strWidth;  	//subtract length of string so it will fit
		}
		
		// Four dark copies offset diagonally by one pixel form an outline, and the coloured text
		// is then drawn on top.
		g.setColor(Color.DARK_GRAY);
		g.drawString(noteText, 1+Math.round(startDrawX), 1+Math.round(startDrawY));
		g.drawString(noteText, -1+Math.round(startDrawX), -1+Math.round(startDrawY));
		g.drawString(noteText, 1+Math.round(startDrawX), -1+Math.round(startDrawY));
		g.drawString(noteText, -1+Math.round(startDrawX), 1+Math.round(startDrawY));
		
		g.setColor(fontColor);
		g.drawString(noteText, Math.round(startDrawX), Math.round(startDrawY));
		// Releases the graphics context created above, once every line and label has been drawn.
		g.dispose();
		
		
		
		// Every call in this class passes false, so drawing alone never notifies; the setters
		// notify through updateRenderedGraph or updateEditPoints instead.
		if (isNotifyAll){
			processOperatorDataChanged(isMovingFlag);
		}

	}
	
	/**
	 * A null opEnable means the GUI is not built yet, so the change is neither marked nor sent on.
	 */
	private void updateRenderedGraph(boolean isMoving) throws ApplicationException{
		//assumes that the points have been already converted.
		
		if (opEnable == null){
			//--gui not initialized yet
			return;
		}
		
		//show rendered graph
		setChanged(true);
		processOperatorDataChanged(isMoving);
		
		
	}

	/**
	 * Returns the marker in edit coordinates: when editModeScale is below 1, the local position is
	 * mapped back through the chain source treatment; otherwise a copy is returned.
	 */
	public Point getEditPoint(int index) throws ApplicationException {
		if (editPoints == null){
			throw new ApplicationException("Error 158: No edit points have been defined for operator "+getLocalizedLabel());
		}
		convertOriginalToLocalPoints();
		Point p = null;
		if (editModeScale < 1){
			Treatment t = this.getAnnotationChainSourceTreatment();
			p = t.convertToInput(localMarkers.get(index));
		}
		else {
			p = new Point(localMarkers.get(index));
		}
		return p;
		
	}


	/**
	 * Each drag event writes the new position straight into editPoints, while localMarkers stays
	 * unchanged until release. On release, SetEditPointCommand propagates the move, and the
	 * position saved at the first event becomes its undo value.
	 */
	public void setEditPoint(int index, Point p,boolean stateChanging) throws ApplicationException {
		if (startDataChange){
			startPoint = new Point(editPoints.get(index));
		}
		editPoints.set(index,new Point(p));
		editPointIndex = index;
		if (!stateChanging){
			myInvoker.invoke(new SetEditPointCommand());
			startDataChange = true;
		}
		else if (startDataChange){
			startDataChange = false;
		}
	}
	
	/**
	 * Iterates over editPoints, so localMarkers must be at least as long. Edit coordinates become
	 * local ones (mapped forward when editModeScale is below 1), local ones then become original
	 * ones, and finally the change is marked and sent on.
	 */
	private void updateEditPoints(boolean isMoving) throws ApplicationException{
		for (int i = 0;i<editPoints.size();i++){
			if (editModeScale < 1){
				Treatment t = this.getAnnotationChainSourceTreatment();
				
				localMarkers.set(i,t.convertToOutput(editPoints.get(i)));
			}
			else {
				localMarkers.set(i,new Point(editPoints.get(i)));
			}
		}
		convertLocalToOriginalPoints();
		setChanged(true);
		processOperatorDataChanged(isMoving);
	}
	
	@Override
	public String getEditPointLocalizedLabel(int index) throws ApplicationException {
		// Markers are labelled from 1, so index 0 shows as "1".
		return (""+(index+1));
	}


	/**
	 * The enable call can throw ApplicationException, which this override cannot pass on, so a
	 * failure requests application shutdown instead.
	 */
	public void setEditMode(boolean mode) {
		super.setEditMode(mode);
		try {
			setGuiEnabled(isGuiEnabled());
		} catch (ApplicationException ex) {
			Application.getUtilities().requestApplicationShutdown(ex);
		}
		
	}
	
	/**
	 * By the time execute runs, setEditPoint has already moved the point, so execute only stores
	 * the index and the pre-drag position and then propagates. Undo and redo swap the stored
	 * position with the current one at that index.
	 */
	private class SetEditPointCommand implements Command{

		Point old;
		int index;
		
		public void execute() throws ApplicationException {
			index = editPointIndex;
			old = new Point(startPoint);
			updateEditPoints(false);
		}

		public boolean canUndo() {
			return true;
		}

		public void undo() throws ApplicationException {
			Point tmp = new Point(old);
			old =  new Point(editPoints.get(index));
			editPoints.set(index,tmp);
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
	 * Converts the local points to original image coordinates
	 * @throws ApplicationException
	 */
	private void convertLocalToOriginalPoints() throws ApplicationException{
		// Uses set at each local index, so originalMarkers must be at least as long as
		// localMarkers; this is why placeholders are added and syncOriginalMarkerCount exists.
		for(int i = 0; i < localMarkers.size(); i++){
			originalMarkers.set(i,getSourceOperator().convertToOriginal(localMarkers.get(i)));
		}		
	}
	
	/**
	 * Converts the original points to local coordinates (scaled to the current image)
	 * @throws ApplicationException
	 */
	private void convertOriginalToLocalPoints() throws ApplicationException{
		// Reads originalMarkers at every local index, with the same length requirement as the
		// conversion above.
		for(int i = 0; i < localMarkers.size(); i++){
			localMarkers.set(i,getSourceOperator().convertFromOriginal(originalMarkers.get(i)));
		}		
	}
	
	/**
	 * Pads or trims originalMarkers to the length of localMarkers
	 */
	private void syncOriginalMarkerCount(){
		// The (0,0) entries are placeholders that updateEditPoints overwrites. With 4 local and 3
		// original markers, one placeholder is appended; with 2 local and 3 original markers, the
		// last original is removed.
		while (originalMarkers.size() < localMarkers.size()){
			originalMarkers.add(new Point(0,0));
		}
		while (originalMarkers.size() > localMarkers.size()){
			originalMarkers.remove(originalMarkers.size()-1);
		}
	}
	
	
	public boolean connectEditPointsWithLine(){
		return true;
	}
	
	public Font getFont() {
		// Recreates the font after deserialization, since the field is transient.
		if (font == null){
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

	/**
	 * Snapshots editPoints and localMarkers before removing the last marker; redo runs execute
	 * again, which takes a fresh snapshot.
	 */
	private class RemoveEditPointCommand implements Command{

		ArrayList<Point> old = null; //List of points
		ArrayList<Point> oldLocal = null; //List of points
		int index;
		
		public void execute() throws ApplicationException {
			old = new ArrayList<Point>(editPoints);
			oldLocal = new ArrayList<Point>(localMarkers);
			addRemoveMarker(false);
			updateEditPoints(false);
		}

		public boolean canUndo() {
			return true;
		}

		public void undo() throws ApplicationException {
			ArrayList<Point> old2 = new ArrayList<Point>(old);
			ArrayList<Point> oldLocal2 = new ArrayList<Point>(oldLocal);
			old = new ArrayList<Point>(editPoints);
			editPoints = old2;
			localMarkers = oldLocal2;
			// The restored list is one longer than originalMarkers after the removal, so padding
			// must come before updateEditPoints converts the markers.
			syncOriginalMarkerCount();
			updateEditPoints(false);
		}

		public boolean canRedo() {
			return true;
		}

		public void redo() throws ApplicationException {
			execute();
		}
		
		public String getName() {
			return myBundle.getString("remove.point.command.name");
		}

	}
	
	
	/**
	 * Same snapshot scheme as RemoveEditPointCommand, except that undo restores the shorter lists
	 * without resizing originalMarkers.
	 */
	private class AddEditPointCommand implements Command{

		ArrayList<Point> old = null; //List of points
		ArrayList<Point> oldLocal = null; //List of points
		
		public void execute() throws ApplicationException {
			old = new ArrayList<Point>(editPoints);
			oldLocal = new ArrayList<Point>(localMarkers);
			addRemoveMarker(true);
			updateEditPoints(false);
		}

		public boolean canUndo() {
			return true;
		}

		public void undo() throws ApplicationException {
			ArrayList<Point> old2 = new ArrayList<Point>(old);
			ArrayList<Point> oldLocal2 = new ArrayList<Point>(oldLocal);
			old = new ArrayList<Point>(editPoints);
			editPoints = old2;
			localMarkers = oldLocal2;
			updateEditPoints(false);
		}

		public boolean canRedo() {
			return true;
		}

		public void redo() throws ApplicationException {
			execute();
		}

		public String getName() {
			return myBundle.getString("add.point.command.name");
		}

	}
	
	/**
	 * Re-propagates the edit points and notifies, so the label is redrawn at the new size; the
	 * drop-down is updated only when the change did not come from it.
	 */
	public void setFontSize(int fontSize,boolean updateParameter,boolean isMoving) throws ApplicationException {
		this.fontSize = fontSize;
		updateEditPoints(isMoving);
		if (updateParameter && fontSizeParameter != null){
			fontSizeParameter.setValue(Integer.toString(fontSize),false,false);
		}
		
	}
	
	public float getStrokeSize() {
		return strokeSize;
	}

	
	
	/**
	 * Pushes the value back to the slider only when updateParameter is true, so a change made with
	 * the slider is not written back to it.
	 */
	public void setStrokeSize(float strokeSize,boolean updateParameter,boolean isMoving) throws ApplicationException {
		this.strokeSize = strokeSize;
		updateRenderedGraph(isMoving);
		if (updateParameter && strokeSizeParameter != null){
			strokeSizeParameter.setValue(strokeSize,false,false);
		}
	}
	
	public Color getFontColor() {
		return fontColor;
	}

	public void setFontColor(Color fontColor,boolean updateParameter,boolean isMoving) throws ApplicationException {
		// Stores a deep copy, so later changes to the caller's Color object do not reach this
		// annotation.
		this.fontColor = (Color)DeepCopyMaker.makeDeepCopy(fontColor);
		updateRenderedGraph(isMoving);
		
	}
	
	/**
	 * The font colour is reset to yellow, not copied. The marker lists are copied, so each
	 * operator has its own list objects.
	 */
	public void copySettings(Operator sourceOp) throws ApplicationException{
		// The copied lists still hold the source's Point objects, and the same points are appended
		// to editPoints without clearing it first, so moving a point in place affects both
		// operators. The font object is shared, not copied.
		super.copySettings(sourceOp);
		if (sourceOp instanceof CalloutAnnotation){
			noteText = ((CalloutAnnotation)sourceOp).noteText;
			fontColor = Color.YELLOW;
			fontSize = ((CalloutAnnotation)sourceOp).fontSize;
			strokeSize = ((CalloutAnnotation)sourceOp).strokeSize;
			font = ((CalloutAnnotation)sourceOp).font;
			localMarkers = new ArrayList<Point>(((CalloutAnnotation)sourceOp).localMarkers);
			originalMarkers = new ArrayList<Point>(((CalloutAnnotation)sourceOp).originalMarkers);
			for (Point p : localMarkers){
				editPoints.add(p);
			}

		}
	}
	
	public void initData(String text,Color fontColor, int fontSize, float strokeSize){
		// Sets the fields directly, with no redraw, no notification and no widget update, and it
		// keeps the given Color object instead of a copy.
		noteText = text;
		this.fontColor = fontColor;
		this.fontSize = fontSize;
		this.strokeSize = strokeSize;
	}
	

}
