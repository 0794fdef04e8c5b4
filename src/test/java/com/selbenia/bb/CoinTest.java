/*
 * Covers coins from the Discovery tab. Before each test ME is logged in through the fast path.
 * Each test sets ME's balance or records straight in backend.store, opens MainActivity on the
 * discovery tab, then presses buttons and follows the screens they start with started. Checks read
 * both the widgets and the store, so every value must agree on screen and on the server. The
 * record lists are paged: scrollToEnd plays a user's scroll to the last loaded row, the screens
 * fetch the next page, and at the end they set isListAtBottom.
 */
package com.selbenia.bb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.selbenia.bb.activity.DiscoveryInstructionActivity;
import com.selbenia.bb.activity.ExchangeSubmitActivity;
import com.selbenia.bb.activity.FeeExchangeActivity;
import com.selbenia.bb.activity.GoldRecordActivity;
import com.selbenia.bb.activity.MainActivity;
import com.selbenia.bb.activity.SignRecordActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.YearMonth;
import java.util.Arrays;
import java.util.List;

import backend.CoinApi;
import backend.Store;

/** Jobs 69–75: coins, sign-in, coin records and phone-credit exchange, from the Discovery tab. */
public class CoinTest extends BackendTestBase {

    /**
     * A phone of this class's own, apart from BabyTest's ME.
     */
    private static final String ME = "13800000001";
    private MainActivity main;

    @Before
    public void logIn() {
        login(ME, 1);
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /**
     * The balance is put in the store before the tab opens, so the screen's first load shows it.
     * Waiting for "金币" plus coins, for example 金币12345, means that load is done.
     */
    private void discovery(int coins) {
        backend.store.user(ME).coins = coins;
        main = openTab("discovery").get();
        waitFor(() -> text(R.id.goldText).equals("金币" + coins));
    }

    /** Scrolls list to its last loaded row and lets it come to rest, as a user does. */
    private static void scrollToEnd(ListView list) {
        // The list's own scroll listener, read from AbsListView's private field, so the screen's
        // paging code runs as it would on a real scroll.
        AbsListView.OnScrollListener listener = ReflectionHelpers.getField(list, "mOnScrollListener");
        int count = list.getAdapter().getCount();
        // Reports first row 0 with all count rows visible out of count, for example onScroll(list,
        // 0, 20, 20), so the last loaded row is on screen. It then reports the idle state, as a
        // scroll coming to rest.
        listener.onScroll(list, 0, count, count);
        listener.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }

    @Test
    public void job69_balanceOnDiscoveryAndHome() {
        discovery(12345);
        ((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTabByTag("home");
        // The home tab's view is made only after the switch, so coinNumber is null until then.
        waitFor(() -> main.findViewById(R.id.coinNumber) != null && text(R.id.coinNumber).equals("12345"));
        main.findViewById(R.id.coin).performClick();
        started(main, GoldRecordActivity.class);
    }

    @Test
    public void job70_signInOncePerDay() {
        discovery(30);
        main.findViewById(R.id.sign).performClick();
        // One sign-in adds 10, so 30 becomes 40.
        waitFor(() -> text(R.id.goldText).equals("金币40"));
        assertEquals("签到成功，+10金币", ShadowToast.getTextOfLatestToast());
        // A second sign-in on the same day is refused, and neither the screen nor the store
        // changes.
        main.findViewById(R.id.sign).performClick();
        waitFor(() -> "您今天已经签过到了".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("金币40", text(R.id.goldText));
        assertEquals(40, backend.store.user(ME).coins);
    }

    @Test
    public void job71_signCalendarByMonth() {
        // Days are stored as ISO dates such as 2016-03-03. Every month has a 28th, so the previous
        // month's day is valid whatever the current month.
        YearMonth now = YearMonth.now();
        backend.store.user(ME).signDays.addAll(Arrays.asList(now.atDay(3).toString(), now.atDay(5).toString(),
                now.minusMonths(1).atDay(28).toString()));
        discovery(0);
        main.findViewById(R.id.sign_record).performClick();
        SignRecordActivity record = started(main, SignRecordActivity.class);
        View calendar = record.findViewById(R.id.calendar);
        // signedDays is the calendar's list for the shown month: days 3 and 5 for now, and only 28
        // after left moves back one month.
        waitFor(() -> Arrays.asList(3, 5).equals(ReflectionHelpers.getField(calendar, "signedDays")));
        // The date label follows YearMonth.toString, for example 2016-03.
        assertEquals(now.toString(), ((TextView) record.findViewById(R.id.date)).getText().toString());
        record.findViewById(R.id.left).performClick();
        assertEquals(now.minusMonths(1).toString(), ((TextView) record.findViewById(R.id.date)).getText().toString());
        waitFor(() -> Arrays.asList(28).equals(ReflectionHelpers.getField(calendar, "signedDays")));
    }

    @Test
    public void job72_coinRecordsPaged() {
        // 25 records of 10 each give a first page of 20, then a second page of 5.
        for (int i = 0; i < 25; i++) {
            CoinApi.addCoins(backend.store, ME, "签到", 10);
        }
        discovery(250);
        main.findViewById(R.id.gold).performClick();
        GoldRecordActivity gold = started(main, GoldRecordActivity.class);
        ListView list = gold.findViewById(R.id.list);
        waitFor(() -> list.getAdapter().getCount() == 20);
        scrollToEnd(list);
        scrollToEnd(list);          // again before the page comes: asked for once
        waitFor(() -> list.getAdapter().getCount() == 25);
        // A scroll after the last page leads to isListAtBottom, with the count still 25.
        scrollToEnd(list);
        waitFor(() -> ReflectionHelpers.<Boolean>getField(gold, "isListAtBottom"));
        assertEquals(25, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        // Row 0 shows the amount with its sign and the title passed to addCoins.
        assertEquals("+10", ((TextView) row.findViewById(R.id.coin)).getText().toString());
        assertEquals("签到", ((TextView) row.findViewById(R.id.title)).getText().toString());
    }

    /** Opens the submit screen from button, sends phone and hands its result back to fee. */
    private ExchangeSubmitActivity submit(FeeExchangeActivity fee, int button, String phone) {
        // started builds the submit screen with the very intent fee started, so submit.getIntent()
        // is the one receiveResult needs.
        fee.findViewById(button).performClick();
        ExchangeSubmitActivity submit = started(fee, ExchangeSubmitActivity.class);
        ((EditText) submit.findViewById(R.id.phone)).setText(phone);
        submit.findViewById(R.id.confirm).performClick();
        waitFor(submit::isFinishing);
        shadowOf(fee).receiveResult(submit.getIntent(), shadowOf(submit).getResultCode(), shadowOf(submit).getResultIntent());
        return submit;
    }

    @Test
    public void job73_exchangeCoinsForCredit() {
        discovery(15000);
        main.findViewById(R.id.fee).performClick();
        FeeExchangeActivity fee = started(main, FeeExchangeActivity.class);
        // 15000 - 10000 leaves 5000, and the 50 exchange then spends it, leaving 0 with two
        // exchanges stored.
        ExchangeSubmitActivity submit = submit(fee, R.id.exchange_100, "13900000001");
        assertEquals("兑换成功", ShadowToast.getTextOfLatestToast());
        // The note is read from the finished screen and names the coins and credit of the button
        // that opened it.
        assertEquals("您将以 10000 金币兑换 100 元话费", ((TextView) submit.findViewById(R.id.note)).getText().toString());
        submit = submit(fee, R.id.exchange_50, "13900000001");
        assertEquals("兑换成功", ShadowToast.getTextOfLatestToast());
        assertEquals("您将以 5000 金币兑换 50 元话费", ((TextView) submit.findViewById(R.id.note)).getText().toString());
        assertEquals(0, backend.store.user(ME).coins);
        assertEquals(2, backend.store.exchanges.size());
        // the screen's own count is down by the coins spent too: nothing is left for another 50
        fee.findViewById(R.id.exchange_50).performClick();
        assertEquals("金币数量不够", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void job74_exchangeHistoryPaged() {
        // 21 records give a first page of 20, then one more.
        for (int i = 0; i < 21; i++) {
            Store.Exchange exchange = new Store.Exchange();
            exchange.id = backend.store.newId();
            exchange.uid = ME;
            exchange.phone = "13900000001";
            exchange.fee = 50;
            backend.store.exchanges.add(exchange);
        }
        discovery(0);
        main.findViewById(R.id.fee).performClick();
        FeeExchangeActivity fee = started(main, FeeExchangeActivity.class);
        ListView list = fee.findViewById(R.id.record);
        waitFor(() -> list.getAdapter().getCount() == 20);
        scrollToEnd(list);
        scrollToEnd(list);          // again before the page comes: asked for once
        waitFor(() -> list.getAdapter().getCount() == 21);
        scrollToEnd(list);
        waitFor(() -> ReflectionHelpers.<Boolean>getField(fee, "isListAtBottom"));
        assertEquals(21, list.getAdapter().getCount());
        // Row 20 is the only row of the second page.
        View row = list.getAdapter().getView(20, null, list);
        assertEquals("50元话费", ((TextView) row.findViewById(R.id.fee)).getText().toString());
        assertEquals("处理中", ((TextView) row.findViewById(R.id.state)).getText().toString());
    }

    @Test
    public void job75_signAndInviteRules() {
        discovery(0);
        main.findViewById(R.id.sign_help).performClick();
        DiscoveryInstructionActivity help = started(main, DiscoveryInstructionActivity.class);
        assertEquals("签到说明", ((TextView) help.findViewById(R.id.title)).getText().toString());
        assertEquals(View.VISIBLE, help.findViewById(R.id.sign).getVisibility());
        main.findViewById(R.id.invitation_help).performClick();
        help = started(main, DiscoveryInstructionActivity.class);
        assertEquals("邀请说明", ((TextView) help.findViewById(R.id.title)).getText().toString());
        assertEquals(View.GONE, help.findViewById(R.id.sign).getVisibility());
        assertEquals(View.VISIBLE, help.findViewById(R.id.invite).getVisibility());
    }

    @Test
    public void tooFewCoinsAndBadPhone() {
        // 9999 is below the 10000 that the 100 exchange takes, but not below the 5000 of the 50
        // one.
        discovery(9999);
        main.findViewById(R.id.fee).performClick();
        FeeExchangeActivity fee = started(main, FeeExchangeActivity.class);
        fee.findViewById(R.id.exchange_100).performClick();
        assertEquals("金币数量不够", ShadowToast.getTextOfLatestToast());
        fee.findViewById(R.id.exchange_50).performClick();
        ExchangeSubmitActivity submit = started(fee, ExchangeSubmitActivity.class);
        ((EditText) submit.findViewById(R.id.phone)).setText("1390000000");
        submit.findViewById(R.id.confirm).performClick();
        assertEquals("请输入正确的手机号", ShadowToast.getTextOfLatestToast());
        assertFalse(submit.isFinishing());
        // the server's own count: spent elsewhere in the meantime
        backend.store.user(ME).coins = 100;
        ((EditText) submit.findViewById(R.id.phone)).setText("13900000001");
        submit.findViewById(R.id.confirm).performClick();
        // The screen finishes even when the server refuses, and no exchange is recorded.
        waitFor(submit::isFinishing);
        assertEquals("余额不足", ShadowToast.getTextOfLatestToast());
        assertTrue(backend.store.exchanges.isEmpty());
    }

    @Test
    public void emptyListsScrollWithoutCrash() {
        // With no records at all, each screen still reaches isListAtBottom. A scroll over zero
        // rows, onScroll(list, 0, 0, 0), must not throw.
        discovery(0);
        main.findViewById(R.id.gold).performClick();
        GoldRecordActivity gold = started(main, GoldRecordActivity.class);
        waitFor(() -> ReflectionHelpers.<Boolean>getField(gold, "isListAtBottom"));
        scrollToEnd((ListView) gold.findViewById(R.id.list));
        main.findViewById(R.id.fee).performClick();
        FeeExchangeActivity fee = started(main, FeeExchangeActivity.class);
        waitFor(() -> ReflectionHelpers.<Boolean>getField(fee, "isListAtBottom"));
        scrollToEnd((ListView) fee.findViewById(R.id.record));
        assertEquals(0, ((List<?>) ReflectionHelpers.getField(fee, "exchangeList")).size());
    }
}
