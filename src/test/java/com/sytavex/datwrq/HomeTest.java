/*
 * Drives the home screen of a freshly signed-up user: the header name and photo, the
 * bottom-navigation tabs swapping the fragment in frameLayout, the toolbar items each starting a
 * screen, and the badge and bell that track two counter children written straight into the
 * database. Three helpers read state off the views after each idle(): tab reports which fragment
 * is shown, icon reports which resource the bell was inflated from, and assertBadge checks the
 * number on the messages tab.
 */
package com.sytavex.datwrq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.graphics.Color;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.test.platform.app.InstrumentationRegistry;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.ittianyu.bottomnavigationviewex.BottomNavigationViewEx;
import com.sytavex.datwrq.Home.AboutAppActivity;
import com.sytavex.datwrq.Home.HomeActivity;
import com.sytavex.datwrq.Home.MatchFragment;
import com.sytavex.datwrq.Home.MessagesFragment;
import com.sytavex.datwrq.Home.NotificationActivity;
import com.sytavex.datwrq.Home.PostsFragment;
import com.sytavex.datwrq.Home.SearchByUsernameActivity;
import com.sytavex.datwrq.Home.SearchFragment;
import com.sytavex.datwrq.MyAccountSettings.AccountSettingsActivity;
import com.sytavex.datwrq.MyProfile.ProfileActivity;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;
import java.util.List;

import q.rorbin.badgeview.QBadgeView;

/** J6 the home screen: own name and photo, the tabs, the toolbar items, the badge and the bell. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeTest extends AppTest {

    /**
     * Compares fragment classes, because a tab tap replaces the fragment in frameLayout. If no
     * fragment were attached, findFragmentById would return null and getClass would throw
     * NullPointerException.
     */
    private static Class<?> tab(HomeActivity home) {
        return home.getSupportFragmentManager().findFragmentById(R.id.frameLayout).getClass();
    }

    /**
     * Resource id the bell's current drawable was created from, read through its Robolectric
     * shadow. Tests compare it with ic_notification for no activity and ic_notifi_active for
     * activity.
     */
    private static int icon(HomeActivity home) {
        MenuItem bell = ((Toolbar) home.findViewById(R.id.toolbarHome)).getMenu().findItem(R.id.itemNotifications);
        return shadowOf(bell.getIcon()).getCreatedFromResId();
    }

    /** Every badge drawn over the messages tab shows this number. */
    private static void assertBadge(HomeActivity home, int number) {
        // Item view 3 is the messages tab, the same position MessagesFragment holds in the tab
        // list of homeShowsNamePhotoTabsAndToolbarItems.
        ViewGroup messages = ((BottomNavigationViewEx) home.findViewById(R.id.bnvMain)).getBottomNavigationItemView(3);
        int badges = 0;
        for (int i = 0; i < messages.getChildCount(); i++) {
            if (messages.getChildAt(i) instanceof QBadgeView) {
                assertEquals(number, ((QBadgeView) messages.getChildAt(i)).getBadgeNumber());
                badges++;
            }
        }
        // Requiring at least one QBadgeView makes the check fail when no badge was drawn, instead
        // of passing with zero children.
        assertTrue(badges > 0);
    }

    /** J6. */
    @Test
    public void homeShowsNamePhotoTabsAndToolbarItems() throws Exception {
        // Signs anna up with a birth year of 1995. The true argument is what picks the woman
        // default picture asserted below.
        HomeActivity home = signUp("anna", "anna@example.com", true, "1995");
        String anna = uid();
        assertEquals("anna", ((TextView) home.findViewById(R.id.tvUsernameHome)).getText().toString());
        // No photo yet: her sex's default picture.
        assertEquals(R.mipmap.woman_defaultphoto,
                shadowOf(((ImageView) home.findViewById(R.id.imgProfileMyHome)).getDrawable()).getCreatedFromResId());
        // Tapping the header name is expected to start ProfileActivity.
        click(home, R.id.tvUsernameHome);
        next(home, ProfileActivity.class);

        // Her photo's thumbnail, stored as EditProfileActivity (J27) stores it.
        photo(anna, Color.GREEN, "thumbPh\u043et\u043ePr\u043efll\u0435");
        // Signs in again to get a fresh home that reads the thumbnail written just above. The
        // earlier home instance is not checked after this.
        home = signIn("anna@example.com");
        PostsTest.assertColour(Color.GREEN, PostsTest.colour(home.findViewById(R.id.imgProfileMyHome)));

        // Posts is the tab shown before any tap.
        assertEquals(PostsFragment.class, tab(home));
        List<Class<?>> tabs = Arrays.asList(PostsFragment.class, SearchFragment.class, MatchFragment.class,
                MessagesFragment.class);
        // Visits 1, 2, 3 and then 0, so the last tap goes back to Posts after leaving it. Index i
        // picks both the item view and the expected fragment class.
        for (int i : new int[] {1, 2, 3, 0}) {
            ((BottomNavigationViewEx) home.findViewById(R.id.bnvMain)).getBottomNavigationItemView(i).performClick();
            idle();
            assertEquals(tabs.get(i), tab(home));
        }

        // items and screens are parallel arrays: the toolbar item at index i must start the screen
        // at index i.
        int[] items = {R.id.itemNotifications, R.id.itemAboutApp, R.id.itemSettingAccount, R.id.itemSearchByusername};
        List<Class<? extends Activity>> screens = Arrays.asList(NotificationActivity.class, AboutAppActivity.class,
                AccountSettingsActivity.class, SearchByUsernameActivity.class);
        for (int i = 0; i < items.length; i++) {
            PostsTest.menu(home, items[i]);
            next(home, screens.get(i));
        }
    }

    /** The badge and the bell follow the count node live, also after a return to home. */
    @Test
    public void badgeAndBellFollowTheCountNode() {
        HomeActivity home = signUp("anna", "anna@example.com", true, "1995");
        assertBadge(home, 0);
        assertEquals(R.drawable.ic_notification, icon(home));

        // As messages (ChatActivity) and follow requests or likes raise them.
        DatabaseReference counts = FirebaseDatabase.getInstance().getReference()
                .child("\u0441\u043eunt_n\u043etlfl").child(uid());
        // The first counter feeds the badge, which shows 3. The second counter (2) only changes
        // the bell, as the asserts after idle() show.
        counts.child("\u0441\u043euntmsg").setValue(3);
        counts.child("\u0441\u043eunt").setValue(2);
        idle();
        assertBadge(home, 3);
        assertEquals(R.drawable.ic_notifi_active, icon(home));

        // Another screen goes over home and closes again.
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        // Runs pause, stop, restart, start and resume on the same instance, as when another screen
        // covers home and then closes. The zero values written next prove the counters are still
        // followed after this cycle.
        instrumentation.callActivityOnPause(home);
        instrumentation.callActivityOnStop(home);
        instrumentation.callActivityOnRestart(home);
        instrumentation.callActivityOnStart(home);
        instrumentation.callActivityOnResume(home);
        idle();

        // Both counters back to 0: the badge must read 0 and the bell must return to the plain
        // icon.
        counts.child("\u0441\u043euntmsg").setValue(0);
        counts.child("\u0441\u043eunt").setValue(0);
        idle();
        assertBadge(home, 0);
        assertEquals(R.drawable.ic_notification, icon(home));
        // The counter changes must not close home.
        assertFalse(home.isFinishing());
    }
}
