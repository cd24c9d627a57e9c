package com.renreria.lisa.modules.drivers;

/**
 * This class should be deprecated.  The capabilities that this class stores are
 * not needed and are device specific.
 */
@Deprecated
public class DeviceCapabilities {
    
}
