/*
 * Shows a single profile image full-screen with pinch-to-zoom. onCreate reads the image URL string
 * from the launching intent, finds the views and attaches a zoom handler to the image view. Each
 * onStart asks Picasso for that URL from its cache only. If that fails, it shows a toast and loads
 * the URL again under the default network policy. Either path hides the progress bar. onStart also
 * marks the user online and the app started and keeps two database nodes synced, and onPause marks
 * both as paused.
 */
package com.sytavex.datwrq.MyProfile;

import android.os.Bundle;
import android.os.StrictMode;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.sytavex.datwrq.Firebase.AppState;
import com.sytavex.datwrq.Firebase.OnlineUser;
import com.sytavex.datwrq.Firebase.dbClassFirebase;
import com.sytavex.datwrq.R;
import com.squareup.picasso.Callback;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import uk.co.senab.photoview.PhotoViewAttacher;

public class GrandPhotoProfileActivity extends AppCompatActivity {

    private dbClassFirebase classFirebase ;
    private ImageView imgvDisplayImgProfile ;
    private ProgressBar pbGrandProfilePhoto ;
    private String urlimgv ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_grand_photo_profile);
        // Read before Widgets runs, and first used in onStart, which always follows onCreate.
        urlimgv = getIntent().getStringExtra("urlph\u043et\u043e") ;
        Widgets();
        // Permit all operations on the main thread
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
    }

    private void Widgets(){
        classFirebase = new dbClassFirebase() ;
        imgvDisplayImgProfile = (ImageView) findViewById(R.id.imgvGranPhotoProfile) ;
        pbGrandProfilePhoto = (ProgressBar) findViewById(R.id.pbGrandProfilePhoto) ;
        // The attacher wraps the view found just above, so findViewById must run first. update()
        // makes it recompute its state for the image the view holds now.
        PhotoViewAttacher photoView = new PhotoViewAttacher(imgvDisplayImgProfile);
        photoView.update();
    }

    @Override
    protected void onStart() {
        super.onStart();

        Picasso.get().load(urlimgv).
                placeholder(R.drawable.placeholder_image).
                networkPolicy(NetworkPolicy.OFFLINE).
                into(imgvDisplayImgProfile, new Callback() {
                    @Override
                    public void onSuccess() {
                        pbGrandProfilePhoto.setVisibility(View.GONE) ;
                    }

                    @Override
                    public void onError(Exception e) {
                        Toast.makeText(GrandPhotoProfileActivity.this,R.string.error_display_image, Toast.LENGTH_SHORT).show();
                        // The second load uses the default policy and has no callback, so the
                        // progress bar is hidden at once, not when this load finishes.
                        Picasso.get().load(urlimgv).
                                placeholder(R.drawable.placeholder_image).
                                into(imgvDisplayImgProfile);
                        pbGrandProfilePhoto.setVisibility(View.GONE) ;
                    }
                });
        OnlineUser.setUserOnlineTrue(classFirebase);
        AppState.setAppStateStart(classFirebase);
        // keepSynced keeps a local copy of these nodes current, which the offline-first reads on
        // other screens can use.
        classFirebase.getDbRefUSers().keepSynced(true);
        classFirebase.getDbrefProfile().keepSynced(true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Mirrors the two calls in onStart, so the stored state follows the screen's visible life.
        OnlineUser.setUserOnlinePause(classFirebase);
        AppState.setAppStatePause(classFirebase);
    }
}
