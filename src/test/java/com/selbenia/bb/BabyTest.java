/*
 * Drives the baby screens end to end against the backend that BackendTestBase starts. Tests seed
 * babies and relations straight into backend.store, build screens with Robolectric, press their
 * views, and then check both the widgets and the store. Screens hand control on by starting one
 * another. next picks up the intent a screen just started, copies it through a Parcel and runs the
 * new screen, and forResult also returns the child's result to the parent. waitFor keeps idling
 * the main looper because the screens wait on real HTTP replies. ME is the logged-in user in every
 * test, and ME's relations decide what each screen shows.
 */
package com.selbenia.bb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcel;
import android.provider.ContactsContract;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.selbenia.bb.activity.AlbumActivity;
import com.selbenia.bb.activity.BabyBirthdayActivity;
import com.selbenia.bb.activity.BabyDetailActivity;
import com.selbenia.bb.activity.BabyEditActivity;
import com.selbenia.bb.activity.BabyListActivity;
import com.selbenia.bb.activity.BabyRelationAddActivity;
import com.selbenia.bb.activity.BabyRelationCustomActivity;
import com.selbenia.bb.activity.BabyRelationDetailActivity;
import com.selbenia.bb.activity.BabyRelationEditActivity;
import com.selbenia.bb.activity.InitializationActivity;
import com.selbenia.bb.activity.LoginActivity;
import com.selbenia.bb.activity.MainActivity;
import com.selbenia.bb.model.Baby;
import com.selbenia.bb.model.Relation;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.function.Consumer;

import backend.Backend;
import backend.Store;

/** Jobs 9 and 49–56: first run, babies (BabyList, BabyDetail, BabyEdit and its pickers). */
public class BabyTest extends BackendTestBase {

    /** The phone LocalStoreTest.Contacts leaves out as the device owner's. */
    static final String ME = "13800000000";
    /**
     * Two more phones used as other relations; job9 expects the contacts chosen at rows 2 and 3 to
     * become these two relations.
     */
    static final String GRANDMA = "13700137000";
    static final String UNCLE = "13900139000";

    /** A baby born 2015-03-05 with the relations uid, role, ... (the first is the owner); its id. */
    static String baby(Backend backend, String name, String... relations) {
        // The whole insertion runs under the store's monitor, so any code that synchronizes on the
        // same store sees the baby together with all its relations, or none of them.
        synchronized (backend.store) {
            Store.Baby baby = new Store.Baby();
            baby.id = backend.store.newId();
            baby.username = name;
            // A fixed birthday in yyyyMMdd form; job50 expects it shown as 2015年3月5日 and job52
            // expects 2015/03/05 in the edit field.
            baby.birthday = "20150305";
            backend.store.babies.put(baby.id, baby);
            // Relations come as uid, role pairs, so an odd count makes relations[i + 1] go out of
            // range. For example, baby(b, "大宝", UNCLE, "爸爸", ME, "姑姑") makes UNCLE the owner at i
            // = 0 and ME a plain relation at i = 2.
            for (int i = 0; i < relations.length; i += 2) {
                Store.Relation r = new Store.Relation();
                r.id = backend.store.newId();
                r.bid = baby.id;
                r.uid = relations[i];
                r.role = relations[i + 1];
                // Only the first pair owns the baby. Every relation starts with post and follow at
                // 1, which job54 relies on when its first pass turns follow off.
                r.owner = i == 0 ? 1 : 0;
                r.post = 1;
                r.follow = 1;
                backend.store.relations.add(r);
            }
            return baby.id;
        }
    }

    static <T extends Activity> T next(Activity from, Class<T> type) {
        // getNextStartedActivity removes the intent from the shadow's queue, so each started
        // screen can be taken only once. If nothing was started, the null intent fails on
        // getComponent.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // Through a Parcel, as a device hands it on: the new screen gets copies of the extras.
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        // setup runs create, start and resume, so the returned screen is already showing.
        return Robolectric.buildActivity(type, Intent.CREATOR.createFromParcel(parcel)).setup().get();
    }

    /** Opens what from started for a result, lets act work there and hands the result back. */
    static <T extends Activity> void forResult(Activity from, Class<T> type, Consumer<T> act) {
        // The intent is peeked, not taken, before next consumes it. receiveResult must get the
        // intent the parent really started, while the child runs on its parcelled copy.
        Intent intent = shadowOf(from).peekNextStartedActivity();
        T child = next(from, type);
        act.accept(child);
        // The result code and intent are read only once the child is finishing, after act's clicks
        // and any replies they wait on have been handled.
        waitFor(child::isFinishing);
        shadowOf(from).receiveResult(intent, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    /** Taps row position of a list or grid as a finger does. */
    static void tap(AdapterView<?> list, int position) {
        // Builds a fresh, unattached row view for the click and passes position as the row id as
        // well. Listeners that read either the position or the id get the same number.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    static void assertToast(String text) {
        // Fails after waitFor's 10 s if the latest toast never shows text. An earlier toast with
        // the same text, if it is still the latest, passes at once.
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    static void clickSheetOption(int position) {
        // Option rows are the children of option_layout in the latest dialog, in order, so
        // position 0 is the first row. Clicking with no dialog shown fails on a null dialog.
        ViewGroup options = ShadowDialog.getLatestDialog().findViewById(R.id.option_layout);
        options.getChildAt(position).performClick();
    }

    /** BabyDetail of bid as BabyList opens it for me, with my relation's role and flags. */
    BabyDetailActivity detail(String bid) {
        // ME must already have a relation to bid; otherwise r is null and the next lines fail.
        Store.Relation r = backend.store.relation(ME, bid);
        // Only the id is set on the Baby. The screen loads the name, birthday and counts itself,
        // which is why the tests wait for those fields.
        Baby baby = new Baby();
        baby.setId(bid);
        Relation self = new Relation();
        self.setRole(r.role);
        Intent intent = new Intent(App.getApp(), BabyDetailActivity.class).putExtra("baby", baby)
                .putExtra("isOwner", r.owner == 1).putExtra("isFollow", r.follow == 1).putExtra("self", self);
        return Robolectric.buildActivity(BabyDetailActivity.class, intent).setup().get();
    }

    /** Job 9 with 51 and 60: a new user is led to a first baby and two relations, then to MainActivity. */
    @Test
    public void job9_firstRunMakesBabyAndRelations() {
        // Registers the test contacts provider, from which BabyRelationAdd later lists five rows.
        Robolectric.setupContentProvider(LocalStoreTest.Contacts.class, ContactsContract.AUTHORITY);
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        loginOnScreen(login, ME);
        InitializationActivity init = next(login, InitializationActivity.class);
        init.findViewById(R.id.start).performClick();
        BabyEditActivity edit = next(init, BabyEditActivity.class);
        ((EditText) edit.findViewById(R.id.name)).setText("小宝");
        edit.findViewById(R.id.gender_female).performClick();
        // Row 1 of the relation grid; the store is later expected to hold 爸爸 as ME's role.
        tap(edit.findViewById(R.id.relation), 1);
        edit.findViewById(R.id.birthday).performClick();
        forResult(edit, BabyBirthdayActivity.class, picker -> {
            ((DatePicker) picker.findViewById(R.id.date)).updateDate(2015, 2, 5);
            picker.findViewById(R.id.confirm).performClick();
        });
        edit.findViewById(R.id.next).performClick();
        BabyRelationAddActivity add = next(edit, BabyRelationAddActivity.class);
        ListView contacts = add.findViewById(R.id.contacts);
        // Contacts load asynchronously. Rows 2 and 3 are then chosen, and the checks below expect
        // GRANDMA and UNCLE to be related.
        waitFor(() -> contacts.getCount() == 5);
        tap(contacts, 2);
        tap(contacts, 3);
        add.findViewById(R.id.confirm).performClick();
        BabyRelationEditActivity relations = next(add, BabyRelationEditActivity.class);
        // Sets the two new relations' roles and post flags. The checks below expect GRANDMA with
        // 奶奶 and post 1, and UNCLE with 外公 and post 0.
        RelationTest.setRole(relations, 0, 2, false);
        RelationTest.setRole(relations, 1, 5, true);
        relations.findViewById(R.id.confirm).performClick();
        waitFor(() -> relations.isFinishing());
        // The finished relation screen's next started screen is MainActivity, which ends the first
        // run.
        assertEquals(MainActivity.class.getName(), shadowOf(relations).getNextStartedActivity().getComponent().getClassName());

        // Each test gets a new Backend, so the store holds only the baby made above.
        Store.Baby baby = backend.store.babies.values().iterator().next();
        // sex 1 follows the gender_female click; job51 makes no such click and expects 0.
        assertEquals("小宝 1 20150305", baby.username + " " + baby.sex + " " + baby.birthday);
        assertEquals("爸爸 1", backend.store.relation(ME, baby.id).role + " " + backend.store.relation(ME, baby.id).owner);
        assertEquals("奶奶 1", backend.store.relation(GRANDMA, baby.id).role + " " + backend.store.relation(GRANDMA, baby.id).post);
        assertEquals("外公 0", backend.store.relation(UNCLE, baby.id).role + " " + backend.store.relation(UNCLE, baby.id).post);
        // The next login leaves state 0: straight to MainActivity.
        App.getApp().logout();
        LoginActivity again = Robolectric.setupActivity(LoginActivity.class);
        loginOnScreen(again, ME);
        assertEquals(MainActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    /** Job 49: my babies, owned first, with my role; a row opens its detail with my relation. */
    @Test
    public void job49_listMyBabies() {
        login(ME, 1);
        // ME is 姑姑 of 大宝, which UNCLE owns, and is owner and 妈妈 of 小宝. Owned babies come first, so
        // 小宝 is row 0 and 大宝 is row 1.
        baby(backend, "大宝", UNCLE, "爸爸", ME, "姑姑");
        String bid = baby(backend, "小宝", ME, "妈妈");
        BabyListActivity list = Robolectric.setupActivity(BabyListActivity.class);
        ListView babies = list.findViewById(R.id.babies);
        waitFor(() -> babies.getCount() == 2);
        // A fresh row view for position 1 shows ME's own role in 大宝, not the owner's role.
        TextView row = babies.getAdapter().getView(1, null, babies).findViewById(R.id.role);
        assertEquals("姑姑", row.getText().toString());
        tap(babies, 0);
        // The intent carries the same extras that detail() builds by hand.
        Intent intent = shadowOf(list).getNextStartedActivity();
        assertEquals(bid, ((Baby) intent.getParcelableExtra("baby")).getId());
        assertEquals("妈妈", ((Relation) intent.getParcelableExtra("self")).getRole());
        assertEquals(true, intent.getBooleanExtra("isOwner", false));
    }

    /** Job 50: the owner sees name, birthday, age, photo and relation counts. */
    @Test
    public void job50_viewBaby() {
        login(ME, 1);
        // There are two relations, ME and UNCLE, so the count should read 2. Waiting on it also
        // means the baby's data has arrived.
        BabyDetailActivity detail = detail(baby(backend, "小宝", ME, "妈妈", UNCLE, "舅舅"));
        TextView relations = detail.findViewById(R.id.relation_number);
        waitFor(() -> "2".equals(relations.getText().toString()));
        assertEquals("小宝", ((TextView) detail.findViewById(R.id.name)).getText().toString());
        assertEquals("2015年3月5日", ((TextView) detail.findViewById(R.id.birthday)).getText().toString());
        // No photos were put in the store, so the count is 0.
        assertEquals("0", ((TextView) detail.findViewById(R.id.photo_number)).getText().toString());
    }

    /** Job 51: BabyList "add", then skip the relations: the baby alone is saved. */
    @Test
    public void job51_createBabySkippingRelations() {
        // BabyRelationAdd reads contacts, so the provider is needed even though this test skips
        // that screen.
        Robolectric.setupContentProvider(LocalStoreTest.Contacts.class, ContactsContract.AUTHORITY);
        login(ME, 1);
        BabyListActivity list = Robolectric.setupActivity(BabyListActivity.class);
        list.findViewById(R.id.add).performClick();
        BabyEditActivity edit = next(list, BabyEditActivity.class);
        // Opened from the list, the edit screen shows the title for a new baby.
        assertEquals("设置宝宝", ((TextView) edit.findViewById(R.id.title)).getText().toString());
        ((EditText) edit.findViewById(R.id.name)).setText("二宝");
        ((EditText) edit.findViewById(R.id.birthday)).setText("2016/01/02");
        edit.findViewById(R.id.next).performClick();
        BabyRelationAddActivity add = next(edit, BabyRelationAddActivity.class);
        // Skipping saves the baby with ME as its only relation and goes back to BabyListActivity.
        add.findViewById(R.id.skip).performClick();
        waitFor(add::isFinishing);
        assertEquals(BabyListActivity.class.getName(), shadowOf(add).getNextStartedActivity().getComponent().getClassName());
        Store.Baby baby = backend.store.babies.values().iterator().next();
        // No gender was tapped, so sex stays 0. The typed 2016/01/02 is stored as 20160102, and ME
        // gets 妈妈 without a relation tap.
        assertEquals("二宝 0 20160102 妈妈", baby.username + " " + baby.sex + " " + baby.birthday + " "
                + backend.store.relation(ME, baby.id).role);
    }

    /** Job 52: the owner edits name, sex, birthday and his role from the detail's settings. */
    @Test
    public void job52_editBaby() {
        login(ME, 1);
        String bid = baby(backend, "小宝", ME, "妈妈");
        BabyDetailActivity detail = detail(bid);
        // Settings is pressed only after the name is shown, that is, after the detail's data has
        // loaded.
        waitFor(() -> "小宝".equals(((TextView) detail.findViewById(R.id.name)).getText().toString()));
        detail.findViewById(R.id.setting).performClick();
        forResult(detail, BabyEditActivity.class, edit -> {
            assertEquals("2015/03/05", ((EditText) edit.findViewById(R.id.birthday)).getText().toString());
            assertEquals(11, ((AdapterView<?>) edit.findViewById(R.id.relation)).getCount());   // 妈妈 once, then "+"
            ((EditText) edit.findViewById(R.id.name)).setText("大宝");
            ((EditText) edit.findViewById(R.id.birthday)).setText("2014/12/31");
            edit.findViewById(R.id.gender_female).performClick();
            // Position 4 of the grid; the store check below expects ME's role to become 外婆.
            tap(edit.findViewById(R.id.relation), 4);
            edit.findViewById(R.id.next).performClick();
        });
        // The detail refreshes from the returned result, so the name and birthday change to the
        // edited values.
        waitFor(() -> "大宝".equals(((TextView) detail.findViewById(R.id.name)).getText().toString()));
        assertEquals("2014年12月31日", ((TextView) detail.findViewById(R.id.birthday)).getText().toString());
        assertEquals("1 外婆", backend.store.babies.get(bid).sex + " " + backend.store.relation(ME, bid).role);
    }

    /** Job 53: the owner deletes a baby; the other baby stays. */
    @Test
    public void job53_deleteBaby() {
        login(ME, 1);
        String other = baby(backend, "大宝", ME, "妈妈");
        String bid = baby(backend, "小宝", ME, "妈妈", UNCLE, "舅舅");
        BabyDetailActivity detail = detail(bid);
        detail.findViewById(R.id.delete).performClick();
        waitFor(detail::isFinishing);
        // The detail finishes with result code 1, and the store has dropped the baby together with
        // UNCLE's relation.
        assertEquals(1, shadowOf(detail).getResultCode());
        assertNull(backend.store.babies.get(bid));
        assertNull(backend.store.relation(UNCLE, bid));
        // Only other is left, so it is the first and only key.
        assertEquals(other, backend.store.babies.keySet().iterator().next());
    }

    /** Job 54: a relation who is not the owner sees his role and unfollows, then follows again. */
    @Test
    public void job54_followAndUnfollow() {
        login(ME, 1);
        String bid = baby(backend, "小宝", UNCLE, "爸爸", ME, "姑姑");
        // Each pass opens a fresh detail whose isFollow comes from the store. Pass 0 starts at 1
        // from baby() and turns follow off; pass 1 starts at 0 and turns it on, so setChecked
        // changes the switch every time.
        for (int follow = 0; follow <= 1; follow++) {
            BabyDetailActivity detail = detail(bid);
            assertEquals("姑姑", ((TextView) detail.findViewById(R.id.role)).getText().toString());
            ((Switch) detail.findViewById(R.id.follow)).setChecked(follow == 1);
            // The screen finishes after the toggle, and by then the store holds the new follow
            // value.
            waitFor(detail::isFinishing);
            assertEquals(follow, backend.store.relation(ME, bid).follow);
        }
    }

    /** Job 55: the owner taps the avatar and picks from the album, for this baby. */
    @Test
    public void job55_changeBabyAvatar() {
        login(ME, 1);
        String bid = baby(backend, "小宝", ME, "妈妈");
        BabyDetailActivity detail = detail(bid);
        detail.findViewById(R.id.avatar).performClick();
        // Option 0 of the sheet opened by the avatar leads to the album.
        clickSheetOption(0);
        Intent intent = shadowOf(detail).getNextStartedActivity();
        assertEquals(AlbumActivity.class.getName(), intent.getComponent().getClassName());
        // getIntExtra's default is 0, so reading 2 shows that avatar_type was put.
        assertEquals("avatar 2 " + bid, intent.getStringExtra("type") + " "
                + intent.getIntExtra("avatar_type", 0) + " " + intent.getStringExtra("bid"));
    }

    /** Job 56: "+" names a custom relation; blank is refused; it goes on as my role. */
    @Test
    public void job56_customRelation() {
        login(ME, 1);
        // Opened with no extras, as for a new baby. Position 10 is the cell that opens
        // BabyRelationCustomActivity, and after the result it holds the custom name.
        BabyEditActivity edit = Robolectric.setupActivity(BabyEditActivity.class);
        AdapterView<?> grid = edit.findViewById(R.id.relation);
        tap(grid, 10);
        forResult(edit, BabyRelationCustomActivity.class, custom -> {
            assertEquals("您是宝宝的？", ((EditText) custom.findViewById(R.id.relation)).getHint().toString());
            ((EditText) custom.findViewById(R.id.relation)).setText("  ");
            custom.findViewById(R.id.confirm).performClick();
            assertToast("请输入自定义关系");
            assertFalse(custom.isFinishing());
            ((EditText) custom.findViewById(R.id.relation)).setText(" 干妈 ");
            custom.findViewById(R.id.confirm).performClick();
        });
        assertEquals("干妈", grid.getAdapter().getItem(10));
        ((EditText) edit.findViewById(R.id.name)).setText("小宝");
        ((EditText) edit.findViewById(R.id.birthday)).setText("2015/03/05");
        edit.findViewById(R.id.next).performClick();
        Intent intent = shadowOf(edit).getNextStartedActivity();
        assertEquals("干妈", ((Relation) intent.getParcelableExtra("self")).getRole());
    }

    /** BabyEdit's checks: an empty name, then an empty birthday. */
    @Test
    public void babyEditNeedsNameAndBirthday() {
        login(ME, 1);
        BabyEditActivity edit = Robolectric.setupActivity(BabyEditActivity.class);
        ((EditText) edit.findViewById(R.id.name)).setText(" ");
        edit.findViewById(R.id.next).performClick();
        assertToast("宝宝名字不能为空");
        ((EditText) edit.findViewById(R.id.name)).setText("小宝");
        edit.findViewById(R.id.next).performClick();
        assertToast("生日不能为空");
        // Neither press started a screen.
        assertNull(shadowOf(edit).getNextStartedActivity());
    }
}
