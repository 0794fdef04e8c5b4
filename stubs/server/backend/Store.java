// Stands in for the app's backend database (users, sessions, captchas, babies, relations, messages,
// notices, uploaded images): everything is kept in memory and lost when the process ends.
package backend;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** The shared state. Callers hold the Store's monitor (synchronized (store)) while they use it. */
public class Store {

    public static class User {
        public String uid;                                  // the phone number
        public String inviter;                              // null until an inviter is set
        public Set<String> uploads = new LinkedHashSet<>(); // changed avatar ids for /event/get
        public int coins;
        public Set<String> signDays = new HashSet<>();      // "yyyy-MM-dd" (Asia/Shanghai) signed in
    }

    /** A coin record of uid; coin is negative when spent. */
    public static class GoldRecord {
        public String id, title;
        public int coin;
        public long time;
        public transient String uid;
    }

    /** A phone-credit exchange of uid; state 0 pending, 1 done. */
    public static class Exchange {
        public String id, phone;
        public int fee, state;
        public long time;
        public transient String uid;
    }

    /** Feedback of uid; contact 1 when the user may be contacted. */
    public static class Issue {
        public String uid, content, system, version, device;
        public int contact;
    }

    public static class Session {
        public String xid;
        public String key;                                  // hex of the 16-byte AES key
        public String uid;                                  // null for a session made by /user/getKey
    }

    public static class Captcha {
        public String phone, code, xid;
    }

    public static class Relation {
        public String id, bid, uid, role;
        public int owner, post, follow, state = 1;
    }

    /** A baby; birthday is yyyyMMdd. */
    public static class Baby {
        public String id, username, birthday;
        public int sex;
    }

    /** One baby's diary of one day (date yyyyMMdd); likes are the uids that liked it. */
    public static class Diary {
        public String id, bid, content;
        public int date;
        public long time;                                   // last change, ms
        public Set<String> likes = new LinkedHashSet<>();
    }

    /** A posted photo of diary did, uploaded by uid; time (ms) gives its day. */
    public static class Photo {
        public String id, did, uid, note;
        public long time;
    }

    /** A comment on diary did by uid; to is the uid replied to, null for a top-level comment. */
    public static class Comment {
        public String id, did, uid, to, content;
    }

    /**
     * A message of the "动态" list: uid (sender) did type (0 upload, 1 like, 2 comment, 3 reply) to
     * recipient on photo pid of diary did; to and read are the server's own.
     */
    public static class Message {
        public String id, uid, sender, recipient, comment, pid, did, bid;
        public int type;
        public long time;
        public transient String to;
        public transient boolean read;
    }

    /** A system notice; to and read are the server's own. */
    public static class Notice {
        public String id, title, content;
        public long time;
        public transient String to;
        public transient boolean read;
    }

    public final Map<String, User> users = new HashMap<>();
    public final Map<String, Session> sessions = new HashMap<>();
    public final Map<String, Captcha> captchas = new HashMap<>();      // by salt
    public final Map<String, String> lastCaptcha = new HashMap<>();    // phone -> code
    public final List<Relation> relations = new ArrayList<>();
    public final List<GoldRecord> records = new ArrayList<>();
    public final List<Exchange> exchanges = new ArrayList<>();
    public final List<Issue> issues = new ArrayList<>();
    public final Map<String, Baby> babies = new LinkedHashMap<>();  // by id, in creation order
    public final List<Diary> diaries = new ArrayList<>();
    public final List<Photo> photos = new ArrayList<>();        // in posting order
    public final List<Comment> comments = new ArrayList<>();    // oldest first
    public final List<Message> messages = new ArrayList<>();
    public final List<Notice> notices = new ArrayList<>();
    /** Image bytes by "max/<id>" and "min/<id>"; avatars have only "max/<id>". */
    public final Map<String, byte[]> images = new HashMap<>();

    private final SecureRandom random = new SecureRandom();
    private long counter;

    /**
     * A 24-hex id: 8 hex digits of seconds (at most 7fffffff until 2038, as PathUtils.to needs),
     * then a counter, so ids are unique across kinds and sort by creation.
     */
    public String newId() {
        return String.format("%08x%016x", System.currentTimeMillis() / 1000, ++counter);
    }

    public String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return Backend.hex(b);
    }

    public int randomInt(int bound) {
        return random.nextInt(bound);
    }

    public User user(String phone) {
        User user = users.get(phone);
        if (user == null) {
            user = new User();
            user.uid = phone;
            users.put(phone, user);
            notice(phone, "欢迎使用", "记录宝宝成长的每一天，和家人一起分享。");
        }
        return user;
    }

    public Session newSession(String uid) {
        Session session = new Session();
        session.xid = newId();
        session.key = randomHex(16);
        session.uid = uid;
        sessions.put(session.xid, session);
        return session;
    }

    public List<Relation> relationsOf(String uid) {
        List<Relation> list = new ArrayList<>();
        for (Relation r : relations) {
            if (r.uid.equals(uid)) {
                list.add(r);
            }
        }
        return list;
    }

    /** uid's relation to baby bid, or null. */
    public Relation relation(String uid, String bid) {
        for (Relation r : relations) {
            if (r.uid.equals(uid) && r.bid.equals(bid)) {
                return r;
            }
        }
        return null;
    }

    /** Whether uid may post photos of baby bid: an enabled relation with the posting right. */
    public boolean mayPost(String uid, String bid) {
        Relation r = relation(uid, bid);
        return r != null && r.state == 1 && r.post == 1;
    }

    /** Adds a system notice for uid. */
    public void notice(String uid, String title, String content) {
        Notice n = new Notice();
        n.id = newId();
        n.to = uid;
        n.title = title;
        n.content = content;
        n.time = System.currentTimeMillis();
        notices.add(n);
    }

    /**
     * Adds a Message for each other enabled relation of the baby of diary did that follows it (and
     * for toUid): actorUid did type (0 upload, 1 like, 2 comment, 3 reply) on photo pid (null: the
     * diary's first); the recipient is toUid's name, or the baby's for null.
     */
    public void tell(String actorUid, String did, String pid, int type, String toUid, String comment) {
        Diary diary = null;
        for (Diary d : diaries) {
            if (d.id.equals(did)) {
                diary = d;
            }
        }
        for (Photo p : photos) {
            if (pid == null && p.did.equals(did)) {
                pid = p.id;
            }
        }
        Relation actor = relation(actorUid, diary.bid);
        Relation to = toUid == null ? null : relation(toUid, diary.bid);
        for (Relation r : relations) {
            if (r.bid.equals(diary.bid) && r.state == 1 && (r.follow == 1 || r.uid.equals(toUid)) && !r.uid.equals(actorUid)) {
                Message m = new Message();
                m.id = newId();
                m.to = r.uid;
                m.uid = actorUid;
                m.sender = actor == null ? actorUid : actor.role;
                m.type = type;
                m.recipient = toUid == null ? babies.get(diary.bid).username : to == null ? toUid : to.role;
                m.comment = comment;
                m.time = System.currentTimeMillis();
                m.pid = pid;
                m.did = did;
                m.bid = diary.bid;
                messages.add(m);
            }
        }
    }

    /** The users related to baby bid. */
    public Set<String> family(String bid) {
        Set<String> uids = new LinkedHashSet<>();
        for (Relation r : relations) {
            if (r.bid.equals(bid)) {
                uids.add(r.uid);
            }
        }
        return uids;
    }
}
