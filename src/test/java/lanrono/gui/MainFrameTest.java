/*
 * Drives MainFrame as a user would. It finds the widgets by walking the component tree, presses
 * the button with empty fields and expects the malformed url message. It then enters the jnlp url
 * of SoundChangerTest's local server, a temporary folder and set "2", presses again, and checks
 * the saved jar with SoundChangerTest.assertSoundsChanged. Edits and clicks go through
 * invokeAndWait on the event thread, and the result is polled because the change runs on its own
 * thread.
 */
package lanrono.gui;

import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import lanrono.Main;
import lanrono.SoundChangerTest;

/** Needs a display; the README's test command runs it under Xvfb. */
public class MainFrameTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Walks depth first in container order, so text fields come back in the order they were added:
     * the url field first, then the folder field. The recursion also reaches the status area
     * inside the scroll pane's viewport.
     */
    private static <T> List<T> parts(Container c, Class<T> type, List<T> found) {
        for (Component part : c.getComponents()) {
            if (type.isInstance(part)) found.add(type.cast(part));
            if (part instanceof Container) parts((Container) part, type, found);
        }
        return found;
    }

    private static String pressAndWait(JButton button, JTextArea status) throws Exception {
        SwingUtilities.invokeAndWait(() -> status.setText(""));
        // doClick fires the listener, which starts the change thread and returns before the change
        // is done.
        SwingUtilities.invokeAndWait(() -> button.doClick());
        // The change writes the area from its own thread, so a read may catch it half set (null).
        String shown = "";
        // Polls up to 300 times, 100 ms apart, which is about 30 seconds. On timeout it returns
        // the last text read, and the caller's assert shows that text.
        for (int n = 0; n < 300 && !(shown.startsWith("Success.") || shown.startsWith("Malformed")); n++) {
            Thread.sleep(100);
            // String.valueOf turns a null read into "null", so startsWith never throws.
            shown = String.valueOf(status.getText());
        }
        return shown;
    }

    @Test
    public void windowShowsAMistakeThenChangesTheSounds() throws Exception {
        // Reloading restores the defaults in the settings shared with other tests.
        Main.userparam.load();
        MainFrame frame = new MainFrame();
        frame.setVisible(true);
        try {
            List<JTextField> fields = parts(frame.getContentPane(), JTextField.class, new ArrayList<JTextField>());
            JButton button = null;
            // If more than one button had this text, the last one found would be kept.
            for (JButton b : parts(frame.getContentPane(), JButton.class, new ArrayList<JButton>())) {
                if ("Change sounds".equals(b.getText())) button = b;
            }
            // A JTextField is not a JTextArea, so the only match is the status area.
            JTextArea status = parts(frame.getContentPane(), JTextArea.class, new ArrayList<JTextArea>()).get(0);
            File dir = folder.newFolder();
            String url = SoundChangerTest.siteUrl() + "client.jnlp";
            // The fields are still empty here, so the url is empty too.
            String shown = pressAndWait(button, status);
            assertTrue(shown, shown.startsWith("Malformed url."));

            SwingUtilities.invokeAndWait(() -> {
                fields.get(0).setText(url);
                fields.get(1).setText(dir.getPath());
                // The raw JComboBox list is needed because a class literal cannot carry the String
                // type argument.
                parts(frame.getContentPane(), JComboBox.class, new ArrayList<JComboBox>()).get(0).setSelectedItem("2");
            });
            shown = pressAndWait(button, status);
            assertTrue(shown, shown.startsWith("Success."));
            SoundChangerTest.assertSoundsChanged(dir, "2");
        }
        finally {
            // dispose runs in finally, so a failed assert does not leave the window open.
            frame.dispose();
        }
    }
}
