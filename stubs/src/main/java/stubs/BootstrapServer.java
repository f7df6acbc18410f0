/*
 * Stand-in for the launchers' download host (the real one can't be had here). It serves the files
 * of one folder on 127.0.0.1 and writes that folder's client-bootstrap.properties, pointing back at
 * itself, with the SHA-256 of the client jar and, when a cache version is given, of the cache zip.
 *
 * java -cp <stubs jar> stubs.BootstrapServer DIR PORT [CACHE_VERSION]
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.Properties;

public final class BootstrapServer {

    public static void main(String[] args) throws Exception {
        HttpServer server = start(Paths.get(args[0]), Integer.parseInt(args[1]),
                args.length > 2 ? args[2] : null);
        System.out.println("luxor.bootstrap.url=http://127.0.0.1:" + server.getAddress().getPort()
                + "/client-bootstrap.properties");
    }

    /** Writes DIR/client-bootstrap.properties for this server and starts serving DIR on 127.0.0.1;
     *  port 0 takes a free port. cacheVersion may be null: then the bootstrap names no cache. */
    public static HttpServer start(Path dir, int port, String cacheVersion) throws Exception {
        Path root = dir.toAbsolutePath().normalize();
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        Properties p = new Properties();
        p.setProperty("client.url", base + "client.jar");
        p.setProperty("client.sha256", sha256(root.resolve("client.jar")));
        if (cacheVersion != null) {
            p.setProperty("cache.version", cacheVersion);
            p.setProperty("cache.url", base + "cache.zip");
            p.setProperty("cache.sha256", sha256(root.resolve("cache.zip")));
        }
        try (OutputStream out = Files.newOutputStream(root.resolve("client-bootstrap.properties"))) {
            p.store(out, "written by stubs.BootstrapServer");
        }
        server.createContext("/", exchange -> {
            Path file = root.resolve(exchange.getRequestURI().getPath().substring(1));
            if (Files.isRegularFile(file)) {
                byte[] body = Files.readAllBytes(file);
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        server.start();
        return server;
    }

    private static String sha256(Path file) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(file));
        return String.format("%064x", new BigInteger(1, digest));
    }

    private BootstrapServer() {
    }
}
