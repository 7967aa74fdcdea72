// Replacement for the app's services (not the real ones): JSON and text helpers of the replacement server.
package stubs.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.util.*;

/** Lenient parsing: bad JSON becomes JsonNull, numbers may arrive as strings, bytes may be UTF-8 or ISO-8859-1. */
final class Json {
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private Json() {}

    static JsonElement parse(String text) {
        try {
            JsonElement e = JsonParser.parseString(text == null ? "" : text);
            return e == null ? JsonNull.INSTANCE : e;
        } catch (RuntimeException e) {
            return JsonNull.INSTANCE;
        }
    }

    static JsonObject obj(JsonElement e) { return e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject(); }

    static JsonArray arr(JsonElement e) { return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray(); }

    /** The member under the first of the names present, matched without regard to case. */
    static JsonElement get(JsonObject o, String... names) {
        for (String n : names)
            for (Map.Entry<String, JsonElement> m : o.entrySet())
                if (m.getKey().equalsIgnoreCase(n)) return m.getValue();
        return null;
    }

    static Integer integer(JsonElement e) {
        try {
            return e == null || e.isJsonNull() ? null : (int) Double.parseDouble(e.getAsString().trim());
        } catch (RuntimeException ex) {
            return null;
        }
    }

    static int integer(JsonObject o, int fallback, String... names) {
        Integer i = integer(get(o, names));
        return i == null ? fallback : i;
    }

    static boolean bool(JsonElement e, boolean fallback) {
        if (e == null || e.isJsonNull()) return fallback;
        String s = e.getAsString().trim();
        if (s.equalsIgnoreCase("true") || s.equals("1")) return true;
        return !s.equalsIgnoreCase("false") && !s.equals("0") && fallback;
    }

    static String string(JsonObject o, String fallback, String... names) {
        JsonElement e = get(o, names);
        return e == null || e.isJsonNull() || !e.isJsonPrimitive() ? fallback : e.getAsString();
    }

    /** Every int in a JSON array (non-numbers skipped). */
    static List<Integer> ints(JsonElement e) {
        List<Integer> out = new ArrayList<>();
        for (JsonElement x : arr(e)) {
            Integer i = integer(x.isJsonPrimitive() ? x : null);
            if (i != null) out.add(i);
        }
        return out;
    }

    /** Strict UTF-8 when the bytes are valid UTF-8, else ISO-8859-1 (Apache StringEntity's default). */
    static String text(byte[] bytes) {
        try {
            return StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(bytes)).toString();
        } catch (CharacterCodingException e) {
            return new String(bytes, StandardCharsets.ISO_8859_1);
        }
    }

    /**
     * Percent-decodes a raw URL part leniently. Raw non-ASCII is taken as received; when the bytes are not UTF-8,
     * bytes 0xD0-0xEA are read as the Hebrew letters U+05D0-U+05EA that a client writing chars as single bytes sends.
     */
    static String urlDecode(String raw) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int i = 0; i < raw.length(); i++) {
            char c = raw.charAt(i);
            if (c == '%' && i + 2 < raw.length() && hex(raw, i + 1)) {
                b.write(Integer.parseInt(raw.substring(i + 1, i + 3), 16));
                i += 2;
            } else if (c < 0x100) {
                b.write(c);
            } else {
                byte[] u = String.valueOf(c).getBytes(StandardCharsets.UTF_8);
                b.write(u, 0, u.length);
            }
        }
        byte[] bytes = b.toByteArray();
        try {
            return StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(bytes)).toString();
        } catch (CharacterCodingException e) {
            StringBuilder sb = new StringBuilder();
            for (byte x : bytes) {
                int v = x & 0xFF;
                sb.append((char) (v >= 0xD0 && v <= 0xEA ? 0x0500 + v : v));
            }
            return sb.toString();
        }
    }

    private static boolean hex(String s, int i) {
        return Character.digit(s.charAt(i), 16) >= 0 && Character.digit(s.charAt(i + 1), 16) >= 0;
    }
}
