/*
 * Drives the invitation, inviter, feedback, about and rating screens through Robolectric against
 * the backend inherited from BackendTestBase, with ME logged in before each test and FRIEND added
 * to the backend store. The Contacts subclass below supplies the phone book that the
 * contact-invite and inviter screens list, and tap waits for those lists and clicks rows by phone
 * number. Screens are reached by clicking buttons and taking the activity each click starts.
 * Results are read from toasts, started intents, the WXAPI log tag, shared preferences and the
 * backend store.
 */
package com.selbenia.bb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.selbenia.bb.activity.AboutUsActivity;
import com.selbenia.bb.activity.AdviceActivity;
import com.selbenia.bb.activity.ContactInviteActivity;
import com.selbenia.bb.activity.InvitationActivity;
import com.selbenia.bb.activity.InviterActivity;
import com.selbenia.bb.activity.MainActivity;
import com.selbenia.bb.adapter.PinnedHeaderListViewAdapter;
import com.selbenia.bb.model.User;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import backend.Store;

/** Jobs 66–68 and 81–83: invitations, my inviter, feedback, about and rating. */
public class InviteTest extends BackendTestBase {

    /**
     * The logged-in user's number, which is also the last Contacts row; the lists leave it out,
     * which is why tap waits for exactly two rows.
     */
    private static final String ME = "13800000001";
    /**
     * Listed in Contacts with spaces, as "139 0000 0002", yet job67 expects this bare form in the
     * SMS address, so the spaces are removed before sending.
     */
    private static final String FRIEND = "13900000002";     // a user of the app
    private static final String STRANGER = "13900000003";   // not a user

    /** The device's phone book: two contacts and the user's own number. */
    public static class Contacts extends LocalStoreTest.Contacts {
        /**
         * Replaces the parent's rows, so the parent's query filtering runs over these three
         * entries instead.
         */
        @Override
        protected String[][] rows() {
            return new String[][]{{"张三", "139 0000 0002"}, {"李四", STRANGER}, {"我", ME}};
        }
    }

    @Before
    public void logIn() {
        // FRIEND is created in the store so the inviter check can accept them, while STRANGER
        // stays unknown to the backend.
        login(ME, 1);
        backend.store.user(FRIEND);
        Robolectric.buildContentProvider(Contacts.class).create(ContactsContract.AUTHORITY);
    }

    /** Taps the row of phone in a contact list once the list shows the two contacts. */
    private static void tap(Activity screen, String phone) {
        // Clicks child view i for adapter position i, which assumes both rows are laid out from
        // the top; a phone that is not in the adapter's list clicks nothing.
        ListView list = screen.findViewById(R.id.contacts);
        waitFor(() -> list.getChildCount() == 2);
        List<User> users = ((PinnedHeaderListViewAdapter) list.getAdapter()).getUserList();
        for (int i = 0; i < users.size(); i++) {
            if (users.get(i).getId().equals(phone)) {
                list.performItemClick(list.getChildAt(i), i, i);
            }
        }
    }

    /** The next intent with action that was started, passing over screens started meanwhile. */
    private static Intent next(Activity from, String action) {
        Intent intent;
        do {
            // Each call consumes one started intent, so intents skipped here are gone for later
            // checks; if the queue runs out first, getAction is called on null and the test fails.
            intent = shadowOf(from).getNextStartedActivity();
        } while (!action.equals(intent.getAction()));
        return intent;
    }

    /**
     * Shared by both SMS tests: discovery tab, invitation button, then sjlxr_invite, returning the
     * ContactInviteActivity that button starts.
     */
    private ContactInviteActivity contactInvite() {
        MainActivity main = openTab("discovery").get();
        main.findViewById(R.id.invitation).performClick();
        InvitationActivity invitation = started(main, InvitationActivity.class);
        invitation.findViewById(R.id.sjlxr_invite).performClick();
        return started(invitation, ContactInviteActivity.class);
    }

    @Test
    public void job66_inviteThroughWeChat() {
        MainActivity main = openTab("discovery").get();
        main.findViewById(R.id.invitation).performClick();
        InvitationActivity invitation = started(main, InvitationActivity.class);
        invitation.findViewById(R.id.wxhy_invite).performClick();
        // Without the WeChat package installed, the click only shows this toast; after
        // installPackage the same click goes on to share.
        assertEquals("您还未安装微信客户端", ShadowToast.getTextOfLatestToast());
        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        shadowOf(invitation.getPackageManager()).installPackage(weChat);
        invitation.findViewById(R.id.wxhy_invite).performClick();
        invitation.findViewById(R.id.wxpyq_invite).performClick();
        // Each share is logged under WXAPI in click order: wxhy_invite logs scene=0 with the
        // invitation link, and wxpyq_invite logs scene=1.
        List<ShadowLog.LogItem> sent = ShadowLog.getLogsForTag("WXAPI");
        assertEquals(2, sent.size());
        assertTrue(sent.get(0).msg.contains("scene=0") && sent.get(0).msg.contains("http://app.example/"));
        assertTrue(sent.get(1).msg.contains("scene=1"));
    }

    @Test
    public void job67_inviteContactsBySms() {
        ContactInviteActivity invite = contactInvite();
        tap(invite, STRANGER);
        tap(invite, FRIEND);
        // The confirm label counts the picked contacts, so two taps give (2).
        assertEquals("邀请联系人（2）", ((TextView) invite.findViewById(R.id.confirm)).getText().toString());
        invite.findViewById(R.id.confirm).performClick();
        Intent sms = next(invite, Intent.ACTION_SENDTO);
        // Addresses follow tap order and each ends in a semicolon, so STRANGER then FRIEND gives
        // sms:13900000003;13900000002;.
        assertEquals("sms:" + STRANGER + ";" + FRIEND + ";", sms.getDataString());
        assertTrue(sms.getStringExtra("sms_body").contains("http://baby.example/"));
        // An OK result from the SMS screen is what finishes the invite screen.
        shadowOf(invite).receiveResult(sms, Activity.RESULT_OK, null);
        assertTrue(invite.isFinishing());
    }

    @Test
    public void noContactChosen() {
        ContactInviteActivity invite = contactInvite();
        // With nothing tapped, confirm only toasts and the screen stays open.
        invite.findViewById(R.id.confirm).performClick();
        assertEquals("请选择联系人", ShadowToast.getTextOfLatestToast());
        assertFalse(invite.isFinishing());
    }

    private InviterActivity inviter(ActivityController<MainActivity> home) {
        // The invite button sits on the home tab; job68 checks that it hides once an inviter is
        // set.
        home.get().findViewById(R.id.invite).performClick();
        return started(home.get(), InviterActivity.class);
    }

    @Test
    public void job68_setMyInviter() {
        ActivityController<MainActivity> home = openTab("home");
        InviterActivity inviter = inviter(home);
        tap(inviter, FRIEND);
        inviter.findViewById(R.id.confirm).performClick();
        // Confirm goes through the backend, so the test waits for the screen to finish before
        // reading the store.
        waitFor(inviter::isFinishing);
        assertEquals(FRIEND, backend.store.user(ME).inviter);
        // Setting an inviter credits that user with 100 coins in the store.
        assertEquals(100, backend.store.user(FRIEND).coins);
        assertEquals(1, inviter.getSharedPreferences("config", Context.MODE_PRIVATE).getInt("invited", 0));
        // The invited flag takes effect when home resumes, so a pause and resume is needed before
        // the button reads GONE.
        home.pause().resume();
        assertEquals(View.GONE, home.get().findViewById(R.id.invite).getVisibility());
    }

    @Test
    public void secondInviterPicked() {
        InviterActivity inviter = inviter(openTab("home"));
        tap(inviter, FRIEND);
        // A second pick while one is held is refused with a toast and does not replace FRIEND.
        tap(inviter, STRANGER);
        assertEquals("您已经选择了邀请人", ShadowToast.getTextOfLatestToast());
        // tapping the chosen one again unpicks it, and confirm with nobody picked does nothing
        tap(inviter, FRIEND);
        inviter.findViewById(R.id.confirm).performClick();
        assertFalse(inviter.isFinishing());
        assertNull(backend.store.user(ME).inviter);
    }

    @Test
    public void inviterNotEligible() {
        InviterActivity inviter = inviter(openTab("home"));
        tap(inviter, STRANGER);
        inviter.findViewById(R.id.confirm).performClick();
        // STRANGER has no account in the store, so the backend rejects the pick; the toast comes
        // after that request, hence waitFor rather than a direct read.
        waitFor(() -> "很抱歉，您选择的用户不符合邀请人资格".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(inviter.isFinishing());
        assertNull(backend.store.user(ME).inviter);
    }

    @Test
    public void job81_sendFeedback() {
        MainActivity main = openTab("home").get();
        main.findViewById(R.id.advice).performClick();
        AdviceActivity advice = started(main, AdviceActivity.class);
        ((EditText) advice.findViewById(R.id.advice)).setText(" 照片上传太慢 ");
        // Clicking isChecked sets the contact flag, which the store records as issue.contact 1.
        advice.findViewById(R.id.isChecked).performClick();
        advice.findViewById(R.id.confirm).performClick();
        waitFor(advice::isFinishing);
        assertEquals("您的问题和意见已提交", ShadowToast.getTextOfLatestToast());
        // issues.get(0) relies on the store holding no earlier issue in this test.
        Store.Issue issue = backend.store.issues.get(0);
        assertEquals(ME, issue.uid);
        assertEquals("照片上传太慢", issue.content);
        assertEquals(1, issue.contact);
        assertEquals("1.0.0", issue.version);
    }

    @Test
    public void emptyFeedback() {
        MainActivity main = openTab("home").get();
        main.findViewById(R.id.advice).performClick();
        AdviceActivity advice = started(main, AdviceActivity.class);
        // An empty text box only toasts; nothing is sent and the screen stays open.
        advice.findViewById(R.id.confirm).performClick();
        assertEquals("请填写问题和意见", ShadowToast.getTextOfLatestToast());
        assertFalse(advice.isFinishing());
    }

    @Test
    public void job82_aboutUs() {
        MainActivity main = openTab("home").get();
        main.findViewById(R.id.aboutUs).performClick();
        AboutUsActivity about = started(main, AboutUsActivity.class);
        assertEquals("宝宝爱拍照", ((TextView) about.findViewById(R.id.name)).getText().toString());
        // The version text uses the same 1.0.0 that job81 expects in the issue's version.
        assertEquals("版本号：1.0.0", ((TextView) about.findViewById(R.id.version)).getText().toString());
    }

    @Test
    public void job83_rateTheApp() {
        MainActivity main = openTab("home").get();
        main.findViewById(R.id.score).performClick();
        Intent store = next(main, Intent.ACTION_VIEW);
        assertEquals("market://details?id=com.selbenia.bb", store.getDataString());
    }
}
