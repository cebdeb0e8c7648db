/*
 * Lists the users the signed-in user has blocked, using a FirebaseUI FirebaseRecyclerAdapter over
 * the blocked-users node ordered by block date. The adapter's database listeners live only between
 * onStart and onStop. For each row, populateViewHolder takes the row's key as the blocked user's
 * ID and starts three one-time reads: the block date, the username, and the profile's name, sex
 * and image. Each read fills the holder when it returns. Tapping a row opens that user's profile,
 * and both the back image and the back button finish the activity.
 */
package com.sytavex.datwrq.MyProfile;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.sytavex.datwrq.Firebase.AppState;
import com.sytavex.datwrq.Firebase.OnlineUser;
import com.sytavex.datwrq.Firebase.dbClassFirebase;
import com.sytavex.datwrq.Models.Blocked_users;
import com.sytavex.datwrq.R;
import com.sytavex.datwrq.Users.UserProfileActivity;
import com.squareup.picasso.Callback;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

public class BlockedUsersActivity extends AppCompatActivity {
    private ImageView imgvBackBlock;
    private dbClassFirebase classFirebase;
    private RecyclerView rclvBlock;
    /**
     * Replaced on each onStart, and cleanup is called on it in onStop and before the next build.
     */
    private FirebaseRecyclerAdapter<Blocked_users, BlockeduserViewHolder> firebaseRecyclerAdapte;
    private LinearLayoutManager mLayoutManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_blocked_users);
        widgets();
        onClickEvent();
    }
    private void widgets(){
        imgvBackBlock=findViewById(R.id.imgvBackBlockedUsers);
        classFirebase=new dbClassFirebase();
        rclvBlock=findViewById(R.id.rcvBlockedUsers);
        // setHasFixedSize tells RecyclerView that item changes don't change its own size, so it
        // can skip a relayout.
        rclvBlock.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(BlockedUsersActivity.this);
        // Reverse layout with stack-from-end draws the query's last item at the top, so the
        // largest _date_blocked value appears first.
        mLayoutManager.setReverseLayout(true);
        mLayoutManager.setStackFromEnd(true);
        rclvBlock.setLayoutManager(mLayoutManager);
    }

    private void firebaseAdapter(){
        final Query query=classFirebase.getdbrefBlockedUsers(classFirebase.getUserID()).orderByChild(getString(R.string._date_blocked));

        // Removes the old adapter's listeners before it is replaced; the field is null on the
        // first onStart.
        if (firebaseRecyclerAdapte != null) firebaseRecyclerAdapte.cleanup();
        // FirebaseUI creates the holder from BlockeduserViewHolder.class by reflection, which is
        // why that class is public and static with a View constructor.
        firebaseRecyclerAdapte=new FirebaseRecyclerAdapter<Blocked_users, BlockeduserViewHolder>(
                Blocked_users.class,
                R.layout.layout_blocked_users,
                BlockeduserViewHolder.class,
                query
        ) {
            @Override
            protected void populateViewHolder(final BlockeduserViewHolder viewHolder, Blocked_users model, int position) {
                // The row's key under the blocked-users node is the blocked user's ID, and every
                // read below uses it.
                final String userIDvisited = getRef(position).getKey();
                ////set date and time of blocking
                classFirebase.getdbrefBlockedUsers(classFirebase.getUserID()).child(userIDvisited)
                        .addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                // The stored value is shown as read; a missing field shows "null".
                                final String dateTime = String.valueOf(dataSnapshot.child(getString(R.string._date_blocked)).getValue());
                                viewHolder.setdateTimeAgo(dateTime);
                            }

                            @Override
                            public void onCancelled(@NonNull DatabaseError databaseError) {

                            }
                        });
                classFirebase.getDbRefUSers().child(userIDvisited)   ///get username of the user from firebase
                        .addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                // The username comes from the users node, while name, sex and
                                // image come from the profile node below.
                                final String username = String.valueOf(dataSnapshot.child(getString(R.string.username)).getValue());
                                viewHolder.setUsername(username);
                            }

                            @Override
                            public void onCancelled(@NonNull DatabaseError databaseError) {

                            }
                        });
                classFirebase.getDbrefProfile().child(userIDvisited).addListenerForSingleValueEvent(new ValueEventListener() {  ///get name, sex and image of the user from profile
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        final String imageUrl= String.valueOf(dataSnapshot.child(getString(R.string._profile_image)).getValue());
                        final String sex= String.valueOf(dataSnapshot.child(getString(R.string.sex)).getValue());
                        final String firstName= String.valueOf(dataSnapshot.child(getString(R.string._first_name)).getValue());
                        final String secondName=String.valueOf(dataSnapshot.child(getString(R.string.second_name)).getValue());
                        // A missing name part shows as "null" in the full name.
                        viewHolder.setfullName(firstName+" "+secondName);
                        // The application context is used only to read the string resources for
                        // the sex and none checks.
                        viewHolder.setUserImage(imageUrl,getApplicationContext(),sex);
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {

                    }
                });
                viewHolder.mView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent=new Intent(BlockedUsersActivity.this,UserProfileActivity.class);
                        // The profile screen receives the blocked user's ID under the
                        // _from_user_id key.
                        intent.putExtra(getString(R.string._from_user_id), userIDvisited);
                        startActivity(intent);
                    }
                });
            }
        };

        rclvBlock.setAdapter(firebaseRecyclerAdapte);
    }

    /////////////Userholder/////////////////////////////
    public static class  BlockeduserViewHolder extends RecyclerView.ViewHolder{
        /**
         * The row's root view; each setter looks up its child view in it on every call.
         */
        View mView;
        private TextView tvfullName,datetimeAgo,tvUsername;


        public BlockeduserViewHolder(@NonNull View itemView) {
            super(itemView);
            mView=itemView;

        }
        public void setfullName(String fullName){
            tvfullName=mView.findViewById(R.id.tvFullnameBlockedAct);
            tvfullName.setText(fullName);
        }
        public void setUsername(String username){
            tvUsername=mView.findViewById(R.id.tvUsernameBlockedAct);
            tvUsername.setText(username);
        }
        /**
         * The photo loads when sex equals _ma or _woman and url isn't _none. Otherwise the view
         * shows that sex's default photo, the man's for any other sex value; a missing field
         * arrives as "null".
         */
        public void setUserImage(final String url, final Context context, String sex){
            final CircleImageView imageProfile= mView.findViewById(R.id.imgProfileBlockedAct);
            if(sex.equals(context.getString(R.string._ma))) {
                if (!url.equals(context.getString(R.string._none))) {
                    // OFFLINE loads only from Picasso's cache; an uncached image is then loaded
                    // from the network.
                    Picasso.get().load(url).networkPolicy(NetworkPolicy.OFFLINE).
                            placeholder(R.mipmap.man_defaultphoto).into(imageProfile, new Callback() {
                                @Override
                                public void onSuccess() {
                                }

                                @Override
                                public void onError(Exception e) {
                                    Picasso.get().load(url).placeholder(R.mipmap.man_defaultphoto).into(imageProfile);
                                }
                            });
                } else Picasso.get().load(R.mipmap.man_defaultphoto).into(imageProfile);
            }else if(sex.equals(context.getString(R.string._woman))) {
                if(!url.equals(context.getString(R.string._none))) {
                    Picasso.get().load(url).networkPolicy(NetworkPolicy.OFFLINE).
                            placeholder(R.mipmap.woman_defaultphoto).into(imageProfile, new Callback() {
                                @Override
                                public void onSuccess() {
                                }

                                @Override
                                public void onError(Exception e) {
                                    Picasso.get().load(url).placeholder(R.mipmap.woman_defaultphoto).into(imageProfile);
                                }
                            });
                } else Picasso.get().load(R.mipmap.woman_defaultphoto).into(imageProfile);
            } else Picasso.get().load(R.mipmap.man_defaultphoto).into(imageProfile);
        }

        public void setdateTimeAgo(String dateBlocked){
            datetimeAgo=(TextView)mView.findViewById(R.id.tvTimeBlocked);
            // The date is shown as given, with no conversion to a relative time.
            datetimeAgo.setText(dateBlocked);
        }
    }

    /////////////////////////////
    @Override
    public void onBackPressed() {
        // Finishes directly instead of using the default back handling.
        finish();
    }


    private void onClickEvent(){
        imgvBackBlock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }
    @Override
    protected void onStart() {
        super.onStart();
        // Marks the user online and the app started; onPause reverses both.
        OnlineUser.setUserOnlineTrue(classFirebase) ;
        AppState.setAppStateStart(classFirebase);
        // Built in onStart, so every return to this screen creates a new adapter and query; onStop
        // releases the last one.
        firebaseAdapter();
        classFirebase.getDbRefUSers().keepSynced(true);
        classFirebase.getDbrefProfile().keepSynced(true);

    }

    @Override
    protected void onPause() {
        super.onPause();
        OnlineUser.setUserOnlinePause(classFirebase) ;
        AppState.setAppStatePause(classFirebase);

    }

    @Override
    protected void onStop() {
        super.onStop();
        // After cleanup the adapter stops receiving database changes until onStart replaces it.
        firebaseRecyclerAdapte.cleanup();
    }
}
