package com.renreria.lisa.modules.invoker;

import com.renreria.lisa.core.Application;
import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.core.ApplicationUtility;
import com.renreria.lisa.core.modulemanager.Module;
import com.renreria.lisa.modules.debugger.DebuggerService;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

/**
 * Module that manages named Invoker objects.  An Invoker executes Command
 * objects, tracks them as they are executed and provides a way to undo
 * and redo them.  It is up to the executed Commands to notify Module objects
 * of the result and Module objects then update their state.
 * <p>
 * A default invoker is created on initialization and is the active
 * invoker until another one is selected.
 *
 */

public class InvokerModule extends Module implements InvokerService {

	public static String DEFAULT_INVOKER_NAME = "default";
	
    private ApplicationUtility		   		utils = null;
    private DebuggerService        			bug = null;
    private HashMap<String, Invoker>		invokers;
    private Invoker							defaultInvoker;
    private Invoker							activeInvoker;

    public InvokerModule() {
    	// Initial capacity 8 with load factor 0.75 holds 6 invokers before the map resizes.
    	invokers = new HashMap<String, Invoker>(8, (float) 0.75);
    	defaultInvoker = null;
    }
    
    public List<String> moduleDependencies() {
    	// initialize looks up this same "debugger" module, so it must be started first.
    	return Arrays.asList("debugger");
    }
    
    public void initialize(Properties props) throws ApplicationException {
        //Get a utility object
        utils = Application.getUtilities();
        //Create a reference to the Debugger
        bug = (DebuggerService) utils.getModuleManager().getModule("debugger");
        bug.logMessage(this, "InvokerModule is initializing...");
        //Create the default invoker
        defaultInvoker = new InvokerImpl();
        invokers.put(DEFAULT_INVOKER_NAME, defaultInvoker);
        // The default invoker starts as the active one and is also reachable by name.
        activeInvoker = defaultInvoker;
    }

    public void destroy() throws ApplicationException {
    	bug.logMessage(this, "InvokerModule is shutting down...");
    }
    
    public Invoker addInvoker(String name) {
    	Invoker tempInvoker = new InvokerImpl();
    	// An invoker already stored under this name is replaced, not merged.
    	invokers.put(name, tempInvoker);
    	return tempInvoker;
    }
    
    public Invoker addInvoker(String name, InvokerListener listener) {
    	Invoker tempInvoker = new InvokerImpl();
    	tempInvoker.addInvokerListener(listener);
    	invokers.put(name, tempInvoker);
    	return tempInvoker;
    }
    
    public Invoker addInvoker(String name, InvokerListener listener, int stackSize) {
    	Invoker tempInvoker = new InvokerImpl(stackSize);
    	tempInvoker.addInvokerListener(listener);
    	invokers.put(name, tempInvoker);
    	return tempInvoker;
    }
    
    public Invoker getInvoker(String name) {	
    	if (! invokers.containsKey(name)) {
    		// If the shutdown request returns, get below yields null for the missing name.
    		utils.requestApplicationShutdown(new ApplicationException("An error occured in the undo system", "The given invoker name was not found: " + name));
    	}
    	
    	return invokers.get(name);
    }
    
    public void removeInvoker(String name) {
    	if (! invokers.containsKey(name)) {
    		// Removing the default name leaves getDefaultInvoker still returning that invoker.
    		utils.requestApplicationShutdown(new ApplicationException("An error occured in the undo system", "The given invoker name was not found: " + name));
    	}
    	
    	invokers.remove(name);
    }
    
    public Invoker getDefaultInvoker() {
    	return defaultInvoker;
    }
    
    public Invoker getActiveInvoker() {
    	return activeInvoker;
    }
    
    public void setActiveInvoker(String name) {
    	// An unknown name makes the active invoker null; nothing is checked here.
    	this.activeInvoker = invokers.get(name);
    }
}
