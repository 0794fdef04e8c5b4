/*
 * Drives a baby's relation screens through Robolectric against the in-process backend, then checks
 * rows, toasts, started intents and the relation records in backend.store. setUpBaby runs before
 * every test. It installs the fake contacts provider, logs ME in and creates a baby with three
 * relations, and later tests pass that baby's id to list and to intents. The helpers list, row,
 * open and setRole wrap the common steps: opening the list once it holds a given row count,
 * reading a row as name plus role, and picking a role on the detail screen through forResult.
 */
package com.selbenia.bb;

import static com.selbenia.bb.BabyTest.GRANDMA;
import static com.selbenia.bb.BabyTest.ME;
import static com.selbenia.bb.BabyTest.UNCLE;
import static com.selbenia.bb.BabyTest.assertToast;
import static com.selbenia.bb.BabyTest.forResult;
import static com.selbenia.bb.BabyTest.next;
import static com.selbenia.bb.BabyTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.database.MergeCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.selbenia.bb.activity.BabyListActivity;
import com.selbenia.bb.activity.BabyRelationAddActivity;
import com.selbenia.bb.activity.BabyRelationDetailActivity;
import com.selbenia.bb.activity.BabyRelationEditActivity;
import com.selbenia.bb.activity.BabyRelationListActivity;
import com.selbenia.bb.model.Baby;
import com.selbenia.bb.model.Relation;
import com.selbenia.bb.model.User;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import backend.Endpoint;

/** Jobs 57–63 and 65: a baby's relations (BabyRelationList, Add, Edit, Detail) and their rights. */
public class RelationTest extends BackendTestBase {

    /** Not in the device's contacts. */
    static final String AUNT = "15100151000";

    /**
     * Id of the baby made in setUpBaby; the tests look up its relations in backend.store by this
     * id.
     */
    String bid;

    @Before
    public void setUpBaby() {
        // Registered before any screen queries ContactsContract, so contact names come from
        // LocalStoreTest.Contacts; job59 swaps in LongContacts.
        Robolectric.setupContentProvider(LocalStoreTest.Contacts.class, ContactsContract.AUTHORITY);
        // Every list and detail screen below is seen as ME.
        login(ME, 1);
        // Three uid/role pairs, so lists of this baby start with 3 rows; AUNT is not a contact, so
        // job57 shows that row by its role.
        bid = BabyTest.baby(backend, "小宝", ME, "妈妈", GRANDMA, "奶奶", AUNT, "姨妈");
    }

    /** The device's contacts twice over: a list longer than the screen. */
    public static class LongContacts extends LocalStoreTest.Contacts {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Merges two cursors over the same query, so each contact appears twice: the add
            // screen gets 10 rows instead of 5 and can scroll.
            return new MergeCursor(new Cursor[]{super.query(uri, projection, selection, args, order),
                    super.query(uri, projection, selection, args, order)});
        }
    }

    /** Opens row position of BabyRelationEdit, picks grid entry role (and no posting) there and confirms. */
    static void setRole(BabyRelationEditActivity edit, int position, int role, boolean noPost) {
        ListView rows = edit.findViewById(R.id.relations);
        // Gets a fresh view for position from the adapter and clicks its edit button, which has to
        // start BabyRelationDetailActivity for forResult below.
        rows.getAdapter().getView(position, null, rows).findViewById(R.id.edit).performClick();
        // The lambda acts on the detail screen that edit started; setRole returns once forResult
        // does.
        forResult(edit, BabyRelationDetailActivity.class, detail -> {
            assertEquals(View.GONE, detail.findViewById(R.id.delete).getVisibility());   // not saved: nothing to delete
            // role is an index into the relation grid, not a role text; job60 shows that entries 8
            // and 6 store two different role names.
            tap(detail.findViewById(R.id.relation), role);
            ((Switch) detail.findViewById(R.id.authority)).setChecked(!noPost);
            // With noPost true the switch is left off, so the relation is saved with post 0, as
            // job60 checks.
            detail.findViewById(R.id.confirm).performClick();
        });
    }

    BabyRelationListActivity list(String bid, int rows) {
        // The Baby carries only an id and a name; the name set here is what the title shows, which
        // is why job57 sees it for another baby's id.
        Baby baby = new Baby();
        baby.setId(bid);
        baby.setUsername("小宝");
        Intent intent = new Intent(App.getApp(), BabyRelationListActivity.class).putExtra("baby", baby);
        BabyRelationListActivity list = Robolectric.buildActivity(BabyRelationListActivity.class, intent).setup().get();
        // The count is polled because the rows are filled after setup returns; the wait ends only
        // once it equals rows.
        waitFor(() -> ((ListView) list.findViewById(R.id.relation)).getCount() == rows);
        return list;
    }

    static String row(BabyRelationListActivity list, int position) {
        ListView rows = list.findViewById(R.id.relation);
        // Renders the row at position through the adapter and joins its name and role texts with
        // one space, e.g. "我 妈妈" for ME's row in job57.
        View row = rows.getAdapter().getView(position, null, rows);
        return ((TextView) row.findViewById(R.id.name)).getText() + " " + ((TextView) row.findViewById(R.id.role)).getText();
    }

    /** Opens row position of the list's detail screen. */
    static BabyRelationDetailActivity open(BabyRelationListActivity list, int position) {
        tap(list.findViewById(R.id.relation), position);
        // Returns the detail screen that the tap started on the list.
        return next(list, BabyRelationDetailActivity.class);
    }

    /** Job 57: I come first as "我", then contacts by their name, others by their role. */
    @Test
    public void job57_listRelations() {
        // The relations of this second baby are given in another order, with ME last, yet the list
        // still puts ME's row first.
        String other = BabyTest.baby(backend, "大宝", GRANDMA, "奶奶", AUNT, "姨妈", ME, "妈妈");
        BabyRelationListActivity list = list(other, 3);
        assertEquals("小宝的亲友", ((TextView) list.findViewById(R.id.title)).getText().toString());
        // Row 0 is ME shown as 我, row 1 is GRANDMA under the contact name, and row 2 is AUNT, who
        // is not a contact, under the role.
        assertEquals("我 妈妈", row(list, 0));
        assertEquals("李娜 奶奶", row(list, 1));
        assertEquals("姨妈 姨妈", row(list, 2));
    }

    /** Job 58: "+" lists the contacts with the relations locked; nothing new is refused; two picks go on. */
    @Test
    public void job58_addRelationsFromContacts() {
        BabyRelationListActivity list = list(bid, 3);
        list.findViewById(R.id.add).performClick();
        BabyRelationAddActivity add = next(list, BabyRelationAddActivity.class);
        ListView contacts = add.findViewById(R.id.contacts);
        TextView confirm = add.findViewById(R.id.confirm);
        // The 5 device contacts from LocalStoreTest.Contacts, once loaded.
        waitFor(() -> contacts.getCount() == 5);
        // Entry 2 is already a relation and stays checked after a tap; it is not new, so the
        // confirm below finds nothing to add and shows a toast.
        tap(contacts, 2);
        assertEquals(true, ((User) contacts.getAdapter().getItem(2)).isCheck());
        confirm.performClick();
        assertToast("请选择亲友");
        // Two new picks; the button text counts 2, which leaves out the locked entry.
        tap(contacts, 0);
        tap(contacts, 4);
        assertEquals("添加为亲友（2）", confirm.getText().toString());
        confirm.performClick();
        // Confirm starts the next screen with the picks in relationList in list order, each with
        // an empty role still to be set.
        Intent intent = shadowOf(add).getNextStartedActivity();
        List<Relation> picked = intent.getParcelableArrayListExtra("relationList");
        assertEquals("18800188000 13800138000", picked.get(0).getUid() + " " + picked.get(1).getUid());
        assertEquals("", picked.get(1).getRole());
    }

    /** Job 59: search by name or pinyin, the letter bar jumps, the letter header stays pinned. */
    @Test
    public void job59_searchAndJumpByLetter() {
        // Replaces the provider from setUpBaby, so this screen lists the 10 doubled rows.
        Robolectric.setupContentProvider(LongContacts.class, ContactsContract.AUTHORITY);
        Intent intent = new Intent(App.getApp(), BabyRelationAddActivity.class);
        BabyRelationAddActivity add = Robolectric.buildActivity(BabyRelationAddActivity.class, intent).setup().get();
        ListView contacts = add.findViewById(R.id.contacts);
        waitFor(() -> contacts.getCount() == 10);
        EditText search = add.findViewById(R.id.search);
        // "Li" matches by pinyin and leaves 4 of the 10 rows; clearing the text below brings all
        // 10 back.
        search.setText("Li");
        assertEquals(4, contacts.getCount());
        search.setText("四");
        assertEquals("李四", ((User) contacts.getAdapter().getItem(1)).getUsername());
        search.setText("");
        assertEquals(10, contacts.getCount());
        View sideBar = add.findViewById(R.id.sidebar);
        // 12.5/27 of the bar's height is the middle of slot 12, counting from 0, if the bar is cut
        // into 27 equal slots; the test expects that slot to be L.
        float y = sideBar.getHeight() * 12.5f / 27;
        sideBar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, y, 0));
        // The jump scrolls the list, so the first visible position is polled until it reaches 4,
        // the first row expected under L.
        waitFor(() -> contacts.getFirstVisiblePosition() == 4);
        assertEquals("L", ((TextView) add.findViewById(R.id.dialog)).getText().toString());
        // headerView and headerViewVisible are private fields of the list, read by reflection to
        // check that the pinned header shows the same letter as the bar's popup.
        View header = ReflectionHelpers.getField(contacts, "headerView");
        assertEquals("L", ((TextView) header.findViewById(R.id.pinned_header_title)).getText().toString());
        assertEquals(true, ReflectionHelpers.getField(contacts, "headerViewVisible"));
    }

    /** Job 60: roles and rights of two new relations; an empty role is refused; then both are saved. */
    @Test
    public void job60_setRolesAndSave() {
        // Two picks shaped as the add screen passes them: empty role and post 1.
        List<Relation> picked = new ArrayList<>();
        for (String uid : new String[]{UNCLE, "18800188000"}) {
            Relation relation = new Relation();
            relation.setUid(uid);
            relation.setRole("");
            relation.setPost(1);
            picked.add(relation);
        }
        Baby baby = new Baby();
        baby.setId(bid);
        Intent intent = new Intent(App.getApp(), BabyRelationEditActivity.class)
                .putParcelableArrayListExtra("relationList", new ArrayList<>(picked)).putExtra("baby", baby);
        BabyRelationEditActivity edit = Robolectric.buildActivity(BabyRelationEditActivity.class, intent).setup().get();
        // Only row 0 gets a role (entry 8, posting on); row 1's role is still empty, so the
        // confirm is refused.
        setRole(edit, 0, 8, false);
        edit.findViewById(R.id.confirm).performClick();
        assertToast("请设置全部亲友和宝宝的关系");
        // Row 1 gets entry 6 with posting off, after which confirm saves both rows, finishes, and
        // opens the list.
        setRole(edit, 1, 6, true);
        edit.findViewById(R.id.confirm).performClick();
        waitFor(edit::isFinishing);
        assertEquals(BabyRelationListActivity.class.getName(), shadowOf(edit).getNextStartedActivity().getComponent().getClassName());
        // The store shows each choice: entry 8 with posting on is saved with post 1, and entry 6
        // with noPost is saved with post 0.
        assertEquals("姨妈 1", backend.store.relation(UNCLE, bid).role + " " + backend.store.relation(UNCLE, bid).post);
        assertEquals("叔叔 0", backend.store.relation("18800188000", bid).role + " " + backend.store.relation("18800188000", bid).post);
    }

    /** Job 61: I change my own role, then a relation's role; the list rows follow. */
    @Test
    public void job61_changeRoles() {
        BabyRelationListActivity list = list(bid, 3);
        // Row 0 is ME's own relation, so its detail title speaks of me, while row 1's speaks of
        // the other person.
        tap(list.findViewById(R.id.relation), 0);
        forResult(list, BabyRelationDetailActivity.class, detail -> {
            assertEquals("我是宝宝的：", ((TextView) detail.findViewById(R.id.relation_title)).getText().toString());
            // Grid entries 1 and 4 become the new roles of ME and of GRANDMA, and the rows and the
            // store both follow.
            tap(detail.findViewById(R.id.relation), 1);
            detail.findViewById(R.id.confirm).performClick();
        });
        tap(list.findViewById(R.id.relation), 1);
        forResult(list, BabyRelationDetailActivity.class, detail -> {
            assertEquals("TA是宝宝的：", ((TextView) detail.findViewById(R.id.relation_title)).getText().toString());
            tap(detail.findViewById(R.id.relation), 4);
            detail.findViewById(R.id.confirm).performClick();
        });
        assertEquals("我 爸爸", row(list, 0));
        assertEquals("李娜 外婆", row(list, 1));
        assertEquals("爸爸 外婆", backend.store.relation(ME, bid).role + " " + backend.store.relation(GRANDMA, bid).role);
    }

    /** Job 62: the owner forbids, allows, forbids again a relation to post; a later role change keeps it. */
    @Test
    public void job62_postRight() {
        BabyRelationListActivity list = list(bid, 3);
        tap(list.findViewById(R.id.relation), 1);
        forResult(list, BabyRelationDetailActivity.class, detail -> {
            Switch post = detail.findViewById(R.id.authority);
            // Each switch change is sent at once, without confirm; waitFor polls the store until
            // the new right shows.
            post.setChecked(false);
            waitFor(() -> !backend.store.mayPost(GRANDMA, bid));
            assertToast("修改成功");
            post.setChecked(true);
            waitFor(() -> backend.store.mayPost(GRANDMA, bid));
            post.setChecked(false);
            waitFor(() -> !backend.store.mayPost(GRANDMA, bid));
            detail.findViewById(R.id.back).performClick();          // no result
        });
        ListView rows = list.findViewById(R.id.relation);
        // Even without a result, row 1's Relation has to come to show post 0 before the row is
        // opened again.
        waitFor(() -> ((Relation) rows.getAdapter().getItem(1)).getPost() == 0);
        tap(rows, 1);
        forResult(list, BabyRelationDetailActivity.class, detail -> {
            assertFalse(((Switch) detail.findViewById(R.id.authority)).isChecked());
            // A role change through confirm must leave posting off, as the two checks after it
            // prove.
            tap(detail.findViewById(R.id.relation), 4);
            detail.findViewById(R.id.confirm).performClick();
        });
        assertEquals("外婆", backend.store.relation(GRANDMA, bid).role);
        assertFalse(backend.store.mayPost(GRANDMA, bid));
    }

    /** Job 63: a disabled relation no longer sees the baby in his list (his other baby stays). */
    @Test
    public void job63_disableAndEnable() {
        // A second baby for GRANDMA, so after the first is disabled exactly one baby is left in
        // GRANDMA's list.
        BabyTest.baby(backend, "大宝", GRANDMA, "奶奶");
        Switch state = open(list(bid, 3), 1).findViewById(R.id.authority_state);
        // The state switch is sent at once; state 0 in the store marks the relation disabled.
        state.setChecked(false);
        waitFor(() -> backend.store.relation(GRANDMA, bid).state == 0);
        assertToast("修改成功");
        // The login switches to GRANDMA, so BabyListActivity loads GRANDMA's babies.
        login(GRANDMA, 1);
        ListView babies = Robolectric.setupActivity(BabyListActivity.class).findViewById(R.id.babies);
        waitFor(() -> babies.getCount() == 1);
        assertEquals("大宝", ((Baby) babies.getAdapter().getItem(0)).getUsername());
        // ME logs in again before turning the switch back on, and the store's state returns to 1.
        login(ME, 1);
        state.setChecked(true);
        waitFor(() -> backend.store.relation(GRANDMA, bid).state == 1);
    }

    /** Job 65: the owner removes a relation after the sheet; the row goes. */
    @Test
    public void job65_removeRelation() {
        BabyRelationListActivity list = list(bid, 3);
        // Row 2 is AUNT's relation, the one removed.
        tap(list.findViewById(R.id.relation), 2);
        forResult(list, BabyRelationDetailActivity.class, detail -> {
            detail.findViewById(R.id.delete).performClick();
            // Delete opens a sheet and option 0 goes ahead, after which the list shrinks to 2 rows
            // and the store holds no AUNT relation.
            BabyTest.clickSheetOption(0);
        });
        assertEquals(2, ((ListView) list.findViewById(R.id.relation)).getCount());
        assertNull(backend.store.relation(AUNT, bid));
    }

    /** An empty relation list from the server: no rows, and the progress dialog closes. */
    @Test
    public void emptyRelationList() {
        // /family/list answers ok with an empty list, so list waits for 0 rows.
        backend.on("/family/list", (session, params) -> Endpoint.Reply.ok(new ArrayList<>()));
        list(bid, 0);
        // The latest dialog is the one shown while loading; it has to close even though no row
        // arrives.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    /** A failed save closes the dialog; a confirm again moves on only once all of its saves are done. */
    @Test
    public void failedSaveThenConfirmAgain() {
        // The backend's own /family/save handler, read by reflection, so the override below can
        // hand requests on to it.
        Endpoint save = ReflectionHelpers.<Map<String, Endpoint>>getField(backend, "endpoints").get("/family/save");
        // An array, so the lambda can count down: the first 2 saves for UNCLE fail.
        int[] fails = {2};
        // Because of &&, fails[0]-- runs only for UNCLE, so saves for the other uid never use up
        // the failures and always reach the real handler.
        backend.on("/family/save", (session, params) -> UNCLE.equals(params.get("uid")) && fails[0]-- > 0
                ? Endpoint.Reply.status("0") : save.handle(session, params));
        ArrayList<Relation> picked = new ArrayList<>();
        for (String uid : new String[]{UNCLE, "18800188000"}) {
            Relation relation = new Relation();
            relation.setUid(uid);
            relation.setRole("叔叔");
            picked.add(relation);
        }
        Baby baby = new Baby();
        baby.setId(bid);
        Intent intent = new Intent(App.getApp(), BabyRelationEditActivity.class)
                .putParcelableArrayListExtra("relationList", picked).putExtra("baby", baby);
        BabyRelationEditActivity edit = Robolectric.buildActivity(BabyRelationEditActivity.class, intent).setup().get();
        // In each of two rounds UNCLE's save fails and the other succeeds; the private count is
        // read by reflection and must be 1, and the screen stays open.
        for (int round = 0; round < 2; round++) {
            edit.findViewById(R.id.confirm).performClick();
            waitFor(() -> !ShadowDialog.getLatestDialog().isShowing() && ReflectionHelpers.<Integer>getField(edit, "count") == 1);
            assertFalse(edit.isFinishing());
        }
        // The third confirm brings UNCLE's third save, which passes, so the screen finishes and
        // the role is stored.
        edit.findViewById(R.id.confirm).performClick();
        waitFor(edit::isFinishing);
        assertEquals("叔叔", backend.store.relation(UNCLE, bid).role);
    }

    /** /family/update to a phone that already is a relation of the baby is refused. */
    @Test
    public void phoneAlreadyARelation() {
        // AUNT's record id paired with GRANDMA's uid, and GRANDMA already is a relation of this
        // baby.
        Relation aunt = new Relation();
        aunt.setId(backend.store.relation(AUNT, bid).id);
        aunt.setUid(GRANDMA);
        aunt.setRole("姨妈");
        Intent intent = new Intent(App.getApp(), BabyRelationDetailActivity.class)
                .putExtra("relation", aunt).putExtra("isEdit", true);
        // With isEdit true, confirm updates the existing record instead of adding one.
        BabyRelationDetailActivity detail = Robolectric.buildActivity(BabyRelationDetailActivity.class, intent).setup().get();
        detail.findViewById(R.id.confirm).performClick();
        assertToast("更改失败，该手机号码已经存在");
        // The refusal leaves the screen open and AUNT's record unchanged.
        assertFalse(detail.isFinishing());
        assertEquals(AUNT, backend.store.relation(AUNT, bid).uid);
    }
}
