/*
 * Prepares and starts a desktop game client in a fixed order. main first copies a bundled cache
 * into the user's home when the marker file is absent. It then fetches a properties file from the
 * bootstrap URL, refreshes the game cache if its version differs, resolves the client jar and runs
 * it as a child JVM. Each stage before launch catches its own failure, so a network error leaves
 * the cached jar and cache in use; only a missing jar or a failed launch ends in fatal. The
 * bootstrap Properties drive both updates, with null meaning unreachable, and every download goes
 * to a .part file that is SHA-256 checked before it is moved or extracted, while a Splash window
 * shows progress.
 */
package com.quatebex.launcher;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.JWindow;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 * Niflheim desktop launcher.
 *
 *   1. seeds the game cache from a bundled copy if none is installed
 *   2. updates the game cache and the client jar (~/.luxor/luxor-client.jar) from the bootstrap
 *   3. launches the client with the needed module re-opens
 *
 * Bootstrap, cache and client updates are best-effort: if the server is unreachable the
 * cached client is launched; only a missing client is fatal.
 */
public final class LuxorLauncher {

    /**
     * Read once at class load; a luxor.bootstrap.url system property replaces the default, and
     * fetchBootstrap always uses this value.
     */
    private static final String BOOTSTRAP_URL =
            System.getProperty("luxor.bootstrap.url", "https://launcher-host.example/downloads/client-bootstrap.properties");
    /**
     * Fully qualified main class passed to the child JVM after the classpath in launch; it must
     * exist inside the downloaded jar.
     */
    private static final String CLIENT_MAIN = "net.runelite.client.RuneLite";

    /**
     * Launcher-owned files (client jar, cache.version and the .part temporaries) all live under
     * this directory in the user's home.
     */
    private static final Path LUXOR_HOME = Paths.get(System.getProperty("user.home"), ".luxor");
    private static final Path CLIENT_JAR = LUXOR_HOME.resolve("luxor-client.jar");
    /**
     * Holds the cache version last installed by updateCacheIfStale; when the file is absent, any
     * non-blank bootstrap version counts as new.
     */
    private static final Path CACHE_VER_FILE = LUXOR_HOME.resolve("cache.version");
    /**
     * Resolved against user.home, not LUXOR_HOME; both seeding and updating write the game cache
     * here.
     */
    private static final String CACHE_REL = ".bubbles/jagexcache/oldschool/LIVE";
    private static final String SEED_DIR = "cache-seed";
    /**
     * Presence of this file inside the cache directory is the only test for an installed cache,
     * used by both seeding and updating.
     */
    private static final String MARKER = "main_file_cache.dat2";

    /**
     * Seeding runs before the bootstrap fetch so an offline first run can still have a cache.
     */
    public static void main(String[] args) {
        try {
            // Throwable is caught so a seed failure, including the RuntimeException from copyInto,
            // never stops the launch.
            seedCacheIfMissing();
        } catch (Throwable t) {
            System.err.println("[Niflheim] cache seed skipped: " + t);
        }

        // Bootstrap (optional): a failure just means we stay on the cached client + cache.
        Properties bootstrap = null;
        try {
            // Stays null on failure; the cache update is then skipped and ensureClient reuses the
            // cached jar.
            bootstrap = fetchBootstrap();
        } catch (Throwable t) {
            System.err.println("[Niflheim] bootstrap unreachable (" + t
                    + ") - using cached client + cache.");
        }

        if (bootstrap != null) {
            try {
                updateCacheIfStale(bootstrap);
            } catch (Throwable t) {
                System.err.println("[Niflheim] cache update skipped: " + t);
            }
        }

        // Resolve which client jar to run. Best-effort: if the update fails but a cached
        // client exists, fall back to it with an error. Only a missing client is fatal.
        Path jar;
        try {
            // Also gets a null bootstrap; it then throws only when CLIENT_JAR is absent, which the
            // catch below turns into the fatal dialog.
            jar = ensureClient(bootstrap);
        } catch (Throwable t) {
            System.err.println("[Niflheim] update failed: " + t);
            // Rechecked here because ensureClient can also fail on a checksum mismatch or a
            // missing client.url key while an older jar still exists.
            if (!Files.exists(CLIENT_JAR)) {
                fatal("Niflheim couldn't download the client and none is cached.\n"
                        + "Check your internet connection and try again.\n\n" + t);
                // fatal exits the JVM, but this return is still needed so Java's
                // definite-assignment rule accepts jar below.
                return;
            }
            jar = CLIENT_JAR;
            System.err.println("[Niflheim] falling back to cached client at " + jar);
        }

        try {
            // On success launch never returns, because it exits with the child's status.
            launch(jar, args);
        } catch (Throwable t) {
            fatal("[Niflheim] failed to start the client:\n" + t);
        }
    }

    /** Download the client jar (if missing or sha changed) and return its path.
     *  bootstrap may be null (network down) — then any existing cached client is reused. */
    private static Path ensureClient(Properties bootstrap) throws Exception {
        // Created first so both the .part file and CLIENT_JAR can be written on a first run.
        Files.createDirectories(LUXOR_HOME);

        if (bootstrap == null) {
            if (Files.exists(CLIENT_JAR)) {
                System.err.println("[Niflheim] no bootstrap - using cached client.");
                return CLIENT_JAR;
            }
            throw new IOException("No bootstrap available and no cached client to fall back to.");
        }

        String clientUrl = require(bootstrap, "client.url");
        // Trimmed and lower-cased because sha256 returns lower-case hex, so an upper-case digest
        // in the bootstrap still matches.
        String expected = require(bootstrap, "client.sha256").trim().toLowerCase();

        // Hashing the whole existing jar each start decides whether to download; a corrupt or
        // truncated jar fails the compare and is replaced.
        if (Files.exists(CLIENT_JAR) && sha256(CLIENT_JAR).equals(expected)) {
            return CLIENT_JAR; // already up to date — no splash, no download
        }

        Splash splash = Splash.show("Updating Niflheim client...");
        try {
            // Downloaded beside the real jar so an interrupted or bad transfer never overwrites a
            // working CLIENT_JAR.
            Path tmp = LUXOR_HOME.resolve("luxor-client.jar.part");
            download(clientUrl, tmp, splash);

            String actual = sha256(tmp);
            // On mismatch the temp file is deleted and the exception sends main to its fallback on
            // the previous jar.
            if (!actual.equals(expected)) {
                Files.deleteIfExists(tmp);
                throw new IOException("Downloaded client failed checksum (expected " + expected
                        + ", got " + actual + ")");
            }
            try {
                // Atomic move first so CLIENT_JAR is either the old or the new file; if the file
                // system rejects atomic moves, the plain replace below runs.
                Files.move(tmp, CLIENT_JAR, StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE);
            } catch (Exception e) {
                Files.move(tmp, CLIENT_JAR, StandardCopyOption.REPLACE_EXISTING);
            }
            System.out.println("[Niflheim] updated client -> " + CLIENT_JAR + " (" + expected + ")");
            return CLIENT_JAR;
        } finally {
            splash.close();
        }
    }

    /** Download and extract the game cache when the bootstrap names a version that differs
     *  from the installed one, or when no cache is installed. */
    private static void updateCacheIfStale(Properties bootstrap) throws Exception {
        // A missing or blank cache.version disables cache updating entirely, even when no cache is
        // installed.
        String version = bootstrap.getProperty("cache.version");
        if (version == null || version.trim().isEmpty()) {
            return;
        }
        String wanted = version.trim();
        Path cacheDir = Paths.get(System.getProperty("user.home")).resolve(CACHE_REL);
        // Both conditions must hold to skip: installed "42" and wanted "42" with no marker still
        // downloads, as does a marker with another recorded version.
        boolean present = Files.exists(cacheDir.resolve(MARKER));
        String installed = Files.exists(CACHE_VER_FILE)
                ? new String(Files.readAllBytes(CACHE_VER_FILE), StandardCharsets.UTF_8).trim() : "";
        if (present && wanted.equals(installed)) {
            return;
        }

        // Required only once an update is due, so a bootstrap without cache.url works while the
        // cache is current.
        String cacheUrl = require(bootstrap, "cache.url");
        String expected = require(bootstrap, "cache.sha256").trim().toLowerCase();

        Splash splash = Splash.show("Updating game cache...");
        try {
            Files.createDirectories(LUXOR_HOME);
            Path tmp = LUXOR_HOME.resolve("luxor-cache.zip.part");
            download(cacheUrl, tmp, splash);

            String actual = sha256(tmp);
            if (!actual.equals(expected)) {
                Files.deleteIfExists(tmp);
                throw new IOException("Downloaded cache failed checksum (expected " + expected
                        + ", got " + actual + ")");
            }
            Files.createDirectories(cacheDir);
            // Extracts over the existing directory without clearing it, so files absent from the
            // zip remain.
            unzipInto(tmp, cacheDir);
            Files.deleteIfExists(tmp);
            // Written last, so a failed download or extraction leaves the old version recorded and
            // the next run retries.
            Files.write(CACHE_VER_FILE, wanted.getBytes(StandardCharsets.UTF_8));
            System.out.println("[Niflheim] updated game cache -> " + cacheDir + " (" + wanted + ")");
        } finally {
            splash.close();
        }
    }

    /** Extract a zip into dest, rejecting entries that would land outside it. */
    private static void unzipInto(Path zip, Path dest) throws IOException {
        // Absolute and normalised so the startsWith test below compares paths in the same form.
        Path root = dest.toAbsolutePath().normalize();
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) {
            byte[] buf = new byte[65536];
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                // An entry such as "../x" normalises to outside root and fails the prefix test,
                // aborting extraction; entries already written stay.
                Path target = root.resolve(entry.getName()).normalize();
                if (!target.startsWith(root)) {
                    throw new IOException("Unsafe cache zip entry (path traversal): " + entry.getName());
                }
                if (entry.isDirectory()) {
                    Files.createDirectories(target);
                } else {
                    // The parent is created for every file because a zip need not list directory
                    // entries before their files.
                    Files.createDirectories(target.getParent());
                    try (OutputStream out = Files.newOutputStream(target)) {
                        int n;
                        // read returns -1 at the end of the current entry, not the whole zip, so
                        // this loop copies one entry.
                        while ((n = in.read(buf)) != -1) {
                            out.write(buf, 0, n);
                        }
                    }
                }
                in.closeEntry();
            }
        }
    }

    /**
     * Ten-second connect and read limits bound how long an unreachable server delays startup; any
     * IOException goes to main, which then treats the bootstrap as absent.
     */
    private static Properties fetchBootstrap() throws IOException {
        URLConnection c = new URL(BOOTSTRAP_URL).openConnection();
        c.setConnectTimeout(10000);
        c.setReadTimeout(10000);
        c.setRequestProperty("User-Agent", "NiflheimLauncher");
        Properties p = new Properties();
        try (InputStream in = c.getInputStream()) {
            // Keys read from it elsewhere are client.url, client.sha256, cache.version, cache.url
            // and cache.sha256.
            p.load(in);
        }
        return p;
    }

    /**
     * Streams url into dest, replacing its contents, and reports a percentage to the splash while
     * copying.
     */
    private static void download(String url, Path dest, Splash splash) throws IOException {
        URLConnection c = new URL(url).openConnection();
        c.setConnectTimeout(15000);
        c.setReadTimeout(60000);
        c.setRequestProperty("User-Agent", "NiflheimLauncher");
        // -1 when the server sends no length; progress is then never reported and the bar stays
        // indeterminate.
        long total = c.getContentLengthLong();
        try (InputStream in = c.getInputStream(); OutputStream out = Files.newOutputStream(dest)) {
            byte[] buf = new byte[65536];
            long done = 0;
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
                done += n;
                // Multiplying before dividing in long keeps precision: 32768 of 65536 bytes gives
                // 3276800 / 65536 = 50.
                if (total > 0) splash.progress((int) (done * 100 / total));
            }
        }
    }

    /** Exec the client jar with the module re-opens it needs. */
    private static void launch(Path jar, String[] args) throws Exception {
        // Uses the java binary of the runtime running the launcher, choosing java.exe when os.name
        // contains "win".
        String java = Paths.get(System.getProperty("java.home"), "bin",
                System.getProperty("os.name", "").toLowerCase().contains("win") ? "java.exe" : "java")
                .toString();

        List<String> cmd = new ArrayList<>();
        cmd.add(java);
        // These flags open JDK internal packages to classpath code (the unnamed module) so the
        // client jar may access them reflectively.
        cmd.add("--add-opens=java.base/java.lang=ALL-UNNAMED");
        cmd.add("--add-opens=java.base/java.lang.reflect=ALL-UNNAMED");
        cmd.add("--add-opens=java.desktop/sun.awt=ALL-UNNAMED");
        cmd.add("--add-opens=java.desktop/java.awt=ALL-UNNAMED");
        if (System.getProperty("os.name", "").toLowerCase().contains("mac")) {
            cmd.add("--add-exports=java.desktop/com.apple.eawt=ALL-UNNAMED");
        }
        cmd.add("-cp");
        cmd.add(jar.toString());
        cmd.add(CLIENT_MAIN);
        // Launcher arguments are passed through unchanged after the main class.
        cmd.addAll(Arrays.asList(args));

        // inheritIO shares the launcher's console, so the client's output appears where the
        // launcher's does.
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        System.exit(p.waitFor()); // exit with the client's status
    }

    /** Copy a cache bundled next to the launcher into place when no cache is installed yet. */
    private static void seedCacheIfMissing() throws Exception {
        Path cacheDir = Paths.get(System.getProperty("user.home")).resolve(CACHE_REL);
        // Same marker test as updateCacheIfStale; a directory without the marker is seeded over.
        if (Files.exists(cacheDir.resolve(MARKER))) {
            return;
        }
        // Looked up next to the launcher jar, so a jar in /opt/app uses /opt/app/cache-seed.
        Path seedDir = appDir().resolve(SEED_DIR);
        if (!Files.isDirectory(seedDir)) {
            System.err.println("[Niflheim] no bundled cache-seed at " + seedDir
                    + " - relying on network download");
            return;
        }
        Files.createDirectories(cacheDir);
        // Files.walk yields seedDir itself first; relativize then gives an empty path and copyInto
        // just creates cacheDir again.
        try (Stream<Path> files = Files.walk(seedDir)) {
            // CACHE_VER_FILE is not written, so the next reachable bootstrap with a cache.version
            // downloads a cache over the seeded files.
            files.forEach(file -> copyInto(seedDir, cacheDir, file));
        }
        System.out.println("[Niflheim] seeded game cache -> " + cacheDir);
    }

    private static void copyInto(Path sourceRoot, Path targetRoot, Path file) {
        try {
            // Converting to a String before resolving lets source and target sit on different file
            // system providers, which resolve(Path) would reject.
            Path target = targetRoot.resolve(sourceRoot.relativize(file).toString());
            if (Files.isDirectory(file)) {
                Files.createDirectories(target);
            } else {
                Files.createDirectories(target.getParent());
                Files.copy(file, target, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException e) {
            // Wrapped because the forEach lambda cannot throw checked exceptions; it escapes
            // seedCacheIfMissing and main logs it as a skipped seed.
            throw new RuntimeException(e);
        }
    }

    /** Directory containing the launcher jar (or the classes directory when run unpacked). */
    private static Path appDir() throws Exception {
        Path location = Paths.get(LuxorLauncher.class.getProtectionDomain().getCodeSource()
                .getLocation().toURI());
        // A jar location is a file, so its parent directory is returned; an unpacked classes
        // directory is returned as is.
        return Files.isDirectory(location) ? location : location.getParent();
    }

    /**
     * Absent and whitespace-only values fail alike; the untrimmed value is returned, so callers
     * trim where needed.
     */
    private static String require(Properties p, String key) throws IOException {
        String v = p.getProperty(key);
        if (v == null || v.trim().isEmpty()) {
            throw new IOException("Bootstrap missing '" + key + "'");
        }
        return v;
    }

    private static String sha256(Path file) throws Exception {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        try (InputStream in = Files.newInputStream(file)) {
            byte[] buf = new byte[65536];
            int n;
            while ((n = in.read(buf)) != -1) {
                md.update(buf, 0, n);
            }
        }
        // Each byte becomes two lower-case hex digits, high nibble first: byte 0xA3 gives "a3",
        // and the 0xF masks drop sign extension; the result is 64 characters.
        StringBuilder sb = new StringBuilder();
        for (byte b : md.digest()) {
            sb.append(Character.forDigit((b >> 4) & 0xF, 16))
                    .append(Character.forDigit(b & 0xF, 16));
        }
        return sb.toString();
    }

    private static void fatal(String msg) {
        System.err.println(msg);
        // The dialog is shown only when a display exists, and any Swing error is swallowed so the
        // exit below still runs.
        if (!GraphicsEnvironment.isHeadless()) {
            try {
                JOptionPane.showMessageDialog(null, msg, "Niflheim",
                        JOptionPane.ERROR_MESSAGE);
            } catch (Throwable ignored) {
            }
        }
        System.exit(1);
    }

    /** Small progress window shown while the client or cache is downloading. */
    private static final class Splash {
        private JWindow window;
        private JProgressBar bar;

        static Splash show(String title) {
            Splash s = new Splash();
            if (GraphicsEnvironment.isHeadless()) return s;
            try {
                // Builds the window on the Swing event thread and blocks until done, so the fields
                // are set before show returns.
                SwingUtilities.invokeAndWait(() -> {
                    s.window = new JWindow();
                    s.window.setSize(new Dimension(320, 90));
                    s.window.setLocationRelativeTo(null);
                    s.window.getContentPane().setBackground(new Color(20, 20, 24));

                    JLabel label = new JLabel(title, SwingConstants.CENTER);
                    label.setForeground(new Color(255, 144, 64));
                    label.setBorder(BorderFactory.createEmptyBorder(12, 12, 6, 12));

                    s.bar = new JProgressBar(0, 100);
                    // Indeterminate until the first progress call, which only happens when the
                    // content length is known.
                    s.bar.setIndeterminate(true);
                    s.bar.setBorder(BorderFactory.createEmptyBorder(0, 16, 16, 16));

                    s.window.add(label, BorderLayout.CENTER);
                    s.window.add(s.bar, BorderLayout.SOUTH);
                    s.window.setVisible(true);
                });
            } catch (Throwable t) {
                // no UI — updater still works silently
            }
            return s;
        }

        void progress(int pct) {
            if (bar == null) return;
            // Posted to the event thread because progress is called from the downloading thread;
            // the value is clamped to 0..100.
            SwingUtilities.invokeLater(() -> {
                bar.setIndeterminate(false);
                bar.setValue(Math.max(0, Math.min(100, pct)));
            });
        }

        void close() {
            if (window == null) return;
            // Queued after any pending progress updates, so dispose runs once those have been
            // applied.
            SwingUtilities.invokeLater(window::dispose);
        }
    }

    private LuxorLauncher() {
    }
}
