package com.renreria.lisa.modules.dicom;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import com.renreria.lisa.LisaTestSupport;

/** What the DICOM tests share: the toolkit scripts in the working folder and running dcmtk. */
public class DicomTestKit {

    /** The toolkit scripts the program runs from dcm4che/bin in its working folder. */
    static void installScripts() throws Exception {
        File bin = new File(LisaTestSupport.workingFolder(), "dcm4che/bin");
        bin.mkdirs();
        for (String s : new String[] {"dcmrcv.bat", "dcmmwl.bat", "dcmecho.bat"}) {
            File f = new File(bin, s);
            try (InputStream in = DicomTestKit.class.getResourceAsStream("/dcm4che/bin/" + s)) {
                Files.copy(in, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            f.setExecutable(true);
        }
    }

    static int run(String... cmd) throws Exception {
        return new ProcessBuilder(cmd).directory(LisaTestSupport.workingFolder())
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(ProcessBuilder.Redirect.INHERIT)
                .start().waitFor();
    }
}
