// Stands in for the app's REST server: every path of GoodokService under /api/andr/v1, and the
// images and mp3 previews its content urls point at under /files/. State is held in memory,
// seeded from data.json beside this class on every start.
package goodok.stub;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StubServer {
    public static final String API = "/api/andr/v1";
    // the app's StatusCode values
    static final int WRONG_PARAMETERS = 1, MUST_TO_BE_UPDATED = 3, ALREADY_BOUGHT = 4, WRONG_ACCESS_TOKEN = 5,
            NOT_SUBSCRIBED = 7, INCORRECT_PASSWORD = 8, NOT_SUBSCRIBER = 11, TOO_MANY_REQUESTS = 12,
            FORBIDDEN = 403, NOT_FOUND = 404;
    /** The answer to a charge that billing refused. */
    static final int UNPAID = NOT_SUBSCRIBED;
    private static final ObjectMapper JSON = new ObjectMapper();
    private static final Pattern BUILD = Pattern.compile(" build (\\d+)/");

    private final List<String> sms = new CopyOnWriteArrayList<>();
    private final Map<String, String> tokens = new HashMap<>();
    private final Map<String, ObjectNode> requests = new HashMap<>();
    private final Map<String, byte[]> uploads = new HashMap<>();
    private final Random random = new Random();
    private Billing billing = (msisdn, code, price) -> false;
    private HttpServer http;
    private ObjectNode data;
    private int nextId = 1000;

    public static void main(String[] args) throws IOException {
        StubServer server = new StubServer();
        server.start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Server stand-in at " + server.getBaseUrl());
    }

    /** Binds 127.0.0.1 at port (0: a free one) and loads the seed data afresh. */
    public synchronized void start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        String text = new String(read(StubServer.class.getResourceAsStream("data.json")), StandardCharsets.UTF_8);
        data = (ObjectNode) JSON.readTree(text.replace("{files}", "http://127.0.0.1:" + getPort() + "/files/"));
        http.createContext(API, this::api);
        http.createContext("/files/", this::file);
        http.start();
    }

    public void stop() {
        http.stop(0);
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    /** The value for the app's goodok.api.url setting. */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort() + API + "/";
    }

    public synchronized void setBilling(Billing billing) {
        this.billing = billing;
    }

    /** Every SMS sent, as "msisdn: text" (the text is the code or the password alone). */
    public List<String> getSms() {
        return sms;
    }

    /** The live state (categories, contents, albums, subscribers, min_build ...); lock this server to change it. */
    public synchronized ObjectNode getData() {
        return data;
    }

    public synchronized ObjectNode getSubscriber(String msisdn) {
        return find(data.withArray("subscribers"), "msisdn", msisdn);
    }

    /** The bytes of an upload, by the code of the personal content it became. */
    public synchronized byte[] getUpload(String code) {
        return uploads.get(code + ".mp3");
    }

    private static class Fail extends RuntimeException {
        final int code;

        Fail(int code) {
            this.code = code;
        }
    }

    private static class Req {
        final String method, type, token, userAgent;
        final String[] path;
        final Map<String, String> query = new HashMap<>();
        final byte[] raw;
        JsonNode body = JSON.createObjectNode();
        List<String> args;

        Req(HttpExchange ex) throws IOException {
            method = ex.getRequestMethod();
            path = ex.getRequestURI().getPath().substring(API.length()).split("/", -1);
            String q = ex.getRequestURI().getRawQuery();
            for (String pair : q == null ? new String[0] : q.split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            }
            type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            token = ex.getRequestHeaders().getFirst("X-ACCESS-TOKEN");
            userAgent = String.valueOf(ex.getRequestHeaders().getFirst("User-Agent"));
            raw = read(ex.getRequestBody());
            if (type.contains("json") && raw.length > 0) body = JSON.readTree(raw);
        }

        /** Matches "METHOD /path/with/*"; each * is kept in args. */
        boolean is(String route) {
            String[] r = route.split(" ");
            String[] p = r[1].split("/", -1);
            if (!r[0].equals(method) || p.length != path.length) return false;
            List<String> a = new ArrayList<>();
            for (int i = 0; i < p.length; i++) {
                if (p[i].equals("*")) a.add(path[i]);
                else if (!p[i].equals(path[i])) return false;
            }
            args = a;
            return true;
        }

        String arg(int i) {
            return args.get(i);
        }

        int num(String key, int def) {
            String v = query.get(key);
            return v == null ? def : Integer.parseInt(v);
        }

        String text(String key) {
            return body.path(key).asText();
        }
    }

    private synchronized void api(HttpExchange ex) throws IOException {
        ObjectNode out;
        try {
            Req r = new Req(ex);
            Matcher build = BUILD.matcher(r.userAgent);
            if (build.find() && Integer.parseInt(build.group(1)) < data.path("min_build").asInt()) {
                throw new Fail(MUST_TO_BE_UPDATED);
            }
            out = route(r);
        } catch (Fail f) {
            out = JSON.createObjectNode().put("status", "ERROR");
            out.putObject("error").put("code", f.code);
        } catch (RuntimeException | IOException e) {
            System.out.println("Bad request: " + e);
            out = JSON.createObjectNode().put("status", "ERROR");
            out.putObject("error").put("code", WRONG_PARAMETERS);
        }
        if (out == null) send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        else send(ex, 200, "application/json; charset=UTF-8", JSON.writeValueAsBytes(out));
    }

    private ObjectNode route(Req r) {
        if (r.is("POST /auth")) {
            ObjectNode s = known(r.text("msisdn"));
            if (!s.path("password").asText().equals(r.text("password"))) throw new Fail(INCORRECT_PASSWORD);
            String token = UUID.randomUUID().toString();
            tokens.put(token, s.get("msisdn").asText());
            return ok(s.path("offer_accepted").asBoolean() ? "OK" : "OK_AND_OFFER_SHOULD_BE_SHOWN").put("session_id", token);
        }
        if (r.is("GET /password_recovery")) {
            ObjectNode s = known(r.query.get("msisdn"));
            sms(s.get("msisdn").asText(), s.get("password").asText());
            return ok().put("msisdn", s.get("msisdn").asText());
        }
        if (r.is("GET /categories")) {
            List<JsonNode> all = new ArrayList<>();
            for (JsonNode c : data.withArray("categories")) all.add(((ObjectNode) c.deepCopy()).without("content"));
            return page(r, "categories", all);
        }
        if (r.is("GET /categories/*/content")) {
            ObjectNode c = find(data.withArray("categories"), "name", r.arg(0));
            if (c == null) throw new Fail(NOT_FOUND);
            return page(r, "content", contents(c.get("content")));
        }
        if (r.is("GET /content/search")) return page(r, "content", search(r.query));
        if (r.is("GET /star_hits_page")) {
            ObjectNode page = data.get("star_hits_page").deepCopy();
            List<JsonNode> list = contents(page.get("content"));
            page.putArray("content").addAll(list);
            return ok().set("star_hits_page", page);
        }
        if (r.is("GET /abonents/*/content")) return ringtones(r, known(r.arg(0)), false);
        if (r.is("GET /abonents/*/copiable_content")) {
            ObjectNode s = getSubscriber(r.arg(0));
            if (s == null) throw new Fail(NOT_SUBSCRIBED);
            return ringtones(r, s, true);
        }
        if (r.is("POST /purchase_requests/")) {
            ObjectNode s = known(r.text("msisdn"));
            return ok().put("purchase_request_id", request(s, s, r.text("content_code")));
        }
        if (r.is("POST /purchase_requests/*/confirm")) return confirm(r.arg(0), r.query.get("confirmation_code"));
        if (r.is("POST /present_requests")) {
            ObjectNode from = known(r.text("from_msisdn")), to = known(r.text("to_msisdn"));
            return ok().put("present_request_id", request(from, to, r.text("content_code")));
        }
        if (r.is("POST /present_requests/*/confirm")) return confirm(r.arg(0), r.text("confirmation_code"));
        if (r.is("POST /abonents/*/present_tracks")) {
            buy(me(r, r.arg(0)), known(r.text("to_msisdn")), r.text("content_code"));
            return ok();
        }
        if (r.is("POST /content/purchase/*")) {
            ObjectNode s = me(r);
            buy(s, s, r.arg(0));
            return ok();
        }
        if (r.is("POST /content/*/purchase/*")) {
            ObjectNode s = me(r), c = find(data.withArray("contents"), "id", r.arg(0));
            if (c == null || !hasCode(c, r.arg(1))) throw new Fail(NOT_FOUND);
            buy(s, s, r.arg(1));
            return purchase(r.arg(1));
        }
        if (r.is("GET /offer")) return ok().set("offer", offer(me(r)));
        if (r.is("POST /offer")) {
            ObjectNode s = me(r).put("offer_accepted", true);
            return ok().set("offer", offer(s));
        }
        if (r.is("DELETE /abonents/_/content/*")) {
            ObjectNode s = me(r);
            if (!remove(s.withArray("tones"), r.arg(0)) && !removeBy(s.withArray("personal_content"), "code", r.arg(0))
                    && !removeBy(s.withArray("unknown_content"), "code", r.arg(0))
                    && !remove(s.withArray("albums"), r.arg(0))) throw new Fail(NOT_FOUND);
            removeRules(s, r.arg(0));
            remove(s.withArray("default_tones"), r.arg(0));
            return ok();
        }
        if (r.is("DELETE /abonents/_/melodies/*")) {
            if (!remove(me(r).withArray("albums"), r.arg(0))) throw new Fail(NOT_FOUND);
            return ok();
        }
        if (r.is("GET /abonents/_/default_play_rules")) return ok().set("default_content", me(r).withArray("default_content"));
        if (r.is("PUT /abonents/_/default_play_rules")) {
            ObjectNode s = me(r);
            if (!r.body.path("default_content").isArray()) throw new Fail(WRONG_PARAMETERS);
            s.set("default_content", r.body.path("default_content"));
            return ok().set("default_content", s.get("default_content"));
        }
        if (r.is("GET /abonents/*/play_rules/default_tones")) return ok().set("default_tones", me(r, r.arg(0)).withArray("default_tones"));
        if (r.is("POST /abonents/*/content/*/play_rule/default_on")) {
            ArrayNode tones = me(r, r.arg(0)).withArray("default_tones");
            if (!has(tones, r.arg(1))) tones.add(r.arg(1));
            return ok();
        }
        if (r.is("POST /abonents/*/content/*/play_rule/default_off")) {
            remove(me(r, r.arg(0)).withArray("default_tones"), r.arg(1));
            return ok();
        }
        if (r.is("GET /abonents/_/play_rules")) return ok().set("rules", me(r).withArray("play_rules"));
        if (r.is("POST /abonents/_/content/*/play_rule")) {
            ObjectNode s = me(r);
            removeRules(s, r.arg(0));
            addRule(s, r.arg(0), ruleBody(r, "play_rule"));
            return ok();
        }
        if (r.is("PUT /abonents/_/content/*/play_rule/*")) {
            ArrayNode rules = me(r).withArray("play_rules");
            ObjectNode old = find(rules, "setting", r.arg(1));
            if (old == null) throw new Fail(NOT_FOUND);
            old.removeAll();
            old.setAll(rule(r.arg(0), r.arg(1), ruleBody(r, "play_rule")));
            return ok();
        }
        if (r.is("DELETE /abonents/_/content/*/play_rule/off")) {
            ObjectNode s = me(r);
            removeRules(s, r.arg(0));
            return ok().set("rules", s.withArray("play_rules"));
        }
        if (r.is("POST /abonents/_/melodies/*/preset_play_rule")) {
            me(r).withObjectProperty("presets").set(r.arg(0), ruleBody(r, "preset_play_rule"));
            return ok();
        }
        if (r.is("GET /abonents/_/group_play_conditions")) return ok().set("groups", me(r).withArray("groups"));
        if (r.is("POST /abonents/_/group_play_conditions")) {
            ObjectNode s = me(r), g = group(JSON.createObjectNode(), r.text("name"), r.body.path("msisdns"));
            s.withArray("groups").add(g);
            return ok().set("group", g);
        }
        if (r.is("PUT /abonents/_/group_play_conditions/*")) {
            ObjectNode g = find(me(r).withArray("groups"), "id", r.arg(0));
            if (g == null) throw new Fail(NOT_FOUND);
            return ok().set("group", group(g, r.text("name"), r.body.path("msisdns")));
        }
        if (r.is("DELETE /abonents/_/group_play_conditions/*")) {
            ArrayNode groups = me(r).withArray("groups");
            if (!removeBy(groups, "id", r.arg(0))) throw new Fail(NOT_FOUND);
            return ok().set("groups", groups);
        }
        if (r.is("POST /abonents/_/user_content")) return upload(r, me(r));
        return null;
    }

    private ObjectNode ok() {
        return ok("OK");
    }

    private ObjectNode ok(String status) {
        return JSON.createObjectNode().put("status", status);
    }

    private ObjectNode page(Req r, String key, List<JsonNode> all) {
        int page = Math.max(1, r.num("page", 1)), perPage = Math.max(1, r.num("per_page", 30));
        int from = Math.min(all.size(), (page - 1) * perPage), to = Math.min(all.size(), from + perPage);
        ObjectNode out = ok().put("last_page", to >= all.size());
        out.putArray(key).addAll(all.subList(from, to));
        return out;
    }

    private List<JsonNode> contents(JsonNode ids) {
        List<JsonNode> list = new ArrayList<>();
        for (JsonNode id : ids) list.add(find(data.withArray("contents"), "id", id.asText()));
        return list;
    }

    private List<JsonNode> search(Map<String, String> q) {
        String text = q.get("text"), artist = q.get("artist"), version = q.get("versions");
        List<JsonNode> list = new ArrayList<>();
        for (JsonNode c : data.withArray("contents")) {
            String a = c.path("artist").asText();
            if (text != null && !(c.path("name").asText() + " " + a).toLowerCase().contains(text.toLowerCase())) continue;
            if (artist != null && !("eq".equals(q.get("artist_predicate")) ? a.equals(artist)
                    : a.toLowerCase().contains(artist.toLowerCase()))) continue;
            if (version == null || c.path("versions").has(version)) list.add(c);
        }
        return list;
    }

    /** One page over the subscriber's albums, tones, personal and unknown content, in that order. */
    private ObjectNode ringtones(Req r, ObjectNode s, boolean copiable) {
        List<JsonNode> all = new ArrayList<>();
        JsonNode prolong = s.path("time_to_prolong");
        if (!copiable) {
            for (JsonNode code : s.withArray("albums")) {
                ObjectNode album = find(data.withArray("albums"), "code", code.asText()).deepCopy();
                List<JsonNode> list = contents(album.get("content"));
                album.put("purchased", true).set("time_to_prolong", prolong);
                album.putArray("content").addAll(list);
                all.add(JSON.createObjectNode().put("k", "packages").set("v", album));
            }
        }
        for (JsonNode code : s.withArray("tones")) {
            ObjectNode c = byCode(code.asText()).deepCopy();
            if (!copiable) {
                c.put("purchased", true).put("available_date_time", s.path("available_date_time").asText());
                c.set("time_to_prolong", prolong);
            }
            if (!copiable || c.path("versions").has("default")) all.add(JSON.createObjectNode().put("k", "content").set("v", c));
        }
        for (String key : copiable ? new String[0] : new String[]{"personal_content", "unknown_content"}) {
            for (JsonNode c : s.withArray(key)) all.add(JSON.createObjectNode().put("k", key).set("v", c));
        }
        ObjectNode out = page(r, "items", all);
        ArrayNode items = (ArrayNode) out.remove("items");
        for (String key : new String[]{"packages", "content", "personal_content", "unknown_content"}) out.putArray(key);
        for (JsonNode item : items) out.withArray(item.get("k").asText()).add(item.get("v"));
        return out;
    }

    private int request(ObjectNode payer, ObjectNode owner, String code) {
        price(owner, code);
        String id = String.valueOf(nextId++), sms = String.format("%04d", random.nextInt(10000));
        requests.put(id, JSON.createObjectNode().put("payer", payer.get("msisdn").asText())
                .put("owner", owner.get("msisdn").asText()).put("code", code).put("sms", sms));
        sms(payer.get("msisdn").asText(), sms);
        return Integer.parseInt(id);
    }

    private ObjectNode confirm(String id, String sms) {
        ObjectNode q = requests.get(id);
        if (q == null) throw new Fail(NOT_FOUND);
        if (!q.get("sms").asText().equals(sms)) throw new Fail(WRONG_PARAMETERS);
        buy(getSubscriber(q.get("payer").asText()), getSubscriber(q.get("owner").asText()), q.get("code").asText());
        requests.remove(id);
        return ok();
    }

    /** The price of a tone version or album code that owner does not have yet. */
    private int price(ObjectNode owner, String code) {
        ObjectNode album = find(data.withArray("albums"), "code", code);
        if (album == null && byCode(code) == null) throw new Fail(NOT_FOUND);
        if (has(owner.withArray(album != null ? "albums" : "tones"), code)) throw new Fail(ALREADY_BOUGHT);
        if (album != null) return album.path("price").asInt();
        for (JsonNode v : byCode(code).get("versions")) if (v.path("code").asText().equals(code)) return v.path("price").asInt();
        return 0;
    }

    /** Charges payer for code and gives it to owner, with the rule preset for it, if any. */
    private void buy(ObjectNode payer, ObjectNode owner, String code) {
        int price = price(owner, code);
        if (!billing.charge(payer.get("msisdn").asText(), code, price)) throw new Fail(UNPAID);
        boolean album = find(data.withArray("albums"), "code", code) != null;
        owner.withArray(album ? "albums" : "tones").add(code);
        JsonNode preset = owner.withObjectProperty("presets").remove(code);
        if (preset == null) return;
        if (preset.has("group")) {
            ObjectNode g = group(JSON.createObjectNode(), preset.get("group").path("name").asText(),
                    preset.get("group").path("msisdns")).put("code", code);
            owner.withArray("groups").add(g);
            addRule(owner, code, JSON.createObjectNode().put("mode", "GROUP").set("group_ids", JSON.createArrayNode().add(g.get("id"))));
        } else addRule(owner, code, preset);
    }

    private ObjectNode purchase(String code) {
        ObjectNode out = ok();
        out.putObject("purchase").put("uid", code + "-" + (nextId++));
        return out;
    }

    private ObjectNode offer(ObjectNode s) {
        return ((ObjectNode) data.get("offer").deepCopy()).put("offer", s.path("offer_accepted").asBoolean());
    }

    private ObjectNode group(ObjectNode g, String name, JsonNode msisdns) {
        if (name.trim().isEmpty() || msisdns.size() == 0) throw new Fail(WRONG_PARAMETERS);
        if (!g.has("id")) g.put("id", nextId++);
        g.put("name", name).putArray("msisdns");
        for (JsonNode m : msisdns) g.withArray("msisdns").add(m.asLong());
        return g;
    }

    private ObjectNode rule(String code, String setting, JsonNode body) {
        ObjectNode rule = JSON.createObjectNode().put("setting", setting).put("mode", body.path("mode").asText());
        rule.putArray("code").add(code);
        for (String key : new String[]{"interval", "day", "group_ids"}) if (body.has(key)) rule.set(key, body.get(key));
        return rule;
    }

    private static JsonNode ruleBody(Req r, String key) {
        if (!r.body.path(key).has("mode")) throw new Fail(WRONG_PARAMETERS);
        return r.body.get(key);
    }

    private void addRule(ObjectNode s, String code, JsonNode body) {
        s.withArray("play_rules").add(rule(code, String.valueOf(nextId++), body));
    }

    private void removeRules(ObjectNode s, String code) {
        for (Iterator<JsonNode> it = s.withArray("play_rules").iterator(); it.hasNext(); ) {
            if (has((ArrayNode) it.next().path("code"), code)) it.remove();
        }
    }

    private ObjectNode upload(Req r, ObjectNode s) {
        ArrayNode personal = s.withArray("personal_content");
        if (personal.size() >= data.path("upload_limit").asInt()) throw new Fail(TOO_MANY_REQUESTS);
        String all = new String(r.raw, StandardCharsets.ISO_8859_1);
        String boundary = "\r\n--" + r.type.replaceAll(".*boundary=\"?([^\";]*).*", "$1");
        int part = all.indexOf("name=\"user_content[audio]\""), start = all.indexOf("\r\n\r\n", part) + 4;
        int end = all.indexOf(boundary, start);
        if (part < 0 || start < 4 || end <= start || end - start > data.path("upload_max_bytes").asInt()) {
            throw new Fail(WRONG_PARAMETERS);
        }
        String id = String.valueOf(nextId++), file = id + ".mp3";
        uploads.put(file, Arrays.copyOfRange(r.raw, start, end));
        personal.addObject().put("id", Integer.parseInt(id)).put("code", id)
                .put("preview_url", "http://127.0.0.1:" + getPort() + "/files/" + file);
        return purchase(id);
    }

    private void file(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().substring("/files/".length());
        byte[] bytes;
        synchronized (this) {
            bytes = uploads.get(name);
        }
        InputStream in = bytes != null || !name.matches("[\\w.]+") ? null : StubServer.class.getResourceAsStream("files/" + name);
        if (in != null) bytes = read(in);
        if (bytes == null) send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        else send(ex, 200, name.endsWith(".png") ? "image/png" : "audio/mpeg", bytes);
    }

    private void sms(String msisdn, String text) {
        System.out.println("SMS to " + msisdn + ": " + text);
        sms.add(msisdn + ": " + text);
    }

    private ObjectNode known(String msisdn) {
        ObjectNode s = getSubscriber(msisdn);
        if (s == null) throw new Fail(NOT_SUBSCRIBER);
        return s;
    }

    /** The subscriber that X-ACCESS-TOKEN names. */
    private ObjectNode me(Req r) {
        if (r.token == null || r.token.isEmpty()) throw new Fail(FORBIDDEN);
        String msisdn = tokens.get(r.token);
        if (msisdn == null) throw new Fail(WRONG_ACCESS_TOKEN);
        return getSubscriber(msisdn);
    }

    private ObjectNode me(Req r, String msisdn) {
        ObjectNode s = me(r);
        if (!s.get("msisdn").asText().equals(msisdn)) throw new Fail(FORBIDDEN);
        return s;
    }

    private ObjectNode byCode(String code) {
        for (JsonNode c : data.withArray("contents")) if (hasCode(c, code)) return (ObjectNode) c;
        return null;
    }

    private static boolean hasCode(JsonNode content, String code) {
        for (JsonNode v : content.path("versions")) if (v.path("code").asText().equals(code)) return true;
        return false;
    }

    private static ObjectNode find(ArrayNode list, String key, String value) {
        for (JsonNode n : list) if (n.path(key).asText().equals(value)) return (ObjectNode) n;
        return null;
    }

    private static boolean has(ArrayNode list, String value) {
        for (JsonNode n : list) if (n.asText().equals(value)) return true;
        return false;
    }

    private static boolean remove(ArrayNode list, String value) {
        return removeBy(list, null, value);
    }

    /** Removes the first item whose key (or, with key null, the item itself) reads value. */
    private static boolean removeBy(ArrayNode list, String key, String value) {
        for (Iterator<JsonNode> it = list.iterator(); it.hasNext(); ) {
            JsonNode n = it.next();
            if ((key == null ? n : n.path(key)).asText().equals(value)) {
                it.remove();
                return true;
            }
        }
        return false;
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) != -1; ) out.write(buf, 0, n);
        in.close();
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }
}
