// Stands in for the backend's message and notice endpoints of App.HTTP_HOST: /message/fetchLatest,
// /message/fetchEarlier (the "动态" list that Store.tell fills from uploads, likes, comments and
// replies), /notice/fetchLatest, /notice/fetchEarlier and /notice/clear (the server's own notices).
package backend;

import java.util.ArrayList;
import java.util.List;

public class MessageApi {

    private static final int PAGE = 10;

    static void register(Backend backend) {
        Store store = backend.store;

        // {} -> List<Message>: the caller's newest messages, newest first; all of them are read now.
        backend.on("/message/fetchLatest", (session, params) -> {
            for (Store.Message m : store.messages) {
                if (session.uid.equals(m.to)) {
                    m.read = true;
                }
            }
            return Endpoint.Reply.ok(messages(store, session.uid, null));
        });

        // {mid} -> List<Message>: the next page of messages older than mid.
        backend.on("/message/fetchEarlier", (session, params) ->
                Endpoint.Reply.ok(messages(store, session.uid, String.valueOf(params.get("mid")))));

        // {} -> List<Notice>: the caller's newest notices, newest first; all of them are read now.
        backend.on("/notice/fetchLatest", (session, params) -> {
            for (Store.Notice n : store.notices) {
                if (session.uid.equals(n.to)) {
                    n.read = true;
                }
            }
            return Endpoint.Reply.ok(notices(store, session.uid, null));
        });

        // {nid} -> List<Notice>: the next page of notices older than nid.
        backend.on("/notice/fetchEarlier", (session, params) ->
                Endpoint.Reply.ok(notices(store, session.uid, String.valueOf(params.get("nid")))));

        // {} -> Void: deletes all of the caller's notices.
        backend.on("/notice/clear", (session, params) -> {
            store.notices.removeIf(n -> session.uid.equals(n.to));
            return Endpoint.Reply.status("1");
        });
    }

    /** Up to a page of uid's messages with an id below before (null: any), newest first. */
    private static List<Store.Message> messages(Store store, String uid, String before) {
        List<Store.Message> page = new ArrayList<>();
        for (int i = store.messages.size() - 1; i >= 0 && page.size() < PAGE; i--) {
            Store.Message m = store.messages.get(i);
            if (uid.equals(m.to) && (before == null || m.id.compareTo(before) < 0)) {
                page.add(m);
            }
        }
        return page;
    }

    /** Up to a page of uid's notices with an id below before (null: any), newest first. */
    private static List<Store.Notice> notices(Store store, String uid, String before) {
        List<Store.Notice> page = new ArrayList<>();
        for (int i = store.notices.size() - 1; i >= 0 && page.size() < PAGE; i--) {
            Store.Notice n = store.notices.get(i);
            if (uid.equals(n.to) && (before == null || n.id.compareTo(before) < 0)) {
                page.add(n);
            }
        }
        return page;
    }
}
