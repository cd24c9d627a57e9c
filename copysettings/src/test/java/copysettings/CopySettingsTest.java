/*
 * Runs CopySettings.main on a temporary folder that holds a modules.txt and, in two tests, a
 * modules_SAVED.txt. It then checks the rewritten modules.txt line by line and checks that the
 * saved file and modulesNEW.txt are gone afterwards. The only argument passed is the folder path.
 */
package copysettings;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CopySettingsTest {
    /**
     * TemporaryFolder gives each test a fresh, empty directory and deletes it afterwards, so the
     * tests share no files.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void copiesSavedFlagsAndLoadLinesIntoModulesTxt() throws Exception {
        File dir = folder.getRoot();
        Files.write(new File(dir, "modules_SAVED.txt").toPath(), Arrays.asList(
                "app.pmmode=true", "debugger.enabled=TRUE", "#app.traymode=true", "app.ddemode=false",
                "load.camera=x.Camera", "#load.twaindriver=x.Twain", "load.dicomrm=x.Rm"));
        Files.write(new File(dir, "modules.txt").toPath(), Arrays.asList(
                "app.pmmode=false", "debugger.enabled=false", "app.traymode=true", "app.ddemode=true",
                "#load.camera=x.Camera", "load.twaindriver=x.Twain", "load.dicomrm=x.Rm",
                "load.lightbox=x.Light", "load.gui=x.Gui"));

        CopySettings.main(new String[] { dir.getPath() });

        List<String> lines = Files.readAllLines(new File(dir, "modules.txt").toPath());
        // Traced from the inputs: flag values come from the saved file with case folded, so TRUE
        // becomes true, and a flag that is commented out in the saved file gives false. Load lines
        // keep their commented state from the saved file. Lightbox, absent from the saved file,
        // ends commented while gui stays active, and line order follows modules.txt.
        assertEquals(Arrays.asList("app.pmmode=true", "debugger.enabled=true", "app.traymode=false",
                "app.ddemode=false", "load.camera=x.Camera", "#load.twaindriver=x.Twain",
                "load.dicomrm=x.Rm", "#load.lightbox=x.Light", "load.gui=x.Gui"), lines);
        assertFalse(new File(dir, "modules_SAVED.txt").exists());
        assertFalse(new File(dir, "modulesNEW.txt").exists());
    }

    @Test
    public void leavesModulesTxtAloneWithoutSavedFile() throws Exception {
        File modules = new File(folder.getRoot(), "modules.txt");
        List<String> before = Arrays.asList("app.pmmode=true", "load.camera=x.Camera", "load.twaindriver=x.Twain");
        Files.write(modules.toPath(), before);

        CopySettings.main(new String[] { folder.getRoot().getPath() });

        // Without modules_SAVED.txt, the lines must come back unchanged.
        assertEquals(before, Files.readAllLines(modules.toPath()));
    }

    @Test
    public void copiesSettingsWhenASavedKeyHasNoValue() throws Exception {
        File dir = folder.getRoot();
        Files.write(new File(dir, "modules_SAVED.txt").toPath(), Arrays.asList(
                "app.ddemode=", "debugger.enabled=true", "load.camera=x.Camera"));
        Files.write(new File(dir, "modules.txt").toPath(), Arrays.asList(
                "debugger.enabled=false", "#load.camera=x.Camera", "load.gui=x.Gui"));

        CopySettings.main(new String[] { dir.getPath() });

        // A saved key with an empty value adds no line, so only the three existing lines remain.
        assertEquals(Arrays.asList("debugger.enabled=true", "load.camera=x.Camera", "load.gui=x.Gui"),
                Files.readAllLines(new File(dir, "modules.txt").toPath()));
        assertFalse(new File(dir, "modules_SAVED.txt").exists());
    }
}
