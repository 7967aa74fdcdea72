// Replacement for the app's user service (not the real one): users, credentials and per-user state kept in memory.
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.Headers;

import java.nio.charset.StandardCharsets;
import java.util.*;

/** Users with their private lists ("user", "lookups", "problem"), list limit, quiz results, coins and image-game progress. */
final class Accounts {
    static final List<String> PRIVATE = Arrays.asList("user", "lookups", "problem");
    static final int LOOKUPS_MAX = 100;

    static final class Result { boolean unlocked; final TreeSet<Integer> correct = new TreeSet<>(), wrong = new TreeSet<>(); }

    static final class User {
        String email, password, name, facebookId;
        boolean facebook;
        int listLimit;
        Integer coins;
        final Map<String, List<Integer>> lists = new HashMap<>();
        final Map<Integer, Result> results = new TreeMap<>();
        final Map<Integer, Integer> quickQuiz = new TreeMap<>();
        JsonObject imageGame;
        int resetRequests;

        List<Integer> list(String type) { return lists.computeIfAbsent(type, t -> new ArrayList<>()); }
    }

    final Map<String, User> users = new LinkedHashMap<>();
    final List<JsonObject> newsletter = new ArrayList<>(), feedback = new ArrayList<>(), payments = new ArrayList<>();
    final int defaultLimit;

    Accounts(JsonArray seed, int defaultLimit) {
        this.defaultLimit = defaultLimit;
        for (JsonElement e : seed) {
            JsonObject o = e.getAsJsonObject();
            User u = add(Json.string(o, "", "email"), Json.string(o, "", "password"), Json.string(o, "", "name"));
            u.listLimit = Json.integer(o, defaultLimit, "listLimit");
            u.coins = Json.integer(Json.get(o, "coins"));
            for (Map.Entry<String, JsonElement> l : Json.obj(Json.get(o, "lists")).entrySet()) u.list(l.getKey()).addAll(Json.ints(l.getValue()));
        }
    }

    static String key(String email) { return email == null ? "" : email.trim().toLowerCase(Locale.ROOT); }

    User add(String email, String password, String name) {
        User u = new User();
        u.email = email.trim();
        u.password = password;
        u.name = name;
        u.listLimit = defaultLimit;
        users.put(key(email), u);
        return u;
    }

    /** "Basic base64(user:pass)" as {user, pass}, or null when absent, empty (guests) or not decodable. */
    static String[] basic(Headers h) {
        String a = h.getFirst("Authorization");
        if (a == null || a.length() < 6 || !a.regionMatches(true, 0, "Basic ", 0, 6)) return null;
        try {
            String s = new String(Base64.getMimeDecoder().decode(a.substring(6).trim()), StandardCharsets.UTF_8);
            int c = s.indexOf(':');
            return c <= 0 ? null : new String[]{s.substring(0, c), s.substring(c + 1)};
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** The user these headers authenticate (Basic credentials, or FACEBOOK-EMAIL/-ID of a Facebook user), else null. */
    User who(Headers h) {
        String fbEmail = h.getFirst("FACEBOOK-EMAIL");
        if (fbEmail != null && !fbEmail.trim().isEmpty()) {
            User u = users.get(key(fbEmail));
            String id = h.getFirst("FACEBOOK-ID");
            return u != null && u.facebook && (u.facebookId == null || u.facebookId.equals(id)) ? u : null;
        }
        String[] c = basic(h);
        if (c == null) return null;
        User u = users.get(key(c[0]));
        return u != null && !u.facebook && u.password.equals(c[1]) ? u : null;
    }

    /** R3: the Facebook user of the headers; a first visit creates it ("New"). */
    String facebookLogin(Headers h) {
        String email = h.getFirst("FACEBOOK-EMAIL");
        if (email == null || email.trim().isEmpty()) return null;
        User u = users.get(key(email));
        if (u != null && !u.facebook) return null;
        if (u != null) return "Existing";
        u = add(email, "", Optional.ofNullable(h.getFirst("FACEBOOK-REALNAME")).orElse(h.getFirst("FACEBOOK-USERNAME")));
        u.facebook = true;
        u.facebookId = h.getFirst("FACEBOOK-ID");
        return "New";
    }

    static boolean validEmail(String e) { return e != null && e.matches("^[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}$"); }

    /** R4. */
    String resetPassword(String email) {
        if (!validEmail(email)) return "EMAIL_NOT_VALID";
        User u = users.get(key(email));
        if (u == null) return "EMAIL_NOT_FOUND";
        if (u.facebook) return "FACEBOOK_USER";
        u.resetRequests++;
        System.out.println("replacement server: password reset requested for " + u.email + " (no mail is sent)");
        return "SUCCESS";
    }

    /** R4b. */
    static String changePassword(User u, String current, String next) {
        if (current == null || !current.equals(u.password)) return "old_password_not_correct";
        if (next == null || next.length() < 6) return "password_too_short";
        u.password = next;
        return "success";
    }

    /** R7: add to a private list; "user" is bounded by the user's limit. Reply shaped as PersonalListModel. */
    JsonObject save(User u, String type, int id) {
        List<Integer> l = u.list(type);
        int before = l.size();
        boolean ok = l.contains(id) || !"user".equals(type) || before < u.listLimit;
        if (ok) add(u, type, id);
        JsonObject o = new JsonObject();
        o.addProperty("success", ok);
        o.addProperty("ListLimit", "user".equals(type) ? u.listLimit : 0);
        o.addProperty("PreSaveSize", before);
        o.add("Ids", Json.GSON.toJsonTree(l));
        return o;
    }

    /** Adds without the limit check ("lookups" keeps the newest first and at most LOOKUPS_MAX). */
    static void add(User u, String type, int id) {
        List<Integer> l = u.list(type);
        if ("lookups".equals(type)) {
            l.remove(Integer.valueOf(id));
            l.add(0, id);
            while (l.size() > LOOKUPS_MAX) l.remove(l.size() - 1);
        } else if (!l.contains(id)) {
            l.add(id);
        }
    }

    /** R5: the three private lists as WordListsMetaDataModel fields (ids -1, -2, -3). */
    static JsonArray privateLists(User u) {
        JsonArray out = new JsonArray();
        String[] names = {"My words", "My lookups", "My mistakes"};
        for (int i = 0; i < PRIVATE.size(); i++) {
            String type = PRIVATE.get(i);
            JsonObject o = new JsonObject();
            o.addProperty("id", String.valueOf(-(i + 1)));
            o.addProperty("ID", -(i + 1));
            o.addProperty("name", names[i]);
            o.addProperty("nameEn", names[i]);
            o.addProperty("type", type);
            o.addProperty("size", u.list(type).size());
            o.addProperty("max_length", "user".equals(type) ? u.listLimit : "lookups".equals(type) ? LOOKUPS_MAX : 0);
            o.addProperty("icon", "");
            o.addProperty("description", "");
            o.addProperty("category_order", String.valueOf(i + 1));
            o.addProperty("category_name", "");
            o.addProperty("instructions", "");
            o.addProperty("instructionsEn", "");
            out.add(o);
        }
        return out;
    }

    static String privateType(int listId) { return listId < 0 && -listId <= PRIVATE.size() ? PRIVATE.get(-listId - 1) : null; }

    /** Records one answer: a correct answer clears an earlier wrong one and the other way round. */
    static void answer(User u, int listId, int itemId, boolean correct) {
        Result r = u.results.computeIfAbsent(listId, x -> new Result());
        (correct ? r.correct : r.wrong).add(itemId);
        (correct ? r.wrong : r.correct).remove(itemId);
    }

    /** G8 reply: every stored list result as ListUpdateModel. */
    static JsonArray results(User u) {
        JsonArray out = new JsonArray();
        u.results.forEach((id, r) -> {
            JsonObject o = new JsonObject();
            o.addProperty("ListID", id);
            o.addProperty("isUnlocked", r.unlocked);
            o.add("CorrectAnswers", Json.GSON.toJsonTree(r.correct));
            o.add("WrongAnswers", Json.GSON.toJsonTree(r.wrong));
            out.add(o);
        });
        return out;
    }

    /** "correct", "false" or "" for the node field last_answer. */
    static String lastAnswer(User u, int listId, int itemId) {
        Result r = u == null ? null : u.results.get(listId);
        return r == null ? "" : r.correct.contains(itemId) ? "correct" : r.wrong.contains(itemId) ? "false" : "";
    }

    /** G11: a forced write replaces the progress, otherwise the further of the stored and the sent progress is kept. */
    static JsonObject imageGame(User u, JsonObject sent) {
        boolean force = Json.bool(Json.get(sent, "ShouldForceWrite"), false);
        JsonObject cur = u.imageGame;
        if (cur == null || force || order(sent) > order(cur)) u.imageGame = cur = sent.deepCopy();
        JsonObject reply = cur.deepCopy();
        reply.addProperty("ShouldForceWrite", false);
        return reply;
    }

    private static long order(JsonObject o) {
        return Json.integer(o, 0, "CategoryOrder") * 100000L + Json.integer(o, 0, "QuestionOrder");
    }
}
