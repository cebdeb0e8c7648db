package com.sytavex.datwrq;

import static com.sytavex.datwrq.SearchMatchTest.matchList;
import static com.sytavex.datwrq.SearchMatchTest.member;
import static com.sytavex.datwrq.SearchMatchTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;
import com.sytavex.datwrq.Chat.CallingActivity;
import com.sytavex.datwrq.Chat.ChatActivity;
import com.sytavex.datwrq.Home.HomeActivity;
import com.sytavex.datwrq.Home.NotificationActivity;
import com.sytavex.datwrq.Users.UserProfileActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Arrays;
import java.util.Map;

/**
 * J19 messages tab, J20 chat, J21 voice call, between users made by signing up.
 *
 * <p>One process plays every phone, and it has one FirebaseAuth: whoever signed in last is the
 * current user of every screen, and the app asks for it anew at each use (getUserID()). So a
 * user's screens are opened while that user is signed in (signIn goes through the launcher), and
 * before a phone's screen is tapped, or before the callbacks that arrive on a phone are run, the
 * test signs that phone's user in with FirebaseAuth itself (on), as that phone's own auth would
 * hold them. In the call: Anna calls signed in as Anna; Bob signs in and opens his call screen,
 * where the ringing call reaches him, and accepts as Bob; Anna hangs up as Anna and the end runs as
 * Bob.
 */
public class ChatCallTest extends AppTest {

    /** The signed-in user of the phone whose code runs next. */
    private static void on(String username) {
        FirebaseAuth.getInstance().signInWithEmailAndPassword(username + "@example.com", "secret1");
    }

    /** Opens the chat with a candidate from the match tab's message icon. */
    private static ChatActivity chatFromMatch(HomeActivity home, String username) {
        row(matchList(home), R.id.tvUserNameMatch, username).findViewById(R.id.imgvMessageMatch).performClick();
        return next(home, ChatActivity.class);
    }

    private static void send(ChatActivity chat, String message) {
        type(chat, R.id.edtMessageChat, message);
        click(chat, R.id.imgvSendChat);
    }

    private static RecyclerView messagesTab(HomeActivity home) {
        click(home, R.id.navigation_messages);
        return home.findViewById(R.id.rcvUsersMessages);
    }

    private static int icon(Activity activity, int id) {
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void messagesTabListsConversationsNewestFirstAndClearsTheUnreadCount() {
        member("bob", false, 30);
        String bob = uid();
        member("carl", false, 30);
        HomeActivity anna = member("anna", true, 30);
        messagesTab(anna);
        assertTrue(visible(anna, R.id.lyvidemessenger));
        click(anna, R.id.tvGotochatting);
        assertNotNull(anna.findViewById(R.id.rcvUsersMatch));

        send(chatFromMatch(anna, "bob"), "Hi Bob");
        send(chatFromMatch(anna, "carl"), "Hi Carl");
        RecyclerView conversations = messagesTab(anna);
        assertFalse(visible(anna, R.id.lyvidemessenger));
        assertEquals(Arrays.asList("carl", "bob"), texts(conversations, R.id.tvUsernameMessaging));
        View newest = rows(conversations).get(0);
        assertEquals("Hi Carl", text(newest, R.id.tvLastMessages));
        assertEquals(anna.getString(R.string.time_just_now), text(newest, R.id.tvTimeLastMsg));
        assertFalse(newest.findViewById(R.id.imgvNewMsg).isShown());

        HomeActivity bobHome = signIn("bob@example.com");
        assertEquals(1L, read("\u0441\u043eunt_n\u043etlfl", bob, "\u0441\u043euntmsg"));
        View fromAnna = rows(messagesTab(bobHome)).get(0);
        assertEquals(0L, read("\u0441\u043eunt_n\u043etlfl", bob, "\u0441\u043euntmsg"));
        assertEquals("anna", text(fromAnna, R.id.tvUsernameMessaging));
        assertEquals("Hi Bob", text(fromAnna, R.id.tvLastMessages));
        assertTrue(fromAnna.findViewById(R.id.imgvNewMsg).isShown());
        fromAnna.performClick();
        next(bobHome, ChatActivity.class);
        assertFalse(rows(messagesTab(bobHome)).get(0).findViewById(R.id.imgvNewMsg).isShown());
    }

    /**
     * A row shows its partner's thumbnail, fetched when not cached; once the rows are bound again,
     * one partner's new thumbnail goes into no other row.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void rowsShowEachPartnersOwnPhoto() throws Exception {
        member("bob", false, 30);
        member("carl", false, 30);
        String carl = uid();
        HomeActivity anna = member("anna", true, 30);
        send(chatFromMatch(anna, "bob"), "Hi Bob");
        send(chatFromMatch(anna, "carl"), "Hi Carl");
        photo(carl, Color.GREEN, "thumbPh\u043et\u043ePr\u043efll\u0435");
        RecyclerView conversations = messagesTab(anna);
        PostsTest.assertColour(Color.GREEN, PostsTest.colour(
                row(conversations, R.id.tvUsernameMessaging, "carl").findViewById(R.id.imgProfileUsername)));

        // Dave writes while Anna's list shows, and the rows are bound again, each maybe to another.
        send(chatFromMatch(member("dave", false, 30), "anna"), "Hi Anna");
        assertEquals(Arrays.asList("dave", "carl", "bob"), texts(conversations, R.id.tvUsernameMessaging));
        ImageView bobPhoto = row(conversations, R.id.tvUsernameMessaging, "bob").findViewById(R.id.imgProfileUsername);
        Drawable shown = bobPhoto.getDrawable();
        photo(carl, Color.RED, "thumbPh\u043et\u043ePr\u043efll\u0435");
        assertSame(shown, bobPhoto.getDrawable());
    }

    /** A long press asks before deleting, opens no chat, and deletes only one's own copy. */
    @Test
    public void longPressDeletesOnlyOwnCopyOfTheConversation() {
        member("bob", false, 30);
        String bob = uid();
        HomeActivity anna = member("anna", true, 30);
        String annaId = uid();
        send(chatFromMatch(anna, "bob"), "Hi Bob");
        RecyclerView conversations = messagesTab(anna);

        longPress(rows(conversations).get(0));
        assertNull(shadowOf(anna).getNextStartedActivity());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.btnCancel).performClick();
        idle();
        assertFalse(dialog.isShowing());
        assertEquals(1, rows(conversations).size());

        longPress(rows(conversations).get(0));
        ShadowDialog.getLatestDialog().findViewById(R.id.btndeletechat).performClick();
        idle();
        assertTrue(rows(conversations).isEmpty());
        assertTrue(visible(anna, R.id.lyvidemessenger));
        assertNull(read("\u0441h\u0430t", annaId));
        assertNull(read("m\u0435ss\u0430g\u0435s", annaId));
        assertNotNull(read("\u0441h\u0430t", bob, annaId, "Tlm\u0435\u0410g\u043e"));
        assertEquals(1, ((Map<?, ?>) read("m\u0435ss\u0430g\u0435s", bob, annaId)).size());
    }

    @Test
    public void chatSendsAndReadsBothWaysWithSeenMarksCountersAndPresence() {
        member("bob", false, 30);
        String bob = uid();
        HomeActivity annaHome = member("anna", true, 30);
        String anna = uid();
        ChatActivity annaChat = chatFromMatch(annaHome, "bob");
        assertEquals("Firstbob Lastbob", text(annaChat, R.id.tvFullnameChat));
        assertEquals(annaChat.getString(R.string.online), text(annaChat, R.id.tvOnlineChat));
        send(annaChat, "Hi Bob");
        assertEquals("", text(annaChat, R.id.edtMessageChat));
        RecyclerView annaRows = annaChat.findViewById(R.id.rcvChat);
        assertEquals(Arrays.asList("Hi Bob"), texts(annaRows, R.id.tvMessageChat));
        Map<?, ?> sent = (Map<?, ?>) read("m\u0435ss\u0430g\u0435s", bob, anna);
        String key = (String) sent.keySet().iterator().next();
        assertEquals("f\u0430ls\u0435", read("m\u0435ss\u0430g\u0435s", bob, anna, key, "s\u0435\u0435n"));
        assertEquals(anna, read("m\u0435ss\u0430g\u0435s", anna, bob, key, "fr\u043em"));
        assertTrue(read("\u0441h\u0430t", anna, bob, "Tlm\u0435\u0410g\u043e") instanceof Long);
        assertEquals(1L, read("\u0441\u043eunt_n\u043etlfl", bob, "\u0441\u043euntmsg"));
        send(annaChat, "Still there?");
        assertEquals(2L, read("\u0441\u043eunt_n\u043etlfl", bob, "\u0441\u043euntmsg"));
        click(annaChat, R.id.imgvCallChat);
        assertEquals(bob, next(annaChat, CallingActivity.class).getIntent().getStringExtra("fr\u043em_us\u0435r_ld"));

        HomeActivity bobHome = signIn("bob@example.com");
        rows(messagesTab(bobHome)).get(0).performClick();
        ChatActivity bobChat = next(bobHome, ChatActivity.class);
        assertEquals(0L, read("\u0441\u043eunt_n\u043etlfl", bob, "\u0441\u043euntmsg"));
        assertEquals(Arrays.asList("Hi Bob", "Still there?"), texts((RecyclerView) bobChat.findViewById(R.id.rcvChat), R.id.tvMessageChat));
        assertEquals("tru\u0435", read("m\u0435ss\u0430g\u0435s", bob, anna, key, "s\u0435\u0435n"));
        assertEquals("tru\u0435", read("m\u0435ss\u0430g\u0435s", anna, bob, key, "s\u0435\u0435n"));

        send(bobChat, "Hi Anna");
        assertEquals(Arrays.asList("Hi Bob", "Still there?", "Hi Anna"), texts(annaRows, R.id.tvMessageChat));
        assertEquals(1L, read("\u0441\u043eunt_n\u043etlfl", anna, "\u0441\u043euntmsg"));

        ((Toolbar) bobHome.findViewById(R.id.toolbarHome)).getMenu().performIdentifierAction(R.id.itemLogOut, 0);
        idle();
        assertEquals(annaChat.getString(R.string.time_just_now), text(annaChat, R.id.tvOnlineChat));
    }

    @Test
    public void callScreenTapsWaitForItsStateAndAStoppedScreenNoLongerFollowsTheCall() {
        member("bob", false, 30);
        String bob = uid();
        HomeActivity annaHome = member("anna", true, 30);
        String anna = uid();
        ChatActivity annaChat = chatFromMatch(annaHome, "bob");
        click(annaChat, R.id.imgvCallChat);
        ActivityController<CallingActivity> screen = Robolectric.buildActivity(CallingActivity.class,
                shadowOf(annaChat).getNextStartedActivity()).create();
        CallingActivity annaCall = screen.get();
        // A tap before the screen has read the call's state (it reads it once started) places no call.
        annaCall.findViewById(R.id.btnMySendCall).performClick();
        screen.start().resume().visible();
        idle();
        assertNull(read("\u0421\u0430lllng", anna, bob));

        // Once stopped, the screen no longer rings for a call from Bob.
        screen.pause().stop();
        FirebaseDatabase.getInstance().getReference().child("\u0421\u0430lllng").child(anna).child(bob)
                .child("\u0441\u0430ll").setValue("f\u0430ls\u0435");
        idle();
        assertFalse(visible(annaCall, R.id.btnMyHangUp));
    }

    @Test
    public void voiceCallRingsTheCalleeWhoAcceptsThenSpeakerMuteTimeAndHangUp() {
        member("bob", false, 30);
        String bob = uid();
        member("anna", true, 30);
        String anna = uid();
        // Anna's phone: she opens her chat with Bob and his call screen, and calls.
        HomeActivity annaHome = signIn("anna@example.com");
        ChatActivity annaChat = chatFromMatch(annaHome, "bob");
        click(annaChat, R.id.imgvCallChat);
        CallingActivity annaCall = next(annaChat, CallingActivity.class);
        assertEquals("Firstbob Lastbob", text(annaCall, R.id.tvusernameVoiceCall));
        click(annaCall, R.id.btnMySendCall);
        assertEquals(annaCall.getString(R.string.ringing), text(annaCall, R.id.tvcallState));
        assertTrue(visible(annaCall, R.id.btnMyHangUp));
        assertFalse(visible(annaCall, R.id.btnMySendCall));

        // Bob's phone: the call is in his notification centre's calls tab; from its row he opens
        // Anna's profile, her chat and the call screen, where the ringing call reaches him.
        HomeActivity bobHome = signIn("bob@example.com");
        assertEquals(1L, read("\u0441\u043eunt_n\u043etlfl", bob, "\u0441\u043eunt"));
        ((Toolbar) bobHome.findViewById(R.id.toolbarHome)).getMenu().performIdentifierAction(R.id.itemNotifications, 0);
        NotificationActivity notifications = next(bobHome, NotificationActivity.class);
        ((ViewPager) notifications.findViewById(R.id.containerNotification)).setCurrentItem(3);
        idle();
        RecyclerView calls = notifications.findViewById(R.id.rcvIncomingCallNotifi);
        assertEquals(Arrays.asList("anna"), texts(calls, R.id.tvUsernameIncomingCallNotifi));
        calls.getChildAt(0).performClick();
        UserProfileActivity profile = next(notifications, UserProfileActivity.class);
        click(profile, R.id.btnMessage);
        ChatActivity bobChat = next(profile, ChatActivity.class);
        click(bobChat, R.id.imgvCallChat);
        CallingActivity bobCall = next(bobChat, CallingActivity.class);
        assertTrue(visible(bobCall, R.id.btnMySendCall));
        assertTrue(visible(bobCall, R.id.btnMyHangUp));

        // Bob accepts.
        click(bobCall, R.id.btnMySendCall);
        for (CallingActivity end : Arrays.asList(annaCall, bobCall)) {
            assertEquals(end.getString(R.string.connected), text(end, R.id.tvcallState));
            assertTrue(visible(end, R.id.imgvMute));
            assertTrue(visible(end, R.id.imgvSpeaker));
            assertTrue(visible(end, R.id.btnMyHangUp));
            assertFalse(visible(end, R.id.btnMySendCall));
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("00:03", text(annaCall, R.id.tvCallingTime));

        AudioManager audio = (AudioManager) bobCall.getSystemService(Context.AUDIO_SERVICE);
        click(bobCall, R.id.imgvSpeaker);
        assertTrue(audio.isSpeakerphoneOn());
        assertEquals(R.mipmap.speaker_on, icon(bobCall, R.id.imgvSpeaker));
        click(bobCall, R.id.imgvSpeaker);
        assertFalse(audio.isSpeakerphoneOn());
        assertEquals(R.mipmap.speaker_off, icon(bobCall, R.id.imgvSpeaker));
        click(bobCall, R.id.imgvMute);
        assertTrue(audio.isMicrophoneMute());
        assertEquals(R.mipmap.muted, icon(bobCall, R.id.imgvMute));
        click(bobCall, R.id.imgvMute);
        assertFalse(audio.isMicrophoneMute());

        // Anna hangs up; the end reaches Bob's phone.
        on("anna");
        annaCall.findViewById(R.id.btnMyHangUp).performClick();
        on("bob");
        idle();
        assertTrue(annaCall.isFinishing());
        assertEquals(bobCall.getString(R.string.call_ended), text(bobCall, R.id.tvcallState));
        assertTrue(visible(bobCall, R.id.btnMySendCall));
        assertFalse(visible(bobCall, R.id.btnMyHangUp));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("00:03", text(annaCall, R.id.tvCallingTime));
        assertNull(read("\u0421\u0430lllng", anna, bob));
        assertNull(read("\u0421\u0430lllng", bob, anna));
    }
}
