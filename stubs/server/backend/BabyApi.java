// Stands in for the backend's baby and family endpoints of App.HTTP_HOST: /baby/list, /baby/get,
// /baby/save, /baby/update, /baby/remove, /baby/follow, /baby/unfollow and /family/*.
package backend;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

public class BabyApi {

    static void register(Backend backend) {
        Store store = backend.store;

        // {uid} -> List<Baby>: the caller's babies with an enabled relation, owned ones first.
        backend.on("/baby/list", (session, params) -> {
            List<Map<String, Object>> reply = new ArrayList<>();
            for (int owner = 1; owner >= 0; owner--) {
                for (Store.Baby baby : store.babies.values()) {
                    Store.Relation r = store.relation(session.uid, baby.id);
                    if (r != null && r.state == 1 && r.owner == owner) {
                        reply.add(view(store, baby, r));
                    }
                }
            }
            return Endpoint.Reply.ok(reply);
        });

        // {bid} -> Baby, for a caller with an enabled relation; else "0".
        backend.on("/baby/get", (session, params) -> {
            Store.Baby baby = store.babies.get(String.valueOf(params.get("bid")));
            Store.Relation r = baby == null ? null : store.relation(session.uid, baby.id);
            if (r == null || r.state != 1) {
                return Endpoint.Reply.status("0");
            }
            return Endpoint.Reply.ok(view(store, baby, r));
        });

        // {username, sex, birthday: yyyyMMdd as a number, role} -> {bid}: the caller becomes the
        // baby's owner with that role, so his login state leaves 0.
        backend.on("/baby/save", (session, params) -> {
            Store.Baby baby = new Store.Baby();
            baby.id = store.newId();
            baby.username = String.valueOf(params.get("username"));
            baby.sex = ((Number) params.get("sex")).intValue();
            baby.birthday = String.format("%08d", ((Number) params.get("birthday")).longValue());
            store.babies.put(baby.id, baby);
            Store.Relation r = relate(store, baby.id, session.uid, String.valueOf(params.get("role")));
            r.owner = 1;
            r.post = 1;
            Map<String, Object> reply = new LinkedHashMap<>();
            reply.put("bid", baby.id);
            return Endpoint.Reply.ok(reply);
        });

        // {bid, username, sex, birthday: "yyyyMMdd", role} -> Void: the owner edits the baby and
        // his own role.
        backend.on("/baby/update", (session, params) -> {
            Store.Relation r = owner(store, session.uid, params.get("bid"));
            if (r == null) {
                return Endpoint.Reply.status("0");
            }
            Store.Baby baby = store.babies.get(r.bid);
            baby.username = String.valueOf(params.get("username"));
            baby.sex = ((Number) params.get("sex")).intValue();
            baby.birthday = String.valueOf(params.get("birthday"));
            r.role = String.valueOf(params.get("role"));
            return Endpoint.Reply.status("1");
        });

        // {bid} -> Void: the owner deletes the baby and all that hangs off it: relations, diaries,
        // photos, comments, messages and images.
        backend.on("/baby/remove", (session, params) -> {
            Store.Relation r = owner(store, session.uid, params.get("bid"));
            if (r == null) {
                return Endpoint.Reply.status("0");
            }
            Set<String> dids = diaries(store, r.bid);
            for (Store.Photo p : store.photos) {
                if (dids.contains(p.did)) {
                    store.images.remove("max/" + p.id);
                    store.images.remove("min/" + p.id);
                }
            }
            store.photos.removeIf(p -> dids.contains(p.did));
            store.comments.removeIf(c -> dids.contains(c.did));
            store.diaries.removeIf(d -> d.bid.equals(r.bid));
            store.messages.removeIf(m -> r.bid.equals(m.bid));
            store.relations.removeIf(other -> other.bid.equals(r.bid));
            store.babies.remove(r.bid);
            store.images.remove("max/" + r.bid);
            return Endpoint.Reply.status("1");
        });

        // {bid} -> Void: the caller's relation follows the baby, or stops following it.
        backend.on("/baby/follow", (session, params) -> follow(store, session, params, 1));
        backend.on("/baby/unfollow", (session, params) -> follow(store, session, params, 0));

        // {bid} -> List<Relation> with the role in username, for a caller with an enabled relation.
        backend.on("/family/list", (session, params) -> {
            String bid = String.valueOf(params.get("bid"));
            Store.Relation self = store.relation(session.uid, bid);
            if (self == null || self.state != 1) {
                return Endpoint.Reply.status("0");
            }
            List<Map<String, Object>> reply = new ArrayList<>();
            for (Store.Relation r : store.relations) {
                if (r.bid.equals(bid)) {
                    Map<String, Object> map = new LinkedHashMap<>();
                    map.put("id", r.id);
                    map.put("uid", r.uid);
                    map.put("username", r.role);
                    map.put("role", r.role);
                    map.put("bid", r.bid);
                    map.put("owner", r.owner);
                    map.put("post", r.post);
                    map.put("follow", r.follow);
                    map.put("state", r.state);
                    reply.add(map);
                }
            }
            return Endpoint.Reply.ok(reply);
        });

        // {bid, uid: phone, username: role, post} -> {fid}: the owner adds a relation by phone
        // (a user not yet known sees the baby on his first login); a present one gets role and post.
        backend.on("/family/save", (session, params) -> {
            Store.Relation owner = owner(store, session.uid, params.get("bid"));
            if (owner == null) {
                return Endpoint.Reply.status("0");
            }
            String uid = String.valueOf(params.get("uid"));
            Store.Relation r = store.relation(uid, owner.bid);
            if (r == null) {
                store.user(uid);
                r = relate(store, owner.bid, uid, null);
            }
            r.role = String.valueOf(params.get("username"));
            r.post = ((Number) params.get("post")).intValue();
            Map<String, Object> reply = new LinkedHashMap<>();
            reply.put("fid", r.id);
            return Endpoint.Reply.ok(reply);
        });

        // {fid, uid, username: role, owner, post, follow, state} -> Void. The owner may change all
        // of a relation (owner 1 hands the baby over); others only their own role, else "-1". "0"
        // when the new phone is already a relation of that baby.
        backend.on("/family/update", (session, params) -> {
            Store.Relation r = relation(store, params.get("fid"));
            Store.Relation owner = r == null ? null : owner(store, session.uid, r.bid);
            if (r == null || (owner == null && !r.uid.equals(session.uid))) {
                return Endpoint.Reply.status("-1");
            }
            String uid = params.get("uid") == null ? r.uid : params.get("uid").toString();
            if (!uid.equals(r.uid) && store.relation(uid, r.bid) != null) {
                return Endpoint.Reply.status("0");
            }
            r.role = String.valueOf(params.get("username"));
            if (owner != null) {
                store.user(uid);
                r.uid = uid;
                r.post = ((Number) params.get("post")).intValue();
                r.follow = ((Number) params.get("follow")).intValue();
                r.state = ((Number) params.get("state")).intValue();
                if (((Number) params.get("owner")).intValue() == 1 && r != owner) {
                    owner.owner = 0;
                    r.owner = 1;
                }
            }
            return Endpoint.Reply.status("1");
        });

        // {fid} -> Void: the owner removes a relation (not his own).
        backend.on("/family/remove", (session, params) -> {
            Store.Relation r = managed(store, session, params);
            if (r == null) {
                return Endpoint.Reply.status("0");
            }
            store.relations.remove(r);
            return Endpoint.Reply.status("1");
        });

        // {fid} -> Void: the owner enables or disables a relation; a disabled one loses the baby.
        backend.on("/family/enable", (session, params) -> set(store, session, params, r -> r.state = 1));
        backend.on("/family/disable", (session, params) -> set(store, session, params, r -> r.state = 0));

        // {fid} -> Void: the owner gives or takes a relation's right to post photos.
        backend.on("/family/enable/post", (session, params) -> set(store, session, params, r -> r.post = 1));
        backend.on("/family/disable/post", (session, params) -> set(store, session, params, r -> r.post = 0));
    }

    /** A new enabled, following relation of uid to baby bid. */
    private static Store.Relation relate(Store store, String bid, String uid, String role) {
        Store.Relation r = new Store.Relation();
        r.id = store.newId();
        r.bid = bid;
        r.uid = uid;
        r.role = role;
        r.follow = 1;
        store.relations.add(r);
        return r;
    }

    private static Store.Relation relation(Store store, Object fid) {
        for (Store.Relation r : store.relations) {
            if (String.valueOf(fid).equals(r.id)) {
                return r;
            }
        }
        return null;
    }

    /** uid's relation to baby bid if uid is its enabled owner, else null. */
    private static Store.Relation owner(Store store, String uid, Object bid) {
        Store.Relation r = store.relation(uid, String.valueOf(bid));
        return r != null && r.owner == 1 && r.state == 1 ? r : null;
    }

    /** The relation {fid} names, if the caller owns its baby and it is not the owner's own. */
    private static Store.Relation managed(Store store, Store.Session session, Map<String, Object> params) {
        Store.Relation r = relation(store, params.get("fid"));
        return r == null || r.owner == 1 || owner(store, session.uid, r.bid) == null ? null : r;
    }

    private static Endpoint.Reply set(Store store, Store.Session session, Map<String, Object> params,
                                      Consumer<Store.Relation> change) {
        Store.Relation r = managed(store, session, params);
        if (r == null) {
            return Endpoint.Reply.status("0");
        }
        change.accept(r);
        return Endpoint.Reply.status("1");
    }

    private static Endpoint.Reply follow(Store store, Store.Session session, Map<String, Object> params, int follow) {
        Store.Relation r = store.relation(session.uid, String.valueOf(params.get("bid")));
        if (r == null) {
            return Endpoint.Reply.status("0");
        }
        r.follow = follow;
        return Endpoint.Reply.status("1");
    }

    /** A baby as the app's Baby reads it, with the caller's relation r merged in. */
    private static Map<String, Object> view(Store store, Store.Baby baby, Store.Relation r) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("id", baby.id);
        map.put("username", baby.username);
        map.put("sex", baby.sex);
        map.put("birthday", baby.birthday);
        map.put("owner", r.owner);
        map.put("post", r.post);
        map.put("follow", r.follow);
        map.put("role", r.role);
        int photos = 0;
        Set<String> dids = diaries(store, baby.id);
        for (Store.Photo p : store.photos) {
            if (dids.contains(p.did)) {
                photos++;
            }
        }
        map.put("photo", photos);
        map.put("family", store.family(baby.id).size());
        return map;
    }

    /** The ids of baby bid's diaries. */
    private static Set<String> diaries(Store store, String bid) {
        Set<String> dids = new HashSet<>();
        for (Store.Diary d : store.diaries) {
            if (d.bid.equals(bid)) {
                dids.add(d.id);
            }
        }
        return dids;
    }
}
