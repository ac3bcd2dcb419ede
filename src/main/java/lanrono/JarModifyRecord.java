package lanrono;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.jar.JarEntry;

/**
 * Record of jar file's entry information
 * to read actual file from the current jar
 * or another copy on the hard disk
 * or to ignore file in copied jar.
 */
public class JarModifyRecord {
    private String name; // entry name ?-s are wildcards
    private boolean internalfile; // read from internal jar of the app
    private String replacementlocation; // relative path of this file in jar / internal
    private boolean used; // have we used this record in the search for files to modify
    private boolean shouldomit; // to omit the file from the copy

    public JarModifyRecord(String name, boolean internalfile, String replacementlocation, boolean omit) {
        this.name = name;
        this.internalfile = internalfile;
        this.replacementlocation = replacementlocation;
        this.used = false;
        this.shouldomit = omit;
        // A record to omit starts as used, so the check for unmatched records after the copy never
        // reports it.
        if (omit == true) used = true;
    }

    /**
     * Each '?' in the name matches any one character. The entry name is cut to the name's length
     * before comparing, so "snd/a?.wav" matches "snd/a1.wav" and also "snd/a1.wav.bak", while an
     * entry shorter than the name never matches. Without '?' the match is exact.
     */
    public boolean compareToEntry (JarEntry je) {
        String jname = je.getName();
        if (this.name.contains("?")) {
            String jjname = "";
            for (int n = 0; n < Math.min(name.length(), jname.length()); n ++) {
                if (name.charAt(n) != '?') jjname += jname.substring(n, n+1);
                else jjname += "?";
            }
            if (name.equals(jjname)) return true;
            else return false;
        }
        else if (je.getName().equals(name)) return true;
        return false;
    }

    public String getName() { return name; }
    public void markUsed () { used = true; }

    /**
     * Internal files are classpath resources at resourcepath, then the location if set, then
     * nameonly, e.g. "/lanrono/sounds1/" + "alt/" + "beep.wav". Other files are read from the
     * location directory on disk. The '/' appended to the location stays in the field for later
     * calls.
     */
    public InputStream getInputStream(String resourcepath, String nameonly) throws IOException {
        if (!resourcepath.endsWith("/")) resourcepath = resourcepath + "/";
        if (replacementlocation != null && !replacementlocation.endsWith("/")) replacementlocation = replacementlocation + "/";
        if (internalfile) {
            String spot = resourcepath + nameonly;
            if (replacementlocation != null) spot = resourcepath + replacementlocation + nameonly;
            return getClass().getResourceAsStream(spot);
        }
        else {
            return new FileInputStream(replacementlocation + File.separator + nameonly);
        }
    }

    public boolean wasUsed () { return used; }

    public boolean isInternal() { return internalfile; }

    /**
     * Return information about the jar entry about to be
     * copied that it is to be omitted.
     */
    public boolean shouldOmit() { return shouldomit; }

    /**
     * Builds a list of files to either copy from
     * an alternative source or to omit in the jar copy
     * according to properties regarding such data
     * file in the properties file
     * like 1.1.name
     * Property list is scanned until next element in the sequence
     * is missing.
     * @param jarmod
     */
    public static void buildList(String soundno, ArrayList<JarModifyRecord> jarmod) {
        // Keys run soundno.1, soundno.2 and so on, e.g. "2.1.name". The scan stops at the first
        // missing name, so records after a gap are never read. A record is internal unless
        // internal is "false", and is omitted only when omit is "true".
        int n=1;
        jarmod.clear();
        while (Main.userparam.getProperty(soundno + "." + n + ".name") != null) {
            jarmod.add(new JarModifyRecord(Main.userparam.getProperty(soundno + "." + n + ".name"),
                    !"false".equalsIgnoreCase(Main.userparam.getProperty(soundno + "." + n + ".internal")),
                    Main.userparam.getProperty(soundno + "." + n + ".location"),
                    "true".equalsIgnoreCase(Main.userparam.getProperty(soundno + "." + n + ".omit"))));
            n++;
        }
    }

    /**
     * Checks if a file shall be replaced in the copy
     * with a different source in the list 'jarmod'.
     * Files to be omitted from the copy are not taken for replacement.
     * @param je - current file to be copied
     * @param jarmod - list of files to be replaced or omitted.
     * @return -1 where no file is replaced or n if jarmod.get(n) contains the new file data.
     */
    public static int shouldReplace(JarEntry je, ArrayList<JarModifyRecord> jarmod) {
        // The first matching record that is not an omit record wins, so property order decides
        // between overlapping names.
        for (int n=0; n < jarmod.size(); n++) {
            if (jarmod.get(n).compareToEntry(je) && jarmod.get(n).shouldOmit() == false) return n;
        }
        return -1;
    }

    /**
     * Should the file be left out of the copy.
     * @param je - current file to be copied
     * @param jarmod - list of files
     * @return boolean
     */
    public static boolean shouldOmit(JarEntry je, ArrayList<JarModifyRecord> jarmod) {
        for (int n=0; n < jarmod.size(); n++) {
            if (jarmod.get(n).compareToEntry(je) && jarmod.get(n).shouldOmit() == true) return true;
        }
        return false;
    }
}
