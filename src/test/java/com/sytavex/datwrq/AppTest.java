package com.sytavex.datwrq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.squareup.picasso.PicassoProvider;
import com.sytavex.datwrq.Home.HomeActivity;
import com.sytavex.datwrq.Home.SearchByUsernameActivity;
import com.sytavex.datwrq.Login.LoginAndRegisterActivity;
import com.sytavex.datwrq.Users.UserProfileActivity;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * The app as its users run it: the launcher activity under Robolectric, against the database,
 * auth and storage replacements in stubs/, wiped before each test as a fresh server would be.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    @Before
    public void freshServer() {
        FirebaseDatabase.reset();
        FirebaseAuth.reset();
        FirebaseStorage.reset();
        HomeActivity.isLogin = true;
        // The host installs the manifest's providers when the app starts; Robolectric leaves it
        // to the test.
        Robolectric.setupContentProvider(PicassoProvider.class);
        // A phone's screen is in touch mode.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        // The host's media player plays the app's ring tones.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                return new ShadowMediaPlayer.MediaInfo();
            }
        });
    }

    /** Lets shown Snackbars time out, as the next test's would otherwise wait behind them. */
    @After
    public void letMessagesTimeOut() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
    }

    /** Runs every callback the database, auth and views have posted. */
    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the launcher activity, as the launcher does. */
    protected static Activity launch() {
        Activity activity = Robolectric.buildActivity(LoginAndRegisterActivity.class).setup().get();
        idle();
        return activity;
    }

    /** Starts the activity that {@code from} started last, as Android would. */
    protected static <T extends Activity> T next(Activity from, Class<T> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity started from " + from.getClass().getSimpleName(), intent);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(expected, intent).setup().get();
        idle();
        return activity;
    }

    protected static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    protected static void selectTab(Activity activity, int tabsId, int position) {
        ((TabLayout) activity.findViewById(tabsId)).getTabAt(position).select();
        idle();
    }

    protected static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Signs a new user up through the launcher's sign-up page and returns the home screen it
     * opens. Birth year picks the age; woman picks the sex.
     */
    protected static HomeActivity signUp(String username, String email, boolean woman, String birthYear) {
        Activity login = launch();
        click(login, R.id.tvGoSignUp);
        type(login, R.id.edtFirstName, "First" + username);
        type(login, R.id.edtLastName, "Last" + username);
        type(login, R.id.edtUsernameSignUp, username);
        type(login, R.id.edtEmailSignUp, email);
        type(login, R.id.edtPassSignUp, "secret1");
        ((RadioButton) login.findViewById(woman ? R.id.rbWoman : R.id.rbMen)).setChecked(true);
        Spinner years = login.findViewById(R.id.spYear);
        for (int i = 0; i < years.getCount(); i++) {
            if (years.getItemAtPosition(i).toString().equals(birthYear)) {
                years.setSelection(i);
            }
        }
        ((CheckBox) login.findViewById(R.id.chbConditions)).setChecked(true);
        click(login, R.id.btnSignUp);
        return next(login, HomeActivity.class);
    }

    /** Signs out whoever is signed in and signs in again through the launcher's sign-in page. */
    protected static HomeActivity signIn(String email) {
        FirebaseAuth.getInstance().signOut();
        Activity login = launch();
        type(login, R.id.edtEmailSignIn, email);
        type(login, R.id.edtPassSignIn, "secret1");
        click(login, R.id.btnSignIn);
        return next(login, HomeActivity.class);
    }

    protected static String uid() {
        return FirebaseAuth.getInstance().getCurrentUser().getUid();
    }

    /** Reads a value from the database, as the app's one-shot listeners do. */
    protected static Object read(String... path) {
        DatabaseReference ref = FirebaseDatabase.getInstance().getReference();
        for (String child : path) {
            ref = ref.child(child);
        }
        final Object[] value = new Object[1];
        ref.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                value[0] = snapshot.getValue();
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        idle();
        return value[0];
    }

    /** True when a view with exactly this text is in the activity's window (a Snackbar too). */
    protected static boolean shows(Activity activity, int stringId) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        boolean shown = shows(activity.getWindow().getDecorView(), activity.getString(stringId));
        // Lets a Snackbar time out and slide away first: one made while another is up waits in a
        // queue that holds it only weakly, so a garbage collection there would drop it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        return shown;
    }

    private static boolean shows(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())
                && view.isShown()) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    protected static boolean visible(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** A list's rows, top to bottom (then left to right), after a layout pass as a phone screen makes. */
    protected static List<View> rows(RecyclerView list) {
        idle();
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        idle();
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(list.getChildAt(i));
        }
        rows.sort(Comparator.comparingInt(View::getTop).thenComparingInt(View::getLeft));
        return rows;
    }

    /** The list's row whose text view shows this text, or null. */
    protected static View row(RecyclerView list, int textId, String text) {
        for (View row : rows(list)) {
            TextView view = row.findViewById(textId);
            if (view != null && text.equals(view.getText().toString())) {
                return row;
            }
        }
        return null;
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** A tap on a toolbar's menu item. */
    protected static void menu(Activity activity, int toolbarId, int itemId) {
        ((Toolbar) activity.findViewById(toolbarId)).getMenu().performIdentifierAction(itemId, 0);
        idle();
    }

    /** Home's toolbar search by username: the name typed, that user's row tapped. */
    protected static UserProfileActivity visit(HomeActivity home, String username) {
        menu(home, R.id.toolbarHome, R.id.itemSearchByusername);
        SearchByUsernameActivity search = next(home, SearchByUsernameActivity.class);
        type(search, R.id.edtSearchbyUsername, username);
        View row = row((RecyclerView) search.findViewById(R.id.rcvSearchByUsername), R.id.tvUsernameSearch, username);
        assertNotNull(username + " not listed", row);
        row.performClick();
        idle();
        return next(search, UserProfileActivity.class);
    }

    /** A finger held on the view past the long-press time, then lifted. */
    protected static void longPress(View view) {
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5, 5, 0));
        idle();
    }

    /** Uploads a one-colour picture as the user's photo and links it under these profile children. */
    protected static void photo(String uid, int colour, String... children) {
        Bitmap bitmap = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(colour);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        StorageReference file = FirebaseStorage.getInstance().getReference()
                .child("thumb_\u0430ll_lm\u0430g\u0435s_us\u0435r").child(uid).child(colour + ".jpg");
        file.putBytes(png.toByteArray());
        for (String child : children) {
            FirebaseDatabase.getInstance().getReference().child("pr\u043efll\u0435_us\u0435r").child(uid).child(child)
                    .setValue(file.getDownloadUrl().getResult().toString());
        }
        idle();
    }
}
