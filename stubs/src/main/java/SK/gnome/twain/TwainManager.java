/*
 * Stand-in for Morena TWAIN (SK.gnome.twain), a Windows TWAIN library. It offers one source that
 * delivers the image file named by the system property "twain.image"; without that setting there
 * is no TWAIN on this machine, as the real library reports where no TWAIN driver is installed.
 */
package SK.gnome.twain;

import java.io.File;

public class TwainManager {
    /** The system property that names the image file the stand-in source delivers. */
    public static final String IMAGE_PROPERTY = "twain.image";

    static File imageFile() {
        String name = System.getProperty(IMAGE_PROPERTY);
        return name == null ? null : new File(name);
    }

    public static boolean isAvailable() throws TwainException {
        File f = imageFile();
        return f != null && f.isFile();
    }

    public static TwainSource[] listSources() throws TwainException {
        if (!isAvailable()) {
            throw new TwainException("No TWAIN source manager is installed.");
        }
        return new TwainSource[] { new TwainSource(imageFile()) };
    }

    public static void close() throws TwainException {
    }
}
