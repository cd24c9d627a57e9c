package com.renreria.lisa.modules.gui;

import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.modules.gui.menu.MenuHelper;

public interface MenuService {
    public abstract void registerMenuHelper(MenuHelper menuHelper) throws ApplicationException;
    /**
     * The helper to remove is identified by passing the helper object itself.
     */
    public abstract void removeMenuHelperAt(MenuHelper menuHelper) throws ApplicationException;
    
    // check whether a menu helper with the given id is registered
    public abstract boolean hasMenuHelper(String id);
    
    
}
