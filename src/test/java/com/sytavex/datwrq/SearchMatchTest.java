/*
 * Covers the search tab, the search-by-username screen and the match tab with real users saved
 * through the profile editor. member creates and indexes each user and leaves them signed in, so
 * the last member call decides who is searching. search fills the tab's country, sex and
 * age-bracket inputs and presses search. matchList opens the match tab. texts reads one TextView
 * from each row of a list. The tests check which usernames show and in what order, what a heart
 * tap stores and removes, and that taps open the right profile or chat with the uid as an extra.
 */
package com.sytavex.datwrq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.Spinner;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;
import com.hbb20.CountryCodePicker;
import com.sytavex.datwrq.Chat.ChatActivity;
import com.sytavex.datwrq.Home.HomeActivity;
import com.sytavex.datwrq.Home.SearchByUsernameActivity;
import com.sytavex.datwrq.MyProfile.EditProfileActivity;
import com.sytavex.datwrq.MyProfile.ProfileActivity;
import com.sytavex.datwrq.Users.UserProfileActivity;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

/** J16 search tab, J17 search by username, J18 match tab; the age brackets and the like toggle. */
public class SearchMatchTest extends AppTest {

    /**
     * Signs a new user up (age years old) and saves their profile once with Sweden as live-in and
     * origin country, through Home, the profile's About tab and EditProfileActivity, which is what
     * puts a user into the search and match index. Leaves that user signed in.
     */
    static HomeActivity member(String username, boolean woman, int age) {
        // Signing out first lets signUp start from no current user even when an earlier member
        // call left someone signed in.
        FirebaseAuth.getInstance().signOut();
        int year = Calendar.getInstance().get(Calendar.YEAR);
        // The birth year is passed as the current year minus age as a string, so age 30 passes the
        // year thirty before the current one.
        HomeActivity home = signUp(username, username + "@example.com", woman, String.valueOf(year - age));
        click(home, R.id.imgProfileMyHome);
        ProfileActivity profile = next(home, ProfileActivity.class);
        selectTab(profile, R.id.lyTabs, 1);
        click(profile, R.id.imgEdit);
        EditProfileActivity edit = next(profile, EditProfileActivity.class);
        ((CountryCodePicker) edit.findViewById(R.id.imgvAddlocationLivein)).setCountryForNameCode("SE");
        ((CountryCodePicker) edit.findViewById(R.id.imgvAddlocationOrigin)).setCountryForNameCode("SE");
        ((Spinner) edit.findViewById(R.id.spRelation)).setSelection(1);
        click(edit, R.id.imgvSaveEditProfile);
        return home;
    }

    /**
     * Rows come in the order rows(list) returns them, and each adds the text of its view with that
     * id.
     */
    static List<String> texts(RecyclerView list, int id) {
        List<String> texts = new ArrayList<>();
        for (View row : rows(list)) {
            texts.add(text(row, id));
        }
        return texts;
    }

    static RecyclerView matchList(HomeActivity home) {
        click(home, R.id.navigation_match);
        return home.findViewById(R.id.rcvUsersMatch);
    }

    private static void assertOpensProfileOf(Activity from, String uid) {
        UserProfileActivity profile = next(from, UserProfileActivity.class);
        // The picked user's uid travels as a string extra under this key.
        assertEquals(uid, profile.getIntent().getStringExtra("fr\u043em_us\u0435r_ld"));
    }

    private static RecyclerView search(HomeActivity home, boolean women, String ages) {
        click(home, R.id.navigation_search);
        ((CountryCodePicker) home.findViewById(R.id.ccpSearch)).setCountryForNameCode("SE");
        ((RadioButton) home.findViewById(women ? R.id.rbWomanSearch : R.id.rbMenSearch)).setChecked(true);
        Spinner spinner = home.findViewById(R.id.spAgeSearch);
        // Selects every entry whose text equals ages. There is no break, so the last equal entry
        // wins. If none match, the spinner keeps its current selection.
        for (int i = 0; i < spinner.getCount(); i++) {
            if (spinner.getItemAtPosition(i).toString().equals(ages)) {
                spinner.setSelection(i);
            }
        }
        click(home, R.id.btnSearch);
        return home.findViewById(R.id.rcvSearch);
    }

    @Test
    public void searchTabFindsPeopleByCountrySexAndAgeAndOpensTheirProfile() {
        member("anna", true, 30);
        String anna = uid();
        member("dora", true, 20);
        HomeActivity bob = member("bob", false, 30);

        // Bob searches for women aged 26-35 in Sweden. Anna (30) is listed and Dora (20) is not.
        RecyclerView found = search(bob, true, "26-35");
        assertEquals(Collections.singletonList("anna"), texts(found, R.id.tvUsernameFollowReq));
        assertEquals("Firstanna Lastanna", text(rows(found).get(0), R.id.tvFullnameFollowReq));
        rows(found).get(0).performClick();
        assertOpensProfileOf(bob, anna);

        assertEquals(Collections.singletonList("dora"), texts(search(bob, true, "18-25"), R.id.tvUsernameFollowReq));
        // Searching men 26-35 returns Bob himself, so the searcher is not left out of his own
        // results.
        assertEquals(Collections.singletonList("bob"), texts(search(bob, false, "26-35"), R.id.tvUsernameFollowReq));
        // No man is in the 18-25 bracket, so the list has no rows.
        assertTrue(rows(search(bob, false, "18-25")).isEmpty());
    }

    @Test
    public void searchByUsernameListsWhileTypingAndOpensProfiles() {
        member("anna", true, 30);
        String anna = uid();
        HomeActivity bob = member("bob", false, 30);
        ((Toolbar) bob.findViewById(R.id.toolbarHome)).getMenu().performIdentifierAction(R.id.itemSearchByusername, 0);
        SearchByUsernameActivity search = next(bob, SearchByUsernameActivity.class);
        RecyclerView list = search.findViewById(R.id.rcvSearchByUsername);

        // Each call replaces the query. "b" and "a" each match just one of the two names, and
        // these cases do not tell prefix matching apart from substring matching.
        type(search, R.id.edtSearchbyUsername, "b");
        assertEquals(Collections.singletonList("bob"), texts(list, R.id.tvUsernameSearch));
        type(search, R.id.edtSearchbyUsername, "a");
        assertEquals(Collections.singletonList("anna"), texts(list, R.id.tvUsernameSearch));
        assertEquals("Firstanna Lastanna", text(row(list, R.id.tvUsernameSearch, "anna"), R.id.tvFullnameSearch));

        row(list, R.id.tvUsernameSearch, "anna").performClick();
        assertOpensProfileOf(search, anna);
        type(search, R.id.edtSearchbyUsername, "b");
        // Tapping one's own row opens ProfileActivity rather than UserProfileActivity.
        row(list, R.id.tvUsernameSearch, "bob").performClick();
        next(search, ProfileActivity.class);

        // An empty query hides the result list instead of listing everyone.
        type(search, R.id.edtSearchbyUsername, "");
        assertFalse(visible(search, R.id.rcvSearchByUsername));
    }

    @Test
    public void matchTabPromptsForAProfileThenListsCandidatesToLikeOpenAndMessage() {
        FirebaseAuth.getInstance().signOut();
        HomeActivity newcomer = signUp("carl", "carl@example.com", false, "1995");
        // Carl has never saved a profile, so the match tab shows the complete-profile layout,
        // whose link opens ProfileActivity.
        matchList(newcomer);
        assertTrue(visible(newcomer, R.id.lySearchCompleteProfiel));
        click(newcomer, R.id.tvGotoProfileSearch);
        next(newcomer, ProfileActivity.class);

        member("anna", true, 30);
        String anna = uid();
        HomeActivity bob = member("bob", false, 30);
        String bobId = uid();
        RecyclerView list = matchList(bob);
        assertFalse(visible(bob, R.id.lySearchCompleteProfiel));
        // Bob (man, 30) sees only Anna. Carl, a man without a saved profile, is not a candidate.
        assertEquals(Collections.singletonList("anna"), texts(list, R.id.tvUserNameMatch));

        View card = rows(list).get(0);
        // One heart tap writes five things: the like entry under Bob's likes for Anna, the
        // mirrored entry under Anna's fans for Bob, Anna's profile like count as the string "1", a
        // notification entry whose field is a Long, and Anna's notification count as the Long 1.
        card.findViewById(R.id.imgvHeartMatch).performClick();
        idle();
        assertEquals("ILlk\u0435d", read("llk\u0435s", bobId, "myLlk\u0435s", anna, "st\u0430t\u0435_llk\u0435"));
        assertEquals("lsLlk\u0435d", read("llk\u0435s", anna, "f\u0430ns", bobId, "st\u0430t\u0435_llk\u0435"));
        assertEquals("1", read("pr\u043efll\u0435_us\u0435r", anna, "llk\u0435s"));
        assertTrue(read("N\u043etlfl\u0441\u0430tl\u043ens_\u0430pp", "llk\u0435s", anna, bobId, "Tlm\u0435\u0410g\u043eLlk\u0435d") instanceof Long);
        assertEquals(1L, read("\u0441\u043eunt_n\u043etlfl", anna, "\u0441\u043eunt"));

        // On the same card, the photo opens Anna's profile and the message icon opens ChatActivity
        // with Anna's uid in the same extra.
        card.findViewById(R.id.imgvUserMatch).performClick();
        assertOpensProfileOf(bob, anna);
        card.findViewById(R.id.imgvMessageMatch).performClick();
        ChatActivity chat = next(bob, ChatActivity.class);
        assertEquals(anna, chat.getIntent().getStringExtra("fr\u043em_us\u0435r_ld"));
    }

    /**
     * The match list shows the other sex in one's own age bracket, the under-18 bracket included
     * (EditProfileActivity files it under "14-17"); newest profile first.
     */
    @Test
    public void matchCandidatesAreTheOtherSexInTheSameAgeBracketNewestFirst() {
        member("anna", true, 30);
        member("dora", true, 16);
        member("emma", true, 33);
        // Finn (16) sees only Dora (16). Anna (30) and Emma (33) are in another bracket.
        assertEquals(Collections.singletonList("dora"), texts(matchList(member("finn", false, 16)), R.id.tvUserNameMatch));
        // The horizontal list runs right to left: the first row (the newest entry) is at the right.
        List<String> cards = texts(matchList(member("bob", false, 30)), R.id.tvUserNameMatch);
        // Bob (30) gets Anna (30) and Emma (33), both in 26-35, and not Dora. After reversing,
        // Emma, saved after Anna, comes first.
        Collections.reverse(cards);
        assertEquals(Arrays.asList("emma", "anna"), cards);
    }

    /**
     * A heart tap likes, the next unlikes; the liked candidate is notified and counted each time
     * they are liked, whoever's profile was visited last.
     */
    @Test
    public void heartTogglesTheLikeAndNotifiesTheCandidateNotTheLastVisitedProfile() {
        member("anna", true, 30);
        String anna = uid();
        member("emma", true, 30);
        String emma = uid();
        HomeActivity bob = member("bob", false, 30);
        String bobId = uid();
        RecyclerView list = matchList(bob);
        // Opening Emma's profile first makes the last-visited profile differ from the candidate
        // liked next.
        row(list, R.id.tvUserNameMatch, "emma").findViewById(R.id.imgvUserMatch).performClick();
        assertOpensProfileOf(bob, emma);

        ImageView heart = row(list, R.id.tvUserNameMatch, "anna").findViewById(R.id.imgvHeartMatch);
        heart.performClick();
        idle();
        // The first tap switches the heart to the liked icon and notifies Anna. Nothing is written
        // for Emma.
        assertEquals(R.mipmap.heart_match_like_true, shadowOf(heart.getDrawable()).getCreatedFromResId());
        assertTrue(read("N\u043etlfl\u0441\u0430tl\u043ens_\u0430pp", "llk\u0435s", anna, bobId, "Tlm\u0435\u0410g\u043eLlk\u0435d") instanceof Long);
        assertNull(read("N\u043etlfl\u0441\u0430tl\u043ens_\u0430pp", "llk\u0435s", emma));
        assertEquals(1L, read("\u0441\u043eunt_n\u043etlfl", anna, "\u0441\u043eunt"));

        // The second tap restores the plain icon, removes both like entries and drops Anna's
        // profile count to "0".
        heart.performClick();
        idle();
        assertEquals(R.mipmap.heart_match_like, shadowOf(heart.getDrawable()).getCreatedFromResId());
        assertNull(read("llk\u0435s", bobId, "myLlk\u0435s", anna));
        assertNull(read("llk\u0435s", anna, "f\u0430ns", bobId));
        assertEquals("0", read("pr\u043efll\u0435_us\u0435r", anna, "llk\u0435s"));

        // Liking again brings the count back to "1", while the notification count reaches 2. An
        // unlike does not lower the notification count.
        heart.performClick();
        idle();
        assertEquals("1", read("pr\u043efll\u0435_us\u0435r", anna, "llk\u0435s"));
        assertEquals(2L, read("\u0441\u043eunt_n\u043etlfl", anna, "\u0441\u043eunt"));
    }

    /** Once the cards are bound again, one candidate's new photo goes into no other's card. */
    @Test
    public void aCandidatesNewPhotoStaysOutOfOtherCards() {
        member("anna", true, 30);
        String anna = uid();
        member("emma", true, 30);
        RecyclerView list = matchList(member("bob", false, 30));
        // Dora joins while Bob's list shows, and the cards are bound again, each maybe to another.
        member("dora", true, 30);
        ImageView emma = row(list, R.id.tvUserNameMatch, "emma").findViewById(R.id.imgvUserMatch);
        // The drawable object is kept, so assertSame below checks identity: Anna's new photo must
        // not replace the picture in Emma's card.
        Drawable shown = emma.getDrawable();
        photo(anna, Color.GREEN, "ph\u043et\u043ePr\u043efll\u0435");
        assertSame(shown, emma.getDrawable());
    }
}
