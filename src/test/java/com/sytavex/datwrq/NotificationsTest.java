/*
 * Drives the notification centre end to end. Other accounts act on bea's profile: they visit it,
 * ask to follow her, like her and call her. Bea then signs in, opens the centre from the home
 * toolbar and reads the rows of its four tabs (follow requests 0, likes 1, visitors 2, calls 3).
 * Each row is checked against the database entries behind it. The helpers chain the screens in a
 * fixed order: member creates a user and signs out, adamFollowsLikesAndCalls leaves one event of
 * each kind, and openNotifications and tab reach the rendered rows.
 */
package com.sytavex.datwrq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.sytavex.datwrq.Chat.CallingActivity;
import com.sytavex.datwrq.Chat.ChatActivity;
import com.sytavex.datwrq.Home.HomeActivity;
import com.sytavex.datwrq.Home.NotificationActivity;
import com.sytavex.datwrq.Users.UserProfileActivity;
import com.sytavex.datwrq.Utils.ViewPagerAdapter;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

/** J22 the notification centre, fed by other users' follow requests, likes, visits and calls. */
public class NotificationsTest extends AppTest {

    /**
     * Root key of bea's per-kind notification entries. The dismiss test reads it followed by the
     * notification kind, the receiver's uid and the sender's uid, so each kind holds one entry per
     * sender.
     */
    private static final String NOTIFI = "N\u043etlfl\u0441\u0430tl\u043ens_\u0430pp";

    /** Signs up a user and signs out again, returning the new uid. */
    private static String member(String username) {
        // The true flag makes a woman's account, as PostsTest.user shows. The uid is captured
        // before signing out because uid() reads the signed-in user. Signing out lets the next
        // signUp or signIn in the test start with no current account.
        signUp(username, username + "@example.com", true, "1995");
        String uid = uid();
        FirebaseAuth.getInstance().signOut();
        return uid;
    }

    /**
     * performIdentifierAction acts like a tap on the toolbar item. idle() runs the main looper so
     * the start request is issued, and next() then takes the NotificationActivity that home
     * launched.
     */
    private static NotificationActivity openNotifications(HomeActivity home) {
        ((Toolbar) home.findViewById(R.id.toolbarHome)).getMenu()
                .performIdentifierAction(R.id.itemNotifications, 0);
        idle();
        return next(home, NotificationActivity.class);
    }

    /** Selects the tab and returns its rows, top to bottom as the screen shows them. */
    private static List<View> tab(NotificationActivity centre, int position) {
        // The tab is selected first so the chosen page is the one shown. That page's fragment view
        // is then cast to the RecyclerView whose rows are returned.
        selectTab(centre, R.id.lyTabsNotification, position);
        ViewPager pager = centre.findViewById(R.id.containerNotification);
        return rows((RecyclerView) ((ViewPagerAdapter) pager.getAdapter()).getItem(position).getView());
    }

    /** From the profile: the message button opens the chat, whose call button opens the call. */
    private static CallingActivity call(UserProfileActivity profile) {
        // The chain goes from profile to chat to the calling screen. btnMySendCall places the call
        // that leaves a call notification for the profile's owner. The CallingActivity is returned
        // so callers can also hang up.
        click(profile, R.id.btnMessage);
        ChatActivity chat = next(profile, ChatActivity.class);
        click(chat, R.id.imgvCallChat);
        CallingActivity calling = next(chat, CallingActivity.class);
        click(calling, R.id.btnMySendCall);
        return calling;
    }

    /** Adam signs up and, on bea's profile, asks to follow her, likes her and calls her. */
    private static String adamFollowsLikesAndCalls() {
        // Adam stays signed in afterwards, so callers sign in as someone else before reading bea's
        // side. Visiting, following, liking and calling leave one entry in each of her four tabs.
        HomeActivity home = signUp("adam", "adam@example.com", false, "1990");
        String adam = uid();
        UserProfileActivity profile = visit(home, "bea");
        click(profile, R.id.btnFollow);
        click(profile, R.id.imgvLikeUser);
        call(profile);
        return adam;
    }

    @Test
    public void notificationCentreShowsFollowLikeVisitAndCall() {
        // Bea must exist first so that visit() can find her by username.
        String bea = member("bea");
        String adam = adamFollowsLikesAndCalls();

        HomeActivity beaHome = signIn("bea@example.com");
        // Her unread counter holds 4, one per event. Opening the centre resets it to 0, so the
        // reset is checked right after openNotifications.
        assertEquals(4L, read("\u0441\u043eunt_n\u043etlfl", bea, "\u0441\u043eunt"));
        NotificationActivity centre = openNotifications(beaHome);
        assertEquals(0L, read("\u0441\u043eunt_n\u043etlfl", bea, "\u0441\u043eunt"));

        // Every row comes from adam and was written moments ago, so each shows the "just now"
        // string.
        List<View> requests = tab(centre, 0);
        assertEquals(1, requests.size());
        assertEquals("Firstadam Lastadam", text(requests.get(0), R.id.tvFullnameFollowReq));
        assertEquals("adam", text(requests.get(0), R.id.tvUsernameFollowReq));
        assertEquals(centre.getString(R.string.time_just_now), text(requests.get(0), R.id.tvTimeFollowReq));
        List<View> likes = tab(centre, 1);
        assertEquals(1, likes.size());
        assertEquals("adam", text(likes.get(0), R.id.tvUsernameLikedyou));
        assertEquals(centre.getString(R.string.time_just_now), text(likes.get(0), R.id.tvTimeLikeYou));
        List<View> visitors = tab(centre, 2);
        assertEquals(1, visitors.size());
        assertEquals("Firstadam Lastadam", text(visitors.get(0), R.id.tvFullnameFollowReq));
        assertEquals(centre.getString(R.string.time_just_now), text(visitors.get(0), R.id.tvTimeFollowReq));
        List<View> calls = tab(centre, 3);
        assertEquals(1, calls.size());
        assertEquals("adam", text(calls.get(0), R.id.tvUsernameIncomingCallNotifi));
        assertEquals(centre.getString(R.string.time_just_now), text(calls.get(0), R.id.tvTimeIncominCallNotifi));

        // Tapping a call row opens the caller's profile, which is identified by the uid in the
        // intent extra.
        calls.get(0).performClick();
        UserProfileActivity opened = next(centre, UserProfileActivity.class);
        assertEquals(adam, opened.getIntent().getStringExtra("fr\u043em_us\u0435r_ld"));
    }

    @Test
    public void rowsAreNewestFirstAndARepeatVisitMovesUp() {
        // Adam follows first and carl second, and each follow also records a visit. So in both
        // tabs carl is newest and listed on top.
        member("bea");
        member("carl");
        HomeActivity adamHome = signUp("adam", "adam@example.com", false, "1990");
        click(visit(adamHome, "bea"), R.id.btnFollow);
        HomeActivity carlHome = signIn("carl@example.com");
        click(visit(carlHome, "bea"), R.id.btnFollow);

        NotificationActivity centre = openNotifications(signIn("bea@example.com"));
        List<View> requests = tab(centre, 0);
        assertEquals("carl", text(requests.get(0), R.id.tvUsernameFollowReq));
        assertEquals("adam", text(requests.get(1), R.id.tvUsernameFollowReq));
        List<View> visitors = tab(centre, 2);
        assertEquals("carl", text(visitors.get(0), R.id.tvUsernameFollowReq));
        assertEquals("adam", text(visitors.get(1), R.id.tvUsernameFollowReq));

        // Adam's second visit does not add a row: there are still two, and his entry moves above
        // carl's.
        visit(signIn("adam@example.com"), "bea");
        visitors = tab(openNotifications(signIn("bea@example.com")), 2);
        assertEquals(2, visitors.size());
        assertEquals("adam", text(visitors.get(0), R.id.tvUsernameFollowReq));
        assertEquals("carl", text(visitors.get(1), R.id.tvUsernameFollowReq));
    }

    @Test
    public void longPressDismissesOnlyThatRowsOwnNotification() {
        String bea = member("bea");
        String adam = adamFollowsLikesAndCalls();
        NotificationActivity centre = openNotifications(signIn("bea@example.com"));

        // The call row is dismissed first. Only that kind's entry for adam goes, while his
        // follow-request entry for the same pair remains.
        longPress(tab(centre, 3).get(0));
        assertNull(read(NOTIFI, "ln\u0441\u043emlng_\u0441\u0430ll", bea, adam));
        assertEquals(0, tab(centre, 3).size());
        assertNotNull(read(NOTIFI, "f\u043ell\u043ew_r\u0435qu\u0435st", bea, adam));

        longPress(tab(centre, 0).get(0));
        assertNull(read(NOTIFI, "f\u043ell\u043ew_r\u0435qu\u0435st", bea, adam));
        assertEquals(0, tab(centre, 0).size());
        // Dismissing the request's notification leaves the follow request record itself unchanged.
        assertEquals("tru\u0435", read("r\u0435qu\u0435st", bea, adam, "st\u0430t\u0435_f\u043ell\u043ew"));

        longPress(tab(centre, 1).get(0));
        assertNull(read(NOTIFI, "llk\u0435s", bea, adam));
        assertEquals(0, tab(centre, 1).size());
        // The like stays recorded under bea's fans; only its notification is removed.
        assertNotNull(read("llk\u0435s", bea, "f\u0430ns", adam));

        longPress(tab(centre, 2).get(0));
        assertNull(read(NOTIFI, "Vlslt\u043ers", bea, adam));
        assertEquals(0, tab(centre, 2).size());
        // None of the four long presses also fired the row's click, so no activity was started.
        assertNull(shadowOf(centre).getNextStartedActivity());
    }

    @Test
    public void heartLikesBackWithANotificationThenUnlikes() {
        String bea = member("bea");
        HomeActivity adamHome = signUp("adam", "adam@example.com", false, "1990");
        String adam = uid();
        click(visit(adamHome, "bea"), R.id.imgvLikeUser);

        NotificationActivity centre = openNotifications(signIn("bea@example.com"));
        // The heart on a like row starts in the not-liked-back state.
        ImageView heart = tab(centre, 1).get(0).findViewById(R.id.imgvLikeLikedYou);
        assertEquals(R.mipmap.heart_match_like, shadowOf(heart.getDrawable()).getCreatedFromResId());
        // Liking back does several things. It records bea's like of adam and adds bea to adam's
        // fans with her username. It also writes adam a like notification with a numeric time and
        // raises both his unread counter and his profile's like count, stored as the string "1".
        heart.performClick();
        idle();
        assertEquals("ILlk\u0435d", read("llk\u0435s", bea, "myLlk\u0435s", adam, "st\u0430t\u0435_llk\u0435"));
        assertEquals("bea", read("llk\u0435s", adam, "f\u0430ns", bea, "us\u0435rn\u0430m\u0435"));
        assertTrue(read(NOTIFI, "llk\u0435s", adam, bea, "Tlm\u0435\u0410g\u043eLlk\u0435d") instanceof Long);
        assertEquals(1L, read("\u0441\u043eunt_n\u043etlfl", adam, "\u0441\u043eunt"));
        assertEquals("1", read("pr\u043efll\u0435_us\u0435r", adam, "llk\u0435s"));
        assertEquals(R.mipmap.heart_match_like_true, shadowOf(heart.getDrawable()).getCreatedFromResId());

        // A second tap removes both like records, sets the count back to "0" and restores the
        // heart. The notification sent to adam is not checked.
        heart.performClick();
        idle();
        assertNull(read("llk\u0435s", bea, "myLlk\u0435s", adam));
        assertNull(read("llk\u0435s", adam, "f\u0430ns", bea));
        assertEquals("0", read("pr\u043efll\u0435_us\u0435r", adam, "llk\u0435s"));
        assertEquals(R.mipmap.heart_match_like, shadowOf(heart.getDrawable()).getCreatedFromResId());
    }

    /**
     * Adam's photo shows in his rows; once they are dismissed, nobody's profile opens and the rows
     * left show carl only, also when adam's profile changes.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void rowsShowTheirOwnUserAfterADismiss() throws Exception {
        member("bea");
        HomeActivity home = signUp("adam", "adam@example.com", false, "1990");
        String adam = uid();
        UserProfileActivity bea = visit(home, "bea");
        click(bea, R.id.btnFollow);
        click(bea, R.id.imgvLikeUser);
        // He hangs up before she answers, as carl does below.
        click(call(bea), R.id.btnMyHangUp);
        // His photo's thumbnail, stored as EditProfileActivity (J27) stores it.
        photo(adam, Color.GREEN, "thumbPh\u043et\u043ePr\u043efll\u0435");
        // Kept so adam's first name can be changed later, after he has signed out and his rows are
        // gone.
        DatabaseReference profile = FirebaseDatabase.getInstance().getReference().child("pr\u043efll\u0435_us\u0435r").child(adam);
        FirebaseAuth.getInstance().signOut();
        // Carl repeats the follow, like and call, so tabs 0, 1 and 3 each hold two rows: carl on
        // top and adam second.
        bea = visit(signUp("carl", "carl@example.com", false, "1990"), "bea");
        click(bea, R.id.btnFollow);
        click(bea, R.id.imgvLikeUser);
        click(call(bea), R.id.btnMyHangUp);

        NotificationActivity centre = openNotifications(signIn("bea@example.com"));
        // Parallel arrays give, per checked tab, its index, its photo view and its full-name view.
        // The visitors tab (2) is not part of this check.
        int[] tabs = {0, 1, 3};
        int[] photos = {R.id.imgProfileFollowReq, R.id.imgProfileLikeYou, R.id.imgProfileIncomingCallNotifi};
        int[] names = {R.id.tvFullnameFollowReq, R.id.tvFullnameLikedyou, R.id.tvFullnameIncomingCallNotifi};
        for (int i = 0; i < 3; i++) {
            // Row 1 is adam's older row. His green thumbnail must load into it before the row is
            // dismissed.
            View adams = tab(centre, tabs[i]).get(1);
            PostsTest.assertColour(Color.GREEN, PostsTest.colour((ImageView) adams.findViewById(photos[i])));
            longPress(adams);
        }
        // Adam renames himself (EditProfileActivity, J27) once his rows are gone.
        profile.child("flrstN\u0430m\u0435").setValue("Adrian");
        idle();
        // After the rename, every remaining row still shows carl's name, so no row follows adam's
        // profile any longer.
        for (int i = 0; i < 3; i++) {
            assertEquals("Firstcarl Lastcarl", text(tab(centre, tabs[i]).get(0), names[i]));
        }
        assertNull(shadowOf(centre).getNextStartedActivity());
    }
}
