/*
 * Serves the store's JSON replies from data.json on a loopback HttpServer whose contexts answer as
 * soon as the constructor's start returns; handlers only read the shared parsed data, deep-copying
 * entries before rewriting their relative URLs to absolute ones on this server's own port. A
 * catalogue request must carry a sign equal to the lowercase SHA-256 hex of pkg, mac and
 * versioncode joined in that order. Auth and account requests carry encrypted JSON in the query
 * after its first '='. Text that does not parse as a JSON object once decrypted counts as missing
 * parameters, which gives auth code 0 or account ret_code 103.
 */
package server;

import com.common.util.CryptUtil;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Replacement of the store's servers, which can't be had: a small HTTP server on loopback serving
 * the catalogue (/store/version), device authorisation (/store/auth), give-away accounts (/account),
 * the DNS look-up of account hosts (/resolve) and the files they name (/files/), from stubs/data.json.
 */
public class ReplacementServer {
    private final HttpServer http;
    private final Path dir;
    private final JsonObject data;

    public ReplacementServer(Path dir, int port) throws IOException {
        this.dir = dir;
        data = JsonParser.parseString(Files.readString(dir.resolve("data.json"))).getAsJsonObject();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/store/version", ex -> reply(ex, version(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))));
        http.createContext("/store/auth", ex -> reply(ex, auth(param(ex))));
        http.createContext("/account", ex -> reply(ex, account(param(ex))));
        http.createContext("/resolve", ex -> reply(ex, resolve(query(ex))));
        http.createContext("/files/", this::file);
        http.start();
    }

    /** host:port that the app's server fields are set to. */
    public String address() {
        return "localhost:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** The catalogue, encrypted, for a request whose sign checks out. */
    private JsonObject version(String body) {
        JsonObject reply = new JsonObject();
        try {
            JsonObject request = JsonParser.parseString(body).getAsJsonObject();
            String sign = sha256(request.get("pkg").getAsString() + request.get("mac").getAsString()
                    + request.get("versioncode").getAsString());
            if (!sign.equals(request.get("sign").getAsString())) {
                reply.addProperty("code", 2);
                return reply;
            }
        } catch (RuntimeException e) {
            reply.addProperty("code", 3);
            return reply;
        }
        JsonArray apps = data.getAsJsonArray("apps").deepCopy();
        for (JsonElement app : apps) {
            absolute(app.getAsJsonObject(), "downurl");
            absolute(app.getAsJsonObject(), "iconurl");
        }
        reply.addProperty("code", 0);
        reply.addProperty("content", new CryptUtil().ifc_encrypt(apps.toString()));
        return reply;
    }

    /** code 1 for a device that data.json's devices authorise, else 0. */
    private JsonObject auth(JsonObject params) {
        JsonObject reply = new JsonObject();
        reply.addProperty("code", params != null && data.getAsJsonArray("devices").contains(params.get("mac")) ? 1 : 0);
        return reply;
    }

    /** The account of the requesting device: ret_code 0 with it, 102 when it has none, 103 for bad parameters. */
    private JsonObject account(JsonObject params) {
        JsonObject reply = new JsonObject();
        reply.addProperty("ret_code", params == null ? 103 : 102);
        for (JsonElement element : data.getAsJsonArray("accounts")) {
            JsonObject account = element.getAsJsonObject().deepCopy();
            if (params != null && account.remove("mac").equals(params.get("mac"))) {
                account.addProperty("desc", account.remove("desc").toString());
                absolute(account, "imgurl");
                reply.addProperty("ret_code", 0);
                reply.add("data", account);
            }
        }
        return reply;
    }

    /** A DNS-style answer: names whose host data.json lists as account hosts are served here. */
    private JsonObject resolve(String name) {
        JsonObject reply = new JsonObject();
        if (name != null && data.getAsJsonArray("accountHosts").contains(new Gson().toJsonTree(name.split(":")[0]))) {
            JsonObject answer = new JsonObject();
            answer.addProperty("data", address());
            JsonArray answers = new JsonArray();
            answers.add(answer);
            reply.add("Answer", answers);
        } else {
            reply.addProperty("Status", 3);
        }
        return reply;
    }

    private void absolute(JsonObject object, String key) {
        object.addProperty(key, "http://" + address() + object.get(key).getAsString());
    }

    private static String query(HttpExchange ex) {
        String query = ex.getRequestURI().getRawQuery();
        return query == null ? null : URLDecoder.decode(query.substring(query.indexOf('=') + 1), StandardCharsets.UTF_8);
    }

    /** The decrypted request parameters, or null when they don't decrypt. */
    private static JsonObject param(HttpExchange ex) {
        String text = query(ex) == null ? null : new CryptUtil().ifc_decrypt(query(ex));
        try {
            return text == null ? null : JsonParser.parseString(text).getAsJsonObject();
        } catch (RuntimeException e) {
            return null;
        }
    }

    private void file(HttpExchange ex) throws IOException {
        Path file = dir.resolve("files").resolve(Path.of(ex.getRequestURI().getPath()).getFileName().toString());
        if (!Files.isRegularFile(file)) {
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        send(ex, Files.readAllBytes(file));
    }

    private static void reply(HttpExchange ex, JsonObject reply) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "application/json");
        send(ex, reply.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, byte[] body) throws IOException {
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static String sha256(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
