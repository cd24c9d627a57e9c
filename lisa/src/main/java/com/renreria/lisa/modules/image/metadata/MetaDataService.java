/*
 * Registry of metadata keys with unique names; iterating it yields the key names, and lookup or
 * registration may throw ApplicationException.
 */
package com.renreria.lisa.modules.image.metadata;

import com.renreria.lisa.core.ApplicationException;

import java.util.Set;

public interface MetaDataService extends Iterable<String>
{
	public MetaDataKey getMetaDataKey(String name) throws ApplicationException;
	public Set<String> getRegisteredMetaDataKeyNames();
	public void registerMetaDataKey(MetaDataKey metaDataKey) throws ApplicationException;

}
