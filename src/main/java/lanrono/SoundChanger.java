/*
 * Builds a local copy of a client whose sound files are replaced or left out, starting from a jnlp
 * URL. changeSound runs three steps in order, and each one returns false to stop the chain:
 * lookForKgs reads the jnlp and fills jars and mainjarname, getJars downloads every jar under
 * destdir, and modifyJar rewrites the downloaded main jar. While downloading, saveJar records
 * mainjardest and mainjarfile, and modifyJar and the final message depend on both. Every step
 * reports through setStatus, and success becomes true only when all three steps pass.
 */
package lanrono;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JTextArea;

/**
 * Changes the sound in KGS client jar.
 * Downloads the jars listed in a jnlp, copies the main jar
 * replacing or omitting the sound files, then deletes the
 * original and renames the copy to it.
 */
public class SoundChanger {
    private String jnlpurl;
    private String destdir;
    private String soundno = "1";
    private JTextArea statustext;
    /**
     * Refilled by each lookForKgs call, in the order the jar tags appear.
     */
    private ArrayList<String> jars; // jars from jnlp as taken from href
    private String mainjarname = "None";
    /**
     * Null until saveJar downloads the jar whose href equals mainjarname; modifyJar refuses to run
     * while it is null.
     */
    private String mainjardest = null; // dest path
    private String mainjarfile = null; // jar name short
    private boolean success = false;
    /**
     * Shared by all instances; set from the command line to echo status and jnlp lines to the
     * console.
     */
    public static boolean DEBUG = false;

    private void setStatus(String message) {
        // setText replaces the text, so the area shows only the latest message; console mode
        // passes null and relies on DEBUG output.
        if (statustext != null) statustext.setText(message);
        if (DEBUG) System.out.println("Status : " + message);
    }

    /**
     * Closes what an error or an early return left open. Closing a stream twice does no harm.
     */
    private static void closeQuietly(Closeable c) {
        try {
            if (c != null) c.close();
        }
        catch (IOException e) {
            // The step has already succeeded or reported its failure.
        }
    }

    public void setSourceJnlp(String jnlpurl) {
        this.jnlpurl = jnlpurl;
    }

    public void setDestinationDir(String dir) {
        destdir = dir;
    }

    public void setSoundNo(String soundno) {
        this.soundno = soundno;
    }

    public void setStatusField(JTextArea statustext) {
        this.statustext = statustext;
    }

    public boolean getSuccess() {
        return success;
    }

    /**
     * Parses the jnlp line by line, not as XML. A "<resources>" or "</resources>" tag counts only
     * when it stands alone on its line, and a jar tag counts only when it sits on one line between
     * them.
     */
    private boolean lookForKgs() {
        jars = new ArrayList<String>(3);
        mainjarname = "None";
        mainjardest = null;
        boolean resourcesmet = false;
        BufferedReader bread = null;
        try {
            URL ul = new URL(jnlpurl);
            URLConnection uconn = ul.openConnection();
            bread = new BufferedReader(new InputStreamReader(uconn.getInputStream()));
            String line;
            while ((line=bread.readLine()) != null) {
                if (DEBUG) System.out.println("jnlp:" + line);
                if (line.trim().equalsIgnoreCase("<resources>")) resourcesmet=true;
                if (line.trim().equalsIgnoreCase("</resources>")) resourcesmet=false;
              // Example : <jar href="dir/client.jar" main="true"/>
                if (line.trim().startsWith("<jar") && resourcesmet) { // jar tag inside jnlp ; extraction of attributes href and main
                    // The href must be the first attribute and must be followed by whitespace and
                    // "/>". For example, <jar href="dir/client.jar" main="true"/> yields
                    // "dir/client.jar", while a tag with nothing between the closing quote and
                    // "/>" is skipped.
                    Matcher m = Pattern.compile("<jar\\s*href=\"([^\"]*)\"\\s[^>]*/>").matcher(line.trim());
                    if (m.matches()) {
                        String jartoadd = m.group(1).trim();
                        // The first jar found is taken as the main jar; a later tag containing
                        // main="true" overrides it.
                        if (jars.size() == 0) mainjarname = jartoadd; // Assume the first jar is the main one
                        if (line.contains("main=\"true\"")) mainjarname = jartoadd;
                        jars.add(jartoadd);
                        setStatus("Added jar : " + jartoadd + " to copy.");
                    }
                }
            }
            bread.close();
        }
        catch (MalformedURLException e) {
            setStatus("Malformed url. Please re-check the url.\n" + e.getMessage());
            return false;
        }
        catch (IOException e) {
            setStatus("Error while opening url. Please re-check the url.\n" + e.getMessage());
            return false;
        }
        finally {
            closeQuietly(bread);
        }
        // Also returns true when no jar tag matched; modifyJar then reports that no main jar was
        // copied.
        return true;
    }

    /**
     * Creates each directory of a relative path one level at a time and treats the last segment as
     * a file name. For "lib/x/client.jar" it makes destdir/lib, then recurses with "x/client.jar"
     * to make lib/x, and stops at "client.jar". A name without '/' creates nothing, and
     * directories that already exist are kept.
     */
    private boolean nestDirMake(String destdir, String dirname) throws IOException {
        if (DEBUG) System.out.println("Nest dir make destdir:"+destdir+" Dirname:"+dirname);
        boolean ok = true;
        if (dirname.contains("/")) {
            String newdir = dirname.substring(0, dirname.indexOf("/"));
            File f = new File(destdir+File.separator+newdir);
            if (!f.exists()) {
                ok = f.mkdir();
                if (!ok) {
                    setStatus("Could not create the directory '"+f.getAbsoluteFile()+"'");
                    return false;
                }
            }
            String rest = dirname.substring(dirname.indexOf("/")+1);
            if (rest.contains("/")) {
                return nestDirMake(destdir+File.separator+newdir, rest);
            }
        }
        return true;
    }

    /**
     * Canonical paths resolve ".." segments. The separator is appended so that, for example,
     * "/dest2/a.jar" does not count as inside "/dest".
     */
    private static boolean isInsideDir(File base, File target) throws IOException {
        String basepath = base.getCanonicalPath();
        if (!basepath.endsWith(File.separator)) basepath = basepath + File.separator;
        return target.getCanonicalPath().startsWith(basepath);
    }

    private boolean saveJar(String jnlpurl, String jarname, String destdir, String jardest) {
        if (jnlpurl.indexOf(":") < 0) {
            setStatus("No protocol (http:) was found in '"+jnlpurl+"'. Please check url.");
            return false;
        }
        if (jardest == null) jardest = jarname;
        String startpart = jnlpurl.substring(0, jnlpurl.indexOf(":")+1);
        String restpart = jnlpurl.substring(jnlpurl.indexOf(":")+1);
        while (restpart.startsWith("/")) {
            restpart = restpart.substring(1);
            startpart = startpart + "/";
        }
        String newurl = startpart + restpart.substring (0, restpart.indexOf("/")+1) +jarname;
        String localjarname = jardest;
        // Hrefs always use '/', so the local name is converted to the platform separator.
        if (!File.separator.equals("/")) localjarname = jardest.replace('/', File.separatorChar);
        String destfile = destdir+File.separator+localjarname;
        // Only the main jar's local path and short name are kept, for modifyJar and the closing
        // message.
        if (jarname != null && jarname.equals(mainjarname)) {
            mainjardest = destfile;
            mainjarfile = localjarname;
        }
        setStatus("Copying "+jarname+" url : "+newurl+" to "+destfile+" ...");
        byte buff[] = new byte[10000];
        InputStream inp = null;
        FileOutputStream fos = null;
        try {
            // Rejects a destination that an href containing ".." would place outside destdir,
            // before any directory or file is created.
            if (!isInsideDir(new File(destdir + File.separator), new File(destfile))) {
                setStatus("The jar '"+jarname+"' would be saved outside '"+destdir+"'. Please check url.");
                return false;
            }
            File od = new File(destdir);
            if (!od.isDirectory()) {
                destdir = od.getAbsolutePath();
                setStatus("Destination set to "+destdir);
            }
            // Directories come from the stripped destination name, so the nesting under destdir
            // follows the href after getJars removed its leading directories.
            boolean ok = nestDirMake(destdir, jardest);
            if (!ok) return false;
            URL ul = new URL(newurl);
            URLConnection uconn = ul.openConnection();
            inp = uconn.getInputStream();
            File outf = new File(destfile);
            // Refuses to replace a file that exists but is read-only, instead of failing inside
            // FileOutputStream.
            if (outf.exists() && !outf.canWrite()) {
                setStatus("Could not overwrite '"+outf.getAbsoluteFile()+"'");
                return false;
            }
            fos = new FileOutputStream(outf);
            boolean eof = false;
            while (!eof) {
                int numread = inp.read(buff);
                if (numread == -1) {
                    eof = true;
                    break;
                }
                fos.write(buff, 0, numread);
            }
            // Explicit closes let a failed flush surface as an IOException; the second close in
            // finally has no effect.
            fos.close();
            inp.close();
        }
        catch (MalformedURLException e) {
            setStatus("Malformed url for the jar : "+newurl+"\n"+e.getMessage());
            return false;
        }
        catch (IOException e) {
            setStatus("Error while opening "+newurl+". Perhaps the site is not online right now.\n"+e.getMessage());
            return false;
        }
        finally {
            closeQuietly(fos);
            closeQuietly(inp);
        }
        setStatus("Copied "+jarname+" to local drive.");
        return true;
    }

    /**
     * Strips the leading dirs of the jar names to get the local
     * destinations, then downloads each jar.
     * @return true if all jars were saved
     */
    private boolean getJars () {
        // Destinations start as the hrefs, and whole leading directories are then removed from
        // every entry.
        ArrayList<String> jardest = new ArrayList<String> (jars.size());
        for (int x=0; x<jars.size(); x++) jardest.add(jars.get(x));
        // Each pass removes the first directory from every destination until the first one has no
        // '/'. For ["lib/a/client.jar", "lib/b.jar"], the first pass gives ["a/client.jar",
        // "b.jar"] and the second gives ["client.jar", "b.jar"]. A name without '/' stays the
        // same, because indexOf returns -1 and substring(0) keeps it whole.
        while (jars.size() > 0) {
            String currentdir = jardest.get(0);
            if (currentdir.indexOf('/') < 0) break;
            currentdir = currentdir.substring(0, currentdir.indexOf('/'));
            int x;
            for (x=0; x<jars.size(); x++) {
                if (!jars.get(x).startsWith(currentdir+"/")) break;
            }
            // Strip common directories
            if (DEBUG) System.out.println("SCH Peeling of "+currentdir);
            ArrayList<String> jars2 = new ArrayList<String> (jardest.size());
            for (x=0; x<jars.size(); x++) {
                String s = jardest.get(x).substring(jardest.get(x).indexOf('/')+1);
                jars2.add(s);
            }
            jardest = jars2;
        }
        // Downloads in jnlp order and stops at the first failure; jars saved before it stay on
        // disk.
        for (int n=0; n<jars.size(); n++) {
            boolean ok = saveJar(jnlpurl, jars.get(n), destdir, jardest.get(n));
            if (!ok) return false;
        }
        return true;
    }

    /**
     * Streams every entry of the main jar into "copy"+name in the same directory, leaving entries
     * out or substituting their content, then deletes the original and renames the copy to its
     * path.
     */
    private boolean modifyJar () {
        if (mainjardest == null) {
            setStatus("No main jar was found and copied. Could not modify.");
            return false;
        }
        ArrayList<JarModifyRecord> jarmod = new ArrayList<JarModifyRecord> (30);
        JarModifyRecord.buildList(soundno, jarmod);
        // An empty list means the property "<soundno>.1.name" is absent, so there is nothing to
        // change.
        if (jarmod.size() < 1) {
            setStatus("No sounds to modify were found.");
            return false;
        }
        JarFile f = null;
        JarOutputStream jarout = null;
        InputStream inf = null;
        try {
            File thisjar = new File(mainjardest);
            String thisjarname = thisjar.getName();
            String thisjarabspath = thisjar.getAbsolutePath();
            File newjar = new File(thisjar.getParent(),"copy"+thisjarname);
            f = new JarFile(mainjardest);
            jarout = new JarOutputStream(new FileOutputStream(newjar));
            Enumeration<JarEntry> jenum = f.entries();
            while (jenum.hasMoreElements()) {
                JarEntry thisentry = jenum.nextElement();
                // Omission is checked first; omit records are created already marked used, so they
                // are never reported as unmatched.
                if (JarModifyRecord.shouldOmit(thisentry, jarmod)) {
                    if (DEBUG) System.out.println("Omitted "+thisentry.getName());
                    continue;
                }
                String nameonly = thisentry.getName();
                // Only the file name is passed on; "snd/beep.wav", for example, becomes
                // "beep.wav".
                if (nameonly.indexOf('/') >= 0) nameonly = nameonly.substring(nameonly.lastIndexOf('/')+1);
                // The first matching record that is not an omit record supplies the new content.
                int rr = JarModifyRecord.shouldReplace (thisentry, jarmod);
                inf = null;
              // Copies the replacement file if found, otherwise just copies from the original jar
                if (rr != -1) {
                   if (DEBUG) System.out.println("Replacing "+thisentry.getName());
                   // Replacements are looked up by the entry's file name without its directories;
                   // sound number "2", for example, reads from "/lanrono/sounds2/".
                   inf = jarmod.get(rr).getInputStream("/lanrono/sounds"+soundno+"/", nameonly);
                   // Records never marked here are listed as unmatched after the jar is swapped.
                   jarmod.get(rr).markUsed();
                   byte[] buf2 = new byte[30000];
                   long size=0;
                   // First pass only measures the replacement's size for the entry
                   while (true) {
                        int bb = inf.read(buf2);
                        if (bb < 0) break;
                        if (DEBUG) System.out.println("Read "+bb+" bytes size now : "+size);
                        size += bb;
                   }
                   inf.close();
                   // The first stream was read to its end, so a fresh one is opened for the actual
                   // copy.
                   inf = jarmod.get(rr).getInputStream("/lanrono/sounds"+soundno+"/", nameonly);
                   if (DEBUG) System.out.println("Sets the size to "+size);
                   // The entry keeps the original's other metadata but gets the replacement's
                   // length; -1 marks the compressed size as unknown, so the output stream records
                   // the value it measures.
                   thisentry.setSize(size);
                   thisentry.setCompressedSize(-1);
                }
                else {
                    if (DEBUG) System.out.println("Copying "+thisentry.getName());
                    inf = f.getInputStream(thisentry);
                }
                if (inf != null ) {
                    // Reuses the original JarEntry, so names and order match the source jar.
                    jarout.putNextEntry(thisentry);
                    byte[] buff = new byte[30000];
                    while (true) {
                        int bb = inf.read(buff);
                        if (bb < 0) break;
                        jarout.write(buff, 0, bb);
                    }
                    inf.close();
                    jarout.closeEntry();
                }
            }
            // Both jars are closed before the delete and rename, so neither file is still held
            // open.
            jarout.close();
            f.close();
            setStatus("Made copy. Now delete and replace with the new one");
            // The original is deleted before the rename. If the rename then fails, only the copy
            // remains under its "copy" name.
            boolean ok = thisjar.delete();
            if (!ok) {
                setStatus("Could not delete "+thisjar.getName());
                return false;
            }
            ok = newjar.renameTo(new File (thisjarabspath));
            if (!ok) {
                setStatus("Could not rename "+newjar.getName()+" to "+thisjarabspath);
                return false;
            }
            setStatus("New one renamed to old one.");
            ok = true;
            String message = "";
            // At this point the jar has already been replaced, so a false result here means the
            // new jar exists but some records found no entry.
            for (int x=0; x<jarmod.size(); x++)
                if (!jarmod.get(x).wasUsed()) {
                    message += "Could not find sound entry at '" + jarmod.get(x).getName() +"', perhaps sounds have moved.\n";
                    ok = false;
                }
            if (!ok) {
                setStatus(message);
                return false;
            }
            return true;
        }
        catch (IOException e) {
            setStatus("Problem with modifying '"+mainjardest+"'. Message: "+e.getMessage());
            return false;
        }
        finally {
            // Closes whatever an exception left open; after a normal run these are second closes.
            closeQuietly(f);
            closeQuietly(jarout);
            closeQuietly(inf);
        }
    }

    public void changeSound() {
        success = false;
        setStatus("Look for KGS jar files...");
        boolean ok = lookForKgs();
        if (!ok) return;
        ok = getJars();
        if (!ok) return;
        ok = modifyJar();
        if (!ok) return;
        success = true;
        // mainjarfile is the path relative to destdir, so it can be run from that directory.
        setStatus("Success.\nFrom '"+destdir+"' click on "+mainjarfile+"\nor write 'java -jar "+mainjarfile+"'.");
    }

    /**
     * For debugging only
     */
    public void internalCall() {
        // Runs only the rewrite step on a fixed local path, with no jnlp read or download.
        mainjardest = "C:\\Go game\\org\\javaBin\\cgoban.jar";
        modifyJar ();
    }

    // For internal testing only.
    public static void main(String[] args) {
        // Replaces the shared parameters so that buildList reads freshly loaded properties.
        Main.userparam = new UserParameters();
        Main.userparam.load();
        SoundChanger sch = new SoundChanger();
        sch.setSoundNo("1");
        System.out.println("Looking...");
        sch.internalCall();
    }
}
