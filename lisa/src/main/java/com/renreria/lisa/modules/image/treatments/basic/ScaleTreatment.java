package com.renreria.lisa.modules.image.treatments.basic;

import com.renreria.lisa.core.Application;
import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.modules.debugger.DebuggerService;
import com.renreria.lisa.modules.gui.parameter.GuiParameterBoolean;
import com.renreria.lisa.modules.gui.parameter.GuiParameterChangeListener;
import com.renreria.lisa.modules.gui.parameter.GuiParameterData;
import com.renreria.lisa.modules.gui.parameter.GuiParameterLabel;
import com.renreria.lisa.modules.gui.parameter.GuiParameterService;
import com.renreria.lisa.modules.gui.parameter.GuiParameterSet;
import com.renreria.lisa.modules.gui.parameter.GuiParameterSlider;
import com.renreria.lisa.modules.image.Operator;
import com.renreria.lisa.modules.image.Treatment;
import com.renreria.lisa.modules.invoker.Command;

import java.awt.Point;
import java.awt.image.renderable.ParameterBlock;
import java.io.Serializable;

import javax.media.jai.InterpolationBilinear;
import javax.media.jai.InterpolationNearest;
import javax.media.jai.JAI;
import javax.media.jai.RenderedOp;

/**
 *
 * Scale treatment  
 *
 */
public class ScaleTreatment extends Treatment implements GuiParameterChangeListener, Serializable {

	private transient GuiParameterSlider xScaleSlider = null;
	private transient GuiParameterSlider yScaleSlider = null;
	private transient GuiParameterBoolean aspectRatioParameter;
	private transient GuiParameterLabel readOnlyLabel = null;
	
	private transient boolean startDataChange = true;
	private transient float startXScale = 0;
	private transient float startYScale = 0;

	private transient RenderedOp opScale = null;
	
	/**
	 * The scales and aspectRatioLocked are serialized. The slider, render and drag state fields
	 * are transient.
	 */
	private float xScale = 1;
	private float yScale = 1;

	/**
	 * The translation stays 0 in this class and is passed only when the scale operation is built.
	 */
	private transient float xTrans = 0;
	private transient float yTrans = 0;
	
	/**
	 * realtimeLast starts false, so the first realtime update always switches to nearest-neighbour
	 * interpolation.
	 */
	private transient boolean realtimeLast = false;
	
	private boolean aspectRatioLocked = true;

	/** Creates a new instance of ScaleTreatment */
	public ScaleTreatment() {

	}
	
	protected void initRenderedNode() throws ApplicationException {
		
		
		// Initialize the scale operation
		ParameterBlock pb = new ParameterBlock();
				
		pb.addSource(getSourcePlanarImage());
		// Parameter order is 0 x scale, 1 y scale, 2 x translation, 3 y translation, 4
		// interpolation. updateRenderedGraph sets parameters by these indices.
		pb.add(xScale);
		pb.add(yScale);
		pb.add(xTrans);
		pb.add(yTrans);
		pb.add(new InterpolationBilinear());
		opScale = JAI.create("scale", pb);
		
		// opResult is the live scale chain. opEnable uses it only while a slider drags; otherwise
		// opEnable reads the rendered outputCache.
		opResult = JAI.create("null", opScale);
		
		// Set the source of the full res node to the original source image
		ParameterBlock pbEnable = new ParameterBlock();
		
		if (enabled) {
			// Render drawing commands
			outputCache = performOperation(true);
			pbEnable.addSource(outputCache);
		} else {
			pbEnable.addSource(getSourceRenderedOp());
		}
		
		opEnable = JAI.create("null", pbEnable);
	}
	
	protected void processSourceSwitch() throws ApplicationException  {
				
		if (enabled) {
			opScale.setSource(getSourcePlanarImage(), 0);
			outputCache = performOperation(true);
			opEnable.setSource(outputCache, 0);
		} else {
			// opScale keeps its old source while disabled. processEnableChange rebinds it on
			// re-enable if the source changed.
			opEnable.setSource(getSourceRenderedOp(), 0);
		}
	}
	
	protected void processSourceChange() throws ApplicationException  {				
		if (enabled) {
			opScale.setSource(getSourcePlanarImage(), 0);
			outputCache = performOperation(true);
			opEnable.setSource(outputCache, 0);
		} 
	}

	protected void processEnableChange() throws ApplicationException  {
		
		if (enabled) {
			
			// processSourceChange does nothing while disabled. A source change made during that
			// time must be bound and rendered here.
			if (isSourceChanged()) {
				opScale.setSource(getSourcePlanarImage(), 0);
				outputCache = performOperation(true);
			}
			
			// outputCache is still null if the treatment was never rendered while enabled.
			if (outputCache == null) {
				outputCache = performOperation(true);
			}
			
			opEnable.setSource(outputCache, 0);
		} else {
			opEnable.setSource(getSourceRenderedOp(), 0);
		}
	}
		
	/**
	 * Return the operators label to be shown on the user interface
	 */
	public String getLocalizedLabel() {
		return myBundle.getString("localized.label");
	}
	
	/**
	 * Returns the operators tooltip to be shown on the user interface
	 */
	public String getLocalizedTooltip(){
		return myBundle.getString("localized.tooltip");
	}

	/**
	 * Return the parameters in the form of a gui parameter set
	 */  
	public GuiParameterSet getGuiParameterSet() throws ApplicationException {
		DebuggerService myDebugger = (DebuggerService) Application.getUtilities().getModuleManager().getModule("debugger");
		myDebugger.logMessage("ScaleTreatment", "getGuiParameterSet");

		GuiParameterService myParameterService = (GuiParameterService) Application.getUtilities().getModuleManager().getModule("parameters");
		
		GuiParameterSet returnSet =  (GuiParameterSet) myParameterService.GUIParameterFactory(
				"GuiParameterSet",
				myBundle.getString("control.set.label"), 
				myBundle.getString("control.set.tooltip"), 
				0, 
				true // Changing a set raises event 
		);

		if (readOnly) {
			
			readOnlyLabel = (GuiParameterLabel) myParameterService.GUIParameterFactory(
					"GuiParameterLabel",
					myBundle.getString("read.only.label"),
					myBundle.getString("read.only.tooltip"),
					0, 
					false // Changing a label does not raise event
			);
			// The label lists both scales, for example "(1.0, 1.0)" after the read-only text.
			readOnlyLabel.setText(myBundle.getString("read.only.value") + "(" + Float.toString(xScale) + ", " + Float.toString(yScale) + ")");
			
			returnSet.add(readOnlyLabel);
			
		} else {
		
			// X value
			xScaleSlider =  (GuiParameterSlider) myParameterService.GUIParameterFactory(
					"GuiParameterSlider",
					myBundle.getString("control.xscale.label"), 
					myBundle.getString("control.xscale.tooltip"), 
					-2, // Position on control bar 
					false // Changing a slider does not raise event - we control that ourselves as a separate command for now
			);
			xScaleSlider.setScaleType(GuiParameterSlider.SCALE_LOGARITHMIC);
			xScaleSlider.setLabelType(GuiParameterSlider.AUTOMATIC_LABELS);
			xScaleSlider.setMinValue(0.1f);
			xScaleSlider.setMaxValue(2.0f);
			xScaleSlider.setIncrementCount(100);
			xScaleSlider.setTickCount(5);
			xScaleSlider.setLabelCount(5);
			xScaleSlider.setInitialValue(xScale);
			xScaleSlider.addGUIParameterChangeListener(this);
			
			returnSet.add(xScaleSlider);
			
			// Y value
			yScaleSlider =  (GuiParameterSlider) myParameterService.GUIParameterFactory(
					"GuiParameterSlider",
					myBundle.getString("control.yscale.label"), 
					myBundle.getString("control.yscale.tooltip"), 
					-1, // Position on control bar 
					false // Changing a slider does not raise event - we control that ourselves as a separate command for now
			);
			yScaleSlider.setScaleType(GuiParameterSlider.SCALE_LOGARITHMIC);
			yScaleSlider.setLabelType(GuiParameterSlider.AUTOMATIC_LABELS);
			yScaleSlider.setMinValue(0.1f);
			yScaleSlider.setMaxValue(2.0f);
			yScaleSlider.setIncrementCount(100);
			yScaleSlider.setTickCount(5);
			yScaleSlider.setLabelCount(5);
			yScaleSlider.setInitialValue(yScale);
			yScaleSlider.addGUIParameterChangeListener(this);
			
			returnSet.add(yScaleSlider);
			
			// Aspect ratio Lock
			aspectRatioParameter =  (GuiParameterBoolean) myParameterService.GUIParameterFactory(
					"GuiParameterBoolean",
					myBundle.getString("control.aspect.label"), 
					myBundle.getString("control.aspect.tooltip"), 
					0, // Position on control bar 
					false // Changing a boolean does not raise event
			);
			aspectRatioParameter.setInitialValue(aspectRatioLocked);
			aspectRatioParameter.addGUIParameterChangeListener(
					new GuiParameterChangeListener(){
						public void dataChanged(GuiParameterData data, boolean dataAdjusting) throws ApplicationException{

							if (!dataAdjusting){
								myInvoker.invoke(
										new Command() {
											
											// old swaps with the current value on each undo.
											// Calling undo again therefore restores the state it
											// left, which is why redo simply calls undo.
											boolean old;
											
											public void execute() throws ApplicationException{
												old = isAspectRatioLocked();
												setAspectRatioLocked(aspectRatioParameter.getValue());
											}
											public boolean canUndo(){ return true;}
											public void undo() throws ApplicationException{
												boolean previous = old;
												old = isAspectRatioLocked();
												aspectRatioParameter.setValue(previous, false, false);
												setAspectRatioLocked(previous);
											}
											public boolean canRedo(){ return true;}
											public void redo() throws ApplicationException{
												undo();
											}
											public String getName(){
												return myBundle.getString("aspect.parameter.command.name");
											}

										}
								);
							}
						}
					}
			);

			returnSet.add(aspectRatioParameter);
			
			// Applies the current enabled state to the newly created sliders, including disabling
			// the y slider while the aspect ratio is locked.
			this.setGuiEnabled(this.isGuiEnabled());
		}

		return returnSet;
	}
	
	public void resetToDefault(boolean undoable) throws ApplicationException {
		// A locked treatment ignores resets, both direct and undoable.
		if (!isLocked()){
			if (undoable) {
				myInvoker.invoke(new ResetCommand());
			} else {
				this.setScale(1, 1, true, false);
			}
		}
	}
	
	/**
	 * Handles changes of the x and y scale sliders.
	 * While the slider is adjusting the scale is applied in realtime; when adjusting ends
	 * an undoable command is invoked.
	 */
	public void dataChanged(GuiParameterData data, boolean dataAdjusting) throws ApplicationException{
		
		// X scale slider
		if (data == xScaleSlider) {
			// startDataChange is true only before the first event of a drag. The scale read then
			// is the value the command will undo to. The x and y sliders share this flag.
			if (startDataChange) {
				startXScale = xScale;
			}
			
			if (!dataAdjusting){
				myInvoker.invoke(new XScaleCommand());
				startDataChange = true;  // Reset the flag for new adjusting session
			} else {
				if (startDataChange){
					startDataChange = false;
				}
				// During a drag the scale is applied in realtime without an undo step. The command
				// invoked on release re-applies the final slider value with realtime off, which
				// re-renders the cache.
				setXScale(xScaleSlider.getValue().floatValue(), false, true);
			}
		}
		else if (!aspectRatioLocked && data == yScaleSlider) {
			if (startDataChange) {
				startYScale = yScale;
			}
			
			if (!dataAdjusting){
				myInvoker.invoke(new YScaleCommand());
				startDataChange = true;  // Reset the flag for new adjusting session
			} else {
				if (startDataChange){
					startDataChange = false;
				}
				setYScale(yScaleSlider.getValue().floatValue(), false, true);
			}
		}
		
	}
	
    /**
     * Get the x scale
     */
    public float getXScale() {
		return xScale;
	}

    /**
     * Get the y scale
     */
    public float getYScale() {
		return yScale;
	}

    /**
     * Set the x and y scale
     */
    public void setScale(float x, float y, boolean updateUI, boolean realtime) throws ApplicationException {
		
		// Set values
		xScale = x;
		yScale = y;
		
		// Update 
		updateRenderedGraph(realtime);

        if (updateUI){
    		// Update UI controls if requested
        	if (xScaleSlider != null) {
        		xScaleSlider.setValue(xScale, false, false);
        	}
        	if (yScaleSlider != null) {
        		yScaleSlider.setValue(yScale, false, false);
        	}
        	if (readOnlyLabel != null) {
    			readOnlyLabel.setText(myBundle.getString("read.only.value") + "(" + Float.toString(xScale) + ", " + Float.toString(yScale) + ")");
    		}
        }
    }

    /**
     * Set the x scale
     */
    public void setXScale(float x, boolean updateUI, boolean realtime) throws ApplicationException {
		
		// Set the value
		xScale = x;
		
		// Update 
		updateRenderedGraph(realtime);

        if (updateUI){
    		// Update UI controls if requested
        	if (xScaleSlider != null) {
        		xScaleSlider.setValue(xScale, false, false);
        	}
        	if (readOnlyLabel != null) {
    			readOnlyLabel.setText(myBundle.getString("read.only.value") + "(" + Float.toString(xScale) + ", " + Float.toString(yScale) + ")");
    		}
        }
    }


    /**
     * Set the y scale
     */
    public void setYScale(float y, boolean updateUI, boolean realtime) throws ApplicationException {
		
		// Set the value
		yScale = y;
		
		// Update 
		updateRenderedGraph(realtime);

        if (updateUI){
    		// Update UI controls if requested
        	if (yScaleSlider != null) {
        		yScaleSlider.setValue(yScale, false, false);
        	}
        	if (readOnlyLabel != null) {
    			readOnlyLabel.setText(myBundle.getString("read.only.value") + "(" + Float.toString(xScale) + ", " + Float.toString(yScale) + ")");
    		}
        }
    }
    
    private void updateRenderedGraph(boolean realtime) throws ApplicationException {
    	
    	// Realtime changed
    	boolean realtimeChanged = (realtimeLast != realtime);
    	realtimeLast = realtime;
    	
		 // Remember we've changed something
		 setChanged(true);
		
		 // Update scaling
		 opScale.setParameter(xScale, 0);
		
		 // While the aspect ratio is locked, y always follows x and any y passed to setScale or
		 // setYScale is overwritten. For example, setScale(1.5, 0.5, ...) leaves both scales at
		 // 1.5.
		 if (aspectRatioLocked) {
			 yScale = xScale;
			 opScale.setParameter(yScale, 1);
			 if (yScaleSlider != null) {
				 yScaleSlider.setValue(xScale, false, false);
			 }
		 } else {
			 opScale.setParameter(yScale, 1);
		 }

		// Update scale interpolation
    	if (realtimeChanged && realtime) {
    		// Replace with nearest neighbor scale interpolation
			opScale.setParameter(new InterpolationNearest(), 4);
			// Reset source to operation result
			opEnable.setSource(opResult, 0);
    	} 
    	
    	// Every non-realtime update restores bilinear interpolation before re-rendering. The cache
    	// therefore always holds the bilinear result that opEnable shows.
    	if (!realtime) {
    		// Replace with bilinear scale interpolation
			opScale.setParameter(new InterpolationBilinear(), 4);
		    // Re-render final cache
			outputCache = performOperation(true);
			// Reset source to final cache
			opEnable.setSource(outputCache, 0);
		}
    	
    	// Fire parameter change to update things listening for image change
		processOperatorDataChanged(realtime);
    }
    
    /** sets the disbled/enabled state of the gui (includes all sub controls) */
    protected void setGuiEnabled(boolean state) throws ApplicationException {
    	
    	if (this.xScaleSlider != null) {
    		this.xScaleSlider.setEnabled(this.isGuiEnabled());
    	}
    	if (this.yScaleSlider != null) {
    		// The y slider is only editable when the aspect ratio is unlocked.
    		this.yScaleSlider.setEnabled(this.isGuiEnabled() && !aspectRatioLocked);
    	}
    	
    }
    
    /**
     * Whether aspect ratio is locked
     */
    public boolean isAspectRatioLocked() {
		return aspectRatioLocked;
	}

    /**
     * Lock the aspect ratio
     */
    public void setAspectRatioLocked(boolean aspectRatioLocked) throws ApplicationException {
		this.aspectRatioLocked = aspectRatioLocked;
		
		// Re-rendering with the new lock state makes y equal to x as soon as the lock is turned
		// on.
		updateRenderedGraph(false);
		
		if (yScaleSlider != null) {
			yScaleSlider.setEnabled(!this.aspectRatioLocked);
			if (this.aspectRatioLocked){
				// yScaleSlider and xScaleSlider are created together in getGuiParameterSet, so
				// xScaleSlider is non-null here.
				yScaleSlider.setValue(xScaleSlider.getValue().floatValue(), false, false);
				
				if(opEnable != null){
					opScale.setParameter(xScale, 0);
					opScale.setParameter(xScale, 1);
					processOperatorDataChanged(false);
				}
			}
		}
		
		if (opEnable != null && this.aspectRatioLocked) {
			opScale.setParameter(xScale, 0);
			opScale.setParameter(xScale, 1);
			processOperatorDataChanged(false);
		}
	}

    /************* Methods to implement Edit Operation *******************/
	
	/** Get the rendered node used for editing.  */
	public RenderedOp getEditNode() throws ApplicationException {
		return getRenderedNode();
	}
	
	public void setEditNodeScale(float editModeScale) throws ApplicationException {
		
		this.editModeScale = editModeScale;
		
		setOutputScale(editModeScale);
	}
	
	public int getEditNodePreScaleWidth() throws ApplicationException {
		return opEnable.getWidth();
	}
	
	public int getEditNodePreScaleHeight() throws ApplicationException  {
		return opEnable.getHeight();
	}
	
	/**
	 * If the mode is enabled, this method will transform the modified input point to the unmodified output point.  If not, it will pass it through.
	 */
	public Point convertToOutput(Point p) throws ApplicationException {
		
		// When disabled, the caller's point is passed on unchanged.
		Point returnPoint = p;
		
		if (enabled) {
			// Scaling happens before the superclass conversion, and convertToInput reverses that
			// order. For example, (10, 20) at scales 1.5 and 0.5 maps to (15, 10), and back to
			// (10, 20).
			int x = Math.round(p.x * xScale);
			int y = Math.round(p.y * yScale);
			returnPoint = new Point(x, y);
		}

		return super.convertToOutput(returnPoint);
	}
	
	/**
	 * If this mode is enabled, this method will transform the unmodified output point to the modified input point.  If not, it will pass it through.
	 */
	public Point convertToInput(Point p) throws ApplicationException {
		
		// First convert from output to "preRendering" space
		Point returnPoint = super.convertToInput(p);
		
		if (enabled) {
			// The sliders keep the scales at 0.1 or above, so for those values this division stays
			// finite.
			int x = Math.round(returnPoint.x / xScale);
			int y = Math.round(returnPoint.y / yScale);
			returnPoint = new Point(x, y);
		} else {
			// A new Point is returned in both branches.
			returnPoint = new Point(returnPoint);
		}
		
		return returnPoint;
	}
	
	public void copySettings(Operator op) throws ApplicationException {
		super.copySettings(op);
		if (op instanceof ScaleTreatment) {
			// Only the fields are copied. The rendered graph and controls are not updated here.
			this.aspectRatioLocked = ((ScaleTreatment)op).aspectRatioLocked;
			this.xScale = ((ScaleTreatment)op).xScale;
			this.yScale = ((ScaleTreatment)op).yScale;
		}
	}

	/**
	 * Only assigns fields. Nothing is rendered, marked changed or shown until the graph is next
	 * built or updated.
	 */
	public void initData(float x, float y, boolean lockAspectRatio) {
		aspectRatioLocked = lockAspectRatio;
		xScale = x;
		yScale = y;
	}

    /**********************   Commands for Parameter changes ***************************/

    private class XScaleCommand implements Command {
		float old;
		
		public void execute() throws ApplicationException{
			// startXScale was captured at the first event of the drag that ended in this command.
			old = startXScale;
			setXScale(xScaleSlider.getValue().floatValue(), false, false);
		}
		public boolean canUndo(){ return true;}
		public void undo() throws ApplicationException{
			float previous = old;
			old = getXScale();
			// Undo moves the slider back (updateUI true). execute leaves the slider alone because
			// it already shows the new value.
			setXScale(previous, true, false);
		}
		public boolean canRedo(){ return true;}
		public void redo()throws ApplicationException{
			undo();
		}
		public String getName(){
			return myBundle.getString("xscale.parameter.command.name");
		}
	}

    private class YScaleCommand implements Command {
		float old;
		
		public void execute() throws ApplicationException{
			old = startYScale;
			setYScale(yScaleSlider.getValue().floatValue(), false, false);
		}
		public boolean canUndo(){ return true;}
		public void undo() throws ApplicationException{
			float previous = old;
			old = getYScale();
			setYScale(previous, true, false);
		}
		public boolean canRedo(){ return true;}
		public void redo()throws ApplicationException{
			undo();
		}
		public String getName(){
			return myBundle.getString("yscale.parameter.command.name");
		}
	}
    
    private class ResetCommand implements Command {
		float oldX;
		float oldY;
		
		public ResetCommand(){}
		
		public void execute() throws ApplicationException{
			oldX = getXScale();
			oldY = getYScale();
			// Resetting does nothing if the treatment is locked. The captured values are still
			// restored on undo.
			resetToDefault(false);
		}
		public boolean canUndo(){ return true;}
		public void undo() throws ApplicationException{
			float previousX = oldX;
			float previousY = oldY;
			oldX = getXScale();
			oldY = getYScale();
			setScale(previousX, previousY, true, false);
		}
		public boolean canRedo(){ return true;}
		public void redo()throws ApplicationException{
			// execute re-captures the current scales, so redo can run again after an undo.
			execute();
		}
		public String getName(){
			return myBundle.getString("reset.command.name");
		}
	}

}
