package com.renreria.lisa.modules.i18n;

import com.renreria.lisa.core.ApplicationException;

import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Bundle lookup by base name, with a class loader per registering module, optional mapped
 * replacement bundles, and a list of supported locales.
 */
public interface I18NService {
	/**
	 * The default bundle is searched after any bundles mapped to its base name with registerRBMapping().
	 * @param module - Pass in your module instance to get a ClassLoader and to monitor base name registrations by module.
	 * @param baseName - The base name of the default resource bundle
	 * @throws ApplicationException
	 */
	public void registerDefaultRB(Object module, String baseName) throws ApplicationException;
	
	/**
	 * Rename a resource bundle  -- this will look for the called original base name and then load the mapped bundle base name instead.
	 * @param module - A reference to the calling module, so we can get a ClassLoader and to monitor potential conflicts.
	 * @param origBaseName
	 * @param mappedBaseName
	 * @throws ApplicationException
	 */
	public void registerRBMapping(Object module, String origBaseName, String mappedBaseName) throws ApplicationException;
	
	
	
	
	/**
	 * 
	 * Register a locale with the i18n module
	 * @param loc
	 * @throws ApplicationException
	 */
	public void registerLocale(Locale loc) throws ApplicationException;
	
	
	/**
	 * Get the bundle for the default locale
	 * @param baseName
	 * @return
	 * @throws ApplicationException
	 */
	public ResourceBundle getBundle(String baseName) throws ApplicationException;
	
	/**
	 * Gets the proper resource bundle, based on checking existing 
	 * resource bundle mappings, or the default bundle, for the specified locale-language.
	 * 
	 * @param baseName
	 * @param desiredLocale - the locale to load the bundle for.
	 * @return
	 * @throws ApplicationException
	 */
	public ResourceBundle getBundle(String baseName, Locale desiredLocale) throws ApplicationException;
	
	
	/**
	 * Base names passed to registerDefaultRB, returned as a new list in no defined order.
	 */
	public List<String> getDefaultBundleBaseNames() throws ApplicationException;
	
	/**
	 * Registered locales in registration order, without duplicates.
	 */
	public List<Locale> getSupportedLocals() throws ApplicationException;
	
	
}
