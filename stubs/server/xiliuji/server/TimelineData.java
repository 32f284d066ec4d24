/* Part of the replacement server (stubs/server): it stands in for the app's backend and iComet push server, which can't be had. */
package xiliuji.server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

/**
 * The timeline's state: posts (a forward is a post with a parent and a quoted original), their
 * comments and likes, topics and who follows them, @-mention records and reports. Guarded by its
 * own monitor: TimelineApi works inside synchronized (data).
 */
public final class TimelineData {
    public static final class Post {
        public int id;
        public int uid;
        public String text = "";
        public List<String> images = new ArrayList<String>();
        public long occur;
        /** The post this one forwards, and the original it quotes (0 for none). */
        public int pid;
        public int refId;
        public boolean deleted;
        /** Liker uid to time (seconds), in order of liking. */
        public final Map<Integer, Long> likes = new LinkedHashMap<Integer, Long>();
    }

    public static final class Comment {
        public int id;
        public int postId;
        public int uid;
        /** 1 text, 2 image, 3 audio; value is the text or the file's URL; size the audio seconds. */
        public int type;
        public String value;
        public int size;
        public long occur;
        public boolean deleted;
    }

    public static final class Topic {
        public int id;
        public String name;
        public String desc = "";
        public String logo = "";
        public final Set<Integer> followers = new LinkedHashSet<Integer>();
    }

    public static final class AtMe {
        public int id;
        public int uid;
        public int postId;
    }

    public static final class Report {
        public int reporter;
        public String id;
        public int type;
    }

    public final Map<Integer, Post> posts = new LinkedHashMap<Integer, Post>();
    public final Map<Integer, Comment> comments = new LinkedHashMap<Integer, Comment>();
    public final Map<String, Topic> topics = new LinkedHashMap<String, Topic>();
    public final List<AtMe> atMes = new ArrayList<AtMe>();
    /** Users with @-mentions they haven't listed yet. */
    public final Set<Integer> newAtMe = new LinkedHashSet<Integer>();
    public final List<Report> reports = new ArrayList<Report>();

    private int nextPost = 1, nextComment = 1, nextTopic = 1, nextAtMe = 1;

    public synchronized Post addPost(int uid, String text, List<String> images, int pid, int refId) {
        Post p = new Post();
        p.id = nextPost++;
        p.uid = uid;
        p.text = text == null ? "" : text;
        if (images != null) p.images.addAll(images);
        p.occur = System.currentTimeMillis() / 1000;
        p.pid = pid;
        p.refId = refId;
        posts.put(p.id, p);
        return p;
    }

    public synchronized Comment addComment(int postId, int uid, int type, String value, int size) {
        Comment c = new Comment();
        c.id = nextComment++;
        c.postId = postId;
        c.uid = uid;
        c.type = type;
        c.value = value;
        c.size = size;
        c.occur = System.currentTimeMillis() / 1000;
        comments.put(c.id, c);
        return c;
    }

    /** The topic of that name, made when absent. */
    public synchronized Topic topic(String name) {
        Topic t = topics.get(name);
        if (t == null) {
            t = new Topic();
            t.id = nextTopic++;
            t.name = name;
            topics.put(name, t);
        }
        return t;
    }

    public synchronized AtMe addAtMe(int uid, int postId) {
        AtMe a = new AtMe();
        a.id = nextAtMe++;
        a.uid = uid;
        a.postId = postId;
        atMes.add(a);
        newAtMe.add(uid);
        return a;
    }

    public synchronized Post post(int id) {
        Post p = posts.get(id);
        return p == null || p.deleted ? null : p;
    }

    /** The number of live posts that match. */
    public synchronized int count(Predicate<Post> which) {
        int n = 0;
        for (Post p : posts.values()) {
            if (!p.deleted && which.test(p)) n++;
        }
        return n;
    }

    /** Live comments of a post, newest first. */
    public synchronized List<Comment> commentsOf(int postId) {
        List<Comment> list = new ArrayList<Comment>();
        for (Comment c : comments.values()) {
            if (c.postId == postId && !c.deleted) list.add(0, c);
        }
        return list;
    }

    /** Live forwards of a post (posts that forward or quote it), newest first. */
    public synchronized List<Post> forwardsOf(int postId) {
        List<Post> list = new ArrayList<Post>();
        for (Post p : posts.values()) {
            if (!p.deleted && p.id != postId && (p.pid == postId || p.refId == postId)) list.add(0, p);
        }
        return list;
    }
}
