/*
 * Robolectric tests drive the post screen: choosing a baby, adding, changing and removing photos,
 * publishing, and drafts kept by DraftService. setUp logs in, records the app's refresh requests,
 * installs PhotoTest's fake device and empties the draft list; tearDown closes the provider and
 * empties the list again. baby() writes a baby and the user's relation to it straight into the
 * backend store. composer() runs the photo editor on picked album photos and builds PostActivity
 * from the intent the editor starts. assertServed polls the store and the image host until uploads
 * have finished.
 */
package com.selbenia.bb;

import static com.selbenia.bb.PhotoTest.PHONE;
import static com.selbenia.bb.PhotoTest.cells;
import static com.selbenia.bb.PhotoTest.choose;
import static com.selbenia.bb.PhotoTest.find;
import static com.selbenia.bb.PhotoTest.image;
import static com.selbenia.bb.PhotoTest.loaded;
import static com.selbenia.bb.PhotoTest.next;
import static com.selbenia.bb.PhotoTest.options;
import static com.selbenia.bb.PhotoTest.picked;
import static com.selbenia.bb.PhotoTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.selbenia.bb.activity.AlbumActivity;
import com.selbenia.bb.activity.DraftActivity;
import com.selbenia.bb.activity.MainActivity;
import com.selbenia.bb.activity.PhotoActivity;
import com.selbenia.bb.activity.PostActivity;
import com.selbenia.bb.model.Baby;
import com.selbenia.bb.model.Photo;
import com.selbenia.bb.model.Post;
import com.selbenia.bb.service.DraftService;
import com.selbenia.bb.service.ServiceFactory;
import com.selbenia.bb.utils.FileUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import backend.Store;

/** Jobs 34-43: posting edited photos to a baby's diary, and drafts. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PostTest extends BackendTestBase {

    private ContentProvider media;
    /**
     * One service instance shared across tests, which is why it is cleared before and after each
     * one.
     */
    private DraftService drafts;
    /** The refresh types asked of MainActivity, which screens built alone reach through App. */
    private final List<Integer> refreshes = new ArrayList<>();

    @Before
    public void setUp() {
        login(PHONE, 1);
        // Screens built on their own reach MainActivity's refresh through App, so this listener
        // records them.
        App.getApp().setOnRefreshListener(refreshes::add);
        media = PhotoTest.device();
        drafts = ServiceFactory.create(DraftService.class);
        drafts.list().clear();                      // the service outlives a test
    }

    @After
    public void tearDown() {
        media.shutdown();
        drafts.list().clear();
    }

    /** Baby name in the backend with PHONE its owner and poster when post is 1; as the app gets it. */
    private Baby baby(String name, int post) {
        // Writes happen under the store's lock, the same lock assertServed uses when reading.
        synchronized (backend.store) {
            Store.Baby baby = new Store.Baby();
            baby.id = backend.store.newId();
            baby.username = name;
            baby.birthday = "20150101";
            backend.store.babies.put(baby.id, baby);
            Store.Relation relation = new Store.Relation();
            relation.id = backend.store.newId();
            relation.bid = baby.id;
            relation.uid = PHONE;
            relation.role = "妈妈";
            // Owner and post rights both follow post; 0 leaves the user unable to post, as
            // publishWithoutTheRightIsRefused checks.
            relation.owner = post;
            relation.post = post;
            relation.follow = 1;
            backend.store.relations.add(relation);
            // Returns the app-side Baby with the same generated id.
            return PhotoTest.baby(baby.id, name);
        }
    }

    /** The post screen as PhotoActivity starts it after editing count album photos. */
    private ActivityController<PostActivity> composer(int count, Baby baby) throws Exception {
        PhotoActivity editor = loaded(Robolectric.buildActivity(PhotoActivity.class, new Intent()
                .putParcelableArrayListExtra("photoList", picked(count)).putExtra("baby", baby)).setup().get());
        editor.findViewById(R.id.confirm).performClick();
        // PostActivity is built from the intent the editor started, carrying the edited photos.
        return Robolectric.buildActivity(PostActivity.class, next(editor)).setup();
    }

    /** The count tiles of the post screen: its photos, then the add tile. */
    private static List<View> tiles(Activity post, int count) {
        // count includes the add tile, so two photos give 3 tiles.
        waitFor(() -> find(post.findViewById(R.id.list), R.id.post_image).size() == count);
        return find(post.findViewById(R.id.list), R.id.post_image);
    }

    private static List<Photo> photos(PostActivity post) {
        // The screen's private list itself, so tests copy it before later steps change it.
        return ReflectionHelpers.getField(post, "photoList");
    }

    /** Saves count edited photos for baby as a draft from the post screen. */
    private void saveDraft(Baby baby, int count) throws Exception {
        PostActivity post = composer(count, baby).get();
        post.findViewById(R.id.cancel).performClick();
        choose("保存为草稿");
        assertEquals(1, drafts.count());
    }

    private static View card(DraftActivity list) {
        RecyclerView cards = list.findViewById(R.id.drafts);
        // Waits until the list has bound at least one card.
        waitFor(() -> cards.getChildCount() > 0);
        return cards.getChildAt(0);
    }

    /** Waits until count photos were posted, uploaded over TCP and are served by the image host. */
    private void assertServed(int count) {
        waitFor(() -> {
            synchronized (backend.store) {
                return backend.store.photos.size() == count;
            }
        });
        // Iterates a copy, and checks each photo's local max file before waiting for the image
        // host to serve it.
        for (Store.Photo photo : new ArrayList<>(backend.store.photos)) {
            assertTrue(new File(FileUtils.MAX_PATH + photo.id).isFile());
            waitFor(() -> image(photo.id) != null);
            // 400 is the width of every picked photo.
            assertEquals(400, image(photo.id).getWidth());
        }
    }

    @Test
    public void job34_chooseBaby() throws Exception {
        baby("小宝", 1);
        baby("二宝", 0);
        baby("三宝", 1);
        // No baby is passed, so one must be chosen on the screen.
        PostActivity post = composer(1, null).get();
        post.findViewById(R.id.change).performClick();
        // 二宝 is left out because its relation has post 0.
        assertEquals(2, options().size());          // only babies the user may post to
        choose("三宝");
        assertEquals("三宝", text(post, R.id.name));
    }

    @Test
    public void job35_addPhotos() throws Exception {
        ActivityController<PostActivity> post = composer(1, baby("小米", 1));
        baby("大米", 1);
        post.get().findViewById(R.id.change).performClick();
        choose("大米");
        // Added after the first pick, so the album now shows p0 and this photo.
        PhotoTest.photo("DCIM/Camera/more.jpg", 400, 400, PhotoTest.DAY);
        // With one photo, tile 1 is the add tile.
        tiles(post.get(), 2).get(1).performClick();
        choose("从相册中选择");
        AlbumActivity album = started(post.get(), AlbumActivity.class);
        for (View cell : cells(album)) {
            cell.performClick();
        }
        album.findViewById(R.id.confirm).performClick();
        PhotoActivity editor = loaded(started(album, PhotoActivity.class));
        editor.findViewById(R.id.confirm).performClick();
        // The editor's intent goes to the existing post screen as a new intent, not to a new
        // screen.
        post.newIntent(next(editor));
        assertTrue(album.isFinishing() && editor.isFinishing());
        // One photo plus two from the album gives 3 photos and the add tile.
        tiles(post.get(), 4);
        assertEquals("大米", text(post.get(), R.id.name));        // the chosen baby stays
    }

    /** Job 35: closing the post screen ends its thumbnail workers. */
    @Test
    public void job35_closedPostScreenEndsItsWorkers() throws Exception {
        // A baseline, so workers of other tests don't count.
        long before = PhotoTest.workers();
        ActivityController<PostActivity> post = composer(1, null);
        tiles(post.get(), 2);
        post.pause().stop().destroy();
        waitFor(() -> PhotoTest.workers() == before);
    }

    @Test
    public void job36_changePhoto() throws Exception {
        ActivityController<PostActivity> post = composer(2, null);
        List<Photo> before = new ArrayList<>(photos(post.get()));
        tiles(post.get(), 3).get(0).performClick();
        choose("修改");
        PhotoActivity editor = loaded(started(post.get(), PhotoActivity.class));
        // Clipping is hidden when a photo on the post screen is edited again.
        assertEquals(View.INVISIBLE, editor.findViewById(R.id.clip).getVisibility());
        editor.findViewById(R.id.remark).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.remark_text)).setText("改过");
        dialog.findViewById(R.id.remark_confirm).performClick();
        editor.findViewById(R.id.confirm).performClick();
        post.newIntent(next(editor));
        List<Photo> after = photos(post.get());
        assertEquals(2, after.size());
        // The untouched photo moves to the front.
        assertEquals(before.get(1).getId(), after.get(0).getId());
        assertEquals("改过", after.get(1).getNote());               // the changed photo comes last
        assertTrue(new File(after.get(1).getPath()).isFile());
    }

    @Test
    public void job36_changeLeftWithoutSavingKeepsEveryPhoto() throws Exception {
        ActivityController<PostActivity> post = composer(2, null);
        tiles(post.get(), 3).get(0).performClick();
        choose("修改");
        // The editor is cancelled without saving.
        loaded(started(post.get(), PhotoActivity.class)).findViewById(R.id.cancel).performClick();
        tiles(post.get(), 3).get(2).performClick();
        choose("从相册中选择");
        // A new intent with one photo, as the album's editor would send it.
        post.newIntent(new Intent().putParcelableArrayListExtra("photoList", picked(1)));   // as the album's editor sends it
        // Two kept plus one added gives 3.
        assertEquals(3, photos(post.get()).size());
    }

    @Test
    public void job37_removePhotos() throws Exception {
        ActivityController<PostActivity> post = composer(2, null);
        Photo first = photos(post.get()).get(0);
        tiles(post.get(), 3).get(0).performClick();
        choose("删除");
        // One photo and the add tile remain; deleting the first photo also removes its file.
        tiles(post.get(), 2).get(0).performClick();
        waitFor(() -> !new File(first.getPath()).exists());
        choose("删除");
        // Removing the last photo closes the post screen.
        assertTrue(post.get().isFinishing());
    }

    @Test
    public void job38_publish() throws Exception {
        PostActivity post = composer(2, baby("小宝", 1)).get();
        post.findViewById(R.id.post).performClick();
        waitFor(post::isFinishing);
        // Publishing asks for refresh type 1.
        assertEquals(Arrays.asList(1), refreshes);                  // the Index tab reloads
        assertServed(2);
    }

    @Test
    public void publishWithoutTheRightIsRefused() throws Exception {
        PostActivity post = composer(1, baby("二宝", 0)).get();
        post.findViewById(R.id.post).performClick();
        waitFor(() -> "您没有权限发布宝宝的照片".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(post.isFinishing());
    }

    @Test
    public void job39_cancelWithoutSaving() throws Exception {
        PostActivity post = composer(2, null).get();
        List<Photo> photos = new ArrayList<>(photos(post));
        post.findViewById(R.id.cancel).performClick();
        choose("不保存");
        // Result code 1, no draft, and every photo file is removed.
        assertEquals(1, shadowOf(post).getResultCode());
        assertEquals(0, drafts.count());
        for (Photo photo : photos) {
            waitFor(() -> !new File(photo.getPath()).exists());
        }
    }

    @Test
    public void job39_saveAsDraft() throws Exception {
        Baby baby = baby("小宝", 1);
        saveDraft(baby, 2);
        Post draft = drafts.list().get(0);
        // The draft keeps the chosen baby's id and both photos, whose files stay on disk.
        assertEquals(baby.getId(), draft.getBid());
        assertEquals(2, draft.getPhotos().size());
        assertTrue(new File(draft.getPhotos().get(1).getPath()).isFile());
    }

    @Test
    public void job40_listDrafts() throws Exception {
        saveDraft(baby("小宝", 1), 2);
        ActivityController<MainActivity> main = openTab("home");
        View home = main.get().getSupportFragmentManager().findFragmentByTag("home").getView();
        // Home shows the number of drafts.
        assertEquals("1", text(main.get(), R.id.draftNumber));
        home.findViewById(R.id.draft).performClick();
        DraftActivity list = started(main.get(), DraftActivity.class);
        View card = card(list);
        assertEquals("小宝", ((TextView) card.findViewById(R.id.name)).getText().toString());
        // The card shows both photos, as pages and as gallery items.
        assertEquals(2, ((ViewPager) card.findViewById(R.id.viewPager)).getAdapter().getCount());
        assertEquals(2, ((ViewGroup) card.findViewById(R.id.id_gallery)).getChildCount());
        card.findViewById(R.id.delete).performClick();
        choose("确定");
        list.findViewById(R.id.back).performClick();
        // Pausing and resuming reloads Home's draft count.
        main.pause().resume();
        assertEquals("0", text(main.get(), R.id.draftNumber));     // Home's count follows
    }

    @Test
    public void job41_deleteDraft() throws Exception {
        saveDraft(baby("小宝", 1), 1);
        Photo photo = drafts.list().get(0).getPhotos().get(0);
        card(Robolectric.buildActivity(DraftActivity.class).setup().get()).findViewById(R.id.delete).performClick();
        choose("确定");
        assertEquals(0, drafts.count());
        // Deleting a draft also deletes its photo files.
        waitFor(() -> !new File(photo.getPath()).exists());
    }

    @Test
    public void job42_editDraft() throws Exception {
        saveDraft(baby("小宝", 1), 2);
        String id = drafts.list().get(0).getId();
        DraftActivity list = Robolectric.buildActivity(DraftActivity.class).setup().get();
        card(list).findViewById(R.id.edit).performClick();
        PostActivity post = started(list, PostActivity.class);
        assertEquals("小宝", text(post, R.id.name));
        tiles(post, 3);
        post.findViewById(R.id.cancel).performClick();
        choose("保存为草稿");
        assertEquals(1, drafts.count());
        // Saving an edited draft again keeps its id rather than adding a second draft.
        assertEquals(id, drafts.list().get(0).getId());
    }

    @Test
    public void job43_sendDraft() throws Exception {
        saveDraft(baby("小宝", 1), 2);
        card(Robolectric.buildActivity(DraftActivity.class).setup().get()).findViewById(R.id.send).performClick();
        // Sending from the card posts the photos, removes the draft and uploads both photos.
        waitFor(() -> "发布成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, drafts.count());
        assertServed(2);
    }
}
