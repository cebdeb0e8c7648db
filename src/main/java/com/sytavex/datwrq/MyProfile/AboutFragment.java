/*
 * Shows the signed-in user's profile details from the Firebase Realtime Database and passes the
 * displayed text on to the profile editor. onCreateView binds the views, sets the edit tap and
 * starts a one-time read of the user's profile node. onStart starts another read, so two reads run
 * when the fragment first appears. Each read fills the text views and overwrites the static Age
 * and sex fields. A tap on the edit image copies the text of three ProfileActivity views and four
 * of this fragment's views into extras, then opens EditProfileActivity.
 */
package com.sytavex.datwrq.MyProfile;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.sytavex.datwrq.Firebase.dbClassFirebase;
import com.sytavex.datwrq.Home.HomeActivity;
import com.sytavex.datwrq.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class AboutFragment extends Fragment {
    private View view;
    private dbClassFirebase classFirebase;
    private ImageView imgEdit;
    private Intent intentEditProfile;
    //birth day
    private TextView tvbirthDay, tvbirthMonth, tvbirthYears;
    /**
     * Static, so these hold the views of the most recently created fragment view and are shared by
     * every instance. getWidgetsToEditProfile reads them when the user taps.
     */
    public static TextView tvLiveIn, tvOrigin, tvWork,tvRelation;
    private TextView tvJoinedBitLike,tvAgeProfile,tvSex;


    private DatabaseReference dbRef;
    /**
     * Built once when the fragment object is created, not on each read. It holds today's date as
     * yyyyMMdd digits and feeds the age calculation.
     */
    DateFormat dfYears = new SimpleDateFormat("yyyyMMdd"); // Format year, month and day
    String getDateYears = dfYears.format(Calendar.getInstance().getTime());
   /**
    * Static and rewritten by each read; they stay null until the first read returns.
    */
   public static String Age,sex;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_about, container, false);
        // widgets must run first, because the click setup and the read both use the fields it
        // assigns and would hit null otherwise.
        widgets();
        onClickEvent();
        retreiveDataFromFirebase();
        // Cleared every time this view is created.
        HomeActivity.isFirstUse=false;
        return view;
    }

    private void widgets() {
        classFirebase = new dbClassFirebase();
        imgEdit = view.findViewById(R.id.imgEdit);
        tvbirthDay = view.findViewById(R.id.tvDaysBirth);
        tvbirthMonth = view.findViewById(R.id.tvMonthBirth);
        tvbirthYears = view.findViewById(R.id.tvYearsBirth);
        tvLiveIn = view.findViewById(R.id.tvLiveIn);
        tvOrigin = view.findViewById(R.id.tvOriginCity);
        tvWork = view.findViewById(R.id.tvWork);
        tvJoinedBitLike = view.findViewById(R.id.tvJoinedBitLike);
        tvAgeProfile=view.findViewById(R.id.tvAgeProfile);
        tvSex=view.findViewById(R.id.tvSex);
        tvRelation=view.findViewById(R.id.tvRelation);
    }
    private void onClickEvent(){
        imgEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                  // A fresh intent is made for each tap. getWidgetsToEditProfile fills this field,
                  // so it must be assigned before that call.
                  intentEditProfile=new Intent(v.getContext(),EditProfileActivity.class);

                getWidgetsToEditProfile();
                startActivity(intentEditProfile);
            }
        });
    }
    private void getWidgetsToEditProfile(){
        // The ProfileActivity views are static and must already be bound. The values passed are
        // the text on screen, so a field shown as "null" is sent as "null".
        String firstName=ProfileActivity.tvFirstName.getText().toString();
        String lastName=ProfileActivity.tvLastName.getText().toString();
        String status=ProfileActivity.tvStatus.getText().toString();
        String liveIn=tvLiveIn.getText().toString();
        String originIn=tvOrigin.getText().toString();
        String work=tvWork.getText().toString();
        String relationshipStatus=tvRelation.getText().toString();

        // Extra keys come from string resources, so the editor must read them with the same
        // resources.
        intentEditProfile.putExtra(getString(R.string._first_name),firstName);
        intentEditProfile.putExtra(getString(R.string._last_name),lastName);
        intentEditProfile.putExtra(getString(R.string._statue),status);
        intentEditProfile.putExtra(getString(R.string._livIn),liveIn);
        intentEditProfile.putExtra(getString(R.string._origin_in),originIn);
        intentEditProfile.putExtra(getString(R.string._work),work);
        intentEditProfile.putExtra(getString(R.string._relation_ship),relationshipStatus);
    }
    ////////////////////////////

    @Override
    public void onStart() {
        super.onStart();
         // This read adds to the one in onCreateView, so each return to the screen refreshes the
         // fields.
         retreiveDataFromFirebase();

        classFirebase.getDbRefUSers().keepSynced(true);
         classFirebase.getDbrefProfile().keepSynced(true);

    }
    private void retreiveDataFromFirebase(){
        // Needs a signed-in user; the profile is read from the node under that user's ID.
        String userID= FirebaseAuth.getInstance().getCurrentUser().getUid();
        dbRef=FirebaseDatabase.getInstance().getReference().child(getString(R.string.dbName_profileUser))
                .child(userID);
        dbRef.keepSynced(true);
        // Fires one callback only, so later changes to the profile appear at the next onStart.
        dbRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // The user may have left the screen before the read returned.
                if (!isAdded()) return;
                // String.valueOf turns a missing child's null value into the text "null", which is
                // then displayed.
                final String birthDay=String.valueOf(dataSnapshot.child(getString(R.string._birth_day)).getValue());
                final String birthMonth =String.valueOf(dataSnapshot.child(getString(R.string._birth_month)).getValue());
                final String birthYear=String.valueOf(dataSnapshot.child(getString(R.string._birth_year)).getValue());
                final String liveIn=String.valueOf(dataSnapshot.child(getString(R.string._live_in)).getValue());
                final String originCity=String.valueOf(dataSnapshot.child(getString(R.string._origin_in)).getValue());
                final String work=String.valueOf(dataSnapshot.child(getString(R.string._work)).getValue());
                final String joined=String.valueOf(dataSnapshot.child(getString(R.string._joined)).getValue());
                Age=String.valueOf(dataSnapshot.child(getString(R.string._age)).getValue());
                sex=String.valueOf(dataSnapshot.child(getString(R.string._sex)).getValue());
                final String relationshipStatus=String.valueOf(dataSnapshot.child(getString(R.string._relationship)).getValue());
                updateAgeUser(birthYear);

                tvbirthDay.setText(birthDay);
                // Month and year get a " / " prefix, so the three views read as day / month /
                // year.
                tvbirthMonth .setText(" / "+birthMonth);
                tvbirthYears .setText(" / "+birthYear);
                tvLiveIn.setText(liveIn);
                tvOrigin.setText(originCity);
                tvWork.setText(work);
                tvJoinedBitLike.setText(joined);

                // Whole years from the birth date (written with its day and month) to today, as
                // yyyyMMdd numbers. A profile without a birth year shows no age.
                if (dataSnapshot.hasChild(getString(R.string._birth_year))) {
                    // Birth year*10000 + month*100 + day builds the same yyyyMMdd number as
                    // today's date. The difference's last four digits then hold the month-day
                    // part, and integer division drops them: a difference of 339999 gives 33, and
                    // 340000 gives 34.
                    int age =(Integer.parseInt(getDateYears)-Integer.parseInt(birthYear)*10000-Integer.parseInt(birthMonth)*100-Integer.parseInt(birthDay))/10000;
                    tvAgeProfile.setText(String.valueOf(age));
                }
                tvSex.setText(sex);
                tvRelation.setText(relationshipStatus);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
    }
    private void updateAgeUser(String birthYear){
    }
}
