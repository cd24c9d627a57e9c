/*
 * Draws a polyline annotation through a list of marker points onto the annotation image, with a
 * stroke-size slider and add/remove marker buttons, and sends each user edit through myInvoker as
 * an undoable command. Each marker is held in three parallel lists: localMarkers in the output
 * scale of the source operator, originalMarkers converted back through getSourceOperator(), and
 * editPoints for display, which are in the chain treatment's input scale when that scale is below
 * one. Edits flow from editPoints through updateEditPoints into localMarkers, then
 * originalMarkers, then processOperatorDataChanged. Drawing runs the other way, rebuilding
 * localMarkers from originalMarkers. The three lists are read by the same index, so they must stay
 * the same length.
 */
package com.renreria.lisa.modules.image.treatments.basic;

import com.renreria.lisa.core.Application;
import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.modules.gui.parameter.GuiParameterChangeListener;
import com.renreria.lisa.modules.gui.parameter.GuiParameterData;
import com.renreria.lisa.modules.gui.parameter.GuiParameterService;
import com.renreria.lisa.modules.gui.parameter.GuiParameterSet;
import com.renreria.lisa.modules.gui.parameter.GuiParameterSlider;
import com.renreria.lisa.modules.image.Annotation;
import com.renreria.lisa.modules.image.Operator;
import com.renreria.lisa.modules.image.Treatment;
import com.renreria.lisa.modules.invoker.Command;
import com.renreria.lisa.utils.DeepCopyMaker;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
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

public class LineAnnotation extends Annotation implements Serializable {
    /**
     * Number of markers created for a new line, and the floor below which addRemoveMarker will not
     * remove markers.
     */
    public final int DEFAULT_NUM_MARKERS = 2;
    /**
     * The GUI controls stay null until getAuxiliaryPanel builds them, which is why setGuiEnabled
     * checks each one.
     */
    transient private GuiParameterSlider strokeSizeParameter = null; 
    transient private JButton addButton = null;
    transient private JButton removeButton = null; 
    
    //save the markers data
    private List<Point> localMarkers = new ArrayList<>();
    /**
     * Parallel to localMarkers. The drawing and edit-point code rebuild local positions from
     * these, so these are the stored positions.
     */
    private List<Point> originalMarkers = new ArrayList<>();
    
    /**
     * Position of the moved edit point before its gesture began. SetEditPointCommand uses it as
     * the undo target.
     */
    transient private Point startPoint = null;
    /**
     * True when the next change event starts a new gesture. The slider listener and setEditPoint
     * both clear it during a drag and set it again when a change is committed.
     */
    transient private boolean startDataChange = true;        
    /**
     * Index of the edit point last moved by setEditPoint. The remove button and
     * RemoveEditPointCommand act on this index.
     */
    transient private int editPointIndex = 0;
    
    //save the style data
    private float strokeSize = 1.0f;
    /**
     * Stroke size captured by the slider listener at the first event of a gesture.
     */
    transient private float strokeSizeStart = 0.0f;
    private Color strokeColor = Color.YELLOW;
    
    public LineAnnotation () {
        super();
        // editPoints is inherited. It is created here so the marker methods can add to it before
        // initAnnotation runs.
        editPoints = new ArrayList<>();
    }
    
    //-------------------------------------------------------------------------------------
    //Initialization and processing code
    //-------------------------------------------------------------------------------------        
    
    @Override
    protected void initAnnotation() throws ApplicationException {   
        // Default markers are only created when none exist, so markers restored from
        // serialization, initData or copySettings are kept.
        if (localMarkers.size() == 0) {
            for(int i = 0; i < DEFAULT_NUM_MARKERS; i++) {
                addRemoveMarker(true);
            }
        } 
        
        // Fills originalMarkers from the local positions before drawGraphics, which converts
        // original positions back to local ones.
        convertLocalToOriginalPoints();
        
        // Draws the line without sending a data-changed notification.
        drawGraphics(false, false);
    }
        
    @Override
    protected void processSourceSwitch() throws ApplicationException {
        // The image is redrawn only while the annotation is enabled; a disabled annotation leaves
        // the image untouched.
        if(enabled) drawGraphics(false, false);
    }
    
    @Override
    protected void processSourceChange() throws ApplicationException {
        if(enabled) drawGraphics(false, false);
    }   
    
    @Override
    protected void processEnableChange() throws ApplicationException {       
        if(enabled) {
            drawGraphics(false, false);         
        }         
    }
    
    protected void processDefault() throws ApplicationException {
        if(enabled) {
            drawGraphics(false, false);
        }   
    }
    
    //-------------------------------------------------------------------------------------
    //Label and tooltip
    //------------------------------------------------------------------------------------- 
    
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
        return "pencil_48.png";
    }
    
    //-------------------------------------------------------------------------------------
    //Gui Parameters
    //------------------------------------------------------------------------------------- 
    
    @Override
    public GuiParameterSet getGuiParameterSet() throws ApplicationException {
        
        // The parameter module is looked up by the name "parameters" and cast to the service type.
        GuiParameterService moduleParams = (GuiParameterService)Application.getUtilities().getModuleManager().getModule("parameters");
        
        GuiParameterSet parameterSet = (GuiParameterSet) moduleParams.GUIParameterFactory("GuiParameterSet", 
                myBundle.getString("control.set.label"), 
                myBundle.getString("control.set.tooltip"), 
                0, 
                true); 
        
        // Applies the current enable state to any controls that have already been built.
        setGuiEnabled(isGuiEnabled());
        
        return parameterSet;
    }    
    
    /**
     * Does nothing while locked. With redraw set, the reset runs inside an undoable ResetCommand,
     * whose execute calls back here with redraw false to do the actual work.
     */
    public void resetToDefault(boolean redraw) throws ApplicationException {
        if(!isLocked()) {
            if (redraw) {
                 myInvoker.invoke(new ResetCommand());                
            }
            else {
                //clear the old markers - local and edit points
                localMarkers.clear();
                // All three lists are cleared together so that addRemoveMarker's index, taken from
                // localMarkers.size(), lines up with editPoints and originalMarkers.
                editPoints.clear();
                originalMarkers.clear();
                //add two markers
                if (localMarkers.size() == 0) {
                    // The lists were just cleared, so two default markers are always rebuilt here.
                    for(int i = 0; i < DEFAULT_NUM_MARKERS; i++) {
                        addRemoveMarker(true);
                    }
                } 
            }
        }
    }  
    
    protected void setGuiEnabled(boolean enable) throws ApplicationException {
        if(strokeSizeParameter != null) strokeSizeParameter.setEnabled(enable);
        if(addButton != null) addButton.setEnabled(enable);
        if(removeButton != null) removeButton.setEnabled(enable);
    }
    
    //-------------------------------------------------------------------------------------
    //Contol Panel
    //------------------------------------------------------------------------------------- 
    
    public JPanel getAuxiliaryPanel() throws ApplicationException {        
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
             
        panel.setBackground(Color.GRAY);
       
        GuiParameterService moduleParams = (GuiParameterService)Application.getUtilities().getModuleManager().getModule("parameters");
        
        GuiParameterSet parameterSet = (GuiParameterSet) moduleParams.GUIParameterFactory("GuiParameterSet", 
                myBundle.getString("control.set.label"), 
                myBundle.getString("control.set.tooltip"), 
                0, 
                true); 
                
        strokeSizeParameter = (GuiParameterSlider) moduleParams.GUIParameterFactory("GuiParameterSlider", 
                myBundle.getString("control.stroke.size.label"), 
                myBundle.getString("control.stroke.size.tooltip"), 
                -1, 
                false);
            
        strokeSizeParameter.setLabelType(GuiParameterSlider.AUTOMATIC_LABELS);
        strokeSizeParameter.setValueDisplayFormat("%.1f");
        // The slider covers 1.0 to 50.0 in steps of 0.1 and starts at the current strokeSize.
        strokeSizeParameter.setMinValue(1.0f);
        strokeSizeParameter.setMaxValue(50.0f);
        strokeSizeParameter.setIncrement(0.1f);
        strokeSizeParameter.setTickCount(5);
        strokeSizeParameter.setLabelCount(5);
        strokeSizeParameter.setInitialValue(strokeSize);   
     
        strokeSizeParameter.addGUIParameterChangeListener(new GuiParameterChangeListener() { 
            @Override 
            public void dataChanged(GuiParameterData sourceGuiParameterInterface, boolean adjusting) throws ApplicationException { 

                // Records the size that was in place before a slider drag begins.
                if(startDataChange) strokeSizeStart = getStrokeSize();

                // Only the final, non-adjusting event issues a command, so a whole drag becomes
                // one undo step.
                if(!adjusting) { 
                    startDataChange = true;

                    //Changing the data field based upon the external value passed in 
                    myInvoker.invoke(new Command() { 
                        float old; 

                        public void execute() throws ApplicationException { 

                            old = getStrokeSize();
                            // The false redraw flag reaches processOperatorDataChanged as
                            // setSettings. updateRenderedGraph still calls it whenever opEnable is
                            // set.
                            setStrokeSize(strokeSizeParameter.getValue().floatValue(), false, false); //do not change parameter, do not redraw
                        } 

                        public boolean canUndo() {return(true);} 

                        // Undo swaps the stored and current sizes, so calling it again restores
                        // the later value. For example, with old 1.0 and current 4.0, undo sets
                        // 1.0 and stores 4.0, and the next redo sets 4.0 again. This is why redo
                        // just calls undo.
                        public void undo() throws ApplicationException { 
                            float x; 
                            x = old; 
                            old = getStrokeSize(); 
                            //set the parameter, do not redraw
                            setStrokeSize(x, true, false); 
                        } 

                        public boolean canRedo() {return(true);} 

                        public void redo() throws ApplicationException { 
                            undo();
                        } 

                        @Override
                        public String getName() {
                            return myBundle.getString("stroke.size.command.label");
                        }
                    }); 
                } else { 
                    if(startDataChange) startDataChange = false;
                } 
            } 
        });
        
        parameterSet.add(strokeSizeParameter);
        
        JPanel tableJPanel = parameterSet.getJPanel(); 

        // The parameter table is fixed at 250 by 250 pixels inside the vertical box layout.
        tableJPanel.setMinimumSize(new Dimension(250, 250));      
        tableJPanel.setPreferredSize(new Dimension(250, 250));      

        tableJPanel.setAlignmentX(Component.CENTER_ALIGNMENT);
        
        panel.add(tableJPanel);  
        
        setGuiEnabled(isGuiEnabled());
        
        addButton = new JButton();
        addButton.setText("Add Marker");      
        addButton.setAlignmentX(Component.CENTER_ALIGNMENT);
        addButton.setMaximumSize(new Dimension(500, 50));
        addButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Adding a marker goes through the invoker so it can be undone.
                myInvoker.invoke(new AddEditPointCommand());
            }
        });
        panel.add(addButton);
        
        removeButton = new JButton();
        removeButton.setText("Remove Marker");      
        removeButton.setAlignmentX(Component.CENTER_ALIGNMENT);
        removeButton.setMaximumSize(new Dimension(500, 50));
        removeButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Removal is allowed only while more than two points remain and the selected index
                // is inside the list, so the line always keeps at least two points.
                if(editPoints.size() > 2 && editPointIndex >= 0 && editPointIndex < editPoints.size()) {
                    myInvoker.invoke(new RemoveEditPointCommand());
                }
            }
        });
        panel.add(removeButton);
        
        return panel; 
    }
    
    //-------------------------------------------------------------------------------------
    //code to add/remove markers
    //-------------------------------------------------------------------------------------       
    
    private void addRemoveMarker(final boolean add) throws ApplicationException {
        // The current count is the index of a newly appended marker. Removal always takes the last
        // marker.
        int index = localMarkers.size();
        
        if(add) {
            //local markers
            localMarkers.add(getDefaultStartPoint(index));
            
            //original markers
            originalMarkers.add(new Point(0,0));
            // originalMarkers gets a (0,0) placeholder first because the conversion sets entries
            // by index; this call then fills the new slot from its local position.
            convertLocalToOriginalPoints();
            
            //edit points is used for display
            Treatment chainTreatment = getAnnotationChainSourceTreatment();
            // When the chain treatment outputs at less than full scale, the displayed edit point
            // is converted to that treatment's input scale. Otherwise it is a copy of the local
            // point.
            if(chainTreatment.getOutputScale() < 1.0f) {
                editPoints.add(chainTreatment.convertToInput(localMarkers.get(index)));
            }
            else {
                editPoints.add(new Point(localMarkers.get(index)));
            }
        }
        else if(index > DEFAULT_NUM_MARKERS) { //remove
            localMarkers.remove(index-1);
            originalMarkers.remove(index-1);
            editPoints.remove(index-1);
        }
    }        
    
    /**
     * Returns (0,0) when there is no source image. For a 1000 by 600 image, index 0 gives
     * (100,300) and index 1 gives (200,300). Index 2 then extends the last segment by 0.8 of its
     * length: 200 + 0.8*(200-100) gives (280,300). The result is clamped to 0..width-1 and
     * 0..height-1.
     */
    public Point getDefaultStartPoint(int index) throws ApplicationException {

        int xpos = 0;
        int ypos = 0;

        if(getSourcePlanarImage() != null) {
            if(index >= 2) {
                //extend the line through the last two markers, clamped to the image bounds
                double side = 0.8;
                
                Point p0, p1;
                // Requires at least index markers in localMarkers, which holds when markers are
                // appended in order.
                p0 = localMarkers.get(index-1);
                p1 = localMarkers.get(index-2);
                
                xpos = (int) Math.round(p0.x + side*(p0.x - p1.x)); 
                ypos = (int) Math.round(p0.y + side*(p0.y - p1.y)); 

                if(xpos < 0) xpos = 0;
                if(xpos > getSourcePlanarImage().getWidth()-1) xpos = getSourcePlanarImage().getWidth()-1;

                if(ypos < 0) ypos = 0;
                if(ypos > getSourcePlanarImage().getHeight()-1) ypos = getSourcePlanarImage().getHeight()-1;
            }
            else { 
                //place the first markers on the middle row, spaced by a tenth of the width
                xpos = (index+1)*getSourcePlanarImage().getWidth()/10;
                ypos = getSourcePlanarImage().getHeight()/2;
            }

        }             

        return new Point(xpos, ypos);
    } 
    
    //-------------------------------------------------------------------------------------
    //Graphic markers are based upon an arraylist of points 
    //-------------------------------------------------------------------------------------
 
    public void setPoints(List<Point> points, boolean setDefaults, boolean redraw) throws ApplicationException {
        
        // Replaces editPoints with copies of the given points and leaves localMarkers unchanged.
        // The redraw flag is passed on to updateRenderedGraph as setSettings.
        editPoints.clear();
        int i = 0;
        for(Point p : points) {
            editPoints.add(new Point(p));
        }    
        
        updateRenderedGraph(redraw);
    }       
    
    
    private void drawGraphics(boolean redraw, boolean setSettings) throws ApplicationException {
        
        //marker points are saved in original scale
        //so convert to local points, if needed
        convertOriginalToLocalPoints();
        
        // Scale of the treatment feeding this annotation, used below to thin the stroke.
        float chainTreatmentScale = getAnnotationChainSourceTreatment().getOutputScale();
          
        // Draws straight onto the annotation's image field.
        Graphics2D g2 = image.createGraphics();
        
        getSourcePlanarImage().getColorModel().getColorSpace().getNumComponents();

        /*
         prepare rendering hints for antialising.
         */       
        RenderingHints renderHints = new RenderingHints(null);

        renderHints.put(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        renderHints.put(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        //Set down local rendering options
        g2.setRenderingHints(renderHints);              
        
        float strokeThickness = strokeSize;
        // Strokes shrink with the chain scale so the line keeps its look relative to the image.
        // For example, size 10 at scale 0.5 draws 5 pixels wide with a 7 pixel outline.
        if(chainTreatmentScale < 1.0f) {
            strokeThickness *= chainTreatmentScale;
        }
        
        // The outline is 2 units wider, which leaves a dark edge of about 1 unit on each side of
        // the light line.
        BasicStroke strokeEdgeEffect = new BasicStroke(strokeThickness + 2, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
        BasicStroke strokeSetting = new BasicStroke(strokeThickness, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);

        g2.setStroke(strokeSetting);

        double x, y, x0, y0, x1, y1;
    	x =0.0; y=0.0; x0=0.0; y0=0.0; x1=0.0; y1=0.0;
    	final Line2D.Double line = new Line2D.Double();
        
        //dark outline first, then the lighter line on top
        g2.setColor(Color.DARK_GRAY);
        // The loop count comes from editPoints while the coordinates come from localMarkers, so
        // both lists must be the same length. n points give n-1 segments, and a single point draws
        // nothing.
        for(int i=1; i<editPoints.size(); i++) {
            Point p0 = localMarkers.get(i-1);
            Point p1 = localMarkers.get(i);

            x0 = p0.getX(); y0 = p0.getY();
            x1 = p1.getX(); y1 = p1.getY();
            g2.setStroke(strokeEdgeEffect);
            line.setLine(x0, y0, x1, y1);        
            g2.draw(line);
        } 
        
        // A second pass draws every light segment over all the outlines, so the dark edges of
        // later segments do not cover the joints.
        g2.setColor(Color.LIGHT_GRAY);
        for(int i=1; i<editPoints.size(); i++) {
            Point p0 = localMarkers.get(i-1);
            Point p1 = localMarkers.get(i);

            x0 = p0.getX(); y0 = p0.getY();
            x1 = p1.getX(); y1 = p1.getY();
            g2.setStroke(strokeSetting);
            line.setLine(x0, y0, x1, y1);        
            g2.draw(line);
        }  
        
        // The change notification is sent only when redraw is set; each call in this class passes
        // false.
        if (redraw) processOperatorDataChanged(setSettings);         
    } 
    
    private void updateRenderedGraph(boolean setSettings) throws ApplicationException {    
        
        // Returns early while opEnable is not set. Otherwise it marks the operator changed and
        // notifies with the given setSettings flag.
        if(opEnable == null) return;
        
        setChanged(true);
        processOperatorDataChanged(setSettings);  
    }   

    //-------------------------------------------------------------------------------------
    //EditPoints
    //-------------------------------------------------------------------------------------

    public Point getEditPoint(int index) throws ApplicationException {
        // Only a null list is rejected; the index itself is not checked before it is read from
        // localMarkers.
        if(editPoints == null ) {
            throw new ApplicationException("Error 163: No edit points have been defined for operator "+ getLocalizedLabel() );
        }    
 
        //localmarkers are in the output scale of the source treatment
        //originalmarkers save the locations before getSourceOperator() is applied
        convertOriginalToLocalPoints();
        
        Point p;
        // When the edit mode scale is below one, the point is returned in the chain treatment's
        // input scale, matching how addRemoveMarker builds editPoints.
        if(editModeScale < 1.0f) {
            Treatment chainTreatment = getAnnotationChainSourceTreatment();
            p = chainTreatment.convertToInput(localMarkers.get(index));
        }
        else {
            p = new Point(localMarkers.get(index));
        }
        
        return p;
    }
     
    /**
     * With setDefaults true the call is an intermediate drag update: it only moves the displayed
     * point. With false it commits the move as one SetEditPointCommand.
     */
    public void setEditPoint(int index, Point p, boolean setDefaults) throws ApplicationException { 
        
        // The position from before the first event of a drag is kept as the undo target for
        // SetEditPointCommand.
        if(startDataChange || startPoint == null) startPoint = new Point(editPoints.get(index));
        
        // A copy is stored so that later changes to the caller's Point do not move the marker.
        editPoints.set(index, new Point(p));
        editPointIndex = index;

        // Only the committing call updates localMarkers and originalMarkers, through the command's
        // updateEditPoints.
        if(!setDefaults) {
            //Making this update a separate command allows us to use the undo should the user misplace the start point
            myInvoker.invoke(new SetEditPointCommand()); 
            
            // Re-arms startPoint capture for the next gesture.
            startDataChange = true;  
        }
        else {
            // Marks a gesture as in progress, so later drag updates keep the first start point.
            if(startDataChange) startDataChange = false;           
        }   
    }  
    
    /**
     * Copies editPoints into localMarkers by index, converts them to original coordinates, marks
     * the operator changed and notifies. localMarkers must be at least as long as editPoints for
     * the set calls to succeed.
     */
    private void updateEditPoints(boolean setDefaults) throws ApplicationException {
        
        //update the local markers from the edit data, which is in the input scale of the chain treatment when the edit mode scale is <1
        for(int i=0; i<editPoints.size(); i++) {
            if(editModeScale < 1.0f) {               
                Treatment chainTreatment = getAnnotationChainSourceTreatment();                
                // Edit points are in the chain treatment's input scale here, so they are converted
                // to its output scale.
                localMarkers.set(i, chainTreatment.convertToOutput(editPoints.get(i)));        
            }
            else {
                localMarkers.set(i, new Point(editPoints.get(i)));
            } 
        } 
        
        convertLocalToOriginalPoints();
            
        setChanged(true);
        //now update and redraw markers
        processOperatorDataChanged(setDefaults);
    }
    
    public String getEditPointLocalizedLabel(int index) throws ApplicationException {     
        // Labels are one-based: index 0 is shown as "1".
        return ""+(index+1);
    }
    
    /**
     * After the mode changes, control enablement is refreshed. Because setEditMode cannot throw, a
     * failure requests an application shutdown instead.
     */
    public void setEditMode(boolean editMode) {
        super.setEditMode(editMode);
        
        try {
            setGuiEnabled(isGuiEnabled());
        }
        catch(ApplicationException g) {
            Application.getUtilities().requestApplicationShutdown(g);
        }
    }
    
    /**
     * Entries are set by index, so originalMarkers must already be at least as long as
     * localMarkers.
     */
    private void convertLocalToOriginalPoints() throws ApplicationException {
        for(int i = 0; i < localMarkers.size(); i++) {
            originalMarkers.set(i, getSourceOperator().convertToOriginal(localMarkers.get(i)));
        }
    }
    
    /**
     * Local positions are rebuilt from the original ones, so the markers follow any change in the
     * source operator's mapping.
     */
    private void convertOriginalToLocalPoints() throws ApplicationException {
        for(int i = 0; i < localMarkers.size(); i++) {
            localMarkers.set(i, getSourceOperator().convertFromOriginal(originalMarkers.get(i)));
        }
    }
    
    //-------------------------------------------------------------------------------------
    //accessors
    //-------------------------------------------------------------------------------------
    
    public float getStrokeSize() {
        return strokeSize;
    }

    /**
     * Stores the size and notifies first. The slider is moved afterwards, only when asked and only
     * once it has been built.
     */
    public void setStrokeSize(float strokeSize, boolean setParameter, boolean redraw) throws ApplicationException {
        this.strokeSize = strokeSize;
        
        updateRenderedGraph(redraw);
                   
        if (setParameter && strokeSizeParameter != null) strokeSizeParameter.setValue(strokeSize, false, false);
    }

    public Color getStrokeColor() {
        return strokeColor;
    }

    public void setStrokeColor(Color strokeColor, boolean setParameter, boolean redraw) throws ApplicationException {
        // Stores the result of DeepCopyMaker.makeDeepCopy rather than the caller's reference.
        this.strokeColor = (Color) DeepCopyMaker.makeDeepCopy(strokeColor);    
        
        updateRenderedGraph(redraw);          
    }    
    
    /**
     * Always reports that the edit points are joined by a line.
     */
    public boolean connectEditPointsWithLine() {
        return true;
    }

    @Override
    public void copySettings(Operator source) throws ApplicationException {
        // Only a LineAnnotation source gives its markers and stroke size. Any other source gets
        // only the base settings.
        super.copySettings(source);

        //cast the source operator
        if (source instanceof LineAnnotation) {

            // The stroke colour is set to yellow whatever the source colour is.
            strokeColor = Color.YELLOW;
            strokeSize = ((LineAnnotation) source).strokeSize;
            //set the local markers
            localMarkers = new ArrayList<>();
            for (Point p : ((LineAnnotation) source).localMarkers) localMarkers.add(new Point(p));
            originalMarkers = new ArrayList<>();
            for (Point p : ((LineAnnotation) source).originalMarkers) originalMarkers.add(new Point(p));
            //set the edit markers
            for (Point p : localMarkers) {
                // Edit points are appended as copies of the copied local markers.
                editPoints.add(new Point(p));
            }
        }
    }    
    
    /**
     * Appends the given points to localMarkers and editPoints. originalMarkers gets (0,0)
     * placeholders, which initAnnotation later overwrites through convertLocalToOriginalPoints.
     * The colour is stored by reference.
     */
    public void initData(List<Point> points, Color strokeColor, float strokeSize) {
        this.strokeColor = strokeColor;
        this.strokeSize = strokeSize;
        for (Point p : points) {
            localMarkers.add(new Point(p));
            originalMarkers.add(new Point(0,0));
            editPoints.add(new Point(p));
        }
    }
    
    /**
     * Undoable command classes
     */

    private class ResetCommand implements Command {
        ArrayList<Point> old = null;
        ArrayList<Point> oldLocal = null;
        public ResetCommand() {
        }

        public void execute() throws ApplicationException {
            // These are new lists holding the same Point objects, not copies of the points.
            old  = new ArrayList<Point>(editPoints);
            oldLocal  = new ArrayList<Point>(localMarkers);
            
            resetToDefault(false);
            // Pushes the freshly built default edit points into the markers and notifies.
            updateEditPoints(false);
       }

        public boolean canUndo() {
            return (true);
        }

        public void undo() throws ApplicationException {
            ArrayList<Point> x;
            ArrayList<Point> xlocal;
            
            x    = new ArrayList<Point>(old);
            xlocal    = new ArrayList<Point>(oldLocal);
            
            old  = new ArrayList<Point>(editPoints);
            oldLocal  = new ArrayList<Point>(localMarkers);
            
            localMarkers = xlocal;
            // originalMarkers only needs the right length here. updateEditPoints rebuilds its
            // values from the restored local markers.
            originalMarkers = new ArrayList<Point>(xlocal);
            // The saved edit points are in input scale. setPoints copies them into editPoints, and
            // its false flag reaches processOperatorDataChanged as setSettings.
            setPoints(x, true, false); //these are in input scale
            
            updateEditPoints(false);
        }

        public boolean canRedo() {
            return (true);
        }

        public void redo() throws ApplicationException {
            // Redo runs execute again, which takes a fresh snapshot and resets once more.
            execute();
        }

        @Override
        public String getName() {
            return (myBundle.getString("reset.command.name"));
        }
    }    
    
    private class AddEditPointCommand implements Command {
        ArrayList<Point> old = null;
        ArrayList<Point> oldLocal = null;
        
        public AddEditPointCommand() {
        }

        public void execute() throws ApplicationException {
            // Snapshots taken before the marker is appended, for use by undo.
            old  = new ArrayList<>(editPoints);
            oldLocal  = new ArrayList<Point>(localMarkers);
            
            int sz = editPoints.size();   
            addRemoveMarker(true); //add a marker                              
            updateEditPoints(false);
        }

        public boolean canUndo() {
            return (true);
        }

        public void undo() throws ApplicationException {
            ArrayList<Point> x;
            ArrayList<Point> xlocal;
            
            x    = new ArrayList<Point>(old);
            xlocal    = new ArrayList<Point>(oldLocal);
            
            old  = new ArrayList<Point>(editPoints);
            
            // Restores the earlier edit point and local marker lists and then re-derives the
            // original positions.
            editPoints = x;
            localMarkers = xlocal;
            updateEditPoints(false);
        }

        public boolean canRedo() {
            return (true);
        }

        public void redo() throws ApplicationException {
            execute();
        }

        @Override
        public String getName() {
            return (myBundle.getString("add.point.command.name"));
        }
    }
    
    private class RemoveEditPointCommand implements Command {
        ArrayList<Point> old = null;
        ArrayList<Point> oldLocal = null;
        int index;
        
        public RemoveEditPointCommand() {
        }

        public void execute() throws ApplicationException {
            old  = new ArrayList<>(editPoints);
            // The selected index is stored so that undo and later steps do not depend on
            // editPointIndex changing afterwards.
            index = editPointIndex;
               
            //remove the selected marker
            oldLocal  = new ArrayList<Point>(localMarkers);
            // The same index is removed from all three lists to keep them parallel.
            editPoints.remove(index);
            localMarkers.remove(index);
            originalMarkers.remove(index);
            updateEditPoints(false);
        }

        public boolean canUndo() {
            return (true);
        }

        public void undo() throws ApplicationException {
            ArrayList<Point> x;
            
            // Swaps the saved lists with the current ones, so the state after removal is kept for
            // the next call.
            x    = new ArrayList<Point>(old);
            old  = new ArrayList<Point>(editPoints);
            ArrayList<Point> xlocal = new ArrayList<Point>(oldLocal);
            oldLocal  = new ArrayList<Point>(localMarkers);
            localMarkers = xlocal;
            // originalMarkers is sized from the restored local list; updateEditPoints then
            // recomputes its values.
            originalMarkers = new ArrayList<Point>(xlocal);
            
            editPoints = x;
            
            updateEditPoints(false);
        }

        public boolean canRedo() {
            return (true);
        }

        public void redo() throws ApplicationException {
            execute();
        }

        @Override
        public String getName() {
            return (myBundle.getString("remove.point.command.name"));
        }
    }    
    
    private class SetEditPointCommand implements Command {
        Point old;
        int index;

        public SetEditPointCommand() {
        }

        /**
         * By this point setEditPoint has already stored the new position in editPoints. This step
         * records which point moved and where it started, then propagates the change.
         */
        public void execute() throws ApplicationException {
            index = editPointIndex; //keep track of which marker was moved
            old = new Point(startPoint);
            
            updateEditPoints(false);
        }

        public boolean canUndo() {
            return (true);
        }

        public void undo() throws ApplicationException {
            Point x = new Point(old);
            // Swaps old and current positions. For example, a point dragged from (10,10) to
            // (50,20) goes back to (10,10) on undo and to (50,20) on the next call, which is why
            // redo calls undo.
            old = new Point(editPoints.get(index));

            editPoints.set(index, x);
            //update markers and redraw
            updateEditPoints(false);
        }

        public boolean canRedo() {
            return (true);
        }

        public void redo() throws ApplicationException {
            undo();
        }

        @Override
        public String getName() {
            return (myBundle.getString("start.point.command.name"));
        }
    }
}
