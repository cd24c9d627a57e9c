package com.renreria.lisa.modules.gui;

import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.modules.gui.windowview.WindowViewService;

public interface GuiService          
{
    ViewManager getMainViewManager() throws ApplicationException;
    MenuService getMenuManager() throws ApplicationException;
    WindowViewService getWindowViewManager() throws ApplicationException;
    /**
     * Only a change of state has any effect, so several true calls are all cleared by one false
     * call.
     */
    void setGuiWait(boolean waitMode);
    boolean isGuiWait();
    
    // note that any call to setGuiWaitProgress or setGuiWaitText turns on the "wait" state if it is not already on
    void setGuiWaitProgress(int num, int numTotal);
    void setGuiWaitText(String msg);
    String getGuiWaitText();
}
