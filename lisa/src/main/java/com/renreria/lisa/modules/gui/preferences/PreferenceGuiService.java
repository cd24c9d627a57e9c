/*
 * Declares what a preference dialog can be given: localized texts and tool tips for its OK,
 * cancel, more and back buttons, undo and redo menus and title, plus select, more and back command
 * names, a way to open it, and a default listener. In the shown module, initialization sets every
 * one of these texts from a resource bundle before registering the Options menu whose action opens
 * the dialog.
 */
package com.renreria.lisa.modules.gui.preferences;

import com.renreria.lisa.core.ApplicationException;

public interface PreferenceGuiService {

	public String getOkButtonText();
	
	public void setOkButtonText( String okButtonText );
	
	public String getOkButtonToolTip();
			
	public void setOkButtonToolTip( String okButtonToolTip );
		
	public String getCancelButtonText();
	
	public void setCancelButtonText( String cancelButtonText );
	
	public String getCancelButtonToolTip();
			
	public void setCancelButtonToolTip( String cancelButtonToolTip );
		
	public String getUndoMenuText();
	
	public void setUndoMenuText( String undoMenuText );
	
	public String getUndoMenuToolTip();
			
	public void setUndoMenuToolTip( String undoMenuToolTip );
		
	public String getRedoMenuText();
	
	public void setRedoMenuText( String redoMenuText );
	
	public String getRedoMenuToolTip();
			
	public void setRedoMenuToolTip( String redoMenuToolTip );
	
	public String getDialogTitle();
			
	public void setDialogTitle( String dialogTitle );
	
	public String getMoreButtonText();
	
	public void setMoreButtonText( String moreButtonText );
	
	public String getMoreButtonToolTip();
	
	public void setMoreButtonToolTip( String moreButtonToolTip );
	
	public String getBackButtonText();
	
	public void setBackButtonText( String backButtonText );
	
	public String getBackButtonToolTip();
	
	public void setBackButtonToolTip( String backButtonToolTip );
	
	public String getSelectCommandName();
	
	public void setSelectCommandName( String selectCommandName );
	
	public String getMoreCommandName();
	
	public void setMoreCommandName( String moreCommandName );
	
	public String getBackCommandName();
	
	public void setBackCommandName( String backCommandName );

	/**
	 * The Options menu action calls this; an ApplicationException thrown here makes that action
	 * request an application shutdown.
	 */
	public void openDialog() throws ApplicationException;
	
	/**
	 * This registers the default preference listener.
	 * 
	 * @param preferenceListener
	 */
	public void registerDefaultPreferenceListener(PreferenceListener preferenceListener);
}
