/*
 * Callback that builds key-value items for one list type and filter, invoked by ListModule per
 * registration.
 */
package com.renreria.lisa.modules.list;

import com.renreria.lisa.core.ApplicationException;

import java.util.EventListener;
import java.util.List;

public interface ListGenerator extends EventListener
{
	// Methods
	public List<KeyValueListItem> generateList(String listType, String filter)
									throws ApplicationException;
}
