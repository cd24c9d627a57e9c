package com.renreria.lisa.modules.gui;

import com.renreria.lisa.core.ApplicationException;

/**
 * Manages the views of the GUI subsystem.  Applications present a view and 
 * have the GUI subsystem add it, and may switch between the registered views.
 *
 */
public interface ViewManager {
    /**
     * This method allows the view manager to know about a new view that is OK 
     * to use as a main view.  Each view must have a unique view name.     
     * @param view - A new view implementation object
     * @throws ApplicationException
     */
    public void addView(View view) throws ApplicationException;


    /**
     * This method allows the view manager to remove a view from the system.
     * @param view - the view implementation object to remove
     * @throws ApplicationException
     */
    public void removeView(View view) throws ApplicationException;


    /**
     * This method allows an application to request that the GUI switch to a different view.
     *
     * @param viewName The name of the view that we want to switch to
     * @return true - we were able to switch to the request view
     *         false - the view was unknow and/or we were not able to change to that view
     * @throws ApplicationException
     */
    public boolean showView(String viewName) throws ApplicationException;


    /**
     * This method allows an application to inspect information about a view it is dealing with
     *
     * @param viewName  The view name of the view that they are interested in learning more about
     * @return View - The view that they are interested in learning more about
     * @throws ApplicationException
     */
    public View getView(String viewName) throws ApplicationException;


    /**
     * An application can signal that it is time to update a view label on 
     * screen.  This method takes care of the details of updating the screen for
     * the application.
     * @param viewName - The view name that need to have a new label imposed on it
     * @throws ApplicationException
     */
    public void signalViewLabelChange(String viewName) throws ApplicationException;


    /**
     * Returns the name of the current view.
     * @return String
     *         The name of the view if the current view is registered.  Otherwise, it's NULL.
     */
    public String getCurrentViewName();
}
