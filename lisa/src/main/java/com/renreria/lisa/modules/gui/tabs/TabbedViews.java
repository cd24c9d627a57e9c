package com.renreria.lisa.modules.gui.tabs;

import com.renreria.lisa.core.Application;
import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.core.modulemanager.Module;
import com.renreria.lisa.modules.debugger.DebuggerService;
import com.renreria.lisa.modules.gui.View;
import com.renreria.lisa.modules.gui.ViewManager;
import com.renreria.lisa.modules.mode.ModeService;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.Icon;
import javax.swing.JPanel;

/**
 * The Class TabbedViews.
 * Provides a tabbed pane implementation of a ViewManager.
 */
public class TabbedViews implements View, ViewManager {

	private DebuggerService bug;
	private ModeService mode;

	private static int TAB_HEIGHT = 50;
	private String viewName;
	private String viewLabel;
	private JPanel outerPanel = null;
	private JPanel tabPanel = null;
	private JPanel tabContentPanel = null;

	// Track the current visible view.
	private int currentVisibleTab = -1; 

	// To make things simple, we never allocate more than one tab panel content and never panels with no tabs.
	private boolean tabSystemVisible = false; // True only if a tab system is actually built up.

	// A list of all managed views.
	private ArrayList<ViewWrapper> ourViews = new ArrayList<ViewWrapper>();

	// Track current visible view
	private String currentViewName = "";

	public String getCurrentViewName() {
		return currentViewName;
	}
	
	/**
	 * Instantiates a new tabbed views. 
	 * You must call addView to add the contained views.
	 *
	 * @param viewName the view name
	 * @param viewLabel the view label
	 */
	public TabbedViews(String viewName, String viewLabel) throws ApplicationException {
		this.viewName = viewName;
		this.viewLabel = viewLabel;
		// The debugger and mode modules are looked up once here. The casts fail if the registered
		// modules are not of these service types.
		bug = (DebuggerService)(Application.getUtilities().getModuleManager().getModule("debugger"));
		mode = (ModeService)(Application.getUtilities().getModuleManager().getModule("mode"));
	}

	public void aboutToShow() throws ApplicationException {
		bug.logMessage(viewName,"aboutToShow() called.");
	}

	/**
	 * The panel is built lazily. justHidden clears it, so the next call rebuilds it while keeping
	 * currentVisibleTab, and the same tab shows again.
	 */
	public JPanel getJPanel() throws ApplicationException {
		bug.logMessage(viewName,"getJPannel() called.");

		// If we don't have an outer panel yet, build one.
		if (outerPanel == null) refreshOuterPanel();

		// On the first display the first tab is shown.
		if (currentVisibleTab == -1 && !mode.isPmMode()) {
			currentVisibleTab = 0;
		}

		// isPmMode always forces index 1 and overrides any earlier choice. At least two views must
		// be added.
		if (mode.isPmMode()) currentVisibleTab = 1;

		// Display the view that the manager wanted us to request for the main screen.
		if (!showViewByIndex(currentVisibleTab)) {
			// showViewByIndex returns false only when the visible view's okayToHide refuses.
			throw new ApplicationException("Error 116: View Logic Error - The Tabbed ViewManager was showing a view and a previous view refused to be hidden.  The old view may contain a logic error in its okayToHide method.");
		}


		return outerPanel;
	}

	public boolean showView(String viewName) throws ApplicationException {
		bug.logMessage(this.viewName, "showView() method called.");
		View viewToShow = null;
		int index = -1;

		// There is no break, so if names are duplicated the last match wins.
		for (int x = 0; x < ourViews.size(); x++) {
			ViewWrapper vw = ourViews.get(x);

			if (vw.view.getViewName().equals(viewName)) {
				viewToShow = vw.view;
				index = x;
			}
		}

		// Only the name "layout" may be missing. It returns false instead of throwing.
		if (viewToShow == null & !"layout".equals(viewName)) {
			throw new ApplicationException("Error 116: A view manager was asked to display a view that does not exist.  The view name requested was: " + viewName);
		}

		// If Layout is still active and we can't find it, that is okay.  We just can't show anything.
		if (viewToShow == null && viewName.equals("layout")) return false;

		// Layout and repaint happen only when the switch succeeded.
		if (showViewByIndex(index)) {
			currentViewName = viewName;
			
			// Revalidate and repaint so the newly shown view is drawn.
			outerPanel.revalidate();
			outerPanel.repaint();
			
			return true;
		}
		return false;
	}

	/**
	 * Shows the view by index or returns false if the last view refuses to be hidden.
	 *
	 * @param index  the index of the view to show.
	 * @return true the view was displayed.
	 * @return false the view was NOT displayed.
	 * 
	 */
	private boolean showViewByIndex(int index) throws ApplicationException {
		bug.logMessage(viewName,"showViewByIndex() called.  Index = " + index);
		// The assert runs only with assertions enabled. Otherwise a bad index throws from get.
		assert(index >= 0 && index < ourViews.size());

		// Get the view we want to show.
		View theView = ourViews.get(index).view;

		// Shrink the old view if any.
		if (tabSystemVisible) {

			// Find out who is currently showing.
			View oldView = ourViews.get(currentVisibleTab).view;

			// If we are already showing it update if needed then return true.
			if (currentVisibleTab == index){
				// Reselecting the visible tab only refreshes it. There is no okayToHide/justHidden
				// cycle.
				oldView.requestUpdate();
				return true;
			}

			// Check if the old view will allow us to hide.
			if (!oldView.okayToHide()) return false;

			// TODO: Handle case where view is false but has requested to show a view that has this as a main view.  Bubble up?
			//       Currently probably impossible with the NavigationPanel as the main screen, as all views can return with the nav
			//       view showing.

			// Remove its panel from our screen.
			tabContentPanel.removeAll();

			// okayToHide is checked before anything is removed, so a refusal leaves the old
			// content in place.
			oldView.justHidden();

			// Remember the new index.
			currentVisibleTab = index;
			currentViewName = ourViews.get(currentVisibleTab).view.getViewName();

		}
		else {
			// Set the index.
			currentVisibleTab = index;
			// On the first show there is nothing to hide. tabContentPanel must already exist from
			// refreshOuterPanel.
			currentViewName = ourViews.get(currentVisibleTab).view.getViewName();

			// The tab system is now built up.
			tabSystemVisible = true;
		}

		// Now show the new view.
		theView.aboutToShow();

		// Add the new viewManager panel in.
		JPanel newContent = theView.getJPanel();
		// A view must return a panel. The error message casts the view to Module, so views must be
		// Modules.
		if (newContent == null) {
			throw new ApplicationException("Error 115: A view returned a null JPanel.  Check " +
					  						 "the View implementation.  View name was: " + 
											 theView.getViewName() + ", view label was: " +
											 theView.getViewLabel() + ", the module name was: " +
											 ((Module)theView).getName());
		}
		tabContentPanel.add(newContent,BorderLayout.CENTER);
		// Revalidate so the layout picks up the new child.
		tabContentPanel.revalidate();
		
		// Request screen be drawn the first time.
		theView.requestUpdate();

		// If reached here all went well.
		updateTabStatus();
		// Tab highlights are updated after currentVisibleTab changes, so the highlight follows the
		// shown view.
		return true;
	}

	public void requestUpdate() throws ApplicationException {
		bug.logMessage(viewName,"requestUpdate() method called.");
		if (tabSystemVisible) {
			ourViews.get(currentVisibleTab).view.requestUpdate();
		}
	}

	public boolean okayToHide() throws ApplicationException {
		bug.logMessage(viewName,"okayToHide() method called.");
		if (tabSystemVisible) {
			// The whole tabbed view may hide only if its visible child agrees.
			return ourViews.get(currentVisibleTab).view.okayToHide();
		}
		return true;
	}

	public void justHidden() throws ApplicationException {
		bug.logMessage(viewName,"justHidden() method called.");
		if (tabSystemVisible) {
			View theView = ourViews.get(currentVisibleTab).view;

			if (theView != null) theView.justHidden();
		}

		// Mark all panels we may have allocated for dereference and GC.
		if (tabContentPanel != null) {
			tabContentPanel.removeAll();
			tabContentPanel = null;
		}

		if (tabPanel != null) {
			tabPanel.removeAll();
			tabPanel = null;
		}

		outerPanel = null;
		tabSystemVisible = false;
	}
	
	
	/**
	 * Insertion sort puts the new view before the first view with a strictly greater weight. Equal
	 * weights keep the order they were added: weights 1,3 plus a new 3 give 1,3,3(new).
	 */
	public void addView(View newViewToAdd) throws ApplicationException {
		assert (newViewToAdd != null);
		bug.logMessage(viewName,"Adding view, name = " + newViewToAdd.getViewName());

		boolean inserted = false;

		// Insert sort the new view into the list based on the view weight being set.
		int newViewWeight = newViewToAdd.getViewWeight();
		for (int x = 0; x < ourViews.size(); x++) {
			ViewWrapper vw = ourViews.get(x);

			if (vw.view.getViewWeight() > newViewWeight) {
				ourViews.add(x, new ViewWrapper(newViewToAdd) );
				if (x <= currentVisibleTab) currentVisibleTab++;
				inserted = true;
				break;
			}
		}

		if (inserted == false) {
			ourViews.add(new ViewWrapper(newViewToAdd));
		}

		// Constuct or refresh the outer panel.
		if (outerPanel != null) {
			// Rebuild only if already built. Otherwise getJPanel builds it on first use.
			JPanel oldContentPanel = tabContentPanel;
			refreshOuterPanel();
			if (oldContentPanel != null && oldContentPanel.getComponentCount() > 0) {
				tabContentPanel.add(oldContentPanel.getComponent(0), BorderLayout.CENTER);
				outerPanel.revalidate();
			}
		}
	}
	
	
	public void removeView(View contentToRemove) throws ApplicationException {

	}
	
	public View getView(String viewName) throws ApplicationException {
		bug.logMessage(this.viewName,"getView() called for view: " + viewName);
		View viewToReturn = null;
		int index = -1;

		for (int x = 0; x < ourViews.size(); x++) {
			ViewWrapper vw = ourViews.get(x);

			if (vw.view.getViewName().equals(viewName)) {
				viewToReturn = vw.view;
				index = x;
			}
		}

		if (viewToReturn == null & !"layout".equals(viewName)) {
			throw new ApplicationException("Error 116: A view manager was asked for a view that does not exist.  The view name requested was: " + viewName);
		}

		// A missing "layout" returns null. Any other missing name throws above.
		return viewToReturn;
	}
	

	/**
	 * Refresh outer panel that this manager displays.
	 */
	private void refreshOuterPanel() throws ApplicationException {
		bug.logMessage(viewName,"refreshOuterPanel() called.");
		assert ourViews.size() > 0;
		if (outerPanel == null) {
			outerPanel = new JPanel();
		}
		
		// Remove any old stuff.
		if (outerPanel.getComponentCount() > 0) {
			outerPanel.removeAll();
		}

		// Set up layout.
		outerPanel.setLayout(new BorderLayout());

		// Create a new tab display and add it to the panel.
		tabPanel = new JPanel();
		// One row with one column per view, so the tabs share the width equally.
		tabPanel.setLayout(new GridLayout(1,ourViews.size(),0,0));
		// In BorderLayout.NORTH only the preferred height counts. The width stretches to the
		// panel.
		tabPanel.setPreferredSize(new Dimension(TAB_HEIGHT,TAB_HEIGHT));
		outerPanel.add(tabPanel,BorderLayout.NORTH);

		// Create an empty place holder panel and add it to the outerPanel.
		tabContentPanel = new JPanel();
		tabContentPanel.setLayout(new BorderLayout());
		outerPanel.add(tabContentPanel,BorderLayout.CENTER);

		// Put in the tabs based on the first n contained views.
		for (int x = 0; x < ourViews.size(); x++) {
			ViewWrapper vw = ourViews.get(x);
			CustomTab tab = new CustomTab();
			tab.setTabLabel(vw.view.getViewLabel());

			Icon im = vw.view.getViewIcon();
			if (im != null) {
				tab.setTabIcon(im);
			}

			// Tabs are rebuilt in ourViews order. That keeps a tab's position in tabPanel equal to
			// its view index, which the click handler relies on.
			if (x == currentVisibleTab) {
				tab.setTabSelected(true);
			}

			// Add a mouse listener to change the visible view on a user click.
			tab.addMouseListener(new MouseAdapter() {
				@Override
				public void mousePressed(MouseEvent e) {
					CustomTab tab = (CustomTab)e.getComponent();
					int index = -1;

					// Find out index for the tab generating this.
					for (int x = 0; x < tabPanel.getComponentCount(); x++) {
						if (tabPanel.getComponent(x) == tab) {
							index = x;
							break;
						}
					}

					assert (index != -1);

					// Do the actual show.
					try {
						// A false result, meaning the old view refused to hide, leaves the current
						// tab showing. A listener cannot throw checked exceptions, so failures
						// become a shutdown request.
						showViewByIndex(index);
					} catch (ApplicationException ex) {
						// Request a shutdown. Usually this is all we can do right here.
						Application.getInstance().requestApplicationShutdown(
							new ApplicationException("Problem trying to show a view, index=" + index,ex) );
					}
				}

			});

			tabPanel.add(tab);
		}
	}


	public String getViewName() throws ApplicationException {
		return viewName;
	}

	public String getViewLabel() throws ApplicationException {
		return viewLabel;
	}


	public Icon getViewIcon() throws ApplicationException {
		return null;
	}

	/**
	 * Reset the labels visible for the right view and cause the view to repaint.
	 */
	private void updateTabStatus() throws ApplicationException {
		bug.logMessage(viewName,"updateTabStatus() called.");
		// Verify that number of tabs equals number of views.
		assert (ourViews.size() == tabPanel.getComponentCount());

		// Update labels, and set the selected tab.
		for (int x = 0; x < tabPanel.getComponentCount(); x++) {
			// tabPanel only ever holds CustomTab components.
			CustomTab customTab = (CustomTab)tabPanel.getComponent(x);

			if (x == currentVisibleTab) {
				customTab.setTabSelected(true);
			}
			else {
				customTab.setTabSelected(false);
			}

			// Labels are re-read from each view, so label changes appear on every update.
			customTab.setTabLabel(ourViews.get(x).view.getViewLabel());
			customTab.repaint();
		}
	}

	public void signalViewLabelChange(String newLabel) throws ApplicationException {
		// The labels come from the views themselves, not from newLabel.
		if (tabPanel != null) updateTabStatus();
	}

	public int getViewWeight() {
		return 0;
	}


	/**
	 * A tiny class to wrap views.
	 */
	private class ViewWrapper {
		public View view;

		public ViewWrapper(View view) {
			this.view = view;
		}
	}

}
