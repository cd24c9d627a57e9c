/*
 * Implements a treatment whose overrides do nothing or return fixed values. No rendered node is
 * built; source switches, source changes, enable changes and resets are ignored; the label is a
 * constant string, while the tooltip, parameter set, rendered node and edit node are all null. The
 * source node and source operator setters discard their arguments.
 */
package com.renreria.lisa.modules.image.treatments.basic;

import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.modules.gui.parameter.GuiParameterSet;
import com.renreria.lisa.modules.image.Operator;
import com.renreria.lisa.modules.image.Treatment;

import java.io.Serializable;

import javax.media.jai.RenderedOp;

public class DaveDummyTreatment extends Treatment implements Serializable {

	@Override
	protected void initRenderedNode() throws ApplicationException {
	}


	/**
	 * Mandatory override. No actions are required.
	 */
	protected void processSourceSwitch() throws ApplicationException {
	}


	@Override
	protected void processSourceChange() throws ApplicationException {
	}

	@Override
	protected void processEnableChange() throws ApplicationException {
	}

	@Override
	public String getLocalizedLabel() {
		return "This is my localized name";
	}

	@Override
	public String getLocalizedTooltip() {
		return null;
	}

	@Override
	public GuiParameterSet getGuiParameterSet() throws ApplicationException {
		return null;
	}

	@Override
	protected void setGuiEnabled(boolean flag) throws ApplicationException {

	}


	@Override
	public void resetToDefault(boolean useCommand) {

	}


	/**
	 * Returns null, so anything that asks this treatment for its output gets no image.
	 */
	@Override
	public RenderedOp getRenderedNode() throws ApplicationException {		
		return null;
	}

	public void setSourceNode(RenderedOp sourceNode) throws ApplicationException {

	}


	@Override
	public RenderedOp getEditNode() throws ApplicationException {
		return null;
	}


	/**
	 * The argument is not stored by this override, so the source operator is never set here.
	 */
	@Override
	public void setSourceOperator(Operator sourceOperator) {

	}

}
