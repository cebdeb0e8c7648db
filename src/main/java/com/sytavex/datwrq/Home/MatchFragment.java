/*
 * Shows a horizontal list of match profiles picked from the current user's own stored profile, and
 * lets the user open a chat or a profile, or toggle a like, from each row. onCreateView finds the
 * views, then checkUserSex reads the current user's profile once, works out an age bracket and a
 * branch, stores the result in dbrefmatch, and calls firebaseRecyclerview, which builds a
 * FirebaseRecyclerAdapter over that branch. Each bind reads the row user's profile and user
 * records, sets click handlers and keeps one live like listener per holder. A heart click sets the
 * shared iliked flag that getMyLikers checks before it writes or removes paired like records for
 * both users, refreshes the liked user's like count and bumps a counter in a transaction.
 */
package com.sytavex.datwrq.Home;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Query;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.Transaction;
import com.google.firebase.database.ValueEventListener;
import com.sytavex.datwrq.Chat.ChatActivity;
import com.sytavex.datwrq.Firebase.dbClassFirebase;
import com.sytavex.datwrq.Models.Match;
import com.sytavex.datwrq.MyProfile.ProfileActivity;
import com.sytavex.datwrq.R;
import com.sytavex.datwrq.Users.UserProfileActivity;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Random;

/**
 * The fragment holds shared state across its callbacks: dbrefmatch and ageSearch are set by
 * checkUserSex before the adapter is built, and iliked links a heart click to the listener that
 * acts on it.
 */
public class MatchFragment extends Fragment {

    /**
     * The inflated root, set in onCreateView before widgets looks up child views through it.
     */
    View view;
    private FirebaseAuth mAuth;
    private dbClassFirebase classFirebase;
    private String current_user_id;
    /**
     * Shown in place of the list when the current user's live-in value equals one fixed string,
     * and hidden otherwise.
     */
    private LinearLayout lySearchCompletProfile;
    private TextView tvGotoEditProfileSearch;
    private ArrayList<String> al;
    private ArrayAdapter<String> arrayAdapter;
    private Button btnAddPhoto;


    private RecyclerView rcvMatchUsers;
    /**
     * Created only inside an asynchronous read callback, so it stays null until that read returns,
     * which is why onDestroyView checks it.
     */
    private FirebaseRecyclerAdapter<Match, matchViewHolder> matchRecyclerAdapte;
    /**
     * Set only in checkUserSex; firebaseRecyclerview and setRandomPosition dereference it, so they
     * must run after it is assigned.
     */
    private DatabaseReference dbrefmatch;
    private DatabaseReference profileUserdatabseRef, dbUserRef, databaseNotificationApp, dbLikes;
    private int valueFive;
    /**
     * One of five bracket labels, used as the last path segment of dbrefmatch.
     */
    private String ageSearch;
    /**
     * Set true by a heart click and cleared by getMyLikers once it has acted, so a data change
     * that comes with the flag false does nothing.
     */
    private boolean iliked;
    private Random r;
    /**
     * Holds the last value from randomposition, which the next call adds to its draw.
     */
    private int counter = 0;



    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.fragment_match,container, false);

        mAuth = FirebaseAuth.getInstance();
        // getUid returns null when no one is signed in, so this line needs a signed-in user before
        // the fragment is created.
        current_user_id = mAuth.getUid().toString();
        classFirebase = new dbClassFirebase();
        profileUserdatabseRef = FirebaseDatabase.getInstance().getReference().child("pr\u043efll\u0435_us\u0435r");
        databaseNotificationApp = FirebaseDatabase.getInstance().getReference().child("N\u043etlfl\u0441\u0430tl\u043ens_\u0430pp");
        // widgets must run before checkUserSex, which sets a click listener on a view that widgets
        // looks up.
        widgets();
        checkUserSex();
        return view;
    }

    /**
     * Reads the current user's profile once and either shows the panel that leads to the profile
     * screen or builds the match list. Nothing is shown if the read fails, because onCancelled is
     * empty.
     */
    private void checkUserSex() {

        tvGotoEditProfileSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent profileIntent=new Intent(getActivity(), ProfileActivity.class);
                startActivity(profileIntent);
            }
        });
        // A single-value read, so later profile edits do not rebuild the list until the view is
        // created again.
        profileUserdatabseRef.child(current_user_id)
                .addListenerForSingleValueEvent(
                        new ValueEventListener() {
                            @Override
                            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                                // String.valueOf turns a missing child into the text "null", so
                                // the comparisons below fail quietly, but the age parse further
                                // down throws on that text.
                                String userliveIn = String.valueOf(dataSnapshot.child("llv\u0435In").getValue());
                                String userage = String.valueOf(dataSnapshot.child("\u0430g\u0435").getValue());
                                String usersex = String.valueOf(dataSnapshot.child("s\u0435x").getValue());

                                // When the live-in value matches, the list is never built and the
                                // panel stays visible.
                                if (userliveIn.equals("\u0421lty-\u0421\u043euntry")) {

                                    lySearchCompletProfile.setVisibility(View.VISIBLE);
                                } else {
                                    lySearchCompletProfile.setVisibility(View.GONE);

                                    // The age is the first space-separated token and must parse as
                                    // an integer, or parseInt throws. For example, "27 years"
                                    // gives "27", which falls in the "26-35" bracket. Under 18
                                    // gives "14-17" and 46 or over gives "+46". The brackets cover
                                    // every integer, so ageSearch is always set here.
                                    String[] splitage = userage.split(" ");
                                    String age = splitage[0];

                                    if (Integer.parseInt(age) < 18) {

                                        ageSearch = "14-17";
                                    } else if (Integer.parseInt(age) >= 18 && Integer.parseInt(age) <= 25) {

                                        ageSearch = "18-25";

                                    } else if (Integer.parseInt(age) >= 26 && Integer.parseInt(age) <= 35) {

                                        ageSearch = "26-35";
                                    } else if (Integer.parseInt(age) >= 36 && Integer.parseInt(age) <= 45) {

                                        ageSearch = "36-45";
                                    } else if (Integer.parseInt(age) >= 46) {

                                        ageSearch = "+46";
                                    }

                                    // Any sex value other than this one string, including "null",
                                    // selects the second branch.
                                    if (usersex.equals("M\u0430n")) {

                                        dbrefmatch = FirebaseDatabase.getInstance().getReference().child("m\u0430t\u0441h").child("W\u043em\u0430n").child(ageSearch);
                                    } else {

                                        dbrefmatch = FirebaseDatabase.getInstance().getReference().child("m\u0430t\u0441h").child("M\u0430n").child(ageSearch);
                                    }
                                    // Runs only in this branch, after dbrefmatch has been set.
                                    firebaseRecyclerview();
                                }
                            }

                            @Override
                            public void onCancelled(@NonNull DatabaseError databaseError) {

                            }
                        }
                );
    }

    @Override
    public void onStart() {
        super.onStart();
        // keepSynced keeps the local cache of these three references up to date while the fragment
        // is started, so the single-value reads in this class can come from fresh local data.
        classFirebase.getDbrefLikes().keepSynced(true);
        classFirebase.getDbrefProfile().keepSynced(true);
        classFirebase.getDbRefUSers().keepSynced(true);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The list's adapter stops listening with the screen.
        if (matchRecyclerAdapte != null) matchRecyclerAdapte.cleanup();
    }

    /**
     * Looks up the list and panel views and configures the list; it also builds the two references
     * that the binds and like handlers use.
     */
    private void widgets() {

        dbUserRef = FirebaseDatabase.getInstance().getReference().child("us\u0435rs");
        dbLikes = FirebaseDatabase.getInstance().getReference().child("llk\u0435s");

        rcvMatchUsers = view.findViewById(R.id.rcvUsersMatch);
        rcvMatchUsers.setHasFixedSize(true);

        // Horizontal with reverseLayout true, so item 0 is placed at the end side of the row and
        // later items run back toward the start.
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, true);
        rcvMatchUsers.setLayoutManager(linearLayoutManager);

        lySearchCompletProfile = view.findViewById(R.id.lySearchCompleteProfiel);
        tvGotoEditProfileSearch = view.findViewById(R.id.tvGotoProfileSearch);
    }

    /**
     * Reads the current user's profile once more and builds the adapter inside that callback, so
     * the list appears only after this second read returns.
     */
    private void firebaseRecyclerview() {

        profileUserdatabseRef.child(current_user_id)
                .addListenerForSingleValueEvent(
                        new ValueEventListener() {
                            @Override
                            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                valueFive = 1;
                                // orderByChild sorts the branch by that child's value, and
                                // Firebase puts entries that lack the child first.
                                Query reference = dbrefmatch.orderByChild("numb\u0435r");

                                // The FirebaseUI adapter takes the model class, row layout, holder
                                // class and query, then calls populateViewHolder for each row it
                                // binds.
                                matchRecyclerAdapte = new FirebaseRecyclerAdapter<Match, matchViewHolder>(
                                        Match.class,
                                        R.layout.custom_match_users,
                                        matchViewHolder.class,
                                        reference

                                ) {
                                    @Override
                                    protected void populateViewHolder(final matchViewHolder viewHolder, Match matchproperty, int position) {

                                        // The child key under dbrefmatch is used as the user id
                                        // for the profile, user and like lookups below.
                                        String key = getRef(position).getKey();

                                        // Clears views left by an earlier bind of this recycled
                                        // holder before its visibility is chosen.
                                        viewHolder.adContainer.removeAllViews();

                                        // ad slots are shown only at these list positions
                                        if (position == 5|| position ==1|| position ==10|| position==20|| position ==30||
                                                position == 40 || position ==50||position ==60|| position==70||
                                                position ==80|| position ==90|| position ==100||position ==110|| position ==120||
                                                position ==330||
                                                position ==130||position ==140||
                                                position ==150||position ==160||
                                                position==170||position ==240||
                                                position==220||position==210||position ==200||position==190||
                                                position==180||position==250|| position==260||position ==270|| position ==280||
                                                position==290|| position==300|| position==320|| position==340|| position==350||
                                                position==310||position==360||position==370|| position==380||position==390||
                                                position==400|| position==410
                                        ) {

                                            viewHolder.adContainer.setVisibility(View.VISIBLE);
                                            viewHolder.getAdsRectangle(getActivity());

                                        }
                                        else {

                                            viewHolder.adContainer.setVisibility(View.GONE);
                                        }

                                        // Read once on every bind, so a recycled row shows only
                                        // the profile it is bound to now.
                                        profileUserdatabseRef.child(key).addListenerForSingleValueEvent(
                                                new ValueEventListener() {
                                                    @Override
                                                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {


                                                        String userImage = String.valueOf(dataSnapshot.child("ph\u043et\u043ePr\u043efll\u0435").getValue());
                                                        String userAge = String.valueOf(dataSnapshot.child("\u0430g\u0435").getValue());
                                                        String userLiveIn = String.valueOf(dataSnapshot.child("llv\u0435In").getValue());
                                                        String userSex = String.valueOf(dataSnapshot.child("s\u0435x").getValue());


                                                        viewHolder.setageMatch(userAge);
                                                        viewHolder.setliveInMatch(userLiveIn);
                                                        viewHolder.setUserImageMatch(userImage, getContext(),userSex);

                                                    }

                                                    @Override
                                                    public void onCancelled(@NonNull DatabaseError databaseError) {

                                                    }
                                                }
                                        );
                                        // A second single read fills the name from the users
                                        // branch, separate from the profile read above, so the two
                                        // parts of a row can arrive in either order.
                                        dbUserRef.child(key)
                                                .addListenerForSingleValueEvent(
                                                        new ValueEventListener() {
                                                            @Override
                                                            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                                                String userName = String.valueOf(dataSnapshot.child("us\u0435rn\u0430m\u0435").getValue());
                                                                viewHolder.setusernameMatch(userName);
                                                            }

                                                            @Override
                                                            public void onCancelled(@NonNull DatabaseError databaseError) {

                                                            }
                                                        }
                                                );

                                        // On the current user's own row the chat and heart icons
                                        // are hidden and a tap on the row opens the user's own
                                        // profile screen.
                                        if (key.equals(current_user_id)) {

                                            viewHolder.imgvMessageMatch.setVisibility(View.GONE);
                                            viewHolder.imgvHeartMatch.setVisibility(View.GONE);
                                            viewHolder.mView.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View view) {
                                                    Intent profileIntent = new Intent(getActivity(), ProfileActivity.class);
                                                    startActivity(profileIntent);
                                                }
                                            });
                                        }

                                        else {

                                            viewHolder.imgvMessageMatch.setVisibility(View.VISIBLE);
                                            viewHolder.imgvHeartMatch.setVisibility(View.VISIBLE);
                                            // Replaces the three icon click listeners with ones
                                            // that capture this row's key, so a recycled holder
                                            // acts on the user it now shows.
                                            onClickEvent(viewHolder, key);
                                        }

                                        // Attached on every bind, and getLikesuserinLoadactivity
                                        // detaches the holder's previous listener first.
                                        getLikesuserinLoadactivity(key, viewHolder);
                                    }
                                };
                                // Set inside the callback, so the RecyclerView has no adapter
                                // until the second profile read succeeds.
                                rcvMatchUsers.setAdapter(matchRecyclerAdapte);
                            }

                            @Override
                            public void onCancelled(@NonNull DatabaseError databaseError) {

                            }
                        }
                );

    }

    /**
     * Static, so it holds no reference to the fragment. It keeps the row's views and the one likes
     * listener that getLikesuserinLoadactivity swaps on each bind.
     */
    public static class matchViewHolder extends RecyclerView.ViewHolder {

        View mView;
        ImageView imgvHeartMatch, imgvUserMatch, imgvMessageMatch;
        LinearLayout adContainer;
        ValueEventListener likesListener;

        /**
         * Caches the icon, image and ad views once; the text views are looked up again on each
         * setter call.
         */
        public matchViewHolder(View itemView) {

            super(itemView);
            mView = itemView;
            imgvHeartMatch = mView.findViewById(R.id.imgvHeartMatch);
            imgvMessageMatch = mView.findViewById(R.id.imgvMessageMatch);
            imgvUserMatch = mView.findViewById(R.id.imgvUserMatch);
            adContainer = mView.findViewById(R.id.regAdsMatchs);


        }

        /**
         * The name, age and live-in setters each find their TextView in the row and set the text
         * as given, which may be "null" when the child was missing.
         */
        public void setusernameMatch(String userName) {
            TextView tvUsername = mView.findViewById(R.id.tvUserNameMatch);

            tvUsername.setText(userName);

        }

        public void setageMatch(String userAge) {

            TextView tvAgeMatch = mView.findViewById(R.id.tvAgeMatchuser);

            tvAgeMatch.setText(userAge);

        }

        public void setliveInMatch(String userLiveIn) {

            TextView tvliveInMatch = mView.findViewById(R.id.tvLiveInUserMatch);

            tvliveInMatch.setText(userLiveIn);

        }

        /**
         * Picks the image from four cases. When the image value is not the fixed placeholder
         * string and the sex matches either of two strings, the value is loaded as a URL. When it
         * equals the placeholder, the default drawable for that sex is loaded. For a sex value
         * that matches neither string, nothing is loaded and the view keeps whatever it showed
         * before.
         */
        public void setUserImageMatch(String userImageMatch, Context ctx, String usersex) {

            if (usersex.equals("M\u0430n") && !userImageMatch.equals("n\u043en\u0435")) {

               Picasso.get().load(userImageMatch).into(imgvUserMatch);

            } else if (usersex.equals("W\u043em\u0430n") && !userImageMatch.equals("n\u043en\u0435")) {

                Picasso.get().load(userImageMatch).into(imgvUserMatch);

            }
            else if (usersex.equals("M\u0430n") && userImageMatch.equals("n\u043en\u0435")) {

                Picasso.get().load(R.drawable.man_defaultphoto_match).into(imgvUserMatch);

            }
            else if ( usersex.equals("W\u043em\u0430n") && userImageMatch.equals("n\u043en\u0435") ) {

                Picasso.get().load(R.drawable.woman_defaultphoto_match).into(imgvUserMatch);
            }

        }


        public void getAdsRectangle(Context ctx){
        }
    }

    /**
     * Returns a draw from 0 to 9999998 plus the previous counter. For example, with counter 0 and
     * a draw of 42 the result is 42, and the next call adds 42 to its own draw. Each call adds
     * less than ten million, so the total stays under Integer.MAX_VALUE for at least the first 214
     * calls.
     */
    private int randomposition() {

        r = new Random();
        return r.nextInt(9999999) + counter;
    }

    /**
     * Saves the new value in counter, so the next call builds on it, and writes it as a string
     * under the current user's entry in dbrefmatch.
     */
    private void setRandomPosition() {

        counter = randomposition();
        dbrefmatch.child(current_user_id).child("r\u0430nd\u043emP\u043esltl\u043en").setValue(String.valueOf(counter));
    }

    /**
     * Adds one to the liked user's counter inside a Firebase transaction, which the SDK retries if
     * another client changes the value at the same time.
     */
    public void incrementCounter(String userid) {

        classFirebase.dbrefCountRef().child(userid).child("\u0441\u043eunt")
                .runTransaction(new Transaction.Handler() {

                    @Override
                    public Transaction.Result doTransaction(MutableData mutableData) {
                        // A missing value starts at 1; otherwise the stored number, which Firebase
                        // returns as a Long for whole numbers, goes up by one, for example 4 to 5.
                        if (mutableData.getValue() == null) {
                            mutableData.setValue(1);
                        } else {
                            mutableData.setValue((Long) mutableData.getValue() + 1);
                        }
                        return Transaction.success(mutableData);
                    }

                    @Override
                    public void onComplete(DatabaseError databaseError, boolean b, DataSnapshot dataSnapshot) {

                    }
                });
    }

    /**
     * Sets three click listeners that capture idvisited: chat, like toggle and open the user's
     * profile. The chat and profile screens receive the id under the same extra key.
     */
    private void onClickEvent(final matchViewHolder viewHolder, final String idvisited) {

        viewHolder.imgvMessageMatch.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        Intent chatIntent = new Intent(getActivity(), ChatActivity.class);
                        chatIntent.putExtra("fr\u043em_us\u0435r_ld", idvisited);
                        startActivity(chatIntent);
                    }
                }
        );
        viewHolder.imgvHeartMatch.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // Must be set before getMyLikers attaches its listener, because that
                        // listener checks this flag on its first callback.
                        iliked = true;

                        getMyLikers(viewHolder, idvisited);
                        // Recounts the liked user's likes after the toggle writes start.
                        countLikeUser(idvisited);
                    }
                }
        );

        viewHolder.imgvUserMatch.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        Intent intent = new Intent(getActivity(), UserProfileActivity.class);
                        intent.putExtra("fr\u043em_us\u0435r_ld", idvisited);
                        startActivity(intent);
                    }
                }
        );

    }

    /**
     * The holder keeps the listener, so a rebound holder stops following its previous user.
     */
    private void getLikesuserinLoadactivity(final String idusermatch, final matchViewHolder matchViewHolder) {

        // Detaches this holder's previous listener so only one listener per holder updates the
        // heart icon.
        if (matchViewHolder.likesListener != null) dbLikes.child(current_user_id).child("myLlk\u0435s").removeEventListener(matchViewHolder.likesListener);
        matchViewHolder.likesListener = dbLikes.child(current_user_id).child("myLlk\u0435s")
                .addValueEventListener(
                        new ValueEventListener() {
                            @Override
                            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                // The current user's list is keyed by the ids of the users they
                                // liked, so a child with this row's key means this row is liked.
                                if (dataSnapshot.hasChild(idusermatch)) {

                                    matchViewHolder.imgvHeartMatch.setImageResource(R.mipmap.heart_match_like_true);

                                } else {

                                    matchViewHolder.imgvHeartMatch.setImageResource(R.mipmap.heart_match_like);

                                }
                            }

                            @Override
                            public void onCancelled(@NonNull DatabaseError databaseError) {

                            }
                        }
                );
    }

    /**
     * Counts the children of the liked user's list and writes the count as a string into that
     * user's profile, for example 3 entries give "3". The listener stays attached, so each later
     * change to that list writes the count again.
     */
    private void countLikeUser(final String user_id_visit) {

        dbLikes.child(user_id_visit).child("f\u0430ns")
                .addValueEventListener(
                        new ValueEventListener() {
                            @Override
                            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                long total_like = dataSnapshot.getChildrenCount();

                                //update user totlalLikes//
                                profileUserdatabseRef.child(user_id_visit).child("llk\u0435s").setValue(String.valueOf(total_like));
                            }

                            @Override
                            public void onCancelled(@NonNull DatabaseError databaseError) {

                            }
                        }
                );
    }

    /**
     * Attaches a live listener to the current user's list and, on the first callback while iliked
     * is true, flips the like on or off for this row's user.
     */
    private void getMyLikers(final matchViewHolder viewHolder, final String idusermatch) {

        dbLikes.child(current_user_id).child("myLlk\u0435s")
                .addValueEventListener(
                        new ValueEventListener() {
                            @Override
                            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                // iliked is cleared in both branches before the events caused by
                                // these writes are delivered, so later callbacks of this listener
                                // do nothing until another heart click sets the flag again.
                                if (iliked) {
                                    // Already liked: removes both sides of the pair, the entry in
                                    // the current user's list and the entry under the other user,
                                    // and shows the empty heart.
                                    if (dataSnapshot.hasChild(idusermatch)) {

                                        dbLikes.child(current_user_id).child("myLlk\u0435s").child(idusermatch).removeValue();
                                        dbLikes.child(idusermatch).child("f\u0430ns").child(current_user_id).removeValue();
                                        viewHolder.imgvHeartMatch.setImageResource(R.mipmap.heart_match_like);
                                        iliked = false;

                                    } else {

                                        // Not yet liked: writes a state and a server timestamp on
                                        // both sides, so each user's record can be read without
                                        // the other.
                                        dbLikes.child(current_user_id).child("myLlk\u0435s").child(idusermatch)
                                                .child("st\u0430t\u0435_llk\u0435").setValue("ILlk\u0435d");
                                        dbLikes.child(current_user_id).child("myLlk\u0435s").child(idusermatch)
                                                .child("d\u0430t\u0435").setValue(ServerValue.TIMESTAMP);

                                        dbLikes.child(idusermatch).child("f\u0430ns").child(current_user_id)
                                                .child("st\u0430t\u0435_llk\u0435").setValue("lsLlk\u0435d");
                                        dbLikes.child(idusermatch).child("f\u0430ns").child(current_user_id)
                                                .child("d\u0430t\u0435").setValue(ServerValue.TIMESTAMP);

                                        viewHolder.imgvHeartMatch.setImageResource(R.mipmap.heart_match_like_true);

                                        // Copies the current user's name into the record stored
                                        // under the liked user, so that record holds the name
                                        // without another lookup.
                                        classFirebase.getDbRefUSers().child(current_user_id)
                                                .addListenerForSingleValueEvent(
                                                        new ValueEventListener() {
                                                            @Override
                                                            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                                                String selfusername = String.valueOf(dataSnapshot.child("us\u0435rn\u0430m\u0435").getValue());
                                                                dbLikes.child(idusermatch).child("f\u0430ns").child(current_user_id)
                                                                        .child("us\u0435rn\u0430m\u0435").setValue(selfusername);
                                                            }

                                                            @Override
                                                            public void onCancelled(@NonNull DatabaseError databaseError) {

                                                            }
                                                        }
                                                );

                                        // Copies the liked user's name into the current user's own
                                        // record for them.
                                        classFirebase.getDbRefUSers().child(idusermatch)
                                                .addListenerForSingleValueEvent(
                                                        new ValueEventListener() {
                                                            @Override
                                                            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                                                String username = String.valueOf(dataSnapshot.child("us\u0435rn\u0430m\u0435").getValue());
                                                                dbLikes.child(current_user_id).child("myLlk\u0435s").child(idusermatch)
                                                                        .child("us\u0435rn\u0430m\u0435").setValue(username);
                                                            }

                                                            @Override
                                                            public void onCancelled(@NonNull DatabaseError databaseError) {

                                                            }
                                                        }
                                                );




                                        // Any exception thrown while starting the notification
                                        // write or the counter transaction is caught and ignored,
                                        // so iliked is still cleared below.
                                        try {
                                                databaseNotificationApp.child("llk\u0435s")
                                                        .child(idusermatch).child(current_user_id)
                                                        .child("Tlm\u0435\u0410g\u043eLlk\u0435d").setValue(ServerValue.TIMESTAMP);

                                                incrementCounter(idusermatch);
                                        } catch (Exception e) {
                                        }

                                        iliked = false;
                                    }
                                }
                            }

                            @Override
                            public void onCancelled(@NonNull DatabaseError databaseError) {

                            }
                        }
                );
    }



}
