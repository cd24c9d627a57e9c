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
import java.awt.RenderingHints;
import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.renderable.ParameterBlock;
import java.io.Serializable;

import javax.media.jai.ImageLayout;
import javax.media.jai.JAI;
import javax.media.jai.LookupTableJAI;
import javax.media.jai.RenderedOp;

/**
 * PsuedoColorTreatment
 * 
 *
 */
public class PseudoColorTreatment extends Treatment implements GuiParameterChangeListener, Serializable {

	/**
	 * Constants.
	 */
	/** default phase angle */
	public final transient double DEFAULT_PHASE = 180.0;

	/**
	 * Specific GUI components.
	 */
	/** phase angle slider */
	private transient GuiParameterSlider phaseSlider = null;
	/** label to display current phase angle (used when read only) */
	private transient GuiParameterLabel readOnlyLabel = null;

	private transient boolean startDataChange = true;
	private transient double startPhase = 0.0;

	/**
	 * Basic data.
	 */
	/** phase angle */
	private double phase;
	/** pixel size */
	private transient int pixelSize;
	/** lut */
	private transient LookupTableJAI lut;
	/** gray scale copy operator */
	private transient RenderedOp opGrayCopy;
	/** PseudoColor operator */
	private transient RenderedOp opPsuedoColor;
	/** copy of real time or cached mode. "false" is cached, "true" is real time */
	private transient boolean realtimeLast;

	/**
	 * Initializes constants and default data.
	 */
	public PseudoColorTreatment() {
		super();
		// uses default phase angle
		phase = DEFAULT_PHASE;
		// Only phase is non-transient, so after deserialization these fields come back as 0, null
		// and false without this constructor running.
		pixelSize = 0;
		lut = null;
		opGrayCopy = null;
		opPsuedoColor = null;
		realtimeLast = false;
	}

	protected void initRenderedNode() throws ApplicationException {
		// get info about source image
		int[] bitsPerSample = getSourcePlanarImage().getColorModel().getComponentSize();
		int numBands = getSourcePlanarImage().getColorModel().getNumComponents();

		// graph for gray scale copy of source (chain of 2: source, copy)
		ParameterBlock pbGrayCopy = new ParameterBlock();
		pbGrayCopy.addSource(getSourcePlanarImage());
		// A one-band source feeds the lookup directly; only multi-band sources are converted to
		// gray.
		if (numBands != 1) {
			// build colorspace and color model to convert to gray scale
			ColorSpace cs = ColorSpace.getInstance(ColorSpace.CS_GRAY);
			ColorModel cm = null;
			// Depth comes from the first component only; anything but 8 or 16 bits aborts before
			// the gray copy is built.
			if (bitsPerSample[0] == 8) {
				// gray scale color model, 8 bits, unsigned
				cm = new ComponentColorModel(cs, new int[] {8}, false, false, Transparency.OPAQUE, DataBuffer.TYPE_BYTE);
			} else if (bitsPerSample[0] == 16) {
				// gray scale color model, 16 bits, unsigned
				cm = new ComponentColorModel(cs, new int[] {16}, false, false, Transparency.OPAQUE,
						DataBuffer.TYPE_USHORT);
			} else {
				// can't do anything with other formats
				throw new ApplicationException("Error 164: PsuedoColorTreatment: " + bitsPerSample[0]
						+ " bits not supported for gray scale");
			}
			// add color model as parameter and render graph
			pbGrayCopy.add(cm);

			// build layout and render ColorConvert
			ImageLayout il = new ImageLayout();
			il.setColorModel(cm);
			il.setSampleModel(cm.createCompatibleSampleModel(getSourcePlanarImage().getWidth(), getSourcePlanarImage()
					.getHeight()));
			// The layout hint sets the destination color and sample model to the one-band gray
			// model at the source's width and height; ColorConvert itself only receives the color
			// model.
			opGrayCopy = JAI.create("ColorConvert", pbGrayCopy, new RenderingHints(JAI.KEY_IMAGE_LAYOUT, il));
		} else {
			// just make a copy (which will be a new chain)
			opGrayCopy = JAI.create("null", pbGrayCopy);
		}

		// get LUT
		ParameterBlock pbLookup = new ParameterBlock();
		pbLookup.addSource(opGrayCopy);
		// getLUT reads the color model of opGrayCopy, so the gray copy has to be built before this
		// call.
		pbLookup.add(getLUT(phase));

		// render colorized gray scale operator
		opPsuedoColor = JAI.create("lookup", pbLookup);

		// render result output op
		opResult = JAI.create("null", opPsuedoColor);

		// graph for enable switch
		ParameterBlock pbEnable = new ParameterBlock();
		// opResult is the live chain used in real time. opEnable is the switch the rest of the
		// graph reads, fed from outputCache when enabled and from the untouched source when
		// disabled.
		if (enabled) {
			// cache output
			outputCache = performOperation(true);
			pbEnable.addSource(outputCache);
		} else {
			// just pass source through to new chain
			pbEnable.addSource(getSourceRenderedOp());
		}
		opEnable = JAI.create("null", pbEnable);
	}

	/**
	 * The gray copy is rebuilt because a new source may differ in band count or depth; the lookup
	 * operator is kept and only its source and table are replaced. When disabled nothing is
	 * rebuilt and the source passes straight through.
	 */
	protected void processSourceSwitch() throws ApplicationException {
		if (enabled) {
			// get info about source image
			int[] bitsPerSample = getSourcePlanarImage().getColorModel().getComponentSize();
			int numBands = getSourcePlanarImage().getColorModel().getNumComponents();

			// graph for gray scale copy of source (chain of 2: source, copy)
			ParameterBlock pbGrayCopy = new ParameterBlock();
			pbGrayCopy.addSource(getSourcePlanarImage());
			if (numBands != 1) {
				// build colorspace and color model to convert to gray scale
				ColorSpace cs = ColorSpace.getInstance(ColorSpace.CS_GRAY);
				ColorModel cm = null;
				if (bitsPerSample[0] == 8) {
					// gray scale color model, 8 bits, unsigned
					cm = new ComponentColorModel(cs, new int[] {8}, false, false, Transparency.OPAQUE,
							DataBuffer.TYPE_BYTE);
				} else if (bitsPerSample[0] == 16) {
					// gray scale color model, 16 bits, unsigned
					cm = new ComponentColorModel(cs, new int[] {16}, false, false, Transparency.OPAQUE,
							DataBuffer.TYPE_USHORT);
				} else {
					// can't do anything with other formats
					throw new ApplicationException("Error 164: PsuedoColorTreatment: " + bitsPerSample[0]
							+ " bits not supported for gray scale");
				}
				// add color model as parameter and render graph
				pbGrayCopy.add(cm);

				// build layout and render ColorConvert
				ImageLayout il = new ImageLayout();
				il.setColorModel(cm);
				il.setSampleModel(cm.createCompatibleSampleModel(getSourcePlanarImage().getWidth(),
						getSourcePlanarImage().getHeight()));
				opGrayCopy = JAI.create("ColorConvert", pbGrayCopy, new RenderingHints(JAI.KEY_IMAGE_LAYOUT, il));
			} else {
				// just make a copy (which will be a new chain)
				opGrayCopy = JAI.create("null", pbGrayCopy);
			}

			// swap source for PseudoColor operator
			opPsuedoColor.setSource(opGrayCopy, 0);
			// The gray copy may have changed between 8 and 16 bits, so the table is rebuilt for
			// it.
			opPsuedoColor.setParameter(getLUT(phase), 0);

			// re-cache output
			outputCache = performOperation(true);
			opEnable.setSource(outputCache, 0);
		} else {
			// swap new chain
			opEnable.setSource(getSourceRenderedOp(), 0);
		}
	}

	/**
	 * Only the gray copy's source is repointed; its conversion stays as built, so the new source
	 * has to share the old one's band count and depth. When disabled nothing happens.
	 */
	protected void processSourceChange() throws ApplicationException {
		if (enabled) {
			// source changed, update gray scale operator and re-cache
			opGrayCopy.setSource(getSourcePlanarImage(), 0);
			outputCache = performOperation(true);
			opEnable.setSource(outputCache, 0);
		}
	}

	protected void processEnableChange() throws ApplicationException {
		if (enabled) {
			// If the source changed and no cache exists, only one render happens, since the second
			// check then finds a cache.
			if (isSourceChanged()) {
				// source changed, update gray scale operator and re-cache
				opGrayCopy.setSource(getSourcePlanarImage(), 0);
				outputCache = performOperation(true);
			}
			if (outputCache == null) {
				outputCache = performOperation(true);
			}
			opEnable.setSource(outputCache, 0);
		} else {
			// swap new chain
			opEnable.setSource(getSourceRenderedOp(), 0);
		}
	}

	/**
	 * getLocalizedLabel: required operator interface method.
	 * 
	 * @see Operator
	 * 
	 * @return operator localized label
	 */
	public String getLocalizedLabel() {
		return myBundle.getString("localized.label");
	}

	/**
	 * getLocalizedTooltip: required operator interface method.
	 * 
	 * @see Operator
	 * 
	 * @return operator localized tooltip
	 */
	public String getLocalizedTooltip() {
		return myBundle.getString("localized.tooltip");
	}

	/**
	 * getGuiParameterSet: required operator interface method.
	 * 
	 * @see Operator
	 * 
	 * @return PseudoColor parameter set
	 * @throws ApplicationException
	 */
	public GuiParameterSet getGuiParameterSet() throws ApplicationException {
		GuiParameterService parameterService = (GuiParameterService) Application.getUtilities().getModuleManager()
				.getModule("parameters");
		GuiParameterSet parameterSet = (GuiParameterSet) parameterService.GUIParameterFactory("GuiParameterSet",
				myBundle.getString("control.set.label"), myBundle.getString("control.set.tooltip"),
				0, true);

		if (readOnly) {
			// make a label rather than a slider
			readOnlyLabel = (GuiParameterLabel) parameterService.GUIParameterFactory("GuiParameterLabel", myBundle
					.getString("read.only.label"), myBundle.getString("read.only.tooltip"), 0,
					false);
			readOnlyLabel.setText(myBundle.getString("read.only.value") + Double.toString(phase));
			parameterSet.add(readOnlyLabel);
		} else {
			// construct phase parameter - build components
			phaseSlider = (GuiParameterSlider) parameterService.GUIParameterFactory("GuiParameterSlider", myBundle
					.getString("control.phase.label"), myBundle.getString("control.phase.tooltip"),
					-1, false);

			phaseSlider.setLabelType(GuiParameterSlider.AUTOMATIC_LABELS);
			phaseSlider.setInitialValue(phase);
			// Range 0..360 degrees in steps of 1, with 36 ticks 10 degrees apart.
			phaseSlider.setMinValue(0.0);
			phaseSlider.setMaxValue(360.0);

			// set step size
			phaseSlider.setIncrement(1.0);

			// set major tick spacing
			phaseSlider.setTickCount(36);
			phaseSlider.setTickSpacing(10.0);

			// set display format
			phaseSlider.setValueDisplayFormat("%.0f");

			// make this class slider listener
			phaseSlider.addGUIParameterChangeListener(this);

			// put phase parameter into parameter set
			parameterSet.add(phaseSlider);
			// Applies the current enable state to the newly built slider.
			setGuiEnabled(isGuiEnabled());
		}

		// return built parameter set
		return parameterSet;
	}

	/**
	 * resetToDefault: reset to default values implementation
	 * @param undoable
	 * @throws ApplicationException
	 */
	public void resetToDefault(boolean undoable) throws ApplicationException {
		if (!isLocked()) {
			if (undoable) {
				// Undoable resets go through ResetCommand, whose execute calls back here with
				// undoable false; a locked treatment ignores both paths.
				myInvoker.invoke(new ResetCommand());
			} else {
				// set phase to default value
				setPhase(DEFAULT_PHASE, true, false);
			}
		}
	}

	/**
	 * setGuiEnabled: enables/disables slider.
	 * 
	 * @throws ApplicationException 
	 */
	protected void setGuiEnabled(boolean enabled) throws ApplicationException {
		// only update controls if they've been constructed
		if (phaseSlider != null) {
			phaseSlider.setEnabled(isGuiEnabled());
		}
	}

	/**
	 * dataChanged: handles phase slider changes.
	 * 
	 * @param sender
	 *            parameter composite
	 * @param realTime
	 *            realtime flag
	 * 
	 * @throws ApplicationException 
	 */
	public void dataChanged(GuiParameterData sender, boolean realTime) throws ApplicationException {
		// phase changed
		if (sender == phaseSlider) {
			// startPhase records the phase when a drag begins. Realtime events move the image
			// without a command; the final non-realtime event creates one PhaseCommand whose
			// execute reads startPhase, so a single undo returns to the phase before the drag.
			if (startDataChange) {
				startPhase = this.phase;
			}
			if (!realTime) {
				myInvoker.invoke(new PhaseCommand());
				// Arms the next event to record a new starting phase.
				startDataChange = true;
			} else {
				if (startDataChange) {
					startDataChange = false;
				}
				setPhase(phaseSlider.getValue().doubleValue(), false, true);
			}
		}
	}

	/**
	 * getLUT: gets the lut for the specified phase.
	 * 
	 * @param phase
	 *            input phase
	 * 
	 * @return psuedo color look up table
	 * @throws ApplicationException
	 */
	private LookupTableJAI getLUT(double phase) throws ApplicationException {
		// debug
		getDebugger().logMessage(this, "getLUT() method called.");
		getDebugger().logMessage(this, "phase = " + phase);
		// temporary LookupTableJAI
		LookupTableJAI tempLut = null;
		// case: current LUT stored locally is no longer valid
		if ((this.pixelSize != opGrayCopy.getColorModel().getPixelSize()) || (this.phase != phase) || (this.lut == null)) {
			// debug
			getDebugger().logMessage(this, "Building a new LUT.");
			// save current state data
			this.pixelSize = opGrayCopy.getColorModel().getPixelSize();
		}
		// return current lut
		else 
		{
			getDebugger().logMessage(this, "Reusing previous LUT.");
			return this.lut;
		}
		// build a new LUT
		// compute # of bits/band and # of bands of gray scale image
		int numBands = opGrayCopy.getColorModel().getNumComponents();
		int[] bitsPerSample = opGrayCopy.getColorModel().getComponentSize();
		int maxBitsPerSample = 0;
		for (int i = 0; i < numBands; i++) {
			if (bitsPerSample[i] > maxBitsPerSample) {
				maxBitsPerSample = bitsPerSample[i];
			}
		}

		// Only an exact 8-bit maximum gets the 256-entry table; every other depth, 16 included,
		// gets 65536 entries indexed by the gray sample.
		if (maxBitsPerSample == 8) {
			// debug
			getDebugger().logMessage(this, "building 8-bit LUT");
			byte[][] b = new byte[3][256];

			int C = 256;
			int nColors = b[0].length;
			double Cn = C;

			PseudoColorHelper cm = new PseudoColorHelper();
			cm.setC(Cn);
			// Degrees to radians: the default 180 gives PI, 90 gives PI/2.
			cm.setPhase(this.phase*2.0*Math.PI/360.0);
			
			for (int i = 0; i < b[0].length; i++) {
				Color c = cm.computeColorValue(i, nColors);
				// The cast keeps the low 8 bits, so 200 is stored as -56; the lookup reads byte
				// tables as unsigned.
				b[0][i] = (byte) c.getRed();
				b[1][i] = (byte) c.getGreen();
				b[2][i] = (byte) c.getBlue();
			}

			// build 8-bit LUT
			tempLut = new LookupTableJAI(b);
		} else
		{
			// debug
			getDebugger().logMessage(this, "building 16 bit LUT");
			// byte table to create 16-bit-in / 8-bit-out LUT
			byte[][] b = new byte[3][65536];

			int nColors = b[0].length;
			int C = 65536;
			double Cn = C;

			PseudoColorHelper cm = new PseudoColorHelper();
			cm.setC(Cn);
			cm.setPhase(this.phase*2.0*Math.PI/360.0);
			for (int i = 0; i < b[0].length; i++) {
				Color c = cm.computeColorValue(i, nColors);
				b[0][i] = (byte) c.getRed();
				b[1][i] = (byte) c.getGreen();
				b[2][i] = (byte) c.getBlue();
			}

			// build 16-bit LUT
			tempLut = new LookupTableJAI(b);
		}

		// return built lut
		return tempLut;
	}

	/**
	 * getPhase: standard operator interface method.
	 * 
	 * @return phase angle in degrees [0,360]
	 */
	public double getPhase() {
		return phase;
	}

	/**
	 * setPhase: sets current phase value.<br>
	 * <ul>
	 * <li>if updateControls=true: will update the phase slider or label text</li>
	 * <li>if realTime=false: will compute the colorized/psuedo-colorized operator chained result in cached mode</li>
	 * <li>note: setPhase(phase, false, true) is used to show real-time data changes</li>
	 * </ul>
	 * @param phase
	 *            phase angle
	 * @param updateControls
	 *            "true" to update controls
	 * @param realTime
	 *            "true" for real time mode which uses the uncached result chain
	 * 
	 * @throws ApplicationException 
	 */
	public void setPhase(double phase, boolean updateControls, boolean realTime) throws ApplicationException {
		// update phase
		this.phase = phase;
		// update PsuedoColor results
		updateRenderedGraph(realTime);
		// update controls if asked
		if (updateControls) {
			if (phaseSlider != null) {
				phaseSlider.setValue(this.phase, false, false);
			}
			if (readOnlyLabel != null) {
				readOnlyLabel.setText(myBundle.getString("read.only.value") + Double.toString(this.phase));
			}
		}
	}

	/**
	 * updateRenderedGraph: used to recompute the PsuedoColor result when the phase changes. Sets the parameters of the
	 * pseudo color operator with LUT corresponding to this.phase value. Also performs the computation in cached mode
	 * when necessary (realTime=false).
	 * 
	 * @param realTime
	 *            "true" to reperform psuedo color colorized gray scale computations
	 * 
	 * @throws ApplicationException 
	 */
	private void updateRenderedGraph(boolean realTime) throws ApplicationException {
		// mode changed flag
		boolean doCaching = !(realtimeLast == realTime) || !realTime;
		// Real time reads the live opResult chain from the mode flip on; every cached-mode call
		// renders anew into outputCache.
		realtimeLast = realTime;

		setChanged(true);

		// always update lut
		opPsuedoColor.setParameter(getLUT(phase), 0);

		// if cache change does not match current state then need to update swtich input
		if (doCaching) {
			// The LUT is already set above, so a cache rendered here reflects the new phase.
			if (realTime) {
				// use uncached result chain
				opEnable.setSource(opResult, 0);
			} else {
				// compute and cache
				outputCache = performOperation(true);
				opEnable.setSource(outputCache, 0);
			}
		}
		
		// Switch to processOperatorDataChanged to update Image Box bindings
		processOperatorDataChanged(realTime);
	}

	/**
	 * Gets the JAI render chain for interactive editing.
	 * 
	 * @return JAI chain
	 * @throws ApplicationException
	 */
	public RenderedOp getEditNode() throws ApplicationException {
		return getRenderedNode();
	}

	/**
	 * Copies settings and current parameters from source operator.
	 * 
	 * @param opSource
	 *            source operator
	 * @throws ApplicationException
	 */
	public void copySettings(Operator opSource) throws ApplicationException {
		// copy treatment settings
		super.copySettings(opSource);

		// set phase to source phase
		if (opSource instanceof PseudoColorTreatment) {
			// Only the field is copied; the rendered graph is not refreshed here.
			phase = ((PseudoColorTreatment) opSource).phase;
		}
	}

	/**
	 * Gets operator Icon.
	 * 
	 * @return string name of the Icon resource
	 * @throws ApplicationException
	 */
	public String getIconName() throws ApplicationException {
		return "pseudocolor_operator.png";
	}

	/**
	 * initData: initialization routine that includes setting the data members and other initialization as needed.
	 * @param phase
	 */
	public void initData(double phase) {
		// Sets the field only; nothing is re-rendered.
		this.phase = phase;
	}
	
	/**
	 * PseudoColorHelper: helper class computing the pseudo color value of a gray scale level on a color helix.
	 */
	public class PseudoColorHelper {

		private DebuggerService debugService;
		// constants for computeColorValue()
		private boolean constantsSetup = false;
		
	    // constant for computeColorValue()
		final double SQRT3 = Math.sqrt(3.0);	// result
		final double SQRT6 = Math.sqrt(6.0);	// result
		final double SQRT32 = Math.sqrt(3.0/2.0);	// result
		final double K = 1.0/(2.0*SQRT3);		// result
		
		final double M11 = 1.0 + SQRT3;         // r' = r*M11 + g*M12 +     b*M13
		final double M12 = 1.0 - SQRT3;         // g' = r*M21 + g*M22 +     b*M23
		final double M13 = 2.0;                 // b' = r*M31 + g*M32 +     b*M33
		final double M21 = M12;                 
		final double M22 = M11;
		final double M23 = 2.0;
		final double M31 = -2.0;
		final double M32 = -2.0;
		final double M33 = 2.0;
		
		double N;		// result
		double Cmax;	// result
		double n; 		// result
		double w;		// result
		// data for computeColorValue()
		private double C = Math.pow(2.0,16.0);
		private double phase = 0.0;

		/**
		 * Constructor.
		 */
		public PseudoColorHelper() {
			// If the debugger module cannot be found, a shutdown is requested instead of throwing,
			// and debugService stays null.
			try {
				debugService =
					(DebuggerService)
					Application.getUtilities().getModuleManager().getModule("debugger");
			} catch (ApplicationException e) {
				Application.getInstance().requestApplicationShutdown(e);
			}
		}
		
		/**
		 * setupConstants: setup the constants used by computeColoValue() based on the current values of the data 
		 * members.
		 */
		private void setupConstants()
		{
			N = 256;
			// Cmax = PI*65536/sqrt(18) ≈ 48528, so a C of 65536 is lowered to it while a C of 256
			// stays as is.
			Cmax = Math.PI*Math.pow(N,2)/(SQRT6*SQRT3);
			debugService.logMessage(this,"Cmax = "+Cmax);
			if(C>Cmax) { this.C = Cmax; }
			debugService.logMessage(this,"C = "+C);
			
			// With N = 256 this is SQRT6*SQRT3/PI ≈ 1.350, so w = 2*PI*n ≈ 8.485 radians; neither
			// value depends on C.
			this.n = 256*SQRT6*SQRT3/(N*Math.PI);
			debugService.logMessage(this,"n = "+n);
			this.w = 2.0*Math.PI*this.n;
			debugService.logMessage(this,"w = "+w);
			
		}
		
		/**
		 * computeColorValue: computes the color for the input on the Helix.
		 * <p>
		 * This method is called by getLUT().
		 *
		 * @param alpha - Custom parameter for use within the computation of the color (@see getLUT())
		 * @return The color associated with the gray scale value.
		 */
		public Color computeColorValue(double alpha) {
			// If constants have not been setup, do that now
			if(!this.constantsSetup) { setupConstants(); this.constantsSetup = true;}
			
			// Compute the rgb values
			double a = SQRT32*alpha*(1-alpha);
			// a, the helix radius, is zero at alpha 0 and 1 and peaks at alpha 0.5 (SQRT32*0.25 ≈
			// 0.306), while l climbs the gray axis. At alpha 0 every channel is 0 (black); at
			// alpha 1, r = g = b = K*2*SQRT3 = 1 (white).
			double l = SQRT3*alpha;
			// From black to white chi advances by w ≈ 8.485 radians, about 1.35 turns; phase only
			// rotates where that turn starts.
			double chi = w*alpha+phase;
			double x = a*Math.sin(chi);
			double y = a*Math.cos(chi);
			// Each channel works out to alpha plus or minus at most alpha*(1-alpha), because
			// K*2*SQRT3 = 1 and the x,y weights have length SQRT8 with K*SQRT8*SQRT32 = 1. So
			// every channel stays within [alpha², alpha*(2-alpha)], inside [0,1], which keeps the
			// rounded values in the 0..255 range that new Color requires.
			double r = K*(M11*x+M12*y+M13*l);
			double g = K*(M21*x+M22*y+M23*l);
			double b = K*(M31*x+M32*y+M33*l);
			// scale & round the results
			int R = (int)Math.round(r*255);
			int G = (int)Math.round(g*255);
			int B = (int)Math.round(b*255);
			// Return the result
			return new Color(R,G,B);
		}
		
		/**
		 * computerColorValue: Computes the rgb values for the input on the Helix.  
		 * <p>
		 * Used by getLUT() to fill the look up table.
		 * </p>
		 *
		 * @param i - index within the LUT
		 * @param n - number of gray scale values to map (i.e. n=65536 for a 16-bit image)
		 * @return The color associated with the index.
		 */
		public Color computeColorValue(int i, int n){
			// Maps the index to alpha in [0,1]: the first index gives 0 and the last gives 1; with
			// n = 256, index 128 gives 128/255 ≈ 0.502. The parameter n is the table length and
			// hides the field n.
			return computeColorValue(i/((double)(n-1)));
		}
		
		/**
		 * setC: Sets the value for C and forces the constants to be recomputed.
		 *
		 * @param Cset - C setting
		 */
		public void setC(double Cset){
			this.C = Cset;
			// Constants are recomputed lazily on the next computeColorValue call; setPhase needs
			// no reset because phase is read on every call.
			this.constantsSetup = false;
		}
		
		/**
		 * getPhase: Gets the phase parameter used in the computation of the final colored pixel.
		 * 
		 * @return the phase parameter
		 */
		public double getPhase(){
			return this.phase;
		}
		
		/**
		 * setPhase: Sets the phase parameter used in the computation of the final colored pixel.
		 *
		 * @param pset - phase value
		 */
		public void setPhase(double pset){
			this.phase = pset;
		}
		
	}
	
	private class PhaseCommand implements Command {
		
		/**
		 * first phase
		 */
		double old;
		
		/**
		 * Constructs the command.
		 */
		public PhaseCommand() {
			// nothing more to do
		}

		/* (non-Javadoc)
		 * @see com.renreria.lisa.modules.invoker.Command#execute()
		 */
		public void execute() throws ApplicationException {
			// The old value is captured at execute, not construction. The slider already shows the
			// new value, so controls are not updated.
			old = startPhase;
			setPhase(phaseSlider.getValue().doubleValue(), false, false);
		}

		/* (non-Javadoc)
		 * @see com.renreria.lisa.modules.invoker.Command#canUndo()
		 */
		public boolean canUndo() {
			return true;
		}
	
		/* (non-Javadoc)
		 * @see com.renreria.lisa.modules.invoker.Command#undo()
		 */
		public void undo() throws ApplicationException {
			// Swaps old with the current phase, so each call flips between the two values; redo
			// simply repeats it.
			double save = old;
			old = getPhase();
			setPhase(save, true, false);
		}
	
		/* (non-Javadoc)
		 * @see com.renreria.lisa.modules.invoker.Command#canRedo()
		 */
		public boolean canRedo() {
			return true;
		}
	
		/* (non-Javadoc)
		 * @see com.renreria.lisa.modules.invoker.Command#redo()
		 */
		public void redo() throws ApplicationException {
			undo();
		}
	
		/* (non-Javadoc)
		 * @see com.renreria.lisa.modules.invoker.Command#getName()
		 */
		public String getName() {
			return myBundle.getString("phase.parameter.command.name");
		}
	}
	
	private class ResetCommand implements Command {
		
		/**
		 * first phase
		 */
		double old;
		
		/**
		 * Constructs the command.
		 */
		public ResetCommand() {
			// nothing more to do
		}

		/* (non-Javadoc)
		 * @see com.renreria.lisa.modules.invoker.Command#execute()
		 */
		public void execute() throws ApplicationException {
			// Saved even when resetToDefault changes nothing because the treatment is locked; undo
			// then sets the same phase again.
			old = getPhase();
			resetToDefault(false);
		}

		/* (non-Javadoc)
		 * @see com.renreria.lisa.modules.invoker.Command#canUndo()
		 */
		public boolean canUndo() {
			return true;
		}
	
		/* (non-Javadoc)
		 * @see com.renreria.lisa.modules.invoker.Command#undo()
		 */
		public void undo() throws ApplicationException {
			double save = old;
			old = getPhase();
			setPhase(save, true, false);
		}
	
		/* (non-Javadoc)
		 * @see com.renreria.lisa.modules.invoker.Command#canRedo()
		 */
		public boolean canRedo() {
			return true;
		}
	
		/* (non-Javadoc)
		 * @see com.renreria.lisa.modules.invoker.Command#redo()
		 */
		public void redo() throws ApplicationException {
			execute();
		}
	
		/* (non-Javadoc)
		 * @see com.renreria.lisa.modules.invoker.Command#getName()
		 */
		public String getName() {
			return myBundle.getString("reset.command.name");
		}
	}

}
