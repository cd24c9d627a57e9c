package com.renreria.lisa.modules.drivers;

import com.renreria.lisa.core.ApplicationException;

import java.util.EventListener;

/**
 * DeviceDriverListener - This interface catches and routes events from the 
 * device driver itself. <br><br>
 * 
 * You must register and remove your listener in your enclosing class.<br><br>
 *
 * Title: DeviceDriverListener <br>
 * 
 */
public interface DeviceDriverListener extends EventListener {
        
    /**
     * deviceError - indicates that an error condition has been detected on the device
     * 
     * @param deviceDriver the device driver
     * @param hardwareHandle the device hardware handle
     * @param message error message
     */
    public void deviceError(DeviceDriver deviceDriver, DeviceHardwareHandle hardwareHandle, String message) throws ApplicationException;
    
    /**
     * deviceReady - indicates that the device is now ready
     * 
     * @param deviceDriver the device driver
     * @param hardwareHandle the device hardware handle
     */
    public void deviceReady(DeviceDriver deviceDriver, DeviceHardwareHandle hardwareHandle) throws ApplicationException;
    
    /**
     * deviceNotReady - indicates that the device is not ready to operate.
     * 
     * @param deviceDriver the device driver
     * @param hardwareHandle the device hardware handle
     */     
    public void deviceNotReady(DeviceDriver deviceDriver, DeviceHardwareHandle hardwareHandle) throws ApplicationException;
    
    /**
     * deviceCaptureWillStart - indicates there will be a capture in the near future
     * 
     * @param deviceDriver the device driver
     * @param hardwareHandle the device hardware handle
     */
    public void deviceCaptureWillStart(DeviceDriver deviceDriver, DeviceHardwareHandle hardwareHandle) throws ApplicationException;
        
    /**
     * deviceCaptureStarted - Indicates that a capture on a device has started.
     * 
     * @param deviceDriver the device driver
     * @param hardwareHandle the device hardware handle
     */     
    public void deviceCaptureStarted(DeviceDriver deviceDriver, DeviceHardwareHandle hardwareHandle) throws ApplicationException;
        
    /**
     * deviceCaptureFrame - Indicates that a frame was taken.
     *
     * @param deviceDriver the device driver
     * @param hardwareHandle the device hardware handle
     * @param num the frame number
     */
    public void deviceCaptureFrame(DeviceDriver deviceDriver, DeviceHardwareHandle hardwareHandle, int num) throws ApplicationException;
        
    /**
     * deviceCaptureComplete - Indicates that a capture has successfully
     * completed.
     * 
     * @param deviceDriver the DeviceDriver that is sending the event.
     * @param hardwareHandle the device hardware handle
     */
    public void deviceCaptureComplete(DeviceDriver deviceDriver, DeviceHardwareHandle hardwareHandle) throws ApplicationException;
        
    /**
     * deviceCaptureAborted - Indicates that a capture has been aborted before it
     * successfully has completed.
     * 
     * @param deviceDriver the device driver
     * @param hardwareHandle the device hardware handle 
     */
    public void deviceCaptureAborted(DeviceDriver deviceDriver, DeviceHardwareHandle hardwareHandle) throws ApplicationException;
    
    /**
     * newDeviceSelected - notifies that a new device has been selected
     * 
     * @param deviceDriver the device driver
     * @param hardwareHandle the device hardware handle 
     */
    public void newDeviceSelected(DeviceDriver deviceDriver, DeviceHardwareHandle hardwareHandle) throws ApplicationException;
    
    /**
     * deviceDeselected - notifies that a device is no longer selected to work with
     * 
     * @param deviceDriver the device driver
     * @param hardwareHandle the device hardware handle 
     */
    public void deviceDeselected(DeviceDriver deviceDriver, DeviceHardwareHandle hardwareHandle) throws ApplicationException;
    
}
