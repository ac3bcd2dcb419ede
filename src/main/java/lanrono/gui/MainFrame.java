/*
 * Builds a Swing window whose three inputs feed a SoundChanger: the jnlp url, a destination folder
 * and a sound set number, which can only be "1" or "2". Pressing the button reads the two text
 * fields, trims them, hands them to a new SoundChanger along with the chosen set and the read-only
 * status area, and starts that changer's changeSound on a new thread. Closing the window ends the
 * whole JVM.
 */
package lanrono.gui;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import lanrono.SoundChanger;

/**
 * Window to change the sounds: the url of the jnlp, the destination
 * folder, the sound set and a status area that SoundChanger writes into.
 */
public class MainFrame extends JFrame {
    private JTextField urlfield = new JTextField(40);
    private JTextField dirfield = new JTextField(40);
    /**
     * The set number reaches SoundChanger as the selected string, not as an int.
     */
    private JComboBox<String> soundbox = new JComboBox<String>(new String[] {"1", "2"});
    private JButton changebutton = new JButton("Change sounds");
    private JTextArea statustext = new JTextArea(6, 40);

    public MainFrame() {
        super("Sound changer");
        setDefaultCloseOperation(EXIT_ON_CLOSE);
        JPanel fields = new JPanel(new GridLayout(4, 2));
        fields.add(new JLabel("Url of jnlp"));
        fields.add(urlfield);
        fields.add(new JLabel("Destination folder"));
        fields.add(dirfield);
        fields.add(new JLabel("Sound no."));
        fields.add(soundbox);
        // The empty label fills the left cell of the last grid row, so the button sits in the
        // right column under the fields.
        fields.add(new JLabel(""));
        fields.add(changebutton);
        statustext.setEditable(false);
        getContentPane().add(fields, BorderLayout.NORTH);
        getContentPane().add(new JScrollPane(statustext), BorderLayout.CENTER);
        changebutton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                changeSound();
            }
        });
        // pack sizes the frame from the preferred sizes of the 40-column fields and the 6-row
        // status area.
        pack();
    }

    /**
     * Runs the change off the event thread, so the status area
     * is updated while it runs.
     */
    private void changeSound() {
        // Each press builds its own changer. Two quick presses run two changes side by side, and
        // both write to the same status area.
        final SoundChanger sch = new SoundChanger();
        sch.setSourceJnlp(urlfield.getText().trim());
        sch.setDestinationDir(dirfield.getText().trim());
        sch.setStatusField(statustext);
        sch.setSoundNo((String) soundbox.getSelectedItem());
        new Thread() {
            public void run() {
                sch.changeSound();
            }
        }.start();
    }
}
