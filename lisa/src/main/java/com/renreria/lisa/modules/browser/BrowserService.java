package com.renreria.lisa.modules.browser;

import com.renreria.lisa.core.ApplicationException;

/**
 * Service for launching a system default web browser
 *
 */

 //------------------------------------------
 // Service
 //------------------------------------------
 public interface BrowserService {
     /**
      * Method to try to launch a URL in a system browser.
      *
      * @param urlString the url to launch
      * @return whether the launch could be started
      */
     public boolean showUrl(final String urlString) throws ApplicationException;
 }
