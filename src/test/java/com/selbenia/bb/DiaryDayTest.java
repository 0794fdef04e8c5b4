/*
 * Checks one diary day in its detail and edit screens against the backend. Before each test ME and
 * DAD get sessions, ME is stored as the app's user, the family baby is made, and ME posts two
 * photos on 2016-03-07, whose ids are kept in pids. openDetail opens the day through the diary of
 * the second photo. openEdit then opens the edit screen from the detail's edit button and keeps
 * editIntent, so the edit screen's result can be handed back to the detail. A tile's options are
 * reached through tap: option 0 moves the photo, 1 edits it and 2 deletes it.
 */
package com.selbenia.bb;

import static com.selbenia.bb.TimelineTest.DAD;
import static com.selbenia.bb.TimelineTest.ME;
import static com.selbenia.bb.TimelineTest.baby;
import static com.selbenia.bb.TimelineTest.comments;
import static com.selbenia.bb.TimelineTest.day;
import static com.selbenia.bb.TimelineTest.did;
import static com.selbenia.bb.TimelineTest.family;
import static com.selbenia.bb.TimelineTest.option;
import static com.selbenia.bb.TimelineTest.post;
import static com.selbenia.bb.TimelineTest.relate;
import static com.selbenia.bb.TimelineTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.common.collect.ImmutableMap;
import com.selbenia.bb.activity.PhotoActivity;
import com.selbenia.bb.activity.SingleDayDetailActivity;
import com.selbenia.bb.activity.SingleDayEditActivity;
import com.selbenia.bb.model.Photo;
import com.selbenia.bb.utils.FileUtils;
import com.selbenia.bb.utils.ImageUtils;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;

import backend.Store;

/** Jobs 44–48: one diary day in SingleDayDetailActivity and SingleDayEditActivity. */
public class DiaryDayTest extends BackendTestBase {

    Store.Session me;
    Store.Session dad;
    String bid;
    List<String> pids;
    SingleDayDetailActivity detail;
    /**
     * The intent the detail started for a result; receiveResult must be given this same intent.
     */
    Intent editIntent;
    SingleDayEditActivity edit;
    /**
     * The edit screen's photo tiles, one child per photo, set again by each openEdit.
     */
    ViewGroup grid;

    @Before
    public void postDay() {
        me = backend.login(ME);
        dad = backend.login(DAD);
        // Only ME is the app's user at first. Dad's session is used for direct calls and, in one
        // test, takes ME's place.
        App.getApp().setAuthority(me.xid, me.key, ME, 1, 0);
        bid = family(backend);
        pids = post(me, bid, day(20160307), day(20160307));
    }

    /** Opens the day as a message card does (did, bid). */
    void openDetail() {
        Intent intent = new Intent(App.getApp(), SingleDayDetailActivity.class)
                .putExtra("did", did(backend, pids.get(1))).putExtra("bid", bid);
        detail = Robolectric.buildActivity(SingleDayDetailActivity.class, intent).setup().get();
        // Title and day stay empty until the diary has loaded.
        waitFor(() -> !text(detail, R.id.title).isEmpty() && !text(detail, R.id.day).isEmpty());
    }

    /** Opens the edit screen from the detail screen's edit button and waits for tiles tiles. */
    void openEdit(int tiles) {
        openDetail();
        detail.findViewById(R.id.edit).performClick();
        // Taken from the for-result record so the same intent can be matched by receiveResult
        // later.
        editIntent = shadowOf(detail).getNextStartedActivityForResult().intent;
        edit = Robolectric.buildActivity(SingleDayEditActivity.class, editIntent).setup().get();
        grid = edit.findViewById(R.id.photo_layout);
        // The grid count alone is not enough; tests also wait for isLoadBabyDataDone before using
        // a tile's options.
        waitFor(() -> grid.getChildCount() == tiles && (boolean) ReflectionHelpers.getField(edit, "isLoadBabyDataDone"));
    }

    void tap(int tile, int option) {
        grid.getChildAt(tile).findViewById(R.id.post_image).performClick();
        option(option);
    }

    Store.Photo photo(String pid) {
        // get() throws if no photo has this id, so call it only for photos expected to remain.
        return backend.store.photos.stream().filter(p -> p.id.equals(pid)).findFirst().get();
    }

    Store.Diary diary(String pid) {
        String did = did(backend, pid);
        return backend.store.diaries.stream().filter(d -> d.id.equals(did)).findFirst().get();
    }

    @Test
    public void job44_openDayFromMessage() {
        // The like and comment go on the first photo's diary, while the screen opens through the
        // second photo's. Both photos share one day, and the screen is expected to show both.
        String did = did(backend, pids.get(0));
        TimelineTest.call(dad, "/diary/like", ImmutableMap.of("did", did));
        TimelineTest.call(dad, "/comment/save", ImmutableMap.of("did", did, "content", "真可爱"));
        openDetail();
        assertEquals("小明", text(detail, R.id.title));
        assertEquals("2016年03月", text(detail, R.id.yearAndMonth));
        assertEquals("07", text(detail, R.id.day));
        assertEquals("备注0", text(detail, R.id.note));
        assertEquals("妈妈", text(detail, R.id.username));
        assertEquals("爸爸", text(detail, R.id.liker));
        assertEquals("爸爸:真可爱", comments(detail.findViewById(android.R.id.content)));
        // One gallery child per photo of the day.
        assertEquals(2, ((ViewGroup) detail.findViewById(R.id.id_gallery)).getChildCount());
    }

    @Test
    public void job45_listDayPhotosForEditing() {
        // Dad's photo on the same day adds a third tile.
        post(dad, bid, day(20160307));
        openEdit(3);
        assertEquals("小明", text(edit, R.id.title));
        assertEquals("2016.3.7", text(edit, R.id.date));
        grid.getChildAt(2).findViewById(R.id.post_image).performClick();
        assertEquals("请选择操作", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.title));
    }

    @Test
    public void job46_movePhotoToAnotherBaby() {
        // ME is related to 小红 with flags 0, 1 and to 小刚 with 0, 0. Only 小红 is offered as a target,
        // in the first row.
        String other = baby(backend, "小红");
        relate(backend, other, ME, "妈妈", 0, 1);
        String third = baby(backend, "小刚");
        relate(backend, third, ME, "姑姑", 0, 0);
        openEdit(2);
        tap(0, 0);
        assertEquals("小红", text(ShadowDialog.getLatestDialog().findViewById(R.id.option_layout), R.id.option));
        option(0);
        waitFor(() -> grid.getChildCount() == 1);
        assertEquals("移动成功", ShadowToast.getTextOfLatestToast());
        assertEquals(other, diary(pids.get(0)).bid);
    }

    @Test
    public void moveWithNoOtherBabyIsRefused() {
        String other = baby(backend, "小红");
        relate(backend, other, ME, "姑姑", 0, 0);
        // The only other baby is related with 0, 0, like 小刚 above, so no target exists and the
        // grid keeps both tiles.
        openEdit(2);
        tap(0, 0);
        assertEquals("您没有其他可以转移的宝宝", ShadowToast.getTextOfLatestToast());
        assertEquals(2, grid.getChildCount());
    }

    @Test
    public void job45_bigDayShowsEveryPhotoAndItsLoadersEnd() throws Exception {
        // 199 more photos on the same day, plus the two from postDay, make 201 tiles.
        long[] times = new long[199];
        Arrays.fill(times, day(20160307));
        pids.addAll(post(me, bid, times));                          // 201 photos on the day
        for (String pid : pids) {
            // Each photo gets a 60 × 60 JPEG at FileUtils.MAX_PATH plus its id, so the tiles have
            // files to load.
            new File(FileUtils.MAX_PATH).mkdirs();
            try (FileOutputStream out = new FileOutputStream(FileUtils.MAX_PATH + pid)) {
                out.write(PhotoTest.jpeg(60, 60, 0xff3366cc));
            }
        }
        openEdit(201);
        for (int i = 0; i < 201; i++) {
            ImageView tile = grid.getChildAt(i).findViewById(R.id.post_image);
            // A tile still showing ImageUtils.getNullMin() has not loaded; every one of the 201
            // tiles must change.
            waitFor(() -> ((BitmapDrawable) tile.getDrawable()).getBitmap() != ImageUtils.getNullMin());
        }
        // After that, no SingleDayEditActivity$AsyncImage thread may still be alive.
        waitFor(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.getClass().getName().endsWith("SingleDayEditActivity$AsyncImage")));
    }

    @Test
    public void job48_deleteTwoPhotosBeforeTheFirstReply() throws Exception {
        openEdit(2);
        tap(0, 2);
        // Waits on the store alone, without idling the main looper, so the first delete is done on
        // the server but its reply has not reached the screen.
        for (long end = System.currentTimeMillis() + 10000; backend.store.photos.size() == 2; Thread.sleep(10)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
        }
        tap(1, 2);                                                  // the first reply has not been shown yet
        // With both photos deleted, the edit screen closes with an empty grid.
        waitFor(edit::isFinishing);
        assertEquals(0, grid.getChildCount());
    }

    @Test
    public void job47_changePhotoNoteOrDate() {
        openEdit(2);
        for (int i = 0; i < 2; i++) {
            tap(i, 1);
            // Option 1 opens PhotoActivity for a result, with isEditFromIndex set and the photo in
            // photoList.
            ShadowActivity.IntentForResult started = shadowOf(edit).getNextStartedActivityForResult();
            assertEquals(PhotoActivity.class.getName(), started.intent.getComponent().getClassName());
            assertTrue(started.intent.getBooleanExtra("isEditFromIndex", false));
            Photo sent = (Photo) started.intent.getParcelableArrayListExtra("photoList").get(0);
            Photo photo = new Photo();
            photo.setId(sent.getId());
            photo.setNote("新备注" + i);
            // Photo 0 keeps its time and gets only a new note. Photo 1 moves to 2016-03-09, so it
            // leaves this day's grid.
            photo.setTime(i == 0 ? sent.getTime() : day(20160309));
            // Result code 1, carrying the changed photo and its tile index, is handed to the edit
            // screen directly.
            shadowOf(edit).receiveResult(started.intent, 1, new Intent().putExtra("photo", photo).putExtra("index", i));
            // A final copy of i for the lambda.
            int n = i;
            waitFor(() -> photo(pids.get(n)).note.equals("新备注" + n));
        }
        assertEquals("修改图片信息成功", ShadowToast.getTextOfLatestToast());
        assertEquals(1, grid.getChildCount());
        assertEquals(20160307, diary(pids.get(0)).date);
        assertEquals(20160309, diary(pids.get(1)).date);
    }

    @Test
    public void job48_deletePhotosThenDayScreenShowsTheRest() {
        openEdit(2);
        tap(0, 2);
        waitFor(() -> grid.getChildCount() == 1);
        assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
        edit.findViewById(R.id.back).performClick();
        // Back sets result code 1. Handing it to the detail makes the detail reload, so the note
        // becomes that of the remaining second photo.
        assertEquals(1, shadowOf(edit).getResultCode());
        shadowOf(detail).receiveResult(editIntent, 1, shadowOf(edit).getResultIntent());
        waitFor(() -> text(detail, R.id.note).equals("备注1"));
        // Dad edits only his own photo; after he deletes it the day still shows mine.
        post(dad, bid, day(20160307));
        App.getApp().setAuthority(dad.xid, dad.key, DAD, 1, 0);
        // As DAD, the edit screen shows only his own photo: one tile, though the day has two.
        openEdit(1);
        tap(0, 2);
        // Deleting the last tile closes the edit screen.
        waitFor(() -> edit.isFinishing());
        shadowOf(detail).receiveResult(editIntent, 1, shadowOf(edit).getResultIntent());
        ViewPager pages = detail.findViewById(R.id.viewPager);
        // The detail keeps one page, ME's second photo, and the store holds only that photo.
        waitFor(() -> pages.getAdapter().getCount() == 1);
        assertEquals("备注1", text(detail, R.id.note));
        assertEquals("妈妈", text(detail, R.id.username));
        assertEquals(1, backend.store.photos.size());
    }
}
