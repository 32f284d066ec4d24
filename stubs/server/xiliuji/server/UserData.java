/* Part of the replacement server (stubs/server): it stands in for the app's backend and iComet push server, which can't be had. */
package xiliuji.server;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The replacement server's account data beside Store's users: the verification codes it has
 * issued, the social ids that sign a user in, follow and blacklist edges, banned accounts.
 */
public final class UserData {
    private final SecureRandom random = new SecureRandom();
    private final Map<String, String> codes = new HashMap<String, String>();
    /** "qq:<openid>", "weibo:<uid>", "weixin:<id>" to the user it signs in. */
    private final Map<String, Integer> social = new HashMap<String, Integer>();
    /** follower to the users it follows, in the order followed. */
    private final Map<Integer, Set<Integer>> following = new HashMap<Integer, Set<Integer>>();
    private final Map<Integer, Set<Integer>> blacklist = new HashMap<Integer, Set<Integer>>();
    public final Set<Integer> banned = new HashSet<Integer>();

    /** Issues a new 6-digit code for a mail or mobile (the last one issued is the valid one). */
    public synchronized String issueCode(String target) {
        String code = String.format("%06d", random.nextInt(1000000));
        codes.put(target, code);
        return code;
    }

    /** The code last issued for the target and not yet used; null if none. */
    public synchronized String code(String target) {
        return codes.get(target);
    }

    /** True, and the code is used up, when it is the one issued for the target. */
    public synchronized boolean useCode(String target, String code) {
        if (target == null || code == null || !code.equals(codes.get(target))) return false;
        codes.remove(target);
        return true;
    }

    public synchronized Integer socialUser(String provider, String id) {
        return social.get(provider + ":" + id);
    }

    public synchronized void setSocialUser(String provider, String id, int uid) {
        social.put(provider + ":" + id, uid);
    }

    /** The social ids bound to a user: provider to id. */
    public synchronized Map<String, String> socialIds(int uid) {
        Map<String, String> ids = new HashMap<String, String>();
        for (Map.Entry<String, Integer> e : social.entrySet()) {
            if (e.getValue() == uid) {
                int colon = e.getKey().indexOf(':');
                ids.put(e.getKey().substring(0, colon), e.getKey().substring(colon + 1));
            }
        }
        return ids;
    }

    public synchronized boolean follows(int follower, int followee) {
        return has(following, follower, followee);
    }

    public synchronized void follow(int follower, int followee, boolean on) {
        mark(following, follower, followee, on);
    }

    /** The users that uid follows. */
    public synchronized List<Integer> following(int uid) {
        return of(following, uid);
    }

    /** The users that follow uid. */
    public synchronized List<Integer> fans(int uid) {
        List<Integer> fans = new ArrayList<Integer>();
        for (Map.Entry<Integer, Set<Integer>> e : following.entrySet()) {
            if (e.getValue().contains(uid)) fans.add(e.getKey());
        }
        return fans;
    }

    public synchronized boolean blocks(int uid, int other) {
        return has(blacklist, uid, other);
    }

    public synchronized void block(int uid, int other, boolean on) {
        mark(blacklist, uid, other, on);
    }

    // A relation (follows, blacklist, a user's favourite schools) maps a to the set of its b, in the order added.

    static boolean has(Map<Integer, Set<Integer>> rel, int a, int b) {
        Set<Integer> s = rel.get(a);
        return s != null && s.contains(b);
    }

    static void mark(Map<Integer, Set<Integer>> rel, int a, int b, boolean on) {
        Set<Integer> s = rel.computeIfAbsent(a, k -> new LinkedHashSet<Integer>());
        if (on) s.add(b);
        else s.remove(b);
    }

    static List<Integer> of(Map<Integer, Set<Integer>> rel, int a) {
        Set<Integer> s = rel.get(a);
        return s == null ? new ArrayList<Integer>() : new ArrayList<Integer>(s);
    }
}
