/*
 * Checks the app's on-device services under Robolectric without opening a screen: DraftService,
 * BabyService, RelationService, UserService's contact lookup, PhoneUtil, DateUtils,
 * HomeViewHolder's age text and DeleteTempFileService. The services are built directly with new,
 * and touch creates files under the FileUtils paths for the file-deleting checks. The nested
 * Contacts provider serves a fixed phone book; here it is registered only in phoneContacts, and
 * InviteTest reuses it by overriding rows. The static helpers at the bottom build Posts, Photos
 * and Relations with fixed ids so each test can refer to them by name.
 */
package com.selbenia.bb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;

import com.selbenia.bb.adapter.HomeViewHolder;
import com.selbenia.bb.model.Photo;
import com.selbenia.bb.model.Post;
import com.selbenia.bb.model.Relation;
import com.selbenia.bb.model.User;
import com.selbenia.bb.service.BabyService;
import com.selbenia.bb.service.DeleteTempFileService;
import com.selbenia.bb.service.DraftService;
import com.selbenia.bb.service.RelationService;
import com.selbenia.bb.service.UserService;
import com.selbenia.bb.utils.DateUtils;
import com.selbenia.bb.utils.FileUtils;
import com.selbenia.bb.utils.PhoneUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

/** Jobs 85–90, 93, 94: what the app keeps and works out on the device, without a screen. */
@RunWith(RobolectricTestRunner.class)
public class LocalStoreTest {

    /** Job 87 and 86: DraftService over the stored "drafts" list, and its file deleter. */
    @Test
    public void draftStore() throws Exception {
        DraftService drafts = new DraftService();
        // Saving d1 a second time replaces it in place: the count stays 2, and d1 is still first
        // but carries the new content.
        drafts.save(draft("d1", "第一天", "p1"));
        drafts.save(draft("d2", "第二天", "p2"));
        drafts.save(draft("d1", "第一天改", "p1"));
        assertEquals(2, drafts.count());
        assertEquals("第一天改", drafts.list().get(0).getContent());

        // A new DraftService (the app restarted) reads the same list back.
        List<File> files = new ArrayList<>();
        for (String end : new String[]{".max", ".min", ".raw"}) {
            // Creates three files for photo p2, one per suffix; deleting draft d2 must remove all
            // of them.
            files.add(touch(FileUtils.DRAFT_PATH + "p2" + end));
        }
        DraftService restarted = new DraftService();
        assertEquals(Arrays.asList("d1", "d2"), ids(restarted.list()));
        restarted.delete("d2");
        // A further new DraftService confirms that the delete reached the stored list and not only
        // this instance.
        assertEquals(1, new DraftService().count());
        // The files are removed on another thread, so this loop polls every 20 ms for up to 5
        // seconds; the assert after it then fails if any file is still there.
        long end = System.currentTimeMillis() + 5000;
        while (files.stream().anyMatch(File::exists) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertFalse(files.stream().anyMatch(File::exists));
    }

    /** Job 88: the baby table; deleting a baby deletes its relations (job 89's table). */
    @Test
    public void babyTable() {
        BabyService babies = new BabyService();
        RelationService relations = new RelationService();
        // The arguments are the id, the name, a 0 or 1 value and a yyyyMMdd birthday.
        babies.save("b1", "小明", 0, "20200101");
        babies.save("b2", "小红", 1, "20210202");
        relations.save(relation("r1", "b1", "妈妈"));
        relations.save(relation("r2", "b2", "爸爸"));
        assertEquals("小明", babies.get("b1").getUsername());
        // The read above is cached; update must drop it.
        babies.update("b1", "明明", 1, "20200102");
        assertEquals("20200102", babies.get("b1").getBirthday());
        assertEquals(2, babies.list().size());

        // Deleting b1 also removes r1, whose bid is b1, while r2 under b2 is kept.
        babies.delete("b1");
        assertNull(babies.get("b1"));
        assertTrue(relations.listByBid("b1").isEmpty());
        assertEquals(1, relations.listByBid("b2").size());
    }

    /** Job 89: the relation table; update renames a relation. */
    @Test
    public void relationTable() {
        RelationService relations = new RelationService();
        Relation relation = relation("r1", "b1", "妈妈");
        relations.save(relation);
        // update changes the name but keeps the role 妈妈 given at save.
        relations.update("r1", "王芳", 1, "19800101");
        Relation read = relations.get("r1");
        assertEquals("王芳", read.getUsername());
        assertEquals("妈妈", read.getRole());

        relations.delete("r1");
        // After delete, get still returns an object, with a null id, rather than null.
        assertNull(relations.get("r1").getId());
    }

    /** Job 90: phone contacts from the contacts provider. */
    @Test
    public void phoneContacts() {
        Context context = RuntimeEnvironment.getApplication();
        UserService service = new UserService();
        // No contacts provider: the queries give no cursor.
        assertNull(service.listLocalContact(context, "13800000000"));
        assertNull(service.getLocalContact(context, "13900139000"));
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        // 13800000000 is passed as the user's own number; it matches the last Contacts row, which
        // the list leaves out.
        List<User> users = service.listLocalContact(context, "13800000000");
        // Blank, short, +86 and own numbers are left out; "#" before letters; same letter: name descending.
        assertEquals(Arrays.asList("18800188000", "15000150000", "13700137000", "13900139000", "13800138000"), ids(users));
        List<String> letters = new ArrayList<>();
        for (User user : users) {
            letters.add(user.getCharacter());
        }
        assertEquals(Arrays.asList("#", "A", "L", "L", "Z"), letters);
        // Only the 李四 row carries this exact number, and query matches args[0] exactly.
        assertEquals("李四", service.getLocalContact(context, "13900139000").getUsername());
    }

    /** Job 93: PhoneUtil.convert. */
    @Test
    public void phoneNumberRule() {
        // Surrounding spaces and a +86 prefix are removed from a valid number; an 11-digit number
        // starting with 100, a number with dashes and a 10-digit number all give null.
        assertEquals("13812345678", PhoneUtil.convert(" +8613812345678 "));
        assertNull(PhoneUtil.convert("10012345678"));
        assertNull(PhoneUtil.convert("138-1234-5678"));
        assertNull(PhoneUtil.convert("1381234567"));
    }

    /** Job 94: DateUtils.toString and a baby's age (HomeViewHolder.handleBirthday). */
    @Test
    public void ageAndTimeText() throws Exception {
        long now = System.currentTimeMillis();
        // Thirty seconds, five minutes, two hours and two days ago give those counts with 秒, 分钟,
        // 小时 and 天, while a date in 2020 is printed as yyyy-MM-dd.
        assertEquals("30 秒前", DateUtils.toString(now - 30 * 1000L));
        assertEquals("5 分钟前", DateUtils.toString(now - 5 * 60 * 1000L));
        assertEquals("2 小时前", DateUtils.toString(now - 2 * 3600 * 1000L));
        assertEquals("2 天前", DateUtils.toString(now - 2 * 24 * 3600 * 1000L));
        assertEquals("2020-05-06", DateUtils.toString(new SimpleDateFormat("yyyy-MM-dd").parse("2020-05-06").getTime()));

        // A plain View is enough for the holder, because handleBirthday is called directly through
        // age.
        HomeViewHolder holder = new HomeViewHolder(new View(RuntimeEnvironment.getApplication()));
        Calendar birthday = Calendar.getInstance();
        // A birthday one year and two months back gives 1岁2个月, and one ten days back gives 10天.
        birthday.add(Calendar.YEAR, -1);
        birthday.add(Calendar.MONTH, -2);
        assertEquals("1岁2个月", age(holder, birthday));
        birthday = Calendar.getInstance();
        birthday.add(Calendar.DAY_OF_MONTH, -10);
        assertEquals("10天", age(holder, birthday));
    }

    /** Job 85: only the PhotoActivity working copies under TEMP_PATH are deleted. */
    @Test
    public void tempFileDeleter() throws Exception {
        // Photo 1 lies under TEMP_PATH and photo 2 under MAX_PATH; the service is a Thread, so
        // join waits for its run to end before the checks.
        File temp = touch(FileUtils.TEMP_PATH + "1");
        File album = touch(FileUtils.MAX_PATH + "2");
        Thread deleter = new DeleteTempFileService(Arrays.asList(photo("1", temp.getPath()), photo("2", album.getPath())));
        deleter.start();
        deleter.join();
        assertFalse(temp.exists());
        assertTrue(album.exists());
    }

    /** The phones of the device's address book: name, number. */
    public static class Contacts extends ContentProvider {
        /**
         * Rows are name then number; the null number, the five-digit one, the +86 one and
         * 13800000000, which phoneContacts passes as the user's own, are the cases the list must
         * drop.
         */
        private static final String[][] ROWS = {
                {"张三", "138 0013 8000"}, {"李四", "13900139000"}, {"李娜", "13700137000"},
                {"Anna", "15000150000"}, {"8号", "18800188000"}, {"空号", null}, {"短号", "12345"},
                {"国际", "+8613600136000"}, {"我", "13800000000"}};

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The values go into the caller's projection in order: name, number, 0, then the row
            // index; MatrixCursor rejects a row whose length differs from the column count, so the
            // projection must have four columns.
            MatrixCursor cursor = new MatrixCursor(projection);
            String[][] rows = rows();
            for (int i = 0; i < rows.length; i++) {
                // With no selection arguments every row is returned; otherwise only rows whose
                // number equals args[0] exactly, so the row with a null number never matches.
                if (args == null || args[0].equals(rows[i][1])) {
                    cursor.addRow(new Object[]{rows[i][0], rows[i][1], 0, i});
                }
            }
            return cursor;
        }

        /**
         * InviteTest.Contacts overrides this to serve its own rows through the same query.
         */
        protected String[][] rows() {
            return ROWS;
        }

        @Override
        public boolean onCreate() {
            // Returning true reports the provider as loaded; the write methods below change
            // nothing and report no Uri or zero rows.
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private static String age(HomeViewHolder holder, Calendar birthday) {
        String text = new SimpleDateFormat("yyyyMMdd").format(birthday.getTime());
        // handleBirthday is private, so it is called by reflection with the birthday formatted as
        // a yyyyMMdd string.
        return ReflectionHelpers.callInstanceMethod(holder, "handleBirthday", ClassParameter.from(String.class, text));
    }

    private static Post draft(String id, String content, String photoId) {
        Post post = new Post();
        post.setId(id);
        post.setContent(content);
        // The photo list is a mutable ArrayList, and its one photo path is DRAFT_PATH plus photoId
        // plus .max, matching a file name draftStore creates.
        post.setPhotos(new ArrayList<>(Collections.singletonList(photo(photoId, FileUtils.DRAFT_PATH + photoId + ".max"))));
        return post;
    }

    private static Photo photo(String id, String path) {
        Photo photo = new Photo();
        photo.setId(id);
        photo.setPath(path);
        return photo;
    }

    private static Relation relation(String id, String bid, String role) {
        Relation relation = new Relation();
        relation.setId(id);
        // Values built from the id keep relations distinct: id r1 gives uid 139r1 and name 亲友r1,
        // and follow is always 1.
        relation.setUid("139" + id);
        relation.setUsername("亲友" + id);
        relation.setBid(bid);
        relation.setRole(role);
        relation.setFollow(1);
        return relation;
    }

    private static File touch(String path) throws Exception {
        File file = new File(path);
        file.getParentFile().mkdirs();
        // createNewFile returns false when the file already exists, so an existing regular file is
        // also accepted and a rerun still passes.
        assertTrue(file.createNewFile() || file.isFile());
        return file;
    }

    private static List<String> ids(List<?> items) {
        List<String> ids = new ArrayList<>();
        for (Object item : items) {
            // Only Post and User items are expected; any other type fails the cast.
            ids.add(item instanceof Post ? ((Post) item).getId() : ((User) item).getId());
        }
        return ids;
    }
}
