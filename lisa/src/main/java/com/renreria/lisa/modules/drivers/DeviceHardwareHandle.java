package com.renreria.lisa.modules.drivers;

/**
 * Stands for one device that a driver can address. The driver manager checks handles with
 * List.contains, so equals decides whether a handle counts as supported.
 */
public abstract class DeviceHardwareHandle {
	
	
	public abstract boolean isInstalled();
	
	/**
	 * getLocalizedLabel - return a localized label for this handle.
	 *
	 * @return localized label of a handle.
	 */	
	public abstract String getLocalizedLabel(); 	
	
	/**
	 * getName - return a unique name for this particular handle.
	 *
	 * @return unique name of this instance.
	 */	
	public abstract String getName(); 
                        
        /**
         * usesExternalTrigger - Indicate if the hardware handle is using an external
         * trigger.
         *
         * @return true if this hardware is currently using external triggering.
         */
        public abstract boolean usesExternalTrigger();
        
        
}
