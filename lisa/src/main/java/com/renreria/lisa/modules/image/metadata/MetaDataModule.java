/*
 * Keeps a name-indexed registry of MetaDataKey objects and builds MetaDataAnnotation instances for
 * the one annotation name it supports, META_DATA. During initialize it looks up its services,
 * registers the annotation resource bundle and then registers itself with the treatment service as
 * the factory for that name. getMetaDataAnnotation configures each new annotation with that
 * bundle, the name and the default invoker. Key registration and the lookup methods all work on
 * the same shared map.
 */
package com.renreria.lisa.modules.image.metadata;

import com.renreria.lisa.core.Application;
import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.core.modulemanager.Module;
import com.renreria.lisa.core.modulemanager.ModuleManager;
import com.renreria.lisa.modules.debugger.DebuggerService;
import com.renreria.lisa.modules.gui.PreferenceService;
import com.renreria.lisa.modules.i18n.I18NService;
import com.renreria.lisa.modules.image.treatments.MetaDataAnnotationFactory;
import com.renreria.lisa.modules.image.treatments.TreatmentService;
import com.renreria.lisa.modules.invoker.InvokerService;
import com.renreria.lisa.modules.properties.PropertiesService;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class MetaDataModule extends Module implements MetaDataService, MetaDataAnnotationFactory
{
	private final static String RESOURCE_BUNDLE_META_DATA= "com.renreria.lisa.modules.image.metadata.MetaDataAnnotation";
	public final static String META_DATA= "metadata";

	DebuggerService bug;
	I18NService i18n= null;
	private InvokerService invokers= null;
	private PropertiesService propertiesService= null;
	private PreferenceService preferenceService= null;
	/**
	 * Keyed by MetaDataKey name; a plain HashMap, so iteration order is unspecified.
	 */
	private Map<String, MetaDataKey> metaDataKeys= new HashMap<String, MetaDataKey>();

	@Override
	public List<String> moduleDependencies()
	{
		return Arrays.asList("treatment","debugger", "i18n", "invoker", 
				"properties", "preferences");
	}


	@Override
	public void initialize(Properties manifestProperties) throws ApplicationException
	{
		ModuleManager moduleManager= Application.getUtilities().getModuleManager();
		
		bug= (DebuggerService) moduleManager.getModule("debugger");
		invokers= (InvokerService) moduleManager.getModule("invoker");
		i18n= (I18NService) moduleManager.getModule("i18n");
		propertiesService= (PropertiesService) moduleManager.getModule("properties");
		preferenceService= (PreferenceService) moduleManager.getModule("preferences");

		TreatmentService treatmentService= (TreatmentService) moduleManager.getModule("treatment");
		
		// The bundle is registered before the factory is offered, since getMetaDataAnnotation
		// fetches it by the same name.
		i18n.registerDefaultRB(this, RESOURCE_BUNDLE_META_DATA);
		
		treatmentService.registerMetaDataFactory(getRegisteredAnnotationNames(), this);
	}
	
	

	@Override
	public void destroy() throws ApplicationException
	{
		
	}
	

	@Override
	public MetaDataKey getMetaDataKey(String name) throws ApplicationException
	{
		// An unknown name returns null rather than throwing.
		return metaDataKeys.get(name);
	}
	

	@Override
	public Set<String> getRegisteredMetaDataKeyNames()
	{
		// Returns the map's live key view, so it reflects later registrations, and removing a name
		// from it removes that key from the map.
		return metaDataKeys.keySet();
	}


	@Override
	public void registerMetaDataKey(MetaDataKey metaDataKey) throws ApplicationException
	{
		String name = metaDataKey.getName();
		// A duplicate name throws and leaves the first registered key in place.
		if (metaDataKeys.containsKey(name))
		{
			throw new ApplicationException("Error 133: Metadata key name has already been registered: "+name);
		}
		metaDataKeys.put(name, metaDataKey);
	}



	@Override
	public Iterator<String> iterator()
	{
		return metaDataKeys.keySet().iterator();
	}
	

	@Override
	public MetaDataAnnotation getMetaDataAnnotation(String name) throws ApplicationException
	{
		MetaDataAnnotation obj = null;
		// Only META_DATA is accepted, and each call builds a fresh annotation; a null name throws
		// NullPointerException from equals.
		if (name.equals(META_DATA))
		{
			obj = new MetaDataAnnotation();
			obj.setResourceBundle(i18n.getBundle(RESOURCE_BUNDLE_META_DATA));
			obj.setName(META_DATA);
			obj.setInvoker(invokers.getDefaultInvoker());
			return obj;
		}
		else 
		{
			throw new ApplicationException("Error 134: MetaDataModule unable to make requested meta data annotation \""+name+"\"");
		}
	}


	@Override
	public List<String> getRegisteredAnnotationNames()
	{
		// This same one-name list is what initialize hands to the treatment service.
		return Arrays.asList(META_DATA);
	}

	
}
