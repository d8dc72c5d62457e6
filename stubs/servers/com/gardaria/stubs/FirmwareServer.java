/*
 * Stand-in for the firmware server, written from the app's side (GourmiaApiService) for tests and
 * local runs; not vendor code. It listens on 127.0.0.1 only, with the JDK's HTTP server.
 *
 * GET <base>last?type=<n> answers {"version":"major.minor","path":"<path>"} for a type it holds a
 * firmware of, else 404; GET <base><path> answers that archive's bytes, else 404. The base is the
 * path the app's Config.firmwareUrl names, e.g. "/firmware/". zip(...) builds an archive of
 * stored entries.
 *
 * Standalone: java com.gardaria.stubs.FirmwareServer port=8090 type=9 version=2.1 bin=<file>
 */
package com.gardaria.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class FirmwareServer {
    private final String base;
    private final Map<Integer, String[]> latest = new ConcurrentHashMap<>();
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private HttpServer server;

    public FirmwareServer(String base) {
        this.base = base;
    }

    /** Makes version the latest of the type, its archive served at base + path. */
    public void put(int type, String version, String path, byte[] archive) {
        latest.put(type, new String[] {version, path});
        files.put(path, archive);
    }

    /** Starts on 127.0.0.1:port (0 picks a free port); returns the port. */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(base, this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    /** The URL the app's Config.firmwareUrl is set to. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + base;
    }

    public void close() {
        if (server != null) server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().substring(base.length());
        String query = ex.getRequestURI().getQuery();
        byte[] body = null;
        if (path.equals("last") && query != null && query.startsWith("type=")) {
            String[] v = latest.get(Integer.parseInt(query.substring(5)));
            if (v != null) {
                body = ("{\"version\":\"" + v[0] + "\",\"path\":\"" + v[1] + "\"}").getBytes(StandardCharsets.UTF_8);
            }
        } else {
            body = files.get(path);
        }
        System.out.println("firmware server: " + ex.getRequestURI() + (body == null ? " 404" : " 200"));
        ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
        if (body != null) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
        ex.close();
    }

    /** A zip archive of stored (uncompressed) entries: name, content, name, content ... */
    public static byte[] zip(Object... namesAndContents) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (int i = 0; i < namesAndContents.length; i += 2) {
                byte[] content = (byte[]) namesAndContents[i + 1];
                ZipEntry e = new ZipEntry((String) namesAndContents[i]);
                CRC32 crc = new CRC32();
                crc.update(content);
                e.setMethod(ZipEntry.STORED);
                e.setSize(content.length);
                e.setCompressedSize(content.length);
                e.setCrc(crc.getValue());
                zip.putNextEntry(e);
                zip.write(content);
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    public static void main(String[] args) throws Exception {
        Map<String, String> o = new HashMap<>();
        for (String a : args) o.put(a.substring(0, a.indexOf('=')), a.substring(a.indexOf('=') + 1));
        FirmwareServer s = new FirmwareServer("/firmware/");
        int type = Integer.parseInt(o.get("type"));
        s.put(type, o.get("version"), "files/" + type + ".zip", zip("firmware.bin", Files.readAllBytes(Paths.get(o.get("bin")))));
        int port = s.start(Integer.parseInt(o.getOrDefault("port", "8090")));
        System.out.println("firmware server on " + s.url());
        Runtime.getRuntime().addShutdownHook(new Thread(s::close));
        Thread.currentThread().join();
    }
}
