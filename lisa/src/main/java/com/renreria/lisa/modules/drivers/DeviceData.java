package com.renreria.lisa.modules.drivers;

import com.renreria.lisa.core.ApplicationException;

/**
 * DeviceData is an interface used as a data "interchange" format.
 */
public interface DeviceData {
    
    /**
     * fromBytes - constructs an object from an array of bytes
     * 
     * @param bytes
     * @throws com.renreria.lisa.core.ApplicationException
     */
    public void fromBytes(byte[] bytes) throws ApplicationException;
    
    /**
     * toBytes - create a byte stream from this object
     *
     * @return the bytes representing this object
     * @throws com.renreria.lisa.core.ApplicationException
     */    
    public byte[] toBytes() throws ApplicationException;

}
