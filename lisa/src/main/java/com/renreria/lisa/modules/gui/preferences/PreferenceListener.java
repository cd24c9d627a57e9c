package com.renreria.lisa.modules.gui.preferences;

import com.renreria.lisa.core.ApplicationException;

import java.util.List;

/**
 * For one dialog session, openPreferenceDialog runs first. Then commitPreferenceDialog runs after
 * ok, or closePreferenceDialog runs after cancel.
 */
public interface PreferenceListener {

	/**
	 * This gets called when the Window is first opened
	 *
	 */
	public List<PreferenceSet> openPreferenceDialog() throws ApplicationException;
	
	/**
	 * This gets called by the PreferenceDialogWindow when 
	 * the "ok" button is clicked
	 *
	 */
	public void commitPreferenceDialog() throws ApplicationException;
	
	/**
	 * This gets called by the PreferenceDialogWindow when 
	 * the "cancel" or window close button is pressed without 
	 * first pressing the "ok" button 
	 *
	 */
	public void closePreferenceDialog() throws ApplicationException;	
	
		
}
