package com.renreria.lisa.modules.image.treatments.basic;

import com.renreria.lisa.core.Application;
import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.modules.debugger.DebuggerService;
import com.renreria.lisa.modules.gui.parameter.GuiParameterLabel;
import com.renreria.lisa.modules.gui.parameter.GuiParameterService;
import com.renreria.lisa.modules.gui.parameter.GuiParameterSet;
import com.renreria.lisa.modules.image.Operator;
import com.renreria.lisa.modules.image.Treatment;
import com.renreria.lisa.modules.invoker.Command;

import java.awt.Color;
import java.awt.image.renderable.ParameterBlock;
import java.io.Serializable;

import javax.media.jai.JAI;
import javax.media.jai.RenderedOp;
import javax.swing.BoxLayout;
import javax.swing.JPanel;

/**
 * Invert Treatment
 */

public class InvertTreatment extends Treatment implements Serializable {

	/**
	 * This is a final instance field with no static modifier, so each instance carries its own
	 * value.
	 */
	public final transient boolean DEFAULT_INVERT = true;

	private transient GuiParameterLabel readOnlyLabel = null;

	private transient RenderedOp opInvert = null;

	/**
	 * Delegate for implementation-specific setup.
	 */
	protected void initRenderedNode() throws ApplicationException {
		ParameterBlock pb = new ParameterBlock();

		pb.addSource(getSourcePlanarImage());
		opInvert = JAI.create("invert", pb);

		// opResult always shows the inverted image, whatever the enabled flag.
		opResult = JAI.create("null", opInvert);

		// The enable node takes the inverted output when enabled, otherwise the unmodified source.
		ParameterBlock pb2 = new ParameterBlock();

		// opEnable is fed either the cached inverted output or the untouched source. Toggling then
		// only rewires this node.
		if (enabled) {

			getDebugger().logMessage(this, "Invert is enabled...");
			// The result is cached in outputCache so processEnableChange() can reuse it without
			// recomputing.
			outputCache = performOperation(true);
			pb2.addSource(outputCache);
		} else {

			getDebugger().logMessage(this, "Invert is disabled...");
			pb2.addSource(getSourceRenderedOp());
		}
		opEnable = JAI.create("null", pb2);
	}

	/**
	 * Delegate for implementation-specific update. Called when the source changes, but not the tree.
	 */
	protected void processSourceSwitch() throws ApplicationException {
		if (enabled) {
			//  update the data.
			opInvert.setSource(getSourcePlanarImage(), 0);
			outputCache = performOperation(true);
			opEnable.setSource(outputCache, 0);
		} else {
			//  update the data.
			opEnable.setSource(getSourceRenderedOp(), 0);
		}
	}

	/**
	 * Default implementation. Rewires the preview node to the new source.
	 */
	protected void processSourceChange() throws ApplicationException {
		// When disabled, nothing is rewired here. processEnableChange() checks isSourceChanged()
		// when the treatment is next enabled.
		if (enabled) {
			getDebugger().logMessage(this, "Invert is enabled...");

			opInvert.setSource(getSourcePlanarImage(), 0);
			outputCache = performOperation(true);
			opEnable.setSource(outputCache, 0);
		}

	}

	/**
	 * Delegate for implementation-specific treatment. Called when the enabled flag changes.
	 */
	protected void processEnableChange() throws ApplicationException {

		if (enabled) {
			getDebugger().logMessage(this, "Invert is enabled...");
			// A source that changed while disabled is inverted again before being shown.
			if (isSourceChanged()) {
				getDebugger().logMessage(this, "Invert source changed...");

				opInvert.setSource(getSourcePlanarImage(), 0);
				outputCache = performOperation(true);
			}

			if (outputCache == null) { // The first time the treatment is enabled, the cachedOutput is null.
				getDebugger().logMessage(this, "Invert outputCache was null...");
				outputCache = performOperation(true);
			}
			opEnable.setSource(outputCache, 0);
		} else {
			getDebugger().logMessage(this, "Invert is disabled...");
			// When disabled, the output is the unmodified source.
			opEnable.setSource(getSourceRenderedOp(), 0);
		}
	}

	/**
	 * Localized name.
	 */
	public String getLocalizedLabel() {
		return myBundle.getString("localized.label");
	}

	/**
	 * Localized tooltip.
	 */
	public String getLocalizedTooltip() {
		return myBundle.getString("localized.tooltip");
	}

	/**
	 * Returns a set of GUI parameters for controlling the invert. All created with myBundle local for i18n.
	 */
	public GuiParameterSet getGuiParameterSet() throws ApplicationException {
		((DebuggerService) Application.getUtilities().getModuleManager().getModule("debugger")).logMessage(
				"InvertTreatment",
				"getGuiParameterSet");

		GuiParameterSet myParameterSet = null;
		GuiParameterService guiService = (GuiParameterService) Application.getUtilities().getModuleManager().getModule(
				"parameters");
		myParameterSet = (GuiParameterSet) guiService.GUIParameterFactory(
				"GuiParameterSet",
				myBundle.getString("control.set.label"),
				myBundle.getString("control.set.tooltip"),
				0,
				true); // non-modal set.

		// Read only JLabel. Only display when readOnly is true.
		if (readOnly) {
			// Only read-only views get the label, which shows whether inversion is on or off.
			readOnlyLabel =
					  (GuiParameterLabel) guiService.GUIParameterFactory(
							  "GuiParameterLabel",
							  myBundle.getString("read.only.label"),
							  myBundle.getString("read.only.tooltip"),
							  0,
							  false);
			readOnlyLabel.setText(
					  myBundle.getString("read.only.value")
							  + (enabled ? myBundle.getString("read.only.value.on") : myBundle.getString("read.only.value.off")));
			myParameterSet.add(readOnlyLabel);
		}

		return myParameterSet;
	}

	/**
	 * Helper method to reset defaults and update components.
	 * 
	 * @param useCommand
	 */
	public void resetToDefault(boolean useCommand) throws ApplicationException {
		if (isLocked()) {
			// No reset. Treatment is locked.
		} else {

			if (useCommand) {
				myInvoker.invoke(new ResetCommand());
			} else { // Update without updating command stack or dirty state.
				// Reset always means enabled.
				setEnabled(true, false);
			}
		}
	}

	/**
	 * Marks the treatment as changed and notifies of the data change.
	 */
	private void updateRenderedGraph(boolean quiet) throws ApplicationException {

		// Calculation manager monitors for changes.
		setChanged(true);
		// Update auxPanel, image panel, and calculation manager.
		processOperatorDataChanged(quiet);
	}

	/**
	 * No GUI controls to enable for this treatment.
	 */
	protected void setGuiEnabled(boolean guiEnabled) throws ApplicationException {

	}

	/* (non-Javadoc)
	 * @see com.renreria.lisa.modules.image.Operator#getEditNode()
	 */
	public RenderedOp getEditNode() throws ApplicationException {
		return getRenderedNode();
	}

	public void copySettings(Operator op) throws ApplicationException {
		super.copySettings(op);
		if (op instanceof InvertTreatment) {
			// Only the enabled flag is copied, the only setting this treatment has.
			enabled = op.isEnabled();
		} // end if
	} // end copySettings(Operator)

	public String getIconName() throws ApplicationException {
		return "invert_operator.png";
	} // getIconName()

	public void initData(boolean enabled) {
		this.enabled = enabled;
	}

	/**
	 * @return Returns the Invert auxiliary panel (empty because a GUI parameter is not included in this treatment).
	 */
	public JPanel getAuxiliaryPanel() throws ApplicationException {
		JPanel auxPanel = new JPanel();
		auxPanel.setBackground(Color.GRAY);

		auxPanel.setLayout(new BoxLayout(auxPanel, BoxLayout.Y_AXIS));
		GuiParameterService guiService = (GuiParameterService) Application.getUtilities().getModuleManager().getModule(
				"parameters");
		GuiParameterSet myParameterSet =
				  (GuiParameterSet) guiService.GUIParameterFactory(
						  "GuiParameterSet",
						  myBundle.getString("control.set.label"),
						  myBundle.getString("control.set.tooltip"),
						  0,
						  true); // non-modal set.

		setGuiEnabled(isGuiEnabled());

		return auxPanel;
	}
	
	/**
	 * Implements ResetCommand in the InvertTreatment class.
	 */
	private class ResetCommand implements Command {

		boolean old;

		/**
		 * Constructor for the command pattern to use.
		 */
		public ResetCommand() {
		}

		/**
		 * Saves the enabled state and resets it.
		 */
		public void execute() throws ApplicationException {
			old = enabled;
			resetToDefault(false); // Avoids infinite recursive loop.
		}

		public boolean canUndo() {
			return true;
		}

		/**
		 * Restores the prior enabled state.
		 */
		public void undo() throws ApplicationException {
			// The states are swapped, so undo after undo restores the state the first undo
			// replaced.
			boolean old2 = old;
			old = enabled;
			setEnabled(old2, false);
			
		}

		public boolean canRedo() {
			return true;
		}

		public void redo() throws ApplicationException {
			// Redo records the current state again, then resets to enabled.
			execute();
		}

		/**
		 * Name for menu, tooltip etc.
		 */
		public String getName() {
			return myBundle.getString("reset.command.name");
		}
	}
} // end class InvertTreatment
