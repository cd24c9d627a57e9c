package com.renreria.lisa.modules.image.treatments.basic;

import com.renreria.lisa.core.Application;
import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.modules.gui.parameter.GuiParameterChangeListener;
import com.renreria.lisa.modules.gui.parameter.GuiParameterData;
import com.renreria.lisa.modules.gui.parameter.GuiParameterDropDown;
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
 * Treatment that softens the image data, ie, makes the image blurry, using
 * either a gaussian or a mean convolution kernel.
 */
public class SoftenTreatment extends Treatment implements Serializable {

	/**
	 * Filter type for the mean average filter with an nxn kernel
	 */
	public static final String TYPE_MEAN = "mean";

	/**
	 * Filter type for the gaussian blur filter
	 */
	public static final String TYPE_GAUSSIAN = "gaussian";

	/**
	 * Dropdown list for the filter type
	 * [does not need to be serialized since it is transient]
	 */
	private transient GuiParameterDropDown typeParameter = null;

	/**
	 * gaussian slider for sigma gaussian 
	 * &nbsp;  
	 * [does not need to be serialized since it is transient]
	 */
	private transient GuiParameterSlider gaussianSigmaSlider = null;

	/**
	 * mean mask size parameter for mean type soft filter
	 * &nbsp; 
	 * [does not need to be serialized since it is transient] 
	 */
	private transient GuiParameterDropDown meanMaskSizeParameter = null;

	/**
	 * Label indicating that control is read only.
	 * <p>
	 * This parameter will be <code>null</code> for edit mode parameter
	 * set or if the treatment is not in read only mode.
	 * <p>   
	 * [does not need to be serialized since it is transient]
	 */
	private transient GuiParameterLabel readOnlyLabel = null;

	/** 
	 * Image-layer node used in the JAI Graph for convolve filter.
	 * <p>
	 * This node holds the image operation.  Its source is normally the
	 * output node of the previous treatment in the treatment list.
	 * <p>
	 * [does not need to be serialized since it is transient]
	 */
	private transient RenderedOp opConvolutionFilter = null;

	/**
	 * The type of the filter, one of the filter type constants.
	 */
	private String filterType = TYPE_GAUSSIAN;

	/**
	 * wrapper to hold mean mask size for  mean type soft filter
	 */
	private int meanMaskSize = 3;

	/** 
	 * The allowed mean mask sizes, offered in the mask size drop down
	 */
	private static final int[] meanMaskSizes = { 1, 3, 5, 7, 9 };

	/**
	 * Sigma for the gaussian blur filter
	 */
	private double gaussianSigma = 1.0f;

	/**
	 * Initializes the image-layer node used in the JAI Graph for the
	 * convolution implementation.
	 * <p>
	 * This node holds the image operation.  Its source is normally the
	 * output node of the previous treatment in the treatment list.
	 * <p>
	 * @throws ApplicationException for all non-recoverable errors
	 */
	@Override
	protected void initRenderedNode() throws ApplicationException {
		ParameterBlock pb = new ParameterBlock();

		pb.addSource(this.getSourcePlanarImage());

		if (this.filterType.equals(SoftenTreatment.TYPE_GAUSSIAN)) {
			pb.add(getGaussianKernel(gaussianSigma));
		} else if (this.filterType.equals(SoftenTreatment.TYPE_MEAN)) {
			pb.add(this.getMeanKernel(meanMaskSize));
		}

		this.opConvolutionFilter = JAI.create("convolve", pb);

		// opEnable is the node later steps read from. Enabling or disabling only swaps its source
		// 0 between the cached filtered output and the raw source; the graph is not rebuilt.
		this.opResult = JAI.create("null", this.opConvolutionFilter);
		// set up the opEnable
		ParameterBlock pb2 = new ParameterBlock();
		// A disabled treatment starts with outputCache unset; processEnableChange fills it on the
		// first enable.
		if (this.enabled) {
			this.outputCache = this.performOperation(true);
			pb2.addSource(this.outputCache);
		} else {
			pb2.addSource(this.getSourceRenderedOp());
		}
		this.opEnable = JAI.create("null", pb2);
	}

	/**
	 * Processes the source switch for the treatment pipeline.
	 * <p>
	 * This method attaches the new source to the processing
	 * graph and recalculates the output cache if the treatment is
	 * enabled, or else attaches the raw source to the termination node.
	 * @throws ApplicationException for any unrecoverable exceptions
	 */
	@Override
	protected void processSourceSwitch() throws ApplicationException {
		// new source is stored in sourceRenderedOp variable
		if (this.enabled) {
			// Unlike processSourceChange, a switch also re-points a disabled treatment's
			// termination node at the new raw source.
			this.opConvolutionFilter.setSource(this.getSourcePlanarImage(), 0);
			this.outputCache = this.performOperation(true);
			this.opEnable.setSource(this.outputCache, 0);
		} else {
			this.opEnable.setSource(this.getSourceRenderedOp(), 0);
		}
	}

	/**
	 * Processes the source change for the treatment pipeline.
	 * <p>
	 * If the treatment is enabled, the new source is attached to the
	 * convolution node and the output cache is recalculated.
	 * @throws ApplicationException for any unrecoverable exceptions
	 */
	@Override
	protected void processSourceChange() throws ApplicationException {
		// new source is stored in sourceRenderedOp variable
		if (this.enabled) {
			this.opConvolutionFilter.setSource(this.getSourcePlanarImage(), 0);
			this.outputCache = this.performOperation(true);
			this.opEnable.setSource(this.outputCache, 0);
		}
	}

	/**
	 * Process the enable change for the treatment pipeline.
	 * <p>
	 * When enabled, the output cache is recalculated if needed and
	 * attached to the termination node; when disabled, the raw source
	 * is attached instead.
	 * @throws ApplicationException for any irrecoverable errors
	 */
	@Override
	protected void processEnableChange() throws ApplicationException {
		if (this.enabled) {

			// While disabled, processSourceChange leaves the convolution node alone, so a source
			// change made in that time must be applied here before the cache is used.
			if (isSourceChanged()) {
				this.opConvolutionFilter.setSource(this.getSourcePlanarImage(),
						0);
				this.outputCache = this.performOperation(true);
			}
			
			// The cache is only computed in initRenderedNode when the treatment starts enabled, so
			// it can still be null the first time it is enabled.
			if (this.outputCache == null)
				this.outputCache = this.performOperation(true);
			
			this.opEnable.setSource(outputCache, 0);
		} else {
			this.opEnable.setSource(this.getSourceRenderedOp(), 0);
		}
	}
	
	/**
	 * Returns the localized label that represents this filter, used to display 
	 * this filter in a list.
	 * <p>
	 * Specified resource bundle should have the key <code>localized.label</code>
	 * pointing to a <code>String</code> object.
	 * @return the filter label
	 */
	@Override
	public String getLocalizedLabel() {
		return myBundle.getString("localized.label");
	}

	/**
	 * Returns the localized tooltip for the treatment
	 * <p>
	 * Specified resource bundle should have the key <code>localized.tooltip</code>
	 * pointing to a <code>String</code> object.
	 * @return the filter tooltip
	 */
	@Override
	public String getLocalizedTooltip() {
		return myBundle.getString("localized.tooltip");
	}

	/**
	 * Returns the icon name for this filter. 
	 * @return the icon for the filter
	 * @throws ApplicationException if an error occurs
	 */
	@Override
	public String getIconName() throws ApplicationException {
		return "blur_48.png";
	}

	/** 
	 * Returns a GuiParameterSet used for user control settings for
	 * full control mode
	 * <p>
	 * @return the GuiParameterSet for the treatment
	 * @throws ApplicationException if an error occurs
	 */
	@Override
	public GuiParameterSet getGuiParameterSet() throws ApplicationException {
		GuiParameterService gmgr = (GuiParameterService) Application
				.getUtilities().getModuleManager().getModule("parameters");
		GuiParameterSet gps = (GuiParameterSet) gmgr.GUIParameterFactory(
				"GuiParameterSet", myBundle.getString("control.set.label"),
				myBundle.getString("control.set.tooltip"),
				0, true);

		// special case for read only
		if (this.readOnly) {
			this.readOnlyLabel = (GuiParameterLabel) gmgr.GUIParameterFactory(
					"GuiParameterLabel", myBundle.getString("read.only.label"),
					myBundle.getString("read.only.tooltip"),
					0, false);
			this.readOnlyLabel.setText(myBundle.getString("read.only.text"));
			gps.add(this.readOnlyLabel);

		} else {

			// filter type combobox drop downs... WRAPPER MEMBER VAR IS filterType
			this.typeParameter = (GuiParameterDropDown) gmgr
					.GUIParameterFactory("GuiParameterDropDown", myBundle
							.getString("control.type.label"), myBundle
							.getString("control.type.tooltip"),
							-1, false);
			this.typeParameter.setInitialValue(this.getFilterType());
			this.typeParameter
					.addGUIParameterChangeListener(new GuiParameterChangeListener() {

						/**
						 * Perform the necessary processing after the data has been changed.
						 * <p>
						 * @param data the changed data
						 * @param isAdjusting is <code>true</code> if the user is still interacting
						 * 		with the control and <code>false</code> if the interaction is complete
						 * @throws ApplicationException if an error occurs
						 */
						public void dataChanged(GuiParameterData data,
								boolean isAdjusting) throws ApplicationException {

							Command command = new Command() {
								// local class
								String old;

								/**
								 * Execute the command.
								 * @throws ApplicationException if an error occurs
								 */
								public void execute() throws ApplicationException {
									old = SoftenTreatment.this.getFilterType();
									// setControl is false because the drop down already shows the
									// new value. Undo passes true to push the restored value back
									// into the control.
									SoftenTreatment.this.setFilterType(
											SoftenTreatment.this.typeParameter
													.getValue(), false, false);
								}

								/**
								 * Determines if the command can be undone.
								 * @return true if the command can be undone
								 */
								public boolean canUndo() {
									return true;
								}

								/**
								 * Undo the command.
								 * @throws ApplicationException if an error occurs
								 */
								public void undo() throws ApplicationException {
									// Undo stores the current value before applying the saved one,
									// so calling undo a second time swaps the values back. This is
									// why redo just calls undo.
									String old1 = old;
									old = SoftenTreatment.this.getFilterType();
									SoftenTreatment.this.setFilterType(old1,
											true, false);
								}

								/**
								 * Determines if the command can be redone.
								 * @return true if the command can be redone
								 */
								public boolean canRedo() {
									return true;
								}

								/**
								 * Redo the command.
								 * @throws ApplicationException if an error occurs
								 */
								public void redo() throws ApplicationException {
									// redo swaps the values back, just like undo
									undo();
								}

								/**
								 * @return the name of the command
								 */
								public String getName() {
									return SoftenTreatment.this.myBundle
											.getString("type.command.label");
								}
							};

							// execute through the treatment's invoker
							SoftenTreatment.this.myInvoker.invoke(command);

						}
					});

			// type 
			this.typeParameter.add(TYPE_GAUSSIAN, myBundle
					.getString("type.gaussian"));
			this.typeParameter
					.add(TYPE_MEAN, myBundle.getString("type.mean"));

			gps.add(this.typeParameter); // add to the parameter set 

			// mean mask size
			this.meanMaskSizeParameter = (GuiParameterDropDown) gmgr
					.GUIParameterFactory("GuiParameterDropDown", myBundle
							.getString("control.mean.mask.size.label"),
							myBundle.getString("control.mean.mask.size.tooltip"),
							0, false);

			this.meanMaskSizeParameter
					.setInitialValue(Integer.toString(this.getMeanMaskSize()));

			this.meanMaskSizeParameter
					.addGUIParameterChangeListener(new GuiParameterChangeListener() {

						/**
						 * Perform the necessary processing after the data has been changed.
						 * <p>
						 * @param data the changed data
						 * @param isAdjusting is <code>true</code> if the user is still interacting
						 * 		with the control and <code>false</code> if the interaction is complete
						 * @throws ApplicationException if an error occurs
						 */
						public void dataChanged(GuiParameterData data,
								boolean isAdjusting) throws ApplicationException {

							Command command = new Command() {
								// local class
								int old;

								/**
								 * Execute the command.
								 * @throws ApplicationException if an error occurs
								 */
								public void execute() throws ApplicationException {
									old = SoftenTreatment.this.getMeanMaskSize();
									// The drop down entries are the strings of meanMaskSizes, so
									// parseInt always gets one of 1, 3, 5, 7, 9. setMeanMaskSize
									// checks this again.
									SoftenTreatment.this
											.setMeanMaskSize(
													Integer
															.parseInt(SoftenTreatment.this.meanMaskSizeParameter
																	.getValue()),
													false, false);
								}

								/**
								 * Determines if the command can be undone.
								 * @return true if the command can be undone
								 */
								public boolean canUndo() {
									return true;
								}

								/**
								 * Undo the command.
								 * @throws ApplicationException if an error occurs
								 */
								public void undo() throws ApplicationException {
									int old1 = old;
									old = SoftenTreatment.this.getMeanMaskSize();
									SoftenTreatment.this.setMeanMaskSize(old1,
											true, false);
								}

								/**
								 * Determines if the command can be redone.
								 * @return true if the command can be redone
								 */
								public boolean canRedo() {
									return true;
								}

								/**
								 * Redo the command.
								 * @throws ApplicationException if an error occurs
								 */
								public void redo() throws ApplicationException {
									undo(); // redo swaps the values back, just like undo
								}

								/**
								 * @return the name of the command
								 */
								public String getName() {
									return SoftenTreatment.this.myBundle
											.getString("mask.size.command.label");
								}
							};

							// execute through the treatment's invoker
							SoftenTreatment.this.myInvoker.invoke(command);

						}
					});

			String defaultSize = "0";

			// one drop down entry per allowed mask size
			for (int i = 0; i < meanMaskSizes.length; i++) {
				String s = Integer.toString(meanMaskSizes[i]);
				this.meanMaskSizeParameter.add(s, s);
			}
			gps.add(meanMaskSizeParameter); // add to the parameter set 

			this.gaussianSigmaSlider = (GuiParameterSlider) gmgr
					.GUIParameterFactory("GuiParameterSlider", myBundle
							.getString("control.gaussian.sigma.label"),
							myBundle.getString("control.gaussian.sigma.tooltip"),
							-1, false);
			gaussianSigmaSlider
					.setLabelType(GuiParameterSlider.AUTOMATIC_LABELS);
			gaussianSigmaSlider.setMinValue(0.0);
			gaussianSigmaSlider.setMaxValue(5.0);
			// A range of 0.0 to 5.0 in 100 increments gives steps of 0.05 in sigma.
			gaussianSigmaSlider.setIncrementCount(100);
			gaussianSigmaSlider.setTickCount(5);
			gaussianSigmaSlider.setLabelCount(5);
			gaussianSigmaSlider.setInitialValue(gaussianSigma);
			gaussianSigmaSlider
					.addGUIParameterChangeListener(new GuiParameterChangeListener() {
						/**
						 * Perform the necessary processing after the data has 
						 * been changed.  Only acts when the slider has stopped
						 * moving.
						 * <p>
						 * @param data the changed data
						 * @param isAdjusting is <code>true</code> if the user is 
						 *        still interacting with the slider and 
						 *        <code>false</code> if the interaction is complete
						 * @throws ApplicationException if an error occurs
						 */
						public void dataChanged(GuiParameterData data,
								boolean isAdjusting) throws ApplicationException {
							// Only the release of the slider creates a command, so one drag makes
							// a single undo step instead of one per intermediate value.
							if (!isAdjusting) { // process only when finished adjusting 
								Command command = new Command() {
									// local class
									double old;

									public void execute()
											throws ApplicationException {
										old = SoftenTreatment.this.getGaussianSigma();

										SoftenTreatment.this
												.setGaussianSigma(
														SoftenTreatment.this.gaussianSigmaSlider
																.getValue()
																.doubleValue(),
														false, false);
									}

									public boolean canUndo() {
										return true;
									}

									public void undo()
											throws ApplicationException {
										double old1 = old;
										old = SoftenTreatment.this.getGaussianSigma();
										SoftenTreatment.this.setGaussianSigma(
												old1, true, false);
									}

									public boolean canRedo() {
										return true;
									}

									public void redo()
											throws ApplicationException {
										undo(); // redo swaps the values back, just like undo
									}

									public String getName() {
										return SoftenTreatment.this.myBundle
												.getString("gaussian.sigma.command.label");
									}
								};

								// execute through the treatment's invoker
								SoftenTreatment.this.myInvoker.invoke(command);
							}
						}
					});

			gps.add(gaussianSigmaSlider);

			// The panel is built before setGuiEnabled and updateGuiVisible act on the controls.
			gps.getJPanel(); // set up jpanel (on all GUIparams)

			// now set the state of the parameter set
			this.setGuiEnabled(this.isGuiEnabled());
			// This shows only the control for the current filter type: the sigma slider for
			// gaussian, the mask size for mean.
			this.updateGuiVisible(); //  sets the visibility of the various 
															// controls

		} //  end of if not read only

		return gps;
	}

	/**
	 * Restores the treatment to its default settings unless the
	 * treatment is locked.
	 * <p>
	 * @param addUndo is <code>true</code> if an undo element for the parameter
	 * 		is to be added to the undo stack and <code>false</code> if no
	 * 		undo element should be generated
	 */
	@Override
	public void resetToDefault(boolean addUndo) throws ApplicationException {
		if (!this.isLocked()) {
			if (addUndo) {
				// ResetCommand.execute calls back here with addUndo false, so the reset itself
				// runs only once and records no second command.
				this.myInvoker.invoke(new SoftenTreatment.ResetCommand());
			} else {
				// These defaults match the field initializers: gaussian, mask 3, sigma 1.0.
				this.setFilterType(SoftenTreatment.TYPE_GAUSSIAN, true, false);
				this.setMeanMaskSize(3, true, false);
				this.setGaussianSigma(1f, true, false);

			}
		}
	}

	/**
	 * Returns the filter type selected in the type drop down.
	 * 
	 * @return string typename for the current filter.
	 */
	public String getFilterType() {
		return this.filterType;
	}

	/**
	 * Sets the filter type, one of <code>TYPE_GAUSSIAN</code> or
	 * <code>TYPE_MEAN</code>.
	 * @param filterType
	 *            the name of the  of a filter
	 *
	 * @param setControl
	 *            is <code>true</code> if the control setting for the
	 *            field needs to be updated and <code>false</code> if
	 *            not
	 * @param notify is <code>true</code> if an event is to be fired for
	 * 		this property change and <code>false</code> if not
	 * @throws ApplicationException
	 */
	public void setFilterType(String filterType, boolean setControl,
			boolean notify) throws ApplicationException {
		this.filterType = filterType;

		this.updateRenderedGraph(notify);
		this.updateGuiVisible();

		if (setControl) {
			if (this.typeParameter != null) {
				typeParameter.setValue(this.filterType, false, false);
			}
		}
		this.updateRenderedGraph(notify);

	}

	/**
	 * 
	 * @return the mean mask size
	 */
	public int getMeanMaskSize() {
		return this.meanMaskSize;
	}

	/**
	 * 
	 * @param meanMaskSize
	 *            int mask size, one of the allowed mean mask sizes
	 * @param setControl
	 * 		      is <code>true</code> if the control setting for the field
	 *            needs to be updated and <code>false</code> if not
	 * @param notify
	 *            is <code>true</code> if an event is to be fired for this
	 *            property change and <code>false</code> if not
	 * @throws ApplicationException if the mask size is not allowed
	 */
	public void setMeanMaskSize(int meanMaskSize, boolean setControl, boolean notify)
			throws ApplicationException {
		// safety check, last ditch, try to prevent inconsistent state
		int i = 0;
		// Linear search of the allowed sizes. Reaching the end means the size is not allowed; the
		// method then throws without changing any field or the graph.
		while ((i < meanMaskSizes.length) && (meanMaskSize != meanMaskSizes[i])) {
			i++;
		}

		if (i < meanMaskSizes.length) {
			this.meanMaskSize = meanMaskSize;
			this.updateRenderedGraph(notify);

			if (setControl) {
				if (this.meanMaskSizeParameter != null) {
					this.meanMaskSizeParameter.setValue(Integer
							.toString(this.meanMaskSize), false, false);
				}
			}
		} else
			throw new ApplicationException(
					"Error 159: Invalid mask size for DespeckleTreatment");

	}

	/**
	 * @return The gaussian sigma value for gaussian filter
	 */
	public double getGaussianSigma() {
		return this.gaussianSigma;
	}

	/**
	 * @param gaussianSigma
	 *            sigma used to calculate the kernel data for the
	 *            convolve filter
	 * @param setControl
	 *            is <code>true</code> if the control setting for the field
	 *            needs to be updated and <code>false</code> if not
	 * @param notify
	 *            is <code>true</code> if an event is to be fired for this
	 *            property change and <code>false</code> if not
	 * @throws ApplicationException
	 */
	public void setGaussianSigma(double gaussianSigma, boolean setControl, boolean notify)
			throws ApplicationException {
		this.gaussianSigma = gaussianSigma;
		this.updateRenderedGraph(notify);
		if (setControl) {
			if (this.gaussianSigmaSlider != null) {
				this.gaussianSigmaSlider.setValue(this.gaussianSigma, false, false);
			}
		}
	}

	/**
	 * Updates the rendered graph after a parameter has been changed.
	 * <p>
	 * Recalculates the convolution kernel from the parameter data,
	 * updates the convolution operator and reattaches the output cache
	 * if the treatment is enabled.
	 * Does nothing if the rendered node has not been created yet.
	 * @throws ApplicationException if an error occurs
	 */
	private void updateRenderedGraph(boolean notify) throws ApplicationException {
		// opEnable is only created by initRenderedNode, so setters called before then just store
		// the value. The graph picks that value up when it is built.
		if (this.opEnable == null) {
			return;
		}

		this.setChanged(true);
		// An unknown filter type leaves the kernel of the last valid type in place.
		if (this.filterType.equals(SoftenTreatment.TYPE_GAUSSIAN)) {

			KernelJAI convKernel = getGaussianKernel(this.gaussianSigma);
			this.opConvolutionFilter.setParameter(convKernel, 0);

		} else if (this.filterType.equals(SoftenTreatment.TYPE_MEAN)) {
			KernelJAI convKernel = this.getMeanKernel(this.meanMaskSize);
			this.opConvolutionFilter.setParameter(convKernel, 0);
		}
		if (this.enabled) {
			this.outputCache = this.performOperation(true);
			this.opEnable.setSource(this.outputCache, 0);
		} else {
			this.outputCache = null;
		}

		this.processOperatorDataChanged(notify);
	}

	/**
	 * Set the Gui to enabled or disabled.
	 * @param guiEnabled is <code>true</code> if GUI is to be enabled or 
	 * <code>false</code> if disabled
	 * @throws ApplicationException if an error occurs
	 */
	@Override
	protected void setGuiEnabled(boolean guiEnabled)
			throws ApplicationException {
		if (this.typeParameter != null) {
			this.typeParameter.setEnabled(guiEnabled);
		}

		if (this.meanMaskSizeParameter != null) {
			this.meanMaskSizeParameter.setEnabled(guiEnabled);
		}

		if (this.gaussianSigmaSlider != null) {
			this.gaussianSigmaSlider.setEnabled(guiEnabled);
		}
	}

	/**
	 * Set the visibility of various widgets
	 */
	protected void updateGuiVisible() {
		// controls do not exist until the parameter set is built
		if (this.gaussianSigmaSlider == null || this.meanMaskSizeParameter == null) {
			return;
		}
		if (this.filterType.equals(SoftenTreatment.TYPE_GAUSSIAN)) {
			this.gaussianSigmaSlider.setVisible(true);
			this.meanMaskSizeParameter.setVisible(false);
		} else if (this.filterType.equals(SoftenTreatment.TYPE_MEAN)) {
			this.gaussianSigmaSlider.setVisible(false);
			this.meanMaskSizeParameter.setVisible(true);
		} else {
			// Any type other than the two constants hides both controls.
			this.meanMaskSizeParameter.setVisible(false);
			this.gaussianSigmaSlider.setVisible(false);
		}
	}

	/** 
	 * Returns the image-layer node that will be used for edit mode.
	 * @return the JAI graph node output that will be used for edit mode 
	 * @throws ApplicationException if an error occurs
	 */
	@Override
	public RenderedOp getEditNode() throws ApplicationException {
		return this.getRenderedNode(); // the op returned at end of get rendered node
	}	

	/**
	 * Sets the scale at which this node is displayed in edit mode.
	 * @param editModeScale is the amount to scale this node in edit mode
	 * @throws ApplicationException if an error occurs
	 */
	@Override
	public void setEditNodeScale(float editModeScale)
			throws ApplicationException {
		this.editModeScale = editModeScale;
		this.setOutputScale(editModeScale);
	}

	/**
	 * Returns the width of the rendered node before scaling.
	 * @return the width of the image output prior to scaling
	 * @throws ApplicationException if an error occurs
	 */
	@Override
	public int getEditNodePreScaleWidth() throws ApplicationException {
		// opEnable is null until initRenderedNode has run, so this needs the rendered node built
		// first.
		return this.opEnable.getWidth();
	}

	/**
	 * Returns the height of the rendered node before scaling.
	 * @return the height of the image output prior to scaling
	 * @throws ApplicationException if an error occurs
	 */
	@Override
	public int getEditNodePreScaleHeight() throws ApplicationException {
		return this.opEnable.getHeight();
	}

	/**
	 * Calculates a mean kernel for convolution.
	 * @param maskSize n for an nxn kernel
	 * @return KernelJAI mean kernel object
	 *  
	 */
	public KernelJAI getMeanKernel(int maskSize) {

		int size = maskSize * maskSize;
		// Every coefficient is 1/(n*n), for example 1/9 for a 3x3 mask. Size 1 gives a single
		// coefficient of 1.0, which leaves the image unchanged.
		float value = 1.0f / size; // average  

		float[] meanCoeff = new float[size];
		for (int i = 0; i < size; i++) {
			meanCoeff[i] = value;
		}

		return new KernelJAI(maskSize, maskSize, meanCoeff);
	}

	/**
	 * Calculates a normalized gaussian kernel for convolution.
	 * @throws ApplicationException
	 * @param sigma
	 *            value for gaussian function default = 1.0f
	 * @return KernelJAI kernel object
	 */
	public KernelJAI getGaussianKernel(double sigma)
			throws ApplicationException {

		// cover 3*sigma of the curve
		int maskSize = (int)(Math.ceil(3.0 * sigma)) + 1;
		// take odd size
		if (maskSize % 2 == 0) {
			maskSize++;
		}
		int size = maskSize * maskSize;

		float coeff[] = new float[size];

		// Sigma 0 gives maskSize 1, so the kernel is the single coefficient 1 and the image passes
		// through unchanged. This also avoids dividing by a zero sigma2 below.
		if (size == 1) {
			coeff[0] = 1;
		} 
		else {
			
			double sigma2 = sigma * sigma;	
			double normalization = 2 * Math.PI * sigma2;
				  	
			double exponentialDenominator = 2 * sigma2;
			// For an odd maskSize, floor(n/2) is the centre index, for example 2 in a 5x5 kernel.
			// So x and y run from -2 to 2.
			double midPosition = Math.floor((double) maskSize / 2);

			double x;
			double y;
																				
			// Calculation of the matrix
			int i;
			int j;
			for (i = 0; i < maskSize; i++) {
				for (j = 0; j < maskSize; j++) {
				
					x = j - midPosition; 
					y = i - midPosition;

					coeff[i * maskSize + j] = (float)(Math.exp(-((x * x + y * y) / exponentialDenominator))/normalization);
				}
			}

			
			// Normalization of the coefficients
			float sum = 0f;
			for (int k = 0; k < size; k++) {
				sum += coeff[k];				
			}

			// Dividing by the sum makes the coefficients add up to 1, so overall brightness is
			// kept. The 2*PI*sigma2 factor cancels out here; it matters only for the intermediate
			// values.
			for (int k = 0; k < size; k++) {
				coeff[k] /= sum;
			}		
		}

		return new KernelJAI(maskSize, maskSize, coeff);
	}

	

	/**
	 * Copies parameter settings from one treatment to another
	 * @param treatment is the treatment to copy the setting from
	 * @throws ApplicationException if an error occurs
	 */
	@Override
	public void copySettings(Operator treatment) throws ApplicationException {
		super.copySettings(treatment);
		if (treatment instanceof SoftenTreatment) {
			// Fields are copied directly, without the setters, so no graph update, control update
			// or undo entry happens here.
			this.filterType = ((SoftenTreatment) treatment).filterType;
			this.gaussianSigma = ((SoftenTreatment) treatment).gaussianSigma;
			this.meanMaskSize = ((SoftenTreatment) treatment).meanMaskSize;
		}
	}

	/**
	 * Initializes the data for the treatment settings.
	 * @param filterType the filter type
	 * @param gaussianSigma the sigma for the gaussian filter
	 * @param meanMaskSize the mask size for the mean filter
	 */
	public void initData(String filterType, double gaussianSigma, int meanMaskSize) {

		// These assignments skip the allowed-size check and the graph update in the setters. They
		// are meant for setting values before the rendered node exists.
		this.filterType = filterType;
		this.gaussianSigma = gaussianSigma;
		this.meanMaskSize = meanMaskSize;
	}

	/**
	 * Get an optional auxiliary GUI panel for this treatment layer.
	 * <p>
	 * The panel holds the controls created by
	 * <code>getGuiParameterSet()</code>, if they exist.
	 * <p>
	 * @return the auxiliary GUI panel for the treatment that a user can 
	 * 		interact 
	 * 		with to change the display behavior of the treatment
	 * @throws ApplicationException if an error occurs
	 */
	@Override
	public JPanel getAuxiliaryPanel() throws ApplicationException {
		final JPanel panel = new JPanel();
		panel.setBackground(Color.GRAY);
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

		GuiParameterService gmgr = (GuiParameterService) Application
				.getUtilities().getModuleManager().getModule("parameters");
		GuiParameterSet gps = (GuiParameterSet) gmgr.GUIParameterFactory(
				"GuiParameterSet", myBundle.getString("control.set.label"),
				myBundle.getString("control.set.tooltip"),
				0, true);

		// The controls exist only after getGuiParameterSet has run outside read only mode. Before
		// that, the panel is empty.
		if (this.typeParameter != null) {
			gps.add(this.typeParameter);
		}
		if (this.meanMaskSizeParameter != null) {
			gps.add(this.meanMaskSizeParameter);
		}
		if (this.gaussianSigmaSlider != null) {
			gps.add(gaussianSigmaSlider);
		}

		JPanel jPanel = gps.getJPanel();
		// The panel is fixed at 300x150 so the box layout does not collapse or stretch it.
		jPanel.setMinimumSize(new Dimension(300, 150));
		jPanel.setPreferredSize(new Dimension(300, 150));
		panel.add(jPanel);

		this.setGuiEnabled(this.isGuiEnabled());
		return panel;
	}

	/**
	 * Local class to record an undoable reset-to-defaults action for the
	 * treatment
	 */
	private class ResetCommand implements Command {
		String old;

		int oldMaskSize;

		double oldSigma;

		public ResetCommand() {
		}

		public void execute() throws ApplicationException {
			this.old = SoftenTreatment.this.getFilterType();
			this.oldMaskSize = SoftenTreatment.this.getMeanMaskSize();
			this.oldSigma = SoftenTreatment.this.getGaussianSigma();
			SoftenTreatment.this.resetToDefault(false);
		}

		public boolean canUndo() {
			return true;
		}

		/**
		 * Each of the three values is swapped with the current one, as in the single-value
		 * commands. This leaves the pre-undo state stored for the next undo.
		 */
		public void undo() throws ApplicationException {
			String old1 = this.old;
			this.old = SoftenTreatment.this.getFilterType();
			SoftenTreatment.this.setFilterType(old1, true, false);
			int oldMaskSize1 = this.oldMaskSize;
			this.oldMaskSize = SoftenTreatment.this.getMeanMaskSize();
			SoftenTreatment.this.setMeanMaskSize(oldMaskSize1, true, false);
			double oldSigma1 = this.oldSigma;
			this.oldSigma = SoftenTreatment.this.getGaussianSigma();
			SoftenTreatment.this.setGaussianSigma(oldSigma1, true, false);

		}

		public boolean canRedo() {
			return true;
		}

		public void redo() throws ApplicationException {
			// Execute records the current values again before resetting, so redo after undo
			// returns to the defaults.
			this.execute();
		}

		public String getName() {
			return SoftenTreatment.this.myBundle.getString("reset.command.name");
		}

	}

}
