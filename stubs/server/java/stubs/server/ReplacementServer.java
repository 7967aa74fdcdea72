// Replacement for the app's three services and its feedback address (not the real ones): one local HTTP server, state in memory.
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves, on 127.0.0.1 only: the dictionary service under /dict/, the user (Drupal) service under /drupal,
 * the game (MW) service under /mw, the feedback address /AppSettings/Settings/SendEmail/, sounds under /media/sounds/ and the website's plain pages under /site/.
 * Seeded from the stub-*.json files in stubs/server/data; JSON key names of translations come from the app's values XML.
 */
public final class ReplacementServer {
    public static final int DEFAULT_PORT = 8089;
    private static final Pattern OBJECT = Pattern.compile("\\{[^{}]*\\}");
    private static final Pattern ENTRY_ID = Pattern.compile("\"ID\"\\s*:\\s*\"?(-?\\d+)", Pattern.CASE_INSENSITIVE);
    private static final Pattern ENTRY_CORRECT = Pattern.compile("\"correct\"\\s*:\\s*\"?(true|false)", Pattern.CASE_INSENSITIVE);

    private static final Set<String> USER_CALLS = new HashSet<>(Arrays.asList("UploadFullQuizResult", "FetchAndUploadQuizResult",
            "FetchAndSaveQQResult", "FetchAndUploadUserCoins", "FetchAndUploadImageGameResult"));

    private final HttpServer http;
    private final ExecutorService pool;
    private final String base;
    private final Dictionary dict;
    private final WordLists lists;
    private final Accounts accounts;
    private final JsonArray settings;
    private final Path data;

    private static final class Req {
        String method, path, query, body;
        Headers headers;
    }

    private static final class Reply {
        final int code;
        final String type;
        final byte[] body;

        Reply(int code, String type, String body) {
            this.code = code;
            this.type = type;
            this.body = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        }

        Reply(int code, String type, byte[] body) {
            this.code = code;
            this.type = type;
            this.body = body;
        }
    }

    private static Reply json(JsonElement e) { return new Reply(200, "application/json; charset=utf-8", Json.GSON.toJson(e)); }

    private static Reply text(int code, String s) { return new Reply(code, "text/plain; charset=utf-8", s); }

    private ReplacementServer(int port, Path values, Path data) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        base = "http://127.0.0.1:" + http.getAddress().getPort();
        this.data = data;
        settings = Json.arr(Json.parse(read(data, "stub-settings.json")));
        for (JsonElement s : settings) {
            s.getAsJsonObject().addProperty("Config_Drupal_Service_Base_URL", base + "/drupal");
            s.getAsJsonObject().addProperty("Config_MW_Game_Service_Base_URL", base + "/mw");
        }
        JsonObject first = settings.size() > 0 ? settings.get(0).getAsJsonObject() : new JsonObject();
        List<Dictionary.Entry> entries = Json.GSON.fromJson(Json.get(Json.obj(Json.parse(read(data, "stub-dictionary.json"))), "entries"),
                new TypeToken<List<Dictionary.Entry>>() {}.getType());
        List<Dictionary.Term> terms = Json.GSON.fromJson(Json.get(Json.obj(Json.parse(read(data, "stub-wotd.json"))), "terms"),
                new TypeToken<List<Dictionary.Term>>() {}.getType());
        dict = new Dictionary(entries, terms, Dictionary.readStrings(values), base);
        List<WordLists.WordList> wl = Json.GSON.fromJson(Json.get(Json.obj(Json.parse(read(data, "stub-lists.json"))), "lists"),
                new TypeToken<List<WordLists.WordList>>() {}.getType());
        lists = new WordLists(wl, dict);
        accounts = new Accounts(Json.arr(Json.get(Json.obj(Json.parse(read(data, "stub-users.json"))), "users")),
                Json.integer(first, 50, "Config_favorite_words_limit"));
        pool = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "replacement-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Starts on 127.0.0.1:port (0 picks a free port), finding src/main/res/values and stubs/server/data from the working directory. */
    public static ReplacementServer start(int port) {
        return start(port, null, null);
    }

    /** As start(port), with the values directory and the data directory given (null: looked up, data falling back to the class path). */
    public static ReplacementServer start(int port, Path valuesDir, Path dataDir) {
        try {
            Path values = valuesDir != null ? valuesDir : find("src/main/res/values");
            if (values == null) System.err.println("replacement server: src/main/res/values not found; translation keys fall back to resource names");
            return new ReplacementServer(port, values, dataDir != null ? dataDir : find("stubs/server/data"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public int port() { return http.getAddress().getPort(); }

    public String baseUrl() { return base; }

    /** Arguments: [port (8089)] [values dir] [data dir]. */
    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        ReplacementServer s = start(port, args.length > 1 ? Paths.get(args[1]) : null, args.length > 2 ? Paths.get(args[2]) : null);
        System.out.println("listening on " + s.baseUrl());
    }

    /** The directory rel under the working directory or one of its parents. */
    private static Path find(String rel) {
        for (Path p = Paths.get("").toAbsolutePath(); p != null; p = p.getParent())
            if (Files.isDirectory(p.resolve(rel))) return p.resolve(rel);
        return null;
    }

    private static String read(Path dir, String name) throws IOException {
        if (dir != null && Files.exists(dir.resolve(name))) return new String(Files.readAllBytes(dir.resolve(name)), StandardCharsets.UTF_8);
        try (InputStream in = ReplacementServer.class.getResourceAsStream("/" + name)) {
            if (in == null) throw new FileNotFoundException("replacement server data file " + name);
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        Reply r;
        Req q = new Req();
        try {
            q.method = ex.getRequestMethod();
            q.path = ex.getRequestURI().getRawPath();
            q.query = ex.getRequestURI().getRawQuery();
            q.headers = ex.getRequestHeaders();
            q.body = Json.text(ex.getRequestBody().readAllBytes());
            synchronized (this) {
                r = route(q);
            }
        } catch (Exception e) {
            e.printStackTrace();
            r = text(500, "replacement server error: " + e);
        }
        System.out.println("replacement server: " + q.method + " " + q.path + (q.query == null ? "" : "?" + q.query) + " -> " + r.code);
        ex.getResponseHeaders().set("Content-Type", r.type);
        ex.sendResponseHeaders(r.code, r.body.length == 0 ? -1 : r.body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(r.body);
        }
    }

    private static List<String> segments(String rest) {
        List<String> out = new ArrayList<>();
        for (String s : rest.split("/")) if (!s.isEmpty()) out.add(Json.urlDecode(s));
        return out;
    }

    private static String param(String query, String name) {
        if (query == null) return null;
        for (String kv : query.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0 && kv.substring(0, i).equalsIgnoreCase(name)) return Json.urlDecode(kv.substring(i + 1));
        }
        return null;
    }

    private static Integer toInt(String s) {
        try {
            return Integer.valueOf(s.trim());
        } catch (RuntimeException e) {
            return null;
        }
    }

    private Reply route(Req q) throws Exception {
        String p = q.path;
        if (p.startsWith("/dict/")) return dictionary(q, p.substring("/dict/".length()));
        if (p.startsWith("/drupal/")) return drupal(q, segments(p.substring("/drupal/".length())));
        if (p.startsWith("/mw/")) return game(q, segments(p.substring("/mw/".length())));
        if (p.startsWith("/AppSettings/Settings/SendEmail")) {
            JsonObject mail = Json.obj(Json.parse(q.body));
            if (Json.get(mail, "Body") == null) return text(400, "Body missing");
            accounts.feedback.add(mail);
            JsonObject o = new JsonObject();
            o.addProperty("sent", true);
            o.addProperty("id", accounts.feedback.size());
            return json(o);
        }
        if (p.startsWith("/media/sounds/") && p.length() > "/media/sounds/".length()) return new Reply(200, "audio/wav", tone(Json.urlDecode(p)));
        if (p.startsWith("/site/")) return site(p.substring("/site/".length()));
        return text(404, "no such call on the replacement server: " + q.method + " " + p);
    }

    /** The website's pages: site/<path>.html of the data directory, the home page for "" (site/index.html). */
    private Reply site(String path) throws IOException {
        String name = path.replaceAll("/+$", "");
        if (name.isEmpty()) name = "index";
        if (!name.matches("[A-Za-z0-9_/-]+") || name.contains("//")) return text(404, "no such page: " + path);
        try {
            return new Reply(200, "text/html; charset=utf-8", read(data, "site/" + name + ".html"));
        } catch (FileNotFoundException e) {
            return text(404, "no such page: " + path);
        }
    }

    // ---------------------------------------------------------------- dictionary service (DICT = base/dict/)

    private Reply dictionary(Req q, String rest) throws Exception {
        String call = rest.contains("/") ? rest.substring(0, rest.indexOf('/')) : rest;
        String arg = rest.contains("/") ? Json.urlDecode(rest.substring(rest.indexOf('/') + 1)) : "";
        switch (call) {
            case "GetEncTranslation":
                if (arg.trim().isEmpty()) return text(400, "word missing");
                return text(200, Dictionary.encrypt(Json.GSON.toJson(dict.translate(arg, param(q.query, "removeResult")))));
            case "GetAppSettings":
                return json(settings);
            case "GetWordOfTheDay": {
                Integer day = toInt(String.valueOf(param(q.query, "DayNum")));
                return json(dict.wordsOfTheDay(day != null ? day : java.time.LocalDate.now().getDayOfYear()));
            }
            case "NewsletterRegistration": {
                JsonObject o = Json.obj(Json.parse(q.body));
                if (!Accounts.validEmail(Json.string(o, null, "Email"))) return text(400, "Email missing or not valid");
                boolean subscribed = Json.integer(o, -1, "GroupID") >= 0;
                if (subscribed) accounts.newsletter.add(o);
                JsonObject r = new JsonObject();
                r.addProperty("subscribed", subscribed);
                return json(r);
            }
            case "Autocomplete":
                return json(dict.autocomplete(arg));
            default:
                return text(404, "no such dictionary call: " + call);
        }
    }

    // ---------------------------------------------------------------- user service (DRUPAL = base/drupal)

    private Reply drupal(Req q, List<String> s) {
        String a = s.isEmpty() ? "" : s.get(0), b = s.size() > 1 ? s.get(1) : "";
        Accounts.User u = accounts.who(q.headers);
        JsonObject body = Json.obj(Json.parse(q.body));
        if (a.equals("user") && s.size() == 1) return register(q, body);
        if (a.equals("user") && b.equals("password-reset")) return text(200, accounts.resetPassword(Json.string(body, null, "Email")));
        if (!a.equals("restws") && !a.equals("user")) return text(404, "no such user-service call");
        if (b.equals("facebooklogin")) {
            String r = accounts.facebookLogin(q.headers);
            return r == null ? text(403, "not a Facebook user") : text(200, r);
        }
        String c = s.size() > 2 ? s.get(2) : "";
        boolean publicList = (b.equals("getquiz") || b.equals("wordlist-new")) && toInt(c) != null && Accounts.privateType(toInt(c)) == null;
        if (u == null && !publicList) return text(403, "forbidden: unknown user or wrong password");
        if (b.equals("password-change"))
            return text(200, Accounts.changePassword(u, Json.string(body, null, "password_current"), Json.string(body, null, "password_new")));
        switch (b) {
            case "session":
                return text(200, UUID.nameUUIDFromBytes((u.email + ":" + u.password).getBytes(StandardCharsets.UTF_8)).toString());
            case "getlist":
                return json(Accounts.privateLists(u));
            case "wordlist-new":
            case "getquiz": {
                Integer id = toInt(c);
                List<Integer> ids = id == null ? null : listIds(id, u);
                if (ids == null) return text(404, "no such list: " + c);
                if (b.equals("getquiz")) {
                    Map<Integer, Boolean> posted = answers(Json.parse(q.body), true);
                    Accounts.Result r = u == null ? null : u.results.get(id);
                    Set<Integer> known = new HashSet<>(r == null ? Collections.emptySet() : r.correct);
                    posted.forEach((k, v) -> { if (v) known.add(k); });
                    ids = WordLists.quizOrder(ids, known);
                }
                return json(lists.nodes(ids, id, u));
            }
            case "save-to-list": {
                int t = -1;
                for (int i = 2; i < s.size(); i++) if (Accounts.PRIVATE.contains(s.get(i))) t = i;
                Integer id = t > 2 ? toInt(s.get(t - 1)) : null;
                if (id == null || dict.byId(id) == null) return text(400, "save-to-list/<word>/<known id>/<list>/1 expected");
                return json(accounts.save(u, s.get(t), id));
            }
            case "remove-from-list": {
                Integer id = toInt(c);
                String type = s.size() > 3 ? s.get(3) : "";
                if (id == null || !Accounts.PRIVATE.contains(type)) return text(400, "remove-from-list/<id>/<list> expected");
                boolean removed = u.list(type).remove(id);
                JsonObject o = new JsonObject();
                o.addProperty("success", removed);
                o.add("Ids", Json.GSON.toJsonTree(u.list(type)));
                return json(o);
            }
            case "save-multiple-to-list":
            case "remove-multiple-from-list":
            case "transaction-multiple-to-list":
            case "add-multiple-ids-to-private": {
                if (!Accounts.PRIVATE.contains(c)) return text(400, "unknown private list: " + c);
                int changed = 0;
                if (b.equals("add-multiple-ids-to-private")) {
                    for (int id : Json.ints(Json.get(body, "ids"))) { Accounts.add(u, c, id); changed++; }
                } else {
                    Matcher m = OBJECT.matcher(q.body);
                    while (m.find()) {
                        Matcher id = ENTRY_ID.matcher(m.group()), ok = ENTRY_CORRECT.matcher(m.group());
                        if (!id.find()) continue;
                        int wid = Integer.parseInt(id.group(1));
                        boolean add = b.equals("save-multiple-to-list") || (b.startsWith("transaction") && ok.find() && ok.group(1).equalsIgnoreCase("false"));
                        if (add && "user".equals(c) && !u.list(c).contains(wid) && u.list(c).size() >= u.listLimit) continue;
                        if (add) Accounts.add(u, c, wid); else u.list(c).remove(Integer.valueOf(wid));
                        changed++;
                    }
                }
                JsonObject o = new JsonObject();
                o.addProperty("changed", changed);
                o.addProperty("size", u.list(c).size());
                return json(o);
            }
            case "setlistSize": {
                Integer n = Json.integer(Json.get(body, "ListSize"));
                if (n == null || n <= 0) return text(400, "{\"ListSize\":n} expected");
                u.listLimit += n;
                JsonObject o = new JsonObject();
                o.addProperty("success", true);
                o.addProperty("max_length", u.listLimit);
                return json(o);
            }
            default:
                return text(404, "no such user-service call: " + b);
        }
    }

    /** R2: POST /user?pass=<password> with {"name","mail",...}; 201 when stored, 409 when the mail is taken. */
    private Reply register(Req q, JsonObject body) {
        if (!q.method.equalsIgnoreCase("POST")) return text(405, "POST expected");
        String raw = q.query == null ? "" : q.query, pass = raw.startsWith("pass=") ? Json.urlDecode(raw.substring(5)) : param(raw, "pass");
        String mail = Json.string(body, null, "mail");
        if (!Accounts.validEmail(mail)) return text(400, "mail missing or not valid");
        if (pass == null || pass.length() < 6) return text(400, "password of at least 6 characters expected in ?pass=");
        if (accounts.users.containsKey(Accounts.key(mail))) return text(409, "already registered: " + mail);
        accounts.add(mail, pass, Json.string(body, mail, "name"));
        JsonObject o = new JsonObject();
        o.addProperty("uid", accounts.users.size());
        return new Reply(201, "application/json; charset=utf-8", Json.GSON.toJson(o));
    }

    /** Entry ids of a public list, or of the user's private list for ids -1..-3; null when unknown. */
    private List<Integer> listIds(int id, Accounts.User u) {
        String type = Accounts.privateType(id);
        if (type != null) return u == null ? null : new ArrayList<>(u.list(type));
        WordLists.WordList l = lists.byId(id);
        return l == null ? null : lists.ids(l);
    }

    /** Item answers found anywhere in a body: objects with an id (ID/Id/MelingoID) and a Correct flag (absent: fallback). */
    private static Map<Integer, Boolean> answers(JsonElement e, boolean fallback) {
        Map<Integer, Boolean> out = new LinkedHashMap<>();
        collect(e, fallback, out);
        return out;
    }

    private static void collect(JsonElement e, boolean fallback, Map<Integer, Boolean> out) {
        if (e == null) return;
        if (e.isJsonArray()) for (JsonElement x : e.getAsJsonArray()) collect(x, fallback, out);
        if (!e.isJsonObject()) return;
        JsonObject o = e.getAsJsonObject();
        Integer id = Json.integer(Json.get(o, "ID", "MelingoID", "ItemID"));
        if (id != null) out.put(id, Json.bool(Json.get(o, "Correct", "IsCorrect", "isCorrect"), fallback));
        else for (Map.Entry<String, JsonElement> m : o.entrySet()) collect(m.getValue(), fallback, out);
    }

    // ---------------------------------------------------------------- game service (MW = base/mw)

    private Reply game(Req q, List<String> s) {
        String call = s.isEmpty() ? "" : s.get(0), arg = s.size() > 1 ? s.get(1) : "";
        JsonElement body = Json.parse(q.body);
        switch (call) {
            case "GetTypeList":
                return json(lists.typeList(arg));
            case "GetLearnPublic":
            case "GetQuizPublic": {
                Integer id = toInt(arg);
                WordLists.WordList l = id == null ? null : lists.byId(id);
                if (l == null) return text(404, "no such public list: " + arg);
                List<Integer> ids = lists.ids(l);
                if (call.equals("GetQuizPublic")) ids = WordLists.quizOrder(ids, correctOnes(answers(body, true)));
                return json(l.grammar() ? WordLists.grammarItems(l, ids) : lists.entries(ids, l.id));
            }
            case "GetLearnPrivate":
                return json(lists.entries(idsIn(body), null));
            case "GetQuizPrivate": {
                JsonObject o = Json.obj(body);
                return json(lists.entries(WordLists.quizOrder(idsIn(o), correctOnes(answers(Json.get(o, "ListItemResult"), true))), null));
            }
            case "GetQuizAnonymous":
                return json(lists.entries(Json.ints(body), null));
            case "PaymentConfrim": {
                JsonObject o = Json.obj(body);
                if (o.size() == 0) return text(400, "payment JSON expected");
                accounts.payments.add(o);
                return text(200, "Confirmed " + accounts.payments.size());
            }
            default:
                break;
        }
        if (!USER_CALLS.contains(call)) return text(404, "no such game-service call: " + call);
        Accounts.User u = accounts.who(q.headers);
        if (u == null) return text(403, "forbidden: unknown user or wrong password");
        switch (call) {
            case "UploadFullQuizResult":
                for (Map.Entry<String, JsonElement> m : Json.obj(body).entrySet()) {
                    Integer list = toInt(m.getKey());
                    if (list == null) continue;
                    answers(m.getValue(), false).forEach((item, ok) -> Accounts.answer(u, list, item, ok));
                    if (Json.bool(Json.get(Json.obj(m.getValue()), "isUnlocked"), false))
                        u.results.computeIfAbsent(list, x -> new Accounts.Result()).unlocked = true;
                }
                return json(Accounts.results(u));
            case "FetchAndUploadQuizResult":
                for (JsonElement e : body.isJsonObject() ? body.getAsJsonObject().asMap().values() : Json.arr(body)) {
                    JsonObject o = Json.obj(e);
                    Integer list = Json.integer(Json.get(o, "ListID"));
                    if (list == null) continue;
                    Json.ints(Json.get(o, "CorrectAnswers")).forEach(i -> Accounts.answer(u, list, i, true));
                    Json.ints(Json.get(o, "WrongAnswers")).forEach(i -> Accounts.answer(u, list, i, false));
                    Accounts.Result r = u.results.computeIfAbsent(list, x -> new Accounts.Result());
                    r.unlocked |= Json.bool(Json.get(o, "isUnlocked"), false);
                }
                return json(Accounts.results(u));
            case "FetchAndSaveQQResult": {
                for (JsonElement e : Json.arr(body)) {
                    Integer list = Json.integer(Json.get(Json.obj(e), "ListID")), score = Json.integer(Json.get(Json.obj(e), "Score"));
                    if (list != null && score != null) u.quickQuiz.merge(list, score, Math::max);
                }
                JsonArray out = new JsonArray();
                u.quickQuiz.forEach((list, score) -> {
                    JsonObject o = new JsonObject();
                    o.addProperty("ListID", list);
                    o.addProperty("Score", score);
                    out.add(o);
                });
                return json(out);
            }
            case "FetchAndUploadUserCoins": {
                JsonObject o = Json.obj(body);
                int delta = Json.integer(o, 0, "CoinsDelta");
                if (u.coins == null) u.coins = Json.integer(o, 0, "Coins");
                u.coins = Math.max(0, Math.min(99999, u.coins + delta));
                JsonObject r = new JsonObject();
                r.addProperty("CoinsDelta", delta);
                r.addProperty("Coins", u.coins);
                return json(r);
            }
            case "FetchAndUploadImageGameResult":
                if (!body.isJsonObject()) return text(400, "image-game progress JSON expected");
                return json(Accounts.imageGame(u, body.getAsJsonObject()));
            default:
                return text(404, "no such game-service call: " + call);
        }
    }

    private static Set<Integer> correctOnes(Map<Integer, Boolean> answers) {
        Set<Integer> out = new HashSet<>();
        answers.forEach((k, v) -> { if (v) out.add(k); });
        return out;
    }

    /** The ids of {"ListMelingIds":[..]} / {"ListMelingoIDs":[..]} (any member whose name ends in "ids"), or a bare array. */
    private static List<Integer> idsIn(JsonElement body) {
        if (body.isJsonArray()) return Json.ints(body);
        for (Map.Entry<String, JsonElement> m : Json.obj(body).entrySet())
            if (m.getKey().toLowerCase(Locale.ROOT).endsWith("ids") && m.getValue().isJsonArray()) return Json.ints(m.getValue());
        return new ArrayList<>();
    }

    /** A short 8 kHz mono WAV tone whose pitch depends on the name, standing in for a pronunciation file. */
    private static byte[] tone(String name) {
        int rate = 8000, n = rate * 3 / 10;
        double f = 220 + Math.floorMod(name.hashCode(), 440);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        try {
            d.writeBytes("RIFF");
            d.writeInt(Integer.reverseBytes(36 + n));
            d.writeBytes("WAVEfmt ");
            d.writeInt(Integer.reverseBytes(16));
            d.writeShort(Short.reverseBytes((short) 1));
            d.writeShort(Short.reverseBytes((short) 1));
            d.writeInt(Integer.reverseBytes(rate));
            d.writeInt(Integer.reverseBytes(rate));
            d.writeShort(Short.reverseBytes((short) 1));
            d.writeShort(Short.reverseBytes((short) 8));
            d.writeBytes("data");
            d.writeInt(Integer.reverseBytes(n));
            for (int i = 0; i < n; i++) d.writeByte((int) (128 + 60 * Math.sin(2 * Math.PI * f * i / rate)));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return b.toByteArray();
    }
}
