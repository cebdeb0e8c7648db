/*
 * Exercises the signed-in user's own profile and everything reached from it: the posts, about and
 * photos tabs, cover and avatar changes, edit profile, the followers, following and likes lists,
 * the privacy switches and blocked users. Each test taps views, then reads the database paths the
 * app wrote, built from the key constants below plus user and post ids. Several helpers support
 * this. list lays each RecyclerView out at a fixed phone size so rows exist to find. picture and
 * pick feed gallery choices through a content-resolver stream and a chooser result. crop runs the
 * real cropper screen. Multi-user tests sign users up one after another and sign each back in
 * before that user's own taps.
 */
package com.sytavex.datwrq;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.firebase.auth.FirebaseAuth;
import com.hbb20.CountryCodePicker;

import com.sytavex.datwrq.Home.EditPostActivity;
import com.sytavex.datwrq.Home.HomeActivity;
import com.sytavex.datwrq.MyProfile.AddPicActivity;
import com.sytavex.datwrq.MyProfile.BlockedUsersActivity;
import com.sytavex.datwrq.MyProfile.EditProfileActivity;
import com.sytavex.datwrq.MyProfile.FollowersActivity;
import com.sytavex.datwrq.MyProfile.FollowingActivity;
import com.sytavex.datwrq.MyProfile.GrandPhotoProfileActivity;
import com.sytavex.datwrq.MyProfile.LikesActivity;
import com.sytavex.datwrq.MyProfile.PhotoPostActivity;
import com.sytavex.datwrq.MyProfile.ProfileActivity;
import com.sytavex.datwrq.MyProfile.SecurityProfileActivity;
import com.sytavex.datwrq.Users.UserProfileActivity;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import de.hdodenhof.circleimageview.CircleImageView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/** J23-J33: the signed-in user's own profile and the screens it opens. */
public class MyProfileTest extends AppTest {

    /**
     * Database child keys used in more than one test. Each is combined with ids into a path for
     * read() or write().
     */
    private static final String POST = "p\u043est";
    private static final String USERS = "us\u0435rs";
    private static final String PROFILE = "pr\u043efll\u0435_us\u0435r";
    private static final String IMAGES = "lm\u0430g\u0435s";
    private static final String THUMB = "thumb_pl\u0441tur\u0435";
    private static final String POST_IMAGE = "p\u043estIm\u0430g\u0435";
    private static final String TYPE = "typ\u0435l\u043e\u0441\u0430tl\u043enP\u043est";
    private static final String SEARCH = "s\u0435\u0430r\u0441h";

    /**
     * Opens the profile from the home header photo. Tests call it again after edits to get a fresh
     * ProfileActivity.
     */
    private static ProfileActivity openProfile(HomeActivity home) {
        click(home, R.id.imgProfileMyHome);
        return next(home, ProfileActivity.class);
    }

    /** Lays a list out as a phone screen would. */
    private static RecyclerView list(Activity activity, int listId) {
        RecyclerView list = activity.findViewById(listId);
        // Runs two measure and layout passes at 1080x1920 with idle() between them. Rows bound
        // after data arrives during the first pass become laid-out children in the second. Without
        // any layout, a RecyclerView has no children to search.
        for (int pass = 0; pass < 2; pass++) {
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1080, 1920);
            idle();
        }
        return list;
    }

    /** The shown row of a list whose text view holds the text. */
    private static View row(Activity activity, int listId, int textId, String text) {
        RecyclerView list = list(activity, listId);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Only VISIBLE rows are matched, so a row that binding has hidden is skipped even if
            // its text still equals the wanted one.
            if (row.getVisibility() == View.VISIBLE && text.equals(text(row, textId))) {
                return row;
            }
        }
        // Returns null when no shown row matches. Some callers assertNotNull; others dereference
        // the result directly and would throw.
        return null;
    }

    private static int rows(Activity activity, int listId) {
        RecyclerView list = list(activity, listId);
        int shown = 0;
        for (int i = 0; i < list.getChildCount(); i++) {
            // Counts visible children only, so rows hidden by binding do not count as shown posts
            // or photos.
            shown += list.getChildAt(i).getVisibility() == View.VISIBLE ? 1 : 0;
        }
        return shown;
    }

    /** Taps a tab of the profile: 0 posts, 1 about, 2 photos. */
    /** A picture in the gallery, as its content provider serves it. */
    private static Uri picture(String name) {
        // Builds a 40x30 solid blue PNG. The URI depends only on name, so two picks with the same
        // name share a URI. The supplier still returns a fresh ByteArrayInputStream each time it
        // is asked, so the picture can be read more than once.
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        final byte[] bytes = png.toByteArray();
        Uri uri = Uri.parse("content://media/external/images/media/" + name);
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(bytes));
        return uri;
    }

    /** Answers the chooser the activity opened last with the picked picture. */
    private static void pick(Activity activity, Uri picture) {
        // Robolectric records a start-for-result both in its for-result queue and in its plain
        // started queue. Both are popped here, so later checks such as
        // assertNull(getNextStartedActivity()) see only starts made after the pick.
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull(chooser);
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());
        // Returns RESULT_OK against the chooser intent itself, with the picture URI as data, the
        // way a gallery pick answers.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(picture));
        idle();
    }

    /**
     * Granted before a photo or cover tap, so the app goes straight to the chooser instead of
     * asking. coverChangeUploadsThePictureAndPostsIt is the test that covers the asking path.
     */
    private static void grantStorage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /**
     * Returns the dialog so a caller can dismiss it when the tapped button leaves it showing, as
     * the edit-post button does.
     */
    private static Dialog dialogClick(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(id).performClick();
        idle();
        return dialog;
    }

    /**
     * Depth-first search that returns the first view of the given type, the root included. It
     * reaches the GridLayout inside the border-colour dialog without knowing that view's id.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The single child key under a path (a post or an image entry). */
    private static String onlyKey(String... path) {
        // Asserts exactly one child. So this fails both when the expected write is missing and
        // when an extra entry appeared.
        Map<?, ?> children = (Map<?, ?>) read(path);
        assertEquals(1, children.size());
        return (String) children.keySet().iterator().next();
    }

    /** bob asks to follow anna and anna accepts on his profile; anna is signed in after. */
    private static void bobFollowsAnna(boolean bobLikesAnna) {
        // bob taps follow on anna's profile, and optionally the like. Then anna, signed in, must
        // see the accept label on bob's profile and tap it. Both accounts must already exist. anna
        // is left as the current user, which is why callers read uid() for anna right after.
        UserProfileActivity anna = visit(signIn("bob@example.com"), "anna");
        click(anna, R.id.btnFollow);
        if (bobLikesAnna) {
            click(anna, R.id.imgvLikeUser);
        }
        UserProfileActivity bob = visit(signIn("anna@example.com"), "bob");
        assertEquals(bob.getString(R.string.accept_btn), text(bob.getWindow().getDecorView(), R.id.btnFollow));
        click(bob, R.id.btnFollow);
    }

    /** Picks a picture on the photos tab and publishes it with AddPicActivity. */
    private static void addPicture(ProfileActivity profile, String description) {
        // Tab 2 is the photos tab. description serves as both the picture name and the post text,
        // so later rows can be found by that text. The add screen is expected to finish once it
        // publishes.
        selectTab(profile, R.id.lyTabs, 2);
        click(profile, R.id.btnAddPhoto);
        pick(profile, picture(description));
        AddPicActivity addPic = next(profile, AddPicActivity.class);
        type(addPic, R.id.edtDescriptionPic, description);
        click(addPic, R.id.imgvAddpic);
        assertTrue(addPic.isFinishing());
    }

    @Test
    public void profileShowsNamesCountsTabsAndMenu() {
        HomeActivity home = signUp("anna", "anna@example.com", true, "1995");
        click(home, R.id.tvUsernameHome);
        ProfileActivity profile = next(home, ProfileActivity.class);
        View root = profile.getWindow().getDecorView();
        assertEquals("Firstanna", text(root, R.id.tvFirstName));
        assertEquals("Lastanna", text(root, R.id.tvLastName));
        // Compares with the stored status rather than a fixed text, so the test does not depend on
        // the status sign-up writes.
        assertEquals(read(PROFILE, uid(), "st\u0430tus"), text(root, R.id.tvStatue));
        assertEquals("0", text(root, R.id.tvNbrFollowers));
        assertEquals("0", text(root, R.id.tvNbrFollowing));
        assertEquals("0", text(root, R.id.tvNbrLikes));
        ViewPager pager = profile.findViewById(R.id.container);
        // Three pages: 0 posts, 1 about and 2 photos, with title 2 equal to the photos label.
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(profile.getString(R.string.photos), pager.getAdapter().getPageTitle(2));

        Toolbar toolbar = profile.findViewById(R.id.toolbarProfile);
        toolbar.getMenu().performIdentifierAction(R.id.itemBlockedUsers, 0);
        next(profile, BlockedUsersActivity.class);
        toolbar.getMenu().performIdentifierAction(R.id.itemSecurityProfile, 0);
        next(profile, SecurityProfileActivity.class);
    }

    @Test
    public void myPostsTabLikesCommentsSharesEditsAndDeletesOwnPost() {
        HomeActivity home = signUp("anna", "anna@example.com", true, "1995");
        click(home, R.id.tvClickWtsinYourMind);
        type(home, R.id.edtTextPost, "Hello");
        click(home, R.id.imgvSendPost);
        String uid = uid();
        // The new text post is the only child under the user's POST path, and its key is reused
        // for the other paths below.
        String key = onlyKey(POST, uid);

        ProfileActivity profile = openProfile(home);
        View post = row(profile, R.id.rvPosts, R.id.tvTextPost, "Hello");
        assertNotNull(post);
        assertEquals(profile.getString(R.string.time_just_now), text(post, R.id.tvTimeAgoPost));

        // The like writes a state entry keyed by post and user and a flag on the post itself, and
        // the counter then shows 1.
        post.findViewById(R.id.lyLikePost).performClick();
        idle();
        assertEquals("lsLlk\u0435d", read("llk\u0435s_p\u043est", key, uid, "st\u0430t\u0435"));
        assertEquals("tru\u0435", read(POST, uid, key, "llk\u0435"));
        assertEquals("1", text(post, R.id.tvLikesPost));

        post.findViewById(R.id.lyCommentPost).performClick();
        idle();
        // Tapping the comment area makes the new-comment box VISIBLE. The comment is typed with
        // setText and sent with the share-comment button.
        assertEquals(View.VISIBLE, post.findViewById(R.id.lyNewComment).getVisibility());
        ((TextView) post.findViewById(R.id.edtWriteComment)).setText("Nice");
        post.findViewById(R.id.tvShareComment).performClick();
        idle();
        assertEquals(1, ((Map<?, ?>) read("\u0441\u043emm\u0435nt", key)).size());
        assertEquals("1", text(post, R.id.tvNmbCommentPost));

        post.findViewById(R.id.lySharePost).performClick();
        idle();
        assertEquals(1, ((Map<?, ?>) read("sh\u0430r\u0435s", key)).size());

        post.findViewById(R.id.imgvMenuPost).performClick();
        idle();
        // The edit button starts EditPostActivity with the post key as extra. The test dismisses
        // the dialog itself, because the menu is opened again next.
        dialogClick(R.id.btnEditPost);
        Intent edit = shadowOf(profile).getNextStartedActivity();
        assertEquals(EditPostActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(key, edit.getStringExtra("ldp\u043est"));
        ShadowDialog.getLatestDialog().dismiss();

        post.findViewById(R.id.imgvMenuPost).performClick();
        idle();
        dialogClick(R.id.btnDeletePost);
        assertNull(read(POST, uid, key));
        // After deletion, no visible post rows remain on the posts tab.
        assertEquals(0, rows(profile, R.id.rvPosts));
    }

    @Test
    public void myPostsRowShowsOnlyTheCountsOfThePostItShows() {
        HomeActivity home = signUp("anna", "anna@example.com", true, "1995");
        for (String text : new String[] {"One", "Two", "Three"}) {
            click(home, R.id.tvClickWtsinYourMind);
            type(home, R.id.edtTextPost, text);
            click(home, R.id.imgvSendPost);
        }
        ProfileActivity profile = openProfile(home);
        View one = row(profile, R.id.rvPosts, R.id.tvTextPost, "One");
        // Deleting "Three" makes the list rebind its rows.
        row(profile, R.id.rvPosts, R.id.tvTextPost, "Three").findViewById(R.id.imgvMenuPost).performClick();
        idle();
        dialogClick(R.id.btnDeletePost);
        // The rows are bound again, the one that showed "One" now to "Two".
        View two = row(profile, R.id.rvPosts, R.id.tvTextPost, "Two");
        // Same View object: the row that showed "One" now shows "Two". This sets up a recycled row
        // bound to a different post.
        assertEquals(one, two);
        one = row(profile, R.id.rvPosts, R.id.tvTextPost, "One");
        one.findViewById(R.id.lyCommentPost).performClick();
        idle();
        ((TextView) one.findViewById(R.id.edtWriteComment)).setText("Nice");
        one.findViewById(R.id.tvShareComment).performClick();
        idle();
        assertEquals("1", text(one, R.id.tvNmbCommentPost));
        // The comment raises only the row now showing "One". The recycled row keeps the count of
        // the post it shows (0), not the post it showed before.
        assertEquals("0", text(two, R.id.tvNmbCommentPost));
    }

    @Test
    public void aboutTabShowsDetailsAndItsEditIconOpensEditProfile() {
        ProfileActivity profile = openProfile(signUp("anna", "anna@example.com", true, "1995"));
        View root = profile.getWindow().getDecorView();
        selectTab(profile, R.id.lyTabs, 1);
        // Expects the plain difference between the current year and 1995. By contrast,
        // aboutTabAgeCountsFromTheBirthDay writes a 31 December birthday and expects one year
        // less.
        int age = Calendar.getInstance().get(Calendar.YEAR) - 1995;
        assertEquals(String.valueOf(age), text(root, R.id.tvAgeProfile));
        assertEquals(" / 1995", text(root, R.id.tvYearsBirth));
        assertEquals("W\u043em\u0430n", text(root, R.id.tvSex));

        click(profile, R.id.imgEdit);
        EditProfileActivity edit = next(profile, EditProfileActivity.class);
        // The edit screen opens prefilled with the stored first and last names.
        assertEquals("Firstanna", text(edit.getWindow().getDecorView(), R.id.edtFirstNameEditProfile));
        assertEquals("Lastanna", text(edit.getWindow().getDecorView(), R.id.edtLastNameEditProfile));
    }

    @Test
    public void addPictureWithDescriptionPostsItAndListsItOnThePhotosTab() {
        ProfileActivity profile = openProfile(signUp("anna", "anna@example.com", true, "1995"));
        String uid = uid();
        addPicture(profile, "Beach");

        // Publishing one picture yields one post. Its image link equals the thumbnail of the
        // single entry in the user's images list.
        String key = onlyKey(POST, uid);
        String link = (String) read(POST, uid, key, POST_IMAGE);
        assertEquals(link, read(USERS, uid, IMAGES, onlyKey(USERS, uid, IMAGES), THUMB));
        assertEquals("Beach", read(POST, uid, key, "t\u0435xtP\u043est"));
        assertTrue(read(POST, uid, key, "tlm\u0435_p\u043est_\u0430g\u043e") instanceof Long);
        assertEquals("typ\u0435p\u043est_lm\u0430g\u0435", read(POST, uid, key, TYPE));
        assertEquals("typ\u0435p\u043est_t\u0435xt", read(POST, uid, key, "typ\u0435_p\u043est_t\u0435xt"));
        // One photo row, and the same post also appears on the posts tab under its description.
        assertEquals(1, rows(profile, R.id.rcvPhotos));
        selectTab(profile, R.id.lyTabs, 0);
        assertNotNull(row(profile, R.id.rvPosts, R.id.tvTextPost, "Beach"));
    }

    @Test
    public void photosTabOpensThePhotoPostToLikeCommentShareAndDelete() {
        ProfileActivity profile = openProfile(signUp("anna", "anna@example.com", true, "1995"));
        String uid = uid();
        addPicture(profile, "Beach");
        String key = onlyKey(POST, uid);
        RecyclerView photos = profile.findViewById(R.id.rcvPhotos);
        // Called only for its layout passes, so the photos list has a child to tap.
        rows(profile, R.id.rcvPhotos);
        photos.getChildAt(0).performClick();
        PhotoPostActivity photo = next(profile, PhotoPostActivity.class);
        View root = photo.getWindow().getDecorView();
        assertEquals("Beach", text(root, R.id.tvTextPost));
        assertEquals(photo.getString(R.string.time_just_now), text(root, R.id.tvTimeAgoPost));

        click(photo, R.id.lyLikePost);
        assertEquals("tru\u0435", read(POST, uid, key, "llk\u0435"));
        assertEquals("1", text(root, R.id.tvLikesPost));
        click(photo, R.id.lyCommentPost);
        type(photo, R.id.edtWriteComment, "Nice");
        click(photo, R.id.tvShareComment);
        assertEquals("1", text(root, R.id.tvNmbCommentPost));
        click(photo, R.id.lySharePost);
        assertEquals(1, ((Map<?, ?>) read("sh\u0430r\u0435s", key)).size());

        // Tapping the picture starts GrandPhotoProfileActivity; it is only checked as a start, not
        // built.
        click(photo, R.id.imgvPhotoPost);
        Intent large = shadowOf(photo).getNextStartedActivity();
        assertEquals(GrandPhotoProfileActivity.class.getName(), large.getComponent().getClassName());

        click(photo, R.id.imgvMenuPost);
        // The edit button leaves its dialog showing, so it is dismissed before the menu is opened
        // again.
        dialogClick(R.id.btnEditPost).dismiss();
        assertEquals(key, shadowOf(photo).getNextStartedActivity().getStringExtra("ldp\u043est"));
        click(photo, R.id.imgvMenuPost);
        dialogClick(R.id.btnDeletePost);
        assertNull(read(POST, uid, key));
        // Deleting the only photo post removes the post and the whole images list, since it held
        // just that entry.
        assertNull(read(USERS, uid, IMAGES));
        assertEquals(0, rows(profile, R.id.rcvPhotos));
    }

    @Test
    public void coverChangeUploadsThePictureAndPostsIt() throws Exception {
        ProfileActivity profile = openProfile(signUp("anna", "anna@example.com", true, "1995"));
        String uid = uid();
        click(profile, R.id.btnUpdateCover);
        // Without the permission, the first tap requests READ_EXTERNAL_STORAGE. Robolectric also
        // records that request as a started activity with ACTION_REQUEST_PERMISSIONS, which is
        // popped on the next line.
        ShadowActivity.PermissionsRequest asked = shadowOf(profile).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, asked.requestedPermissions[0]);
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(profile).getNextStartedActivity().getAction());
        // Answers the request directly. A denial must start nothing, and only after granting and
        // answering again with PERMISSION_GRANTED is there a chooser for pick to answer.
        profile.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        assertNull(shadowOf(profile).getNextStartedActivity());
        grantStorage();
        profile.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        Uri picked = picture("cover");
        pick(profile, picked);

        // The cover link serves the picked picture; the post and the photo list share its thumbnail.
        String cover = (String) read(PROFILE, uid, "ph\u043et\u043e\u0421\u043ev\u0435r");
        // The stored cover link, fetched over its URL, must return exactly the bytes of the picked
        // picture.
        assertArrayEquals(RuntimeEnvironment.getApplication().getContentResolver().openInputStream(picked).readAllBytes(),
                new URL(cover).openStream().readAllBytes());
        String key = onlyKey(POST, uid);
        String thumb = (String) read(USERS, uid, IMAGES, onlyKey(USERS, uid, IMAGES), THUMB);
        assertEquals(thumb, read(POST, uid, key, POST_IMAGE));
        assertEquals("upd\u0430t\u0435_\u0441\u043ev\u0435r", read(POST, uid, key, TYPE));
        // The cover progress bar is hidden once the upload and post are done.
        assertFalse(visible(profile, R.id.pbChangeCoverProfile));
        selectTab(profile, R.id.lyTabs, 2);
        assertEquals(1, rows(profile, R.id.rcvPhotos));

        // A cover picked a second later gets files of its own; the first post keeps its picture.
        Thread.sleep(1000);
        // Picks a picture with the same name, so the same URI and bytes, one second after the
        // first. Two distinct links in the list then mean the second upload was stored apart from
        // the first.
        click(profile, R.id.btnUpdateCover);
        pick(profile, picture("cover"));
        assertEquals(2, photoLinks(uid));
    }

    /** How many different links the user's photo list holds. */
    private static int photoLinks(String uid) {
        // A set merges duplicates: two image entries pointing at the same link count as one, so a
        // count of 2 needs two different links.
        Set<Object> links = new HashSet<>();
        for (Object image : ((Map<?, ?>) read(USERS, uid, IMAGES)).values()) {
            links.add(((Map<?, ?>) image).get(THUMB));
        }
        return links.size();
    }

    @Test
    public void coverPickThatCannotBeReadStopsWithAMessage() {
        ProfileActivity profile = openProfile(signUp("anna", "anna@example.com", true, "1995"));
        grantStorage();
        click(profile, R.id.btnUpdateCover);
        // Every read from this URI throws IOException, so the app cannot load the picked cover.
        Uri unreadable = Uri.parse("content://media/external/images/media/offline");
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(unreadable,
                () -> new InputStream() {
                    @Override
                    public int read() throws IOException {
                        throw new IOException("not available offline");
                    }
                });
        pick(profile, unreadable);
        assertFalse(visible(profile, R.id.pbChangeCoverProfile));
        assertEquals(profile.getString(R.string.snackbar_ErrorChangingImage), ShadowToast.getTextOfLatestToast());
        // On failure, the progress bar is hidden, the error toast appears, and nothing is written
        // under the user's POST path.
        assertNull(read(POST, uid()));
    }

    @Test
    public void avatarOpensThePhotoFullScreenOnceEvenWhenTheProfileChangesLater() {
        ProfileActivity profile = openProfile(signUp("anna", "anna@example.com", true, "1995"));
        grantStorage();
        click(profile, R.id.btnEditProfile);
        EditProfileActivity edit = next(profile, EditProfileActivity.class);
        click(edit, R.id.btnChangePhoto);
        pick(edit, picture("face"));
        // Changes the avatar through pick and crop, so the profile has a stored photo link to
        // open.
        crop(edit);

        click(profile, R.id.civProfilePhoto);
        GrandPhotoProfileActivity large = next(profile, GrandPhotoProfileActivity.class);
        // The full-screen screen receives the stored photo link as its extra.
        assertEquals(read(PROFILE, uid(), "ph\u043et\u043ePr\u043efll\u0435"),
                large.getIntent().getStringExtra("urlph\u043et\u043e"));
        assertNotNull(large.findViewById(R.id.imgvGranPhotoProfile));

        click(profile, R.id.btnUpdateCover);
        pick(profile, picture("cover"));
        // pick already popped the chooser entries. A null here means the later cover change did
        // not open the full-screen photo a second time.
        assertNull(shadowOf(profile).getNextStartedActivity());
    }

    @Test
    public void coverChangeIndexesAnUnderEighteenUserInSearch() {
        // tom, born 2012 and not a woman, is expected in the 14-17 band of the search index.
        ProfileActivity profile = openProfile(signUp("tom", "tom@example.com", false, "2012"));
        String uid = uid();
        click(profile, R.id.btnEditProfile);
        EditProfileActivity edit = next(profile, EditProfileActivity.class);
        ((CountryCodePicker) edit.findViewById(R.id.imgvAddlocationLivein)).setCountryForNameCode("FR");
        ((CountryCodePicker) edit.findViewById(R.id.imgvAddlocationOrigin)).setCountryForNameCode("FR");
        // Sets and saves both countries first, so the later cover change has a country to index
        // him under.
        click(edit, R.id.imgvSaveEditProfile);

        grantStorage();
        click(profile, R.id.btnUpdateCover);
        pick(profile, picture("cover"));
        assertEquals(uid, read(SEARCH, "France", "M\u0430n", "14-17", uid, "us\u0435rID"));
        assertEquals("upd\u0430t\u0435_\u0441\u043ev\u0435r", read(POST, uid, onlyKey(POST, uid), TYPE));
    }

    @Test
    public void photoChangesAndSharesReachFollowersOnceUnderTheOwnPostKey() {
        signUp("anna", "anna@example.com", true, "1995");
        FirebaseAuth.getInstance().signOut();
        signUp("bob", "bob@example.com", false, "1990");
        String bob = uid();
        bobFollowsAnna(false);
        // After bobFollowsAnna, anna is the signed-in user, so uid() is hers.
        String anna = uid();
        ProfileActivity profile = openProfile(signIn("anna@example.com"));
        grantStorage();

        click(profile, R.id.btnUpdateCover);
        pick(profile, picture("cover"));
        String coverPost = onlyKey(POST, anna);
        // The cover post is copied to follower bob under the same key, with the same image and
        // type.
        assertEquals(read(POST, anna, coverPost, POST_IMAGE), read(POST, bob, coverPost, POST_IMAGE));
        assertEquals("upd\u0430t\u0435_\u0441\u043ev\u0435r", read(POST, bob, coverPost, TYPE));

        click(profile, R.id.btnEditProfile);
        EditProfileActivity edit = next(profile, EditProfileActivity.class);
        click(edit, R.id.btnChangePhoto);
        pick(edit, picture("face"));
        crop(edit);
        Map<?, ?> posts = (Map<?, ?>) read(POST, anna);
        // The avatar change adds a second post, and each of anna's post keys has an image under
        // bob's path too.
        assertEquals(2, posts.size());
        for (Object key : posts.keySet()) {
            assertNotNull(read(POST, bob, (String) key, POST_IMAGE));
        }

        addPicture(profile, "Beach");
        posts = (Map<?, ?>) read(POST, anna);
        assertEquals(3, posts.size());
        // After the added picture, bob holds exactly anna's three keys, so no post reached him
        // twice.
        assertEquals(posts.keySet(), ((Map<?, ?>) read(POST, bob)).keySet());

        // Shared from the posts tab and from a photo post, then all deleted: a later follower
        // brings none of them back.
        selectTab(profile, R.id.lyTabs, 0);
        list(profile, R.id.rvPosts).getChildAt(0).findViewById(R.id.lySharePost).performClick();
        idle();
        selectTab(profile, R.id.lyTabs, 2);
        list(profile, R.id.rcvPhotos).getChildAt(0).performClick();
        click(next(profile, PhotoPostActivity.class), R.id.lySharePost);
        selectTab(profile, R.id.lyTabs, 0);
        // Always deletes the first visible row. rows() lays the list out again each pass, until no
        // post rows remain.
        while (rows(profile, R.id.rvPosts) > 0) {
            list(profile, R.id.rvPosts).getChildAt(0).findViewById(R.id.imgvMenuPost).performClick();
            idle();
            dialogClick(R.id.btnDeletePost);
        }
        // Deleting every post also removes all of bob's copies.
        assertNull(read(POST, bob));
        FirebaseAuth.getInstance().signOut();
        // carl signs up and requests to follow anna, and anna accepts by tapping follow on carl's
        // profile.
        click(visit(signUp("carl", "carl@example.com", false, "1988"), "anna"), R.id.btnFollow);
        click(visit(signIn("anna@example.com"), "carl"), R.id.btnFollow);
        // Checked again after the new accepted follow: bob's copies must stay absent.
        assertNull(read(POST, bob));
    }

    private static void crop(Activity edit) {
        // The edit screen starts the cropper for result. As in pick, both Robolectric queues are
        // popped.
        ShadowActivity.IntentForResult request = shadowOf(edit).getNextStartedActivityForResult();
        assertEquals(request.intent.getComponent(), shadowOf(edit).getNextStartedActivity().getComponent());
        // Replays the request intent into a real CropImageActivity and taps its
        // android.R.id.button1 view. Whatever result code and intent the cropper set are then
        // returned to the edit screen.
        Activity crop = Robolectric.buildActivity(CropImageActivity.class, request.intent).setup().get();
        crop.findViewById(android.R.id.button1).performClick();
        idle();
        shadowOf(edit).receiveResult(request.intent, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
        idle();
    }

    @Test
    public void editProfileSavesFieldsIndexesAndTheCroppedPhoto() throws Exception {
        HomeActivity home = signUp("anna", "anna@example.com", true, "1995");
        ProfileActivity profile = openProfile(home);
        String uid = uid();
        click(profile, R.id.btnEditProfile);
        EditProfileActivity edit = next(profile, EditProfileActivity.class);
        View root = edit.getWindow().getDecorView();

        grantStorage();
        click(edit, R.id.btnChangePhoto);
        pick(edit, picture("face"));
        crop(edit);
        // One avatar change stores a photo link and a thumbnail link. It also posts a change entry
        // whose image is the thumbnail, and adds that thumbnail to the images list.
        String photo = (String) read(PROFILE, uid, "ph\u043et\u043ePr\u043efll\u0435");
        String thumb = (String) read(PROFILE, uid, "thumbPh\u043et\u043ePr\u043efll\u0435");
        assertTrue(photo.startsWith("http:"));
        assertTrue(thumb.startsWith("http:"));
        String key = onlyKey(POST, uid);
        assertEquals(thumb, read(POST, uid, key, POST_IMAGE));
        assertEquals("\u0441h\u0430ng\u0435_lm\u0430g\u0435", read(POST, uid, key, TYPE));
        assertEquals(thumb, read(USERS, uid, IMAGES, onlyKey(USERS, uid, IMAGES), THUMB));
        // The new photo is in no cache yet: it comes from the network, and the spinner goes.
        PostsTest.colour(edit.findViewById(R.id.civEditProfilePhoto));
        // The loading spinner ends INVISIBLE, not GONE, once the new photo has been fetched.
        assertEquals(View.INVISIBLE, edit.findViewById(R.id.pbLoadPhoto).getVisibility());
        // A second avatar change a second later must add a link of its own, so the images list
        // holds two distinct links.
        Thread.sleep(1000);
        click(edit, R.id.btnChangePhoto);
        pick(edit, picture("face"));
        crop(edit);
        assertEquals(2, photoLinks(uid));

        // The first swatch of the border dialog's GridLayout sets colour 0xFFF44336 and a non-zero
        // width. A reopened profile shows the same colour.
        click(edit, R.id.btnChangeBorder);
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), GridLayout.class)
                .getChildAt(0).performClick();
        idle();
        assertEquals(0xFFF44336, ((CircleImageView)
                edit.findViewById(R.id.civEditProfilePhoto)).getBorderColor());
        assertTrue(((CircleImageView) edit.findViewById(R.id.civEditProfilePhoto)).getBorderWidth() > 0);

        ((CountryCodePicker) edit.findViewById(R.id.imgvAddlocationLivein)).setCountryForNameCode("FR");
        ((CountryCodePicker) edit.findViewById(R.id.imgvAddlocationOrigin)).setCountryForNameCode("MA");
        // Choosing FR for the live-in picker fills its text with "France".
        assertEquals("France", text(root, R.id.tvLiveInEditProfile));
        type(edit, R.id.edtFirstNameEditProfile, "Annie");
        type(edit, R.id.edtStatusEditProfile, "Travelling");
        type(edit, R.id.edtWorkEditProfile, "Pilot");
        ((Spinner) edit.findViewById(R.id.spRelation)).setSelection(3);
        click(edit, R.id.imgvSaveEditProfile);
        assertTrue(edit.isFinishing());
        assertEquals("Annie", read(PROFILE, uid, "flrstN\u0430m\u0435"));
        assertEquals("Travelling", read(PROFILE, uid, "st\u0430tus"));
        assertEquals("Pilot", read(PROFILE, uid, "w\u043erk"));
        assertEquals("France", read(PROFILE, uid, "llv\u0435In"));
        // Spinner position 3 is saved as "Married". The match entry stores the position itself as
        // the string "3".
        assertEquals("Married", read(PROFILE, uid, "r\u0435l\u0430tl\u043enshlp"));
        // The search index nests country, sex and age band. Birth year 1995 gives the 26-35 band
        // this test expects.
        assertEquals(uid, read(SEARCH, "France", "W\u043em\u0430n", "26-35", uid, "us\u0435rID"));
        assertEquals("3", read("m\u0430t\u0441h", "W\u043em\u0430n", "26-35", uid,
                "r\u0435l\u0430tl\u043enshlpm\u0430t\u0441h_p\u043esltl\u043en"));
        assertEquals("Annie", text(profile.getWindow().getDecorView(), R.id.tvFirstName));
        assertEquals(0xFFF44336, ((CircleImageView)
                openProfile(home).findViewById(R.id.civProfilePhoto)).getBorderColor());
    }

    @Test
    public void editProfileRefusesTheRelationshipPromptAndMovesTheSearchEntryOnLaterSaves() {
        HomeActivity home = signUp("anna", "anna@example.com", true, "1995");
        ProfileActivity profile = openProfile(home);
        String uid = uid();
        click(profile, R.id.btnEditProfile);
        EditProfileActivity edit = next(profile, EditProfileActivity.class);
        ((CountryCodePicker) edit.findViewById(R.id.imgvAddlocationLivein)).setCountryForNameCode("FR");
        ((CountryCodePicker) edit.findViewById(R.id.imgvAddlocationOrigin)).setCountryForNameCode("MA");
        ((Spinner) edit.findViewById(R.id.spRelation)).setSelection(11);
        // Position 11 is refused: the prompt appears, the screen stays open, and no search entry
        // is written.
        click(edit, R.id.imgvSaveEditProfile);
        assertTrue(shows(edit, R.string.choose_relationship));
        assertFalse(edit.isFinishing());
        assertNull(read(SEARCH));

        ((Spinner) edit.findViewById(R.id.spRelation)).setSelection(0);
        click(edit, R.id.imgvSaveEditProfile);
        assertEquals(uid, read(SEARCH, "France", "W\u043em\u0430n", "26-35", uid, "us\u0435rID"));

        profile = openProfile(home);
        click(profile, R.id.btnEditProfile);
        edit = next(profile, EditProfileActivity.class);
        ((CountryCodePicker) edit.findViewById(R.id.imgvAddlocationLivein)).setCountryForNameCode("DE");
        // Changing live-in to DE removes the France node and adds the entry under Germany. The
        // match entry, which has no country level, stays in place.
        click(edit, R.id.imgvSaveEditProfile);
        assertNull(read(SEARCH, "France"));
        assertEquals(uid, read(SEARCH, "Germany", "W\u043em\u0430n", "26-35", uid, "us\u0435rID"));
        assertEquals(uid, read("m\u0430t\u0441h", "W\u043em\u0430n", "26-35", uid, "us\u0435rID"));

        // A save that changes only the status keeps both countries.
        profile = openProfile(home);
        click(profile, R.id.btnEditProfile);
        edit = next(profile, EditProfileActivity.class);
        type(edit, R.id.edtStatusEditProfile, "Home");
        // A save that edits only the status keeps Germany as live-in and Morocco, from the earlier
        // MA choice, as origin.
        click(edit, R.id.imgvSaveEditProfile);
        assertEquals("Germany", read(PROFILE, uid, "llv\u0435In"));
        assertEquals("Morocco", read(PROFILE, uid, "\u043erlglnIn"));
        assertEquals(uid, read(SEARCH, "Germany", "W\u043em\u0430n", "26-35", uid, "us\u0435rID"));
    }

    @Test
    public void followersFollowingAndLikesListsOpenSearchLikeBackAndShare() {
        signUp("anna", "anna@example.com", true, "1995");
        FirebaseAuth.getInstance().signOut();
        signUp("bob", "bob@example.com", false, "1990");
        String bob = uid();
        // bob likes anna as well as following her. carl then likes anna too, later than bob, and
        // anna's follow request to bob is accepted by bob.
        bobFollowsAnna(true);
        String anna = uid();
        FirebaseAuth.getInstance().signOut();
        click(visit(signUp("carl", "carl@example.com", false, "1988"), "anna"), R.id.imgvLikeUser);
        UserProfileActivity bobProfile = visit(signIn("anna@example.com"), "bob");
        click(bobProfile, R.id.btnFollow);
        click(visit(signIn("bob@example.com"), "anna"), R.id.btnFollow);
        ProfileActivity profile = openProfile(signIn("anna@example.com"));

        click(profile, R.id.tvNbrFollowers);
        FollowersActivity followers = next(profile, FollowersActivity.class);
        View row = row(followers, R.id.rcvFollowers, R.id.tvUsernameFollowersAct, "bob");
        assertEquals("Firstbob Lastbob", text(row, R.id.tvFullnameFollowersAct));
        // "ba" matches no follower. "bo" brings bob's row back, so the filter works on the
        // username prefix typed.
        type(followers, R.id.edtSearchbyUsername, "ba");
        assertTrue(rows((RecyclerView) followers.findViewById(R.id.rcvFollowers)).isEmpty());
        type(followers, R.id.edtSearchbyUsername, "bo");
        idle();
        row(followers, R.id.rcvFollowers, R.id.tvUsernameFollowersAct, "bob").performClick();
        idle();
        assertEquals(bob, next(followers, UserProfileActivity.class).getIntent().getStringExtra("fr\u043em_us\u0435r_ld"));
        click(followers, R.id.tvGotoShareProfileFollowers);
        Intent share = shadowOf(followers).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        // The share text is the username, the share string, then the store link, wrapped in a
        // chooser intent.
        assertEquals("anna " + followers.getString(R.string.share_profile_text)
                + " https://play.google.com/store/apps/details?id=com.sytavex.datwrq",
                ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

        click(profile, R.id.tvNbrFollowing);
        FollowingActivity following = next(profile, FollowingActivity.class);
        row(following, R.id.rcvfollowing, R.id.tvUsernameFollowingAct, "bob").performClick();
        idle();
        next(following, UserProfileActivity.class);
        type(following, R.id.edtSearchbyUsername, "ba");
        assertTrue(rows((RecyclerView) following.findViewById(R.id.rcvfollowing)).isEmpty());

        click(profile, R.id.tvNbrLikes);
        LikesActivity likes = next(profile, LikesActivity.class);
        row = row(likes, R.id.rcvLikes, R.id.tvUsernameLikesAct, "bob");
        // carl liked after bob, and his row lies above bob's, so the newest like is listed first.
        assertTrue(row(likes, R.id.rcvLikes, R.id.tvUsernameLikesAct, "carl").getTop() < row.getTop());
        row.findViewById(R.id.imgvLikeLikesAct).performClick();
        idle();
        // Liking bob back writes a state under anna's own likes and one under bob's fans. bob's
        // profile like count becomes "1".
        assertEquals("ILlk\u0435d", read("llk\u0435s", anna, "myLlk\u0435s", bob, "st\u0430t\u0435_llk\u0435"));
        assertEquals("lsLlk\u0435d", read("llk\u0435s", bob, "f\u0430ns", anna, "st\u0430t\u0435_llk\u0435"));
        assertEquals("1", read(PROFILE, bob, "llk\u0435s"));
        row.performClick();
        idle();
        next(likes, UserProfileActivity.class);
        type(likes, R.id.edtSearchbyUsername, "b");
        // The filter "b" leaves exactly one like row, bob's.
        assertEquals(1, rows((RecyclerView) likes.findViewById(R.id.rcvLikes)).size());
    }

    @Test
    public void privacySwitchesLoadAndWriteEachSetting() {
        ProfileActivity profile = openProfile(signUp("anna", "anna@example.com", true, "1995"));
        String uid = uid();
        int[] switches = {R.id.switchAbout, R.id.switchPhoto, R.id.switchPost, R.id.switchFollowing,
                R.id.switchFollowers, R.id.switchLikes, R.id.switchVideoCall, R.id.switchVoiceCall};
        String[] keys = {"\u0430b\u043eut_lnf\u043e", "ph\u043et\u043es", "p\u043ests", "f\u043ell\u043ewlng",
                "f\u043ell\u043ew\u0435rs", "llk\u0435s", "vld\u0435\u043e_\u0441\u0430ll", "v\u043el\u0441\u0435_\u0441\u0430ll"};
        Toolbar toolbar = profile.findViewById(R.id.toolbarProfile);
        toolbar.getMenu().performIdentifierAction(R.id.itemSecurityProfile, 0);
        SecurityProfileActivity security = next(profile, SecurityProfileActivity.class);
        // Each switch starts checked. One tap must write the same stored value under that switch's
        // own key, found by the parallel keys array.
        for (int i = 0; i < switches.length; i++) {
            Switch setting = security.findViewById(switches[i]);
            assertTrue(setting.isChecked());
            setting.performClick();
            idle();
            assertEquals("f\u0430ns", read(USERS, uid, "s\u0435\u0441urlty_pr\u043efll\u0435", keys[i]));
        }
        toolbar.getMenu().performIdentifierAction(R.id.itemSecurityProfile, 0);
        security = next(profile, SecurityProfileActivity.class);
        Switch posts = security.findViewById(R.id.switchPost);
        // The reopened screen loads the stored values: posts is unchecked. Tapping it again writes
        // the other value, and likes stays unchecked.
        assertFalse(posts.isChecked());
        posts.performClick();
        idle();
        assertEquals("publl\u0441", read(USERS, uid, "s\u0435\u0441urlty_pr\u043efll\u0435", "p\u043ests"));
        assertFalse(((Switch) security.findViewById(R.id.switchLikes)).isChecked());
    }

    @Test
    public void blockedUsersListOpensTheProfileToUnblock() {
        signUp("bob", "bob@example.com", false, "1990");
        String bob = uid();
        FirebaseAuth.getInstance().signOut();
        HomeActivity home = signUp("anna", "anna@example.com", true, "1995");
        String anna = uid();
        UserProfileActivity bobProfile = visit(home, "bob");
        Toolbar toolbar = bobProfile.findViewById(R.id.toolbarUserProfile);
        toolbar.getMenu().performIdentifierAction(R.id.itemBlockUser, 0);
        idle();
        // The block is confirmed in the dialog. The blocked-users row then shows bob's full name
        // and the stored block date as text.
        dialogClick(R.id.btnYesBlock);

        ProfileActivity profile = openProfile(home);
        ((Toolbar) profile.findViewById(R.id.toolbarProfile)).getMenu()
                .performIdentifierAction(R.id.itemBlockedUsers, 0);
        BlockedUsersActivity blocked = next(profile, BlockedUsersActivity.class);
        View row = row(blocked, R.id.rcvBlockedUsers, R.id.tvUsernameBlockedAct, "bob");
        assertEquals("Firstbob Lastbob", text(row, R.id.tvFullnameBlockedAct));
        assertEquals(read(USERS, anna, "bl\u043e\u0441k\u0435d_us\u0435rs", bob, "d\u0430t\u0435_bl\u043e\u0441k\u0435d"),
                text(row, R.id.tvTimeBlocked));
        row.performClick();
        idle();
        UserProfileActivity again = next(blocked, UserProfileActivity.class);
        assertEquals(again.getString(R.string.unblock_user), text(again.getWindow().getDecorView(), R.id.btnFollow));
        // From the row's profile, the follow button reads unblock. Tapping it deletes the block
        // entry and leaves the list empty.
        click(again, R.id.btnFollow);
        assertNull(read(USERS, anna, "bl\u043e\u0441k\u0435d_us\u0435rs", bob));
        assertEquals(0, rows(blocked, R.id.rcvBlockedUsers));
    }

    /** Sets a value on the server as another phone's write, or an older profile, left it. */
    private static void write(Object value, String... path) {
        com.google.firebase.database.DatabaseReference ref =
                com.google.firebase.database.FirebaseDatabase.getInstance().getReference();
        for (String child : path) {
            ref = ref.child(child);
        }
        ref.setValue(value);
        idle();
    }

    @Test
    public void ownListsShowTheSearchIconFromTenOn() {
        HomeActivity home = signUp("anna", "anna@example.com", true, "1995");
        for (String count : new String[] {"llk\u0435s", "f\u043ell\u043ew\u0435rs", "f\u043ell\u043ewlng"}) {
            // Counts are stored as the string "11". From 10 on, each list shows its search icon,
            // so 11 must show all three.
            write("11", PROFILE, uid(), count);
        }
        ProfileActivity profile = openProfile(home);
        click(profile, R.id.tvNbrLikes);
        assertTrue(visible(next(profile, LikesActivity.class), R.id.imgvSerachLikes));
        click(profile, R.id.tvNbrFollowers);
        assertTrue(visible(next(profile, FollowersActivity.class), R.id.imgvSerachFollowers));
        click(profile, R.id.tvNbrFollowing);
        assertTrue(visible(next(profile, FollowingActivity.class), R.id.imgvSerachFollowing));
    }

    @Test
    public void ownListsShowAnEntryWhoseDateHasNotLandedYet() {
        signUp("bob", "bob@example.com", false, "1990");
        String bob = uid();
        FirebaseAuth.getInstance().signOut();
        HomeActivity home = signUp("anna", "anna@example.com", true, "1995");
        String anna = uid();
        // The first of the separate writes of bob's like and of an accepted follow.
        write("lsLlk\u0435d", "llk\u0435s", anna, "f\u0430ns", bob, "st\u0430t\u0435_llk\u0435");
        write("f\u0430n", "F\u043ell\u043ew\u0435rs", anna, bob, "f\u043ell\u043ew");
        write("f\u043ell\u043ew\u0435r", "F\u043ell\u043ewlng", anna, bob, "f\u043ell\u043ew");
        ProfileActivity profile = openProfile(home);
        click(profile, R.id.tvNbrLikes);
        assertNotNull(row(next(profile, LikesActivity.class), R.id.rcvLikes, R.id.tvUsernameLikesAct, "bob"));
        click(profile, R.id.tvNbrFollowers);
        assertNotNull(row(next(profile, FollowersActivity.class), R.id.rcvFollowers, R.id.tvUsernameFollowersAct, "bob"));
        click(profile, R.id.tvNbrFollowing);
        assertNotNull(row(next(profile, FollowingActivity.class), R.id.rcvfollowing, R.id.tvUsernameFollowingAct, "bob"));
    }

    @Test
    public void aboutTabAgeCountsFromTheBirthDay() {
        HomeActivity home = signUp("anna", "anna@example.com", true, "1995");
        write("12", PROFILE, uid(), "blrthM\u043enth");
        write("31", PROFILE, uid(), "blrthD\u0430y");
        ProfileActivity profile = openProfile(home);
        selectTab(profile, R.id.lyTabs, 1);
        Calendar today = Calendar.getInstance();
        // With a 31 December birthday, the age is the year difference minus one on every day but
        // the year's last. getActualMaximum gives 366 in leap years, so that day is found either
        // way.
        int age = today.get(Calendar.YEAR) - 1995 - (today.get(Calendar.DAY_OF_YEAR) == today.getActualMaximum(Calendar.DAY_OF_YEAR) ? 0 : 1);
        assertEquals(String.valueOf(age), text(profile.getWindow().getDecorView(), R.id.tvAgeProfile));
    }

    @Test
    public void aboutTabOfAProfileWithoutBirthYearShowsNoAge() {
        HomeActivity home = signUp("anna", "anna@example.com", true, "1995");
        // Removes the birth year. The about tab must then show an empty age rather than a computed
        // one.
        write(null, PROFILE, uid(), "blrthY\u0435\u0430rs");
        ProfileActivity profile = openProfile(home);
        selectTab(profile, R.id.lyTabs, 1);
        assertEquals("", text(profile.getWindow().getDecorView(), R.id.tvAgeProfile));
    }

    @Test
    public void aboutTabReadReturningAfterTheProfileIsLeft() {
        HomeActivity home = signUp("anna", "anna@example.com", true, "1995");
        click(home, R.id.imgProfileMyHome);
        org.robolectric.android.controller.ActivityController<ProfileActivity> profile =
                Robolectric.buildActivity(ProfileActivity.class, shadowOf(home).getNextStartedActivity()).setup();
        idle();
        // Back on the profile from another screen, and left again before the about tab's read returns.
        profile.pause().stop().restart().start().resume().pause().stop().destroy();
        idle();
        assertTrue(profile.get().isDestroyed());
    }

    /** The signed-in user blocks the named user from their profile's menu. */
    private static void block(HomeActivity home, String username) {
        // Blocks from the user's profile menu and confirms in the dialog. The blocked-users list
        // then has a row for that user.
        UserProfileActivity user = visit(home, username);
        menu(user, R.id.toolbarUserProfile, R.id.itemBlockUser);
        dialogClick(R.id.btnYesBlock);
    }

    @Test
    public void blockedUsersRowOfAUserWithoutPhotoShowsNoOtherPhoto() throws Exception {
        signUp("carl", "carl@example.com", false, "1988");
        FirebaseAuth.getInstance().signOut();
        signUp("bob", "bob@example.com", false, "1990");
        // bob's photo, stored as EditProfileActivity stores it.
        photo(uid(), Color.GREEN, "ph\u043et\u043ePr\u043efll\u0435");
        FirebaseAuth.getInstance().signOut();
        HomeActivity home = signUp("anna", "anna@example.com", true, "1995");
        block(home, "bob");

        ProfileActivity profile = openProfile(home);
        menu(profile, R.id.toolbarProfile, R.id.itemBlockedUsers);
        BlockedUsersActivity blocked = next(profile, BlockedUsersActivity.class);
        View row = row(blocked, R.id.rcvBlockedUsers, R.id.tvUsernameBlockedAct, "bob");
        // bob's green stored photo shows in his blocked row.
        assertEquals(Color.GREEN, PostsTest.colour(row.findViewById(R.id.imgProfileBlockedAct)));
        row.performClick();
        idle();
        // Unblocking bob frees his row, so blocking carl next can reuse the same view.
        click(next(blocked, UserProfileActivity.class), R.id.btnFollow);
        // carl, who has no photo, in the row that showed bob.
        block(home, "carl");
        row = row(blocked, R.id.rcvBlockedUsers, R.id.tvUsernameBlockedAct, "carl");
        // carl has no photo, so the row now showing him must not keep bob's green picture.
        assertFalse(PostsTest.colour(row.findViewById(R.id.imgProfileBlockedAct)) == Color.GREEN);
    }
}
