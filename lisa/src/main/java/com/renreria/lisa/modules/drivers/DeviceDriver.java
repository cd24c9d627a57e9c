package com.renreria.lisa.modules.drivers;

import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.modules.image.MediaItem;

import java.util.List;

import javax.swing.JPanel;
import javax.swing.JTextArea;

/**
 *
 * <p>Title: DeviceDriver.java</p>
 *
 * <p>Description:
 * 
 * DeviceDriver - This interface encapsulates the commands that *must* be available
 * on any device supported by LISA. Valid instances implementing this interface are
 * registered with the driver manager module.
 * 
 */
public interface DeviceDriver {

	/**
	 * registerDeviceDriverListener - allows the caller to be notified of device driver events. <br>
	 * <br>Caller must unregister with the removeDeviceDriverListener() method.
	 * 
	 * @param deviceDriverListener the listener object to add.
	 */
	void registerDeviceDriverListener(DeviceDriverListener deviceDriverListener);
	
	/**
	 * removeDeviceDriverListener - unregisters a given deviceDriverListener
	 * @param deviceDriverListener the object to remove
	 */
	void removeDeviceDriverListener(DeviceDriverListener deviceDriverListener);
	
    /**
     * Gets all the hardwareHandels that are present:
     * @return a list containing all of the available hardwareHandels
     */
    List<DeviceHardwareHandle> getHardwareHandles(); 

    /**
     * getJPanel - this panel is the main (default) GUI view for the driver
     * supported device.
     * 
     * @return the GUI panel
     */
    JPanel getJPanel(DeviceHardwareHandle hardwareHandle) throws ApplicationException;

    /**
     * getAuxilaryPanel - returns the default GUI panel used to control
     * support features for this device.
     * 
     * @return the auxiliary GUI panel or null if there isn't one.
     */
    JPanel getAuxilaryPanel(DeviceHardwareHandle hardwareHandle) throws ApplicationException;

    /**
     * getLocalizedLabel - returns a string representing the localized name of a
     * given device.
     * 
     * @return a localized name.
     */
    String getLocalizedLabel();

    /**
     * getName - returns the non-localized name of device
     * 
     * @return the non-localized name of device.
     */
    String getName();

    /**
     * getDeviceAboutInfo - a text style report that describes the "state" of
     * the device
     * 
     * @return a text diagnostic report describing the device
     * 
     * Prefer getDeviceAboutInfo(DeviceHardwareHandle hardwareHandle, JTextArea text).
     */
    String getDeviceAboutInfo(DeviceHardwareHandle hardwareHandle) throws ApplicationException;
    
    /**
     * getDeviceAboutInfo - place some text describing the state of the device driver 
     * on this JTextArea.  This should be used in place of the
     * getDeviceAboutInfo method with one argument.
     *
     * @param text the text area that receives the status of a device.
     */    
    public String getDeviceAboutInfo(DeviceHardwareHandle hardwareHandle, JTextArea text) throws ApplicationException;    


    /**
     * isReady - determines if the device is ready for operation.
     * 
     * @return true if the device is ready, or false if it is not ready for operation.
     */
    boolean isReady(DeviceHardwareHandle hardwareHandle) throws ApplicationException;

    /**
     * getMode - retrieves the device's current operating mode
     * 
     * @return object representing the device's current operating mode
     */
    DeviceMode getMode(DeviceHardwareHandle hardwareHandle) throws ApplicationException;

    /**
     * setMode - sets the device's operating mode to specified value
     * 
     * @param mode an object representing the mode we are going to set.
     */
    void setMode(DeviceHardwareHandle hardwareHandle, DeviceMode mode) throws ApplicationException;

    /**
     * captureMedia - captures an image from the device
     */
    void captureMedia(DeviceHardwareHandle hardwareHandle) throws ApplicationException;

    /**
     * captureStop - interrupts and stops the capture process after at least one
     * image has been taken.
     */
    void captureStop(DeviceHardwareHandle hardwareHandle) throws ApplicationException;

    /**
     * captureAbort - interrupts and stops the capture process without regard to
     * completion of last or any taken images.
     */
    void captureAbort(DeviceHardwareHandle hardwareHandle) throws ApplicationException;

    /**
     * getMediaItem - retrieves a list of images that have been captured but haven't
     * been retrieved yet.  Each time this method is called, the number of images in the
     * list may decline, until empty.
     * 
     * @return a list of images available for retrieval.
     */
    List<MediaItem> getMediaItem(DeviceHardwareHandle hardwareHandle) throws ApplicationException;


    /**
     * Counterpart of sleepDevice; both act only on the device behind the given handle, not on
     * every handle of this driver.
     */
    void wakeupDevice(DeviceHardwareHandle hardwareHandle) throws ApplicationException;

    /**
     * Counterpart of wakeupDevice; the driver manager never calls either one, so callers decide
     * when a device sleeps or wakes.
     */
    void sleepDevice(DeviceHardwareHandle hardwareHandle) throws ApplicationException;

    /**
     * DriverManagerModule.setCurrentHardware calls this last, after deselecting the previous pair
     * and recording this driver and handle as current. The handle is always one found in
     * getHardwareHandles(), since the manager rejects any other.
     */
    void selectDevice(DeviceHardwareHandle hardwareHandle) throws ApplicationException;

    /**
     * The driver manager calls this with the handle that was current, both when a different handle
     * is selected and when the selection is cleared.
     */
    void deselectDevice(DeviceHardwareHandle hardwareHandle) throws ApplicationException;

    /**
     * getDeviceConfig
     * 
     * @return the DeviceData containing information about how to configure the device
     * 
     * TODO: we need more info here about using this and how it ties into configuring the device.
     */
    DeviceData getDeviceConfig(DeviceHardwareHandle hardwareHandle) throws ApplicationException;
    
    /**
     * setDeviceConfig
     * 
     * @param deviceData - a DeviceData object holding settings for this device.
     * 
     * TODO: we need more info here
     */
    void setDeviceConfig(DeviceHardwareHandle hardwareHandle, DeviceData deviceData) throws ApplicationException;
    
    /**
     * getPreProcessConfig
     * 
     * TODO: this method needs to be fully implemented.
     */
    DeviceData getPreProcessConfig(DeviceHardwareHandle hardwareHandle) throws ApplicationException;
    
    /**
     *
     * @param deviceData
     */
    void setPreProcessConfig(DeviceHardwareHandle hardwareHandle, DeviceData deviceData) throws ApplicationException;
    
    /**
     * Settings for the process stage, between getPreProcessConfig and getPostProcessConfig. They
     * come back as DeviceData, so they can travel as bytes through toBytes and fromBytes.
     */
    DeviceData getProcessConfig(DeviceHardwareHandle hardwareHandle) throws ApplicationException;
    
    /**
     * Takes the same DeviceData form that getProcessConfig returns, for the device behind the
     * given handle.
     */
    void setProcessConfig(DeviceHardwareHandle hardwareHandle, DeviceData deviceData) throws ApplicationException;
    
    /**
     * Settings for the last stage, after getProcessConfig, returned as DeviceData in the same way
     * as the other stages.
     */
    DeviceData getPostProcessConfig(DeviceHardwareHandle hardwareHandle) throws ApplicationException;
    
    /**
     * Pairs with getPostProcessConfig; each stage has its own getter and setter pair, so setting
     * one stage leaves the others as they are.
     */
    void setPostProcessConfig(DeviceHardwareHandle hardwareHandle, DeviceData deviceData) throws ApplicationException;
    
}
