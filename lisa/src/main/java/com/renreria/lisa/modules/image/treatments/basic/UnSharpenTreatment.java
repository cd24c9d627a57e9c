/*
 * Applies an unsharp mask to the source image through a JAI graph: the source feeds an
 * "UnsharpMask" node (opUnsharp), built from a normalized Gaussian kernel and a gain, and a "null"
 * node (opEnable) that points at either the computed result or the untouched source.
 * initRenderedNode must run before any setter, because the setters end in updateRenderedGraph,
 * which calls opUnsharp. Each setter raises one change flag and then calls updateRenderedGraph,
 * which pushes only that parameter into opUnsharp and refreshes the cached output. Slider moves
 * and resets go through myInvoker as commands, so they can be undone and redone.
 */
package com.renreria.lisa.modules.image.treatments.basic;

import com.renreria.lisa.core.Application;
import com.renreria.lisa.core.ApplicationException;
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
import java.awt.Dimension;
import java.awt.image.renderable.ParameterBlock;
import java.io.Serializable;

import javax.media.jai.JAI;
import javax.media.jai.KernelJAI;
import javax.media.jai.RenderedOp;
import javax.swing.BoxLayout;
import javax.swing.JPanel;

/* Unsharpen value and scale */
public class UnSharpenTreatment extends Treatment implements Serializable  {
	
	/**
	 * Created only by getGuiParameterSet when not read-only and null until then, which is why
	 * setters, setGuiEnabled and getAuxiliaryPanel check for null.
	 */
	private transient GuiParameterSlider gaussianSigmaSlider = null ;
	private transient GuiParameterSlider scaleSlider = null ;

	private transient GuiParameterLabel readOnlyLabel = null ;

	/** Unsharp mask node of the rendered graph. */
	private transient RenderedOp opUnsharp ;

	/**
	 * Blur width in pixels; the default 6.6 gives a 21x21 kernel. Unlike the transient graph and
	 * controls it is serialized, and it must match the 6.6 used in resetToDefault.
	 */
	private double gaussianSigma = 6.6 ;
	
	/**
	 * Tells updateRenderedGraph which parameter to push; each setter sets its own flag immediately
	 * before calling it, and updateRenderedGraph clears it.
	 */
	private transient boolean gaussianSigmaChanged = false ;

	/**
	 * Gain handed to UnsharpMask as parameter 1; the default 4.0 is repeated in resetToDefault.
	 */
	private float scale = 4.0f ;
	
	private transient boolean scaleChanged = false ;
	
	public UnSharpenTreatment() {
		super() ;
	}

	protected void initRenderedNode() throws ApplicationException {

		ParameterBlock pb = new ParameterBlock();
		pb.addSource(getSourcePlanarImage());
		// Parameter order is fixed: index 0 is the kernel and index 1 the gain, matching the
		// setParameter indices used in updateRenderedGraph.
		pb.add(getGaussianKernel(gaussianSigma)) ;
		pb.add(scale) ;
		opUnsharp = JAI.create("UnsharpMask", pb);
		
		// opResult follows the unsharp node whatever the enabled state, while opEnable switches
		// between the cached result and the plain source.
		opResult = JAI.create("null", opUnsharp);

		ParameterBlock cpb = new ParameterBlock();
		if (isEnabled()) {
			outputCache = performOperation(true) ;
			cpb.addSource(outputCache);
		} else {
			cpb.addSource(getSourceRenderedOp());
		}
		opEnable = JAI.create("null", cpb);
	}

	/**
	 * Rewires opEnable in both states, whereas processSourceChange does nothing while disabled and
	 * leaves the new source to processEnableChange.
	 */
	protected void processSourceSwitch() throws ApplicationException {
		if (isEnabled()) {
			opUnsharp.setSource(getSourcePlanarImage(), 0);
			outputCache = performOperation(true) ;
			opEnable.setSource(outputCache, 0);
		} else {
			opEnable.setSource(getSourceRenderedOp(), 0);
		}
	}

	protected void processSourceChange() throws ApplicationException {
		if (isEnabled()) {
			opUnsharp.setSource(getSourcePlanarImage(), 0);
			outputCache = performOperation(true) ;
			opEnable.setSource(outputCache, 0);
		}
	}

	protected void processEnableChange() throws ApplicationException {
		if (isEnabled()) {
			// A source change that arrived while disabled was not applied to opUnsharp, so it is
			// applied and recomputed here.
			if (isSourceChanged()) {
				opUnsharp.setSource(getSourcePlanarImage(), 0);
				outputCache = performOperation(true) ;
			}
			// should only be null the first time
			if (outputCache == null) {
				outputCache = performOperation(true) ;
			}
			opEnable.setSource(outputCache, 0);
		} else {
			opEnable.setSource(getSourceRenderedOp(), 0);
		}
	}
	
	public String getLocalizedLabel() {
		return myBundle.getString("localized.label") ;
	}
	
	/** Return the name of the icon file to use in the gui tree view */
	public String getIconName() throws ApplicationException {
		return("noise_48.png") ;
	}

	public String getLocalizedTooltip() {
		return myBundle.getString("localized.tooltip") ;
	}

	
	public GuiParameterSet getGuiParameterSet() throws ApplicationException {
		String setName ;

		setName = myBundle.getString("control.set.label") ;
		GuiParameterService module = (GuiParameterService) 
			Application.getUtilities().getModuleManager().getModule("parameters");
		
		GuiParameterSet guiParameterSet = (GuiParameterSet)
			module.GUIParameterFactory("GuiParameterSet", setName, myBundle.getString("control.set.tooltip"),
								0, true) ;

		// add slider for Gaussian Sigma
		String paramName ;
		// Read-only mode shows only a label; the sliders stay null, so setters still change values
		// and the graph but move no control.
		if (readOnly) {
			paramName = myBundle.getString("read.only.label") ;
			readOnlyLabel = (GuiParameterLabel) module.GUIParameterFactory("GuiParameterLabel", 
					paramName, myBundle.getString("read.only.tooltip"),
					0, false);
			readOnlyLabel.setText(myBundle.getString("read.only.text")) ;
			guiParameterSet.add(readOnlyLabel) ;
		} else {
			paramName = myBundle.getString("control.gaussian.sigma.label") ;
			gaussianSigmaSlider =
				(GuiParameterSlider) module.GUIParameterFactory("GuiParameterSlider", 
						paramName,
						myBundle.getString("control.gaussian.sigma.tooltip"),
						-1, false);
			gaussianSigmaSlider.setLabelType(GuiParameterSlider.AUTOMATIC_LABELS);
			gaussianSigmaSlider.setMinValue(0.0);
			gaussianSigmaSlider.setMaxValue(10.0);
			gaussianSigmaSlider.setIncrementCount(100);
			gaussianSigmaSlider.setTickCount(5);
			gaussianSigmaSlider.setLabelCount(5);
			// Starts from the current field, so a copied or deserialized treatment shows its
			// stored sigma.
			gaussianSigmaSlider.setInitialValue(gaussianSigma) ;
			
			gaussianSigmaSlider.addGUIParameterChangeListener(new GuiParameterChangeListener() {
	            public void dataChanged(GuiParameterData data, boolean isAdjusting) throws ApplicationException {
	            	// Only a released slider creates a command, so one drag becomes a single undo
	            	// step and one recomputation.
	            	if (isAdjusting == false) {
	            		myInvoker.invoke(new Command() {
			            	double oldSigma ;
				            public void execute() throws ApplicationException {
			            		oldSigma = UnSharpenTreatment.this.getGaussianSigma() ;
			            		// updateSlider is false because the slider already shows the new
			            		// value.
			            		UnSharpenTreatment.this.setGaussianSigma(gaussianSigmaSlider.getValue().doubleValue(), false, false) ;
				        	}

				        	public boolean canUndo() {
				        		return true ;
				        	}
				        	
				            // Swaps the stored and current sigma, so calls toggle: after 6.6 to
				            // 3.0, undo sets 6.6 and stores 3.0, and redo (undo again) sets 3.0
				            // and stores 6.6.
				            public void undo() throws ApplicationException {
								double redoSigma = oldSigma ;
			            		oldSigma = UnSharpenTreatment.this.getGaussianSigma() ;
			            		UnSharpenTreatment.this.setGaussianSigma(redoSigma, true, false) ;
				        	}

				        	public boolean canRedo() {
				        		return true ;
				        	}
				        	
				            public void redo() throws ApplicationException {
				            	undo() ;
				        	}
				        	
				            public String getName() {
				            	return myBundle.getString("gaussian.sigma.command.label") ;
				        	}
				        } ) ;
	            	}
	            }
			} ) ;
			guiParameterSet.add(gaussianSigmaSlider);
			
			// add slider for Scale
			paramName = myBundle.getString("control.scale.label") ;
			scaleSlider =
				(GuiParameterSlider) module.GUIParameterFactory("GuiParameterSlider", 
						paramName,
						myBundle.getString("control.scale.tooltip"),
						-1, false);
			scaleSlider.setLabelType(GuiParameterSlider.AUTOMATIC_LABELS);
			scaleSlider.setMinValue(-3f);
			scaleSlider.setMaxValue(5f);
			scaleSlider.setIncrementCount(100);
			scaleSlider.setTickCount(5);
			scaleSlider.setLabelCount(5);
			scaleSlider.setInitialValue(scale) ;
			
			scaleSlider.addGUIParameterChangeListener(new GuiParameterChangeListener() {
	            public void dataChanged(GuiParameterData data, boolean isAdjusting) throws ApplicationException {
	            	if (isAdjusting == false) {
	            		myInvoker.invoke(new Command() {
			            	float oldScale ;
				            public void execute() throws ApplicationException {
			            		oldScale = UnSharpenTreatment.this.getScale() ;
			            		UnSharpenTreatment.this.setScale(scaleSlider.getValue().floatValue(), false, false) ;
				        	}

				        	public boolean canUndo() {
				        		return true ;
				        	}
				        	
				            // Same toggling swap as the sigma command; updateSlider true moves the
				            // slider back to the restored gain.
				            public void undo() throws ApplicationException {
								float redoScale = oldScale ;
			            		oldScale = UnSharpenTreatment.this.getScale() ;
			            		UnSharpenTreatment.this.setScale(redoScale, true, false) ;
				        	}

				        	public boolean canRedo() {
				        		return true ;
				        	}
				        	
				            public void redo() throws ApplicationException {
				            	undo() ;
				        	}
				        	
				            public String getName() {
				            	return myBundle.getString("scale.command.label") ;
				        	}
				        } ) ;
	            	}
	            }
			} ) ;
			guiParameterSet.add(scaleSlider);
			
			// Applies the current GUI-enabled state to the sliders just created.
			setGuiEnabled(isGuiEnabled()) ;
		}
		
		return (guiParameterSet) ;
	}
	
	public void resetToDefault(boolean notify) throws ApplicationException {
		// A locked treatment ignores resets.
		if (isLocked() == false) {
			if (notify) {
				// Goes through the invoker so the reset can be undone; ResetCommand calls back
				// here with notify false to do the work.
				myInvoker.invoke(new ResetCommand());
			} else {
				setGaussianSigma(6.6, true, false) ;
				setScale(4.0f, true, false) ;
			}					
		}
	}

    public double getGaussianSigma() {
        return gaussianSigma;
    }

    public void setGaussianSigma(double gaussianSigma, boolean updateSlider, boolean notify) throws ApplicationException {
        // Returning early on an unchanged value avoids recomputing this slow operation for
        // nothing.
        if (this.gaussianSigma == gaussianSigma) return;
        gaussianSigmaChanged = true ;
        this.gaussianSigma = gaussianSigma;
        updateRenderedGraph(notify) ;
        if (updateSlider && (gaussianSigmaSlider != null)) {
            gaussianSigmaSlider.setValue(this.gaussianSigma, false, false);
        }
    }

    public float getScale() {
        return scale ;
    }

    public void setScale(float scale, boolean updateSlider, boolean notify) throws ApplicationException {
        if (this.scale == scale) return;
        scaleChanged = true ;
        this.scale = scale;
        updateRenderedGraph(notify) ;
        if (updateSlider && (scaleSlider != null)) {
            scaleSlider.setValue(this.scale, false, false);
        }
    }

	/**
	 * Marks the treatment changed, pushes the flagged parameter into opUnsharp, refreshes or drops
	 * the cache, then notifies through processOperatorDataChanged. If neither flag is set it
	 * throws, so it must only be reached through the setters.
	 */
	private void updateRenderedGraph(boolean notify) throws ApplicationException {

		this.setChanged(true) ;
		
		if (gaussianSigmaChanged) {
			gaussianSigmaChanged = false ;
			// The kernel is rebuilt rather than adjusted because its size depends on sigma: 6.6
			// gives 21x21, 2.0 gives 7x7.
			opUnsharp.setParameter(getGaussianKernel(gaussianSigma), 0);
		} else if (scaleChanged) {
			scaleChanged = false ;
			opUnsharp.setParameter(scale, 1);
		} else {
			throw new ApplicationException("Error 168: Unknown change requested in UnSharpenTreatment") ;
		}

		// While enabled, the result is recomputed eagerly and pushed into opEnable, so the shown
		// output follows the new parameter at once. While disabled, the cache is dropped so that
		// processEnableChange recomputes it.
		if (isEnabled()) {
			outputCache = performOperation(true) ;
			opEnable.setSource(outputCache, 0);
		} else {
			outputCache = null ;
		}

		processOperatorDataChanged(notify) ;
	}
	

	protected void setGuiEnabled(boolean newState) throws ApplicationException {
		if (gaussianSigmaSlider != null) {
			gaussianSigmaSlider.setEnabled(newState) ;
		}
		if (scaleSlider != null) {
			scaleSlider.setEnabled(newState) ;
		}
	}

	public RenderedOp getEditNode() throws ApplicationException {
		return getRenderedNode();
	}

	/**
	 * Records the scale in editModeScale and applies it to the output in one step.
	 */
	public void setEditNodeScale(float scale) throws ApplicationException {
		editModeScale = scale ;
		setOutputScale(editModeScale) ;
	}

	public int getEditNodePreScaleWidth() throws ApplicationException {
		// Size before output scaling, read from opEnable, so while disabled it is the source's
		// size.
		return opEnable.getWidth();
	}
	
	public int getEditNodePreScaleHeight() throws ApplicationException {
		return opEnable.getHeight(); 
	}



//	 Normalized Gaussian Kernel - must be square ....
	public KernelJAI getGaussianKernel(double sigma) throws ApplicationException {

	    // Covers about three sigma on each side: sigma 1.0 gives ceil(3)+1 = 4, made odd to 5, so
	    // offsets run from -2 to 2.
	    int kernelSize = (int) Math.ceil(sigma*3.00) + 1 ;
    	// Make size odd (for data centre kernel points)
    	if ((kernelSize %2) == 0)  kernelSize = kernelSize + 1;
    	getDebugger().logMessage("UnSharpenTreatment", "size = " + kernelSize);


	    int nElements = kernelSize*kernelSize;
	    float[] elements = new float[nElements];
	    
	   	// Special case single element
	    if (nElements == 1) {
	    	elements[0] = 1.00f ;
	    } else {
	    	
		    double sigmaSqd = sigma*sigma ;
		    double sigmaMod = 2.00*Math.PI*sigmaSqd ;
		    double sigmaExp = 2.00*sigmaSqd ;
		    // For an odd size this is (size-1)/2, the index of the middle element, e.g. 10 for the
		    // default 21.
		    double kernelCentre = Math.floor(kernelSize/2.00);
		    double xPoint, yPoint, multValue ;
		    
		    for (int row=0; row<kernelSize; row++) {
		        yPoint = (double) row - kernelCentre ;
		    	for(int col=0; col<kernelSize; col++) {
			        xPoint = (double) col - kernelCentre ;
			        multValue = ((xPoint*xPoint + yPoint*yPoint)/(sigmaExp)) ; 
			        elements[row*kernelSize + col] = 
			        	(float) (Math.exp(-multValue)/sigmaMod);
		        }
		    }
		    
		    // Garantee result normalized - smallest error ...
		    float sum = 0 ;
		    // Sampling cuts the tails past about three sigma, so the raw sum is below 1; dividing
		    // by it makes the weights total 1 and keeps flat areas at their brightness.
		    for (int i=0; i<nElements; i++) {
		     sum = sum + elements[i] ;
		    }
		    for (int i=0; i<nElements; i++) {
		     elements[i] = elements[i] / sum ;
		    }
	    }
	    return new KernelJAI(kernelSize, kernelSize, elements);
	}
	


	/**
	 * Copies only the two values; opUnsharp is not rebuilt here.
	 */
	public void copySettings(Operator source) throws ApplicationException {

		super.copySettings(source) ;

		if (source instanceof UnSharpenTreatment) {
			UnSharpenTreatment typedSource = (UnSharpenTreatment) source ;

			gaussianSigma = typedSource.gaussianSigma ;
			scale = typedSource.scale ;
		}
	}
	
	/**
	 * Sets the values without touching the graph; they reach opUnsharp when initRenderedNode reads
	 * them.
	 */
	public void initData(double gaussianSigma, float scale) {
		this.gaussianSigma = gaussianSigma ;
		this.scale = scale ;
	}

	/**
	 * Reuses the slider objects built by getGuiParameterSet, so the panel and the parameter set
	 * share controls; if none exist the set is empty.
	 */
	public JPanel getAuxiliaryPanel() throws ApplicationException {
		JPanel mainPanel = new JPanel();
		mainPanel.setBackground(Color.GRAY) ;
		mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
		
		String setName = myBundle.getString("control.set.label") ;
		GuiParameterService module = (GuiParameterService) 
			Application.getUtilities().getModuleManager().getModule("parameters");
		
		GuiParameterSet guiParameterSet = (GuiParameterSet)
			module.GUIParameterFactory("GuiParameterSet", setName, myBundle.getString("control.set.tooltip"),
								0, true) ;

		if (gaussianSigmaSlider != null) {
			guiParameterSet.add(gaussianSigmaSlider) ;
		}
		if (scaleSlider != null) {
			guiParameterSet.add(scaleSlider) ;
		}

		JPanel setJPanel = guiParameterSet.getJPanel();
		
		setJPanel.setMinimumSize(new Dimension(300,300));
		setJPanel.setPreferredSize(new Dimension(300,300));
		
		mainPanel.add(setJPanel);

		setGuiEnabled(isGuiEnabled()) ;
		
		return mainPanel ;
	}
	
	/** Check if this operator is a slow (long running) operator, and
	 *  background tasking is recommended.
	 */
	public boolean isSlow() {
		return true;
	}


	/**
	 * Undoable reset of both parameters to their defaults.
	 */
	private class ResetCommand implements Command {
		double oldSigma ;
		float oldScale ;
		
		public ResetCommand() {
		}
		
        public void execute() throws ApplicationException {
    		oldSigma = getGaussianSigma() ;
    		oldScale = getScale() ;
    		resetToDefault(false) ;
    	}

    	public boolean canUndo() {
    		return true ;
    	}
    	
        /**
         * Swaps both values like the slider commands; each setter recomputes on its own, so an
         * undo can recompute twice.
         */
        public void undo() throws ApplicationException {
    		double newSigma = oldSigma ;
    		oldSigma = getGaussianSigma() ;
    		setGaussianSigma(newSigma, true, false) ;
    		float newScale = oldScale ;
    		oldScale = getScale() ;
    		setScale(newScale, true, false) ;
    	}

    	public boolean canRedo() {
    		return true ;
    	}
    	
        /**
         * Re-running execute records the current values again before resetting, so a later undo
         * restores them.
         */
        public void redo() throws ApplicationException {
    		execute() ;
    	}
    	
        public String getName() {
    		return myBundle.getString("reset.command.name") ;
    	}
    }

}
