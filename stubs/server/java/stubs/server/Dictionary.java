// Replacement for the app's dictionary service (not the real one): lookups, corrections, autocomplete, word of the day, AES replies.
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.*;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** Dictionary entries and the replies computed from them. JSON key names come from the app's string resources. */
final class Dictionary {
    /** The key SearchRequest passes to AesCrypto.decryptString (key = IV = its first 16 UTF-8 bytes). */
    static final String AES_KEY = "DECRYPTION_KEY_PLACEHOLDER";

    static final class Entry {
        int id;
        String en, pos, sound, usage;
        List<List<String>> l2 = new ArrayList<>();
        List<Map<String, String>> inflections = new ArrayList<>();
        List<String> sentences = new ArrayList<>(), synonyms = new ArrayList<>(), collocations = new ArrayList<>();
        Map<String, Object> wiki;
        Map<String, String> mt;
    }

    static final class Term { String term, colored, sentence; }

    final List<Entry> entries;
    final List<Term> terms;
    final Map<String, String> res;
    final String base;

    Dictionary(List<Entry> entries, List<Term> terms, Map<String, String> res, String base) {
        this.entries = entries;
        this.terms = terms;
        this.res = res;
        this.base = base;
    }

    /** The string resource values of src/main/res/values/*.xml (name to text, Android escapes undone). */
    static Map<String, String> readStrings(java.nio.file.Path valuesDir) {
        Map<String, String> out = new HashMap<>();
        if (valuesDir == null) return out;
        try (java.util.stream.Stream<java.nio.file.Path> files = java.nio.file.Files.list(valuesDir)) {
            for (java.nio.file.Path f : (Iterable<java.nio.file.Path>) files.filter(p -> p.toString().endsWith(".xml")).sorted()::iterator) {
                NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(f.toFile()).getElementsByTagName("string");
                for (int i = 0; i < nodes.getLength(); i++) {
                    Element e = (Element) nodes.item(i);
                    String t = e.getTextContent().trim();
                    if (t.length() > 1 && t.startsWith("\"") && t.endsWith("\"")) t = t.substring(1, t.length() - 1);
                    out.put(e.getAttribute("name"), t.replace("\\n", "\n").replaceAll("\\\\(.)", "$1"));
                }
            }
        } catch (Exception e) {
            System.err.println("replacement server: cannot read string resources in " + valuesDir + ": " + e);
        }
        return out;
    }

    private String k(String name) { return res.getOrDefault(name, name); }
    private String v(String name, String fallback) { return res.getOrDefault(name, fallback); }

    Entry byId(int id) {
        for (Entry e : entries) if (e.id == id) return e;
        return null;
    }

    String soundUrl(Entry e) {
        return e.sound == null || e.sound.isEmpty() ? "" : e.sound.startsWith("/") ? base + e.sound : e.sound;
    }

    static String firstL2(Entry e) { return e.l2.isEmpty() || e.l2.get(0).isEmpty() ? "" : e.l2.get(0).get(0); }

    static List<String> allL2(Entry e) {
        List<String> out = new ArrayList<>();
        for (List<String> g : e.l2) out.addAll(g);
        return out;
    }

    static String norm(String s) { return s == null ? "" : s.trim().replaceAll("\\s+", " ").toLowerCase(Locale.ROOT); }

    static boolean isL2(String s) { return s.chars().anyMatch(c -> c >= 0x0590 && c <= 0x05FF); }

    private Term termFor(Entry e) {
        for (Term t : terms) if (norm(t.term).equals(norm(e.en))) return t;
        return null;
    }

    /** D1 plaintext: a regular result for a known word (either direction), a correction for a near miss, else not found. */
    JsonObject translate(String query, String removeResult) {
        String q = query.replace('^', '"').trim(), n = norm(q);
        boolean l2 = isL2(n);
        boolean skipEn = "L1".equalsIgnoreCase(removeResult), skipL2 = "L2".equalsIgnoreCase(removeResult);
        List<Entry> en = new ArrayList<>(), he = new ArrayList<>();
        for (Entry e : entries) {
            if (!skipEn && norm(e.en).equals(n)) en.add(e);
            if (!skipL2 && allL2(e).stream().anyMatch(w -> norm(w).equals(n))) he.add(e);
        }
        JsonObject o = new JsonObject();
        o.addProperty(k("queryKey"), q);
        Map<String, String> mt = null;
        JsonArray words = new JsonArray();
        if (!en.isEmpty() || !he.isEmpty()) {
            boolean enDir = !en.isEmpty();
            o.addProperty(k("resultTypeKey"), v("regular_translation_result", "regular"));
            o.addProperty(k("statusKey"), "Success");
            o.addProperty(k("translationTypeKey"), enDir ? v("EN_TO_L2", "EN_TO_L2") : v("L2_TO_EN", "L2_TO_EN"));
            List<Entry> found = new ArrayList<>(enDir ? en : he);
            for (Entry e : found) words.add(enDir ? word(e, null) : word(e, n));
            if (enDir && !he.isEmpty()) {
                JsonArray l2Words = new JsonArray();
                for (Entry e : he) l2Words.add(word(e, n));
                o.add(k("wordListL2Key"), l2Words);
                found.addAll(he);
            }
            JsonArray related = new JsonArray();
            for (Entry e : entries)
                if (enDir && !norm(e.en).equals(n) && Arrays.asList(norm(e.en).split(" ")).contains(n)) related.add(word(e, null));
            if (related.size() > 0) {
                JsonObject block = new JsonObject();
                block.add(k("wordListKey"), related);
                JsonArray blocks = new JsonArray();
                blocks.add(block);
                o.add(k("relatedBlockKey"), blocks);
            }
            JsonArray wiki = new JsonArray(), colloc = new JsonArray();
            for (Entry e : found) {
                if (e.wiki != null) wiki.add(wikiItem(e.wiki));
                if (mt == null) mt = e.mt;
                e.collocations.forEach(colloc::add);
            }
            if (wiki.size() > 0) o.add(k("wikipediaListKey"), wiki);
            if (colloc.size() > 0) o.add("QueryRelatedCollocations", colloc);
        } else {
            List<String> near = nearMisses(n, l2);
            o.addProperty(k("translationTypeKey"), l2 ? v("L2_TO_EN", "L2_TO_EN") : v("EN_TO_L2", "EN_TO_L2"));
            if (!near.isEmpty()) {
                o.addProperty(k("resultTypeKey"), v("correction_translation_result", "correction"));
                o.addProperty(k("statusKey"), "Correction");
                JsonArray list = new JsonArray();
                for (String s : near) {
                    JsonObject item = new JsonObject();
                    item.addProperty(k("correctionItemKey"), s);
                    list.add(item);
                }
                o.add(k(l2 ? "correctionL1Key" : "correctionKey"), list);
            } else {
                o.addProperty(k("resultTypeKey"), v("not_found_translation_result", "not_found"));
                o.addProperty(k("statusKey"), "NotFound");
                mt = wordByWord(n);
            }
        }
        o.add(k("wordListKey"), words);
        o.addProperty(k("machineTranslateFlagKey"), mt != null ? "true" : "false");
        if (mt != null) o.add(k("machineTranslateKey"), Json.GSON.toJsonTree(mt));
        return o;
    }

    /** One WORD object. For an L2 query (reverse), the input meanings are the matching L2 sense and the output the English headword. */
    private JsonObject word(Entry e, String l2Query) {
        JsonObject w = new JsonObject();
        w.addProperty(k("wordKey"), String.valueOf(e.id));
        w.addProperty(k("wordTypeKey"), e.pos);
        List<List<String>> head = Collections.singletonList(Collections.singletonList(e.en));
        if (l2Query == null) {
            w.add(k("meaningsKey"), meanings(head, soundUrl(e), "meaningsTranslationKey", "meaningsSoundKey"));
            w.add(k("meanings2Key"), meanings(e.l2, "", "meanings2TranslationKey", "meanings2SoundKey"));
        } else {
            List<List<String>> sense = new ArrayList<>();
            for (List<String> g : e.l2) if (g.stream().anyMatch(x -> norm(x).equals(l2Query))) sense.add(g);
            w.add(k("meaningsKey"), meanings(sense, "", "meaningsTranslationKey", "meaningsSoundKey"));
            w.add(k("meanings2Key"), meanings(head, soundUrl(e), "meanings2TranslationKey", "meanings2SoundKey"));
        }
        JsonArray ex = new JsonArray();
        for (Map<String, String> i : e.inflections) {
            JsonObject x = new JsonObject();
            x.addProperty(k("exampleTextKey"), i.getOrDefault("text", ""));
            x.addProperty(k("exampleTranslationKey"), i.getOrDefault("translation", ""));
            x.addProperty(k("exampleSourceKey"), i.getOrDefault("code", ""));
            ex.add(x);
        }
        w.add(k("examplesKey"), ex);
        w.add(k("relatedPhrasesKey"), Json.GSON.toJsonTree(e.sentences));
        w.add("SynonymsList", Json.GSON.toJsonTree(e.synonyms));
        Term t = termFor(e);
        w.addProperty("WOTDimageURL", "");
        w.addProperty("WOTDtooltip", t == null ? "" : t.sentence.replace("%ColoredTerm%", " " + t.colored).trim());
        if (e.usage != null) w.addProperty("UsageNotes", e.usage);
        return w;
    }

    private JsonArray meanings(List<List<String>> groups, String sound, String textKey, String soundKey) {
        JsonArray out = new JsonArray();
        for (List<String> g : groups) {
            JsonArray inner = new JsonArray();
            for (String s : g) {
                JsonObject m = new JsonObject();
                m.addProperty(k(textKey), s);
                m.addProperty(k(soundKey), sound);
                m.addProperty("Translation", "");
                inner.add(m);
            }
            out.add(inner);
        }
        return out;
    }

    /** A wiki item as TranslationResult reads it into ContentTranslationResult: key (slot) = data field. */
    private JsonObject wikiItem(Map<String, Object> w) {
        JsonObject o = new JsonObject();
        String[][] slots = {{"wikiTitleKey", "type"}, {"wikiSummaryKey", "title"}, {"wikiUrlKey", "language"},
                {"wikiLanguageKey", "toLanguage"}, {"wikiExtraKey", "toTitle"}, {"wikiTypeKey", "summary"}};
        for (String[] s : slots) o.addProperty(k(s[0]), String.valueOf(w.getOrDefault(s[1], "")));
        o.add(k("wikiItemsKey"), Json.GSON.toJsonTree(w.getOrDefault("items", Collections.emptyList())));
        return o;
    }

    /** Known words (same script) within edit distance 1 (short queries) or 2, nearest first, at most 5. */
    List<String> nearMisses(String n, boolean l2) {
        int max = n.length() <= 4 ? 1 : 2;
        TreeMap<Integer, TreeSet<String>> byDist = new TreeMap<>();
        for (Entry e : entries)
            for (String w : l2 ? allL2(e) : Collections.singletonList(e.en)) {
                int d = distance(n, norm(w));
                if (d > 0 && d <= max) byDist.computeIfAbsent(d, x -> new TreeSet<>()).add(w);
            }
        List<String> out = new ArrayList<>();
        byDist.values().forEach(out::addAll);
        return out.subList(0, Math.min(5, out.size()));
    }

    static int distance(String a, String b) {
        int[] prev = new int[b.length() + 1], cur = new int[b.length() + 1];
        for (int j = 0; j <= b.length(); j++) prev[j] = j;
        for (int i = 1; i <= a.length(); i++) {
            cur[0] = i;
            for (int j = 1; j <= b.length(); j++)
                cur[j] = Math.min(Math.min(cur[j - 1] + 1, prev[j] + 1), prev[j - 1] + (a.charAt(i - 1) == b.charAt(j - 1) ? 0 : 1));
            int[] t = prev; prev = cur; cur = t;
        }
        return prev[b.length()];
    }

    /** A machine translation of a phrase whose every word is known: each word's first translation, in order. */
    private Map<String, String> wordByWord(String n) {
        String[] tokens = n.split(" ");
        if (tokens.length < 2) return null;
        StringBuilder sb = new StringBuilder();
        for (String tok : tokens) {
            String tr = null;
            for (Entry e : entries) {
                if (tr == null && norm(e.en).equals(tok)) tr = firstL2(e);
                if (tr == null && allL2(e).stream().anyMatch(w -> norm(w).equals(tok))) tr = e.en;
            }
            if (tr == null) return null;
            sb.append(sb.length() > 0 ? " " : "").append(tr);
        }
        Map<String, String> mt = new LinkedHashMap<>();
        mt.put("TranslateServerName", "Replacement word-by-word");
        mt.put("Translate", sb.toString());
        mt.put("ServerBrand", "replacement");
        return mt;
    }

    /** D5: headwords and L2 words starting with the prefix ('_' stands for a space). */
    JsonObject autocomplete(String prefix) {
        String p = norm(prefix.replace('_', ' '));
        TreeSet<String> l1 = new TreeSet<>(), l2 = new TreeSet<>();
        for (Entry e : entries) {
            if (!p.isEmpty() && norm(e.en).startsWith(p)) l1.add(e.en);
            for (String w : allL2(e)) if (!p.isEmpty() && norm(w).startsWith(p)) l2.add(w);
        }
        JsonObject o = new JsonObject();
        o.add("Results", Json.GSON.toJsonTree(new ArrayList<>(l1).subList(0, Math.min(10, l1.size()))));
        o.addProperty("StatusL2", l2.isEmpty() ? "NoResults" : "Success");
        o.add("ResultsL2", Json.GSON.toJsonTree(new ArrayList<>(l2).subList(0, Math.min(10, l2.size()))));
        return o;
    }

    /** D3: the terms for day dayNum and the following days (the app caches element k as today+k). */
    JsonArray wordsOfTheDay(int dayNum) {
        JsonArray out = new JsonArray();
        for (int i = 0; i < terms.size(); i++) {
            Term t = terms.get(Math.floorMod(dayNum - 1 + i, terms.size()));
            JsonObject o = new JsonObject();
            o.addProperty("TermToSearch", t.term);          // TermOfTheDayModel (Hebrew builds)
            o.addProperty("SentenceToShow", t.sentence);
            o.addProperty("ColoredTerm", t.colored);
            o.addProperty("termToSearch", t.term);          // NewTermOfTheDayModel (other builds)
            o.addProperty("sentenceToShow", t.sentence);
            o.addProperty("coloredTerm", t.colored);
            out.add(o);
        }
        return out;
    }

    static byte[] aes(int mode, byte[] data, String key) throws Exception {
        byte[] k = Arrays.copyOf(key.getBytes(StandardCharsets.UTF_8), 16);
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(mode, new SecretKeySpec(k, "AES"), new IvParameterSpec(k));
        return c.doFinal(data);
    }

    /** As AesCrypto.decryptString expects: Base64 of AES/CBC/PKCS5 ciphertext of the UTF-8 text. */
    static String encrypt(String plain) throws Exception {
        return Base64.getEncoder().encodeToString(aes(Cipher.ENCRYPT_MODE, plain.getBytes(StandardCharsets.UTF_8), AES_KEY));
    }
}
