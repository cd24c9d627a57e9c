package com.renreria.lisa.modules.drivers;

import com.renreria.lisa.core.Application;
import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.core.modulemanager.Module;
import com.renreria.lisa.modules.debugger.DebuggerService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Keeps drivers under their getName() value and tracks at most one selected driver and handle
 * pair. Listeners are held here as well, so drivers registered later still receive them.
 */
public class DriverManagerModule extends Module implements DriverService {
    
    /**
     * bug is the logging object that is used for reporting internal status,
     * errors and data messages helpful to developers.
     */
    DebuggerService bug;   
    
    /**
     * drivers is a map of all the available (or installed) device drivers.
     */
    private Map<String, DeviceDriver> drivers = new HashMap<String, DeviceDriver>();
    
    /**
     * currentlySelectedDeviceDriver is the handle to a single device driver 
     * which has been selected to work with. If null, indicates no driver is selected.
     */
    private DeviceDriver currentlySelectedDeviceDriver = null;
    /**
     * Always changed together with currentlySelectedDeviceDriver; it is null whenever no driver is
     * selected.
     */
    private DeviceHardwareHandle currentlySelectedHandle = null;
    
    /**
     * Created on the first listener registration; while null, no listener has ever been
     * registered.
     */
    private transient ArrayList<DeviceDriverListener> deviceDriverListenerList; //list of device driver listeners
    
    @Override
    public List<String> moduleDependencies() {
        // initialize looks up the debugger module, so that module is listed here as a dependency.
        return Arrays.asList(new String[]{"debugger"});
    }
    
    /**
     * initialize - initializes the DriverManagerModule
     * 
     * @param properties
     */
    @Override
    public void initialize(Properties properties) throws ApplicationException {

        // registerDriver and clearCurrentHardware log through bug, so they need initialize to have
        // run first.
        bug = (DebuggerService)Application.getUtilities().getModuleManager().getModule("debugger");
    }
    
    /**
     * destroy - clean up the driver manager module
     * @throws com.renreria.lisa.core.ApplicationException
     */
    @Override
    public void destroy() throws ApplicationException {
        
    }

    /**
     * registerDriver
     *
     * @param driver
     */
    @Override
    public synchronized void registerDriver(DeviceDriver driver) throws ApplicationException {
        
        if (driver == null) { 
            throw new ApplicationException("Error 81: Can not register a null device driver."); 
        }
        
        // The name is read once here; a driver whose getName() changes later stays stored under
        // this key.
        String name = driver.getName();
        
        // A duplicate name is rejected and the existing driver is kept, not replaced.
        if (this.drivers.containsKey(name)) {
            throw new ApplicationException("Error 82: A driver with the same symbolic name has already been registered.  Name: " + name);
        }
        
        this.drivers.put(name, driver);
        bug.logMessage(this, "Registered a new driver: " + name);
        
        // hand the already registered listeners to the new driver
        if (deviceDriverListenerList != null) {
            for (DeviceDriverListener listener: deviceDriverListenerList) {
                driver.registerDeviceDriverListener(listener);
            }
        }
    }
    
    /**
     * getRegisteredDriverNames - returns a complete list of registered driver
     * names.
     * 
     * @return a list of names of available driver names
     */
    @Override
    public Set<String> getRegisteredDriverNames() {
        // Returns the map's live key set, so it reflects drivers registered after this call.
        return drivers.keySet();
    }
    
    /**
     * getDriverByName - retrieves a specifically named driver
     *
     * @param name
     * @return the device
     * @throws com.renreria.lisa.core.ApplicationException
     */
    @Override
    public DeviceDriver getDriverByName(String name) throws ApplicationException {
        
        DeviceDriver driver = this.drivers.get(name);
        if (driver == null) { throw new ApplicationException("Error 83: The requested device driver is not installed: " + name); }
        
        return driver;
    }
    
    @Override
    public boolean isDriverInstalled(String name) {
        
        return this.drivers.containsKey(name);
        
    }

    /**
     * setCurrentHardware - sets the "current" device driver and hardware handle.
     * Throws an exception and does not update the current selection if the
     * driver has not been registered or does not support the hardware handle.
     * 
     * @param driver
     * @param hardwareHandle
     * @throws com.renreria.lisa.core.ApplicationException
     */
    @Override
    public void setCurrentHardware(DeviceDriver driver, DeviceHardwareHandle hardwareHandle) throws ApplicationException {
        
        // containsValue compares each stored driver with equals, one by one.
        if (drivers.containsValue(driver) == false) { throw new ApplicationException("Error 84: Specified driver has not been registered."); }
        if (driver.getHardwareHandles().contains(hardwareHandle) == false) {
            throw new ApplicationException("Error 85: Specified driver does not support the specified hardware handle.");
        }
        
        // Both checks run before any state changes, so a rejected call keeps the old selection.
        // Selecting the current pair again still deselects it and then selects it again.
        if (this.currentlySelectedDeviceDriver != null) {
        	this.currentlySelectedDeviceDriver.deselectDevice(this.currentlySelectedHandle);
        }
        
        // The new pair is recorded before selectDevice runs; if selectDevice throws, the pair
        // stays recorded as current.
        this.currentlySelectedDeviceDriver = driver;
        this.currentlySelectedHandle = hardwareHandle;
        driver.selectDevice(hardwareHandle);
    }
    
    /**
     * clearCurrentHardware - clears the current device driver and hardware handle;
     * if none is selected, this method simply ignores the command.
     */
    @Override
    public void clearCurrentHardware() throws ApplicationException {
        
        if (this.currentlySelectedDeviceDriver != null) {
        	this.currentlySelectedDeviceDriver.deselectDevice(this.currentlySelectedHandle);
        	bug.logMessage(this,"De-selecting the current device" + this.currentlySelectedDeviceDriver.getName());
        }
        
        // Reached even when nothing is selected, so a repeated call does nothing more.
        this.currentlySelectedDeviceDriver = null;
        this.currentlySelectedHandle = null;
    }
    
    /**
     * getCurrentDeviceDriver - get the device driver that has been specified as the current one.
     * 
     * @return the current driver, or null if there isn't one is selected.
     */
    @Override
    public DeviceDriver getCurrentDeviceDriver() {
        return currentlySelectedDeviceDriver;
    }
    
    @Override
    public DeviceHardwareHandle getCurrentHardware() {
    	return currentlySelectedHandle;
    }
        
        /**
     * registerDeviceDriverListener - an object might want to know about 
     * events generated by the device driver.  Rather than establish a listener
     * for every installed device driver, the DeviceDriverManager
     * acts as a single location to register your listener.  The listener is
     * registered with every installed driver and with drivers registered later.
     * 
     * Your object must unregister with removeDeviceDriverListener.
     *
     * @param listener the object that will listen for events.
     */
    @Override
    public synchronized void registerDeviceDriverListener(DeviceDriverListener listener) {
        // Created lazily under the method lock; registration and removal are both synchronized on
        // this module.
        if (deviceDriverListenerList == null) {
            deviceDriverListenerList = new ArrayList<DeviceDriverListener>();
        }
        // Duplicates are not filtered; a listener added twice is stored twice and handed to every
        // driver twice.
        deviceDriverListenerList.add(listener);
        
        for (DeviceDriver driver: this.drivers.values()) {
            driver.registerDeviceDriverListener(listener);
        }
        
    }

    /**
     * removeDeviceDriverListener - removes a device driver listener
     *
     * @param listener the object that will listen for events.
     */
    @Override
    public synchronized void removeDeviceDriverListener(DeviceDriverListener listener) {
        if (deviceDriverListenerList != null) {
            // ArrayList.remove drops only the first equal entry.
            deviceDriverListenerList.remove(listener);
            // Every registered driver is told to remove the listener, including drivers that
            // received it through registerDriver.
            for (DeviceDriver driver: this.drivers.values()) {
                 driver.removeDeviceDriverListener(listener);
            }
        }
    }
    
}
