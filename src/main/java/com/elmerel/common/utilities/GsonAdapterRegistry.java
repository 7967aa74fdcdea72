package com.elmerel.common.utilities;

import com.elmerel.common.application.BritannicaAppliction;
import com.elmerel.common.modules.ApplicationData;

import e.d.c.f_2;
import e.d.c.g_2;
import e.d.c.j;
import e.d.c.k;
import e.d.c.l;
import e.d.c.o;
import e.d.c.r;
import e.d.c.s;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GsonAdapterRegistry
{
    private final static g_2 gson = new g_2();

    private  static String PREFS_NAME = "PREF_GSON_UTILS_STATE";
    private  static String ADAPTERS_KEY = "GsonUtilsAdapters";

    private static HashMap<String, SubTypeEntry> adapterMap = new HashMap<String, SubTypeEntry>();

    static {
        gson.e();

        // discard the saved adapter state unless restoring from cache is enabled
        if(!ApplicationData.bLoadStateFromCache)
            clearState();

        String state = BritannicaAppliction
                .getInstance()
                .getSharedPreferences(PREFS_NAME, 0)
                .getString(ADAPTERS_KEY, "");
        if(!state.equals(""))
        {
            f_2 gson = buildGson();
            RegistryState loaded = gson.j(state, RegistryState .class);
            Set<Map.Entry<String, SubTypeEntry>> entrySet = loaded.subTypeMap.entrySet();
            for(Map.Entry<String, SubTypeEntry> pair: entrySet)
            {
                String typeName = pair.getKey();

                Class k = null;
                try
                {
                    k = Class.forName(typeName);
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
        f_2 gson = buildGson();
        RegistryState state = new RegistryState();
        state.subTypeMap = adapterMap;

        String state_str = gson.s(state);

        BritannicaAppliction
                .getInstance()
                .getSharedPreferences(PREFS_NAME, 0)
                .edit()
                .putString(ADAPTERS_KEY, state_str)
                .commit();
    }

    private static f_2 buildGson()
    {
        g_2 builder = new g_2();

        builder.c(SubTypeEntry.class, new SubTypeEntry.SubTypeEntryAdapter());
        builder.e();
        return builder.b();
    }

    public static f_2 getGson()
    {
        return gson.b();
    }

    public synchronized static <T> void registerSubType(Class<? extends T> sub, Class<T> base)
    {
        registerBaseType(base);
        String sub_name = sub.getName();
        SubTypeEntry entry = adapterMap.get(base.getName());
        if(entry.subTypes.contains(sub_name))
            return;

        entry.subTypes.add(sub_name);
        entry.typeToken.f(sub);
    }

    public synchronized static void registerBaseType(Class<?> base)
    {
        String base_name = base.getName();
        if(adapterMap.containsKey(base_name))
            return;

        e.d.c.b0.a<?> typeToken = e.d.c.b0.a.e(base);
        SubTypeEntry entry = new SubTypeEntry(typeToken);
        adapterMap.put(base.getName(), entry);
        gson.d(typeToken);
    }

    private static class RegistryState
    {
        HashMap<String, SubTypeEntry> subTypeMap;
    }

    private static class SubTypeEntry {
        e.d.c.b0.a<?> typeToken;
        List<String> subTypes;

        public SubTypeEntry(){};

        public SubTypeEntry(e.d.c.b0.a<?> typeToken)
        {
            this.typeToken = typeToken;
            this.subTypes = new ArrayList<String>();
        }

        public static class SubTypeEntryAdapter implements s<SubTypeEntry>, k<SubTypeEntry>
        {
            @Override
            public SubTypeEntry a(l json, Type typeOfT, j context) {
                l lTypeList = json.b().k("subTypeList");
                List<String> subTypeList = context.a(lTypeList, new ArrayList<String>().getClass());

                SubTypeEntry entry = new SubTypeEntry();
                entry.subTypes = subTypeList;

                return entry;
            }

            @Override
            public l b(SubTypeEntry src, Type typeOfSrc, r context) {

                o jsonEntry = new o();
                l lSubList = context.b(src.subTypes);

                jsonEntry.i("subTypeList", lSubList);

                return jsonEntry;
            }
        }
    }
}
