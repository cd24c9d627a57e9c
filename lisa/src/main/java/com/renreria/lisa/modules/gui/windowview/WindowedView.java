package com.renreria.lisa.modules.gui.windowview;

import com.renreria.lisa.core.Application;
import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.modules.gui.View;
import com.renreria.lisa.modules.gui.ViewManager;

import java.awt.BorderLayout;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.JFrame;
import javax.swing.JPanel;

/**
 This window allows a view to be presented in a free standing popup window.

 The View is stored as an instance variable.  Only one view can be added and it can
 not be removed.

 In the constructor two listeners are created.  One listens for user requests to close the 
 window.  These are deferred up to the view to approve.  Once closed the view is released
 and this window is disposed.  The other notifies the view when the window is resized.
 */

public class WindowedView extends JFrame implements ViewManager {
	private View view = null;
	/**
	 * Resize events arriving before the first showView are ignored, so requestUpdate never
	 * precedes aboutToShow.
	 */
	private boolean viewHasBeenShown = false;

	public WindowedView() {
		super();

		// Swing must not close the window by itself. The windowClosing handler lets the view
		// approve or refuse first.
		this.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);

		//Add a window listener.  This allows us to defer requests from the operating system
		//to close the window up to the view contained within this view manager.
		addWindowListener(new WindowListener() {
			public void windowActivated(WindowEvent arg0) {
			}

			public void windowClosed(WindowEvent arg0) {
			}

			//Close request from some part of the OS so lets check with the view we contain
			//to see if they will allow us to simply close.  If not, don't do anything. Otherwise
			//allow window to close.
			public void windowClosing(WindowEvent arg0) {
				try {
					closeWindow();
				}
				catch(ApplicationException ae) {
					// Any failure while closing shuts down the whole application.
					Application.getInstance().requestApplicationShutdown(ae);
				}
			}

			public void windowDeactivated(WindowEvent arg0) {
			}

			public void windowDeiconified(WindowEvent arg0) {
			}

			public void windowIconified(WindowEvent arg0) {
			}

			public void windowOpened(WindowEvent arg0) {
			}
		});

		//React to any resize events.  We do this so if the user chooses to resize
		//the window the view is asked to update itself.
		addComponentListener(new ComponentListener() {
			public void componentHidden(ComponentEvent arg0) {
			}

			public void componentMoved(ComponentEvent arg0) {
			}

			//The user has resized this window.  Lets find out if we have a view to
			// notify of the size change.
			public void componentResized(ComponentEvent arg0) {
				if(viewHasBeenShown)
					try {
						if(view != null) view.requestUpdate();
					}
					catch(ApplicationException ae) {
						Application.getInstance().requestApplicationShutdown(ae);
					}
			}

			public void componentShown(ComponentEvent arg0) {
			}
		});

		// The main frame must already exist, because its icon is copied here.
		this.setIconImage(Application.getJFrame().getIconImage());
	}

	public void addView(View v) throws ApplicationException {
		// A second add always throws, even when it is the same view.
		if(view != null) throw new ApplicationException(
			"Error 117: Only one view can be added to a WindowedView.  " +
				"One has already been added.");

		view = v;
	}

	public void removeView(View v) throws ApplicationException {
		throw new ApplicationException(
			"Error 117: Can not remove a view from the WindowedView object.");
	}

	/**
	 * viewName is ignored, since there is only ever one view.
	 */
	public boolean showView(String viewName) throws ApplicationException {
		if(view == null) throw new ApplicationException(
			"Error 117: No view has been added to this windowed view manager.  " +
				"Can not show a view.");

		//Prepare the view and get the JPanel we are displaying
		view.aboutToShow();

		JPanel viewPanel = view.getJPanel();
		
		{
			//Configure the content pane with a border layout.
			this.getContentPane().setLayout(new BorderLayout());
			
			this.getContentPane().add(viewPanel, BorderLayout.CENTER);
		}
		
		//Make the window visible now and alert the panel about the current size.
		this.setTitle(view.getViewLabel());
		// The window is made visible before requestUpdate so that the view sees the real frame
		// size.
		this.setVisible(true);
		view.requestUpdate();
		
		//Once the first time the view is used we use the component resized
		//listener to update the view panel
		viewHasBeenShown = true;
		
		return true;
	}

	public View getView(String viewName) throws ApplicationException {
		if(view == null) throw new ApplicationException(
			"Error 117: No view was added to this view manager.  Unable to show the view.");

		return view;
	}

	//We allow the view to be closed unless they refuse it.  If they allow us to close 
	// the window we hide it, notify the view, release our handle to the view and
	// dispose of the window.
	public boolean closeWindow() throws ApplicationException {
		boolean closingAllowed = false;
		
		// If the view refuses, nothing changes and false is returned.
		if(view.okayToHide()) {
			//Set visibility of this window to false 
			this.setVisible(false);
	
			//Notify the view that it was hidden so it can do any pre-destroy procedures
			view.justHidden();
			
			//Set the view to null
			view = null;
	
			//Closing was allowed
			closingAllowed = true;
	
			//Call dispose.  This releases the window and its child components.
			this.dispose();
		}
		
		return closingAllowed;
	}
	
	/******************************************************
	 Method: signalViewLabelChange
	 Description: The label of the managed View has changed; refresh the
	 window title from the View's label.
	 */
	public void signalViewLabelChange(String key) throws ApplicationException {
		// The key is ignored. The title is always reread from the single view.
		this.setTitle(view.getViewLabel());
	}

	@Override
	public String getCurrentViewName() {
		// This window holds a single unnamed view, so the name is empty.
		return "";
	}
}
