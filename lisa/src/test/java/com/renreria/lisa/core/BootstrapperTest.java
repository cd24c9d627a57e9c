package com.renreria.lisa.core;

import static org.junit.Assert.*;

import org.junit.Test;

import com.renreria.lisa.LisaTestSupport;

public class BootstrapperTest {
    /** Drivers and the demo data install getInstance(); it must be the handler that has the exception manager. */
    @Test
    public void handlerOthersInstallHasTheExceptionManager() throws Exception {
        LisaTestSupport.startProgram(); // through Bootstrapper.main
        try {
            assertSame(ApplicationDefaultExceptionHandler.getInstance(), Thread.getDefaultUncaughtExceptionHandler());
            assertSame(Application.getInstance().getExceptionManager(),
                    ApplicationDefaultExceptionHandler.getInstance().getExceptionManager());
        } finally {
            Application.getInstance().shutdown();
        }
    }
}
