/* Part of the replacement server (stubs/server): it stands in for the app's backend and iComet push server, which can't be had. */
package xiliuji.server;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * All state of the replacement server. Requests run on several threads: the methods here are
 * synchronized, and an Api that changes several things at once does it inside synchronized (store).
 * Each area hangs its own data off this class as one public final field.
 */
public final class Store {
    /** An account: its login name and password, the key its x-xlj-ukey header must carry, its profile. */
    public static final class User {
        public final int id;
        public String name;
        public String password;
        public String key;
        public String nickName;
        public String email;
        public String mobile;
        public String avatar;
        public JSONObject meta = new JSONObject();

        User(int id) {
            this.id = id;
        }
    }

    /** The seed data file's content: each area reads its own top-level key. */
    public final JSONObject seed;
    /** The schools area: schools, banners, favourites. */
    public final SchoolData schools = new SchoolData(this);
    /** Private letters (LetterApi). */
    public final LetterData letters = new LetterData();
    /** The app release the update check offers ({version, size, url, desc, force}); null when none is held. */
    public JSONObject appVersion;
    public final UserData userData = new UserData();
    public final TimelineData timeline = new TimelineData();
    /** Lectures, their members and messages (LectureApi). */
    public final LectureApi.Data lectures = new LectureApi.Data();

    private final Map<Integer, User> users = new LinkedHashMap<Integer, User>();
    private final Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();
    private int nextId = 1;

    Store() {
        seed = loadSeed();
        appVersion = seed.optJSONObject("app");
    }

    /** A new account with a fresh key. */
    public synchronized User addUser(String name, String password) {
        User u = new User(nextId++);
        u.name = name;
        u.password = password;
        u.nickName = name;
        u.key = newKey();
        users.put(u.id, u);
        return u;
    }

    public synchronized User user(int id) {
        return users.get(id);
    }

    /** The account whose login name, email or mobile is the given one; null if none. */
    public synchronized User userByName(String name) {
        if (name == null) return null;
        for (User u : users.values()) {
            if (name.equals(u.name) || name.equals(u.email) || name.equals(u.mobile)) return u;
        }
        return null;
    }

    /** The accounts whose nickname is the given one. */
    public synchronized List<User> usersNamed(String nickName) {
        List<User> named = new ArrayList<User>();
        for (User u : users.values()) {
            if (nickName.equals(u.nickName)) named.add(u);
        }
        return named;
    }

    /** Puts a user's id (as text), nickname and avatar under the given keys; "" for a missing user or avatar. */
    public JSONObject putUser(JSONObject o, int uid, String idKey, String nameKey, String avatarKey) throws JSONException {
        User u = user(uid);
        return o.put(idKey, String.valueOf(uid)).put(nameKey, u == null ? "" : u.nickName)
                .put(avatarKey, u == null || u.avatar == null ? "" : u.avatar);
    }

    public synchronized List<User> users() {
        return new ArrayList<User>(users.values());
    }

    public static String newKey() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    /** Keeps an uploaded file; returns its path on the server ("files/<n>/<name>"). */
    synchronized String putFile(String fileName, byte[] bytes) {
        String clean = fileName == null || fileName.isEmpty() ? "file" : fileName.replaceAll("[^A-Za-z0-9._-]", "_");
        String path = "files/" + (files.size() + 1) + "/" + clean;
        files.put(path, bytes);
        return path;
    }

    synchronized byte[] file(String path) {
        return files.get(path);
    }

    private static JSONObject loadSeed() {
        try (InputStream in = Store.class.getResourceAsStream("seed.json")) {
            if (in == null) return new JSONObject();
            return new JSONObject(new String(Call.readAll(in), StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("seed.json: " + e, e);
        }
    }
}
