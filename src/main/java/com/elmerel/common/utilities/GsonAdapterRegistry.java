/*
 * Keeps one process-wide Gson builder that handles polymorphic types through a
 * RuntimeTypeAdapterFactory for each registered base class, and records which subclass names were
 * registered under each base. saveState writes that record to shared preferences as JSON. The
 * static initialiser reads it back when the class loads and re-registers the same classes, unless
 * ApplicationData.bLoadStateFromCache is false, in which case the saved record is wiped first.
 * getGson builds a new Gson from the shared builder, so a registration shows up only in instances
 * created after it.
 */
package com.elmerel.common.utilities;

import com.elmerel.common.application.BritannicaAppliction;
import com.elmerel.common.modules.ApplicationData;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GsonAdapterRegistry
{
    /**
     * Shared by all registrations; each new base type adds its factory here, and getGson builds
     * from it.
     */
    private final static GsonBuilder gson = new GsonBuilder();

    private  static String PREFS_NAME = "PREF_GSON_UTILS_STATE";
    private  static String ADAPTERS_KEY = "GsonUtilsAdapters";

    /**
     * Keyed by base class name; this is the map that saveState persists.
     */
    private static HashMap<String, SubTypeEntry> adapterMap = new HashMap<String, SubTypeEntry>();

    static {
        // clearState must run before the read below, so that with the cache disabled the read
        // finds an empty string and restores nothing.
        gson.setPrettyPrinting();

        // discard the saved adapter state unless restoring from cache is enabled
        if(!ApplicationData.bLoadStateFromCache)
            clearState();

        String state = BritannicaAppliction
                .getInstance()
                .getSharedPreferences(PREFS_NAME, 0)
                .getString(ADAPTERS_KEY, "");
        if(!state.equals(""))
        {
            // Uses a separate Gson with SubTypeEntryAdapter, which reads only the subtype name
            // lists and leaves each entry's factory null.
            Gson gson = buildGson();
            RegistryState loaded = gson.fromJson(state, RegistryState .class);
            Set<Map.Entry<String, SubTypeEntry>> entrySet = loaded.subTypeMap.entrySet();
            for(Map.Entry<String, SubTypeEntry> pair: entrySet)
            {
                String typeName = pair.getKey();

                // If the base class cannot be found, the whole entry is skipped; if a subtype
                // cannot be found, the subtypes already registered stay and the rest of that list
                // is dropped.
                Class k = null;
                try
                {
                    k = Class.forName(typeName);
                    // Entries are rebuilt through the public methods rather than copied from the
                    // loaded map, because the loaded entries carry no factory.
                    registerBaseType(k);
                    for(String sType: pair.getValue().subTypes)
                    {
                        Class<?> sk = Class.forName(sType);
                        registerSubType(sk, k);
                    }
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static synchronized void clearState()
    {
        BritannicaAppliction
                .getInstance()
                .getSharedPreferences(PREFS_NAME, 0)
                .edit()
                .putString(ADAPTERS_KEY, "")
                .commit();
    }

    public static synchronized void saveState()
    {
        Gson gson = buildGson();
        RegistryState state = new RegistryState();
        // The live map is serialised as is; the adapter writes each entry as an object whose
        // subTypeList field holds the class names.
        state.subTypeMap = adapterMap;

        String state_str = gson.toJson(state);

        BritannicaAppliction
                .getInstance()
                .getSharedPreferences(PREFS_NAME, 0)
                .edit()
                .putString(ADAPTERS_KEY, state_str)
                .commit();
    }

    private static Gson buildGson()
    {
        GsonBuilder builder = new GsonBuilder();

        builder.registerTypeAdapter(SubTypeEntry.class, new SubTypeEntry.SubTypeEntryAdapter());
        builder.setPrettyPrinting();
        return builder.create();
    }

    public static Gson getGson()
    {
        // A new Gson on each call; instances created earlier do not see later registrations.
        return gson.create();
    }

    public synchronized static <T> void registerSubType(Class<? extends T> sub, Class<T> base)
    {
        registerBaseType(base);
        String sub_name = sub.getName();
        SubTypeEntry entry = adapterMap.get(base.getName());
        // Skipping duplicates matters because RuntimeTypeAdapterFactory throws if the same subtype
        // is registered twice.
        if(entry.subTypes.contains(sub_name))
            return;

        entry.subTypes.add(sub_name);
        entry.typeToken.registerSubtype(sub);
    }

    public synchronized static void registerBaseType(Class<?> base)
    {
        String base_name = base.getName();
        if(adapterMap.containsKey(base_name))
            return;

        // With no field name given, the factory writes the subtype label into a "type" field of
        // the JSON.
        com.google.gson.typeadapters.RuntimeTypeAdapterFactory<?> typeToken = com.google.gson.typeadapters.RuntimeTypeAdapterFactory.of(base);
        SubTypeEntry entry = new SubTypeEntry(typeToken);
        adapterMap.put(base.getName(), entry);
        gson.registerTypeAdapterFactory(typeToken);
    }

    private static class RegistryState
    {
        HashMap<String, SubTypeEntry> subTypeMap;
    }

    private static class SubTypeEntry {
        com.google.gson.typeadapters.RuntimeTypeAdapterFactory typeToken;
        List<String> subTypes;

        /**
         * Used only by the adapter's deserialize, so the factory stays null on entries built this
         * way.
         */
        public SubTypeEntry(){};

        public SubTypeEntry(com.google.gson.typeadapters.RuntimeTypeAdapterFactory<?> typeToken)
        {
            this.typeToken = typeToken;
            this.subTypes = new ArrayList<String>();
        }

        public static class SubTypeEntryAdapter implements JsonSerializer<SubTypeEntry>, JsonDeserializer<SubTypeEntry>
        {
            @Override
            public SubTypeEntry deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
                JsonElement lTypeList = json.getAsJsonObject().get("subTypeList");
                // The raw ArrayList class is enough here because the list holds only JSON strings,
                // which Gson reads back as String.
                List<String> subTypeList = context.deserialize(lTypeList, new ArrayList<String>().getClass());

                SubTypeEntry entry = new SubTypeEntry();
                entry.subTypes = subTypeList;

                return entry;
            }

            @Override
            public JsonElement serialize(SubTypeEntry src, Type typeOfSrc, JsonSerializationContext context) {

                JsonObject jsonEntry = new JsonObject();
                JsonElement lSubList = context.serialize(src.subTypes);

                jsonEntry.add("subTypeList", lSubList);

                return jsonEntry;
            }
        }
    }
}
