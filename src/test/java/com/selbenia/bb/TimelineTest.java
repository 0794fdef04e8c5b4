/*
 * Tests of the Index tab against the in-process backend. Before each test, both users log in at
 * the backend, the app takes me's authority, and 小明 is created with both users related to it.
 * Static helpers either write straight into backend.store while holding its lock (baby, relate,
 * did) or call the backend through the app's own HttpRequest (post, call) and block in waitFor
 * until the listener fires. open then builds MainActivity and waits for the header plus the
 * expected number of cards. card, text, comments, remark and option read and drive the views and
 * dialogs. Data must be seeded before open, because open waits for a fixed card count.
 */
package com.selbenia.bb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.common.collect.ImmutableMap;
import com.selbenia.bb.activity.AlbumActivity;
import com.selbenia.bb.activity.BabyEditActivity;
import com.selbenia.bb.activity.CameraActivity;
import com.selbenia.bb.activity.MainActivity;
import com.selbenia.bb.activity.SingleDayEditActivity;
import com.selbenia.bb.adapter.PostViewHolder;
import com.selbenia.bb.fragment.IndexFragment;
import com.selbenia.bb.model.Baby;
import com.selbenia.bb.model.Photo;
import com.selbenia.bb.utils.HttpRequest;
import com.selbenia.bb.utils.ObjectListener;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.IntSupplier;

import backend.Backend;
import backend.Store;

/** Jobs 13–25: the Index tab of MainActivity, its cards (PostListAdapter) and BabySideMenu. */
public class TimelineTest extends BackendTestBase {

    /**
     * Phone numbers that are used both to log in and as the uid in relation rows.
     */
    static final String ME = "13800138000";
    static final String DAD = "13900139000";

    /**
     * Sessions whose xid and key sign the requests that post and call send.
     */
    Store.Session me;
    Store.Session dad;
    String bid;
    ActivityController<MainActivity> controller;
    MainActivity main;
    IndexFragment index;
    /**
     * The timeline RecyclerView, which is child 1 of the pull_to_refresh layout.
     */
    RecyclerView list;

    @Before
    public void setUpBaby() {
        me = backend.login(ME);
        dad = backend.login(DAD);
        // From here on, the app acts as me.
        App.getApp().setAuthority(me.xid, me.key, ME, 1, 0);
        bid = family(backend);
    }

    /** A baby as the babies' endpoints keep it; returns its id. */
    static String baby(Backend backend, String name) {
        // The store is shared with the running backend, so every edit here holds its monitor.
        synchronized (backend.store) {
            Store.Baby baby = new Store.Baby();
            baby.id = backend.store.newId();
            baby.username = name;
            baby.birthday = "20150801";
            backend.store.babies.put(baby.id, baby);
            return baby.id;
        }
    }

    /**
     * Adds one relation row linking uid to bid with a role and the owner and post flags; follow is
     * always 1. family, for example, gives ME owner 1 and post 1, and DAD owner 0 and post 1.
     */
    static void relate(Backend backend, String bid, String uid, String role, int owner, int post) {
        synchronized (backend.store) {
            Store.Relation r = new Store.Relation();
            r.id = backend.store.newId();
            r.bid = bid;
            r.uid = uid;
            r.role = role;
            r.owner = owner;
            r.post = post;
            r.follow = 1;
            backend.store.relations.add(r);
        }
    }

    /** 小明 with me as 妈妈 (main account) and dad as 爸爸, both posting; returns its id. */
    static String family(Backend backend) {
        String bid = baby(backend, "小明");
        relate(backend, bid, ME, "妈妈", 1, 1);
        relate(backend, bid, DAD, "爸爸", 0, 1);
        return bid;
    }

    /** Noon (UTC+8) of day yyyyMMdd in ms. */
    static long day(int date) {
        // For 20160307: the year is 20160307/10000 = 2016, the month is 201603 % 100 = 3, and the
        // day is 7. Noon in Shanghai is 04:00 UTC.
        return LocalDate.of(date / 10000, date / 100 % 100, date % 100).atTime(12, 0)
                .atZone(ZoneId.of("Asia/Shanghai")).toInstant().toEpochMilli();
    }

    /** Posts one photo a time as user s through the app's own /diary/post call; the new ids. */
    static List<String> post(Store.Session s, String bid, long... times) {
        // Each photo's id is its time as a string and its note is 备注 plus its index, so the first
        // is 备注0 and the second 备注1; job18 relies on these notes.
        List<Photo> photos = new ArrayList<>();
        for (long time : times) {
            Photo photo = new Photo();
            photo.setId(String.valueOf(time));
            photo.setUid("");
            photo.setNote("备注" + photos.size());
            photo.setTime(time);
            photos.add(photo);
        }
        List<String> ids = new ArrayList<>();
        new HttpRequest(App.getApp()).post(App.HTTP_HOST + "/diary/post", s.xid, s.key,
                ImmutableMap.of("bid", bid, "photos", photos), new ObjectListener<List<String>>() {
                    @Override
                    public void onResponse(List<String> response) {
                        ids.addAll(response);
                    }
                });
        // The call is asynchronous; this returns only once one id per time has arrived.
        waitFor(() -> ids.size() == times.length);
        return ids;
    }

    /** Calls path as user s through the app's HttpRequest and waits for the reply. */
    static void call(Store.Session s, String path, Map params) {
        // A one-element array, because the listener can only capture effectively final locals.
        boolean[] done = {false};
        new HttpRequest(App.getApp()).post(App.HTTP_HOST + path, s.xid, s.key, params, new ObjectListener<Void>() {
            @Override
            public void onResponse(Void response) {
                done[0] = true;
            }
        });
        waitFor(() -> done[0]);
    }

    /**
     * Finds the diary id that the store gave photo pid, or null if there is no such photo.
     */
    static String did(Backend backend, String pid) {
        synchronized (backend.store) {
            for (Store.Photo p : backend.store.photos) {
                if (p.id.equals(pid)) {
                    return p.did;
                }
            }
            return null;
        }
    }

    /** Opens MainActivity on the Index tab and waits for cards posts. */
    void open(int posts) {
        // setup drives the activity through create, start and resume.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        index = (IndexFragment) main.getSupportFragmentManager().findFragmentByTag("index");
        list = (RecyclerView) ((ViewGroup) index.getView().findViewById(R.id.pull_to_refresh)).getChildAt(1);
        // The adapter holds posts + 1 items because position 0 is the baby header; a non-empty
        // name shows that the header has been bound.
        waitFor(() -> index.postListAdapter.getItemCount() == posts + 1 && list.findViewHolderForAdapterPosition(0) != null
                && !text(list.findViewHolderForAdapterPosition(0).itemView, R.id.name).isEmpty());
    }

    View card() {
        // Position 1 is the newest card.
        waitFor(() -> list.findViewHolderForAdapterPosition(1) != null);
        return list.findViewHolderForAdapterPosition(1).itemView;
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    /** Types text into the latest remark dialog and confirms. */
    static void remark(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.remark_text)).setText(text);
        dialog.findViewById(R.id.remark_confirm).performClick();
    }

    /** Taps option i of the latest action sheet. */
    static void option(int i) {
        ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.option_layout)).getChildAt(i).performClick();
    }

    static String comments(View root) {
        // Joins the comment rows with "|", for example "爸爸:真可爱|妈妈:好看".
        ViewGroup layout = root.findViewById(R.id.comment_layout);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < layout.getChildCount(); i++) {
            rows.add(text(layout.getChildAt(i), R.id.comment));
        }
        return String.join("|", rows);
    }

    /** My posts of the 7th and 8th on 小明; 小红, dad's, where I am 姑姑 without rights, has his of the 9th. */
    void twoBabies() {
        String other = baby(backend, "小红");
        relate(backend, other, ME, "姑姑", 0, 0);
        relate(backend, other, DAD, "爸爸", 1, 1);
        post(me, bid, day(20160307), day(20160308));
        post(dad, other, day(20160309));
        // open(2) waits for three items, so the tab opens on 小明 with its two posts.
        open(2);
    }

    /** My posts of 1 to 12 March; the Index tab opens on the newest ten. */
    void twelveDays() {
        long[] days = new long[12];
        for (int i = 0; i < days.length; i++) {
            days[i] = day(20160301 + i);
        }
        post(me, bid, days);
        // Twelve posts, but only the first page of ten (eleven items with the header) is waited
        // for.
        open(10);
    }

    /**
     * Lays list out at row last (the bottom) at once and has it report a scroll there once more,
     * before the older page answers; then the list holds count rows, and keeps them.
     */
    static void bottomTwice(RecyclerView list, int last, int count) {
        // scrollToPosition alone only requests a layout; the explicit measure and layout apply it
        // now.
        list.scrollToPosition(last);
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        // Calling dispatchOnScrolled by reflection reports a second scroll at the bottom while the
        // older page is still pending.
        ReflectionHelpers.callInstanceMethod(list, "dispatchOnScrolled",
                ReflectionHelpers.ClassParameter.from(int.class, 0), ReflectionHelpers.ClassParameter.from(int.class, 0));
        // With twelveDays, last is 10 and count is 13: the header plus all twelve posts, which
        // must then stay at 13.
        settled(() -> list.getAdapter().getItemCount(), count);
    }

    /** Waits for value to be expected, gives late replies 300 ms, and checks it still is. */
    static void settled(IntSupplier value, int expected) {
        waitFor(() -> value.getAsInt() == expected);
        try {
            // Gives late replies 300 ms to land before the value is checked again.
            Thread.sleep(300);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        waitFor(() -> true);
        assertEquals(expected, value.getAsInt());
    }

    /** Job 12: after a publish (refresh(1), as PostActivity calls it) the Index tab reloads on resume. */
    @Test
    public void job12_indexReloadsAfterPublish() {
        post(me, bid, day(20160307));
        open(1);
        post(dad, bid, day(20160309));
        App.getApp().getOnRefreshListener().refresh(1);
        // Pausing and resuming after refresh(1) is what triggers the reload.
        controller.pause().resume();
        waitFor(() -> index.postListAdapter.getItemCount() == 3);
        // Cards run newest first, so dad's 9th now leads.
        assertEquals("09", text(card(), R.id.day));
    }

    @Test
    public void job13_showsSelectedBabysTimeline() {
        post(me, bid, day(20160307), day(20160308));
        open(2);
        View header = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("小明", text(header, R.id.name));
        assertEquals("2016年03月", text(card(), R.id.yearAndMonth));
        assertEquals("08", text(card(), R.id.day));
        // The post button shows because my relation to 小明 has post 1.
        assertEquals(View.VISIBLE, index.getView().findViewById(R.id.post).getVisibility());
    }

    @Test
    public void job14_switchBabyInSideMenu() {
        twoBabies();
        index.getView().findViewById(R.id.menu).performClick();
        Dialog menu = ShadowDialog.getLatestDialog();
        ListView names = menu.findViewById(R.id.list);
        // Row 0 is the baby already shown; choosing it leaves the menu open.
        names.performItemClick(null, 0, 0);
        assertTrue(menu.isShowing());
        names.performItemClick(null, 1, 1);
        waitFor(() -> index.postListAdapter.getItemCount() == 2 && text(card(), R.id.day).equals("09"));
        assertEquals("小红", text(list.findViewHolderForAdapterPosition(0).itemView, R.id.name));
        // The post button is hidden on 小红, where my post flag is 0.
        assertEquals(View.GONE, index.getView().findViewById(R.id.post).getVisibility());

        // A new own baby comes before 小红 after the reload; the menu follows 小红 to its new row.
        relate(backend, baby(backend, "小刚"), ME, "妈妈", 1, 1);
        index.refreshPost();
        // The reload is confirmed through the private babyList field before the menu is reopened.
        waitFor(() -> ((List<?>) ReflectionHelpers.getField(index, "babyList")).size() == 3);
        index.getView().findViewById(R.id.menu).performClick();
        ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list)).performItemClick(null, 1, 1);
        waitFor(() -> text(list.findViewHolderForAdapterPosition(0).itemView, R.id.name).equals("小刚"));
    }

    /** Job 14: a second switch before the first one's posts arrive shows the second baby's posts alone. */
    @Test
    public void job14_switchTwiceQuickly() {
        twoBabies();
        // Selects 小红 and then 小明 at once; the expected 3 items are 小明's header and two cards, so a
        // late reply for 小红 must not replace them.
        for (int i : new int[]{1, 0}) {
            index.getView().findViewById(R.id.menu).performClick();
            ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list)).performItemClick(null, i, i);
        }
        settled(index.postListAdapter::getItemCount, 3);
    }

    @Test
    public void job15_addBabyFromSideMenu() {
        // open(0) waits for the header alone.
        open(0);
        index.getView().findViewById(R.id.menu).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.add).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(BabyEditActivity.class.getName(), intent.getComponent().getClassName());
        // Mode 1 and isFromMain are the extras BabyEditActivity receives from the menu's add
        // button.
        assertEquals(1, intent.getIntExtra("mode", 0));
        assertTrue(intent.getBooleanExtra("isFromMain", false));
    }

    @Test
    public void job16_pullToRefresh() {
        post(me, bid, day(20160307));
        open(1);
        post(dad, bid, day(20160310), day(20160311));
        View pull = index.getView().findViewById(R.id.pull_to_refresh);
        long t = SystemClock.uptimeMillis();
        // A drag from y 10 down to 900 and a release, all with the same timestamp t.
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        int[] ys = {10, 100, 900, 900};
        for (int i = 0; i < actions.length; i++) {
            pull.dispatchTouchEvent(MotionEvent.obtain(t, t, actions[i], 50, ys[i], 0));
        }
        // The one old post plus dad's two new ones, plus the header, make four items.
        waitFor(() -> index.postListAdapter.getItemCount() == 4);
        assertEquals("11", text(card(), R.id.day));
        // Child 0 of the pull layout is hidden again once the refresh ends.
        assertEquals(View.GONE, ((ViewGroup) pull).getChildAt(0).getVisibility());
    }

    @Test
    public void job17_loadEarlierDiaries() {
        twelveDays();
        // Row 10 is the tenth card; reaching it loads the two older posts, for 13 items.
        list.scrollToPosition(10);
        waitFor(() -> index.postListAdapter.getItemCount() == 13);
        list.scrollToPosition(12);
        // isBottom is a private field read by reflection.
        waitFor(() -> (boolean) ReflectionHelpers.getField(index, "isBottom"));   // nothing older
        // A refresh shows the newest page again, and its older page loads once more.
        index.onRefresh();
        // After the refresh, the list holds only the newest page of ten again, plus the header.
        waitFor(() -> index.postListAdapter.getItemCount() == 11);
        list.scrollToPosition(10);
        waitFor(() -> index.postListAdapter.getItemCount() == 13);
    }

    /** Job 17: reaching the bottom again before the earlier page answers asks for it once. */
    @Test
    public void job17_earlierPageOnce() {
        twelveDays();
        bottomTwice(list, 10, 13);
    }

    @Test
    public void job18_viewDiaryCard() {
        // Two photos on the same day make up one card, as open(1) expects.
        List<String> pids = post(me, bid, day(20160307), day(20160307));
        String did = did(backend, pids.get(0));
        call(dad, "/diary/like", ImmutableMap.of("did", did));
        call(me, "/diary/like", ImmutableMap.of("did", did));
        call(dad, "/comment/save", ImmutableMap.of("did", did, "content", "真可爱"));
        // The reply's cid is the first stored comment, which is dad's.
        call(me, "/comment/save", ImmutableMap.of("did", did, "cid", backend.store.comments.get(0).id, "content", "谢谢"));
        open(1);
        View card = card();
        // Likers appear in the order they liked: dad first, then me.
        assertEquals("爸爸，妈妈", text(card, R.id.liker));
        assertEquals("爸爸:真可爱|妈妈: 回复 爸爸:谢谢", comments(card));
        assertEquals("备注0", text(card, R.id.note));
        assertEquals("妈妈", text(card, R.id.username));
        ViewGroup gallery = card.findViewById(R.id.id_gallery);
        assertEquals(2, gallery.getChildCount());
        // Tapping the second thumbnail shows that photo's note.
        gallery.getChildAt(1).performClick();
        waitFor(() -> text(card, R.id.note).equals("备注1"));
    }

    @Test
    public void job19_writeDayStory() {
        post(me, bid, day(20160307), day(20160308));
        open(2);
        assertEquals("给今天讲个故事吧", text(card(), R.id.story));
        card().findViewById(R.id.story).performClick();
        // A blank story is refused with a toast; the real text is then saved and shown.
        remark("  ");
        assertEquals("请输入故事", ShadowToast.getTextOfLatestToast());
        remark("第一次叫妈妈");
        waitFor(() -> text(card(), R.id.story).equals("第一次叫妈妈"));
    }

    @Test
    public void job20_likeAndUnlike() {
        String did = did(backend, post(me, bid, day(20160307)).get(0));
        call(dad, "/diary/like", ImmutableMap.of("did", did));
        open(1);
        card().findViewById(R.id.like).performClick();
        // My like is added after dad's; the second tap takes it off again.
        waitFor(() -> text(card(), R.id.liker).equals("爸爸，妈妈"));
        card().findViewById(R.id.like).performClick();
        waitFor(() -> text(card(), R.id.liker).equals("爸爸"));
    }

    @Test
    public void job21_commentOnDiary() {
        String did = did(backend, post(me, bid, day(20160307)).get(0));
        call(dad, "/comment/save", ImmutableMap.of("did", did, "content", "真可爱"));
        open(1);
        ((PostViewHolder) list.findViewHolderForAdapterPosition(1)).comment.performClick();
        remark(" ");
        // Whitespace alone is refused as a comment.
        assertEquals("请输入评论", ShadowToast.getTextOfLatestToast());
        remark("好看");
        waitFor(() -> comments(card()).equals("爸爸:真可爱|妈妈:好看"));
    }

    @Test
    public void job22_replyToComment() {
        String did = did(backend, post(me, bid, day(20160307)).get(0));
        call(dad, "/comment/save", ImmutableMap.of("did", did, "content", "真可爱"));
        open(1);
        ((ViewGroup) card().findViewById(R.id.comment_layout)).getChildAt(0).performClick();
        // Tapping someone else's comment opens a reply whose hint names its author.
        assertEquals("回复爸爸", ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.remark_text)).getHint());
        remark("谢谢");
        waitFor(() -> comments(card()).equals("爸爸:真可爱|妈妈: 回复 爸爸:谢谢"));
    }

    @Test
    public void job23_deleteOwnComment() {
        String did = did(backend, post(me, bid, day(20160307)).get(0));
        call(me, "/comment/save", ImmutableMap.of("did", did, "content", "一"));
        call(me, "/comment/save", ImmutableMap.of("did", did, "content", "二"));
        open(1);
        ((ViewGroup) card().findViewById(R.id.comment_layout)).getChildAt(0).performClick();
        // Tapping my own comment opens an action sheet; option 0 deletes it, and the store count
        // confirms the deletion on the backend.
        option(0);
        waitFor(() -> comments(card()).equals("妈妈:二"));
        assertEquals(1, backend.store.comments.size());
    }

    @Test
    public void job24_openDayToEditPhotos() {
        List<String> pids = post(me, bid, day(20160307), day(20160307));
        open(1);
        card().findViewById(R.id.edit).performClick();
        // The edit screen is started for a result, so the intent is read from the
        // started-for-result record.
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(SingleDayEditActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(2, intent.getParcelableArrayListExtra("photoList").size());
        assertEquals(20160307, intent.getIntExtra("postDate", 0));
        // The pid extra is the diary id of the day's second photo.
        assertEquals(did(backend, pids.get(1)), intent.getStringExtra("pid"));
    }

    @Test
    public void job25_startNewPost() {
        open(0);
        index.getView().findViewById(R.id.post).performClick();
        // Option 0 opens the camera and option 1 the album; the shadow returns started intents in
        // order, so the camera comes first.
        option(0);
        index.getView().findViewById(R.id.post).performClick();
        option(1);
        Intent camera = shadowOf(main).getNextStartedActivity();
        Intent album = shadowOf(main).getNextStartedActivity();
        assertEquals(AlbumActivity.class.getName(), album.getComponent().getClassName());
        assertEquals(CameraActivity.class.getName(), camera.getComponent().getClassName());
        assertEquals("post", camera.getStringExtra("type"));
        // The camera receives the shown baby, 小明, as a parcelable.
        assertEquals(bid, ((Baby) camera.getParcelableExtra("baby")).getId());
    }
}
