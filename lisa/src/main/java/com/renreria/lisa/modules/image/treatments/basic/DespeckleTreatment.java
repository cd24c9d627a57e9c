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
import javax.media.jai.RenderedOp;
import javax.media.jai.operator.MedianFilterDescriptor;
import javax.swing.BoxLayout;
import javax.swing.JPanel;

/**
 * A simple encapsulation of a JAI Median Filter treatment operator.
 * 
 */
public class DespeckleTreatment extends Treatment implements Serializable {
	// ------------------------- static data -----------------------------------------
	// public constants for use in parent programs
	public static final String MASK_SQUARE = "mask_square";
	public static final String MASK_PLUS = "mask_plus";
	public static final String MASK_X = "mask_x";
	public static final String MASK_SQUARE_SEP = "mask_square_sep";

	// ------------------------- member data -----------------------------------------
	// store references to all of the gui controls
	private transient GuiParameterDropDown maskParameter = null;
	/**
	 * The controls are transient and are only created by getGuiParameterSet.
	 */
	private transient GuiParameterDropDown maskSizeParameter = null;

	// for operator read-only mode
	private transient GuiParameterLabel readOnlyLabel = null;

	// store the current treatment settings (with defaults)
	private String maskSetting = MASK_SQUARE;
	/**
	 * The default must be one of maskSizeOptions. resetToDefault restores this same value, 3.
	 */
	private int maskSize = 3;

	/**
	 * These are the only sizes setMaskSize accepts, and also the entries shown in the size
	 * drop-down.
	 */
	private static int[] maskSizeOptions = new int[] { 1, 3, 5, 7 };

	// --------------------------- public methods -----------------------------------
	@Override
	protected void initRenderedNode() throws ApplicationException {
		// create the rendered node for processing
		ParameterBlock pb = new ParameterBlock();

		// add source images to parameter block
		pb.addSource(getSourcePlanarImage());

		// The mask must be one of the four MASK_ constants. Any other value adds no shape
		// parameter here, so maskSize moves into the shape slot at index 0.
		if(maskSetting.equals(MASK_PLUS))
			pb.add(MedianFilterDescriptor.MEDIAN_MASK_PLUS);
		else if(maskSetting.equals(MASK_SQUARE))
			pb.add(MedianFilterDescriptor.MEDIAN_MASK_SQUARE);
		else if(maskSetting.equals(MASK_SQUARE_SEP))
			pb.add(MedianFilterDescriptor.MEDIAN_MASK_SQUARE_SEPARABLE);
		else if(maskSetting.equals(MASK_X))
			pb.add(MedianFilterDescriptor.MEDIAN_MASK_X);
		// Parameter order is shape at index 0 and size at index 1. updateRenderedGraph writes the
		// parameters back by those same indices, so the order here must not change.
		pb.add(maskSize);

		opResult = JAI.create("medianfilter", pb);

		// the enable node passes either the filtered cache or the untouched source
		pb = new ParameterBlock();
		if(isEnabled()) {
			outputCache = performOperation(true);
			pb.addSource(outputCache);
		} else {
			pb.addSource(getSourceRenderedOp());
		}
		// opEnable is the node seen downstream. Toggling the treatment only repoints this
		// pass-through node's source and never rebuilds the filter node.
		opEnable = JAI.create("null", pb);
	}

	/**
	 * Process the results of a source change event.  This is the initial
	 * step in notifying the Treatment of any changes to the previous
	 * node in the SPM image.  This method should be overridden in all
	 * child Treatment classes.  The method should, at a minimum, set the
	 * output to be what was passed in if the enabled flag is false.
	 * @throws ApplicationException if any errors occur processing the Treatment
	 */
	@Override
	protected void processSourceSwitch() throws ApplicationException {
		if(isEnabled()) {
			// The filter node is repointed before the cache is rebuilt, and only then is opEnable
			// given the new cache.
			opResult.setSource(getSourcePlanarImage(), 0);
			outputCache = performOperation(true);
			opEnable.setSource(outputCache, 0);
		} else {	
			// While disabled, opResult keeps its old source. processEnableChange repoints it when
			// isSourceChanged() reports a change.
			opEnable.setSource(getSourceRenderedOp(), 0);
		}
	}

	/**
	 * Process the results of a source change event where the image data itself
	 * has changed (and not just the image source has been switched to a different
	 * SPM image source).   This is the initial step in notifying the Treatment 
	 * of any changes to the previous node in the SPM node tree.  This method 
	 * should be overridden in all child Treatment classes.  The method should, 
	 * at a minimum, set the output to be what was passed in if the enabled flag 
	 * is false.
	 * @throws ApplicationException if any errors occur processing the Treatment
	 */
	@Override
	protected void processSourceChange() throws ApplicationException {
		// update the data in the node and then force the performOperation
		// method to be run to update the output data cache.
		if(isEnabled()) {
			// Nothing is done while disabled. The new data is picked up on re-enable through
			// isSourceChanged() in processEnableChange.
			opResult.setSource(getSourcePlanarImage(), 0);
			outputCache = performOperation(true);
			opEnable.setSource(outputCache, 0);
		}
	}

	/**
	 * Process the results of an enable change event.  This is the initial
	 * step in notifying the Treatment of any change to the enabled state.
	 * This method should be overridden in all child Treatement classes.
	 * @throws ApplicationException if any errors occur processing the Treatment
	 */
	@Override
	protected void processEnableChange() throws ApplicationException {
		if(isEnabled()) {
			// check to see if source was changed
			if(isSourceChanged()) {
				// update data if source changed
				opResult.setSource(getSourcePlanarImage(), 0);
				outputCache = performOperation(true);
			} 
			// The cache is still null if the node was built while disabled and never enabled
			// since. It must be filled before opEnable is given it.
			if(outputCache == null) {
				outputCache = performOperation(true);
			}
			opEnable.setSource(outputCache, 0);
		} else {
			opEnable.setSource(getSourceRenderedOp(), 0);
		}
	}

	/**********************************************************************
	 * Method to get the label describing this operator.
	 *********************************************************************/
	@Override
	public String getLocalizedLabel() {
		return myBundle.getString("localized.label");
	}

	/**********************************************************************
	 * Method to get the tool tip describing this operator.
	 *********************************************************************/
	@Override
	public String getLocalizedTooltip() {
		return myBundle.getString("localized.tooltip");
	}

	/**********************************************************************
	 * Method to get the icon used to visually describe this operator.
	 *********************************************************************/
	@Override
	public String getIconName() throws ApplicationException {
		return "alpha_48.png";
	}

	/**********************************************************************
	 * Method to get a GUI set with parameters that manipulate 
	 * treatment settings.
	 *********************************************************************/
	@Override
	public GuiParameterSet getGuiParameterSet()throws ApplicationException{
		GuiParameterService guiService = (GuiParameterService)Application.getUtilities().getModuleManager().getModule("parameters");

		GuiParameterSet ans = (GuiParameterSet)guiService.GUIParameterFactory("GuiParameterSet", 
				myBundle.getString("control.set.label"), 
				myBundle.getString("control.set.tooltip"), 
				0, true);

		// In read-only mode only the label is created. maskParameter and maskSizeParameter stay
		// null, which the setters, setGuiEnabled and getAuxiliaryPanel all check for.
		if(readOnly) {
			readOnlyLabel =
				(GuiParameterLabel)guiService.GUIParameterFactory("GuiParameterLabel", 
						myBundle.getString("read.only.label"), 
						myBundle.getString("read.only.tooltip"), 0, false);
			readOnlyLabel.setText(myBundle.getString("read.only.text"));
			ans.add(readOnlyLabel);
		} else {
			// create the mask parameter
			maskParameter =
				(GuiParameterDropDown)guiService.GUIParameterFactory("GuiParameterDropDown", 
						myBundle.getString("control.mask.label"), 
						myBundle.getString("control.mask.tooltip"), -1, false);

			// set the value to the default
			maskParameter.setInitialValue(getMaskSetting());

			// add a listener
			maskParameter.addGUIParameterChangeListener(
					new GuiParameterChangeListener() {
						public void dataChanged(GuiParameterData data, boolean isAdjusting) throws ApplicationException {			
							myInvoker.invoke(new Command() {
								String old;

								@Override
								public void execute() throws ApplicationException {
									old = getMaskSetting();
									// updateGui is false because the drop-down already shows the
									// new value and does not need it written back. Undo passes
									// true so the control follows the restored value.
									setMaskSetting(maskParameter.getValue(), false, false);
								}

								@Override
								public boolean canUndo() {
									return true;
								}

								@Override
								public void undo() throws ApplicationException {
									// Undo swaps the current and saved values rather than only
									// restoring. Running it twice returns to the newer value,
									// which is why redo calls undo.
									String tmp = old;
									old = getMaskSetting();
									setMaskSetting(tmp, true, false);
								}

								@Override
								public boolean canRedo() {
									return true;
								}

								@Override
								public void redo() throws ApplicationException {
									// Redo is the same swap as undo.
									undo();
								}

								@Override
								public String getName() {
									return myBundle.getString("mask.command.label");
								}
							});
						}}
			);

			// add the items
			maskParameter.add(MASK_SQUARE, myBundle.getString("mask.square"));
			maskParameter.add(MASK_PLUS, myBundle.getString("mask.plus"));
			maskParameter.add(MASK_X, myBundle.getString("mask.x"));
			maskParameter.add(MASK_SQUARE_SEP, myBundle.getString("mask.square.sep"));

			ans.add(maskParameter);

			// create the mask size parameter (drop down)
			maskSizeParameter = (GuiParameterDropDown)guiService.GUIParameterFactory("GuiParameterDropDown", 
					myBundle.getString("control.mask.size.label"), 
					myBundle.getString("control.mask.size.tooltip"), -1, false);

			// set the value to the default
			maskSizeParameter.setInitialValue(Integer.toString(getMaskSize()));

			// add a listener
			maskSizeParameter.addGUIParameterChangeListener(
					new GuiParameterChangeListener() {
						public void dataChanged(GuiParameterData data,
								boolean isAdjusting) throws ApplicationException {
							myInvoker.invoke(new Command() {
								int old;

								@Override
								public void execute() throws ApplicationException {
									old = getMaskSize();
									// The value comes from options built out of maskSizeOptions,
									// so parseInt only sees "1", "3", "5" or "7".
									setMaskSize(Integer.parseInt(maskSizeParameter.getValue()), 
											false, false);
								}

								@Override
								public boolean canUndo() {
									return true;
								}

								@Override
								public void undo() throws ApplicationException {
									int tmp = old;
									old = getMaskSize();
									setMaskSize(tmp, true, false);
								}

								@Override
								public boolean canRedo() {
									return true;
								}

								@Override
								public void redo() throws ApplicationException {
									undo();
								}

								@Override
								public String getName() {
									return myBundle.getString("mask.size.command.label");
								}
							});
						}}
			);

			// add values to the list of options
			String nn = "0";

			// The key and the label are the same decimal string. That string is what the listener
			// parses back with parseInt.
			for(int i = 0; i < maskSizeOptions.length; i++) {
				String option = Integer.toString(maskSizeOptions[i]);
				maskSizeParameter.add(option, option);
			}

			ans.add(maskSizeParameter);

			// enable or disable the fields
			setGuiEnabled(isGuiEnabled());
		}
		return ans;
	}

	/**********************************************************************
	 * Method to reset settings to the defaults.
	 * Note that when a 'reset' operation is performed, 
	 * the numbers should appear with their standard significant digits
	 * appropriate for the numerical type (i.e. don't just copy values
	 * of initial variables into interface components).
	 *********************************************************************/
	public void resetToDefault(boolean useUndo) throws ApplicationException {
		// A locked treatment ignores resets, both the undoable one and the direct one.
		if(isLocked()) 
			return;

		if(useUndo) {
			// ResetCommand.execute calls resetToDefault(false), so that path applies the defaults
			// directly without going back through the invoker.
			myInvoker.invoke(new ResetCommand());
		} else {
			// These values match the field initializers, MASK_SQUARE and 3.
			setMaskSetting(MASK_SQUARE, true, false);
			setMaskSize(3, true, false);
		}
	}

	public String getMaskSetting() {
		return maskSetting;
	}

	public void setMaskSetting(String mask, boolean updateGui, boolean isAdjusting) 
	throws ApplicationException {

		// The mask is stored unchecked. A value outside the MASK_ constants gets no shape in
		// updateRenderedGraph and no suffix on the read-only label.
		maskSetting = mask;
		// updateRenderedGraph returns at once while opEnable is null, so the setters can run
		// before initRenderedNode. The stored value is used when the node is later built.
		updateRenderedGraph(isAdjusting);
		if(updateGui) {
			if(maskParameter != null)
				maskParameter.setValue(maskSetting, false, false);
			if(readOnlyLabel != null) {
				String text = myBundle.getString("read.only.text");
				if(maskSetting.equals(MASK_PLUS))
					text += myBundle.getString("mask.plus");
				else if(maskSetting.equals(MASK_SQUARE))
					text += myBundle.getString("mask.square");
				else if(maskSetting.equals(MASK_SQUARE_SEP))
					text += myBundle.getString("mask.square.sep");
				else if(maskSetting.equals(MASK_X))
					text += myBundle.getString("mask.x");
				readOnlyLabel.setText(text);
			}
		}
	}

	public int getMaskSize() {
		return maskSize;
	}

	public void setMaskSize(int size, boolean updateGui, boolean isAdjusting) 
	throws ApplicationException {

		// The size must be one of maskSizeOptions. For example, 5 is accepted and 4 throws. The
		// check runs before assignment, so a rejected size leaves maskSize and the graph
		// unchanged.
		boolean freshMatch = false;
		int i = 0;
		while((i < maskSizeOptions.length) && (!freshMatch)) {
			if(size == maskSizeOptions[i])
				freshMatch = true;
			i++;
		}

		if(!freshMatch)
			throw new ApplicationException("Error 159: Invalid mask size for DespeckleTreatment");

		maskSize = size;
		updateRenderedGraph(isAdjusting);
		if(updateGui) {
			if(maskSizeParameter != null) 
				maskSizeParameter.setValue(Integer.toString(maskSize), false, false);
			if(readOnlyLabel != null) {
			}
		}
	}

	private void updateRenderedGraph(boolean isAdjusting) throws ApplicationException {
		if(opEnable == null)
			return;
		setChanged(true);
		if(maskSetting.equals(MASK_PLUS))
			opResult.setParameter(MedianFilterDescriptor.MEDIAN_MASK_PLUS, 0);
		else if(maskSetting.equals(MASK_SQUARE))
			opResult.setParameter(MedianFilterDescriptor.MEDIAN_MASK_SQUARE, 0);
		else if(maskSetting.equals(MASK_SQUARE_SEP))
			opResult.setParameter(MedianFilterDescriptor.MEDIAN_MASK_SQUARE_SEPARABLE, 0);
		else if(maskSetting.equals(MASK_X))
			opResult.setParameter(MedianFilterDescriptor.MEDIAN_MASK_X, 0);
		// These indices match the order in initRenderedNode: shape at index 0, size at index 1.
		opResult.setParameter(maskSize, 1);
		if(isEnabled()) {
			outputCache = performOperation(true);
			opEnable.setSource(outputCache, 0);
		} else {
			// rebuilt by processEnableChange when the treatment is enabled again
			outputCache = null;
		}
		// isAdjusting is passed through unchanged from the setter to the data-changed
		// notification.
		processOperatorDataChanged(isAdjusting);
	}

	protected void setGuiEnabled(boolean enabled) throws ApplicationException {
		if(maskParameter != null)
			maskParameter.setEnabled(enabled);
		if(maskSizeParameter != null)
			maskSizeParameter.setEnabled(enabled);

	}

	/**********************************************************************
	 * Get a reference to the JAI RenderedOp used for editing purposes.
	 * @return a reference to the node used in SPM edit mode, not null.
	 * @throws ApplicationException if no editing is possible
	 *********************************************************************/
	public RenderedOp getEditNode() throws ApplicationException {
		return getRenderedNode();
	}

	/**********************************************************************
	 * Method to set the scale of the SPM image in edit mode so that the
	 * tracer and scale bars are adjusted appropriately.  This is used
	 * with the graphics overlays so that they can set the 
	 * <code>GraphicsTreatment</code> rendering output.
	 * If this is called, it is implied the scale should be modified.
	 * Like the performOperation method, this puts the burden of
	 * making sure that the item is rendered at the correct time on the caller.
	 * @param editModeScale a <code>float</code> indicating the 
	 * desired pixels per nm
	 *********************************************************************/
	public void setEditNodeScale(float editModeScale)
	throws ApplicationException {
		// save the current scale in case something changes here
		this.editModeScale = editModeScale;

		// toggle the rendering of the cache into the visible output to
		// effect the change
		setOutputScale(editModeScale);
	}

	/*********************************************************************
	 * Query the rendered node to determine the true value of getWidth()
	 * regardless of whether the true value returned is negative or
	 * if the image has been scaled.
	 * @return the true value of getWidth() regardless of scale, as an int
	 * @throws ApplicationException if no SPM node is currently defined
	 *********************************************************************/
	public int getEditNodePreScaleWidth() throws ApplicationException {
		return opEnable.getWidth();
	}

	/*********************************************************************
	 * Query the rendered node to determine the true value of getHeight()
	 * regardless of whether the true value returned is negative or
	 * if the image has been scaled.
	 * @return the true value of getHeight() regardless of scale, as an int
	 * @throws ApplicationException if no SPM node is currently defined
	 *********************************************************************/
	public int getEditNodePreScaleHeight() throws ApplicationException {
		return opEnable.getHeight();
	}

	/**********************************************************************
	 * Method to copy the present settings from another operator.  This is
	 * useful when in edit mode for defining params once and then
	 * having them transferred later to the data mode treatments.
	 * Note that when a 'copy' operation is performed, 
	 * the numbers should appear with their standard significant digits
	 * appropriate for the numerical type (i.e. don't just copy values
	 * of initial variables into interface components).
	 *********************************************************************/
	@Override
	public void copySettings(Operator operator) throws ApplicationException {
		// run the parent method
		super.copySettings(operator);

		// extract the settings
		if(operator instanceof DespeckleTreatment) {
			// The fields are copied directly. Neither the rendered graph nor the GUI controls are
			// updated here.
			maskSetting = ((DespeckleTreatment)operator).maskSetting;
			maskSize = ((DespeckleTreatment)operator).maskSize;	
		}
	}

	/********************************************************************
	 * Method to initialize values.  This is useful for testing purposes
	 * so that the getGUIParameterSet() method does not necessarily need
	 * to be run to set up the basic params.
	 *********************************************************************/
	public void initData(String mask, int mSize) {
		// Unlike setMaskSize, this does no range check and does not touch the graph. The values
		// take effect when the node is next built or a setter next runs.
		this.maskSetting = mask;
		this.maskSize = mSize;
	}

	/**********************************************************************
	 * Obtain a panel with general buttons to edit some 
	 * treatment settings.
	 *********************************************************************/
	@Override
	public JPanel getAuxiliaryPanel() throws ApplicationException {
		// create the upper level of the response
		JPanel ans = new JPanel();
		ans.setBackground(Color.GRAY);
		ans.setLayout(new BoxLayout(ans, BoxLayout.Y_AXIS));

		// get the list of parameters to put on the panel
		GuiParameterService parameterService =
			(GuiParameterService)Application.getUtilities().getModuleManager().
			getModule("parameters");
		GuiParameterSet gps = (GuiParameterSet)parameterService.GUIParameterFactory(
				"GuiParameterSet", myBundle.getString("control.set.label"), 
				myBundle.getString("control.set.tooltip"), 0, true);
		// Before getGuiParameterSet has run, or in read-only mode, the controls are null and the
		// set is left empty.
		if(maskParameter != null)
			gps.add(maskParameter);
		if(maskSizeParameter != null)
			gps.add(maskSizeParameter);

		// get the JPanel encoding
		JPanel tmp = gps.getJPanel();
		tmp.setMinimumSize(new Dimension(150, 150));
		tmp.setPreferredSize(new Dimension(150, 150));
		ans.add(tmp);

		// update the enabled state of each
		setGuiEnabled(isGuiEnabled());

		// return the result
		return ans;
	}

	/**
	 * Whether or not this operator is considered to be a slow or processor intensive
	 * function.  If slow, special steps should be undertaken to apply the operator,
	 * such as displaying a progress monitor during computation or using a more
	 * timely method of interrupting the processing if the user requests cancellation
	 * of the process.
	 * @return a <code>boolean</code> set to true if this treatment is slow, otherwise
	 * false.  The default should be false unless a slow treatment specifically 
	 * overrides this call to return true.
	 */
	public boolean isSlow() {
		// Median filtering is reported as slow, so callers apply the special handling for slow
		// operators.
		return true;
	}

	/********************** private inner class ****************************
	 * An inner class that acts as an item for the Undo/Redo functionality
	 * of the application.  This allows the resetToDefault method to be
	 * undone (restored) and redone (cleared).
	 *********************************************************************/
	private class ResetCommand implements Command {
		String old;
		int oldMaskSize;

		/**
		 * Creates an empty reset command.
		 */
		public ResetCommand() { }

		/**
		 * Method that saves current values and then resets to the defaults.
		 * Throws an ApplicationException if an error is encountered
		 */
		public void execute() throws ApplicationException  {
			// first save the old settings
			old = getMaskSetting();
			// Both settings are captured before the reset so undo can restore them.
			oldMaskSize = getMaskSize();

			// reset the settings
			resetToDefault(false);
		}

		/**
		 * Method that returns a flag set to true if the command sequence can be
		 * undone.  For this class, it will always return true.
		 * @return a flag <code>true</code> if the action can be undone. 
		 */
		public boolean canUndo() {
			return true;
		}

		/**
		 * Method that undoes the reset.  In actuality, it just toggles between the
		 * current state and the saved state.
		 * Throws an ApplicationException if an error is encountered
		 */
		public void undo() throws ApplicationException {
			// toggle between the current settings and the old settings
			String tmp = old;
			old = getMaskSetting();
			// Both settings are swapped, just as in the single-setting commands, so repeated undo
			// toggles between the reset and the saved state.
			setMaskSetting(tmp, true, false);

			int tmpSize = oldMaskSize;
			oldMaskSize = getMaskSize();
			setMaskSize(tmpSize, true, false);
		}

		/**
		 * Method that returns a flag set to true if the command sequence can be
		 * redone, meaning that the previous undo() command can be negated.
		 * For this class, it will always return true.
		 * @return a flag <code>true</code> if the action can be redone. 
		 */
		public boolean canRedo() {
			return true;
		}

		/**
		 * Method that redoes the previous undo operation by executing
		 * the reset again.
		 * Throws an ApplicationException if an error is encountered
		 */
		public void redo() throws ApplicationException {
			// Redo re-runs execute. That saves the current settings again before resetting, so a
			// later undo still has the right values.
			execute();
		}

		/**
		 * Method that obtains the name of the command.
		 * @return the name of the command as a String.
		 */
		public String getName() {
			return myBundle.getString("reset.command.name");
		}
	}
}
