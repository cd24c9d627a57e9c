/*
 * Applies a window/level contrast stretch to an image by passing it through a JAI lookup node
 * whose table is rebuilt from two values, window (0–200) and level (0–100). While a slider is
 * dragged, dataChanged calls the setters in realtime mode, so the output comes straight from the
 * live lookup node. On release a command is invoked through myInvoker; it recomputes the cached
 * output and keeps the value from before the drag for undo. The enable, source switch and source
 * change hooks rewire the same lookup and pass-through nodes. When asked to, the setters also move
 * the sliders or the read-only label to match.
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

import java.awt.image.renderable.ParameterBlock;
import java.io.Serializable;

import javax.media.jai.JAI;
import javax.media.jai.LookupTableJAI;
import javax.media.jai.RenderedOp;

/**
 * Only window and level are serialized; every other field is transient GUI, drag or rendering
 * state.
 */
public class WindowLevelTreatment extends Treatment implements GuiParameterChangeListener, Serializable {
	
	private transient GuiParameterSlider windowSlider = null;
	private transient GuiParameterSlider levelSlider = null;
	private transient GuiParameterLabel readOnlyLabel = null;
	
	/**
	 * Both sliders share this flag. It is true until the first adjusting event of a drag, so
	 * startWindow and startLevel capture the value held before the drag began, and the commands
	 * later restore that value on undo.
	 */
	private transient boolean startDataChange = true;
	private transient double startWindow = 0;
	private transient double startLevel = 0;
	
	private transient RenderedOp opWindowLevel = null;
	
	private transient int pixelSize = 0;
	private transient LookupTableJAI lut = null;
		
	/**
	 * The defaults 100 and 50 give an identity table (see getLUT), and resetToDefault restores
	 * them.
	 */
	private double window = 100;//Max value = 200 -> slider max
	private double level = 50;//Max value = 100 -> slider max
	/**
	 * Holds the mode of the previous updateRenderedGraph call; a change to true triggers the
	 * switch of opEnable to the live lookup output.
	 */
	private transient boolean realtimeLast = false;   
	    
	@Override
	protected void initRenderedNode() throws ApplicationException {
		
    	// The chain is source, then lookup with the current table, then the null node opResult;
    	// opEnable is fed either the cached result or the untouched source.
    	ParameterBlock pbWindowLevel = new ParameterBlock();
		pbWindowLevel.addSource(getSourcePlanarImage());
		pbWindowLevel.add(getLUT(this.window, this.level));
		opWindowLevel = JAI.create("lookup", pbWindowLevel);
		
		opResult = JAI.create("null", opWindowLevel);		
		
		ParameterBlock pbEnable = new ParameterBlock();
		if(enabled){
			outputCache = performOperation(true);
			pbEnable.addSource(outputCache);
		} else {
			pbEnable.addSource(getSourceRenderedOp());
		}
		opEnable = JAI.create("null", pbEnable);
		
	}
	
    
    @Override
    protected void processSourceSwitch() throws ApplicationException {

    	// When disabled only the pass-through input is rewired; processEnableChange later checks
    	// isSourceChanged before the lookup is used again.
    	if(enabled) {

    		opWindowLevel.setSource(getSourcePlanarImage(), 0);
    		outputCache = performOperation(true);
    		opEnable.setSource(outputCache, 0);

    	} else {

    		opEnable.setSource(getSourceRenderedOp(), 0);
    	}
    }	
    
    
    @Override
    protected void processSourceChange() throws ApplicationException {

    	if(enabled) {

    		opWindowLevel.setSource(getSourcePlanarImage(), 0);
    		outputCache = performOperation(true);
    		opEnable.setSource(outputCache, 0);
    	}
    }
    
    
    @Override
    protected void processEnableChange() throws ApplicationException {
    	if(enabled){
    		// Recompute the cache if the source changed while disabled, or if no cache has been
    		// computed yet.
    		if(isSourceChanged()){
        		opWindowLevel.setSource(getSourcePlanarImage(), 0);
        		outputCache = performOperation(true);        		
        	}
        	if(outputCache == null) {        		
        		outputCache = performOperation(true);
        	}
    		opEnable.setSource(outputCache, 0);
    	} else {
    		opEnable.setSource(getSourceRenderedOp(), 0);
    	}
    }
    
    
    @Override
    public String getLocalizedLabel(){
    	return myBundle.getString("localized.label");
    }
    
    
    @Override
	public String getLocalizedTooltip(){
		return myBundle.getString("localized.tooltip");
	}
	
    
    @Override
	public GuiParameterSet getGuiParameterSet() throws ApplicationException {
    	
    	((DebuggerService) Application.getUtilities().getModuleManager().getModule("debugger")).logMessage("WindowTreatment", "getGuiParameterSet");
		
    	GuiParameterService GUIParameterService = (GuiParameterService) Application.getUtilities().getModuleManager().getModule("parameters");
		
		GuiParameterSet set = (GuiParameterSet) GUIParameterService.GUIParameterFactory("GuiParameterSet",
				myBundle.getString("control.set.label"),
				myBundle.getString("control.set.tooltip"),
				0, true);
		
		// In read-only mode only a text label showing window and level is built here and no
		// sliders are created.
		if(readOnly){
			
			readOnlyLabel = (GuiParameterLabel) GUIParameterService.GUIParameterFactory("GuiParameterLabel",
					myBundle.getString("read.only.label"),
					myBundle.getString("read.only.tooltip"),
					0, false);
			readOnlyLabel.setText(myBundle.getString("read.only.value") + Double.toString(this.window)+", "+Double.toString(this.level) );
			
			set.add(readOnlyLabel);
			
		} else {
			
			// A new panel starts with no drag in progress.
			this.startDataChange = true;
				
			windowSlider = (GuiParameterSlider) GUIParameterService.GUIParameterFactory("GuiParameterSlider", 
					myBundle.getString("control.window.label"), 
					myBundle.getString("control.window.tooltip"),
					-1, false);
			
			windowSlider.setLabelType(GuiParameterSlider.AUTOMATIC_LABELS);
			windowSlider.setScaleType(GuiParameterSlider.SCALE_LINEAR);
			windowSlider.setMinValue(0D);
			windowSlider.setMaxValue(200D);
			// 200 increments over 0–200 give steps of 1; the level slider below likewise uses 100
			// increments over 0–100.
			windowSlider.setIncrementCount(200);
			windowSlider.setTickCount(5);
			windowSlider.setLabelCount(5);
			windowSlider.setInitialValue(this.window);
			windowSlider.addGUIParameterChangeListener(this);
			
			set.add(windowSlider);
						
			levelSlider = (GuiParameterSlider) GUIParameterService.GUIParameterFactory("GuiParameterSlider", 
					myBundle.getString("control.level.label"), 
					myBundle.getString("control.level.tooltip"),
					0, false);
			
			levelSlider.setLabelType(GuiParameterSlider.AUTOMATIC_LABELS);
			levelSlider.setScaleType(GuiParameterSlider.SCALE_LINEAR);
			levelSlider.setMinValue(0D);
			levelSlider.setMaxValue(100D);
			levelSlider.setIncrementCount(100);
			levelSlider.setTickCount(5);
			levelSlider.setLabelCount(5);
			levelSlider.setInitialValue(this.level);
			levelSlider.addGUIParameterChangeListener(this);
			
			set.add(levelSlider);
		
			setGuiEnabled(this.isGuiEnabled());
		}
		return set;
	}
    

    @Override
	public void resetToDefault(boolean withCommand) throws ApplicationException {
		// Locked treatments ignore resets. With withCommand the reset goes through ResetCommand so
		// it can be undone, and that command calls back here with false.
		if(!isLocked()){
			if(withCommand){
				myInvoker.invoke(new ResetCommand());
			} else {
				this.setWindow(100D, true, false);
				this.setLevel(50D, true, false);
			}
		}
	}
	
	
    @Override
	protected void setGuiEnabled(boolean enable)  throws ApplicationException {
    	// Both sliders follow isGuiEnabled(); the null checks cover read-only mode and calls made
    	// before the panel exists.
    	if(windowSlider != null) windowSlider.setEnabled(isGuiEnabled()); 
    	if(levelSlider != null) levelSlider.setEnabled(isGuiEnabled());
    }

	
    @Override
	public void dataChanged(GuiParameterData data, boolean adjusting) throws ApplicationException {
		if(data == windowSlider) {
						
			// The first event of a drag, or a release with no prior drag event, records the value
			// to restore on undo.
			if(startDataChange) this.startWindow = this.window;
			
			if(!adjusting) { //MouseRelease
				
				// On release the command applies the slider's final value in non-realtime mode,
				// which computes the cached output, and takes startWindow as its undo value.
				// Resetting the flag lets the next drag capture a fresh start.
				myInvoker.invoke(new WindowCommand());
				this.startDataChange = true;
				
			} else {
				
				if(this.startDataChange) this.startDataChange = false;
				// During a drag only the live lookup updates; controls are not pushed back because
				// the slider itself is the origin of the change.
				this.setWindow(windowSlider.getValue().doubleValue(), false, true);
			}
		}
		if(data == levelSlider) {
						
			if(startDataChange) this.startLevel = this.level;
			
			if(!adjusting) { //MouseRelease
				
				myInvoker.invoke(new LevelCommand());
				this.startDataChange = true;
				
			} else {
				
				if(this.startDataChange) this.startDataChange = false;
				this.setLevel(levelSlider.getValue().doubleValue(), false, true);
			}
		}
	}
	
	
	private LookupTableJAI getLUT(double window, double level) throws ApplicationException {
		
		// The stored table is reused only when pixel size, window and level all match and a table
		// is stored; otherwise a new one is built from the source colour model.
		if(this.pixelSize == getSourcePlanarImage().getColorModel().getPixelSize() && this.window == window && this.level == level && this.lut != null){
			return this.lut;
		} else {
			LookupTableJAI lut = null;			
			
			//note that pixel size is the number of bits used for each pixel, NOT the size of the depth of each component
			this.pixelSize  = getSourcePlanarImage().getColorModel().getPixelSize();
			//pixel depth is the size of each component in each pixel
			int numComponents = getSourcePlanarImage().getColorModel().getNumComponents(); //each pixel has numComponents
			int[] componentSize = getSourcePlanarImage().getColorModel().getComponentSize();
			
			// Depth is the widest component: components {8,8,8} give 8 and 16-bit greyscale gives
			// 16, while {5,6,5} gives 6 and is rejected below.
			int pixelDepth = 0;
			for(int i=0; i<numComponents; i++){
				if(componentSize[i]>pixelDepth) pixelDepth = componentSize[i]; 
			}
			
			//Depending on the given pixel depth, use a different lut implementation
			double b  =  -level + 100;
			if(pixelDepth == 8) {

				byte[] data = new byte[256];
		    	// Maps an input span of width 255*window/100, starting at bTemp, linearly onto
		    	// 0–255. Window 100 and level 50 give bTemp 0 and a 1, an identity table. Window
		    	// 50 and level 50 give bTemp 63.75 and a 2: input 100 maps to round(72.5)=73,
		    	// inputs up to 63 clip to 0, and inputs from 191 up reach 255.
		    	double bTemp = 255*(b-(window)/2)/100;
		    	// Window 0 makes a infinite, so entries above bTemp become 255 and the rest 0 (NaN
		    	// at i equal to bTemp rounds to 0), which is a hard threshold.
		    	double a = 100/window;
		    	double outputMax = 0.0;
		    	for(int i=0;i<data.length;i++) {
		    		outputMax = Math.round(a*(i-bTemp));
		    		if (outputMax<0)
		    			outputMax =0.0;
		    		else if (outputMax>255)
		    			outputMax =255;
		    		data[i] = (byte)outputMax;
		    	}
		    	lut = new LookupTableJAI(data);

			} else if(pixelDepth == 16) {
				
				// This is the same mapping over 65536 entries, scaled by 65535 instead of 255.
				short[] data = new short[65536];
		    	double bTemp = 65535*(b-(window)/2)/100;
		    	double a = 100/window;
		    	double outputMax = 0.0;
		    	for(int i=0;i<data.length;i++) {
		    		outputMax = Math.round(a*(i-bTemp));
		    		if (outputMax<0)
		    			outputMax =0.0;
		    		else if (outputMax>65535) 
		    			outputMax =65535;
		    		// Values above 32767 become negative shorts; the unsigned flag on the table
		    		// makes JAI read them back as 0–65535.
		    		data[i] = (short)outputMax;
		    	}
		    	lut = new LookupTableJAI(data, true);

			} else {

				// Any depth other than 8 or 16 fails here, which also aborts initRenderedNode and
				// the setters.
				throw new ApplicationException("Error 157: The given bit depth is not supported.");
			}
			
			return lut;
		}
	}	
	

	public double getWindow() {
		return window;
	}
	
	
	/**
	 * Sets the window value and updates the rendered graph.
	 * @param window The new window value.
	 */
	public void setWindow(double window, boolean updateControls, boolean realtime) throws ApplicationException {
		
		// The field is assigned before updateRenderedGraph because that method builds the table
		// from the fields, not from arguments.
		this.window = window;
		updateRenderedGraph(realtime);
		
		// updateControls is false when the call comes from the slider itself, and true for undo
		// and reset so the slider moves back to match.
		if(updateControls) {
			if(windowSlider!= null) windowSlider.setValue(this.window, false,false);
			if(readOnlyLabel != null) readOnlyLabel.setText(myBundle.getString("read.only.value") + Double.toString(this.window)+", "+Double.toString(this.level));
		}
	}

	
	public double getLevel() {
		return level;
	}

	public void setLevel(double level, boolean updateControls, boolean realtime) throws ApplicationException {
		
		this.level = level;
		updateRenderedGraph(realtime);
		
		if(updateControls) {
			if(levelSlider != null) levelSlider.setValue(this.level, false, false);
			if(readOnlyLabel != null) readOnlyLabel.setText(myBundle.getString("read.only.value") + Double.toString(this.window)+", "+Double.toString(this.level));
		}
	}
	
	
	private void updateRenderedGraph(boolean realtime) throws ApplicationException{
		
		boolean firstClockUp = false; //Set when the realtime mode changes
		if(this.realtimeLast != realtime) {
			firstClockUp = true;			
		}
		this.realtimeLast = realtime;
		setChanged(true);
		opWindowLevel.setParameter(getLUT(this.window, this.level), 0);
		
		// Rewiring happens only on the transition into realtime; later realtime calls just swap
		// the table, and opResult follows it live.
		if(firstClockUp && realtime){
			// Entering realtime mode: feed the output from the live lookup node
			opEnable.setSource(opResult, 0);
		}
		
    	// Non-realtime calls (command execution, undo and reset) compute a fresh cache and feed
    	// opEnable from it, which leaves realtime mode.
    	if(!realtime){
    		outputCache = performOperation(true);
    		opEnable.setSource(outputCache, 0);
    	}
    	processOperatorDataChanged(realtime);
    }
    
	
	@Override
	public RenderedOp getEditNode() throws ApplicationException {
		return getRenderedNode();
	}	
	
	
	@Override
	public void copySettings(Operator other) throws ApplicationException {
		super.copySettings(other);
		// Only window and level are copied, and only from another WindowLevelTreatment; the
		// rendered graph is not rebuilt here.
		if(other instanceof WindowLevelTreatment) {
			WindowLevelTreatment otherWind = (WindowLevelTreatment) other;
			this.window = otherWind.window;
			this.level = otherWind.level;
		}
	}
	
	
    @Override
	public String getIconName() throws ApplicationException {
		return "wlg_operator.png";
	}
	
	
    /**
     * Sets window without touching the graph or the controls, so the value takes effect at the
     * next initRenderedNode or setter call.
     */
    public void initData(double window){
		this.window = window;
	}
	
    
	/**
	 * Records a level drag: execute applies the slider's current value and keeps startLevel as the
	 * undo value.
	 */
	private class LevelCommand implements Command{
		
		double old;

		@Override
		public void execute() throws ApplicationException {
			this.old = startLevel;
			setLevel(levelSlider.getValue().doubleValue(), false, false);
		}

		@Override
		public boolean canUndo() {
			return true;
		}

		@Override
		public void undo() throws ApplicationException {
			// Undo swaps old and current, so redo can simply call undo again. After execute, old
			// holds the start value; undo restores it and stores the new value, and redo restores
			// the new value.
			double tmp = this.old;
			this.old = getLevel();
			setLevel(tmp, true, false);
		}

		@Override
		public boolean canRedo() {
			return true;
		}

		@Override
		public void redo() throws ApplicationException {
			this.undo();
		}

		@Override
		public String getName() {
			return myBundle.getString("window.parameter.command.name");
		}
	}
	
	
	/**
	 * Records a window drag with the same swap scheme as LevelCommand, using startWindow as the
	 * undo value.
	 */
	private class WindowCommand implements Command{

		double old;
		
		@Override
		public void execute() throws ApplicationException {
			this.old = startWindow;
			setWindow(windowSlider.getValue().doubleValue(), false, false);
		}

		@Override
		public boolean canUndo() {
			return true;
		}

		
		@Override
		public void undo() throws ApplicationException {
			double tmp = this.old;
			this.old = getWindow();
			setWindow(tmp, true, false);
		}

		@Override
		public boolean canRedo() {
			return true;
		}

		@Override
		public void redo() throws ApplicationException {
			this.undo();
		}
		@Override
		public String getName() {
			return myBundle.getString("window.parameter.command.name");
		}
	}

    /**
     * Undo swaps both values back one at a time; redo re-runs execute, which captures the current
     * values again before resetting to 100 and 50.
     */
    private class ResetCommand implements Command{
		
    	double oldWindow, oldLevel;
				
		
		public void execute() throws ApplicationException {
			this.oldWindow = getWindow();
			this.oldLevel = getLevel();
			resetToDefault(false);
		}

		
		public boolean canUndo() {
			return true;
		}

		
		public void undo() throws ApplicationException {
			double tmp = this.oldWindow;
			this.oldWindow = getWindow();
			setWindow(tmp, true, false);
			tmp = this.oldLevel;
			this.oldLevel = getLevel();
			setLevel(tmp, true, false);
		}

		
		public boolean canRedo() {
			return true;
		}

		
		public void redo() throws ApplicationException {
			this.execute();
		}

		
		public String getName() {
			return myBundle.getString("reset.command.name");
		}
	}
}
