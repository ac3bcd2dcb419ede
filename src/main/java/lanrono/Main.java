/*
 * Starts the tool in console mode or with a window, depending on the arguments. Exactly three or
 * four arguments run one SoundChanger pass from the command line and end the process, with exit
 * code 0 on success and 127 otherwise. Any other non-empty argument list prints the usage text,
 * then falls through to the window. Before either mode runs, the shared user parameters are
 * loaded, because the sound records and the window read them.
 */
package lanrono;

import lanrono.gui.MainFrame;

public class Main {
    public static UserParameters userparam = new UserParameters();

    /**
     * @param args the command line arguments
     */
    public static void main(String[] args) {
        if (args != null && args.length > 0) {
            System.out.println("Command line mode. Options are :");
            System.out.println("java -jar lanrono.jar url_of_jnlp dest_dir soundno [debug]");
            System.out.println("java -jar lanrono.jar debug      (gui version with debug output on terminal)");
            System.out.println("Where sound no. is 1 or 2");
            int paramstart = 0;
            // Arguments are jnlp URL, destination directory and sound number, with an optional
            // fourth "debug".
            if (args.length == 3 || args.length == 4) {
                paramstart = 3;
                if (args.length == 4 && args[3].equalsIgnoreCase("debug")) {
                    SoundChanger.DEBUG = true;
                    UserParameters.DEBUG = true;
                    System.out.println("Debug option set.");
                }
                userparam.load();
                SoundChanger sch = new SoundChanger();
                sch.setSourceJnlp(args[0]);
                sch.setDestinationDir(args[1]);
                sch.setStatusField(null); // no status field in console mode
                sch.setSoundNo(args[2]);
                sch.changeSound();
                boolean ok = sch.getSuccess();
                if (ok) System.exit(0); else System.exit(127);
            }
            // Reached only with argument counts other than three or four, because the branch above
            // always exits; any "debug" argument then turns on console output for the window mode.
            for (int n=paramstart; n < args.length; n++) {
                if (args[n].equalsIgnoreCase("debug")) {
                    SoundChanger.DEBUG = true;
                    UserParameters.DEBUG = true;
                    System.out.println("Debug option set.");
                }
            }
        }
        userparam.load();
        new MainFrame().setVisible(true);
    }
}
