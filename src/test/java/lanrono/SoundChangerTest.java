/*
 * Runs SoundChanger end to end against the local HTTP server that StandInSite starts: once as a
 * separate JVM through lanrono.Main, once with user settings from a file beside the classes, and
 * once for each kind of failing input. The server is static shared state, started on the first
 * siteUrl call and reused by every later test in the JVM, MainFrameTest included.
 * assertSoundsChanged downloads the served main jar again and compares it entry by entry with the
 * one the change saved.
 */
package lanrono;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javax.swing.JTextArea;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

import site.StandInSite;

public class SoundChangerTest {
    private static HttpServer site;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Root url of the stand-in site, started once, with two faulty jnlps beside its own. */
    public static String siteUrl() throws IOException {
        if (site == null) {
            // Port 0 lets the system choose a free port, and siteUrl reads back the one in use.
            site = StandInSite.start(new File("stubs/site/www"), 0);
            // These contexts are added after the catch-all "/" one; HttpServer picks the longest
            // matching path, so they answer these two paths. The second jnlp's second href climbs
            // two folders above where jars are saved.
            serve("/nojars.jnlp", "<resources>\n</resources>\n");
            serve("/outside.jnlp", "<resources>\n<jar href=\"lib/helper.jar\" />\n<jar href=\"../../evil.jar\" />\n</resources>\n");
        }
        return "http://127.0.0.1:" + site.getAddress().getPort() + "/";
    }

    private static void serve(String path, String text) {
        // The text is encoded again as UTF-8 on each request.
        site.createContext(path, ex -> StandInSite.send(ex, text.getBytes("UTF-8")));
    }

    /** The main jar in dir holds the set's packaged sounds, and every other entry as served. */
    public static void assertSoundsChanged(File dir, String soundno) throws IOException {
        // The reference copy is saved as "served.jar" so that it does not overwrite the changed
        // "client.jar" in the same folder.
        File original = new File(dir, "served.jar");
        try (InputStream in = new URL(siteUrl() + "lib/client.jar").openStream()) {
            Files.copy(in, original.toPath());
        }
        try (JarFile was = new JarFile(original); JarFile now = new JarFile(new File(dir, "client.jar"))) {
            // Equal entry counts show that no entry was added or dropped.
            assertEquals(was.size(), now.size());
            for (Enumeration<JarEntry> e = was.entries(); e.hasMoreElements(); ) {
                String name = e.nextElement().getName();
                // Under "sounds/", the expected bytes come from the packaged set. For example,
                // "sounds/stone.wav" with set "1" reads "/lanrono/sounds1/stone.wav", and
                // substring(7) strips the seven characters of "sounds/".
                InputStream expected = name.startsWith("sounds/")
                        ? SoundChangerTest.class.getResourceAsStream("/lanrono/sounds" + soundno + "/" + name.substring(7))
                        : was.getInputStream(was.getEntry(name));
                // The entry name is the failure message, so a mismatch says which entry differs.
                assertArrayEquals(name, expected.readAllBytes(), now.getInputStream(now.getEntry(name)).readAllBytes());
            }
        }
    }

    /**
     * Runs a change on the calling thread and returns all it wrote to a fresh status area.
     */
    private static String change(String url, String soundno, File dir) {
        SoundChanger sch = new SoundChanger();
        JTextArea status = new JTextArea();
        sch.setSourceJnlp(url);
        sch.setDestinationDir(dir.getPath());
        sch.setStatusField(status);
        sch.setSoundNo(soundno);
        sch.changeSound();
        return status.getText();
    }

    /**
     * Starts lanrono.Main in a child JVM with the test's own java and classpath, appending args
     * after the class name. Standard error is merged into standard output, so one stream carries
     * all the output.
     */
    private static Process lanrono(String... args) throws IOException {
        String[] command = new String[args.length + 4];
        command[0] = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        command[1] = "-cp";
        command[2] = System.getProperty("java.class.path");
        command[3] = "lanrono.Main";
        System.arraycopy(args, 0, command, 4, args.length);
        return new ProcessBuilder(command).redirectErrorStream(true).start();
    }

    @Test
    public void commandLineChangesTheMainJarsSounds() throws Exception {
        File dir = folder.newFolder();
        Process ok = lanrono(siteUrl() + "client.jnlp", dir.getPath(), "1");
        // The output is read to its end before waitFor, so the child cannot block on a full pipe.
        ok.getInputStream().readAllBytes();
        assertEquals(0, ok.waitFor());
        // helper.jar, the jnlp's second jar, is saved as well.
        assertTrue(new File(dir, "helper.jar").isFile());
        assertSoundsChanged(dir, "1");

        // The second run reuses the same folder. Set "3" is expected to fail with exit status 127,
        // and the status line is searched for in the whole merged output.
        Process failed = lanrono(siteUrl() + "client.jnlp", dir.getPath(), "3", "debug");
        String out = new String(failed.getInputStream().readAllBytes(), "UTF-8");
        assertEquals(127, failed.waitFor());
        assertTrue(out, out.contains("Status : No sounds to modify were found."));
    }

    @Test
    public void userSettingsBesideTheClassesAreReadInstead() throws Exception {
        File mine = folder.newFolder("my sounds");
        Files.write(new File(mine, "stone.wav").toPath(), "my stone".getBytes("UTF-8"));
        // The file goes where getUserFileName puts it for Main.userparam. It is deleted in finally
        // right after loading, so later loads don't see it, while the values it set stay in the
        // shared Main.userparam.
        File userfile = new File(UserParameters.getUserFileName("lanrono", "KGSmodv11.properties", "KGSmodv11.properties", Main.userparam));
        try (FileOutputStream out = new FileOutputStream(userfile)) {
            // Record 1 replaces entries that match "sounds/st?ne.wav" with the same-named file
            // from the user folder, and record 2 drops "sounds/pass.wav".
            out.write(("1.1.name=sounds/st?ne.wav\n1.1.internal=false\n1.1.location=" + mine.getPath()
                    + "\n1.2.name=sounds/pass.wav\n1.2.omit=true\n").getBytes("UTF-8"));
        }
        try {
            assertTrue(Main.userparam.load());
        }
        finally {
            userfile.delete();
        }
        File dir = folder.newFolder();
        assertTrue(change(siteUrl() + "client.jnlp", "1", dir).startsWith("Success."));
        try (JarFile now = new JarFile(new File(dir, "client.jar"))) {
            // The bytes come from the user folder, not from set 1.
            assertEquals("my stone", new String(now.getInputStream(now.getEntry("sounds/stone.wav")).readAllBytes(), "UTF-8"));
            assertEquals(null, now.getEntry("sounds/pass.wav"));
            // Entries that no record names are still copied.
            assertTrue(now.getEntry("readme.txt") != null);
        }
    }

    @Test
    public void eachMistakeFailsWithItsMessage() throws Exception {
        // Reloading restores the defaults in the shared settings before the cases run.
        Main.userparam.load();
        File dir = folder.newFolder();
        // An address with no scheme is rejected before any connection is made.
        assertTrue(change("127.0.0.1/client.jnlp", "1", dir).startsWith("Malformed url."));
        // Nothing is expected to listen on port 1, so opening the url fails.
        assertTrue(change("http://127.0.0.1:1/client.jnlp", "1", dir).startsWith("Error while opening url."));
        // The served jnlp has an empty resources element and so no jar at all.
        assertTrue(change(siteUrl() + "nojars.jnlp", "1", dir).startsWith("No main jar was found"));
        assertTrue(change(siteUrl() + "outside.jnlp", "1", dir).contains("would be saved outside"));

        // This is added last, so the cases above run with the defaults. It gives set 1 a third
        // record that names an entry the served jar lacks.
        Main.userparam.setProperty("1.3.name", "sounds/none.wav");
        assertTrue(change(siteUrl() + "client.jnlp", "1", dir).startsWith("Could not find sound entry at 'sounds/none.wav'"));
    }
}
