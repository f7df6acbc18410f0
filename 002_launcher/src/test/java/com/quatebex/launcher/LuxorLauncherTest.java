/*
 * Launches the compiled launcher as a child java process with user.home set to a temporary folder
 * and its bootstrap URL aimed at a local HTTP server, then checks exit code, output and the files
 * written under that home. setUp builds the class path and the client jar to serve; zip writes the
 * cache archive, which must exist before serve whenever a cache version is given, because serve
 * hashes it; serve writes the bootstrap file and starts the server; run stores each exit code in a
 * field. Each test calls serve, since stopServer stops that server.
 */
package com.quatebex.launcher;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.BootstrapServer;

/** Drives LuxorLauncher.main in a child JVM, as a user starts it, against the stand-in host and client. */
class LuxorLauncherTest {

    @TempDir
    Path tmp;

    private Path app;
    private Path host;
    private Path home;
    /**
     * Game cache folder where both seeded and downloaded cache files are expected.
     */
    private Path cache;
    private Path stubsJar;
    private HttpServer server;
    private int exit;

    @BeforeEach
    void setUp() throws Exception {
        app = tmp.resolve("app");
        host = Files.createDirectories(tmp.resolve("host"));
        home = tmp.resolve("home");
        cache = home.resolve(".bubbles/jagexcache/oldschool/LIVE");
        Path classes = Paths.get(LuxorLauncher.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        try (Stream<Path> files = Files.walk(classes)) {
            // The walk lists the root first and every folder before its contents, so the first
            // copy creates app and later copies find their parent in place.
            for (Path file : (Iterable<Path>) files::iterator) {
                Files.copy(file, app.resolve(classes.relativize(file).toString()));
            }
        }
        stubsJar = Paths.get(BootstrapServer.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        // Precedes serve, which hashes host/client.jar into the bootstrap file.
        Files.copy(stubsJar, host.resolve("client.jar"));
    }

    @AfterEach
    void stopServer() {
        server.stop(0);
    }

    @Test
    void freshStartSeedsCacheDownloadsClientAndStartsIt() throws Exception {
        Files.createDirectories(app.resolve("cache-seed"));
        // One-byte seed beside the classes; the first start must copy it into the cache folder.
        Files.write(app.resolve("cache-seed/main_file_cache.dat2"), new byte[] {1});
        String url = serve(null);

        String out = run(url);
        assertEquals(0, exit, out);
        assertTrue(out.contains("seeded game cache"), out);
        assertTrue(Files.exists(cache.resolve("main_file_cache.dat2")));
        assertTrue(out.contains("updated client"), out);
        assertArrayEquals(Files.readAllBytes(stubsJar), Files.readAllBytes(home.resolve(".luxor/luxor-client.jar")));
        assertTrue(out.contains("started with arguments [one, two]"), out);

        // Same home again: the installed jar is current, so no download message may appear.
        out = run(url);
        assertEquals(0, exit, out);
        assertFalse(out.contains("updated client"), out);
        assertTrue(out.contains("started with arguments [one, two]"), out);
    }

    @Test
    void badChecksumInstallsNothingAndFallsBackToCachedClient() throws Exception {
        String url = serve(null);
        Path bootstrap = host.resolve("client-bootstrap.properties");
        // Rewrites the already-written bootstrap in place; files are read per request, so the
        // launcher now expects 64 zeros as the digest and rejects the jar.
        Files.write(bootstrap, new String(Files.readAllBytes(bootstrap), StandardCharsets.UTF_8)
                .replaceAll("client.sha256=\\w+", "client.sha256=" + "0".repeat(64)).getBytes(StandardCharsets.UTF_8));

        assertTrue(exitsThenStartsCachedClient(url).contains("failed checksum"));
    }

    @Test
    void offlineStartsCachedClientOrExits() throws Exception {
        String url = serve(null);
        // From here nothing listens on the URL's port, so every download fails.
        server.stop(0);

        exitsThenStartsCachedClient(url);
    }

    @Test
    void newCacheVersionIsExtractedOnceAndUnsafeZipIsRefused() throws Exception {
        // Written before serve, which hashes cache.zip; each entry's bytes are its own name.
        zip("main_file_cache.dat2", "main_file_cache.idx255");
        String url = serve("1");

        String out = run(url);
        assertEquals(0, exit, out);
        assertTrue(out.contains("updated game cache"), out);
        assertTrue(Files.exists(cache.resolve("main_file_cache.dat2")));
        assertTrue(Files.exists(cache.resolve("main_file_cache.idx255")));
        // The recorded version is what lets the next run skip an unchanged cache.
        assertEquals("1", new String(Files.readAllBytes(home.resolve(".luxor/cache.version")), StandardCharsets.UTF_8));

        out = run(url);
        assertEquals(0, exit, out);
        assertFalse(out.contains("updated game cache"), out);

        // Stopped first, because the field is about to be replaced and stopServer would only stop
        // the newer server.
        server.stop(0);
        // An entry whose name climbs out of the cache folder; extracting it would create
        // outside.dat beside LIVE.
        zip("../outside.dat");
        // Version 2 differs from the recorded 1, forcing another update; the new port gives a new
        // URL, and the bootstrap carries the new zip's digest.
        url = serve("2");
        out = run(url);
        assertEquals(0, exit, out);
        assertTrue(out.contains("path traversal"), out);
        assertFalse(Files.exists(cache.resolveSibling("outside.dat")));
        // The refused update leaves version 1 on record, and the launcher still starts the client
        // with exit 0.
        assertEquals("1", new String(Files.readAllBytes(home.resolve(".luxor/cache.version")), StandardCharsets.UTF_8));
        assertTrue(out.contains("started with arguments [one, two]"), out);
    }

    /** Starts the stand-in host on a free port; returns the URL to give as luxor.bootstrap.url. */
    private String serve(String cacheVersion) throws Exception {
        // Port 0 binds any free port; getAddress reports the one actually chosen.
        server = BootstrapServer.start(host, 0, cacheVersion);
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/client-bootstrap.properties";
    }

    /** Writes the served cache.zip with one entry for each name. */
    private void zip(String... names) throws Exception {
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(host.resolve("cache.zip")))) {
            for (String name : names) {
                out.putNextEntry(new ZipEntry(name));
                out.write(name.getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    /** With no client cached the launcher installs none and exits 1; with one cached it starts that.
     *  Returns what the second start printed. */
    private String exitsThenStartsCachedClient(String url) throws Exception {
        String out = run(url);
        assertEquals(1, exit, out);
        assertTrue(out.contains("couldn't download the client"), out);
        // A failed download must leave no jar behind.
        assertFalse(Files.exists(home.resolve(".luxor/luxor-client.jar")));

        Files.createDirectories(home.resolve(".luxor"));
        // Places a known-good client where an earlier download would have left it.
        Files.copy(stubsJar, home.resolve(".luxor/luxor-client.jar"));
        out = run(url);
        assertEquals(0, exit, out);
        assertTrue(out.contains("started with arguments [one, two]"), out);
        return out;
    }

    /** Starts the launcher copied to app with client arguments "one two"; returns what it printed. */
    private String run(String url) throws Exception {
        // Runs the test JVM's own java binary; headless mode needs no display, and user.home
        // confines all writes to the temporary home.
        Process p = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-Djava.awt.headless=true", "-Duser.home=" + home, "-Dluxor.bootstrap.url=" + url,
                "-cp", app.toString(), LuxorLauncher.class.getName(), "one", "two")
                .redirectErrorStream(true).start();
        try (InputStream in = p.getInputStream()) {
            // Reading to end of stream before waitFor keeps the child from stalling on a full
            // pipe.
            String out = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            exit = p.waitFor();
            return out;
        }
    }
}
