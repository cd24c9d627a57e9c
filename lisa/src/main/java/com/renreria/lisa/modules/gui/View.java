package com.renreria.lisa.modules.gui;

import com.renreria.lisa.core.ApplicationException;

import javax.swing.Icon;
import javax.swing.JPanel;

/**
 * Views are used to provide the user with information.  A view supplies a 
 * panel that the GUI subsystem displays, along with a name, label, icon and 
 * weight used to place it.
 *
 */
public interface View
{
    /**
     * Called to notify the view that it is about to be shown.
     * @throws ApplicationException
     */
    public void aboutToShow() throws ApplicationException;


    /**
     * This method returns the JPanel that is associated with this view.  
     * This is the panel that the GUI subsystem will display to the user.
     * @return JPanel
     * @throws ApplicationException
     */
    public JPanel getJPanel() throws ApplicationException;


    /**
     * This method is used to notify the view that someone has requested it to update its display.
     * @throws ApplicationException
     */
    public void requestUpdate() throws ApplicationException;


    /**
     * This method allows the view to intercept a change to another view and 
     * act on it.  The returned value indicates whether the view may be hidden.
     * It allows the view to ask the user for permission to continue or do 
     * things like prompt the user to save data.
     * @return true if the view may be hidden, false otherwise
     * @throws ApplicationException
     */
    public boolean okayToHide() throws ApplicationException;


    /**
     * Called to notify the view that it has just been hidden.
     * @throws ApplicationException
     */
    public void justHidden() throws ApplicationException;


    /**
     * This method returns the unique name for the view.
     * @return String
     * @throws ApplicationException
     */
    public String getViewName() throws ApplicationException;


    /**
     * This method returns the name of the view as it appears in the user 
     * interface.
     * @return String
     *    String representation of the name to display on the tab
     * @throws ApplicationException
     */
    public String getViewLabel() throws ApplicationException;


    /**
     * This method returns the icon of the view as it appears in the tab.
     * @return javax.swing.Icon
     * @throws ApplicationException
     */
    public Icon getViewIcon() throws ApplicationException;


    /**
     * This method returns the weight of this view, which determines the order 
     * in which tabs are placed.
     *
     * @return int
     *            The view weight where small numbers get assigned to the tabs 
     *            on the left.
     */
    public int getViewWeight();
}
