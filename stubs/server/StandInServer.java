/*
 * Stand-in for every server the app and the player SDK name: channel.example, zaltalia.ru,
 * broadcast.example, vote-portal.example, advertiser.example, metaserver.hostingradio.ru,
 * meta.fmgid.com, tntradio.hostingradio.ru:8027, renritec.ru (API and stats) and
 * log.renritec.ru, plus its own hosts for the media and ads it hands out. One JDK HTTPS server on
 * 127.0.0.1:443 and :8027 and an HTTP one on :80 pick the site by the Host header; the names reach
 * it through stubs/hosts (-Djdk.net.hosts.file) and its self-signed certificate
 * (-Djavax.net.ssl.trustStore=<stubs.keystore> -Djavax.net.ssl.trustStorePassword=changeit).
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import static java.nio.charset.StandardCharsets.UTF_8;

/** Starts the stand-in server, routes requests to the sites and records what arrives. */
public final class StandInServer {
    static final String MEDIA = "media.stand-in.example", ADS = "ads.stand-in.example";
    /** Every name the server answers; also the certificate's SANs and the lines of stubs/hosts. */
    static final List<String> HOSTS = List.of("localhost", "channel.example", "zaltalia.ru",
            "broadcast.example", "vote-portal.example", "advertiser.example", "metaserver.hostingradio.ru",
            "meta.fmgid.com", "tntradio.hostingradio.ru", "renritec.ru", "log.renritec.ru", MEDIA, ADS);
    private static final char[] PASS = "changeit".toCharArray();
    private static final int MAX_HITS = 20000;
    private static final Deque<Map<String, Object>> HITS = new ArrayDeque<>();
    private static final Map<String, Site> SITES = new HashMap<>();
    private static boolean started;

    interface Site { void serve(Req r) throws Exception; }

    public static void main(String[] args) throws InterruptedException {
        start();
        Thread.currentThread().join();
    }

    /** Brings the server up once per JVM; if another process already holds the ports, uses that one. */
    public static synchronized void start() {
        if (started) return;
        started = true;
        System.setProperty("java.awt.headless", "true");
        SITES.put("channel.example", ChannelSite::serve);
        SITES.put("zaltalia.ru", ChannelSite::serve);
        SITES.put("broadcast.example", VoteSite::serve);
        SITES.put("vote-portal.example", VoteSite::serve);
        SITES.put("metaserver.hostingradio.ru", RadioSite::serve);
        SITES.put("meta.fmgid.com", RadioSite::serve);
        SITES.put("tntradio.hostingradio.ru", RadioSite::serve);
        SITES.put("renritec.ru", RenritecApi::serve);
        SITES.put("log.renritec.ru", RenritecApi::serve);
        SITES.put(MEDIA, Media::serve);
        SITES.put(ADS, AdServer::serve);
        SITES.put("advertiser.example", AdServer::serve);
        reset();
        try {
            SSLContext ssl = sslContext();
            Executor pool = Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "stand-in");
                t.setDaemon(true);
                return t;
            });
            InetAddress lo = InetAddress.getLoopbackAddress();
            for (int port : new int[] {443, 8027, 80}) {
                HttpServer s;
                if (port == 80) s = HttpServer.create(new InetSocketAddress(lo, port), 64);
                else {
                    HttpsServer https = HttpsServer.create(new InetSocketAddress(lo, port), 64);
                    https.setHttpsConfigurator(new HttpsConfigurator(ssl));
                    s = https;
                }
                s.createContext("/", StandInServer::handle);
                s.setExecutor(pool);
                s.start();
            }
            System.out.println("stand-in server up");
        } catch (BindException e) {
            System.out.println("stand-in server: ports already taken, using the server that holds them");
        } catch (Exception e) {
            throw new IllegalStateException("stand-in server failed to start", e);
        }
    }

    /** Loads the keystore, creating it with the JDK's keytool (every host as a SAN) if it is missing. */
    private static SSLContext sslContext() throws Exception {
        Path ks = Path.of(System.getProperty("stubs.keystore", "target/stubs/stand-in.p12")).toAbsolutePath();
        if (!Files.exists(ks)) {
            Files.createDirectories(ks.getParent());
            Path tmp = ks.resolveSibling(ks.getFileName() + "." + ProcessHandle.current().pid());
            StringBuilder san = new StringBuilder("SAN=ip:127.0.0.1");
            for (String h : HOSTS) san.append(",dns:").append(h);
            Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                    "-genkeypair", "-alias", "stand-in", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=stand-in", "-ext", san.toString(), "-storetype", "PKCS12",
                    "-keystore", tmp.toString(), "-storepass", "changeit", "-keypass", "changeit").inheritIO().start();
            if (p.waitFor() != 0) throw new IOException("keytool failed");
            Files.move(tmp, ks, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(ks)) {
            store.load(in, PASS);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, PASS);
        SSLContext c = SSLContext.getInstance("TLS");
        c.init(kmf.getKeyManagers(), null, null);
        return c;
    }

    private static void handle(HttpExchange x) {
        Req r = null;
        try {
            r = new Req(x);
            if (r.path.startsWith("/__stand-in/")) control(r);
            else {
                record(r);
                if (drop != null && r.path.startsWith(drop)) return;
                Site site = SITES.get(r.host);
                if (site != null) site.serve(r);
            }
            if (!r.answered) r.json(404, map("detail", "Не найдено."));
        } catch (Exception e) {
            e.printStackTrace();
            try {
                if (r != null && !r.answered) r.json(500, map("detail", String.valueOf(e)));
            } catch (IOException ignored) {
            }
        } finally {
            x.close();
        }
    }

    private static void record(Req r) {
        String body = r.text();
        Map<String, Object> hit = map("method", r.method, "scheme", r.x instanceof HttpsExchange ? "https" : "http",
                "host", r.host, "path", r.target,
                "body", body.length() > 65536 ? body.substring(0, 65536) : body);
        synchronized (HITS) {
            if (HITS.size() >= MAX_HITS) HITS.removeFirst();
            HITS.addLast(hit);
        }
    }

    /** Test hooks, on every host (documented as https://renritec.ru/__stand-in/...); drop?path-prefix= fails requests. */
    private static void control(Req r) throws IOException {
        switch (r.path) {
            case "/__stand-in/hits" -> {
                String host = r.p("host"), prefix = r.p("path-prefix");
                StringBuilder b = new StringBuilder();
                synchronized (HITS) {
                    for (Map<String, Object> h : HITS) {
                        if (host != null && !host.equals(h.get("host"))) continue;
                        if (prefix != null && !((String) h.get("path")).startsWith(prefix)) continue;
                        b.append(json(h)).append('\n');
                    }
                }
                r.send(200, "application/x-ndjson; charset=utf-8", b.toString().getBytes(UTF_8));
            }
            case "/__stand-in/drop" -> {
                drop = r.p("path-prefix");
                r.json(200, map("status", "ok"));
            }
            case "/__stand-in/reset" -> {
                reset();
                r.json(200, map("status", "ok"));
            }
            case "/__stand-in/vote/close" -> {
                VoteSite.currentClosed = true;
                r.json(200, map("status", "ok"));
            }
            case "/__stand-in/radio/next" -> {
                RadioSite.skip.incrementAndGet();
                r.json(200, map("status", "ok"));
            }
            default -> { }
        }
    }

    /** Requests whose path starts with this are dropped unanswered (the connection closes), until reset. */
    private static volatile String drop;

    static void reset() {
        drop = null;
        synchronized (HITS) {
            HITS.clear();
        }
        VoteSite.reset();
        RadioSite.skip.set(0);
        RenritecApi.reset();
    }

    /** One request: host, decoded path and query, body; answered at most once. */
    static final class Req {
        final HttpExchange x;
        final String method, host, path, target;
        final Map<String, String> q;
        final byte[] body;
        boolean answered;

        Req(HttpExchange x) throws IOException {
            this.x = x;
            method = x.getRequestMethod();
            String h = x.getRequestHeaders().getFirst("Host");
            host = h == null ? "" : h.replaceFirst(":\\d+$", "").toLowerCase();
            path = x.getRequestURI().getPath();
            String raw = x.getRequestURI().getRawQuery();
            target = x.getRequestURI().getRawPath() + (raw == null ? "" : "?" + raw);
            q = params(raw);
            body = x.getRequestBody().readAllBytes();
        }

        String p(String k) { return q.get(k); }
        String header(String k) { return x.getRequestHeaders().getFirst(k); }
        String text() { return new String(body, UTF_8); }
        boolean is(String m) { return method.equalsIgnoreCase(m); }
        Map<String, String> form() { return params(text()); }

        void send(int code, String type, byte[] data) throws IOException {
            answered = true;
            x.getResponseHeaders().set("Content-Type", type);
            boolean none = is("HEAD") || code == 204;
            x.sendResponseHeaders(code, none ? -1 : data.length);
            if (!none) x.getResponseBody().write(data);
        }

        void json(int code, Object o) throws IOException {
            send(code, "application/json; charset=utf-8", StandInServer.json(o).getBytes(UTF_8));
        }

        void text(int code, String type, String s) throws IOException {
            send(code, type + "; charset=utf-8", s.getBytes(UTF_8));
        }
    }

    static Map<String, String> params(String s) {
        Map<String, String> m = new LinkedHashMap<>();
        if (s == null || s.isEmpty()) return m;
        for (String kv : s.split("&")) {
            int i = kv.indexOf('=');
            try {
                m.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), UTF_8),
                        i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), UTF_8));
            } catch (IllegalArgumentException bad) {
                m.put(kv.substring(0, Math.max(i, 0)), i < 0 ? "" : kv.substring(i + 1));
            }
        }
        return m;
    }

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static String json(Object o) {
        StringBuilder b = new StringBuilder();
        write(b, o);
        return b.toString();
    }

    private static void write(StringBuilder b, Object o) {
        if (o == null || o instanceof Number || o instanceof Boolean) b.append(o);
        else if (o instanceof Map<?, ?> m) {
            String sep = "{";
            for (Map.Entry<?, ?> e : m.entrySet()) {
                b.append(sep);
                write(b, e.getKey().toString());
                b.append(':');
                write(b, e.getValue());
                sep = ",";
            }
            b.append(m.isEmpty() ? "{}" : "}");
        } else if (o instanceof Collection<?> c) {
            String sep = "[";
            for (Object e : c) {
                b.append(sep);
                write(b, e);
                sep = ",";
            }
            b.append(c.isEmpty() ? "[]" : "]");
        } else {
            b.append('"');
            for (char ch : o.toString().toCharArray()) {
                if (ch == '"' || ch == '\\') b.append('\\').append(ch);
                else if (ch < 0x20) b.append(String.format("\\u%04x", (int) ch));
                else b.append(ch);
            }
            b.append('"');
        }
    }

    private static final Pattern FIELD =
            Pattern.compile("\"%s\"\\s*:\\s*(\"((?:[^\"\\\\]|\\\\.)*)\"|true|false|null|-?[0-9.eE+-]+)");

    /** A top-level field of a flat JSON body as text (strings unescaped), or null when absent/null. */
    static String field(String jsonText, String key) {
        Matcher m = Pattern.compile(String.format(FIELD.pattern(), Pattern.quote(key))).matcher(jsonText);
        if (!m.find() || m.group(1).equals("null")) return null;
        if (m.group(2) == null) return m.group(1);
        StringBuilder b = new StringBuilder();
        String s = m.group(2);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c != '\\') b.append(c);
            else switch (c = s.charAt(++i)) {
                case 'u' -> { b.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16)); i += 4; }
                case 'n' -> b.append('\n');
                case 't' -> b.append('\t');
                case 'r' -> b.append('\r');
                case 'b' -> b.append('\b');
                case 'f' -> b.append('\f');
                default -> b.append(c);
            }
        }
        return b.toString();
    }

}
