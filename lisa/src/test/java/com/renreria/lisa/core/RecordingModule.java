package com.renreria.lisa.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import com.renreria.lisa.core.modulemanager.ApplicationGoListener;
import com.renreria.lisa.core.modulemanager.Module;

/**
 * A test module: its dependencies come from modules.txt key "<name>.deps", and it records the
 * order of initialize and go calls.
 */
public class RecordingModule extends Module implements ApplicationGoListener {
    /**
     * Static, so every instance writes to one list; nothing here clears it.
     */
    public static final List<String> events = new ArrayList<String>();
    private List<String> deps;
    public String configValue;

    @Override
    public List<String> moduleDependencies() {
        // A list is cached once found; an empty or absent property leaves deps null, so the
        // property is read again on the next call.
        if (deps == null) {
            String d = System.getProperty("test.deps." + getName(), "");
            // For example "a,b" gives [a, b].
            deps = d.isEmpty() ? null : Arrays.asList(d.split(","));
        }
        return deps;
    }

    @Override
    public void initialize(Properties moduleConfig) throws ApplicationException {
        configValue = moduleConfig.getProperty("test.value");
        events.add("init " + getName());
        Application.getUtilities().getModuleManager().registerApplicationGoListener(this);
    }

    @Override
    public void destroy() throws ApplicationException {
        events.add("destroy " + getName());
    }

    public void processGo() {
        events.add("go " + getName());
    }

    public void processGoVisual() {
        events.add("visual " + getName());
    }
}
