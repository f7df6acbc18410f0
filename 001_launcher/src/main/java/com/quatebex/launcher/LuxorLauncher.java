/*
 * Prepares and starts a desktop game client in three steps run by main. First it copies a bundled
 * cache snapshot into the user's home when a marker file is absent. Next it makes sure the
 * per-user client jar matches the checksum named in a remote properties file, downloading a new
 * one into a temporary file and moving it into place only after sha256 agrees, while a Splash
 * window shows progress. Finally it runs that jar in a child JVM and exits with the child's
 * status. A seeding error is only logged, an update error falls back to any jar already on disk,
 * and only a missing jar or a launch failure ends in fatal.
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

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.JWindow;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 * Luxor application entry dispatcher.
 *
 * Responsibilities (in order):
 *  1. Seed the game cache into the user's jagexcache from the bundled
 *     cache-seed directory when main_file_cache.dat2 is missing.
 *  2. Auto-update the client jar from the bootstrap server. The client jar is
 *     SHA-256-verified before launch and cached at ~/.luxor/luxor-client.jar.
 *  3. Spawn the client with --add-opens and the client jar as its classpath.
 */
public final class LuxorLauncher
{
	/**
	 * The luxor.bootstrap.url system property can override this; the properties file it names must
	 * supply client.url and client.sha256.
	 */
	private static final String BOOTSTRAP_URL = System.getProperty("luxor.bootstrap.url", "https://bootstrap-host.example/downloads/client-bootstrap.properties");
	private static final String CLIENT_MAIN = "net.runelite.client.RuneLite";
	private static final Path LUXOR_HOME = Paths.get(System.getProperty("user.home"), ".luxor");
	private static final Path CLIENT_JAR = LUXOR_HOME.resolve("luxor-client.jar");
	private static final String CACHE_REL = ".bubbles/jagexcache/oldschool/LIVE";
	private static final String SEED_DIR = "cache-seed";
	/**
	 * If this one file exists in the cache directory, seeding is skipped, even when other cache
	 * files are absent.
	 */
	private static final String MARKER = "main_file_cache.dat2";

	public static void main(String[] args)
	{
		// Seeding errors, including the RuntimeException that wraps a copy failure, are printed
		// and ignored so the update and launch still run.
		try
		{
			seedCacheIfMissing();
		}
		catch (Throwable t)
		{
			System.err.println("[Luxor] cache seed skipped: " + t);
		}

		Path clientJar;
		try
		{
			clientJar = ensureClient();
		}
		catch (Throwable t)
		{
			System.err.println("[Luxor] update failed: " + t);
			// ensureClient already returns the cached jar when only the bootstrap fetch fails, so
			// this path covers later failures such as a missing key, a bad checksum or a broken
			// download.
			if (!Files.exists(CLIENT_JAR))
			{
				fatal("Luxor couldn't download the client and none is cached.\n"
					+ "Check your internet connection and try again.\n\n" + t);
				// fatal exits the JVM, so this return only keeps clientJar definitely assigned
				// under Java's rules.
				return;
			}
			clientJar = CLIENT_JAR; // run the last good copy
			System.err.println("[Luxor] falling back to cached client at " + clientJar);
		}

		try
		{
			launch(clientJar, args);
		}
		catch (Throwable t)
		{
			fatal("[Luxor] failed to start the client:\n" + t);
		}
	}

	/** Fetch bootstrap, download+verify the client jar if needed, return its path. */
	private static Path ensureClient() throws Exception
	{
		// Created first so the .part file and the final jar have a parent directory.
		Files.createDirectories(LUXOR_HOME);

		Properties p;
		try
		{
			p = fetchBootstrap();
		}
		catch (Exception offline)
		{
			if (Files.exists(CLIENT_JAR))
			{
				// Update check failed but a cached client exists — run it.
				System.err.println("[Luxor] update check failed (" + offline + ") — using cached client.");
				return CLIENT_JAR;
			}
			throw offline;
		}

		String url = require(p, "client.url");
		// Lower-cased because sha256 emits lower-case hex; an upper-case value in the bootstrap
		// would otherwise never match.
		String wantSha = require(p, "client.sha256").trim().toLowerCase();

		// Hashing the whole cached jar on every start means an altered or partly written jar
		// counts as stale and is fetched again.
		boolean upToDate = Files.exists(CLIENT_JAR)
			&& sha256(CLIENT_JAR).equals(wantSha);
		if (upToDate)
		{
			return CLIENT_JAR;
		}

		// Shown only when a download is needed; the finally block closes it whether the download
		// succeeds or throws.
		Splash splash = Splash.show("Updating Luxor client…");
		try
		{
			// Downloading to a side file keeps the previous jar intact until the new one passes
			// the checksum.
			Path tmp = LUXOR_HOME.resolve("luxor-client.jar.part");
			download(url, tmp, splash); // streams, updates splash progress
			String got = sha256(tmp);
			if (!got.equals(wantSha))
			{
				Files.deleteIfExists(tmp);
				throw new IOException("Downloaded client failed checksum (expected "
					+ wantSha + ", got " + got + ")");
			}
			// Atomic-ish swap into place.
			try
			{
				// ATOMIC_MOVE can fail on file systems that do not support it; the retry then
				// replaces the jar with a plain move.
				Files.move(tmp, CLIENT_JAR,
					StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
			}
			catch (Exception e)
			{
				Files.move(tmp, CLIENT_JAR, StandardCopyOption.REPLACE_EXISTING);
			}
			System.out.println("[Luxor] updated client -> " + CLIENT_JAR + " (" + wantSha + ")");
			return CLIENT_JAR;
		}
		finally
		{
			splash.close();
		}
	}

	private static Properties fetchBootstrap() throws IOException
	{
		URLConnection c = new URL(BOOTSTRAP_URL).openConnection();
		c.setConnectTimeout(10_000);
		c.setReadTimeout(10_000);
		c.setRequestProperty("User-Agent", "LuxorLauncher");
		Properties p = new Properties();
		try (InputStream in = c.getInputStream())
		{
			p.load(in);
		}
		return p;
	}

	private static void download(String url, Path dest, Splash splash) throws IOException
	{
		URLConnection c = new URL(url).openConnection();
		c.setConnectTimeout(15_000);
		c.setReadTimeout(60_000);
		c.setRequestProperty("User-Agent", "LuxorLauncher");
		// getContentLengthLong returns -1 when no length is sent; progress is then never called
		// and the bar stays indeterminate.
		long total = c.getContentLengthLong();
		try (InputStream in = c.getInputStream();
			 OutputStream out = Files.newOutputStream(dest))
		{
			byte[] buf = new byte[65536];
			long done = 0;
			int n;
			while ((n = in.read(buf)) != -1)
			{
				out.write(buf, 0, n);
				done += n;
				if (total > 0)
				{
					// Multiplying before dividing keeps whole-percent precision: 30,000,000 of
					// 120,000,000 bytes shows 25.
					splash.progress((int) (done * 100 / total));
				}
			}
		}
	}

	/** Spawn the client with the required --add-opens and the client jar as classpath. */
	private static void launch(Path clientJar, String[] args) throws Exception
	{
		// Uses the java binary of the JVM running the launcher, choosing java.exe when os.name
		// contains "win".
		String java = Paths.get(System.getProperty("java.home"), "bin",
			System.getProperty("os.name", "").toLowerCase().contains("win") ? "java.exe" : "java").toString();

		List<String> cmd = new ArrayList<>();
		cmd.add(java);
		cmd.add("--add-opens=java.base/java.lang=ALL-UNNAMED");
		cmd.add("--add-opens=java.base/java.lang.reflect=ALL-UNNAMED");
		cmd.add("--add-opens=java.desktop/sun.awt=ALL-UNNAMED");
		cmd.add("--add-opens=java.desktop/java.awt=ALL-UNNAMED");
		// Single classpath: the Luxor client jar.
		cmd.add("-cp");
		cmd.add(clientJar.toString());
		cmd.add(CLIENT_MAIN);
		// Launcher arguments pass through unchanged after the main class name.
		cmd.addAll(Arrays.asList(args));

		// inheritIO shares this process's console streams with the client; waitFor blocks until it
		// exits and its exit code becomes the launcher's.
		Process p = new ProcessBuilder(cmd).inheritIO().start();
		System.exit(p.waitFor());
	}

	/** Seed the game cache from the bundled snapshot if main_file_cache.dat2 is missing. */
	private static void seedCacheIfMissing() throws Exception
	{
		Path cache = Paths.get(System.getProperty("user.home")).resolve(CACHE_REL);
		if (Files.exists(cache.resolve(MARKER)))
		{
			return;
		}
		// The seed directory is looked up beside the launcher's code location, not in the working
		// directory.
		Path seedRoot = appDir().resolve(SEED_DIR);
		if (!Files.isDirectory(seedRoot))
		{
			System.err.println("[Luxor] no bundled cache-seed at " + seedRoot
				+ " — relying on network download");
			return;
		}
		Files.createDirectories(cache);
		try (Stream<Path> walk = Files.walk(seedRoot))
		{
			walk.forEach(src ->
			{
				try
				{
					Path rel = seedRoot.relativize(src);
					Path dst = cache.resolve(rel.toString());
					if (Files.isDirectory(src))
					{
						Files.createDirectories(dst);
					}
					else
					{
						Files.createDirectories(dst.getParent());
						// REPLACE_EXISTING overwrites files a partial cache already has, since
						// only the marker's absence triggered seeding.
						Files.copy(src, dst, StandardCopyOption.REPLACE_EXISTING);
					}
				}
				catch (IOException e)
				{
					// forEach lambdas cannot throw checked exceptions, so the IOException is
					// wrapped; it stops the walk and reaches main's catch.
					throw new RuntimeException(e);
				}
			});
		}
		System.out.println("[Luxor] seeded game cache -> " + cache);
	}

	private static Path appDir() throws Exception
	{
		Path codeLocation = Paths.get(LuxorLauncher.class.getProtectionDomain()
			.getCodeSource().getLocation().toURI());
		// The code source is a directory when running from compiled classes and the jar file
		// otherwise, in which case its parent directory is used.
		return Files.isDirectory(codeLocation) ? codeLocation : codeLocation.getParent();
	}

	private static String require(Properties p, String key) throws IOException
	{
		String v = p.getProperty(key);
		// Whitespace-only values count as missing, so a blank key fails with a named error rather
		// than yielding an empty URL or hash.
		if (v == null || v.trim().isEmpty())
		{
			throw new IOException("Bootstrap missing '" + key + "'");
		}
		return v;
	}

	private static String sha256(Path file) throws Exception
	{
		MessageDigest md = MessageDigest.getInstance("SHA-256");
		try (InputStream in = Files.newInputStream(file))
		{
			byte[] buf = new byte[65536];
			int n;
			while ((n = in.read(buf)) != -1)
			{
				md.update(buf, 0, n);
			}
		}
		StringBuilder sb = new StringBuilder();
		for (byte b : md.digest())
		{
			// Each byte becomes two lower-case hex digits, high nibble first; byte 0x3F gives
			// "3f", so the 32-byte digest yields 64 characters.
			sb.append(Character.forDigit((b >> 4) & 0xF, 16))
				.append(Character.forDigit(b & 0xF, 16));
		}
		return sb.toString();
	}

	private static void fatal(String msg)
	{
		System.err.println(msg);
		// When headless only the stderr message appears; a failure showing the dialog is swallowed
		// so the exit still happens.
		if (!GraphicsEnvironment.isHeadless())
		{
			try
			{
				JOptionPane.showMessageDialog(null, msg, "Luxor", JOptionPane.ERROR_MESSAGE);
			}
			catch (Throwable ignored)
			{
			}
		}
		System.exit(1);
	}

	/** Tiny Swing splash with a progress bar shown while downloading the client. */
	private static final class Splash
	{
		/**
		 * Both stay null when headless or when building the window failed, and progress and close
		 * then do nothing.
		 */
		private JWindow window;
		private JProgressBar bar;

		static Splash show(String label)
		{
			Splash s = new Splash();
			if (GraphicsEnvironment.isHeadless())
			{
				return s;
			}
			try
			{
				// invokeAndWait builds the window on the event dispatch thread and returns only
				// once it is visible, before the download starts.
				SwingUtilities.invokeAndWait(() ->
				{
					s.window = new JWindow();
					s.window.setSize(new Dimension(320, 90));
					s.window.setLocationRelativeTo(null);
					s.window.getContentPane().setBackground(new Color(20, 20, 24));
					JLabel text = new JLabel(label, SwingConstants.CENTER);
					text.setForeground(new Color(255, 144, 64));
					text.setBorder(BorderFactory.createEmptyBorder(12, 12, 6, 12));
					s.bar = new JProgressBar(0, 100);
					s.bar.setIndeterminate(true);
					s.bar.setBorder(BorderFactory.createEmptyBorder(0, 16, 16, 16));
					s.window.add(text, BorderLayout.CENTER);
					s.window.add(s.bar, BorderLayout.SOUTH);
					s.window.setVisible(true);
				});
			}
			catch (Throwable ignored)
			{
			}
			return s;
		}

		void progress(int pct)
		{
			if (bar == null)
			{
				return;
			}
			SwingUtilities.invokeLater(() ->
			{
				bar.setIndeterminate(false);
				// Clamped to 0..100 in case the bytes read exceed the advertised length.
				bar.setValue(Math.max(0, Math.min(100, pct)));
			});
		}

		void close()
		{
			if (window == null)
			{
				return;
			}
			// Disposal is queued on the event thread without waiting, so ensureClient returns at
			// once.
			SwingUtilities.invokeLater(() -> window.dispose());
		}
	}

	private LuxorLauncher()
	{
	}
}
