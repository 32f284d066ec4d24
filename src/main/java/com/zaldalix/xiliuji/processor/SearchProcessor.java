/*
 * Keeps the recent search terms in memory and mirrors them into Configuration.sharedPreferences
 * under SP_KEY_SEARCH_HISTORY as one comma-joined string. The list is loaded lazily from that
 * string by the first call to getSearchHistory, addHistory or deleteHistory. Each change rewrites
 * the whole stored string. Adding keeps at most 20 entries and drops the oldest first.
 */
package com.zaldalix.xiliuji.processor;

import com.zaltador.android.Configuration;

import java.util.ArrayList;
import java.util.List;

public class SearchProcessor {

    public static final String SP_KEY_SEARCH_HISTORY = "SP_KEY_SEARCH_HISTORY";

    private static SearchProcessor ourInstance = new SearchProcessor();

    /**
     * null means not loaded yet. deleteAllHistory sets an empty list instead, so nothing is
     * reloaded after it.
     */
    private List<String> mHistories = null;

    public static SearchProcessor getInstance() {
        return ourInstance;
    }

    private SearchProcessor() {
    }

    /**
     * The stored string is split on commas, so a term containing a comma comes back as several
     * entries.
     */
    private void loadHistories()
    {
        String hisSetting = Configuration.sharedPreferences.getString(SP_KEY_SEARCH_HISTORY, "");
        if(null == mHistories)
        {
            mHistories = new ArrayList<String>();
        }

        if(null != hisSetting && !hisSetting.equals(""))
        {
            String[] temps = hisSetting.split(",");
            if(temps.length > 0)
            {
                for(String temp : temps)
                {
                    mHistories.add(temp);
                }
            }
        }
    }

    public String getSearchHistory()
    {
        if(null == mHistories)
        {
            loadHistories();
        }

        if(mHistories.size() == 0)
        {
            return "";
        }
        else
        {
            StringBuilder sb = new StringBuilder();
            for(String h : mHistories)
            {
                // Each entry is quoted and followed by a comma, keeping the trailing one. For
                // example, [a, b] gives "a","b",.
                sb.append("\"").append(h).append("\"").append(",");
            }

            return sb.toString();
        }
    }

    public void addHistory(String history)
    {
        if(null == mHistories)
        {
            loadHistories();
        }

        // With 20 entries the oldest is removed before appending, so the size stays at 20.
        // Duplicates are not checked, so repeating a search adds another entry.
        if(mHistories.size() > 19)
        {
            mHistories.remove(0);
        }

        mHistories.add(history);
        String h = URLManager.join(mHistories, ",");
        Configuration.sharedPreferences.edit().putString(SP_KEY_SEARCH_HISTORY, h).commit();
    }

    public void deleteHistory(String history)
    {
        if(null == mHistories)
        {
            loadHistories();
        }

        // List.remove(Object) removes only the first equal entry.
        mHistories.remove(history);
        Configuration.sharedPreferences.edit().putString(SP_KEY_SEARCH_HISTORY, URLManager.join(mHistories, ",")).commit();
    }

    public void deleteAllHistory()
    {
        mHistories = new ArrayList<String>();
        Configuration.sharedPreferences.edit().remove(SP_KEY_SEARCH_HISTORY).commit();
    }
}
