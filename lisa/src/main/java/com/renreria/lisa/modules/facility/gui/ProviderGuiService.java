package com.renreria.lisa.modules.facility.gui;

/**
 * The ProviderGuiService lets other modules hear about changes made in the
 * provider editor.
 */
public interface ProviderGuiService {

	/**
	 * Adds a ProviderChangeListener
	 * @param listener
	 */
	public void addProviderChangeListener(ProviderChangeListener listener);

	/**
	 * Removes a ProviderChangeListener
	 * @param listener
	 */
	public void removeProviderChangeListener(ProviderChangeListener listener);

}
