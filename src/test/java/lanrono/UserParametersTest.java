/*
 * Tests where UserParameters places the user settings file, that its main stores the packaged
 * defaults there, and how int lists are written and read. userFileSeenFrom loads a second copy of
 * UserParameters through a loader that searches the given jar or folder before the real classes.
 * The result shows how the settings resource's location decides the user file's path.
 */
package lanrono;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Properties;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UserParametersTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** The user file as seen by a UserParameters whose settings resource is found in first. */
    private static String userFileSeenFrom(File first) throws Exception {
        // This is the jar or folder the real UserParameters came from. It is searched second, so
        // the class itself still loads.
        URL classes = UserParameters.class.getProtectionDomain().getCodeSource().getLocation();
        // The parent is null, so the test's own classpath is not consulted first and the resource
        // is found in the given location.
        URLClassLoader loader = new URLClassLoader(new URL[] {first.toURI().toURL(), classes}, null);
        // The result depends on this instance from the second loader, as the jar and class-tree
        // cases show.
        Object caller = loader.loadClass("lanrono.UserParameters").getDeclaredConstructor().newInstance();
        return UserParameters.getUserFileName("lanrono", "KGSmodv11.properties", "KGSmodv11.properties", caller);
    }

    @Test
    public void userFileStandsBesideTheJarOrTheClassTree() throws Exception {
        // The app folder's name contains a space.
        File app = folder.newFolder("my lanrono app");
        File jar = new File(app, "lanrono.jar");
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
            // An empty entry is enough; only the entry's presence is used.
            out.putNextEntry(new JarEntry("lanrono/KGSmodv11.properties"));
        }
        // In both cases the user file is expected in the app folder: beside the jar, and two
        // levels above the root of "build/classes".
        String expected = new File(app, "KGSmodv11.properties").getPath();
        assertEquals(expected, userFileSeenFrom(jar));

        File classes = new File(app, "build/classes");
        new File(classes, "lanrono").mkdirs();
        new File(classes, "lanrono/KGSmodv11.properties").createNewFile();
        assertEquals(expected, userFileSeenFrom(classes));
    }

    @Test
    public void mainStoresTheDefaultsAsTheUserFile() throws Exception {
        File userfile = new File(UserParameters.getUserFileName("lanrono", "KGSmodv11.properties", "KGSmodv11.properties", Main.userparam));
        // The test needs to start with no user file present.
        assertFalse(userfile.exists());
        Properties defaults = new Properties();
        Properties stored = new Properties();
        try (InputStream in = getClass().getResourceAsStream("/lanrono/KGSmodv11.properties")) {
            defaults.load(in);
        }
        try {
            UserParameters.main(new String[0]);
            try (InputStream in = new FileInputStream(userfile)) {
                stored.load(in);
            }
        }
        finally {
            // The file is deleted even if reading fails, so later tests don't load it.
            userfile.delete();
        }
        // Properties equality compares key and value pairs, so the order and comments in the
        // stored file don't matter.
        assertEquals(defaults, stored);
    }

    @Test
    public void intListsRoundTripAndMarkNonNumbers() {
        UserParameters up = new UserParameters();
        up.load();
        up.setPropertyInt("sizes", new int[] {10, 20, 5, 3});
        // A list is stored as comma-joined text with no spaces.
        assertEquals("10,20,5,3", up.getProperty("sizes"));
        assertArrayEquals(new int[] {10, 20, 5, 3}, up.getPropertyInt("sizes"));
        up.setProperty("sizes", "10,x,5");
        // An element that is not a number reads as -1, keeping its place in the array.
        assertArrayEquals(new int[] {10, -1, 5}, up.getPropertyInt("sizes"));
        // A missing key gives null rather than an empty array.
        assertNull(up.getPropertyInt("missing"));
    }
}
