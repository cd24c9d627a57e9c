/*
 * Checks module startup end to end. A program started with three recording modules and a jar
 * plugin must initialize dependencies first, let a command-line value override modules.txt, and
 * load the plugin through the jar class loader. Separate ModuleManager startups over rewritten
 * modules.txt files must then reject a cycle, an absent dependency and an unreadable jar.
 */
package com.renreria.lisa.core;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.Test;

import com.renreria.lisa.LisaTestSupport;
import com.renreria.lisa.core.modulemanager.JarClassLoader;
import com.renreria.lisa.core.modulemanager.ModuleManager;

public class ModuleManagerTest {

    private static final String MOD = RecordingModule.class.getName();

    /** Puts the compiled JarModule class into modules/plugin.jar of the working folder. */
    private void buildPluginJar() throws Exception {
        File dir = new File(LisaTestSupport.workingFolder(), "modules");
        dir.mkdirs();
        // This is the class-file path inside the jar, with dots turned into slashes, and it is
        // read back from the test classpath.
        String entry = JarModule.class.getName().replace('.', '/') + ".class";
        try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(new File(dir, "plugin.jar")));
                InputStream in = getClass().getClassLoader().getResourceAsStream(entry)) {
            jar.putNextEntry(new JarEntry(entry));
            // InputStream.transferTo needs Java 9 or later.
            in.transferTo(jar);
        }
    }

    private ApplicationException startupFails(String modulesTxt) throws Exception {
        LisaTestSupport.writeModulesTxt(modulesTxt);
        try {
            new ModuleManager().startup();
        } catch (ApplicationException e) {
            return e;
        }
        // fail throws an AssertionError, so the null return is never reached.
        fail("startup accepted " + modulesTxt);
        return null;
    }

    @Test
    public void startsModulesAfterTheirDependenciesAndRefusesBadGraphs() throws Exception {
        // With a needing b and b needing c, the only valid order is c, b, a, which the first three
        // recorded events must show.
        System.setProperty("test.deps.a", "b");
        System.setProperty("test.deps.b", "c");
        buildPluginJar();
        Application app = LisaTestSupport.start("load.a=" + MOD + "\nload.b=" + MOD + "\nload.c=" + MOD
                + "\nload.plug=plugin.jar:" + JarModule.class.getName() + "\ntest.value=file\n",
                "-mtest.value---cmdline");

        assertEquals(RecordingModule.events.subList(0, 3),
                java.util.Arrays.asList("init c", "init b", "init a"));
        assertTrue(RecordingModule.events.containsAll(java.util.Arrays.asList("go a", "visual a", "go c")));
        assertTrue(RecordingModule.events.indexOf("visual a") > RecordingModule.events.indexOf("go c"));
        RecordingModule a = LisaTestSupport.module("a");
        // modules.txt gives test.value=file, but the -m argument supplies cmdline for the same
        // key, and the module must see that value.
        assertEquals("cmdline", a.configValue);
        Object plugin = LisaTestSupport.module("plug");
        assertTrue(plugin.getClass().getClassLoader() instanceof JarClassLoader);

        // c now needs a, which closes the loop a to b to c to a.
        System.setProperty("test.deps.c", "a");
        assertTrue(startupFails("load.a=" + MOD + "\nload.b=" + MOD + "\nload.c=" + MOD).getMessage()
                .contains("circular"));
        System.clearProperty("test.deps.c");
        // Without load.c, the dependency of b on c has no module to resolve to.
        assertTrue(startupFails("load.a=" + MOD + "\nload.b=" + MOD).getMessage()
                .contains("missing module is called: c"));
        assertTrue(startupFails("load.plug=missing.jar:" + JarModule.class.getName()).getMessage()
                .contains("Unable to read the jar file"));
        app.getModuleManager().shutdown();
        assertTrue(RecordingModule.events.contains("destroy c"));
    }
}
