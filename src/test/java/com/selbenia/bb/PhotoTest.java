/*
 * Robolectric tests drive the album, camera, photo editor and avatar clip screens against the
 * backend set up by BackendTestBase. Before each test, setUp logs in and installs a fake device:
 * an OpenGL ES configuration, the camera feature and an in-memory MediaStore provider. After each
 * test, closeMedia shuts that provider down. Helpers write real JPEG files under external storage
 * and register rows in the provider, so the album reads them through the content resolver. Other
 * helpers walk view trees by id, wait for background loading, read the next started intent and
 * fetch images from the image host. PostTest reuses many of these static helpers.
 */
package com.selbenia.bb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.selbenia.bb.activity.AlbumActivity;
import com.selbenia.bb.activity.BabyBirthdayActivity;
import com.selbenia.bb.activity.CameraActivity;
import com.selbenia.bb.activity.ClipAvatarActivity;
import com.selbenia.bb.activity.MainActivity;
import com.selbenia.bb.activity.PhotoActivity;
import com.selbenia.bb.activity.PostActivity;
import com.selbenia.bb.adapter.AlbumAdapter;
import com.selbenia.bb.adapter.FilterAdapter;
import com.selbenia.bb.adapter.PostAdapter;
import com.selbenia.bb.model.Baby;
import com.selbenia.bb.model.Photo;
import com.selbenia.bb.utils.FileUtils;
import com.selbenia.bb.utils.ImageUtils;
import com.selbenia.bb.utils.PathUtils;
import com.selbenia.bb.utils.PhotoBitmapFactory;
import com.selbenia.bb.views.ClipAvatarImageView;
import com.selbenia.bb.views.CustomActionSheet;
import com.selbenia.bb.views.HorizontalListView;

import jp.co.cyberagent.android.gpuimage.GPUImageView;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageToneCurveFilter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Jobs 26-33, 79 and 80: album, camera, photo editing and the avatar. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoTest extends BackendTestBase {

    /**
     * The logged-in user's id; job80_clipAvatar also fetches the uploaded avatar from the image
     * host under this id.
     */
    static final String PHONE = "13800000001";
    /**
     * Epoch milliseconds; photo() divides by 1000 because the MediaStore date_modified column
     * holds seconds.
     */
    static final long DAY = 1457352000000L;     // 2016-03-07 12:00 UTC, the same day at +08:00

    /** The device's MediaStore: the image rows a test adds, queried with the caller's selection. */
    public static class Media extends ContentProvider {
        /**
         * Lives only in memory, so closing it in shutdown drops every row and each test starts
         * with an empty album.
         */
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            // A null path makes SQLite create an in-memory database rather than a file.
            db = SQLiteDatabase.create(null);
            // Column names match the MediaStore keys photo() puts, plus width and height, which
            // photo() also stores.
            db.execSQL("create table images (_id integer primary key, _data text, date_modified integer,"
                    + " mime_type text, width integer, height integer)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The uri is ignored, so any image uri the app queries reads this one table;
            // projection, selection, arguments and order pass straight to SQLite.
            return db.query("images", projection, selection, args, null, null, order);
        }

        @Override
        public void shutdown() {
            db.close();
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The uri is ignored and handed back unchanged instead of a uri for the new row.
            db.insert("images", null, values);
            return uri;
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }

        /**
         * Rows are never deleted or updated here; both report zero rows.
         */
        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * The provider device() registered for the current test, closed after it by closeMedia.
     */
    private ContentProvider media;

    @After
    public void closeMedia() {
        media.shutdown();
    }

    @Before
    public void setUp() {
        login(PHONE, 1);
        media = device();
    }

    /** Declares OpenGL ES 2 and a camera on the device and gives it a MediaStore. */
    static ContentProvider device() {
        Context app = App.getApp();
        ConfigurationInfo gl = new ConfigurationInfo();
        gl.reqGlEsVersion = 0x20000;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(gl);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        // Authority "media" is the one in MediaStore.Images.Media.EXTERNAL_CONTENT_URI, so the
        // app's image queries and photo()'s inserts land in Media.
        return Robolectric.setupContentProvider(Media.class, "media");
    }

    /** A JPEG whose left half is color and right half white. */
    static byte[] jpeg(int width, int height, int color) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // Filling white first leaves the right half white once the left half is painted.
        bitmap.eraseColor(Color.WHITE);
        Paint paint = new Paint();
        paint.setColor(color);
        // The colored half spans 0 to width / 2, with integer division: 400 px gives 200 colored
        // columns, and an odd width such as 5 gives 2.
        new Canvas(bitmap).drawRect(0, 0, width / 2, height, paint);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // JPEG at quality 90 is lossy, so tests check colors against thresholds, such as red above
        // 200, rather than exact values.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** A JPEG under external storage, listed in the MediaStore as modified at time (ms). */
    static String photo(String name, int width, int height, long time) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), name);
        // Creates folders such as DCIM/Camera so the write below can succeed.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(jpeg(width, height, 0xff3366cc));
        }
        ContentValues row = new ContentValues();
        row.put(MediaStore.Images.Media.DATA, file.getPath());
        row.put(MediaStore.Images.Media.DATE_MODIFIED, time / 1000);
        row.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        row.put("width", width);
        row.put("height", height);
        // Goes through the content resolver, so the row reaches Media.insert as the app would see
        // it.
        App.getApp().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
        // The absolute path, which tests compare with Photo.getPath().
        return file.getPath();
    }

    /** The views with id under root, in layout order. */
    static List<View> find(View root, int id) {
        List<View> found = new ArrayList<>();
        // Root is checked before its children and children are visited by index, which gives
        // depth-first layout order; no match gives an empty list.
        if (root.getId() == id) {
            found.add(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(find(((ViewGroup) root).getChildAt(i), id));
            }
        }
        return found;
    }

    static Intent next(Activity activity) {
        // A one-slot array lets the lambda keep the intent it polled; getNextStartedActivity
        // removes the intent from the queue, so it cannot be asked for a second time.
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    /** The photo cells of the album's camera tab, once shown. */
    static List<View> cells(AlbumActivity album) {
        // Reads the album's private cameraFragment field, then waits because the album fills its
        // cells in the background.
        View tab = ((Fragment) ReflectionHelpers.getField(album, "cameraFragment")).getView();
        waitFor(() -> !find(tab, R.id.id_index_album_item_image).isEmpty());
        return find(tab, R.id.id_index_album_item_image);
    }

    /** Photos as the album hands them on: 400 px wide, 500, 600, ... high, taken on DAY. */
    static ArrayList<Photo> picked(int count) throws Exception {
        // Photo i is DCIM/Camera/p<i>.jpg with id "i": heights run 500, 600, 700, and tests check
        // these exact sizes.
        ArrayList<Photo> photos = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            Photo photo = new Photo();
            photo.setPath(photo("DCIM/Camera/p" + i + ".jpg", 400, 500 + 100 * i, DAY));
            photo.setTime(DAY);
            // Empty uid and note, as for a photo not yet posted.
            photo.setUid("");
            photo.setNote("");
            photo.setId("" + i);
            photos.add(photo);
        }
        return photos;
    }

    /** Waits until the editor has loaded the current photo. */
    static <T extends Activity> T loaded(T editor) {
        // Looked up once; the wait then polls until the editor hides its progress bar.
        View progress = editor.findViewById(R.id.progressbar);
        waitFor(() -> progress.getVisibility() == View.GONE);
        return editor;
    }

    static PhotoActivity editor(ArrayList<Photo> photos) {
        // setup() runs create, start and resume before the wait for the first photo.
        return loaded(Robolectric.buildActivity(PhotoActivity.class,
                new Intent().putParcelableArrayListExtra("photoList", photos)).setup().get());
    }

    static void click(Activity activity, int id) {
        // Each editor button may reload the photo, so callers wait for loading to end before
        // reading the result.
        activity.findViewById(id).performClick();
        loaded(activity);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The option rows of the sheet showing now. */
    static List<View> options() {
        Dialog[] sheet = new Dialog[1];
        // Waits until the newest dialog is a CustomActionSheet that is showing, then collects its
        // option labels from the window's decor view.
        waitFor(() -> (sheet[0] = ShadowDialog.getLatestDialog()) instanceof CustomActionSheet && sheet[0].isShowing());
        return find(sheet[0].getWindow().getDecorView(), R.id.option);
    }

    /** Taps the option that reads text on the sheet showing now. */
    static void choose(String text) {
        for (View option : options()) {
            // Matches the whole label exactly; the click goes to the label's parent row.
            if (((TextView) option).getText().toString().equals(text)) {
                ((View) option.getParent()).performClick();
                return;
            }
        }
        // No label matched, so the test fails and names the missing option.
        fail("no option " + text);
    }

    /** The image the image host serves at /max/ for id, null for none. */
    static Bitmap image(String id) {
        try {
            // The URL is App.IMAGE_HOST, then /max/, then PathUtils.to(id), then the id itself.
            HttpURLConnection connection = (HttpURLConnection) new URL(App.IMAGE_HOST + "/max/" + PathUtils.to(id) + "/" + id).openConnection();
            // A non-200 answer gives null so callers can keep polling until the upload is served.
            if (connection.getResponseCode() != 200) {
                return null;
            }
            try (InputStream in = connection.getInputStream()) {
                return BitmapFactory.decodeStream(in);
            }
        } catch (Exception e) {
            // Network and I/O errors fail the test instead of reading as "not yet served".
            throw new RuntimeException(e);
        }
    }

    static Baby baby(String id, String name) {
        // Only id and username are filled, which is what these screens read.
        Baby baby = new Baby();
        baby.setId(id);
        baby.setUsername(name);
        return baby;
    }

    @Test
    public void job26_pickPhotosFromAlbum() throws Exception {
        // a and b are taken a day apart (DAY and DAY + 86400000), so the camera tab shows two date
        // headers.
        String a = photo("DCIM/Camera/a.jpg", 400, 400, DAY);
        String b = photo("DCIM/Camera/b.jpg", 400, 600, DAY + 86400000L);
        // Outside DCIM/Camera, so this photo goes to the other tab.
        photo("Pictures/c.jpg", 400, 400, DAY);
        photo("DCIM/Camera/narrow.jpg", 200, 400, DAY);           // narrower than the screen: left out
        AlbumActivity album = Robolectric.buildActivity(AlbumActivity.class,
                new Intent().putExtra("baby", baby("b1", "小宝"))).setup().get();
        List<View> cells = cells(album);
        assertEquals(2, cells.size());
        assertEquals(2, find(((Fragment) ReflectionHelpers.getField(album, "cameraFragment")).getView(), R.id.date).size());
        View otherTab = ((Fragment) ReflectionHelpers.getField(album, "otherFragment")).getView();
        assertEquals(1, find(otherTab, R.id.id_index_album_item_image).size());
        for (View cell : cells) {
            cell.performClick();
        }
        TextView confirm = album.findViewById(R.id.confirm);
        // The confirm label counts the selected cells, here 2.
        assertEquals("确定选取（2）", confirm.getText().toString());
        confirm.performClick();
        Intent next = next(album);
        assertEquals(PhotoActivity.class.getName(), next.getComponent().getClassName());
        List<Photo> photos = next.getParcelableArrayListExtra("photoList");
        // Compared as sets, since the order of photoList is not asserted.
        assertEquals(new HashSet<>(Arrays.asList(a, b)), new HashSet<>(Arrays.asList(photos.get(0).getPath(), photos.get(1).getPath())));
        assertEquals("小宝", ((Baby) next.getParcelableExtra("baby")).getUsername());
    }

    /** The thumbnail workers of album and post screens alive now. */
    static long workers() {
        // getAllStackTraces lists only live threads, so finished workers drop out of the count.
        return Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t instanceof AlbumAdapter.AsyncImage || t instanceof PostAdapter.AsyncImage).count();
    }

    /** Job 26: a day of 75 photos shows each one; closing the album ends its thumbnail workers. */
    @Test
    public void job26_bigDay() throws Exception {
        for (int i = 0; i < 75; i++) {
            photo("DCIM/Camera/d" + i + ".jpg", 400, 400, DAY);
        }
        // A baseline, so workers left by earlier tests don't affect the final check.
        long before = workers();
        ActivityController<AlbumActivity> album = Robolectric.buildActivity(AlbumActivity.class,
                new Intent().putExtra("baby", baby("b1", "小宝"))).setup();
        List<View> cells = cells(album.get());
        assertEquals(75, cells.size());
        // Waits until every cell's placeholder ImageUtils.getNullMin() has been replaced by a
        // loaded thumbnail.
        waitFor(() -> cells.stream().noneMatch(c -> ((BitmapDrawable) ((ImageView) c).getDrawable()).getBitmap() == ImageUtils.getNullMin()));
        // Runs the full shutdown lifecycle; the wait below expects the worker count to fall back
        // to the baseline.
        album.pause().stop().destroy();
        waitFor(() -> workers() == before);
    }

    @Test
    public void job26_albumDaysNewestFirst() throws Exception {
        photo("DCIM/Camera/a.jpg", 400, 400, 1551960000000L);       // 2019-03-07
        photo("DCIM/Camera/b.jpg", 400, 400, 1583582400000L);       // 2020-03-07
        AlbumActivity album = Robolectric.buildActivity(AlbumActivity.class).setup().get();
        // Called only to wait until the tab has loaded.
        cells(album);
        List<View> days = find(((Fragment) ReflectionHelpers.getField(album, "cameraFragment")).getView(), R.id.date);
        assertEquals("2020-03-07", ((TextView) days.get(0)).getText().toString());
        assertEquals("2019-03-07", ((TextView) days.get(1)).getText().toString());
    }

    @Test
    public void job27_takePhotoInCamera() {
        ActivityController<CameraActivity> controller = Robolectric.buildActivity(CameraActivity.class,
                new Intent().putExtra("type", "post")).setup();
        CameraActivity camera = controller.get();
        View shoot = camera.findViewById(R.id.photography);
        // The shutter stays disabled until the camera is ready.
        waitFor(shoot::isEnabled);
        shoot.performClick();
        // The device delivers a landscape shot to the JPEG callback the app gave takePicture.
        Camera device = ReflectionHelpers.getStaticField(CameraActivity.class, "camera");
        Camera.PictureCallback callback = ReflectionHelpers.getField(device, "mJpegCallback");
        assertFalse(shoot.isEnabled());                             // no second shot while this one is taken
        callback.onPictureTaken(jpeg(640, 480, 0xffcc6633), device);
        Intent next = next(camera);
        assertEquals(PhotoActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("isFromCamera", false));
        // The picture travels under a key in PhotoBitmapFactory, not inside the intent.
        Bitmap shot = PhotoBitmapFactory.get(next.getStringExtra("key"));
        // The 640 x 480 capture arrives as a 480 x 480 square, its shorter side.
        assertEquals(480, shot.getWidth());
        assertEquals(480, shot.getHeight());

        // Leaving the screen releases the rear camera, so the avatar camera opens the front one.
        controller.pause();
        CameraActivity avatar = Robolectric.buildActivity(CameraActivity.class,
                new Intent().putExtra("type", "avatar").putExtra("isAvatar", true)).setup().get();
        waitFor(avatar.findViewById(R.id.photography)::isEnabled);
        // Camera id 1 was opened for the avatar screen.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
    }

    @Test
    public void job27_cameraThatFailsSetupIsReleased() {
        Camera device = Camera.open(0);
        Camera.Parameters shared = device.getParameters();          // camera 0's, as every open gets them
        // All parameters are saved as a string so the finally block can restore them; otherwise
        // the emptied preview size list would stay on camera 0 for later tests.
        String all = shared.flatten();
        shadowOf(shared).initSupportedPreviewSizes();               // it lists no preview size
        ReflectionHelpers.setStaticField(CameraActivity.class, "camera", device);   // held by the screen
        try {
            CameraActivity camera = Robolectric.buildActivity(CameraActivity.class,
                    new Intent().putExtra("type", "post")).setup().get();
            // With no preview size the screen gives up and finishes; it must also release the
            // camera it held.
            waitFor(camera::isFinishing);
            assertTrue(shadowOf(device).isReleased());
        } finally {
            shared.unflatten(all);
        }
    }

    @Test
    public void job28_clipMirrorRotate() throws Exception {
        PhotoActivity editor = editor(picked(2));
        // The counter reads current position / photo count.
        assertEquals("1/2", text(editor, R.id.number));
        ImageView target = editor.findViewById(R.id.target);
        click(editor, R.id.reverse);
        Bitmap shown = ((BitmapDrawable) target.getDrawable()).getBitmap();
        assertTrue(Color.red(shown.getPixel(5, 5)) > 200);            // the white half is now left
        // Rotating turns photo 1 from 400 x 500 into 500 x 400.
        click(editor, R.id.rotate);
        click(editor, R.id.next);
        assertEquals("2/2", text(editor, R.id.number));
        click(editor, R.id.next);                                   // wraps around
        assertEquals("1/2", text(editor, R.id.number));
        shown = ((BitmapDrawable) target.getDrawable()).getBitmap();
        assertEquals(500, shown.getWidth());                        // still turned
        // From 1/2, last wraps to 2/2, whose unrotated photo is 400 x 600.
        click(editor, R.id.last);
        shown = ((BitmapDrawable) target.getDrawable()).getBitmap();
        assertEquals(600, shown.getHeight());
        editor.findViewById(R.id.showNineRectangleGrid).performClick();
        // The grid toggle hides the nine-cell grid.
        assertEquals(View.GONE, editor.findViewById(R.id.nineRectangleGrid).getVisibility());
    }

    @Test
    public void job29_filter() throws Exception {
        PhotoActivity editor = editor(picked(2));
        click(editor, R.id.filter);
        HorizontalListView filters = editor.findViewById(R.id.filterListView);
        // Nine filters are offered.
        assertEquals(9, filters.getAdapter().getCount());
        filters.performItemClick(filters.getChildAt(3), 3, 3);    // 甜美: tone curve qinzi_3
        GPUImageView photo = editor.findViewById(R.id.photo);
        assertTrue(photo.getFilter() instanceof GPUImageToneCurveFilter);
        click(editor, R.id.next);
        // The filter is kept per photo: photo 2 has none (0), and going back to photo 1 restores
        // choice 3.
        assertEquals(0, ((FilterAdapter) filters.getAdapter()).getSelection());
        click(editor, R.id.last);
        assertEquals(3, ((FilterAdapter) filters.getAdapter()).getSelection());
        click(editor, R.id.clip);                                   // the preview's crop stays out of the photo
        // 500 is photo 1's original height.
        assertEquals(500, ((BitmapDrawable) ((ImageView) editor.findViewById(R.id.target)).getDrawable()).getBitmap().getHeight());
    }

    @Test
    public void job30_note() throws Exception {
        PhotoActivity editor = editor(picked(2));
        click(editor, R.id.mark);
        assertEquals("添加备注······", text(editor, R.id.remark));
        editor.findViewById(R.id.remark).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText note = dialog.findViewById(R.id.remark_text);
        // Whitespace alone is refused with a toast, and the dialog stays open.
        note.setText("  ");
        dialog.findViewById(R.id.remark_confirm).performClick();
        assertEquals("请输入备注", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        note.setText("第一次笑 ");
        dialog.findViewById(R.id.remark_confirm).performClick();
        assertFalse(dialog.isShowing());
        // With two photos, two steps of next wrap back to photo 1.
        click(editor, R.id.next);
        assertEquals("添加备注······", text(editor, R.id.remark));
        click(editor, R.id.next);
        assertEquals("第一次笑 ", text(editor, R.id.remark));
    }

    @Test
    public void job31_changeDate() throws Exception {
        PhotoActivity editor = editor(picked(1));
        click(editor, R.id.mark);
        editor.findViewById(R.id.change).performClick();
        Intent pick = next(editor);
        // The picker gets the photo's shooting day formatted as yyyy/MM/dd.
        assertEquals("2016/03/07", pick.getStringExtra("birthday"));
        BabyBirthdayActivity picker = Robolectric.buildActivity(BabyBirthdayActivity.class, pick).setup().get();
        ((DatePicker) picker.findViewById(R.id.date)).updateDate(2016, 2, 5);
        picker.findViewById(R.id.confirm).performClick();
        // The screens were built separately, so the picker's result is handed to the editor by
        // hand.
        shadowOf(editor).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        assertEquals("拍摄时间：2016年03月05日", text(editor, R.id.date));
    }

    @Test
    public void job32_finishEditing() throws Exception {
        PhotoActivity editor = editor(picked(2));
        editor.findViewById(R.id.confirm).performClick();
        Intent next = next(editor);
        assertEquals(PostActivity.class.getName(), next.getComponent().getClassName());
        List<Photo> photos = next.getParcelableArrayListExtra("photoList");
        assertEquals(2, photos.size());
        assertNotEquals(photos.get(0).getId(), photos.get(1).getId());
        for (Photo photo : photos) {
            // Each photo is saved under the draft path by its id: .raw is the path handed on, and
            // .max and .min sit beside it.
            assertEquals(FileUtils.DRAFT_PATH + photo.getId() + ".raw", photo.getPath());
            for (String kind : new String[]{".raw", ".max", ".min"}) {
                assertTrue(new File(FileUtils.DRAFT_PATH + photo.getId() + kind).isFile());
            }
        }
    }

    @Test
    public void job33_abandonEditing() throws Exception {
        // File.list() returns null when the folder does not exist yet, so that case counts as
        // empty.
        Set<String> before = new HashSet<>(Arrays.asList(new File(FileUtils.TEMP_PATH).list() == null
                ? new String[0] : new File(FileUtils.TEMP_PATH).list()));
        PhotoActivity editor = editor(picked(2));
        List<String> made = new ArrayList<>(Arrays.asList(new File(FileUtils.TEMP_PATH).list()));
        made.removeAll(before);
        // Opening the editor leaves exactly one new temp entry, which cancelling must delete.
        assertEquals(1, made.size());
        editor.findViewById(R.id.cancel).performClick();
        assertTrue(editor.isFinishing());
        waitFor(() -> !new File(FileUtils.TEMP_PATH, made.get(0)).exists());
    }

    @Test
    public void job79_avatarFromHome() throws Exception {
        photo("DCIM/Camera/a.jpg", 400, 400, DAY);
        photo("DCIM/Camera/b.jpg", 400, 400, DAY);
        MainActivity main = openTab("home").get();
        main.findViewById(R.id.avatar).performClick();
        choose("从相册中选择");
        AlbumActivity album = started(main, AlbumActivity.class);
        // Picking an avatar selects a single photo, so the confirm button is hidden.
        assertEquals(View.GONE, album.findViewById(R.id.confirm).getVisibility());
        cells(album).get(0).performClick();
        Intent first = next(album);
        assertEquals(ClipAvatarActivity.class.getName(), first.getComponent().getClassName());
        // The avatar type 3 is passed on to the clip screen.
        assertEquals(3, first.getIntExtra("avatar_type", 0));
        cells(album).get(1).performClick();                         // back from the clip screen, another photo
        List<Photo> photos = next(album).getParcelableArrayListExtra("photoList");
        // The second pick sends its own photo, not the first one again.
        assertNotEquals(((Photo) first.getParcelableArrayListExtra("photoList").get(0)).getPath(), photos.get(0).getPath());
    }

    /** A touch with one pointer at each x, at y 100. */
    static MotionEvent touch(int action, float... xs) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[xs.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xs.length];
        for (int i = 0; i < xs.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            // Pointer i gets id i and sits at xs[i]; every pointer shares y 100.
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xs[i];
            coords[i].y = 100;
        }
        // Zero times, meta and button state, precision 1 on both axes, and zero device, edge
        // flags, source and flags.
        return MotionEvent.obtain(0, 0, action, xs.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /** Job 80: pinching a wide photo smaller stops while its height still fills the square. */
    @Test
    public void job80_pinchWidePhoto() throws Exception {
        ClipAvatarActivity clip = loaded(Robolectric.buildActivity(ClipAvatarActivity.class, new Intent()
                .putParcelableArrayListExtra("photoList", picked(1)).putExtra("avatar_type", 3)).setup().get());
        clip.findViewById(R.id.rotate).performClick();              // 500 x 400
        ClipAvatarImageView target = clip.findViewById(R.id.target);
        target.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 50));
        // The pointer index 1 is shifted into the action's index bits, which marks a second finger
        // going down.
        target.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 50, 250));
        // The fingers were 200 apart (50 and 250) and are now 180 apart (60 and 240).
        target.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 60, 240));   // 0.9 times as large
        Bitmap square = target.clip();
        // A black bottom-right corner would mean the photo no longer covers the square.
        assertNotEquals(Color.BLACK, square.getPixel(square.getWidth() - 1, square.getHeight() - 1));
    }

    @Test
    public void job80_clipAvatar() throws Exception {
        ClipAvatarActivity clip = loaded(Robolectric.buildActivity(ClipAvatarActivity.class, new Intent()
                .putParcelableArrayListExtra("photoList", picked(1)).putExtra("avatar_type", 3)).setup().get());
        List<Integer> refreshes = new ArrayList<>();
        // Collects each refresh type the app asks for.
        App.getApp().setOnRefreshListener(refreshes::add);
        clip.findViewById(R.id.reverse).performClick();
        clip.findViewById(R.id.rotate).performClick();
        clip.findViewById(R.id.confirm).performClick();
        assertTrue(clip.isFinishing());
        // The avatar sets the "state" preference to 2.
        assertEquals(2, clip.getSharedPreferences("config", Context.MODE_PRIVATE).getInt("state", 0));
        assertEquals(Arrays.asList(2), refreshes);                 // Home shows the new avatar
        waitFor(() -> image(PHONE) != null);                      // sent over TCP, served by the image host
        // The avatar is served 240 px wide.
        assertEquals(240, image(PHONE).getWidth());
    }
}
