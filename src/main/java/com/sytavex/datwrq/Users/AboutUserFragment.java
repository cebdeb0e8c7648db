/*
 * Shows the profile details of the user being visited, but only after an access check passes.
 * onCreateView inflates the layout, takes the visited user's ID from UserProfileActivity's static
 * field and binds the views. On every onStart, a one-shot read of the visited user's security
 * settings decides the next step. If the setting is public, the profile listener is attached
 * directly. Otherwise a persistent followers listener shows a lock layout until the current user
 * appears among the followers, and then loads the profile. onStop removes whichever listeners were
 * attached, so each start begins fresh.
 */
package com.sytavex.datwrq.Users;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.sytavex.datwrq.Firebase.dbClassFirebase;
import com.sytavex.datwrq.Home.HomeActivity;
import com.sytavex.datwrq.R;

public class AboutUserFragment extends Fragment {
    private TextView tvbirthDay,tvRelationUser,tvbirthMonth,tvbirthYears,tvJoinedBitLike,tvAgeProfile,tvSex;
    /**
     * These are static, so they always point at the views of the fragment instance created most
     * recently.
     */
    public static TextView tvLiveIn,tvOrigin,tvWork;
    private LinearLayout lySecurityAbout;
    private View view;
    /**
     * Both references are kept so that removeEventListener is called on the same reference each
     * listener was added to.
     */
    private DatabaseReference dbRef, dbFollowersVisited;
    private ValueEventListener profileListener, followersListener;
    private Intent intentEditProfile;
    private ImageView imgEdit;
    private dbClassFirebase classFirebase;
    /**
     * Captured once in onCreateView and used only for the profile read; the access checks read the
     * static field directly.
     */
    String user_id_visited;
    /**
     * Static, and overwritten by every profile snapshot, so they hold the last loaded visited
     * user's values.
     */
    public static String Age,sex;
    private FirebaseUser user;
    private DatabaseReference dbMyuser;
    private String userID;


    public AboutUserFragment(){

    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        view = inflater.inflate(R.layout.fragment_about_user,container,false);
        // Must be read before onStart runs, because retreiveDataFromFirebase builds its reference
        // from this value.
        user_id_visited = UserProfileActivity.user_id_visit;

        widgets();
        onClickEvent();
        HomeActivity.isFirstUse = false;


        user = FirebaseAuth.getInstance().getCurrentUser();
        userID = user.getUid();
        dbMyuser = FirebaseDatabase.getInstance().getReference().child(getString(R.string.dbName_users)).child(userID);


        // The follower listener toggles this layout, so it has to be bound here, in onCreateView,
        // which the fragment lifecycle runs before onStart.
        lySecurityAbout = (LinearLayout)view.findViewById(R.id.lySecurityAbout);

        return view;
    }

    private void widgets() {
        tvbirthDay = (TextView) view.findViewById(R.id.tvDaysBirth);
        tvRelationUser =(TextView) view.findViewById(R.id.tvRelationUser);
        tvbirthMonth = (TextView) view.findViewById(R.id.tvMonthBirth);
        tvbirthYears = (TextView) view.findViewById(R.id.tvYearsBirth);
        tvLiveIn = (TextView) view.findViewById(R.id.tvLiveIn);
        tvOrigin = (TextView) view.findViewById(R.id.tvOriginCity);
        tvWork = (TextView) view.findViewById(R.id.tvWork);
        tvJoinedBitLike = (TextView) view.findViewById(R.id.tvJoinedBitLike);
        tvAgeProfile = (TextView) view.findViewById(R.id.tvAgeProfile);
        tvSex = (TextView) view.findViewById(R.id.tvSex);

        classFirebase = new dbClassFirebase();
    }


    @Override
    public void onStart() {
        super.onStart();
        // The access check runs on every start, so returning to the fragment queries again;
        // onStop has removed the listeners it attached.
        getSecurityProfileUser();

        // keepSynced asks the Firebase client to keep a local copy of these nodes current even
        // while no listener is attached.
        classFirebase.getDbrefProfile().keepSynced(true);
        classFirebase.getDbRefUSers().keepSynced(true);

    }

    @Override
    public void onStop() {
        super.onStop();
        // onStart attaches them again through the access check.
        if (followersListener != null) {
            dbFollowersVisited.removeEventListener(followersListener);
        }
        if (profileListener != null) {
            dbRef.removeEventListener(profileListener);
        }
    }

    private void onClickEvent() {




    }

    /**
     * This is a persistent listener, so the text views refresh whenever the visited profile
     * changes. Each call replaces the listener of the call before.
     */
    private void retreiveDataFromFirebase() {

        // checkisFollowerVisitedProfile can call this method on each change to the followers node;
        // removing the previous listener keeps it to one listener at a time.
        if (profileListener != null) {
            dbRef.removeEventListener(profileListener);
        }
        dbRef = classFirebase.getDbrefProfile().child(user_id_visited);
        dbRef.keepSynced(true);
        profileListener = dbRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                // Every field is looked up by a key held in a string resource, and each value is
                // converted with toString.
                String _BirthDay = dataSnapshot.child(getString(R.string._birth_day)).getValue().toString();
                String _BirthMonth = dataSnapshot.child(getString(R.string._birth_month)).getValue().toString();
                String _BirthYears = dataSnapshot.child(getString(R.string._birth_year)).getValue().toString();
                String _LiveIn = dataSnapshot.child(getString(R.string._live_in)).getValue().toString();
                String _OriginIn = dataSnapshot.child(getString(R.string._origin_in)).getValue().toString();
                String _Work = dataSnapshot.child(getString(R.string._work)).getValue().toString();
                String _Joined = dataSnapshot.child(getString(R.string._joined)).getValue().toString();
                String _relationship = dataSnapshot.child(getString(R.string._relationship)).getValue().toString();
                Age = dataSnapshot.child(getString(R.string._age)).getValue().toString();
                sex = dataSnapshot.child(getString(R.string._sex)).getValue().toString();


                tvRelationUser.setText(_relationship);
                tvbirthDay.setText(_BirthDay);
                // The month and year get a " / " prefix, so the three views read as one date; for
                // example 4, 7 and 1990 display as "4 / 7 / 1990".
                tvbirthMonth.setText(" / "+_BirthMonth);
                tvbirthYears.setText(" / "+_BirthYears);
                tvLiveIn.setText(_LiveIn);
                tvOrigin.setText(_OriginIn);
                tvWork.setText(_Work);
                tvJoinedBitLike.setText(_Joined);
                tvAgeProfile.setText(Age);
                tvSex.setText(sex);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }


    // Public "about" info is shown to everyone; otherwise only followers may see it
    private void getSecurityProfileUser() {


        // Because this is a single-value read, a change to the visited user's setting is noticed
        // only at the next onStart.
        classFirebase.getDbrefSecurityProfile(UserProfileActivity.user_id_visit).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                // String.valueOf turns a missing child into the text "null" instead of throwing;
                // any value other than the public string takes the follower path.
                String securityAbout = String.valueOf(dataSnapshot.child(getString(R.string._about_info)).getValue());

                if (securityAbout.equals(getString(R.string._public))) {
                    retreiveDataFromFirebase();
                } else {

                    checkisFollowerVisitedProfile();
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }


    private void checkisFollowerVisitedProfile() {

        // The followers node of the visited user has one child per follower, keyed by that
        // follower's user ID.
        dbFollowersVisited = classFirebase.getDbrefFollowers().child(UserProfileActivity.user_id_visit);
        // The listener is persistent, so following or unfollowing while the screen is open shows
        // or hides the lock layout immediately.
        followersListener = dbFollowersVisited.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Membership is checked by looking for a child keyed with the signed-in user's ID.
                if (dataSnapshot.hasChild(classFirebase.getUserID())) {

                    lySecurityAbout.setVisibility(View.GONE);
                    retreiveDataFromFirebase();
                } else {

                    lySecurityAbout.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }




}
