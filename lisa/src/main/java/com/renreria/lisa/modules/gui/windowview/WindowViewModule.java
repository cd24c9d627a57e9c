/*
 * Creates a free-standing window holding one View and returns it as a ViewManager; the same
 * manager is later passed back to close the window or reach its frame.
 */
package com.renreria.lisa.modules.gui.windowview;

import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.core.modulemanager.Module;
import com.renreria.lisa.modules.gui.View;
import com.renreria.lisa.modules.gui.ViewManager;

import java.util.List;
import java.util.Properties;

import javax.swing.JFrame;

public class WindowViewModule extends Module implements WindowViewService {

	/*
	 * DEPENDENCIES
	 */
	public List<String> moduleDependencies() {
		return null;
	}

	/*
	 * CREATE/DESTROY
	 */
	public void initialize(Properties p) throws ApplicationException {
	}
	public void destroy() throws ApplicationException {
	}

	/*
	 * PUBLIC METHODS
	 */
	public ViewManager getWindowedView(View v) throws ApplicationException {
		WindowedView wv = new WindowedView();
		
		wv.addView(v);
		
		return wv;
	}
	
	public boolean closeWindow(ViewManager vm) throws ApplicationException {
		// Any manager not made by getWindowedView fails this cast; false means the view refused to
		// hide.
		return ((WindowedView)vm).closeWindow();
	}
	
	public JFrame getWindowedViewJFrame(ViewManager vm) throws ApplicationException {
		return (JFrame)vm;
	}
}
