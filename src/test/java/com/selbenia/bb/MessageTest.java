/*
 * Exercises the Message tab of MainActivity against the backend from BackendTestBase, with ME and
 * DAD logged in and a family from TimelineTest.family whose baby id is bid. Each test first
 * creates activity on the backend (posts, likes, comments or notices) through the helpers imported
 * from TimelineTest or through notice. Then open starts MainActivity, waits for the tab badge to
 * show the expected total and switches to the message tab. The two inner pages, noticeFragment for
 * activity and adviceFragment for notices behind the right button, are reached by reflection
 * through list. card and row then read the rendered rows.
 */
package com.selbenia.bb;

import static com.selbenia.bb.TimelineTest.bottomTwice;
import static com.selbenia.bb.TimelineTest.call;
import static com.selbenia.bb.TimelineTest.did;
import static com.selbenia.bb.TimelineTest.family;
import static com.selbenia.bb.TimelineTest.option;
import static com.selbenia.bb.TimelineTest.post;
import static com.selbenia.bb.TimelineTest.settled;
import static com.selbenia.bb.TimelineTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.common.collect.ImmutableMap;
import com.selbenia.bb.activity.MainActivity;
import com.selbenia.bb.activity.SingleDayDetailActivity;
import com.selbenia.bb.fragment.MessageFragment;
import com.selbenia.bb.model.Message;
import com.selbenia.bb.utils.FileUtils;
import com.selbenia.bb.utils.ImageUtils;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.List;

import backend.Store;

/** Jobs 76–78: the Message tab (MessageFragment with NoticeFragment and AdviceFragment). */
public class MessageTest extends BackendTestBase {

    static final String ME = "13800138000";
    static final String DAD = "13900139000";

    /**
     * The sessions and baby id are set by setUpFamily before each test, the screen fields by open,
     * and the helpers below share them all.
     */
    Store.Session me;
    Store.Session dad;
    String bid;
    MainActivity main;
    MessageFragment message;

    @Before
    public void setUpFamily() {
        me = backend.login(ME);
        dad = backend.login(DAD);
        // The app acts as ME with that session's xid and key; DAD's session only creates activity
        // for ME to read.
        App.getApp().setAuthority(me.xid, me.key, ME, 1, 0);
        bid = family(backend);
    }

    /** Opens MainActivity, waits for the badge to show badge, and switches to the message tab. */
    void open(String badge) {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waiting for the expected badge text makes sure the counts have arrived before the tab is
        // switched.
        waitFor(() -> badge.equals(((TextView) ReflectionHelpers.getField(main, "messageTextView")).getText().toString()));
        ((FragmentTabHost) main.findViewById(android.R.id.tabhost)).setCurrentTabByTag("message");
        // The fragment is added after the tab switch rather than at once, so the test waits until
        // the manager can find it.
        waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("message") != null);
        message = (MessageFragment) main.getSupportFragmentManager().findFragmentByTag("message");
    }

    void notice(String title) {
        // Adds the notice while holding the store's monitor, so it cannot interleave with other
        // code that locks the store.
        synchronized (backend.store) {
            backend.store.notice(ME, title, "内容" + title);
        }
    }

    RecyclerView list(String page) {
        // page is the MessageFragment field name, noticeFragment or adviceFragment, and each page
        // keeps its RecyclerView in a field named recyclerView.
        return ReflectionHelpers.getField(ReflectionHelpers.getField(message, page), "recyclerView");
    }

    /** Waits for count rows in list and returns the card at position. */
    static View card(RecyclerView list, int count, int position) {
        // Both conditions are needed, because the adapter can hold count rows before the row at
        // position has a laid-out view holder.
        waitFor(() -> list.getAdapter().getItemCount() == count && list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static String row(View card, int... ids) {
        StringBuilder sb = new StringBuilder();
        for (int id : ids) {
            // Each text is followed by '|', so three views give a|b|c| with a trailing bar.
            sb.append(text(card, id)).append('|');
        }
        return sb.toString();
    }

    @Test
    public void job76_readActivityMessages() {
        String pid = post(dad, bid, System.currentTimeMillis()).get(0);
        // The day id of the uploaded photo is what the like and the comments below target.
        String did = backend.store.photos.get(0).did;
        call(dad, "/diary/like", ImmutableMap.of("did", did));
        for (int i = 1; i <= 9; i++) {
            call(dad, "/comment/save", ImmutableMap.of("did", did, "content", "评论" + i));
        }
        call(me, "/comment/save", ImmutableMap.of("did", did, "content", "谢谢"));
        // comments.get(9) is the tenth comment, ME's 谢谢, so DAD's 不客气 is a reply to ME, shown as
        // 回复 with 妈妈 as recipient.
        call(dad, "/comment/save", ImmutableMap.of("did", did, "cid", backend.store.comments.get(9).id, "content", "不客气"));
        // The 12 are DAD's upload, like, nine comments and reply.
        open("13"); // 12 messages and the welcome notice

        RecyclerView list = list("noticeFragment");
        // The first page holds 10 rows, newest first: the reply, then 评论9 downward.
        assertEquals("爸爸|回复|妈妈|不客气|", row(card(list, 10, 0), R.id.sender, R.id.type, R.id.recipient, R.id.comment));
        assertEquals("爸爸|评论了|小明|评论9|", row(card(list, 10, 1), R.id.sender, R.id.type, R.id.recipient, R.id.comment));
        // older page at the bottom
        list.scrollToPosition(9);
        // Scrolling to row 9 loads the older page, which adds the last two rows, the like and then
        // the upload.
        assertEquals("爸爸|赞了|小明|", row(card(list, 12, 10), R.id.sender, R.id.type, R.id.recipient));
        assertEquals("爸爸|上传了照片|小明|", row(card(list, 12, 11), R.id.sender, R.id.type, R.id.recipient));
        waitFor(() -> (boolean) ReflectionHelpers.getField(ReflectionHelpers.getField(message, "noticeFragment"), "isBottom"));
        // swipe to refresh shows the newest
        call(dad, "/comment/save", ImmutableMap.of("did", did, "content", "新的"));
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(message, "noticeFragment")).onRefresh();
        // onRefresh replaces the list with the first page, so the count drops from 12 to 10 and
        // the new comment is on top.
        waitFor(() -> list.getAdapter().getItemCount() == 10);
        assertEquals("新的", text(card(list, 10, 0), R.id.comment));
        // the photo opens its day
        card(list, 10, 0).findViewById(R.id.photo).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(SingleDayDetailActivity.class.getName(), intent.getComponent().getClassName());
        // Both extras come from the message: the photo's day id and the family's baby id.
        assertEquals(did + "|" + bid, intent.getStringExtra("did") + "|" + intent.getStringExtra("bid"));
        // after the refresh the older page loads again
        list.scrollToPosition(9);
        // 13 rows means the 12 earlier messages plus 新的, so loading older pages works again after
        // the refresh.
        card(list, 13, 12);
    }

    /** Job 76: a card bound again before its photo's download answers keeps the photo it shows now. */
    @Test
    public void job76_reusedCardKeepsItsPhoto() {
        post(dad, bid, System.currentTimeMillis());
        post(dad, bid, System.currentTimeMillis());
        // Two uploads plus the welcome notice make the badge 3.
        open("3");
        RecyclerView list = list("noticeFragment");
        ImageView photo = card(list, 2, 0).findViewById(R.id.photo);
        List<Message> messages = ReflectionHelpers.getField(list.getAdapter(), "list");
        // With message 0's thumbnail removed, binding it starts a download, while message 1's
        // thumbnail is written so that its bind reads from disk at once.
        new File(FileUtils.MIN_PATH + messages.get(0).getPid()).delete();
        ImageUtils.saveMin(Bitmap.createBitmap(8, 8, Bitmap.Config.RGB_565), messages.get(1).getPid());
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(0);
        list.getAdapter().onBindViewHolder(holder, 0);        // its photo is downloading
        // The same holder is rebound before the download answers, as a recycled card would be.
        list.getAdapter().onBindViewHolder(holder, 1);        // reused for a photo on disk
        Bitmap shown = ((BitmapDrawable) photo.getDrawable()).getBitmap();
        // settled checks that the drawable keeps the bitmap captured after the second bind once
        // message 0's download has answered.
        settled(() -> ((BitmapDrawable) photo.getDrawable()).getBitmap() == shown ? 1 : 0, 1);
    }

    /** Jobs 76, 77: reaching the bottom again before the older page answers asks for it once. */
    @Test
    public void job76_77_olderPageOnce() {
        String did = did(backend, post(dad, bid, System.currentTimeMillis()).get(0));
        for (int i = 1; i <= 11; i++) {
            call(dad, "/comment/save", ImmutableMap.of("did", did, "content", "评论" + i));
            notice("通知" + i);
        }
        // One upload and 11 comments make 12 messages, and 11 notices plus the welcome notice make
        // 12 more, so the badge reads 24.
        open("24");
        card(list("noticeFragment"), 10, 0);
        // Each page starts with 10 rows and ends with 12 after its single older page.
        bottomTwice(list("noticeFragment"), 9, 12);
        // The right button switches to the notices page.
        message.getView().findViewById(R.id.right).performClick();
        card(list("adviceFragment"), 10, 0);
        bottomTwice(list("adviceFragment"), 9, 12);
    }

    @Test
    public void job77_readSystemNotices() {
        for (int i = 1; i <= 11; i++) {
            notice("通知" + i);
        }
        // 11 notices plus the welcome notice.
        open("12");
        message.getView().findViewById(R.id.right).performClick();
        RecyclerView list = list("adviceFragment");
        // Notices come newest first, so 通知11 heads the first page of 10.
        assertEquals("通知11|内容通知11|", row(card(list, 10, 0), R.id.title, R.id.content));
        list.scrollToPosition(9);
        // The welcome notice is the oldest, so it is last, at position 11, once the second page
        // adds two.
        assertEquals("欢迎使用|", row(card(list, 12, 11), R.id.title));
        waitFor(() -> (boolean) ReflectionHelpers.getField(ReflectionHelpers.getField(message, "adviceFragment"), "isBottom"));
        notice("新通知");
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(message, "adviceFragment")).onRefresh();
        // The refresh resets the list to the first page, led by 新通知; the older page then brings
        // the total to 13.
        waitFor(() -> list.getAdapter().getItemCount() == 10);
        assertEquals("新通知|内容新通知|", row(card(list, 10, 0), R.id.title, R.id.content));
        list.scrollToPosition(9);
        assertEquals("欢迎使用|", row(card(list, 13, 12), R.id.title));
    }

    @Test
    public void job78_clearAllNotices() {
        notice("通知");
        open("2");
        View clean = message.getView().findViewById(R.id.clean);
        // The clean button shows only on the notices page, not on the activity page the tab opens
        // to.
        assertEquals(View.GONE, clean.getVisibility());
        message.getView().findViewById(R.id.right).performClick();
        assertEquals(View.VISIBLE, clean.getVisibility());
        RecyclerView list = list("adviceFragment");
        card(list, 2, 1);
        // ME has no activity messages in this test, so the activity page is empty.
        assertEquals(0, list("noticeFragment").getAdapter().getItemCount()); // no messages: an empty list

        clean.performClick();
        // Answering with option 0 after clean empties the list and leaves no notice addressed to
        // ME in the store.
        option(0);
        waitFor(() -> list.getAdapter().getItemCount() == 0);
        assertTrue(backend.store.notices.stream().noneMatch(n -> ME.equals(n.to)));
    }
}
