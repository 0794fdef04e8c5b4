// Stands in for the backend's coin, invitation and feedback endpoints of App.HTTP_HOST:
// /user/getCoin, /user/sign, /record/getDays, /record/list, /ticket/list, /ticket/exchange,
// /user/updateInviter and /issue/save.
package backend;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CoinApi {

    static final int SIGN_COINS = 10;
    static final int INVITE_COINS = 100;
    static final int PAGE = 20;

    static void register(Backend backend) {
        Store store = backend.store;

        // {} -> {coin}: the balance.
        backend.on("/user/getCoin", (session, params) ->
                Endpoint.Reply.ok(Map.of("coin", store.user(session.uid).coins)));

        // {} -> {coin}: the reward of today's sign-in (Asia/Shanghai), 0 when already signed today.
        backend.on("/user/sign", (session, params) -> {
            String today = LocalDate.now(ZoneId.of("Asia/Shanghai")).toString();
            if (!store.user(session.uid).signDays.add(today)) {
                return Endpoint.Reply.ok(Map.of("coin", 0));
            }
            addCoins(store, session.uid, "签到", SIGN_COINS);
            return Endpoint.Reply.ok(Map.of("coin", SIGN_COINS));
        });

        // {date: month label, e.g. "2016-03"} -> the days of that month signed in.
        backend.on("/record/getDays", (session, params) -> {
            Matcher m = Pattern.compile("(\\d{4})\\D*(\\d{1,2})").matcher(String.valueOf(params.get("date")));
            List<Integer> days = new ArrayList<>();
            if (m.find()) {
                String month = String.format("%s-%02d-", m.group(1), Integer.parseInt(m.group(2)));
                for (String day : store.user(session.uid).signDays) {
                    if (day.startsWith(month)) {
                        days.add(Integer.parseInt(day.substring(8)));
                    }
                }
            }
            days.sort(null);
            return Endpoint.Reply.ok(days);
        });

        // {[rid]} -> the caller's coin records, newest first, older than rid.
        backend.on("/record/list", (session, params) -> {
            List<Store.GoldRecord> mine = new ArrayList<>();
            for (Store.GoldRecord r : store.records) {
                if (r.uid.equals(session.uid)) {
                    mine.add(0, r);
                }
            }
            return Endpoint.Reply.ok(page(mine, r -> r.id, params.get("rid")));
        });

        // {[tid]} -> the caller's exchanges, newest first, older than tid.
        backend.on("/ticket/list", (session, params) -> {
            List<Store.Exchange> mine = new ArrayList<>();
            for (Store.Exchange e : store.exchanges) {
                if (e.uid.equals(session.uid)) {
                    mine.add(0, e);
                }
            }
            return Endpoint.Reply.ok(page(mine, e -> e.id, params.get("tid")));
        });

        // {phone, fee} -> Void; X-Status 1 done, 2 too few coins, 3 no such prize, 0 bad phone.
        // fee 100 costs 10000 coins, fee 50 costs 5000.
        backend.on("/ticket/exchange", (session, params) -> {
            int fee = params.get("fee") instanceof Number ? ((Number) params.get("fee")).intValue() : 0;
            Object phone = params.get("phone");
            if (fee != 100 && fee != 50) {
                return Endpoint.Reply.status("3");
            }
            if (phone == null || !phone.toString().matches("1\\d{10}")) {
                return Endpoint.Reply.status("0");
            }
            Store.User user = store.user(session.uid);
            if (user.coins < fee * 100) {
                return Endpoint.Reply.status("2");
            }
            addCoins(store, session.uid, "兑换话费", -fee * 100);
            Store.Exchange exchange = new Store.Exchange();
            exchange.id = store.newId();
            exchange.uid = session.uid;
            exchange.phone = phone.toString();
            exchange.fee = fee;
            exchange.time = System.currentTimeMillis();
            store.exchanges.add(exchange);
            return Endpoint.Reply.status("1");
        });

        // {inviter: phone} -> {invited}: 1 when set; 0 when the caller has one already or the
        // inviter is not a registered user other than the caller. The inviter earns coins.
        backend.on("/user/updateInviter", (session, params) -> {
            Store.User user = store.user(session.uid);
            String inviter = String.valueOf(params.get("inviter"));
            if (user.inviter != null || inviter.equals(user.uid) || !store.users.containsKey(inviter)) {
                return Endpoint.Reply.ok(Map.of("invited", 0));
            }
            user.inviter = inviter;
            addCoins(store, inviter, "邀请好友", INVITE_COINS);
            return Endpoint.Reply.ok(Map.of("invited", 1));
        });

        // {contact, content, system, version, device} -> Void: kept with the caller's phone.
        backend.on("/issue/save", (session, params) -> {
            Store.Issue issue = new Store.Issue();
            issue.uid = session.uid;
            issue.contact = ((Number) params.get("contact")).intValue();
            issue.content = String.valueOf(params.get("content"));
            issue.system = String.valueOf(params.get("system"));
            issue.version = String.valueOf(params.get("version"));
            issue.device = String.valueOf(params.get("device"));
            store.issues.add(issue);
            return Endpoint.Reply.status("1");
        });
    }

    /** Changes uid's balance by coin and writes the record. */
    public static void addCoins(Store store, String uid, String title, int coin) {
        store.user(uid).coins += coin;
        Store.GoldRecord record = new Store.GoldRecord();
        record.id = store.newId();
        record.uid = uid;
        record.title = title;
        record.coin = coin;
        record.time = System.currentTimeMillis();
        store.records.add(record);
    }

    /** Up to PAGE items of list (newest first) after the one whose id is after, or from the start. */
    private static <T> List<T> page(List<T> list, Function<T, String> id, Object after) {
        int from = 0;
        if (after != null) {
            from = list.size();
            for (int i = 0; i < list.size(); i++) {
                if (id.apply(list.get(i)).equals(after)) {
                    from = i + 1;
                }
            }
        }
        return new ArrayList<>(list.subList(from, Math.min(list.size(), from + PAGE)));
    }
}
