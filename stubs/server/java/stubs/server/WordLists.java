// Replacement for the app's game service (not the real one): public word lists, their words and quiz items.
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.*;

/** Public lists (groups "system", "grammar", "quiz") and the item shapes built from dictionary entries. */
final class WordLists {
    static final class Item { int id; String q, a, why; List<String> d = new ArrayList<>(); }

    static final class WordList {
        int id, order;
        String group, type, name, nameEn, category, icon, instructions, instructionsEn;
        List<Integer> words = new ArrayList<>();
        List<Item> items = new ArrayList<>();

        boolean grammar() { return !items.isEmpty(); }
        int size() { return grammar() ? items.size() : words.size(); }
    }

    final List<WordList> lists;
    final Dictionary dict;

    WordLists(List<WordList> lists, Dictionary dict) {
        this.lists = lists;
        this.dict = dict;
    }

    WordList byId(int id) {
        for (WordList l : lists) if (l.id == id) return l;
        return null;
    }

    /** G1/G2: "quiz" gives the game levels; any other source (e.g. "system", a grammar type) gives every other list. */
    JsonArray typeList(String source) {
        JsonArray out = new JsonArray();
        for (WordList l : lists) {
            if ("quiz".equals(source) != "quiz".equals(l.group)) continue;
            JsonObject g = new JsonObject();
            g.addProperty("WordListID", String.valueOf(l.id));
            g.addProperty("Name", l.name);
            g.addProperty("Type", l.type);
            g.addProperty("Order", String.valueOf(l.order));
            g.addProperty("Category", l.category == null ? "" : l.category);
            g.addProperty("IconFile", l.icon == null ? "" : l.icon);
            g.addProperty("NameEN", l.nameEn);
            g.addProperty("Instructions", l.instructions == null ? "" : l.instructions);
            g.addProperty("InstructionsEN", l.instructionsEn == null ? "" : l.instructionsEn);
            StringJoiner main = new StringJoiner(", ");
            if (l.grammar()) l.items.stream().limit(3).forEach(i -> main.add(i.a));
            else l.words.stream().limit(3).map(dict::byId).filter(Objects::nonNull).forEach(e -> main.add(e.en));
            g.addProperty("MainWords", main.toString());
            JsonObject o = new JsonObject();
            o.add("GroupsListPOCO", g);
            o.addProperty("ListSize", l.size());
            out.add(o);
        }
        return out;
    }

    /** The first translations of three other entries, same part of speech first, in a fixed order per entry. */
    List<String> distractors(Dictionary.Entry e) {
        List<Dictionary.Entry> others = new ArrayList<>();
        for (Dictionary.Entry o : dict.entries)
            if (o != e && !Dictionary.firstL2(o).equals(Dictionary.firstL2(e))) others.add(o);
        others.sort(Comparator.comparingInt((Dictionary.Entry o) -> o.pos.equals(e.pos) ? 0 : 1)
                .thenComparingInt(o -> Math.floorMod(e.id * 7919 + o.id * 104729, 1009)));
        List<String> out = new ArrayList<>();
        for (int i = 0; i < 3; i++) out.add(i < others.size() ? Dictionary.firstL2(others.get(i)) : "");
        return out;
    }

    /** EntryPOCO items (G3-G7) for entry ids; listId null leaves WordListID out so the app keeps its own list id. */
    JsonArray entries(Collection<Integer> ids, Integer listId) {
        JsonArray out = new JsonArray();
        for (int id : ids) {
            Dictionary.Entry e = dict.byId(id);
            if (e == null) continue;
            List<String> d = distractors(e);
            JsonObject p = new JsonObject();
            p.addProperty("MelingoId", e.id);
            if (listId != null) p.addProperty("WordListID", listId);
            p.addProperty("Entry", e.en);
            List<String> all = Dictionary.allL2(e);
            p.addProperty("TranslationFull", String.join("; ", all));
            p.addProperty("CorrectAns", Dictionary.firstL2(e));
            for (int i = 0; i < 3; i++) p.addProperty("Distractor" + (i + 1), d.get(i));
            p.addProperty("PronunciationFile", dict.soundUrl(e));
            JsonObject o = new JsonObject();
            o.add("EntryPOCO", p);
            o.addProperty("PosName", e.pos);
            o.add("ListExampleSentencesDict", Json.GSON.toJsonTree(e.sentences));
            o.add("ListExampleSentencesFC", Json.GSON.toJsonTree(e.sentences));
            o.addProperty("UsageNote", e.usage == null ? "" : e.usage);
            out.add(o);
        }
        return out;
    }

    /** Quick-quiz items: ChallengeQuizzesPOCO (the app's quick-quiz parser) plus an EntryPOCO view of the same question. */
    static JsonArray grammarItems(WordList l, Collection<Integer> order) {
        JsonArray out = new JsonArray();
        for (int id : order) {
            Item it = l.items.stream().filter(x -> x.id == id).findFirst().orElse(null);
            if (it == null) continue;
            JsonObject c = new JsonObject(), p = new JsonObject(), o = new JsonObject();
            c.addProperty("ID", it.id);
            c.addProperty("WordListID", l.id);
            c.addProperty("Question", it.q);
            c.addProperty("Answer", it.a);
            p.addProperty("MelingoId", it.id);
            p.addProperty("WordListID", l.id);
            p.addProperty("Entry", it.q);
            p.addProperty("TranslationFull", it.a);
            p.addProperty("CorrectAns", it.a);
            for (int i = 0; i < 3; i++) {
                String d = i < it.d.size() ? it.d.get(i) : "";
                c.addProperty("Distractor" + (i + 1), d);
                p.addProperty("Distractor" + (i + 1), d);
            }
            c.addProperty("Order", l.items.indexOf(it) + 1);
            p.addProperty("PronunciationFile", "");
            o.add("ChallengeQuizzesPOCO", c);
            o.add("EntryPOCO", p);
            o.addProperty("Answer", it.why == null ? "" : it.why);
            o.addProperty("PosName", "");
            o.add("ListExampleSentencesDict", new JsonArray());
            o.add("ListExampleSentencesFC", new JsonArray());
            o.addProperty("UsageNote", it.why == null ? "" : it.why);
            out.add(o);
        }
        return out;
    }

    /** Drupal node items (R6, R10) in the superset shape read by WordIdParser and QuizListItemsModel. */
    JsonObject nodes(Collection<Integer> ids, int listId, Accounts.User u) {
        JsonArray items = new JsonArray();
        WordList list = byId(listId);
        for (int id : ids) {
            Dictionary.Entry e = dict.byId(id);
            Item it = list == null ? null : list.items.stream().filter(x -> x.id == id).findFirst().orElse(null);
            if (it != null) {
                items.add(grammarNode(it, Accounts.lastAnswer(u, listId, id)));
                continue;
            }
            if (e == null) continue;
            JsonObject n = new JsonObject();
            n.addProperty("melingo_id", e.id);
            n.addProperty("field_melingo_id", e.id);
            n.addProperty("nid", e.id);
            n.addProperty("title", e.en);
            n.addProperty("field_pos", e.pos);
            n.addProperty("field_correct_answer", Dictionary.firstL2(e));
            n.add("field_sentences", Json.GSON.toJsonTree(e.sentences));
            n.addProperty("field_sound", dict.soundUrl(e));
            n.add("field_translations", Json.GSON.toJsonTree(Dictionary.allL2(e)));
            n.addProperty("is_in_user_private_list", u != null && u.list("user").contains(e.id));
            n.addProperty("last_answer", Accounts.lastAnswer(u, listId, e.id));
            JsonArray ds = new JsonArray();
            for (String d : distractors(e)) {
                JsonObject x = new JsonObject();
                x.addProperty("field_distractor", d);
                ds.add(x);
            }
            n.add("field_distractors", ds);
            n.addProperty("field_flashcard_sample_sentence", e.sentences.isEmpty() ? "" : e.sentences.get(0));
            n.addProperty("field_flashcard_usage_notes", e.usage == null ? "" : e.usage);
            items.add(n);
        }
        JsonArray outer = new JsonArray();
        outer.add(items);
        JsonObject o = new JsonObject();
        o.add("list", outer);
        return o;
    }

    /** A quick-quiz question in the Drupal node shape: the question as title, its answer and distractors. */
    static JsonObject grammarNode(Item it, String lastAnswer) {
        JsonObject n = new JsonObject();
        n.addProperty("melingo_id", it.id);
        n.addProperty("field_melingo_id", it.id);
        n.addProperty("nid", it.id);
        n.addProperty("title", it.q);
        n.addProperty("field_pos", "");
        n.addProperty("field_correct_answer", it.a);
        n.add("field_sentences", new JsonArray());
        n.addProperty("field_sound", "");
        JsonArray translations = new JsonArray();
        translations.add(it.a);
        n.add("field_translations", translations);
        n.addProperty("is_in_user_private_list", false);
        n.addProperty("last_answer", lastAnswer);
        JsonArray ds = new JsonArray();
        for (String d : it.d) {
            JsonObject x = new JsonObject();
            x.addProperty("field_distractor", d);
            ds.add(x);
        }
        n.add("field_distractors", ds);
        n.addProperty("field_flashcard_sample_sentence", "");
        n.addProperty("field_flashcard_usage_notes", it.why == null ? "" : it.why);
        return n;
    }

    /** Quiz order: items not yet answered correctly first, then the rest, each in list order. */
    static List<Integer> quizOrder(List<Integer> ids, Set<Integer> correct) {
        List<Integer> out = new ArrayList<>();
        for (int id : ids) if (!correct.contains(id)) out.add(id);
        for (int id : ids) if (correct.contains(id)) out.add(id);
        return out;
    }

    List<Integer> ids(WordList l) {
        List<Integer> out = new ArrayList<>();
        if (l.grammar()) l.items.forEach(i -> out.add(i.id));
        else out.addAll(l.words);
        return out;
    }
}
