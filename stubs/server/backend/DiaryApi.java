// Stands in for the backend's diary, comment and photo endpoints of App.HTTP_HOST: /diary/post,
// /diary/fetchLatest, /diary/fetchEarlier, /diary/get, /diary/like, /diary/unlike,
// /diary/save/content, /comment/save, /comment/delete, /photo/list, /photo/remove, /photo/update
// and /photo/delete. A diary is one baby's day (yyyyMMdd in Asia/Shanghai) and holds the photos
// whose time falls on it.
package backend;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DiaryApi {

    private static final int PAGE = 10;
    private static final ZoneId ZONE = ZoneId.of("Asia/Shanghai");
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyyMMdd");

    static void register(Backend backend) {
        Store store = backend.store;

        // {bid, photos: [Photo]} -> List<String>: one new photo id per photo, in the same order;
        // each photo joins the diary of its day, made when missing. The images come later over
        // TCP. "-1" without an enabled relation, "0" without the right to post.
        backend.on("/diary/post", (session, params) -> {
            String bid = String.valueOf(params.get("bid"));
            Store.Relation r = store.relation(session.uid, bid);
            if (r == null || r.state != 1) {
                return Endpoint.Reply.status("-1");
            }
            if (r.post != 1) {
                return Endpoint.Reply.status("0");
            }
            List<String> ids = new ArrayList<>();
            Set<String> told = new LinkedHashSet<>();
            for (Object item : (Collection<?>) params.get("photos")) {
                Map<?, ?> sent = (Map<?, ?>) item;
                Store.Photo photo = new Store.Photo();
                photo.id = store.newId();
                photo.uid = session.uid;
                photo.note = sent.get("note") == null ? "" : sent.get("note").toString();
                photo.time = ((Number) sent.get("time")).longValue();
                photo.did = diary(store, bid, photo.time).id;
                store.photos.add(photo);
                if (told.add(photo.did)) {
                    store.tell(session.uid, photo.did, photo.id, 0, null, "");
                }
                ids.add(photo.id);
            }
            return Endpoint.Reply.ok(ids);
        });

        // {bid} -> List<Post>: the newest diaries with photos, newest first.
        backend.on("/diary/fetchLatest", (session, params) ->
                page(store, session.uid, String.valueOf(params.get("bid")), Integer.MAX_VALUE));

        // {bid, date} -> List<Post>: the next page of diaries older than date.
        backend.on("/diary/fetchEarlier", (session, params) ->
                page(store, session.uid, String.valueOf(params.get("bid")), ((Number) params.get("date")).intValue()));

        // {did} -> Post.
        backend.on("/diary/get", (session, params) -> {
            Store.Diary diary = readable(store, session.uid, params.get("did"));
            return diary == null ? Endpoint.Reply.status("0") : Endpoint.Reply.ok(view(store, session.uid, diary));
        });

        // {did} -> Set<String>: all likers' names after the caller's like.
        backend.on("/diary/like", (session, params) -> {
            Store.Diary diary = readable(store, session.uid, params.get("did"));
            if (diary == null) {
                return Endpoint.Reply.status("0");
            }
            if (diary.likes.add(session.uid)) {
                store.tell(session.uid, diary.id, null, 1, null, "");
            }
            return Endpoint.Reply.ok(likers(store, diary));
        });

        // {did} -> Set<String>: all likers' names after the caller's like is taken back.
        backend.on("/diary/unlike", (session, params) -> {
            Store.Diary diary = readable(store, session.uid, params.get("did"));
            if (diary == null) {
                return Endpoint.Reply.status("0");
            }
            diary.likes.remove(session.uid);
            return Endpoint.Reply.ok(likers(store, diary));
        });

        // {did, content} -> Void: the day's story; the baby's owner only.
        backend.on("/diary/save/content", (session, params) -> {
            Store.Diary diary = readable(store, session.uid, params.get("did"));
            if (diary == null || store.relation(session.uid, diary.bid).owner != 1) {
                return Endpoint.Reply.status("0");
            }
            diary.content = String.valueOf(params.get("content"));
            diary.time = System.currentTimeMillis();
            return Endpoint.Reply.status("1");
        });

        // {did, content[, cid]} -> Comment: a comment, or with cid a reply to that comment.
        backend.on("/comment/save", (session, params) -> {
            Store.Diary diary = readable(store, session.uid, params.get("did"));
            Store.Comment to = params.containsKey("cid") ? comment(store, diary, params.get("cid")) : null;
            if (diary == null || params.containsKey("cid") && to == null) {
                return Endpoint.Reply.status("0");
            }
            Store.Comment comment = new Store.Comment();
            comment.id = store.newId();
            comment.did = diary.id;
            comment.uid = session.uid;
            comment.to = to == null ? null : to.uid;
            comment.content = String.valueOf(params.get("content"));
            store.comments.add(comment);
            store.tell(session.uid, diary.id, null, to == null ? 2 : 3, comment.to, comment.content);
            return Endpoint.Reply.ok(view(store, session.uid, diary.bid, comment));
        });

        // {did, cid} -> Void: its author or the baby's owner deletes a comment.
        backend.on("/comment/delete", (session, params) -> {
            Store.Diary diary = readable(store, session.uid, params.get("did"));
            Store.Comment comment = comment(store, diary, params.get("cid"));
            if (comment == null || !comment.uid.equals(session.uid)
                    && store.relation(session.uid, diary.bid).owner != 1) {
                return Endpoint.Reply.status("0");
            }
            store.comments.remove(comment);
            return Endpoint.Reply.status("1");
        });

        // {did} -> List<Photo>: the photos of the diary the caller may edit (own ones; the owner all).
        backend.on("/photo/list", (session, params) -> {
            Store.Diary diary = readable(store, session.uid, params.get("did"));
            if (diary == null) {
                return Endpoint.Reply.status("0");
            }
            List<Map<String, Object>> reply = new ArrayList<>();
            for (Store.Photo photo : photos(store, diary.id)) {
                if (editable(store, session.uid, photo)) {
                    reply.add(view(store, diary.bid, photo));
                }
            }
            return Endpoint.Reply.ok(reply);
        });

        // {pid, bid} -> Void: moves the photo to another baby the caller may post to, same day.
        backend.on("/photo/remove", (session, params) -> {
            Store.Photo photo = photo(store, params.get("pid"));
            String bid = String.valueOf(params.get("bid"));
            if (!editable(store, session.uid, photo) || !store.mayPost(session.uid, bid)) {
                return Endpoint.Reply.status("0");
            }
            photo.did = diary(store, bid, photo.time).id;
            return Endpoint.Reply.status("1");
        });

        // {pid, note, time} -> Void: a new note and time; a time on another day moves the photo
        // to that day's diary of the same baby.
        backend.on("/photo/update", (session, params) -> {
            Store.Photo photo = photo(store, params.get("pid"));
            if (!editable(store, session.uid, photo)) {
                return Endpoint.Reply.status("0");
            }
            photo.note = String.valueOf(params.get("note"));
            photo.time = ((Number) params.get("time")).longValue();
            photo.did = diary(store, diaryOf(store, photo).bid, photo.time).id;
            return Endpoint.Reply.status("1");
        });

        // {pid} -> Void: deletes the photo and its images.
        backend.on("/photo/delete", (session, params) -> {
            Store.Photo photo = photo(store, params.get("pid"));
            if (!editable(store, session.uid, photo)) {
                return Endpoint.Reply.status("0");
            }
            store.photos.remove(photo);
            store.images.remove("max/" + photo.id);
            store.images.remove("min/" + photo.id);
            return Endpoint.Reply.status("1");
        });
    }

    /** The diary of baby bid for the day of time (ms), made when missing; its time is now. */
    static Store.Diary diary(Store store, String bid, long time) {
        int date = Integer.parseInt(DAY.format(Instant.ofEpochMilli(time).atZone(ZONE)));
        Store.Diary found = null;
        for (Store.Diary diary : store.diaries) {
            if (diary.bid.equals(bid) && diary.date == date) {
                found = diary;
            }
        }
        if (found == null) {
            found = new Store.Diary();
            found.id = store.newId();
            found.bid = bid;
            found.date = date;
            store.diaries.add(found);
        }
        found.time = System.currentTimeMillis();
        return found;
    }

    /** Diary did when uid has an enabled relation to its baby, else null. */
    private static Store.Diary readable(Store store, String uid, Object did) {
        for (Store.Diary diary : store.diaries) {
            if (diary.id.equals(did)) {
                Store.Relation r = store.relation(uid, diary.bid);
                return r != null && r.state == 1 ? diary : null;
            }
        }
        return null;
    }

    private static Store.Diary diaryOf(Store store, Store.Photo photo) {
        for (Store.Diary diary : store.diaries) {
            if (diary.id.equals(photo.did)) {
                return diary;
            }
        }
        return null;
    }

    private static Store.Photo photo(Store store, Object pid) {
        for (Store.Photo photo : store.photos) {
            if (photo.id.equals(pid)) {
                return photo;
            }
        }
        return null;
    }

    /** Comment cid of diary, or null. */
    private static Store.Comment comment(Store store, Store.Diary diary, Object cid) {
        for (Store.Comment comment : store.comments) {
            if (diary != null && comment.did.equals(diary.id) && comment.id.equals(cid)) {
                return comment;
            }
        }
        return null;
    }

    private static List<Store.Photo> photos(Store store, String did) {
        List<Store.Photo> list = new ArrayList<>();
        for (Store.Photo photo : store.photos) {
            if (photo.did.equals(did)) {
                list.add(photo);
            }
        }
        return list;
    }

    /** Whether uid may change photo: its uploader or the baby's owner, with an enabled relation. */
    private static boolean editable(Store store, String uid, Store.Photo photo) {
        if (photo == null) {
            return false;
        }
        Store.Relation r = store.relation(uid, diaryOf(store, photo).bid);
        return r != null && r.state == 1 && (r.owner == 1 || photo.uid.equals(uid));
    }

    /** Up to a page of bid's diaries with photos older than date, newest first. */
    private static Endpoint.Reply page(Store store, String uid, String bid, int date) {
        Store.Relation r = store.relation(uid, bid);
        if (r == null || r.state != 1) {
            return Endpoint.Reply.status("0");
        }
        List<Store.Diary> diaries = new ArrayList<>();
        for (Store.Diary diary : store.diaries) {
            if (diary.bid.equals(bid) && diary.date < date && !photos(store, diary.id).isEmpty()) {
                diaries.add(diary);
            }
        }
        diaries.sort(Comparator.comparingInt((Store.Diary d) -> d.date).reversed());
        List<Map<String, Object>> reply = new ArrayList<>();
        for (Store.Diary diary : diaries.subList(0, Math.min(PAGE, diaries.size()))) {
            reply.add(view(store, uid, diary));
        }
        return Endpoint.Reply.ok(reply);
    }

    /** A user's name beside baby bid: the role of the relation, else the phone. */
    private static String name(Store store, String uid, String bid) {
        Store.Relation r = store.relation(uid, bid);
        return r == null ? uid : r.role;
    }

    private static Set<String> likers(Store store, Store.Diary diary) {
        Set<String> names = new LinkedHashSet<>();
        for (String uid : diary.likes) {
            names.add(name(store, uid, diary.bid));
        }
        return names;
    }

    /** A diary as the app's Post reads it, for the caller uid. */
    private static Map<String, Object> view(Store store, String uid, Store.Diary diary) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("id", diary.id);
        map.put("bid", diary.bid);
        Store.Baby baby = store.babies.get(diary.bid);
        map.put("username", baby == null ? null : baby.username);
        map.put("date", diary.date);
        map.put("time", diary.time);
        map.put("content", diary.content);
        map.put("like", diary.likes.contains(uid) ? 1 : 0);
        map.put("likers", likers(store, diary));
        List<Map<String, Object>> comments = new ArrayList<>();
        for (Store.Comment comment : store.comments) {
            if (comment.did.equals(diary.id)) {
                comments.add(view(store, uid, diary.bid, comment));
            }
        }
        map.put("comments", comments);
        List<Map<String, Object>> photos = new ArrayList<>();
        for (Store.Photo photo : photos(store, diary.id)) {
            photos.add(view(store, diary.bid, photo));
        }
        map.put("photos", photos);
        return map;
    }

    /** A comment as the app's Comment reads it; recipient is left out for a top-level comment. */
    private static Map<String, Object> view(Store store, String uid, String bid, Store.Comment comment) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("id", comment.id);
        map.put("sender", name(store, comment.uid, bid));
        if (comment.to != null) {
            map.put("recipient", name(store, comment.to, bid));
        }
        map.put("content", comment.content);
        map.put("owner", comment.uid.equals(uid) ? 1 : 0);
        return map;
    }

    /** A photo as the app's Photo reads it. */
    private static Map<String, Object> view(Store store, String bid, Store.Photo photo) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("id", photo.id);
        map.put("uid", photo.uid);
        map.put("username", name(store, photo.uid, bid));
        map.put("note", photo.note);
        map.put("time", photo.time);
        return map;
    }
}
