package com.renreria.lisa.core.modulemanager;

import com.renreria.lisa.core.Application;
import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.core.ApplicationUtility;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Stack;

import javax.swing.JOptionPane;

/**
 * The module manager is the heart of the Module Manager software system.
 * It processes all commands to initialize a particular configuration.
 */
public class ModuleManager {
    
    /**
     * Checked by startup, initializeModule and processApplicationGo, which return early once
     * shutdown has begun.
     */
    private boolean shuttingDown = false;
    
    // This is the filename of the config file that is looked for in the
    // current working directory.
    private static String moduleConfigFileName = "modules.txt";
    
    // Subfolder of the current working directory that is searched for
    // the external modules.
    private static String externalModuleSubFolder = "modules";
    
    /**
     * User-facing text for failures to create or find a module.
     */
    private static String componentErrorMessage = "Error 7: Unable to initialize a necessary component for the application.  If the problem perisits please try re-installing the application.";
    /**
     * User-facing text for configuration problems.
     */
    private static String moduleConfigErrorMessage = "Error 6: Unable to find a resource for the application.  If the problem persists, please try reinstalling the application.";
    
    // This is the handle to the general configuration file.  This file
    // loaded at startup and contains key/value pairs that allow generic
    // information to be communicated with the modules during startup.
    private Properties moduleConfig = new Properties();
    
    // This is a map of all the modules for the application.  The key
    // is the name of the module as defined in the config file as
    // "load.moduleName=".
    private Map<String, ModuleWrapper> modules = new HashMap<String, ModuleWrapper>(64, (float) 0.75);
    
    /**
     * Names of the modules currently being initialized, innermost last. They are logged when a
     * circular dependence is found.
     */
    private Stack<String> initStack = new Stack<String>();
    /**
     * Current nesting depth of initializeModule; it is compared with the module count to detect
     * loops.
     */
    private int recursionDepth = 0;
    
    /**
     * Listeners are invoked in registration order.
     */
    private ArrayList<ApplicationGoListener> applicationGoListeners = new ArrayList<ApplicationGoListener>(8);
    
    
    /**
     * May be used before the startup process to determine how many modules
     * exist.
     * 
     * @return the number of registered modules
     */
    public int getModuleCount()
    {
        // Zero until startup has registered the modules. The cycle detector in initializeModule
        // also uses this count as its depth limit.
        return modules.size();
    }
    

    /**
     * This method will perform initialization of all of the application
     * modules.
     */
    public void startup() throws ApplicationException
    {
        ApplicationUtility au = Application.getUtilities();

        // Build the directory name where configuration information can be found

        File moduleConfigFile = getModuleConfigFile();
        File externalModuleDir = getExternalModuleDirectory();
        
        
        // Attempt to load the configuration file.  It is a simple Propery
        // file with key=value pairs.  The file must exist so an IO exception
        // will result if it does not.
        BufferedInputStream configIn = null;
        try
        {
            configIn = new BufferedInputStream(new FileInputStream(moduleConfigFile));
            moduleConfig.load(configIn);
        }
        catch (IOException e)
        {
            throw new ApplicationException("Unable to load module config file - IO Exception.  The file is probably missing or in the wrong directory.", moduleConfigErrorMessage, e);
        }
        finally
        {
            if (configIn != null)
            {
                try
                {
                    configIn.close();
                }
                catch (IOException e)
                {
                    // Nothing more to do if the close fails.
                }
            }
        }
        // Command-line pairs are applied after the file is loaded, so they replace file values
        // with the same key. Because the empty check comes afterwards, an empty file plus at least
        // one injected pair passes it.
        injectExternalKeyValuePairs(moduleConfig);

        if (moduleConfig.isEmpty())
        {
            throw new ApplicationException("Module config file was found but was empty.", moduleConfigErrorMessage);
        }
        
        // Okay, at this point the configuration file (modules.txt) should
        // be loaded.  Next step is to add all of the static modules to the
        // list of modules (recall that external modules are added via the
        // config file).
        
        au.setStatusMessage("Registering static modules...\n");
        // Static modules are registered first, so a "load." entry using a static module's name is
        // rejected below as a duplicate.
        addStaticModules();
        
        // Now read the config file and add all of the external modules that
        // the user wishes to add.
        au.setStatusMessage("Registering dynamic modules...\n");
        Iterator keyIter = moduleConfig.stringPropertyNames().iterator();
        while (keyIter.hasNext())
        {
            String propName = (String) keyIter.next();

            // Only keys with the "load." prefix declare modules; substring(5) strips that prefix,
            // so "load.db" registers a module named "db".
            if (!propName.startsWith("load."))
            {
                continue;
            }

            // There is some work to do using this "load.<modulename>" property.
            // First we will separate the modulename portion of the property.
            String moduleName = propName.substring(5).trim();

            // Next we will find the class name or filename of the invocation.
            String moduleClass = moduleConfig.getProperty(propName).trim();

            // There should not already be a module registered with this moduleName.
            // Let's check for that first.
            if (modules.containsKey(moduleName))
            {
                throw new ApplicationException("A module has already registered itself the specified name ("+moduleName+").  Check the configuration file.", componentErrorMessage);
            }

            // Now we will place a new ModuleWrapper object into the list of
            // available modules.
            ModuleWrapper mod = new ModuleWrapper();
            mod.setModuleName(moduleName);
            mod.setClassName(moduleClass);
            modules.put(moduleName, mod);
        }
        
        
        au.setStatusMessage("Loading modules into memory...\n");
        
        // Only the wrappers change in this loop; the map itself is not modified while being
        // iterated.
        Iterator<String> moduleNameIter = modules.keySet().iterator();
        while (moduleNameIter.hasNext())
        {
            // When shutdown has started, startup returns quietly without an exception, leaving the
            // remaining modules uninstantiated.
            if (shuttingDown) { return; }
            
            String moduleName = moduleNameIter.next();
            ModuleWrapper mod = modules.get(moduleName);
            
            assert (mod != null);

            String moduleClass = mod.getClassName();
            
            Module m = null;
            
            // A colon splits the value at its first occurrence into a jar file name, resolved
            // inside the external module folder, and a class name. "ext.jar:pkg.Mod" loads pkg.Mod
            // from modules/ext.jar.
            int classnameIndex = moduleClass.indexOf(":");
            String classname = "";
            if(classnameIndex == -1 ) {
                // Internal Module.  Module Class is the package the Module Manager will use to reflexively
                // create the module class.
                try
                {
                    // The class must be on the application class path, must implement Module and
                    // needs an accessible no-argument constructor.
                    m = (Module) Class.forName(moduleClass).newInstance();
                }
                catch (InstantiationException e)
                {
                    throw new ApplicationException("Unable to instantiate module class ("+moduleClass+") for module ("+moduleName+").", componentErrorMessage, e);
                }
                catch (IllegalAccessException e)
                {
                    throw new ApplicationException("Access exception when instantiating module class ("+moduleClass+") for module ("+moduleName+").", componentErrorMessage, e);
                }
                catch (ClassNotFoundException e)
                {
                    throw new ApplicationException("Could not find the class file  ("+moduleClass+") for module ("+moduleName+").  Make sure it is in the class path.", componentErrorMessage, e);
                }
                catch (ClassCastException e)
                {
                    throw new ApplicationException("Could not cast the class file  ("+moduleClass+") for module ("+moduleName+").", componentErrorMessage, e);
                }
            // If there is a ':' in the module class an external module is desired.
            } else {
               //External module load
               String extModuleFileName = moduleClass.substring(0,classnameIndex);
               String extModuleClassName = moduleClass.substring(classnameIndex+1);
               System.out.println("External Mod: file:"+extModuleFileName+", class:"+extModuleClassName);
               File jarFile = new File(externalModuleDir, extModuleFileName);
               System.out.println("Loading external module from: "+jarFile.getPath());
               Class classToLoad = null;
               
               try {
                   // Each external module entry gets its own loader instance.
                   JarClassLoader moduleClassLoader = new JarClassLoader(jarFile.getPath());
                   // The true argument asks the loader to link the class before it is returned.
                   classToLoad = moduleClassLoader.loadClass(extModuleClassName, true);
               } catch (UncheckedIOException e) {
                   throw new ApplicationException("Unable to read the jar file of an external module ("+jarFile.getPath()+").",componentErrorMessage, e);
               } catch (ClassNotFoundException e) {
                   throw new ApplicationException("Class not found exception when loading external module.  Make sure that the classname is correct.",componentErrorMessage, e);
               }
               try {m = (Module) classToLoad.newInstance();
               } catch (IllegalAccessException e) {
                   throw new ApplicationException("Illegal acces during load of external module.  This indicates a security problem.",componentErrorMessage, e);
               } catch (InstantiationException e) {
                   throw new ApplicationException("Problem instantiating the class for an external module",componentErrorMessage, e);
               }

            }
            // Every path above either assigns m or throws.
            assert m != null;
            
            // This is where we insert the module name into the module itself.
            m.setName(moduleName);
            // Attach the module to the wrapper.
            mod.setModule(m);
            
            String dependenciesString = "";
            // A null dependency list means the module has no dependencies.
            if (m.moduleDependencies() != null)
            {
                for (String depName : m.moduleDependencies())
                {
                    dependenciesString += depName + " ";
                }
            }
            au.getLogManager().info("Instantiated module: "+moduleName+", Dependencies: "+dependenciesString);
        }
        
        // Now that all of the modules are instantiated, initialize them all,
        // each one after the modules it depends on.
        
        // Create an array of the modules, sort it, and then initialize
        // one at a time in the order provided by the sort.
        ModuleWrapper[] modArray = modules.values().toArray(new ModuleWrapper[0]);
        // Arrays.sort needs ModuleWrapper to be Comparable. The order only picks which module
        // starts each recursive pass, because initializeModule always brings dependencies up
        // first.
        Arrays.sort(modArray);
        
        int progressMax = modArray.length;
        au.setStatusMessage("Initializing modules...\n");
        for (int i = 0; i < modArray.length; i++)
        {
            ModuleWrapper mod = modArray[i];
            assert mod != null;
            initializeModule(mod);
            // Progress is reported after each top-level module; the final update at completion
            // fills the bar.
            au.updateProgressBar(i, progressMax);
        }
        
        // The initialization stack is no longer needed.
        initStack.removeAllElements();
        // initStack is null from here on, so initializeModule may only run during startup.
        initStack = null;

        au.setStatusMessage("Module Startup Complete!\n");
        au.updateProgressBar(progressMax, progressMax);
        
        String pauseAfterInit = moduleConfig.getProperty("modulemanager.pauseafterinitialize");
        // Only the exact lower-case value "true" enables the pause; the same rule applies to the
        // other pause keys.
        if (pauseAfterInit != null && pauseAfterInit.equals("true"))
        {
            au.setStatusPauseAfterStartup(true);
        }

    }
    
    /**
     * This method must be called after the startup() method has completed.
     * It notifies all registered ApplicationGoListeners.
     * 
     * @throws ApplicationException
     */
    public void go() throws ApplicationException
    {
        // Allow the Application level processing of the go method.  This
        // will call listeners that are listening on an application level.
        processApplicationGo();
        
        String pauseAfterGo = moduleConfig.getProperty("modulemanager.pauseaftergo");
        if (pauseAfterGo != null && pauseAfterGo.equals("true"))
        {
            JOptionPane.showMessageDialog(
                    null,
                    "Pause after Go directive found.  Click Okay to continue.",
                    "Pausing",
                    JOptionPane.PLAIN_MESSAGE);
        }
        
    }
    
    /**
     * This method provides a way for the Modules to be shutdown cleanly.
     * 
     * @throws ApplicationException
     */
    public void shutdown() throws ApplicationException
    {
        // Set first so that running startup and go loops stop at their next check of the flag.
        shuttingDown = true;
        
        Application.getUtilities().setStatusMessage("Shutting down modules...\n");
        
        // HashMap order is arbitrary; destroyModule takes care of dependents regardless of which
        // module comes first.
        Iterator<ModuleWrapper> modIter = modules.values().iterator();
        while (modIter.hasNext())
        {
            ModuleWrapper mod = modIter.next();
            assert mod != null;
            destroyModule(mod);
        }
        
        String pauseAfterDestroy = moduleConfig.getProperty("modulemanager.pauseafterdestroy");
        if (pauseAfterDestroy != null && pauseAfterDestroy.equals("true"))
        {
            Application.getUtilities().setStatusPauseAfterShutdown(true);
        }
    }

    /**
     * Here is where we add all of the modules that are embedded directly
     * in the Java class as opposed to those that are external to the
     * JAR file.  This method does not actually instantiate anything -
     * it just creates instructions that will result in instantiation
     * later on.
     * 
     * To add a static module, add it in StaticModules.enumerateStaticModules.
     * 
     * The method should make calls like the following:
     * <pre>
     * ModuleWrapper mod = new ModuleWrapper();
     * mod.setModuleName(<<moduleName>>);
     * mod.setClassName(<<classname>>);
     * map.put(<<moduleName>>, mod);
     * </pre>
     */
    private void addStaticModules()
    {
        StaticModules.enumerateStaticModules(modules);
    }
    
    /**
     * Given the name of a loaded module, this method will return the
     * ModuleWrapper object that wraps that module.
     * 
     * @param name
     * @return the wrapper of the named module
     * @throws ApplicationException
     */
    private ModuleWrapper getModuleWrapper(String name) throws ApplicationException
    {
        ModuleWrapper entry = modules.get(name);
        if (entry == null)
        {
            throw new ApplicationException("Unable to find the specified module ("+name+")",componentErrorMessage);
        }
        return entry;
    }
    
    
    /**
     * Initializes the given module.  The modules it depends on are
     * initialized first, recursively.  A circular dependence between
     * modules is detected and reported as an exception.
     */
    private void initializeModule(ModuleWrapper wrapper)
        throws ApplicationException
    {
        if (shuttingDown) { return; }

        // Recursion detector.  Make sure that we do not have two or more modules
        // that are forming a dependency loop.
        recursionDepth++;
        initStack.push(wrapper.getModuleName());
        // A dependency chain without a loop can hold each module on the stack at most once, so a
        // depth above the module count proves some module repeats. With three modules where A
        // needs B, B needs C and C needs A, the fourth call makes depth 4 > 3 and the stack "A B C
        // A" is logged.
        if (recursionDepth > getModuleCount())
        {
            String modStack = "";
            for (String name : initStack)
            {
                modStack += name + " ";
            }
            Application.getUtilities().getLogManager().info("Circular dependence detected, Initialization stack is: "+modStack);
            throw new ApplicationException("Detected a circular dependence with the module loading system.  Two or more modules are forming a circular dependence loop.  You must break the loop.  Check the log file for details.  Detected with module: "+wrapper.getModuleName(),componentErrorMessage);
        }

        // The counters are pushed before this check, so a dependency shared by several modules is
        // visited again but initialized only once, and the counters are unwound here.
        if (wrapper.isInitialized())
        {
            // The module has already been initialized, e.g. as a
            // dependency of another module.
            recursionDepth--;
            initStack.pop();
            return;
        }

        Module mod = wrapper.getModule();
        if (mod == null)
        {
            throw new ApplicationException("Unable to retrieve the module instance from the module wrapper during initialization.  The module in question is: "+wrapper.getModuleName()+", the class is: "+wrapper.getClassName(), moduleConfigErrorMessage);
        }

        // Now let's check for modules that this modules depends on.  If there is
        // a dependency, get a copy of the associated module and call it's
        // initialize() method.  If that returns then continue.
        List<String> depStrings = mod.moduleDependencies();
        if (depStrings != null)
        {
            for (String depName : depStrings)
            {
                // Retrieve the module associated with the dependency string.
                ModuleWrapper depWrapper;
                try
                {
                    // The lookup failure is rethrown naming both the missing module and the module
                    // that needs it.
                    depWrapper = getModuleWrapper(depName);
                }
                catch(Exception e)
                {
                    throw new ApplicationException("Unable to find a module during module dependency check.  Make sure the module is included in the module configuration file.  The missing module is called: "+depName+".  The module that depends on it is called: "+wrapper.getModuleName(),componentErrorMessage, e);
                }
                // initialize the dependant module BEFORE initializing this module.
                initializeModule(depWrapper);

                if (shuttingDown) { return; }
            }
        }

        Application.getUtilities().setStatusMessage("  Initializing module "+wrapper.getModuleName()+" ...\n");
        Application.getUtilities().getLogManager().info("Initializing module: "+wrapper.getModuleName());

        // If we are here, then it is safe to attempt an initialization.
        wrapper.getModule().initialize(moduleConfig);
        // The module counts as initialized only after initialize returns; if it throws, the flag
        // stays false and the exception ends startup.
        wrapper.setInitialized(true);
        
        recursionDepth--;
        initStack.pop();
    }
    
    /**
     * This method will return the module referred to by the moduleName
     * parameter.
     * 
     * @param moduleName
     * @return the initialized module
     * @throws ApplicationException
     */
    public Module getModule(String moduleName)
        throws ApplicationException
    {
        ModuleWrapper mod = modules.get(moduleName);
        if (mod == null)
        {
            throw new ApplicationException("Unable to find the specified module ("+moduleName+").  Check that the module name is not miss spelled.", componentErrorMessage);
        }
        // A module that calls getModule during its own initialize for a module it did not list as
        // a dependency, and that is not yet up, ends up here.
        if (mod.isInitialized() == false)
        {
            throw new ApplicationException("A module or module service was requested before the module was initialized.  " +
                    "This indicates that a module depenency is not being reported by this module.  " +
                    "The requested module was: "+mod.getModuleName()+".  " +
                    "Examine the stack trace to determine the module " +
                    "that was making the request.", componentErrorMessage);
        }
        return mod.getModule();
    }
 
    /**
     * A live view of the map's keys; removing a name here removes the module.
     */
    public Set<String> getModuleList()
    {
        return modules.keySet();
    }
    
    /**
     * Causes the specified module to be interrupted and shutdown.
     * If other modules are dependent upon it, they are
     * terminated before this one is terminated.
     * 
     * @param mod
     * @throws ApplicationException
     */
    private void destroyModule(ModuleWrapper mod)
        throws ApplicationException
    {
        // Uninitialized wrappers are skipped, so a module reached both directly and as a dependent
        // is destroyed only once.
        if (mod.isInitialized() == false)
        {
            return;
        }

        // Retrieve the module name.  We will reference this a few times.
        String modName = mod.getModuleName();
        
        // Find the dependent modules that need shutting down.  These are
        // the modules that have a dependency on the soon to be terminated
        // module.
        Iterator<ModuleWrapper> modIter = modules.values().iterator();
        while (modIter.hasNext())
        {
            ModuleWrapper depWrp = modIter.next();
            assert depWrp != null;
            
            // There is not much point if insufficient criteria are met
            // to warrant secondary shutdowns.
            if (depWrp.isInitialized() == false ||
                depWrp == mod)
            {
                continue;
            }
            Module depMod = depWrp.getModule();
            assert depMod != null;
            // A null dependency list means this module depends on nothing.
            List<String> serviceList = depMod.moduleDependencies();
            if (serviceList != null && serviceList.contains(modName))
            {
                // Modules that list this one as a dependency are destroyed before it, the reverse
                // of the initialization order.
                destroyModule(depWrp);
            }
        }
        
        // The flag is cleared before destroy is called, so a module whose destroy fails still
        // counts as shut down. Failures are logged and not rethrown, so the remaining modules
        // still get destroyed.
        mod.setInitialized(false);
        
        Application.getUtilities().setStatusMessage("  Shutting down module "+mod.getModuleName()+" ...\n");
        
        // Shutdown the module.
        try {
            mod.getModule().destroy();
        } catch (ApplicationException e) {
        	Application.getUtilities().getLogManager().severe("An ApplicationExcetption occured in ModuleManager.destroyModule", e);
        } catch (Exception e) {
        	Application.getUtilities().getLogManager().severe("An Excetption occured in ModuleManager.destroyModule", e);
        }
        
        // The wrapper stays in the map; only the module instance is released.
        mod.setModule(null);

    }

    public void registerApplicationGoListener(ApplicationGoListener handler)
    {
        applicationGoListeners.add(handler);
    }
    
    /**
     * This method will process the application level go() method for
     * all applications.  It will call registered listeners asking if
     * they need to be invoked.
     */
    public void processApplicationGo()
            throws ApplicationException
    {
        ApplicationUtility au = Application.getUtilities();
        // Null only after a previous run has completed.
        if (applicationGoListeners == null)
        {
            throw new ApplicationException(
                    "Error 8: The processApplicationGo method was called a second time by someone.");
        }
        int pCounter = 0;
        int pMax = applicationGoListeners.size();
        au.changeProgressBarColor();
        Iterator appIter = applicationGoListeners.iterator();
        while (appIter.hasNext())
        {
            if (shuttingDown)
            {
                return;
            }
            ApplicationGoListener listener = (ApplicationGoListener) appIter
                    .next();
            listener.processGo();
            au.updateProgressBar(pCounter++, pMax);
        }
        // Every listener's processGo finishes before any listener's processGoVisual is called.
        Iterator secondappIter = applicationGoListeners.iterator();
        while (secondappIter.hasNext())
        {
            if (shuttingDown)
            {
                return;
            }
            ApplicationGoListener listener = (ApplicationGoListener) secondappIter
                    .next();
            listener.processGoVisual();
            au.updateProgressBar(pCounter++, pMax);
        }
        // Dropping the list makes any later call of this method fail with Error 8.
        applicationGoListeners = null;
    }
    
    /**
     * Simple method to get the directory where the external modules will reside.
     * It is a subfolder of the current working directory.
     * 
     * @return the external module directory
     */
    public File getExternalModuleDirectory()
    {
        File dir = Application.getUtilities().getCurrentWorkingDirectoryAsFile();

        return new File(dir, externalModuleSubFolder);
    }
    
    public File getModuleConfigFile()
    {
        File dir = Application.getUtilities().getCurrentWorkingDirectoryAsFile();

        return new File(dir, moduleConfigFileName);
    }

    /**
     * Returns the map of all known modules.  Any tampering with this
     * map could produce an unexpected result.
     * 
     * @return the module map
     */
    public Map<String, ModuleWrapper> getModuleMap()
    {
        // The live map is returned, not a copy.
        return modules;
    }

    private void injectExternalKeyValuePairs(Properties moduleConfig) throws ApplicationException {
      String commandLineParameters[] = Application.getInstance().getCommandLineArgs();

      for (String parameter : commandLineParameters) {
         //Every Command line paremeter to inject key/value pairs into the module config begin with "-m"
         if (parameter.startsWith("-m")) {
            //Key and Value are separated by "---"
            String[] keyVal = parameter.substring(2).split("---");
            if (keyVal.length != 2) {
               throw new ApplicationException("Error 9: Command line parameter to inject key/value pair into module configuration is not in the propper format: "+parameter);
            } else {
               moduleConfig.setProperty(keyVal[0], keyVal[1]);
            }
         } else if (parameter.startsWith("-d")) {
        	 JOptionPane.showMessageDialog(null, parameter.substring(2));
         } else if (parameter.startsWith("add")) {
        	
            // Part 0 is the "add" token itself; parts 1 to 9 fill the patient keys in fixed order.
            // split drops trailing empty parts, so "add;1;A;;" has only three parts.
            String[] keyVal = parameter.split(";");
            
            // Set even when too few parts were given and the dialog below is shown.
            moduleConfig.setProperty("pmAddPatient", "true");
            
            
			if (keyVal.length < 3) {
				JOptionPane
						.showMessageDialog(null,
								"To few command line arguments were passed.",
								"Command Line Error", JOptionPane.INFORMATION_MESSAGE);

			} else {

				// For now we will not check individual keys and values, either
				// right or wrong, this will allow for changes and blank
				// values. Could be an issue if the indexes change in the order
				// we expect or something gets left out.
				
				try {
			
					// With fewer than ten parts, the keys up to the last part present are set and
					// the index exception skips the rest. "add;ID;FIRST" sets only pmPatientID and
					// pmPatientFirstName.
					moduleConfig.setProperty("pmPatientID", keyVal[1]);
					moduleConfig.setProperty("pmPatientFirstName", keyVal[2]);
					moduleConfig.setProperty("pmPatientLastName", keyVal[3]);
					moduleConfig.setProperty("pmPatientDOB", keyVal[4]);
					moduleConfig.setProperty("pmPatientGender", keyVal[5]);
					moduleConfig.setProperty("pmPatientAddress", keyVal[6]);
					moduleConfig.setProperty("pmPatientCity", keyVal[7]);
					moduleConfig.setProperty("pmPatientState", keyVal[8]);
					moduleConfig.setProperty("pmPatientZip", keyVal[9]);
					
				}	catch(IndexOutOfBoundsException e) {
					//Some parameters were left blank.
				}
       
            }
         } else if (parameter.startsWith("PATDATIMPORT")) {
            // The value comes from the second command-line argument, not from this parameter. The
            // return stops processing of all later parameters; without a second argument the loop
            // continues.
            if (commandLineParameters.length > 1 && commandLineParameters[1] != null) {
               moduleConfig.setProperty("addPatient", commandLineParameters[1]);
               return;
            }
         } else if (parameter.startsWith("MMOINFEXPORT")) {
            if (commandLineParameters.length > 1 && commandLineParameters[1] != null) {
               moduleConfig.setProperty("exportImageInfo", commandLineParameters[1]);
               return;
            }
         } else if (parameter.startsWith("MMOEXPORT")) {
            if (commandLineParameters.length > 1 && commandLineParameters[1] != null) {
               moduleConfig.setProperty("exportImageFiles", commandLineParameters[1]);
               return;
            }
         } else if (parameter.startsWith("MMOVIEW")) {
            if (commandLineParameters.length > 1 && commandLineParameters[1] != null) {
               moduleConfig.setProperty("viewImage", commandLineParameters[1]);
               return;
            }
         } 
      }
   }
}
