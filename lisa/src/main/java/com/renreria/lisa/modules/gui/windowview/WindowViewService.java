/*
 * Declares how callers open a View in its own window, close that window only if the view agrees,
 * and get the frame behind the returned manager.
 */
package com.renreria.lisa.modules.gui.windowview;

import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.modules.gui.View;
import com.renreria.lisa.modules.gui.ViewManager;

import javax.swing.JFrame;

public interface WindowViewService {
	public ViewManager getWindowedView(View v) throws ApplicationException;
	public boolean closeWindow(ViewManager vm) throws ApplicationException;
	public JFrame getWindowedViewJFrame(ViewManager vm) throws ApplicationException;
}
