/*
 * Registers list generators by type and queries their combined output; ListModule concatenates
 * results from each generator registered under the requested type.
 */
package com.renreria.lisa.modules.list;

import com.renreria.lisa.core.ApplicationException;

import java.util.List;

public interface ListService
{
	// Methods
	public void addListGenerator(String listType, ListGenerator listener)
									throws ApplicationException;
	public List<KeyValueListItem> generateList(String listType, String filter)
									throws ApplicationException;
	public List<KeyValueListItem> generateList2(String listType, List<String> filterList)
									throws ApplicationException;
	/**
	 * ListModule generates with a null filter and returns the first matching value, else null.
	 */
	public String findKey(String listType, String key)
									throws ApplicationException;
}
