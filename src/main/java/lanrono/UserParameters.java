package lanrono;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Properties;

/**
 * Personal parameters
 * from properties file.
 */
public class UserParameters {
    public static String userpackage = "lanrono";
    private static String userfilename = "KGSmodv11.properties";
    private String actualload = "";
    private Properties userparam;
    private boolean dirty;
    public static boolean DEBUG = false;


    /**
     * The first load, with actualload empty, opens the location as a URL, which is the default
     * packaged with the classes. Later loads open it as a file path. Any failure resets actualload
     * to "", so store falls back to the computed path.
     */
    private void loadAt(String filelocation) {
        try {
            InputStream fis;
            if (actualload.equals("")) { // None loaded yet.
                 URL ufile = new URL(filelocation);
                 fis = ufile.openStream();
            }
            else
                fis = new FileInputStream(filelocation);
            userparam = new Properties();
            try {
                userparam.load(fis);
            }
            finally {
                fis.close();
            }
            if (!actualload.equals("")) actualload = filelocation;
        }
        catch (FileNotFoundException e) {
            if (DEBUG) System.out.println("UserParameters.loadAt file not found "+e.getMessage());
            actualload = "";
            return;
        }
        catch (IOException e) {
            System.out.println("UserParameters.loadAt IO Exception "+e.getMessage());
            actualload="";
            return;
        }
    }

    /**
     * Works out the path of the user file from where the
     * caller's resource is found, next to the jar or class directory.
     * @param atpackage
     * @param atuserfilename
     * @param originalname
     * @param caller
     * @return path of the user file, or "" if the resource is not found
     */

    public static String getUserFileName(String atpackage, String atuserfilename, String originalname, Object caller) {
        // Maps the resource URL to a file beside the jar or class tree.
        // "jar:file:/opt/app/lanrono.jar!/lanrono/KGSmodv11.properties" becomes
        // "/opt/app/KGSmodv11.properties", and
        // "file:/proj/build/classes/lanrono/KGSmodv11.properties" becomes
        // "/proj/KGSmodv11.properties". A missing resource gives "".
        URL url = caller.getClass().getResource("/"+atpackage+"/"+originalname);
        String userfile = "";
        if (url != null) userfile = url.toString();
        if (userfile.startsWith("jar:")) {
            userfile = userfile.substring(4);
            if (userfile.contains(".jar!")) {
                int x = userfile.indexOf(".jar!");
                int y = x;
                while (x > 0 && userfile.charAt(x) != '/' && userfile.charAt(x) != '\\') x--;
                if (x > 0) {
                    userfile = userfile.substring(0, x) + userfile.substring(y+5);
                }
            }
        }
        if (userfile.startsWith("file:")) {
            userfile = userfile.substring(5);
        }
     //  Spaces replaced with %20 , so return a space
        userfile = userfile.replaceAll("%20", " ");
        // The last occurrence of the package name is used, so a directory of that name higher in
        // the path does not cut the path short.
        int xx = userfile.indexOf(atpackage);
        if (xx >= 0) {
            while (userfile.indexOf(atpackage, xx + 1) >= 0) xx = userfile.indexOf(atpackage, xx + 1);
        }
        if (xx > 0) {
            userfile = userfile.substring(0, xx)+atuserfilename;
        }
        xx = userfile.indexOf("build/classes/");
        if (xx > 0) {
            userfile = userfile.substring(0, xx) + atuserfilename;
        }
        return userfile;
    }

    private String getUserFileName () {
        return getUserFileName(userpackage, userfilename, userfilename, this);
    }

    /**
     * Loads the user properties from the user file if it is readable,
     * otherwise reads the defaults and sets dirty.
     * @return true if the user file was loaded
     */
    public boolean load () {
        actualload = "";
        String userfile = getUserFileName();
        // Resolved relative to this class's package, so the default is the packaged copy, read as
        // a URL.
        String defaultload = getClass().getResource(userfilename).toString();
        System.out.println("UserParameters Found file "+userfile);
        System.out.println("UserParameters Found default url "+defaultload);
        if (userfile == null || userfile.equals("") || !new File(userfile).canRead()) {
            System.out.println("UserParameters Reading defaults.");
            dirty = true;
            loadAt (defaultload);
            return false;
        }
        else {
            System.out.println("UserParameters Loading from "+userfile);
        }
        // Set before loadAt so the path is opened as a file rather than a URL, and kept for store.
        actualload = userfile;
        loadAt (userfile);
        dirty = false;
        return true;
    }

       public String getProperty(String par) {
        return userparam.getProperty(par);
    }

    public void setProperty(String key, String par) {
        userparam.setProperty(key, par);
        dirty = true;
    }

    /**
     * Eg in format : "10,20,5,3"
     * @param key
     * @param ii
     */
    public void setPropertyInt(String key, int[] ii) {
        String s = "";
        // For example, {10,20,5,3} gives "10,20,5,3", and an empty array gives "".
        for (int n=0; n<ii.length; n++) s = s + ((n==0)?"":",") + Integer.toString(ii[n]);
        setProperty(key, s);
    }

    /**
     * Elements that are not integers become -1, e.g. "10,x,5" gives {10,-1,5}. A missing key gives
     * null.
     */
    public int[] getPropertyInt(String key) {
        String s = getProperty(key);
        if (s==null) return null;
        String[] slp = s.split(",");
        int[] ii = new int[slp.length];
        for (int n=0; n<ii.length; n++) {
            int i = -1;
            try {
                i = Integer.parseInt(slp[n]);
            }
            catch (NumberFormatException e) {
                // not an integer
            }
            ii[n] = i;
        }
        return ii;
    }

    /**
     * Save user's settings into properties file.
     */
    public void store () {
        // Writes back to the file actually loaded, or else to the computed user path. A missing
        // file is created, while an existing read-only one is skipped.
        String userfile = actualload;
        if (actualload.equals("")) userfile = getUserFileName();
        File f = new File(userfile);
        boolean exists = f.exists();
        boolean writeable = f.canWrite();
        if (!writeable && exists) {
            System.out.println("UserParameters could not write "+userfile);
            return;
        }
        try {
            FileOutputStream fos = new FileOutputStream (f);
            try {
                userparam.store(fos, "Automatically saved");
            }
            finally {
                fos.close();
            }
        }
        catch (IOException e) {
            System.out.println("UserParameters could not write "+userfile+" Reason "+e.getMessage());
        }
    }

    // Testing
    public static void main(String[] args) {
        System.out.println("UserParameters test main");
        UserParameters up = new UserParameters();
        System.out.println("Load :");
        up.load();
        System.out.println("Store :");
        up.store();
    }
    
}
