/*
 * STAND-IN for the operator's server (api.php?a=ACTION, JSON), which cannot be had here.
 * It is not that server: it holds no accounts, no cards and no referral codes, and no speech model.
 *   - vt_register / vt_verify / vt_redeem / vt_purchase: always refused (403, ok:false, err).
 *   - vt_ref_check: every code is refused; vt_share_info: unpaid (eligible:false, no code, no rewards), 401 without a token.
 *   - voice_asr: 401 without a token, 400 for audio under 0.2 s, 413 for 60 s or more, else the transcript its operator set.
 *   - vt_version: the latest version it was given at start.
 * Loopback only. Run: java stubs/ApiStub.java PORT [LATEST_CODE [LATEST_NAME [TRANSCRIPT]]]
 * The app reaches it through 设置 → 服务器地址, e.g. http://localhost:PORT/api.php
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ApiStub {
    /** What the version action answers, and what voice_asr "hears"; the operator sets them. */
    public static volatile int latestCode = 1;
    public static volatile String latestName = "1.0.0";
    public static volatile String transcript = "白菜两斤三块";

    static final int BYTES_PER_SEC = 16000 * 2;   // PCM 16 kHz, 16 bit, mono

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8787;
        if (args.length > 1) latestCode = Integer.parseInt(args[1]);
        if (args.length > 2) latestName = args[2];
        if (args.length > 3) transcript = args[3];
        HttpServer s = start(port);
        System.out.println("ApiStub on http://localhost:" + s.getAddress().getPort() + "/api.php");
    }

    /** Starts on loopback; port 0 takes a free one. */
    public static HttpServer start(int port) throws IOException {
        HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        s.createContext("/", ApiStub::handle);
        s.start();
        return s;
    }

    static void handle(HttpExchange ex) throws IOException {
        String q = ex.getRequestURI().getQuery();
        String action = q != null && q.startsWith("a=") ? q.substring(2) : "";
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        switch (action) {
            case "vt_register": case "vt_verify": case "vt_redeem": case "vt_purchase":
                send(ex, 403, "{\"ok\":false,\"err\":\"授权服务未开通：本机是测试替身，不发放授权\"}"); break;
            case "vt_ref_check":
                send(ex, 404, "{\"ok\":false,\"err\":\"邀请码不存在\"}"); break;
            case "vt_share_info":
                if (field(body, "token").isEmpty()) send(ex, 401, "{\"ok\":false,\"err\":\"请先登录\"}");
                else send(ex, 200, "{\"ok\":true,\"eligible\":false,\"code\":\"\",\"rewardDays\":90,\"rewards\":[]}");
                break;
            case "voice_asr": asr(ex, body); break;
            case "vt_version":
                String host = ex.getRequestHeaders().getFirst("Host");
                send(ex, 200, "{\"ok\":true,\"versionCode\":" + latestCode + ",\"versionName\":\"" + esc(latestName)
                    + "\",\"url\":\"http://" + host + "/vt-" + esc(latestName) + ".apk\",\"notes\":\"\"}");
                break;
            default: send(ex, 404, "{\"ok\":false,\"err\":\"未知接口\"}");
        }
    }

    static void asr(HttpExchange ex, String body) throws IOException {
        if (field(body, "token").isEmpty()) { send(ex, 401, "{\"ok\":false,\"err\":\"请先登录\"}"); return; }
        int bytes;
        try { bytes = Base64.getDecoder().decode(field(body, "audio")).length; }
        catch (IllegalArgumentException e) { send(ex, 400, "{\"ok\":false,\"err\":\"音频格式不对\"}"); return; }
        if (bytes < BYTES_PER_SEC / 5) send(ex, 400, "{\"ok\":false,\"err\":\"太短了，没听清\"}");
        // The app keeps at most 60 s of audio, so a full 60 s means the sentence ran over.
        else if (bytes >= BYTES_PER_SEC * 60) send(ex, 413, "{\"ok\":false,\"err\":\"超过 60 秒\"}");
        else send(ex, 200, "{\"ok\":true,\"text\":\"" + esc(transcript) + "\"}");
    }

    /** A string field of the flat JSON bodies the app sends; "" when absent. */
    static String field(String json, String key) {
        Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*\"([^\"\\\\]*+(?:\\\\.[^\"\\\\]*+)*+)\"").matcher(json);
        return m.find() ? m.group(1).replace("\\/", "/") : "";
    }

    static String esc(String s) { return s.replace("\\", "\\\\").replace("\"", "\\\""); }

    static void send(HttpExchange ex, int code, String json) throws IOException {
        byte[] b = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, b.length);
        try (OutputStream o = ex.getResponseBody()) { o.write(b); }
    }
}
