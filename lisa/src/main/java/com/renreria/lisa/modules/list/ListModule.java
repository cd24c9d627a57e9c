package com.renreria.lisa.modules.list;

import com.renreria.lisa.core.Application;
import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.core.modulemanager.Module;
import com.renreria.lisa.modules.debugger.DebuggerService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

/**
 * Lists are rebuilt on every call from the registered generators, in the order they were
 * registered. Nothing is cached.
 */
public class ListModule extends Module implements ListService {
	// Instance Variables
	private DebuggerService bug;
	private transient ArrayList<ListGeneratorWrapper> listGeneratorList;

	/**
	 * The dependencies for this module. Each list item is the ID for the module.
	 * @return
	 */
	public List<String> moduleDependencies() {
		return Arrays.asList("debugger");
	}

	public void initialize(Properties props) throws ApplicationException {
		// Initialize Instance Variables
		bug = (DebuggerService) Application.getUtilities().getModuleManager().getModule("debugger");
	}

	public void destroy() throws ApplicationException {
		// Do nothing
	}

	/**
	 * Several generators may share a type. Registering the same one twice makes it run twice.
	 */
	public synchronized void addListGenerator(String listType, ListGenerator listener)
			throws ApplicationException {
		if(listGeneratorList == null)
		{
			listGeneratorList = new ArrayList<ListGeneratorWrapper>();
		}
		listGeneratorList.add(new ListGeneratorWrapper(listType,listener));
	}

	@SuppressWarnings("unchecked")
	private List<KeyValueListItem> fireListGeneratorGenerateList(String listType, String filter)
				throws ApplicationException {
		ArrayList<KeyValueListItem> combinedList = new ArrayList<KeyValueListItem>();
		ArrayList<ListGeneratorWrapper> listGeneratorListCopy;
		// Copy the generators under the lock; the generators themselves run unlocked
		synchronized(this) {
			// If no generator was ever registered, the result is an empty list, not null.
			if(listGeneratorList == null)
			{
				return combinedList;
			}
			listGeneratorListCopy =
				(ArrayList<ListGeneratorWrapper>) listGeneratorList.clone();
		}
		List<KeyValueListItem> generatorList = null;
		for(ListGeneratorWrapper l: listGeneratorListCopy)
		{
			// The type must match exactly, so items come in the order their generators were
			// registered.
			if(l.type.equals(listType)) {
				generatorList = l.gen.generateList(listType,filter);
				bug.logMessage(this,"size of list: "+generatorList.size());
				combinedList.addAll(generatorList);
			}
		}
		return combinedList;
	}


	public List<KeyValueListItem> generateList(String listType, String filter)
			throws ApplicationException {
		return fireListGeneratorGenerateList(listType,filter);
	}
	
	/**
	 * This method generates a list for each entry in filterList and combines
	 * all of the results into a single list.
	 * 
	 * @param listType
	 * @param filterList
	 * @return
	 * @throws ApplicationException
	 */
	public List<KeyValueListItem> generateList2(String listType, List<String> filterList)
			throws ApplicationException {
		ArrayList<KeyValueListItem> resultList = new ArrayList<KeyValueListItem>();
 		// Every filter reruns all generators. A repeated filter adds its items twice, and an empty
 		// filterList gives an empty list.
 		for (String s : filterList) {
 			resultList.addAll(fireListGeneratorGenerateList(listType, s));
		}
		return resultList;
	}

	/**
	 * This method will find the value for the specified key among the generated items.
	 * @param listType
	 * @param key
	 * @return The value as specified by the key. Otherwise returns null if not found.
	 */
	public String findKey(String listType, String key)
			throws ApplicationException {
		if (listType == null) {
			throw new ApplicationException("Error 201: Null parameter(s).");
		}
		if (key == null) {
			return null;
		}

		// The whole unfiltered list is built and scanned. The first matching key wins, so earlier
		// generators take precedence.
		List<KeyValueListItem> list = generateList(listType, null);
		for (KeyValueListItem kv : list) {
			if ((kv.getKey() != null) && (kv.getKey().equals(key))) {
				return kv.getValue();
			}
		}
		return null;
	}

	private class ListGeneratorWrapper {
		public String type;
		public ListGenerator gen;
		public ListGeneratorWrapper(String type, ListGenerator gen)
		{
			this.type = type;
			this.gen = gen;
		}
	}
}
