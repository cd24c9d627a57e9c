package com.renreria.lisa.core;

import java.util.List;
import java.util.Properties;

import com.renreria.lisa.core.modulemanager.Module;

/** A test module that ModuleManagerTest packs into modules/plugin.jar. */
public class JarModule extends Module {
    public List<String> moduleDependencies() {
        return null;
    }

    public void initialize(Properties moduleConfig) {
    }

    public void destroy() {
    }
}
