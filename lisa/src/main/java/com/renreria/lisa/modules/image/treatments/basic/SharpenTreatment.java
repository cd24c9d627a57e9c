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

/**
 * SharpenTreatment : Produces a sharpened image by convolving it with a kernel built
 * from the negated Laplacian of Gaussian (LoG), with the identity added at its center.
 */
public class SharpenTreatment extends Treatment implements Serializable {
	/**
	 * Slider for the standard deviation (sigma) of the gaussian kernel
	 */
	private transient GuiParameterSlider gaussianSigmaSlider = null;

	/**
	 * Label to alert user in read only mode
	 */
	private transient GuiParameterLabel readOnlyLabel = null;

	/**
	 * Our operator Convolution used for creation of the LoG image
	 */
	private transient RenderedOp opConvolutionFilter = null;

	/** Controlling properties */
	/** standard deviation of the gaussian kernel */
	private double gaussianSigma = 4.4;

	/**
	 * Called when the node is generated to initialize the node. Should generate node
	 * and hook up into the graph of rendered nodes.
	 * 
	 * @throws ApplicationException
	 */
	protected void initRenderedNode() throws ApplicationException {
		// first make sure that the graph links up properly to our source
		ParameterBlock pb = new ParameterBlock();
		pb.addSource(getSourcePlanarImage());
		pb.add(getLoGKernel(gaussianSigma));
		opConvolutionFilter = JAI.create("convolve", pb);

		opResult = JAI.create("null", opConvolutionFilter);
		// finally hook up the enable node operator
		ParameterBlock pbEnable = new ParameterBlock();
		// The enable node passes either the computed output or the untouched source downstream.
		// This way a disabled node costs no convolution.
		if (isEnabled()) {
			outputCache = performOperation(true);
			pbEnable.addSource(outputCache);
		} else {
			pbEnable.addSource(getSourceRenderedOp());
		}
		opEnable = JAI.create("null", pbEnable);
	}

	/**
	 * Used when the source is changed, as any subsequent nodes need points to the
	 * correct node, which must be possible while configuring the graph.
	 * 
	 * @throws ApplicationException
	 */
	protected void processSourceSwitch() throws ApplicationException {
		if (isEnabled()) {
			opConvolutionFilter.setSource(getSourcePlanarImage(), 0);
			outputCache = performOperation(true);
			opEnable.setSource(outputCache, 0);
		} else {
			opEnable.setSource(getSourceRenderedOp(), 0);
		}
	}

	/**
	 * Called when the source has changed; refreshes the output if the node is enabled.
	 */
	protected void processSourceChange() throws ApplicationException {
		if (isEnabled()) {
			opConvolutionFilter.setSource(getSourcePlanarImage(), 0);
			outputCache = performOperation(true);
			opEnable.setSource(outputCache, 0);
		}
	}

	/**
	 * Called when the enable/disable state is changed. Updates the output cache as
	 * needed and points the enable node at either the output or the source.
	 * 
	 * @throws ApplicationException
	 *             <ApplicationException>
	 */
	protected void processEnableChange() throws ApplicationException {
		if (isEnabled()) {
			// in this case have to make sure that all nodes are up to date to there
			// point
			if (isSourceChanged()) {
				opConvolutionFilter.setSource(getSourcePlanarImage(), 0);
				outputCache = performOperation(true);
			}
			// The cache may never have been computed, for example when the node started disabled.
			// In that case it is filled here before the enable node points at it.
			if (outputCache == null) {
				outputCache = performOperation(true);
			}
			opEnable.setSource(outputCache, 0);
		} else {
			opEnable.setSource(getSourceRenderedOp(), 0);
		}
	}

	/** tag with a label for UIs */
	public String getLocalizedLabel() {
		return myBundle.getString("localized.label");
	}

	/** tag with a label for UIs */
	public String getLocalizedTooltip() {
		return myBundle.getString("localized.tooltip");
	}

	/**
	 * Returns the GuiParameterSet that controls this node and is displayed in the GUI. It
	 * uses the GuiParameterModule to generate the appropriate UI elements and stores
	 * them in the newly created set.
	 * 
	 * @throws ApplicationException
	 */
	public GuiParameterSet getGuiParameterSet() throws ApplicationException {

		GuiParameterService guiModule = (GuiParameterService) Application.getUtilities()
				.getModuleManager().getModule("parameters");
		GuiParameterSet parameterSet = (GuiParameterSet) guiModule.GUIParameterFactory(
				"GuiParameterSet", myBundle.getString("control.set.label"), myBundle
						.getString("control.set.tooltip"), 0, true);

		if (readOnly) {
			// add a label that alerts the user that this control is in read only mode
			readOnlyLabel = (GuiParameterLabel) guiModule.GUIParameterFactory(
					"GuiParameterLabel", myBundle.getString("read.only.label"), myBundle
							.getString("read.only.tooltip"), 0, false);
			readOnlyLabel.setText(myBundle.getString("read.only.text"));
			parameterSet.add(readOnlyLabel);
		} else {
			gaussianSigmaSlider = (GuiParameterSlider) guiModule.GUIParameterFactory(
					"GuiParameterSlider", myBundle.getString("control.gaussian.sigma.label"), myBundle
							.getString("control.gaussian.sigma.tooltip"),
					-1, false);
			gaussianSigmaSlider.setLabelType(GuiParameterSlider.AUTOMATIC_LABELS);
			gaussianSigmaSlider.setMinValue(0.0d);
			// With 100 increments over 0..10 the slider moves in steps of 0.1. A value of 0
			// reaches the kernel as the 0.05 clamp with a 3x3 size.
			gaussianSigmaSlider.setMaxValue(10.0d);
			gaussianSigmaSlider.setIncrementCount(100);
			gaussianSigmaSlider.setTickCount(5);
			gaussianSigmaSlider.setLabelCount(5);
			gaussianSigmaSlider.setInitialValue(gaussianSigma);
			gaussianSigmaSlider
					.addGUIParameterChangeListener(new GuiParameterChangeListener() {
						public void dataChanged(GuiParameterData data, boolean isAdjusting)
								throws ApplicationException {
							// Only the final slider value creates a command, so dragging does not
							// fill the undo history with intermediate steps.
							if (isAdjusting == false) {
								// generate a command object to handle this

								myInvoker.invoke(new Command() {
									double old;

									public void execute() throws ApplicationException {
										old = getGaussianSigma();
										// The GUI is not updated because the slider already shows
										// this value.
										setGaussianSigma(gaussianSigmaSlider.getValue().doubleValue(), false, false);
									}

									public boolean canUndo() {
										return true;
									}

									// Undo swaps the stored value with the current one, so calling
									// it again restores the other value. That is why redo simply
									// calls undo.
									public void undo() throws ApplicationException {
										double tmp = old;
										old = getGaussianSigma();
										setGaussianSigma(tmp, true, false);
									}

									public boolean canRedo() {
										return true;
									}

									public void redo() throws ApplicationException {
										undo();
									}

									public String getName() {
										return myBundle
												.getString("gaussian.sigma.command.label");
									}
								});
							}
						}
					});

			parameterSet.add(gaussianSigmaSlider);
			// Applies the current lock state to the slider that was just created.
			setGuiEnabled(isGuiEnabled());
		}

		return parameterSet;
	}

	/**
	 * Resets the node to its default values, optionally through an undo/redo. Also
	 * updates the GUI as necessary.
	 */
	public void resetToDefault(boolean useCommand) throws ApplicationException {
		// A locked node ignores resets, both direct and through a command.
		if (isLocked()) {
			return;
		}
		if (useCommand) {
			myInvoker.invoke(new ResetCommand());
		} else {
			// This must match the field's initial value of 4.4 so that a reset restores the
			// starting state.
			setGaussianSigma(4.4, true, false);
		}
	}

	public double getGaussianSigma() {
		return gaussianSigma;
	}

	public void setGaussianSigma(double gaussianSigma, boolean updateGUI,
			boolean onlyUpdateValue) throws ApplicationException {
		this.gaussianSigma = gaussianSigma;
		updateRenderedGraph(onlyUpdateValue);
		if (updateGUI && gaussianSigmaSlider != null) {
			gaussianSigmaSlider.setValue(this.gaussianSigma, false, false);
		}
	}

	/**
	 * Updates the rendered graph to use the current gaussian sigma.
	 */
	private void updateRenderedGraph(boolean onlyUpdateValue)
			throws ApplicationException {
		// Before initRenderedNode runs, the value is only stored. The graph picks it up when it is
		// built.
		if (opEnable == null) { // not initialized yet
			return;
		}
		setChanged(true); // assume always change
		// The kernel is rebuilt from the new sigma and swapped into the existing convolve node, so
		// the graph links stay in place.
		opConvolutionFilter.setParameter(getLoGKernel(this.gaussianSigma), 0);
		outputCache = performOperation(true);
		if (isEnabled())
			opEnable.setSource(outputCache, 0);
		processOperatorDataChanged(onlyUpdateValue);
	}

	/**
	 * Changes whether the GUI of the node is enabled. This is used especially in the
	 * case of the locking where we don't want the user to be able to change the state of
	 * a locked node.
	 * 
	 * @param enabled
	 *            if the GUI should be enabled
	 * @throws ApplicationException
	 */
	protected void setGuiEnabled(boolean enabled) throws ApplicationException {
		if (gaussianSigmaSlider != null) {
			gaussianSigmaSlider.setEnabled(enabled);
		}
	}

	/**
	 * Gets the node that is used for the edit mode display.
	 * 
	 * @throws ApplicationException
	 */
	public RenderedOp getEditNode() throws ApplicationException {
		return getRenderedNode();
	}

	/**
	 * Called to rescale the display for the edit node; applies the scale to the output.
	 * 
	 * @throws ApplicationException
	 */
	public void setEditNodeScale(float scale) throws ApplicationException {
		this.editModeScale = scale;
		setOutputScale(scale);
	}

	public int getEditNodePreScaleWidth() throws ApplicationException {
		return opEnable.getWidth();
	}

	public int getEditNodePreScaleHeight() throws ApplicationException {
		return opEnable.getHeight();
	}

	/**
	 * Builds a square kernel of odd side ceil(3*sigma)+1, rounded up to odd and at least 3. For
	 * sigma 4.4 this is ceil(13.2)+1 = 15, already odd, so 15x15. For sigma 0 it is 1, raised to
	 * 3.
	 */
	public KernelJAI getLoGKernel(double sigma) throws ApplicationException {
		int size;
		size = (int) Math.ceil(sigma * 3) + 1;
		if (size % 2 == 0)
			size++;
		if (size < 3)
			size = 3;
		float[] m = new float[size * size];

		// Sigma needs to be >= 0.05
		if (sigma < 0.05)
			sigma = 0.05;

		double sigma2 = sigma * sigma;
		double sigma4 = sigma2 * sigma2;
		double sigma22 = 2 * sigma2;
		double ssq;
		double val, ex;
		double xc, yc, center;
		xc = Math.floor(size / 2);
		yc = Math.floor(size / 2);
		// Integer division gives the middle index, e.g. 7 for size 15.
		center = Math.floor((long) (size / 2));
		for (int x = 0; x < size; x++) {
			for (int y = 0; y < size; y++) {
				ssq = ((double) x - xc) * ((double) x - xc) + ((double) y - yc)
						* ((double) y - yc);
				ex = -((ssq) / (sigma22));
				val = ((ssq - sigma22) / sigma4) * Math.exp(ex);
				// Negating the LoG gives a positive center and a negative ring. The kernel is
				// symmetric in x and y, so the row/column order of the index does not matter.
				m[x * size + y] = -(float) val;
			}
		}
		float sum = 0;
		for (int i = 0; i < m.length; i++) {
			sum += m[i];
		}

		// The mean of all entries is taken so that subtracting it makes the kernel sum to zero.
		// Flat regions then convolve to zero.
		sum = sum / m.length;

		// shift the kernel to zero mean
		for (int i = 0; i < m.length; i++) {
			m[i] = m[i] - sum;
		}

		// Adding 1 at the center (index 7*15+7 = 112 for size 15) makes the kernel sum to 1. The
		// image is kept and the edge response is added on top, so flat areas keep their
		// brightness.
		m[(int) ((center * size) + center)]++;

		return new KernelJAI(size, size, m);
	}

	public void copySettings(Operator o) throws ApplicationException {
		super.copySettings(o);
		if (o instanceof SharpenTreatment) {
			// Only the stored sigma is copied. The rendered graph is not rebuilt here.
			this.gaussianSigma = ((SharpenTreatment) o).gaussianSigma;
		}
	}

	/**
	 * Returns the icon filename for the icon to use on this operator in trees.
	 */
	public String getIconName() throws ApplicationException {
		return "sharpen_operator.png";
	}

	/**
	 * Sets the variables directly, without relying on the setters and without updating
	 * the rendered graph.
	 */
	public void initData(double gaussianSigma) {
		this.gaussianSigma = gaussianSigma;
	}

	public JPanel getAuxiliaryPanel() throws ApplicationException {
		JPanel mainPanel = new JPanel();
		mainPanel.setBackground(Color.GRAY);
		mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));

		GuiParameterService guiModule = (GuiParameterService) Application.getUtilities()
				.getModuleManager().getModule("parameters");

		GuiParameterSet par = (GuiParameterSet) guiModule.GUIParameterFactory(
				"GuiParameterSet", myBundle.getString("control.set.label"), myBundle
						.getString("control.set.tooltip"), 0, true);

		if (gaussianSigmaSlider != null) {
			// add the sigma slider to the auxiliary panel
			par.add(gaussianSigmaSlider);
		}
		JPanel panel = par.getJPanel();
		panel.setMinimumSize(new Dimension(300, 150));
		panel.setPreferredSize(new Dimension(300, 150));
		mainPanel.add(panel);

		setGuiEnabled(isGuiEnabled());

		return mainPanel;
	}

	public boolean isSlow() {
		return true;
	}

	/**
	 * A command to reset the state.
	 */
	private class ResetCommand implements Command {
		double oldSigma;

		public ResetCommand() {
		}

		public void execute() throws ApplicationException {
			oldSigma = getGaussianSigma();
			// The old sigma is captured before resetting. Redo calls execute again, so it
			// recaptures the value current at that time.
			resetToDefault(false);
		}

		public boolean canUndo() {
			return true;
		}

		public void undo() throws ApplicationException {
			// Swaps the stored and current sigma, so a later execute or undo can go back.
			double sigma = oldSigma;
			oldSigma = getGaussianSigma();
			setGaussianSigma(sigma, true, false);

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
}
