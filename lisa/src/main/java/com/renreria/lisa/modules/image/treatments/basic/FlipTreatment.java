package com.renreria.lisa.modules.image.treatments.basic;

import com.renreria.lisa.core.Application;
import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.modules.debugger.DebuggerService;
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
import java.awt.Point;
import java.awt.image.renderable.ParameterBlock;
import java.io.Serializable;

import javax.media.jai.JAI;
import javax.media.jai.RenderedOp;
import javax.media.jai.operator.TransposeDescriptor;
import javax.media.jai.operator.TransposeType;
import javax.swing.BoxLayout;
import javax.swing.JPanel;

/**
 * This class extends <code>com.renreria.lisa.modules.image.Treatment</code> with a single input, output, and setting.
 * @see com.renreria.lisa.modules.image.Treatment
 */
public class FlipTreatment extends Treatment implements Serializable {
	// valid flip types
	public static final String NULL = "null";
	
	public static final String FLIP_HORIZONTAL = "flip_horizontal";
	public static final String FLIP_VERTICAL = "flip_vertical";
	public static final String FLIP_DIAGONAL = "flip_diagonal";
	public static final String FLIP_ANTIDIAGONAL = "flip_antidiagonal";
	public static final String ROTATE_90 = "rotate_90";
	public static final String ROTATE_180 = "rotate_180";
	public static final String ROTATE_270 = "rotate_270";
	
	// controls for settings
	private transient GuiParameterDropDown flipParameter = null;
	private transient GuiParameterLabel readOnlyLabel = null;
	private transient GuiParameterLabel messageLabel = null;
	
	private transient RenderedOp opFlip = null;
	
	// flip setting/type
	private String flipSetting = NULL;
	private String oldFlipSetting = flipSetting;
	
	/**
	 * Sets up the graph for this Operator. Assumes a single source: B = op(A);
	 * 
	 * @throws ApplicationException If there is an error
	 */
	protected void initRenderedNode() throws ApplicationException {
		ParameterBlock pa = new ParameterBlock();
		pa.addSource(getSourcePlanarImage());
		pa.add(getTransposeType());
		opFlip = JAI.create("transpose", pa);

		// opResult is a pass-through node whose source is switched between the raw source and
		// opFlip, so a setting change only rewires this one node. opFlip is built even for NULL so
		// it can be wired in later.
		opResult = JAI.create("null", getSourceRenderedOp());
		
		if (flipSetting.equals(NULL) || !enabled) {
			opResult.setSource(getSourceRenderedOp(), 0);
		} else {
			opFlip.setParameter(getTransposeType(), 0);
			opResult.setSource(opFlip, 0);
		}
		
		// opEnable wraps the cached flipped output when enabled, otherwise the source directly, so
		// a disabled treatment costs no transpose.
		ParameterBlock pc = new ParameterBlock();
		if (enabled) {
			outputCache = performOperation(true);
			pc.addSource(outputCache);
		} else {
			pc.addSource(getSourceRenderedOp());
		}
		opEnable = JAI.create("null", pc);
	}
	

	/**
	 * process the switching (because of a selection change) in the source
	 * 
	 * @throws ApplicationException
	 */
	protected void processSourceSwitch() throws ApplicationException {
		// A switched source is rewired straight into opEnable when no flip applies, and opFlip is
		// repointed for later use. Otherwise opFlip is repointed and the output recomputed.
		if (!enabled || flipSetting.equals(NULL)) {
			opFlip.setSource(getSourcePlanarImage(), 0);
			opEnable.setSource(getSourceRenderedOp(), 0);
		} else {
			opFlip.setSource(getSourcePlanarImage(), 0);
			opFlip.setParameter(getTransposeType(), 0);
			outputCache = performOperation(true);
			opEnable.setSource(outputCache, 0);
		}
	}


	/**
	 * process the change in the source
	 * 
	 * @throws ApplicationException
	 */
	protected void processSourceChange() throws ApplicationException {
		// With the treatment disabled, opEnable already points at the source, so there is nothing
		// to recompute.
		if (enabled) {
			opFlip.setSource(getSourcePlanarImage(), 0);
			outputCache = performOperation(true);
			opEnable.setSource(outputCache, 0);
		}
	}
	

	/**
	 * process the change in the enable
	 * 
	 * @throws ApplicationException
	 */
	protected void processEnableChange() throws ApplicationException {
		if (!enabled || flipSetting.equals(NULL)) {
			opEnable.setSource(getSourceRenderedOp(), 0);
		} else {
			// The cached output is rebuilt only if the source or setting changed while disabled,
			// or if no cache exists yet.
			if (isSourceChanged() || opResult.getSourceObject(0) != opFlip) {
				opFlip.setSource(getSourcePlanarImage(), 0);
				opFlip.setParameter(getTransposeType(), 0);
				opResult.setSource(opFlip, 0);
				outputCache = performOperation(true);
			}
			if (outputCache == null)
				outputCache = performOperation(true);
			opEnable.setSource(outputCache, 0);
		}
	}

	
	/**
	 * gets the localized label for this operator. This is shown in the displays
	 * 
	 * @return an internationalized string
	 */
	public String getLocalizedLabel() {
		return myBundle.getString("localized.label");
	}

	
	/**
	 * gets the localized tooltip for this operator. This is shown in the
	 * displays
	 * 
	 * @return an internationalized string
	 */
	public String getLocalizedTooltip() {
		// Only FLIP_HORIZONTAL gets its own tooltip. Every other setting shares the generic one.
		if (flipSetting.equals(FLIP_HORIZONTAL))
			return myBundle.getString("mirror.tooltip");
		else
			return myBundle.getString("localized.tooltip");
	}

	
	/**
	 * gets a GuiParameterSet object that contains all of the controllable
	 * parameters for this operator. This GuiParameterSet is needed so
	 * multiple controls for the same operator can be synchronized.
	 * 
	 * @throws ApplicationException
	 *             If there is an application error
	 * @return A GuiParameterSet object that contains all of the controllable
	 *         parameters for this operator
	 */
	public GuiParameterSet getGuiParameterSet() throws ApplicationException {
		((DebuggerService) Application.getUtilities().getModuleManager().getModule("debugger")).logMessage("FlipTreatment", "getGuiParameterSet");
		GuiParameterService gpm = (GuiParameterService) Application.getUtilities().getModuleManager().getModule("parameters");
		GuiParameterSet gps = (GuiParameterSet) gpm.GUIParameterFactory("GuiParameterSet", myBundle.getString("control.set.label"), myBundle.getString("control.set.tooltip"), 0, true);

		if (readOnly) {
			readOnlyLabel = (GuiParameterLabel) gpm.GUIParameterFactory("GuiParameterLabel", myBundle.getString("read.only.label"), myBundle.getString("read.only.tooltip"), 0, false);
			// In read-only mode the setting is re-applied only to fill readOnlyLabel. Graph
			// listeners are not notified.
			setFlipSetting(flipSetting, true, false);
			gps.add(readOnlyLabel);
		} else {
		
			// add a message label to the set
			messageLabel = (GuiParameterLabel) gpm.GUIParameterFactory("GuiParameterLabel", myBundle.getString("original.position.label"), myBundle.getString("original.position.label"), -1, false);
			messageLabel.setText(myBundle.getString("original.position.label"));
			gps.add(messageLabel);
			
			// add a flip fill to the set
			flipParameter = (GuiParameterDropDown) gpm.GUIParameterFactory("GuiParameterDropDown", myBundle.getString("control.flip.label"), myBundle.getString("control.flip.tooltip"),
																			  0, false);
			// The initial value is set before the change listener is attached.
			flipParameter.setInitialValue(getFlipSetting());
			flipParameter.addGUIParameterChangeListener(new GuiParameterChangeListener() {
					public void dataChanged(GuiParameterData data, boolean oneParameterOfMany) throws ApplicationException {
						myInvoker.invoke(new Command() {
								String old;
								public void execute() throws ApplicationException {
									// The previous setting must be captured before setFlipSetting
									// overwrites it, or undo has nothing to restore.
									old = getFlipSetting();
									setFlipSetting(flipParameter.getValue(), false, false);
								}
								
								public boolean canUndo() {
									return true;
								}
								
								public void undo() throws ApplicationException {
									String s = old;
									old = getFlipSetting();
									setFlipSetting(s, true, false);
								}
								
								public boolean canRedo() {
									return true;
								}
								
								public void redo() throws ApplicationException {
									// Redo reuses undo because undo swaps the stored and current
									// settings. Calling it a second time switches back to the
									// value execute applied.
									undo();
								}
								
								public String getName() {
									return myBundle.getString("flip.command.label");
								}
						});
					}
		   });
			
			/* this is where the valid flip types are added, their display text is I18N dependent */
			flipParameter.add(FlipTreatment.NULL, myBundle.getString("flip.null"));
			flipParameter.add(FlipTreatment.FLIP_HORIZONTAL, myBundle.getString("flip.horizontal"));
			flipParameter.add(FlipTreatment.FLIP_VERTICAL, myBundle.getString("flip.vertical"));
			flipParameter.add(FlipTreatment.ROTATE_90, myBundle.getString("rotate.90"));
			flipParameter.add(FlipTreatment.ROTATE_180, myBundle.getString("rotate.180"));
			flipParameter.add(FlipTreatment.ROTATE_270, myBundle.getString("rotate.270"));
			gps.add(flipParameter);
			
			// The controls are left in the current GUI enabled state rather than always enabled.
			setGuiEnabled(isGuiEnabled());
		}
		return gps;
	}
	
	/**
	 * Restores parameters to their default value
	 */
	public void resetToDefault(boolean recordCommand) throws ApplicationException {
		if (!isLocked()) {
			if (recordCommand) {
				myInvoker.invoke(new ResetCommand());
			} else {
				setFlipSetting(NULL, true, false);
			}
		}
	}
	

	
	/**
	 * Returns the current flip setting
	 * 
	 * @return The flip setting
	 */
	public String getFlipSetting() {
		return flipSetting;
	}

	
	/**
	 * Sets the flip setting.
	 * If a control exists to show the current flip setting, its value is updated.
	 *
	 * @param flipSetting the flip setting to apply
	 * @param updateGui true if the gui should be updated, false otherwise
	 * @param notifyChanged true if graph listeners should be notified of graph change, false otherwise
	 */
	public void setFlipSetting(String flipSetting, boolean updateGui, boolean notifyChanged) throws ApplicationException {
		// oldFlipSetting is taken before the overwrite. The graph is rebuilt before the controls
		// are refreshed, so the controls show a setting already applied.
		oldFlipSetting = this.flipSetting;
		this.flipSetting = flipSetting;
			
		updateRenderedGraph(notifyChanged);

		if (updateGui) {
			if (flipParameter != null)
				flipParameter.setValue(this.flipSetting, false, false);
			if (readOnlyLabel != null) {
				String s = myBundle.getString("read.only.text");
				if (this.flipSetting.equals(NULL))
					s += myBundle.getString("flip.null");
				else if (this.flipSetting.equals(FLIP_ANTIDIAGONAL))
					s += myBundle.getString("flip.antidiagonal");
				else if (this.flipSetting.equals(FLIP_DIAGONAL))
					s += myBundle.getString("flip.diagonal");
				else if (this.flipSetting.equals(FLIP_HORIZONTAL))
					s += myBundle.getString("flip.horizontal");
				else if (this.flipSetting.equals(FLIP_VERTICAL))
					s += myBundle.getString("flip.vertical");
				else if (this.flipSetting.equals(ROTATE_90))
					s += myBundle.getString("rotate.90");
				else if (this.flipSetting.equals(ROTATE_180))
					s += myBundle.getString("rotate.180");
				else if (this.flipSetting.equals(ROTATE_270))
					s += myBundle.getString("rotate.270");
				readOnlyLabel.setText(s);
			}
		}
	}
	

	/**
	 * Updates the rendered graph
	 * 
	 * @param notifyChanged true if graph listeners should be notified of graph change, false otherwise
	 */
	private void updateRenderedGraph(boolean notifyChanged) throws ApplicationException {
		// Before initRenderedNode has built the graph, only the field changes. The graph picks up
		// flipSetting when it is built.
		if (opEnable == null)
			return;
				
		setChanged(true);
		if (flipSetting.equals(NULL) || !enabled) {
			opResult.setSource(getSourceRenderedOp(), 0);
		} else {
			opFlip.setParameter(getTransposeType(), 0);
			opResult.setSource(opFlip, 0);
		}
		// The output is recomputed even for NULL, so outputCache always matches the current
		// routing of opResult.
		outputCache = performOperation(true);
		opEnable.setSource(outputCache, 0);
		
		processOperatorDataChanged(notifyChanged);
	}
		
	
	/**
	 * Converts a flip setting into a legal Transpose Type
	 */
	protected TransposeType getTransposeType() {
		// convert string to type
		TransposeType tt = null;
		// Any setting not listed, NULL included, maps to ROTATE_90, so opFlip always gets a legal
		// transpose type. For NULL the graph routes around opFlip, so this fallback does not reach
		// the output.
		if (flipSetting.equals(FLIP_ANTIDIAGONAL)) {
			tt = TransposeDescriptor.FLIP_ANTIDIAGONAL;
		} else if (flipSetting.equals(FLIP_DIAGONAL)) {
			tt = TransposeDescriptor.FLIP_DIAGONAL;
		} else if (flipSetting.equals(FLIP_HORIZONTAL))
			tt = TransposeDescriptor.FLIP_HORIZONTAL;
		else if (flipSetting.equals(FLIP_VERTICAL))
			tt = TransposeDescriptor.FLIP_VERTICAL;
		else if (flipSetting.equals(ROTATE_90))
			tt = TransposeDescriptor.ROTATE_90;
		else if (flipSetting.equals(ROTATE_180))
			tt = TransposeDescriptor.ROTATE_180;
		else if (flipSetting.equals(ROTATE_270))
			tt = TransposeDescriptor.ROTATE_270;
		else
			tt = TransposeDescriptor.ROTATE_90;
		
		return tt;
	}
	
	
	/**
	 * Sets the GUI to be either enabled or disabled.
	 *
	 * @throws ApplicationException If there is an error
	 */
	protected void setGuiEnabled(boolean guiEnabled) throws ApplicationException {
		if (flipParameter != null) {
			flipParameter.setEnabled(guiEnabled);
		}
	}
	
	
	/**
	 * for the Flip operator, the edit node is the result node
	 * 
	 * @return the result RenderedImage of the graph
	 */
	public RenderedOp getEditNode() throws ApplicationException {
		return getRenderedNode();
	}


	/**
	 * Sets the scale at which the image is displayed for the edit node
	 * 
	 * @param editModeScale the actual scale at which the image is shown
	 */
	public void setEditNodeScale(float editModeScale) throws ApplicationException {
		this.editModeScale = editModeScale;
		setOutputScale(editModeScale);
	}


	/**
	 * get the width of the node at operator prior to any scaling for display
	 * 
	 * @return the width of the image
	 */
	public int getEditNodePreScaleWidth() throws ApplicationException {
		// Measured after the flip, so a 90 or 270 degree rotation swaps width and height relative
		// to the source.
		return opEnable.getWidth();
	}


	/**
	 * get the height of the node at operator prior to any scaling for display
	 * 
	 * @return the height of the image
	 */
	public int getEditNodePreScaleHeight() throws ApplicationException {
		return opEnable.getHeight();
	}


	/**
	 * Converts point in the same coordinate space of the operator's sources to the same coordinate
	 * space of the operator.
	 *
	 * @param pt The point in the source coordinate space
	 *
	 * @return The point in the operator's coordinate space
	 *
	 * @throws ApplicationException if unable to convert point
	 */
	public Point convertToOutput(Point pt) throws ApplicationException {
		// Maps a source point through the flip before the base class applies its own conversion;
		// convertToInput undoes the two in the reverse order. With an enabled ROTATE_90 and a
		// 100x50 source, (10,20) becomes (50-20, 10) = (30,10). The output is then 50x100.
		int x = pt.x;
		int y = pt.y;
		if (enabled) {
			int w = getSourceRenderedOp().getWidth();
			int h = getSourceRenderedOp().getHeight();
			if (flipSetting.equals(FLIP_ANTIDIAGONAL)) {
				x = h-pt.y;
				y = w-pt.x;
				
			} else if (flipSetting.equals(FLIP_DIAGONAL)) {
				x = pt.y;
				y = pt.x;
				
			} else if (flipSetting.equals(FLIP_HORIZONTAL)) {
				x = w-pt.x;
				
			} else if (flipSetting.equals(FLIP_VERTICAL)) {
				y = h-pt.y;
				
			} else if (flipSetting.equals(ROTATE_90)) {
				x = h-pt.y;
				y = pt.x;
				
			} else if (flipSetting.equals(ROTATE_180)) {
				x = w-pt.x;
				y = h-pt.y;
				
			} else if (flipSetting.equals(ROTATE_270)) {
				x = pt.y;
				y = w-pt.x;
			}
		}
		return super.convertToOutput(new Point(x, y));
	}

	
	/**
	 * Converts point in the operator's coordinate space to the same coordinate space of the operator's sources. 
	 * Implementations should assume there is exactly one source.
	 *
	 * @param pt The point in the operator's coordinate space
	 *
	 * @return The point in the operator's source coordinate space
	 */
	public Point convertToInput(Point pt) throws ApplicationException {
		// The base conversion runs first here, mirroring convertToOutput, which applies it last. A
		// disabled treatment, or a NULL setting, leaves the point unchanged by this class.
		Point newPt = super.convertToInput(pt);
		int x = newPt.x;
		int y = newPt.y;
		if (enabled) {
			// These are output dimensions read from opEnable, not source dimensions, so w and h
			// are already swapped for the rotations and diagonal flips. With the 50x100 output
			// above, ROTATE_90 maps (30,10) back to (10, 50-30) = (10,20), which is the original
			// source point.
			int w = opEnable.getWidth();
			int h = opEnable.getHeight();
			if (flipSetting.equals(FLIP_ANTIDIAGONAL)) {
				x = h-newPt.y;
				y = w-newPt.x;
				
			} else if (flipSetting.equals(FLIP_DIAGONAL)) {
				x = newPt.y;
				y = newPt.x;
				
			} else if (flipSetting.equals(FLIP_HORIZONTAL)) {
				x = w-newPt.x;
				
			} else if (flipSetting.equals(FLIP_VERTICAL)) {
				y = h-newPt.y;
				
			} else if (flipSetting.equals(ROTATE_90)) {
				x = newPt.y;
				y = w-newPt.x;
				
			} else if (flipSetting.equals(ROTATE_180)) {
				x = w-newPt.x;
				y = h-newPt.y;
				
			} else if (flipSetting.equals(ROTATE_270)) {
				x = h-newPt.y;
				y = newPt.x;
			}
		}
		return new Point(x,y);
	}
	
	
	/**
	 * Copies all settings from the input Operator into this Operator. Note that this will not copy the output node or
	 * update the graph, so an explicit call to <code>update</code> is need. Implementations of this method should be sure
	 * to call super to make sure the base class settings are copied as well.
	 * 
	 * @param operator The operator to duplicate
	 */
	public void copySettings(Operator operator) throws ApplicationException {
		super.copySettings(operator);
		if (operator instanceof FlipTreatment) {
			// Copies the fields only. The graph is not rebuilt, so an explicit update is needed
			// afterwards.
			flipSetting = ((FlipTreatment) operator).flipSetting;
			oldFlipSetting = ((FlipTreatment) operator).oldFlipSetting;
		}
	}

	
	/**
	 * ResetCommand subclass
	 */
	private class ResetCommand implements Command {
		String old;
		
		public ResetCommand() {}
		
		public void execute() throws ApplicationException {
			old = getFlipSetting();
			resetToDefault(false);

		}
		
		public boolean canUndo() {
			return true;
		}
		
		public void undo() throws ApplicationException {
			String s = old;
			old = getFlipSetting();
			setFlipSetting(s, true, false);
		}
		
		public boolean canRedo() {
			return true;
		}
		
		public void redo() throws ApplicationException {
			// Redo re-runs execute, which captures the current setting again before resetting, so
			// a later undo restores that value.
			execute();
		}
		
		public String getName() {
			return myBundle.getString("reset.command.name");
		}
	}


    public String getIconName() throws ApplicationException
    {
        if (flipSetting.equals(ROTATE_90)) {
            return "rotate_90_c_48.png";
        }
        else if (flipSetting.equals(ROTATE_270)) {
            return "rotate_90_cc_48.png";
        }
        else if (flipSetting.equals(FLIP_HORIZONTAL)) {
			return "arrow_bi_48.png";
        }
		// Settings without a dedicated icon, NULL included, share this default.
		return "flip_operator.png";		
    }

    
	/**
	 * Initializes data for the treatment without notifying the editor.
	 *
	 * @param flipSetting The initial flip setting
	 */
	public void initData(String flipSetting)
	{
		// Sets the field without recording oldFlipSetting, rebuilding the graph or refreshing any
		// control.
		this.flipSetting = flipSetting;
	}


	/**
	 * gets a standard auxillary panel that contains all of the controllable parameters for this operator
	 * 
	 * @throws ApplicationException
	 *             If there is an application error
	 * @return A standard auxillary panel
	 */
	public JPanel getAuxiliaryPanel() throws ApplicationException {
		JPanel jpnl = new JPanel();
		jpnl.setBackground(Color.GRAY);
		jpnl.setLayout(new BoxLayout(jpnl, BoxLayout.Y_AXIS));

		GuiParameterService gpm = (GuiParameterService) Application.getUtilities().getModuleManager().getModule("parameters");
		GuiParameterSet gps = (GuiParameterSet) gpm.GUIParameterFactory("GuiParameterSet", myBundle.getString("control.set.label"), myBundle.getString("control.set.tooltip"), 0, true);
		
		// Reuses the controls created by getGuiParameterSet. If that has not run, or ran in
		// read-only mode, these are null and the panel holds an empty set.
		if (messageLabel != null)
			gps.add(messageLabel);
		
		if (flipParameter != null)
			gps.add(flipParameter);

		JPanel jpnlTmp = gps.getJPanel();
		jpnlTmp.setMinimumSize(new Dimension(250, 100));
		jpnlTmp.setPreferredSize(new Dimension(250, 100));
		jpnl.add(jpnlTmp);
		
		setGuiEnabled(isGuiEnabled());
		
		return jpnl;
		
	}

}
