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

import java.awt.Color;
import java.awt.image.renderable.ParameterBlock;
import java.io.Serializable;

import javax.media.jai.JAI;
import javax.media.jai.LookupTableJAI;
import javax.media.jai.RenderedOp;
import javax.swing.BoxLayout;
import javax.swing.JPanel;

/**
 * Gamma Transform Operator
 */
public class GammaTreatment extends Treatment implements GuiParameterChangeListener, Serializable 
{
	/**
	 * Unused constant.
	 */
	public final transient float REALTIME_IMAGE_WIDTH  = 512;
	public final transient double DEFAULT_GAMMA = 0.80;
	private final transient float  REALTIME_SCALE_FACTOR = (float)0.25;
	
	//GUI Components
	private transient GuiParameterSlider gammaSlider = null;
	private transient GuiParameterLabel  readOnlyLabel = null;
	
	//Saving previous state when slider is being dragged.
	private transient boolean startDataChange = true;
	/**
	 * Gamma in effect when the current slider drag began. GammaCommand records it as the undo
	 * value.
	 */
	private transient double startGamma = 0;

	//Image Operator
	private transient RenderedOp opGamma = null;

	//Local variables
	private double gamma = DEFAULT_GAMMA;             // pixel value adjustment
	private transient int pixelSize = 0;              // to optimize LUT generation
	private transient LookupTableJAI lut = null;
	/**
	 * Realtime flag of the previous updateRenderedGraph call. It lets opEnable be re-pointed to
	 * opResult only on the switch into realtime, not on every drag step.
	 */
	private transient boolean realtimeLast = false;	  // note last call to updateRenderedGraph()
	
	/**
	 * Default constructor.
	 */
	public GammaTreatment()
	{
		super();
	}

	/**
	 * Creates the JAI rendered image nodes used by the opEnable rendered
	 * operation.  Note that initRenderedNode() <b>must</b> be called before
	 * getRenderedNode() can be called.<br>
	 */
	protected void initRenderedNode() throws ApplicationException 
	{
		//Setup parameter blocks for operator and enable args
		ParameterBlock pb = new ParameterBlock();
		// The lookup node and opResult are built first, so the graph exists before the enabled
		// branch renders a cache.
		pb.addSource(getSourcePlanarImage());
		pb.add(getLUT(gamma));
		opGamma = JAI.create("lookup", pb);
		
		// opResult follows opGamma live through a null op. Realtime updates connect opEnable here,
		// so drag steps skip rendering a cache.
		opResult = JAI.create("null", opGamma);
		
		pb = new ParameterBlock();
		// opEnable is the node seen downstream. It holds the rendered cache when enabled and the
		// untouched source when disabled.
		if (enabled) //Create and cache new output image
		{
			outputCache = performOperation(true);
			pb.addSource(outputCache);
		}
		else pb.addSource(getSourceRenderedOp());
		opEnable = JAI.create("null", pb);
	}
	
	/**
	 * Sets the new source image for the rendered nodes.  This method will
	 * perform only the necessary processing to make the new source images
	 * available in the chain, as well as rendering any cache to use the new
     * source.
	 */
	protected void processSourceSwitch() throws ApplicationException
	{
		if (enabled) 
		{
			// While disabled, a switch only re-points opEnable. The gamma node and cache are
			// refreshed on re-enable.
			opGamma.setSource(getSourcePlanarImage(), 0);
			outputCache = performOperation(true);
			opEnable.setSource(outputCache, 0);
		}
		else opEnable.setSource(getSourceRenderedOp(), 0);
	}

	/**
	 * Updates the source for the rendered nodes.  This method will
	 * perform only the necessary processing to make the new source images
	 * available in the chain, as well as rendering any cache to use the new
     * source.
	 */
	protected void processSourceChange() throws ApplicationException
	{
		// A source change while disabled is deferred. processEnableChange checks isSourceChanged
		// and rebuilds the cache when enabled again.
		if (enabled)
		{
			opGamma.setSource(getSourcePlanarImage(), 0);
			outputCache = performOperation(true);
			opEnable.setSource(outputCache, 0);
		}
	}
	
	/**
	 * Processes the enable variable by using a cached image for operator's result,
     * and then - if enabled again - creating a new cache if the source has changed.
	 */
	protected void processEnableChange() throws ApplicationException
	{
		if (enabled)
		{
			//Create new cache if source has changed
			if (isSourceChanged())
			{
				opGamma.setSource(getSourcePlanarImage(), 0);
                outputCache = performOperation(true);
			}
			
			// initRenderedNode caches only when enabled, so a treatment created disabled has no
			// cache on its first enable.
			if(outputCache == null) outputCache = performOperation(true);
			opEnable.setSource(outputCache, 0);
		}
		else opEnable.setSource(getSourceRenderedOp(), 0);
	}


    /**
     * Returns the localized label used when this property treatment is displayed on the GUI
     */
    @Override
    public String getLocalizedLabel() 
    {
    	return myBundle.getString("localized.label");
    }
    
    /**
     * Returns the localized tool tip used when this property treatment is displayed on the GUI
     */
    @Override
    public String getLocalizedTooltip() 
    {
    	return myBundle.getString("localized.tooltip");
    }
    
    /**
     * Creates this property treatment's set of GUI parameters.
	 * @return - GuiParameterSet containing this class's gui parameters (sliders, buttons, labels, etc)
     */
    @Override
	public GuiParameterSet getGuiParameterSet() throws ApplicationException
	{
    	((DebuggerService)Application.getUtilities().getModuleManager().getModule("debugger")).
				logMessage("GammaTreatment","getGuiParameterSet");
    	
    	GuiParameterSet set;
		GuiParameterService gps = (GuiParameterService)Application.getUtilities().getModuleManager().
			getModule("parameters");
    
    	//Create new parameter set and controls
		set = (GuiParameterSet)gps.GUIParameterFactory("GuiParameterSet", myBundle.getString("control.set.label"),
			myBundle.getString("control.set.tooltip"), 0, true);
		if(readOnly)
		{
			readOnlyLabel = (GuiParameterLabel)gps.GUIParameterFactory(
				"GuiParameterLabel",myBundle.getString("read.only.label"),
				myBundle.getString("read.only.tooltip"),0,false);
			readOnlyLabel.setText(myBundle.getString("read.only.value") + Double.toString(gamma));
			set.add(readOnlyLabel);
		}
		else
		{	
			gammaSlider = (GuiParameterSlider)gps.GUIParameterFactory(
				"GuiParameterSlider", myBundle.getString("control.gamma.label"), 
				myBundle.getString("control.gamma.tooltip"), -1, false);
			gammaSlider.setLabelType(GuiParameterSlider.AUTOMATIC_LABELS);
			gammaSlider.setScaleType(GuiParameterSlider.SCALE_LOGARITHMIC);
			// The bounds are reciprocals, so the LUT exponent 1/gamma also runs from 1/6 to 6.
			gammaSlider.setMinValue(1d/6d);
			gammaSlider.setMaxValue(6);
			gammaSlider.setIncrement(0.01);
			gammaSlider.setTickCount(5);
			gammaSlider.setLabelCount(5);
			gammaSlider.setValueDisplayFormat("%.2f");
			gammaSlider.setInitialValue(gamma);
			gammaSlider.setMinLabel(myBundle.getString("gamma.slider.minlabel"));
			gammaSlider.setMaxLabel(myBundle.getString("gamma.slider.maxlabel"));
	
			//GuiParameterChangeListener
			gammaSlider.addGUIParameterChangeListener(this);
			
			set.add(gammaSlider);
			setGuiEnabled(isGuiEnabled());
		}
		return set;
	}

    /**
     * Resets this treatment to its default gamma, unless it is locked.  If useCommand
     * is true, the reset is wrapped into a Command so it can be undone; otherwise the
     * default gamma is set directly.
     */
    @Override
    public void resetToDefault(boolean useCommand) throws ApplicationException 
    {
		// A locked treatment ignores resets, including those replayed through ResetCommand.redo,
		// which calls back into this method.
		if(isLocked()) return;
		if (useCommand) myInvoker.invoke(new ResetCommand());
		else setGamma(DEFAULT_GAMMA,true,false);
    }
    
    /**
     * Convenience method to enable and disable this treatment's gui parameters
     */
    @Override
	protected void setGuiEnabled(boolean guiEnabled) throws ApplicationException
	{
    	if(gammaSlider != null) gammaSlider.setEnabled(isGuiEnabled());
	}
    
    /*
	 * GuiParameterListener Methods
	 */
    
	/* 
	 * While the slider is adjusting, applies the gamma in realtime.  When adjusting
	 * ends, adds a new GammaCommand to the invoker.
	 */
	public void dataChanged(GuiParameterData source, boolean adjusting) throws ApplicationException
	{
		if(source == gammaSlider)
		{
			// Captured only on the first event of a drag, so startGamma keeps the value from
			// before dragging began.
			if (startDataChange) startGamma = gamma;
			if (!adjusting)
			{
				// Release ends the drag. One undoable command covers the whole drag, and the flag
				// rearms for the next drag.
				myInvoker.invoke(new GammaCommand());
				startDataChange = true;
			}
			else
			{
				if (startDataChange) startDataChange = false;
				// Intermediate values are applied in realtime and bypass the invoker, so they
				// leave no undo entries.
				setGamma(gammaSlider.getValue().doubleValue(),false,true);
			}
		}
	}
	
	/**
	 * Creates a new LookupTableJAI to be used as the LUT for performing the gamma
	 * transform.  The table size is chosen from the largest channel depth of the
	 * source image (8 or 16 bit).
	 * 
	 * This method records the pixelSize (bit depth of the source image) for
	 * future reference.
	 * 
	 * @param gamma
	 * 
	 * @return LookupTableJAI
	 * @throws ApplicationException if the bit depth is not supported
	 */
	private LookupTableJAI getLUT(double gamma) throws ApplicationException
	{
		byte[] lutByte;          // byte pixel bit mapping
		short[] lutShort;       // unsigned short pixel bit mapping
		Object lutData;
		LookupTableJAI newLut;
		
		// Check to see if we can use the current LUT
		if ( pixelSize == getSourcePlanarImage().getColorModel().getPixelSize() && this.gamma == gamma && lut != null )
		{
			return lut;
		}
		
		// Can not reuse, proceed to gen new Lookup Table!
		lutData = null;
		pixelSize = getSourcePlanarImage().getColorModel().getPixelSize();
		int channelCnt = getSourcePlanarImage().getColorModel().getNumComponents();
		int[] channelDepths = getSourcePlanarImage().getColorModel().getComponentSize();
		int maxChannelDepth = 0;
		for (int i=0; i < channelCnt; i++)
		{
			if (channelDepths[i]  > maxChannelDepth) maxChannelDepth = channelDepths[i];
		}
	
		// create the LUT
		if (maxChannelDepth == 8)
		{
			byte  newPixVal;           // [0,255]
			lutByte = new byte[256];
			double OOfSrc = 255.0D;    // original normalized value
			for (	int pixValue=0; pixValue < lutByte.length; pixValue++)
			{
				// out = 255 * (in/255)^(1/gamma), truncated. With the default gamma 0.8, input 128
				// gives 255 * 0.502^1.25 = 107.7, stored as 107, so gamma below 1 darkens. Results
				// above 127 wrap to negative bytes, but JAI reads byte data as unsigned.
				newPixVal = (byte)( OOfSrc * Math.pow( (pixValue/OOfSrc), (1/this.gamma) ) );
				lutByte[pixValue] = newPixVal;
			}
			
			newLut = new LookupTableJAI(lutByte);
		}
		// 16 bit gamma LUT
		else if ( maxChannelDepth == 16)
		{
			short newPixVal;          // 'cast' to unsigned short, [0, 65535]
			lutShort = new short[65536];
			double OOfSrc = 65535.0D; // original normalized value
			for (	int pixValue=0; pixValue < lutShort.length; pixValue++)
			{
				// Same curve over 0..65535. An output of 65535 casts to short -1, which the
				// unsigned flag below reads back as 65535.
				newPixVal = (short)( OOfSrc * Math.pow( (pixValue/OOfSrc), (1/this.gamma) ) );
				lutShort[pixValue] = newPixVal;
			}
			
			newLut = new LookupTableJAI(lutShort,true);	//Mark unsigned = TRUE !!			
		}
		else throw new ApplicationException("Error 157: The given bit depth is not supported.");

		return newLut;
	}
	
	/**
     * Returns this operator's gamma value.
     */
    public double getGamma()
	{
		return gamma;
	}
    
	/**
     * Sets this operator's gamma value and updates the rendered image chain.
     */
	public void setGamma(double gamma, boolean updateSliders, boolean realtime) throws ApplicationException
	{
		// The field is set before updateRenderedGraph because getLUT builds the table from
		// this.gamma.
		this.gamma = gamma;
		updateRenderedGraph(realtime);
		
		//Update sliders if parameter was modified by an Invoker (undo/redo)
		if (updateSliders)
		{
			// Only undo, redo and reset ask for this. During a drag the slider already shows the
			// value.
			if(gammaSlider != null) gammaSlider.setValue(this.gamma, false, false);
			if(readOnlyLabel != null)
				readOnlyLabel.setText(myBundle.getString("read.only.value") + 
				Double.toString(this.gamma));
		}
	}
	
	/**
	 * Updates the gamma LUT parameter of the internal "lookup" operator and
	 * reconnects or re-caches the output as needed.
	 * 
	 * Note: processOperatorDataChanged() is called afterwards to notify the
	 * operator listeners.
	 * 
	 * @throws  ApplicationException
	 *    if LUT generation or rendering fails
	 */
	private void updateRenderedGraph(boolean realtime) throws ApplicationException
	{
		// flag if realtime setting is changing
		boolean rtChanged = (realtimeLast != realtime);
		realtimeLast = realtime;
		
		setChanged(true);
		// Replacing parameter 0 of the lookup node makes it re-render with the new table.
		opGamma.setParameter(getLUT(gamma),0);
		
		// in the event realtime has gone from OFF to ON, connect opEnable
		// directly to the live result (opResult)
		if (enabled && rtChanged && realtime)
		{
			// Realtime steps show the live node, so each drag step avoids rendering a full cache.
			opEnable.setSource(opResult, 0);
		}
		
		// when not realtime, cache new graph output
		if (enabled && !realtime)
		{
			// Non-realtime calls (drag release, undo, reset) render a fresh cache and point
			// opEnable at it. This moves output off the live node once a final value is set.
			outputCache = performOperation(true);
			opEnable.setSource(outputCache, 0);
		}
		// While disabled opEnable keeps the source; processEnableChange renders a new cache on re-enable.
		else if (!enabled) outputCache = null;
		System.out.println("GT.updateRendereredGraph, rt:" + realtime + ", listeners:" + getOperatorListenerCount());
		// The realtime flag is passed on so listeners can tell drag previews from final values.
		processOperatorDataChanged(realtime);
	}
	
	/**
     * Returns this operator's editNode as defined by the Operator interface.
     */
    public RenderedOp getEditNode() throws ApplicationException
    {
    	return getRenderedNode();
    }
    
	/**
     * Copies the settings of the given operator into this one.
     */
	public void copySettings(Operator operator) throws ApplicationException
	{
		super.copySettings(operator);
		if(operator instanceof GammaTreatment)
		{
			// Assigns the field directly rather than through setGamma, so no graph update or
			// listener notification happens here.
			gamma = ((GammaTreatment)operator).gamma;
		}
	}
	
	/**
     * Returns the name of the icon used to represent an operator instance
     * of this class type.
     */
    public String getIconName() throws ApplicationException                                                                                            
    {
		return "gamma_operator.png";
	}

	/**
	 * Sets the gamma value without updating the rendered graph.
	 * @param gamma at exit new gammaTreatment has this value
	 */
	public void initData (double gamma)
	{
		// The rendered graph and slider are not touched, so they keep the previous gamma until
		// rendered again.
		this.gamma = gamma;
	}

	/**
	 * Returns an auxiliary panel for this treatment.
	 * @return
	 * @throws ApplicationException
	 */
	@Override
	public JPanel getAuxiliaryPanel() throws ApplicationException {
		JPanel auxPanel = new JPanel();
		// Mid grey, 128 in each channel.
		auxPanel.setBackground(new Color(0x0080,0x0080,0x0080));
		auxPanel.setLayout(new BoxLayout(auxPanel, BoxLayout.Y_AXIS));
		
		// Get the GUI Parameter Service
    	GuiParameterService gps = (GuiParameterService)Application.getUtilities().getModuleManager().
    		getModule("parameters");
		
		//Create new parameter set and controls
		GuiParameterSet	set	= (GuiParameterSet)	gps.GUIParameterFactory("GuiParameterSet", myBundle.getString("control.set.label"),
				myBundle.getString("control.set.tooltip"), 0, true);
		
		setGuiEnabled(isGuiEnabled());

		return auxPanel;
	}
	
	/*
	 * Commands
	 */
	
	private class GammaCommand implements Command
	{
		/**
		 * Gamma from before the drag. Undo and redo swap it with the current value.
		 */
		double old;
		public void execute() throws ApplicationException
		{
			old = startGamma;
			// Applies the slider's final value without realtime, which renders the cache.
			setGamma(gammaSlider.getValue().doubleValue(),false,false);
		}

		public boolean canUndo()
		{
			return true;
		}

		public void undo() throws ApplicationException
		{
			// Swapping old and current means a second call reapplies the undone value. redo relies
			// on this.
			double temp = old;
			old = getGamma();
			setGamma(temp,true,false);
		}

		public boolean canRedo()
		{
			return true;
		}

		public void redo() throws ApplicationException
		{
			undo();
		}

		public String getName()
		{
			return myBundle.getString("gamma.parameter.command.name");	
		}
	}
	
	private class ResetCommand implements Command
	{	
		double old;
		
		public ResetCommand()
		{}
		
		public void execute() throws ApplicationException
		{
			// Recorded on every execute, so a redo after undo restores the value current at that
			// time.
			old = getGamma();
			resetToDefault(false);
		}

		public boolean canUndo()
		{
			return true;
		}

		public void undo() throws ApplicationException
		{
			double temp = old;
			old = getGamma();
			setGamma(temp,true,false);
		}

		public boolean canRedo()
		{
			return true;
		}

		public void redo() throws ApplicationException
		{
			execute();
		}

		public String getName()
		{
			return myBundle.getString("reset.command.name");
		}
	}

}
