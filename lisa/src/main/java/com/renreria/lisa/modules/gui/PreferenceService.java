/*
 * Declares how callers create preference sets, register and remove preference listeners, and
 * obtain an Invoker and a JFrame. All the work is left to whatever implements this interface.
 */
package com.renreria.lisa.modules.gui;

import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.modules.gui.preferences.PreferenceListener;
import com.renreria.lisa.modules.gui.preferences.PreferenceSet;
import com.renreria.lisa.modules.invoker.Invoker;

import javax.swing.JFrame;

public interface PreferenceService {

    
    PreferenceSet createPreferenceSet() throws ApplicationException;
    void registerPreferenceListener(PreferenceListener listener);
    void removePreferenceListener(PreferenceListener listener);
    Invoker getInvoker();
    JFrame getJFrame();
}
