/*
 * A Treatment with no behaviour: the node getters, parameter set and tooltip return null, the
 * label is a fixed string, and the setters and change hooks have empty bodies.
 */
package com.renreria.lisa.modules.image.treatments.basic;

import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.modules.gui.parameter.GuiParameterSet;
import com.renreria.lisa.modules.image.Operator;
import com.renreria.lisa.modules.image.Treatment;

import java.io.Serializable;

import javax.media.jai.RenderedOp;

public class AdamDummyTreatment extends Treatment implements Serializable {

	public RenderedOp getEditNode() throws ApplicationException {
		return null;
	}

	public GuiParameterSet getGuiParameterSet() throws ApplicationException {
		return null;
	}

	public String getLocalizedLabel() {
		return "This is my localized name";
	}

	public String getLocalizedTooltip() {
		return null;
	}

	public RenderedOp getRenderedNode() throws ApplicationException {
		return null;
	}

	/**
	 * Empty, so no node is built here, and getRenderedNode and getEditNode keep returning null.
	 */
	protected void initRenderedNode() throws ApplicationException {

	}

	public void resetToDefault(boolean advanced) {

	}

	protected void setGuiEnabled(boolean enabled) throws ApplicationException {

	}

	public void setSourceNode(RenderedOp sourceNode)
			throws ApplicationException {

	}

	public void setSourceOperator(Operator operator) {

	}

	protected void processEnableChange() throws ApplicationException {

	}

	protected void processSourceChange() throws ApplicationException {

	}

	protected void processSourceSwitch() throws ApplicationException {

	}

}
