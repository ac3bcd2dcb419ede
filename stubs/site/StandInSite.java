/*
 * Stand-in for the game's download site, which is not rebuilt here. It serves the files under
 * stubs/site/www on 127.0.0.1 only; a folder there whose name ends in ".jar" is served as a jar
 * built from its files, with META-INF/MANIFEST.MF as the manifest.
 * Start it from the project's root: java stubs/site/StandInSite.java [port]   (default 8765)
 */
package site;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class StandInSite {

    public static HttpServer start(final File root, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                File f = new File(root, ex.getRequestURI().getPath());
                byte[] body = null;
                if (f.getCanonicalPath().startsWith(root.getCanonicalPath() + File.separator)) {
                    if (f.isDirectory() && f.getName().endsWith(".jar")) body = buildJar(f);
                    else if (f.isFile()) body = Files.readAllBytes(f.toPath());
                }
                send(ex, body);
            }
        });
        server.start();
        return server;
    }

    /** Answers with the body, or 404 where it is null. */
    public static void send(HttpExchange ex, byte[] body) throws IOException {
        if (body == null) {
            ex.sendResponseHeaders(404, -1);
        }
        else {
            ex.sendResponseHeaders(200, body.length);
            OutputStream out = ex.getResponseBody();
            out.write(body);
        }
        ex.close();
    }

    private static byte[] buildJar(File dir) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        Manifest manifest = new Manifest();
        File mf = new File(dir, "META-INF/MANIFEST.MF");
        if (mf.isFile()) {
            FileInputStream in = new FileInputStream(mf);
            manifest.read(in);
            in.close();
        }
        JarOutputStream jar = new JarOutputStream(bytes, manifest);
        addFiles(jar, dir, "");
        jar.close();
        return bytes.toByteArray();
    }

    private static void addFiles(JarOutputStream jar, File dir, String prefix) throws IOException {
        String[] names = dir.list();
        Arrays.sort(names);
        for (String name : names) {
            File f = new File(dir, name);
            if (f.isDirectory()) addFiles(jar, f, prefix + name + "/");
            else if (!(prefix + name).equals("META-INF/MANIFEST.MF")) {
                jar.putNextEntry(new JarEntry(prefix + name));
                jar.write(Files.readAllBytes(f.toPath()));
                jar.closeEntry();
            }
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        start(new File("stubs/site/www"), port);
        System.out.println("Stand-in site: http://127.0.0.1:" + port + "/client.jnlp (Ctrl-C to stop)");
    }
}
