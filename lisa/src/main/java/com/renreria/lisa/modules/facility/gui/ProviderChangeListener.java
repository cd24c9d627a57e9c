package com.renreria.lisa.modules.facility.gui;

import com.renreria.lisa.core.ApplicationException;

/**
 * ProviderChangeListener listens for changes made to provider data in the
 * provider editor.
 */
public interface ProviderChangeListener {

	/**
	 * Notification that provider data was added, updated or deleted.
	 * @throws ApplicationException
	 */
	public void providerDataChanged() throws ApplicationException;

}
