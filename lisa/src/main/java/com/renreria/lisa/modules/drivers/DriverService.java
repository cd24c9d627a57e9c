package com.renreria.lisa.modules.drivers;

import com.renreria.lisa.core.ApplicationException;

import java.util.Set;

/**
 * The DriverService is responsible for managing DeviceDrivers for all devices.
 * 
 * DriverManager is also responsible for determining which device driver is currently in focus or
 * the one that is selected for use in the active session.
 *
 * <p>Title: DriverManager</p>
 * <p>Description: Manages the installed drivers in the LISA system.</p>
 * 
 */
public interface DriverService {

    /**
     * registerDriver - registers a driver with the driver manager.
     * 
     * <br><br>At a minimum, a driver must supply an implementation the
     * DeviceDriver interface.
     *
     * @param driver DeviceDriver implementation
     * @throws com.renreria.lisa.core.ApplicationException if the driver is null or
     * a driver with the same name has already been registered
     */
    public void registerDriver(DeviceDriver driver) throws ApplicationException;

    /**
     * getRegisteredDriverNames - returns a complete list of registered driver
     * names.
     * 
     * @return a list of names of available driver names
     */
    public Set<String> getRegisteredDriverNames();

    /**
     * getDriverByName - retrieves a specifically named driver
     * @param name name of driver
     * @returns the device
     * @throws com.renreria.lisa.core.ApplicationException if the name has not been registered
     */
    public DeviceDriver getDriverByName(String name) throws ApplicationException;
    

    /**
     * isDriverInstalled - determines if a device has been successfully registered
     * with the driver manager.
     * 
     * @param name is the symbolic name of the device
     * @return true if the name has been registered and installed.
     */
    public boolean isDriverInstalled(String name);

 
    /**
     * setCurrentHardware - sets the "current" device driver and hardware handle.
     * Throws an exception and does not update the current selection if the
     * driver has not been registered or does not support the hardware handle.
     * 
     * @param driver
     * @param hardwareHandle
     * @throws com.renreria.lisa.core.ApplicationException
     */
    public void setCurrentHardware(DeviceDriver driver, DeviceHardwareHandle hardwareHandle) throws ApplicationException;
    
    
    /**
     * clearCurrentHardware - clears the current device driver and hardware handle;
     * if none is selected, this method simply ignores the command.
     */
    public void clearCurrentHardware() throws ApplicationException;
    
    /**
     * getCurrentDeviceDriver - get the device driver that has been specified as the current one.
     * 
     * @return the current driver, or null if there isn't one is selected.
     */
    public DeviceDriver getCurrentDeviceDriver();
    
    /**
     * getCurrentHardware - returns the hardware handle selected together with
     * getCurrentDeviceDriver(), or null when no driver is selected. setCurrentHardware sets both
     * and clearCurrentHardware clears both. A non-null handle was therefore one of the current
     * driver's getHardwareHandles() entries at the time it was selected.
     */
    public DeviceHardwareHandle getCurrentHardware();
    
    /**
     * registerDeviceDriverListener - adds a listener to the device drivers
     * that interfaces to capture related events
     * 
     * @param listener the listener object
     */
    public void registerDeviceDriverListener(DeviceDriverListener listener);
    
    /**
     * removeDeviceDriverListener - removes a listener from the device drivers
     * @param deviceDriverListener the listener object
     * @see #registerDeviceDriverListener(DeviceDriverListener)
     */
    public void removeDeviceDriverListener(DeviceDriverListener deviceDriverListener);
    
    
    /**
     * TODO:  need to add in functionality to support cameras which have remote trigger capability.
     * 
     * So the camera will signal the camera to start taking a series of images in a burst or series 
     * or other.  We have to be able to tell the camera to sit and wait for a fire button and then
     * take the images specified here.
     * 
     */
    
}
