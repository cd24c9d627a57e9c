/*
 * Declares one call for passing a message to the about module.
 */
package com.renreria.lisa.modules.about;

public interface AboutService {
    public void AddMessageToAbout(String messageToAdd);
}
