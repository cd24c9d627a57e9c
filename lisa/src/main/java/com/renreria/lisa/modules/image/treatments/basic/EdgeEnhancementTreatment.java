/*
 * Applies a directional edge-enhancement convolution (Roberts, Prewitt or Sobel, in eight compass
 * directions) to the image passing through a JAI graph, and offers Swing drop-downs and undoable
 * commands to change it. initRenderedNode builds a convolve node on the source planar image, a
 * null node over it, and an opEnable null node whose source is outputCache when enabled or the
 * unfiltered source when disabled. The process hooks rewire those nodes when the source or the
 * enabled state changes, and the setters swap the kernel through updateRenderedGraph. In this
 * class filterType and maskType are the only non-transient fields, so widgets and JAI nodes must
 * be rebuilt after deserialization.
 */
package com.renreria.lisa.modules.image.treatments.basic;

import com.renreria.lisa.core.Application;
import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.modules.gui.parameter.GuiParameterChangeListener;
import com.renreria.lisa.modules.gui.parameter.GuiParameterData;
import com.renreria.lisa.modules.gui.parameter.GuiParameterDropDown;
import com.renreria.lisa.modules.gui.parameter.GuiParameterLabel;
import com.renreria.lisa.modules.gui.parameter.GuiParameterService;
import com.renreria.lisa.modules.gui.parameter.GuiParameterSet;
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
 * The chosen filter type and mask are stored as resource-bundle keys, and the same keys select the
 * kernel in getKernel and label the drop-down entries.
 */
public class EdgeEnhancementTreatment extends Treatment implements Serializable
	{
	// Static data members: these must match resource bundle values
	public static final String TYPE_ROBERTS = "type.roberts";
	public static final String TYPE_PREWITT = "type.prewitt";
	public static final String TYPE_SOBEL = "type.sobel";

	// these names match resource bundle entries
	public static final String MASK_NORTH = "mask.north";
	/**
	 * The stored maskType is one of these eight keys, matched with equals in getKernel.
	 */
	public static final String MASK_SOUTH = "mask.south";
	public static final String MASK_EAST = "mask.east";
	public static final String MASK_WEST = "mask.west";
	public static final String MASK_NORTH_EAST = "mask.north.east";
	public static final String MASK_NORTH_WEST = "mask.north.west";
	public static final String MASK_SOUTH_EAST = "mask.south.east";
	public static final String MASK_SOUTH_WEST = "mask.south.west";
	//
	private transient GuiParameterDropDown filterTypeParameter = null;
	private transient GuiParameterDropDown maskTypeParameter = null;
	private transient GuiParameterLabel readOnlyLabel = null;
	/**
	 * The process hooks reset this node's source, and updateRenderedGraph replaces its kernel
	 * parameter at index 0.
	 */
	private transient RenderedOp opConvolutionFilter = null; // Edge Enhancement Operator
	/**
	 * Prewitt with north-west is the same pair that resetToDefault restores.
	 */
	private String filterType = TYPE_PREWITT;
	private String maskType = MASK_NORTH_WEST;

	/**
	 * Builds the nodes in order: convolve, then opResult as a null pass-through of it, then
	 * opEnable; opResult is assigned before performOperation is called, and opEnable is assigned
	 * last because updateRenderedGraph returns early while it is null.
	 */
	protected void initRenderedNode() throws ApplicationException
		{
		// create a convolution with a kernel built from the current filter type and mask
		// create a parameter block and pass the sourceImage and Kernel
		// each convolution should have a different processing kernel based on the members
		ParameterBlock pb = new ParameterBlock();
		pb.addSource(this.getSourcePlanarImage());
		// The kernel is the block's first parameter, which is why updateRenderedGraph can later
		// replace parameter 0 to change kernels without rebuilding the node.
		KernelJAI kernel = getKernel(filterType, maskType);
		pb.add(kernel);

		// Edge Enhancement Operator produced from Convolution JAI operator
		opConvolutionFilter = JAI.create("convolve", pb);

		// just pass through the image we did edge enhancement on
		opResult = JAI.create("null", opConvolutionFilter);

		// JAI that will be sent to be included in the graph
		ParameterBlock fpb = new ParameterBlock();
		// When disabled, outputCache is left as it was and opEnable reads the untreated source
		// directly.
		if (isEnabled())
			{
			outputCache = this.performOperation(true);
			fpb.addSource(outputCache);
			}
		else
			{
			// just pass through the original data
			fpb.addSource(getSourceRenderedOp());
			}
		// Do nothing operation JAI
		opEnable = JAI.create("null", fpb);
		}

	/**
	 * @see com.renreria.lisa.modules.image.Treatment#processSourceSwitch()
	 */
	protected void processSourceSwitch() throws ApplicationException
		{

		// Unlike processSourceChange, a switch while disabled still repoints opEnable at the new
		// source, so the pass-through follows it.
		if (isEnabled())
			{
			// hook our operation to the original OpImage from the activeImage Index
			opConvolutionFilter.setSource(getSourcePlanarImage(), 0);

			// The cache is recomputed after the convolution is rewired so it reflects the new
			// source before becoming opEnable's source.
			outputCache = this.performOperation(true);
			opEnable.setSource(outputCache, 0);
			}
		else
			{
			// just pass through the original data
			opEnable.setSource(getSourceRenderedOp(), 0);
			}
		}

	/**
	 * @see com.renreria.lisa.modules.image.Treatment#processSourceChange()
	 */
	protected void processSourceChange() throws ApplicationException
		{
		// When disabled nothing is rewired here; the convolution keeps its old source until
		// processEnableChange sees isSourceChanged on re-enable.
		if (isEnabled())
			{
			// hook our operation to the original OpImage from the current operator
			opConvolutionFilter.setSource(getSourcePlanarImage(), 0);

			outputCache = this.performOperation(true);
			opEnable.setSource(outputCache, 0);
			}
		}

	/**
	 * @see com.renreria.lisa.modules.image.Treatment#processEnableChange()
	 */
	protected void processEnableChange() throws ApplicationException
		{
		if (isEnabled())
			{
			// A source change made while disabled was deferred by processSourceChange, so the
			// convolution is rewired and recomputed at enable time.
			if (isSourceChanged())
				{
				// hook our operation to the original OpImage from the current operator location
				opConvolutionFilter.setSource(getSourcePlanarImage(),
					0);

				outputCache = this.performOperation(true);
				}

			
			// Covers enabling when no cache exists yet, for example when initRenderedNode ran
			// while disabled and no setting change has called updateRenderedGraph since.
			if (outputCache == null)
				{
				outputCache = this.performOperation(true);
				}

			// A cache computed while disabled is reused here, because updateRenderedGraph
			// refreshes outputCache whatever isEnabled returns.
			opEnable.setSource(outputCache, 0);
			}
		else
			{
			// just pass through the original data
			opEnable.setSource(getSourceRenderedOp(), 0);
			}
		}

	public String getLocalizedLabel()
		{
		return myBundle.getString("localized.label");
		}

	public String getLocalizedTooltip()
		{
		return myBundle.getString("localized.tooltip");
		}

	public String getIconName() throws ApplicationException
		{
		return "coral_48.png";
		}

	/**
	 * Builds a new parameter set on each call from the "parameters" module. In read-only mode the
	 * set holds only a text label and this call creates no drop-downs; otherwise it holds the
	 * filter-type and mask drop-downs, each change routed through myInvoker as an undoable
	 * Command.
	 */
	public GuiParameterSet getGuiParameterSet() throws ApplicationException
		{
		GuiParameterService guiService = (GuiParameterService) Application.getUtilities().getModuleManager().getModule(
			"parameters");

		GuiParameterSet set = (GuiParameterSet) guiService.GUIParameterFactory("GuiParameterSet",
			myBundle.getString("control.set.label"),
			myBundle.getString("control.set.tooltip"),
			0,
			true);
		if (readOnly)
			{
			readOnlyLabel = (GuiParameterLabel) guiService.GUIParameterFactory("GuiParameterLabel",
				myBundle.getString("read.only.label"),
				myBundle.getString("read.only.tooltip"),
				0,
				false);
			readOnlyLabel.setText(myBundle.getString("read.only.text"));
			set.add(readOnlyLabel);
			}
		else
			{
			// style that says it is a drop down bar
			filterTypeParameter = (GuiParameterDropDown) guiService.GUIParameterFactory("GuiParameterDropDown",
				myBundle.getString("control.type.label"),
				myBundle.getString("control.type.tooltip"),
				-1,
				false);
			// The initial value is set before any entries exist; the entries are added after the
			// listener is registered.
			filterTypeParameter.setInitialValue(getFilterType());

			filterTypeParameter.addGUIParameterChangeListener(new GuiParameterChangeListener()
				{
				public void dataChanged(

					GuiParameterData changedParameter, boolean isGuiSetting) throws ApplicationException
					{
					// Routing the change through myInvoker makes it undoable; the command captures
					// the previous type when execute runs.
					myInvoker.invoke(new Command()
						{

						String old;

						public void execute() throws com.renreria.lisa.core.ApplicationException
							{
							old = getFilterType();
							// updateParameter is false because the drop-down already shows the
							// chosen value; every command path here passes doNotify false.
							setFilterType(filterTypeParameter.getValue(), false, false);
							}

						public boolean canUndo()
							{
							return true;
							}

						public void undo() throws com.renreria.lisa.core.ApplicationException
							{
							// Undo swaps old and current, so each call toggles: after execute
							// changes Prewitt to Sobel, old holds Prewitt; undo sets Prewitt and
							// stores Sobel; a second call sets Sobel again, which is what redo
							// relies on.
							String temp = old;
							old = getFilterType();
							// updateParameter is true here because the drop-down still shows the
							// value being undone and must be set back.
							setFilterType(temp, true, false);
							}

						public boolean canRedo()
							{
							return true;
							}

						public void redo() throws com.renreria.lisa.core.ApplicationException
							{
							undo();
							}

						public String getName()
							{
							return myBundle.getString("type.command.label");
							}
						});
					}
				});
			// Entry keys are the values stored in filterType, and the bundle text is what the user
			// sees.
			filterTypeParameter.add(EdgeEnhancementTreatment.TYPE_PREWITT, myBundle.getString(EdgeEnhancementTreatment.TYPE_PREWITT));
			filterTypeParameter.add(EdgeEnhancementTreatment.TYPE_ROBERTS, myBundle.getString(EdgeEnhancementTreatment.TYPE_ROBERTS));
			filterTypeParameter.add(EdgeEnhancementTreatment.TYPE_SOBEL, myBundle.getString(EdgeEnhancementTreatment.TYPE_SOBEL));
			set.add(filterTypeParameter);

			// drop down for the edge mask direction
			// style that says it is a drop down bar
			maskTypeParameter = (GuiParameterDropDown) guiService.GUIParameterFactory("GuiParameterDropDown",
				myBundle.getString("control.mask.label"),
				myBundle.getString("control.mask.tooltip"),
				-1,
				false);
			maskTypeParameter.setInitialValue(getMaskSetting());

			maskTypeParameter.addGUIParameterChangeListener(new GuiParameterChangeListener()
				{
				public void dataChanged(

					GuiParameterData changedParameter, boolean isGuiSetting) throws ApplicationException
					{
					// Same command shape as the filter-type drop-down, applied to maskType.
					myInvoker.invoke(new Command()
						{

						String old;

						public void execute() throws com.renreria.lisa.core.ApplicationException
							{
							old = getMaskSetting();
							setMaskSetting(maskTypeParameter.getValue(), false, false);
							}

						public boolean canUndo()
							{
							return true;
							}

						public void undo() throws com.renreria.lisa.core.ApplicationException
							{
							// Toggles between the saved and current mask, so redo can reuse undo
							// as with the filter type.
							String temp = old;
							old = getMaskSetting();
							setMaskSetting(temp, true, false);
							}

						public boolean canRedo()
							{
							return true;
							}

						public void redo() throws com.renreria.lisa.core.ApplicationException
							{
							undo();
							}

						public String getName()
							{
							return myBundle.getString("mask.command.label");
							}
						});
					}
				});
			// Fills the mask entries in compass order after the listener is attached.
			updateMaskTypeParameter();

			set.add(maskTypeParameter);
			// Applies the current GUI enabled state to the newly built drop-downs.
			setGuiEnabled(isGuiEnabled());
			}

		return set;
		}

	/**
	 * Does nothing while locked. The undoable path wraps the reset in ResetCommand, whose execute
	 * calls back here with undoable false.
	 */
	public void resetToDefault(boolean undoable) throws ApplicationException
		{
		if (!isLocked())
			{
			if (undoable)
				{
				myInvoker.invoke(new ResetCommand());
				}
			else
				{
				// The mask is set before the type, and each setter rebuilds the graph, so one
				// reset can run the convolution twice.
				setMaskSetting(MASK_NORTH_WEST, true, false);
				setFilterType(TYPE_PREWITT, true, false);
				}
			}
		}

	/**
	 * @return Returns the filterType.
	 */
	public String getFilterType()
		{
		return filterType;
		}

	/**
	 * @param filterType The filterType to set.
	 * @param updateParameter If true, then the parameter gui data is also updated.
	 * @param doNotify If true then a data changed notification is issued at the end of an update.
	 */
	public void setFilterType(String filterType, boolean updateParameter, boolean doNotify) throws ApplicationException
		{
		if (this.filterType == filterType)
			{
			return;
			}

		// The field must change before updateRenderedGraph, which builds the kernel from the
		// fields rather than from the argument.
		this.filterType = filterType;
		updateRenderedGraph(doNotify);
		// The GUI is touched only when asked and when the drop-down exists;
		// updateMaskTypeParameter then adds the mask entries again.
		if (updateParameter && filterTypeParameter != null)
			{
			filterTypeParameter.setValue(this.filterType, false, false);
			updateMaskTypeParameter();
			}
		}

	/**
	 * @return Returns the maskSetting.
	 */
	public String getMaskSetting()
		{
		return maskType;
		}

	/**
	 * @param maskType The maskSetting to set.
	 * @param updateParameter If true, then the parameter gui data is also updated.
	 * @param doNotify If true then a data changed notification is issued at the end of an update.
	 */
	public void setMaskSetting(String maskType, boolean updateParameter, boolean doNotify) throws ApplicationException
		{
		if (this.maskType == maskType)
			{
			return;
			}

		// Stored before updateRenderedGraph for the same reason as in setFilterType.
		this.maskType = maskType;
		updateRenderedGraph(doNotify);
		if (updateParameter)
			{
			if (maskTypeParameter != null)
				{
				maskTypeParameter.setValue(this.maskType, false, false);
				}
			// In read-only mode the label text is reset from myBundle; the text does not include
			// the mask value.
			if (readOnlyLabel != null)
				{
				readOnlyLabel.setText(myBundle.getString("read.only.text"));
				}
			}
		}

	/**
	 * Creates the rendered graph for this operator based on the current settings.
	 * @param doNotify If true then a data changed notification is issued at the end of an update.
	 */
	private void updateRenderedGraph(boolean doNotify) throws ApplicationException
		{
		// Before initRenderedNode has run, opEnable is null, so setters only store values and the
		// kernel is built later from the fields.
		if (opEnable == null)
			{
			return;
			}
		setChanged(true);
		// Reset the relevant parameters for the JAI nodes
		opConvolutionFilter.setParameter(getKernel(filterType, maskType), 0);

		// The cache is refreshed even when disabled, so a later enable can attach it without
		// recomputing; only the enabled case hooks it into opEnable.
		outputCache = this.performOperation(true);
		if (isEnabled())
			opEnable.setSource(outputCache, 0);
		// doNotify is passed through unchanged; setter calls from the commands and from resets
		// pass false.
		processOperatorDataChanged(doNotify);
		}
	
	protected void setGuiEnabled(boolean guiEnabled) throws ApplicationException
		{
		// Either drop-down may be null, in read-only mode or before getGuiParameterSet runs, so
		// each is checked separately.
		if (maskTypeParameter != null)
			{
			maskTypeParameter.setEnabled(guiEnabled);
			}
		if (filterTypeParameter != null)
			{
			filterTypeParameter.setEnabled(guiEnabled);
			}
		}

	/**
	 * Adds the mask direction entries to the mask parameter.
	 */
	protected void updateMaskTypeParameter() throws ApplicationException
		{
		// Does nothing when no mask drop-down exists, as in read-only mode.
		if (maskTypeParameter != null)
			{
			// order is important!!!!
			maskTypeParameter.add(MASK_NORTH, myBundle.getString(MASK_NORTH));
			maskTypeParameter.add(MASK_NORTH_EAST, myBundle.getString(MASK_NORTH_EAST));
			maskTypeParameter.add(MASK_EAST, myBundle.getString(MASK_EAST));
			maskTypeParameter.add(MASK_SOUTH_EAST, myBundle.getString(MASK_SOUTH_EAST));
			maskTypeParameter.add(MASK_SOUTH, myBundle.getString(MASK_SOUTH));
			maskTypeParameter.add(MASK_SOUTH_WEST, myBundle.getString(MASK_SOUTH_WEST));
			maskTypeParameter.add(MASK_WEST, myBundle.getString(MASK_WEST));
			maskTypeParameter.add(MASK_NORTH_WEST, myBundle.getString(MASK_NORTH_WEST));
			}
		}

	/**
	 * @see com.renreria.lisa.modules.image.Operator#getEditNode()
	 */
	public RenderedOp getEditNode() throws ApplicationException
		{
		// The edit node is whatever getRenderedNode returns; no separate preview graph is built
		// here.
		return this.getRenderedNode();
		}

	/**
	 * @see com.renreria.lisa.modules.image.Operator#setEditNodeScale(float)
	 */
	public void setEditNodeScale(float scale) throws ApplicationException
		{
		// The scale is kept in editModeScale as well as passed to setOutputScale.
		editModeScale = scale;
		setOutputScale(scale);
		}

	/**
	 * @see com.renreria.lisa.modules.image.Operator#getEditNodePreScaleWidth()
	 */
	public int getEditNodePreScaleWidth() throws ApplicationException
		{
		// Width and height come from opEnable, which initRenderedNode assigns, so the graph must
		// be built first; the size is that of the pass-through or the filtered cache, depending on
		// the enabled state.
		return opEnable.getWidth();
		}

	/**
	 * @see com.renreria.lisa.modules.image.Operator#getEditNodePreScaleHeight()
	 */
	public int getEditNodePreScaleHeight() throws ApplicationException
		{
		return opEnable.getHeight();
		}

	/**
	 * @param filterName The edge enhancement filter type (Roberts, Prewitt or Sobel).
	 * @param filterMask The mask direction.
	 * @return A reference to the Kernel that can be used in a Convolution operator.
	 * An unknown filter type yields an all-zero 3x3 kernel.
	 */
	public KernelJAI getKernel(String filterName, String filterMask) throws ApplicationException
		{
		// Kernels are row-major: index i sits at row i / size, column i % size, so the centre is
		// index 4 in a 3x3 and index 12 in a 5x5, and this KernelJAI constructor puts the origin
		// there. Every kernel built for a known type and mask has weights summing to 1, so a flat
		// region keeps its value and only intensity changes in the chosen direction alter the
		// output.
		int matrixSize = 3; // 3x3 matrix unless a 5x5 mask is needed
		float[] Kernel = new float[matrixSize * matrixSize]; //Size of the mattrix

		// equals is called on both arguments, so a null type or mask throws NullPointerException;
		// within a known type an unrecognized mask throws ApplicationException.
		if (filterName.equals(TYPE_ROBERTS))
			{
			// Each Roberts mask is the centre weighted 2 minus the one neighbour in the named
			// direction: for north, a pixel of 100 under a neighbour of 40 gives 2*100 - 40 = 160,
			// while a flat area of 100 stays 100.
			if (filterMask.equals(MASK_NORTH))
				{
				Kernel[0] = 0.0f;
				Kernel[1] = -1.0f;
				Kernel[2] = 0.0f;
				Kernel[3] = 0.0f;
				Kernel[4] = 2.0f;
				Kernel[5] = 0.0f;
				Kernel[6] = 0.0f;
				Kernel[7] = 0.0f;
				Kernel[8] = 0.0f;
				}
			else if (filterMask.equals(MASK_NORTH_EAST))
				{
				Kernel[0] = 0.0f;
				Kernel[1] = 0.0f;
				Kernel[2] = -1.0f;
				Kernel[3] = 0.0f;
				Kernel[4] = 2.0f;
				Kernel[5] = 0.0f;
				Kernel[6] = 0.0f;
				Kernel[7] = 0.0f;
				Kernel[8] = 0.0f;
				}
			else if (filterMask.equals(MASK_EAST))
				{
				Kernel[0] = 0.0f;
				Kernel[1] = 0.0f;
				Kernel[2] = 0.0f;
				Kernel[3] = 0.0f;
				Kernel[4] = 2.0f;
				Kernel[5] = -1.0f;
				Kernel[6] = 0.0f;
				Kernel[7] = 0.0f;
				Kernel[8] = 0.0f;
				}
			else if (filterMask.equals(MASK_SOUTH_EAST))
				{
				Kernel[0] = 0.0f;
				Kernel[1] = 0.0f;
				Kernel[2] = 0.0f;
				Kernel[3] = 0.0f;
				Kernel[4] = 2.0f;
				Kernel[5] = 0.0f;
				Kernel[6] = 0.0f;
				Kernel[7] = 0.0f;
				Kernel[8] = -1.0f;
				}
			else if (filterMask.equals(MASK_SOUTH))
				{
				Kernel[0] = 0.0f;
				Kernel[1] = 0.0f;
				Kernel[2] = 0.0f;
				Kernel[3] = 0.0f;
				Kernel[4] = 2.0f;
				Kernel[5] = 0.0f;
				Kernel[6] = 0.0f;
				Kernel[7] = -1.0f;
				Kernel[8] = 0.0f;
				}
			else if (filterMask.equals(MASK_SOUTH_WEST))
				{
				Kernel[0] = 0.0f;
				Kernel[1] = 0.0f;
				Kernel[2] = 0.0f;
				Kernel[3] = 0.0f;
				Kernel[4] = 2.0f;
				Kernel[5] = 0.0f;
				Kernel[6] = -1.0f;
				Kernel[7] = 0.0f;
				Kernel[8] = 0.0f;
				}
			else if (filterMask.equals(MASK_WEST))
				{
				Kernel[0] = 0.0f;
				Kernel[1] = 0.0f;
				Kernel[2] = 0.0f;
				Kernel[3] = -1.0f;
				Kernel[4] = 2.0f;
				Kernel[5] = 0.0f;
				Kernel[6] = 0.0f;
				Kernel[7] = 0.0f;
				Kernel[8] = 0.0f;
				}
			else if (filterMask.equals(MASK_NORTH_WEST))
				{
				Kernel[0] = -1.0f;
				Kernel[1] = 0.0f;
				Kernel[2] = 0.0f;
				Kernel[3] = 0.0f;
				Kernel[4] = 2.0f;
				Kernel[5] = 0.0f;
				Kernel[6] = 0.0f;
				Kernel[7] = 0.0f;
				Kernel[8] = 0.0f;
				}
			else
				{
				throw new ApplicationException("Error 161: Unrecognized mask type");
				}
			}
		else if (filterName.equals(TYPE_PREWITT))
			{
			// 3x3 masks for the straight directions, 5x5 for the diagonals
			if (filterMask.equals(MASK_NORTH))
				{
				// With the row above at 10 and everything else at 50, north gives -30 + 50 + 150 =
				// 170, against 50 on a flat area.
				Kernel[0] = -1.0f;
				Kernel[1] = -1.0f;
				Kernel[2] = -1.0f;
				Kernel[3] = 0.0f;
				Kernel[4] = 1.0f;
				Kernel[5] = 0.0f;
				Kernel[6] = 1.0f;
				Kernel[7] = 1.0f;
				Kernel[8] = 1.0f;
				}
			else if (filterMask.equals(MASK_NORTH_EAST))
				{
				// if filter is greater then 3 --> matrixSize and array size must increase
				matrixSize = 5;
				// Laid out as rows, north-east reads 0 -1 0 0 0 / 1 0 -1 0 0 / 0 1 1 -1 0 / 0 0 1
				// 0 -1 / 0 0 0 1 0: the -1 weights run above the main diagonal and the +1 weights
				// below it.
				Kernel = new float[matrixSize * matrixSize];
				Kernel[0] = 0.0f;
				Kernel[1] = -1.0f;
				Kernel[2] = 0.0f;
				Kernel[3] = 0.0f;
				Kernel[4] = 0.0f;
				Kernel[5] = 1.0f;
				Kernel[6] = 0.0f;
				Kernel[7] = -1.0f;
				Kernel[8] = 0.0f;
				Kernel[9] = 0.0f;
				Kernel[10] = 0.0f;
				Kernel[11] = 1.0f;
				Kernel[12] = 1.0f;
				Kernel[13] = -1.0f;
				Kernel[14] = 0.0f;
				Kernel[15] = 0.0f;
				Kernel[16] = 0.0f;
				Kernel[17] = 1.0f;
				Kernel[18] = 0.0f;
				Kernel[19] = -1.0f;
				Kernel[20] = 0.0f;
				Kernel[21] = 0.0f;
				Kernel[22] = 0.0f;
				Kernel[23] = 1.0f;
				Kernel[24] = 0.0f;
				}
			else if (filterMask.equals(MASK_EAST))
				{
				// The left column weighs +1 and the right column -1, with centre 1; west is its
				// mirror image.
				Kernel[0] = 1.0f;
				Kernel[1] = 0.0f;
				Kernel[2] = -1.0f;
				Kernel[3] = 1.0f;
				Kernel[4] = 1.0f;
				Kernel[5] = -1.0f;
				Kernel[6] = 1.0f;
				Kernel[7] = 0.0f;
				Kernel[8] = -1.0f;
				}
			else if (filterMask.equals(MASK_SOUTH_EAST))
				{
				matrixSize = 5;
				// The bands here run along the anti-diagonal instead of the main diagonal used by
				// north-east, with +1 on the upper-left side and -1 on the lower-right.
				Kernel = new float[matrixSize * matrixSize];
				Kernel[0] = 0.0f;
				Kernel[1] = 0.0f;
				Kernel[2] = 0.0f;
				Kernel[3] = 1.0f;
				Kernel[4] = 0.0f;
				Kernel[5] = 0.0f;
				Kernel[6] = 0.0f;
				Kernel[7] = 1.0f;
				Kernel[8] = 0.0f;
				Kernel[9] = -1.0f;
				Kernel[10] = 0.0f;
				Kernel[11] = 1.0f;
				Kernel[12] = 1.0f;
				Kernel[13] = -1.0f;
				Kernel[14] = 0.0f;
				Kernel[15] = 1.0f;
				Kernel[16] = 0.0f;
				Kernel[17] = -1.0f;
				Kernel[18] = 0.0f;
				Kernel[19] = 0.0f;
				Kernel[20] = 0.0f;
				Kernel[21] = -1.0f;
				Kernel[22] = 0.0f;
				Kernel[23] = 0.0f;
				Kernel[24] = 0.0f;
				}
			else if (filterMask.equals(MASK_SOUTH))
				{
				Kernel[0] = 1.0f;
				Kernel[1] = 1.0f;
				Kernel[2] = 1.0f;
				Kernel[3] = 0.0f;
				Kernel[4] = 1.0f;
				Kernel[5] = 0.0f;
				Kernel[6] = -1.0f;
				Kernel[7] = -1.0f;
				Kernel[8] = -1.0f;
				}
			else if (filterMask.equals(MASK_SOUTH_WEST))
				{
				// if filter is greater then 3 --> matrixSize and array size must increase
				// 5x5 kernel for SW (reverse filter NE)
				matrixSize = 5;
				// Every weight is the negation of the north-east mask except the centre, which
				// stays 1 so the sum stays 1.
				Kernel = new float[matrixSize * matrixSize];
				Kernel[0] = 0.0f;
				Kernel[1] = 1.0f;
				Kernel[2] = 0.0f;
				Kernel[3] = 0.0f;
				Kernel[4] = 0.0f;
				Kernel[5] = -1.0f;
				Kernel[6] = 0.0f;
				Kernel[7] = 1.0f;
				Kernel[8] = 0.0f;
				Kernel[9] = 0.0f;
				Kernel[10] = 0.0f;
				Kernel[11] = -1.0f;
				Kernel[12] = 1.0f;
				Kernel[13] = 1.0f;
				Kernel[14] = 0.0f;
				Kernel[15] = 0.0f;
				Kernel[16] = 0.0f;
				Kernel[17] = -1.0f;
				Kernel[18] = 0.0f;
				Kernel[19] = 1.0f;
				Kernel[20] = 0.0f;
				Kernel[21] = 0.0f;
				Kernel[22] = 0.0f;
				Kernel[23] = -1.0f;
				Kernel[24] = 0.0f;
				}
			else if (filterMask.equals(MASK_WEST))
				{
				Kernel[0] = -1.0f;
				Kernel[1] = 0.0f;
				Kernel[2] = 1.0f;
				Kernel[3] = -1.0f;
				Kernel[4] = 1.0f;
				Kernel[5] = 1.0f;
				Kernel[6] = -1.0f;
				Kernel[7] = 0.0f;
				Kernel[8] = 1.0f;
				}
			else if (filterMask.equals(MASK_NORTH_WEST))
				{
				matrixSize = 5;
				// Every weight is the negation of the south-east mask except the centre at index
				// 12.
				Kernel = new float[matrixSize * matrixSize];
				Kernel[0] = 0.0f;
				Kernel[1] = 0.0f;
				Kernel[2] = 0.0f;
				Kernel[3] = -1.0f;
				Kernel[4] = 0.0f;
				Kernel[5] = 0.0f;
				Kernel[6] = 0.0f;
				Kernel[7] = -1.0f;
				Kernel[8] = 0.0f;
				Kernel[9] = 1.0f;
				Kernel[10] = 0.0f;
				Kernel[11] = -1.0f;
				Kernel[12] = 1.0f;
				Kernel[13] = 1.0f;
				Kernel[14] = 0.0f;
				Kernel[15] = -1.0f;
				Kernel[16] = 0.0f;
				Kernel[17] = 1.0f;
				Kernel[18] = 0.0f;
				Kernel[19] = 0.0f;
				Kernel[20] = 0.0f;
				Kernel[21] = 1.0f;
				Kernel[22] = 0.0f;
				Kernel[23] = 0.0f;
				Kernel[24] = 0.0f;
				}
			else
				{
				throw new ApplicationException("Error 161: Unrecognized mask type");
				}
			}
		else if (filterName.equals(TYPE_SOBEL))
			{
			// 3x3 masks for the straight directions, 5x5 for the diagonals
			if (filterMask.equals(MASK_NORTH))
				{
				// The layout is that of the Prewitt masks with the middle weight of each outer row
				// or column doubled: -1 -2 -1 above, 1 2 1 below, centre 1.
				Kernel[0] = -1.0f;
				Kernel[1] = -2.0f;
				Kernel[2] = -1.0f;
				Kernel[3] = 0.0f;
				Kernel[4] = 1.0f;
				Kernel[5] = 0.0f;
				Kernel[6] = 1.0f;
				Kernel[7] = 2.0f;
				Kernel[8] = 1.0f;
				}
			else if (filterMask.equals(MASK_NORTH_EAST))
				{
				// if filter is greater then 3 --> matrixSize and array size must increase
				matrixSize = 5;
				// This is the Prewitt north-east band with the four entries nearest the centre,
				// indices 7, 11, 13 and 17, doubled to plus or minus 2.
				Kernel = new float[matrixSize * matrixSize];
				Kernel[0] = 0.0f;
				Kernel[1] = -1.0f;
				Kernel[2] = 0.0f;
				Kernel[3] = 0.0f;
				Kernel[4] = 0.0f;
				Kernel[5] = 1.0f;
				Kernel[6] = 0.0f;
				Kernel[7] = -2.0f;
				Kernel[8] = 0.0f;
				Kernel[9] = 0.0f;
				Kernel[10] = 0.0f;
				Kernel[11] = 2.0f;
				Kernel[12] = 1.0f;
				Kernel[13] = -2.0f;
				Kernel[14] = 0.0f;
				Kernel[15] = 0.0f;
				Kernel[16] = 0.0f;
				Kernel[17] = 2.0f;
				Kernel[18] = 0.0f;
				Kernel[19] = -1.0f;
				Kernel[20] = 0.0f;
				Kernel[21] = 0.0f;
				Kernel[22] = 0.0f;
				Kernel[23] = 1.0f;
				Kernel[24] = 0.0f;
				}
			else if (filterMask.equals(MASK_EAST))
				{
				Kernel[0] = 1.0f;
				Kernel[1] = 0.0f;
				Kernel[2] = -1.0f;
				Kernel[3] = 2.0f;
				Kernel[4] = 1.0f;
				Kernel[5] = -2.0f;
				Kernel[6] = 1.0f;
				Kernel[7] = 0.0f;
				Kernel[8] = -1.0f;
				}
			else if (filterMask.equals(MASK_SOUTH_EAST))
				{
				matrixSize = 5;
				// As with north-east, the Sobel diagonals are the Prewitt ones with indices 7, 11,
				// 13 and 17 doubled; the same holds for south-west and north-west below.
				Kernel = new float[matrixSize * matrixSize];
				Kernel[0] = 0.0f;
				Kernel[1] = 0.0f;
				Kernel[2] = 0.0f;
				Kernel[3] = 1.0f;
				Kernel[4] = 0.0f;
				Kernel[5] = 0.0f;
				Kernel[6] = 0.0f;
				Kernel[7] = 2.0f;
				Kernel[8] = 0.0f;
				Kernel[9] = -1.0f;
				Kernel[10] = 0.0f;
				Kernel[11] = 2.0f;
				Kernel[12] = 1.0f;
				Kernel[13] = -2.0f;
				Kernel[14] = 0.0f;
				Kernel[15] = 1.0f;
				Kernel[16] = 0.0f;
				Kernel[17] = -2.0f;
				Kernel[18] = 0.0f;
				Kernel[19] = 0.0f;
				Kernel[20] = 0.0f;
				Kernel[21] = -1.0f;
				Kernel[22] = 0.0f;
				Kernel[23] = 0.0f;
				Kernel[24] = 0.0f;
				}
			else if (filterMask.equals(MASK_SOUTH))
				{
				Kernel[0] = 1.0f;
				Kernel[1] = 2.0f;
				Kernel[2] = 1.0f;
				Kernel[3] = 0.0f;
				Kernel[4] = 1.0f;
				Kernel[5] = 0.0f;
				Kernel[6] = -1.0f;
				Kernel[7] = -2.0f;
				Kernel[8] = -1.0f;
				}
			else if (filterMask.equals(MASK_SOUTH_WEST))
				{
				matrixSize = 5;
				Kernel = new float[matrixSize * matrixSize];
				Kernel[0] = 0.0f;
				Kernel[1] = 1.0f;
				Kernel[2] = 0.0f;
				Kernel[3] = 0.0f;
				Kernel[4] = 0.0f;
				Kernel[5] = -1.0f;
				Kernel[6] = 0.0f;
				Kernel[7] = 2.0f;
				Kernel[8] = 0.0f;
				Kernel[9] = 0.0f;
				Kernel[10] = 0.0f;
				Kernel[11] = -2.0f;
				Kernel[12] = 1.0f;
				Kernel[13] = 2.0f;
				Kernel[14] = 0.0f;
				Kernel[15] = 0.0f;
				Kernel[16] = 0.0f;
				Kernel[17] = -2.0f;
				Kernel[18] = 0.0f;
				Kernel[19] = 1.0f;
				Kernel[20] = 0.0f;
				Kernel[21] = 0.0f;
				Kernel[22] = 0.0f;
				Kernel[23] = -1.0f;
				Kernel[24] = 0.0f;
				}
			else if (filterMask.equals(MASK_WEST))
				{
				Kernel[0] = -1.0f;
				Kernel[1] = 0.0f;
				Kernel[2] = 1.0f;
				Kernel[3] = -2.0f;
				Kernel[4] = 1.0f;
				Kernel[5] = 2.0f;
				Kernel[6] = -1.0f;
				Kernel[7] = 0.0f;
				Kernel[8] = 1.0f;
				}
			else if (filterMask.equals(MASK_NORTH_WEST))
				{
				matrixSize = 5;
				Kernel = new float[matrixSize * matrixSize];
				Kernel[0] = 0.0f;
				Kernel[1] = 0.0f;
				Kernel[2] = 0.0f;
				Kernel[3] = -1.0f;
				Kernel[4] = 0.0f;
				Kernel[5] = 0.0f;
				Kernel[6] = 0.0f;
				Kernel[7] = -2.0f;
				Kernel[8] = 0.0f;
				Kernel[9] = 1.0f;
				Kernel[10] = 0.0f;
				Kernel[11] = -2.0f;
				Kernel[12] = 1.0f;
				Kernel[13] = 2.0f;
				Kernel[14] = 0.0f;
				Kernel[15] = -1.0f;
				Kernel[16] = 0.0f;
				Kernel[17] = 2.0f;
				Kernel[18] = 0.0f;
				Kernel[19] = 0.0f;
				Kernel[20] = 0.0f;
				Kernel[21] = 1.0f;
				Kernel[22] = 0.0f;
				Kernel[23] = 0.0f;
				Kernel[24] = 0.0f;
				}
			else
				{
				throw new ApplicationException("Error 161: Unrecognized mask type");
				}
			}
		// matrixSize matches the array length here, because each 5x5 branch resets both together.
		return new KernelJAI(matrixSize, matrixSize, Kernel);
		}

	/**
	 * @see com.renreria.lisa.modules.image.Operator#copySettings(com.renreria.lisa.modules.image.Operator)
	 */
	public void copySettings(Operator sourceOperator) throws ApplicationException
		{
		// Base settings are copied first; type and mask are copied only from another instance of
		// this class, and updateRenderedGraph is not called here.
		super.copySettings(sourceOperator);
		if (sourceOperator instanceof EdgeEnhancementTreatment)
			{
			filterType = ((EdgeEnhancementTreatment) sourceOperator).filterType;
			maskType = ((EdgeEnhancementTreatment) sourceOperator).maskType;
			}
		}

	/**
	 * Sets the filter type and mask without updating the rendered graph.
	 */
	public void initData(String filterName, String maskName)
		{
		// The values are stored unchecked; an unknown mask surfaces as ApplicationException only
		// when getKernel runs.
		filterType = filterName;
		maskType = maskName;
		}

	/**
	 * Wraps the drop-downs already created by getGuiParameterSet in a separate parameter set
	 * inside a grey vertical panel; if they were never created the set is empty. The same
	 * drop-down objects are shared with the other set, so a change in either view goes through the
	 * same listeners.
	 */
	public JPanel getAuxiliaryPanel() throws ApplicationException
		{
		JPanel panel = new JPanel();
		
		panel.setBackground(Color.GRAY);
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		// create a new gui parameter set so that we don't get name conflicts if using a
		// panel and a popup parameter dialog at the same time
		GuiParameterService guiService = (GuiParameterService) Application.getUtilities().getModuleManager().getModule(
			"parameters");
		GuiParameterSet set = (GuiParameterSet) guiService.GUIParameterFactory("GuiParameterSet",
			myBundle.getString("control.set.label"),
			myBundle.getString("control.set.tooltip"),
			0,
			true);
		if (filterTypeParameter != null)
			{
			set.add(filterTypeParameter);
			}
		if (maskTypeParameter != null)
			{
			set.add(maskTypeParameter);
			}
		JPanel jPanel = set.getJPanel();
		// set to a min size
		jPanel.setMinimumSize(new Dimension(150, 150));
		jPanel.setPreferredSize(new Dimension(150, 150));
		panel.add(jPanel);
		// Reapplies the GUI enabled state to the shared drop-downs.
		setGuiEnabled(isGuiEnabled());
		return panel;
		}

	/**
	 * @see Operator#isSlow()
	 */
	public boolean isSlow()
		{
		// Returns true whatever the kernel size.
		return true;
		}

	//
	private class ResetCommand implements Command
		{
		/**
		 * old holds a mask and oldType a filter type; both are captured in execute and swapped in
		 * undo.
		 */
		String old;
		String oldType;

		//
		public ResetCommand()
			{
			}

		public void execute() throws ApplicationException
			{
			// Current values are captured before resetToDefault(false); if the treatment is locked
			// the reset does nothing, and undo restores the same values.
			old = getMaskSetting();
			oldType = getFilterType();
			resetToDefault(false);
			}

		public boolean canUndo()
			{
			return true;
			}

		public void undo() throws ApplicationException
			{
			// Swaps both settings as the drop-down commands do, mask first and then type, each
			// field keeping the value it replaces.
			String temp = old;
			String tempType = oldType;
			old = getMaskSetting();
			setMaskSetting(temp, true, false);
			oldType = getFilterType();
			setFilterType(tempType, true, false);
			}

		public boolean canRedo()
			{
			return true;
			}

		public void redo() throws ApplicationException
			{
			// Redo re-runs execute, which captures the restored values again before resetting.
			execute();
			}

		public String getName()
			{
			return myBundle.getString("reset.command.name");
			}
		}
	}
