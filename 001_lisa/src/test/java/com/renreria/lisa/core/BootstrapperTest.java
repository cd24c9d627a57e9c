package com.renreria.lisa.core;

import static org.junit.Assert.*;

import javax.swing.JOptionPane;

import org.junit.Test;

import com.renreria.lisa.LisaTestSupport;
import com.renreria.lisa.modules.user.UserService;

public class BootstrapperTest {
    /** Drivers and the demo data install getInstance(); it must be the handler that has the exception manager. */
    @Test
    public void handlerOthersInstallHasTheExceptionManager() throws Exception {
        LisaTestSupport.writeModulesTxt(LisaTestSupport.modulesTxt());
        Bootstrapper.main(new String[0]);
        LisaTestSupport.answerOptionPane(JOptionPane.NO_OPTION, 30);
        UserService users = LisaTestSupport.module("user");
        for (int i = 0; i < 600 && !users.isUserLoggedIn(); i++) Thread.sleep(50);
        LisaTestSupport.onEdt(() -> { });
        try {
            assertSame(ApplicationDefaultExceptionHandler.getInstance(), Thread.getDefaultUncaughtExceptionHandler());
            assertSame(Application.getInstance().getExceptionManager(),
                    ApplicationDefaultExceptionHandler.getInstance().getExceptionManager());
        } finally {
            Application.getInstance().shutdown();
        }
    }
}
