/* Part of the replacement server (stubs/server): it stands in for the app's backend and iComet push server, which can't be had. */
package xiliuji.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Replacement server, schools area: the schools (seed.json "schools"), the banners (seed.json
 * "banners") and each user's favourite school ids.
 */
public final class SchoolData {
    private final Store store;
    private List<JSONObject> schools;
    private final Map<Integer, Set<Integer>> favorites = new LinkedHashMap<Integer, Set<Integer>>();

    SchoolData(Store store) {
        this.store = store;
    }

    /** All schools, in seed order. */
    public synchronized List<JSONObject> schools() {
        if (schools == null) {
            schools = new ArrayList<JSONObject>();
            JSONArray seed = store.seed.optJSONArray("schools");
            for (int i = 0; seed != null && i < seed.length(); i++) schools.add(seed.optJSONObject(i));
        }
        return new ArrayList<JSONObject>(schools);
    }

    public JSONObject byId(int id) {
        for (JSONObject s : schools()) if (s.optInt("id") == id) return s;
        return null;
    }

    public JSONObject byUri(String uri) {
        for (JSONObject s : schools()) if (s.optString("uri").equals(uri)) return s;
        return null;
    }

    public JSONObject banner(int id) {
        JSONArray banners = store.seed.optJSONArray("banners");
        for (int i = 0; banners != null && i < banners.length(); i++) {
            if (banners.optJSONObject(i).optInt("id") == id) return banners.optJSONObject(i);
        }
        return null;
    }

    /** The user's favourite school ids, in the order they were added. */
    public synchronized List<Integer> favorites(int uid) {
        return UserData.of(favorites, uid);
    }

    public synchronized void setFavorite(int uid, int schoolId, boolean on) {
        UserData.mark(favorites, uid, schoolId, on);
    }
}
