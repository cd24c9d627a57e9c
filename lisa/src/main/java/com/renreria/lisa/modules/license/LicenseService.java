/*
 * Declares the license queries: three mode checks (thirty-day trial, full version, sales) and the
 * challenge and activation code calculations, which can throw ApplicationException.
 */
package com.renreria.lisa.modules.license;

import com.renreria.lisa.core.ApplicationException;

/**
 * LicenseService QA for this module
 */
public interface LicenseService {
   
	public boolean isThirtyTrialMode();
    
    public boolean isFullVersionMode();
    
    public boolean isSalesMode();
    
    public double calculateChallengeCode() throws ApplicationException;
    public String calculateActivationCode() throws ApplicationException;
    
}
