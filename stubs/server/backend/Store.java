// Stands in for the app's backend database (users, sessions, captchas, relations, messages,
// notices, uploaded images): everything is kept in memory and lost when the process ends.
package backend;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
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

    /** A message of the "动态" list; to and read are the server's own. */
    public static class Message {
        public String id;
        public transient String to;
        public transient boolean read;
    }

    /** A system notice; to and read are the server's own. */
    public static class Notice {
        public String id;
        public transient String to;
        public transient boolean read;
    }

    public final Map<String, User> users = new HashMap<>();
    public final Map<String, Session> sessions = new HashMap<>();
    public final Map<String, Captcha> captchas = new HashMap<>();      // by salt
    public final Map<String, String> lastCaptcha = new HashMap<>();    // phone -> code
    public final List<Relation> relations = new ArrayList<>();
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
