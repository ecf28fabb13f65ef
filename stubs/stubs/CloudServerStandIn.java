/*
 * STAND-IN for the cloud API server (https://api.cloud.example:5001/api/json) that CloudSync talks to.
 * It is not the real server: a small HTTPS server on 127.0.0.1:5001 with its own in-memory store. It reads
 * the multipart "json" field the app posts, does the operation on its store and answers JSON with
 * "status" 0, or a non-zero status with "statusDescription" when the request cannot be served.
 * Its certificate (made with the JDK's keytool into target/) names the API hosts; the tests map those
 * hosts to 127.0.0.1 (jdk.net.hosts.file) and trust the certificate (javax.net.ssl.trustStore).
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import org.json.JSONArray;
import org.json.JSONObject;

public class CloudServerStandIn {
    public static final String PASS = "standin";

    /** One registered cash register: its IDs and what it has sent. */
    public static class Cash {
        public String ln, pin, nameOfSeller, email;
        public JSONArray users = new JSONArray(), departments = new JSONArray();
        public final Map<Long, List<JSONObject>> transactions = new TreeMap<>();
        public final Map<Long, Integer> lastRecord = new HashMap<>();
    }

    public final Map<String, Cash> cashes = new HashMap<>();
    public final List<String> operations = new ArrayList<>();
    public JSONArray goods = new JSONArray();
    public long goodsUpdated;
    public final Map<Integer, Integer> counts = new TreeMap<>();
    public long countsUpdated;
    public final Map<String, byte[]> files = new HashMap<>();
    private HttpsServer server;
    private int issued;

    /** Key store with a self-signed certificate for the API host names (also the trust store). */
    public static File keyStore() throws Exception {
        File ks = new File("target/cloud-standin.p12");
        if (!ks.exists()) {
            Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-keystore", ks.getPath(), "-storetype", "PKCS12", "-storepass", PASS, "-keypass", PASS,
                    "-alias", "cloud", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=api.cloud.example",
                    "-ext", "SAN=dns:api.cloud.example,dns:api2.cloud.example,dns:devapi.cloud.example")
                    .inheritIO().start();
            if (p.waitFor() != 0) throw new IllegalStateException("keytool failed");
        }
        return ks;
    }

    public String key(String dic, String locationId, String cashId) {
        return dic + "/" + locationId + "/" + cashId;
    }

    public CloudServerStandIn start(int port) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore())) {
            ks.load(in, PASS.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASS.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/api/json", this::api);
        server.createContext("/files/", this::file);
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    private void file(HttpExchange ex) throws java.io.IOException {
        byte[] data;
        synchronized (this) {
            data = files.get(ex.getRequestURI().getPath().substring("/files/".length()));
        }
        ex.sendResponseHeaders(data == null ? 404 : 200, data == null ? -1 : data.length);
        if (data != null) try (OutputStream os = ex.getResponseBody()) { os.write(data); }
        ex.close();
    }

    private void api(HttpExchange ex) throws java.io.IOException {
        JSONObject answer;
        try {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            ex.getRequestBody().transferTo(buf);
            String body = buf.toString(StandardCharsets.UTF_8);
            String ct = ex.getRequestHeaders().getFirst("Content-Type");
            String boundary = "--" + ct.substring(ct.indexOf("boundary=") + 9);
            // the part named "json": its content sits between the blank line and the next boundary
            int part = body.indexOf("name=\"json\"");
            int start = body.indexOf("\r\n\r\n", part) + 4;
            answer = handle(new JSONObject(body.substring(start, body.indexOf("\r\n" + boundary, start))));
        } catch (Exception e) {
            answer = new JSONObject();
            try { answer.put("status", 400).put("statusDescription", "bad request: " + e); } catch (Exception x) { }
        }
        byte[] out = answer.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(200, out.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(out); }
        ex.close();
    }

    private synchronized JSONObject handle(JSONObject rq) throws Exception {
        String op = rq.getString("operation");
        operations.add(op);
        String key = key(rq.optString("dic"), rq.optString("locationId"), rq.optString("cashId"));
        JSONObject a = new JSONObject().put("status", 0);
        Cash cash = cashes.get(key);
        if (op.equals("registration")) {
            if (cash != null) return a.put("status", 409).put("statusDescription", "already registered");
            cash = new Cash();
            cash.nameOfSeller = rq.getJSONObject("data").getString("nameOfSeller");
            cash.email = rq.getJSONObject("data").getString("email");
            cash.ln = "" + (1000 + ++issued);
            cash.pin = String.format("%04d", (issued * 7919) % 10000);
            cashes.put(key, cash);
            return a;
        }
        if (cash == null || !cash.ln.equals(rq.optString("ln")) || !cash.pin.equals(rq.optString("pin")))
            return a.put("status", 401).put("statusDescription", "unknown register or wrong PIN");
        switch (op) {
            case "getLastProtRecord": {
                long protid = rq.getLong("protid");
                Integer last = cash.lastRecord.get(protid);
                return a.put("protid", protid).put("lastRecord", last == null ? 0 : last);
            }
            case "writeTransactions": {
                long protid = rq.getLong("protid");
                int from = rq.getInt("fromRecord");
                JSONArray data = rq.getJSONArray("data");
                List<JSONObject> list = cash.transactions.computeIfAbsent(protid, k -> new ArrayList<>());
                for (int i = 0; i < data.length(); i++) list.add(data.getJSONObject(i));
                cash.lastRecord.put(protid, from - 1 + data.length());
                return a;
            }
            case "users":
                cash.users = rq.getJSONArray("data");
                return a;
            case "departments":
                cash.departments = rq.getJSONArray("data");
                return a;
            case "initCloud":
                goods = rq.getJSONArray("data");
                goodsUpdated = rq.getLong("goodsId");
                return a;
            case "getGoodsLastUpdateTime":
                return a.put("lastUpdated", goodsUpdated);
            case "getGoods":
                return a.put("lastUpdated", goodsUpdated).put("data", goods);
            case "getCountsLastUpdateTime":
                return a.put("lastUpdated", countsUpdated);
            case "getCounts": {
                JSONArray data = new JSONArray();
                for (Map.Entry<Integer, Integer> e : counts.entrySet())
                    data.put(new JSONObject().put("lc", e.getKey()).put("cn", e.getValue()));
                return a.put("lastUpdated", countsUpdated).put("data", data);
            }
            default:
                return a.put("status", 404).put("statusDescription", "unknown operation " + op);
        }
    }
}
