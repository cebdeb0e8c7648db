/*
 * Shows four notification tabs (follow requests, likes, profile visitors and incoming calls) in a
 * ViewPager linked to a TabLayout. It reports the user's online and app state through a shared
 * dbClassFirebase helper at onStart and onPause. onStart also writes 0 to this user's counter
 * child in the count branch and keeps the user, profile and likes branches synced. The back key
 * and the back icon both just finish the activity.
 */
package com.sytavex.datwrq.Home;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.sytavex.datwrq.Firebase.AppState;
import com.sytavex.datwrq.Firebase.OnlineUser;
import com.sytavex.datwrq.Firebase.dbClassFirebase;
import com.sytavex.datwrq.R;
import com.sytavex.datwrq.Utils.ViewPagerAdapter;

public class NotificationActivity extends AppCompatActivity {
    private TabLayout tabLay;
    private ViewPager mViewPager;
    private ImageView imgvBackNotifi;
    private dbClassFirebase classFirebase;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification);
        widgets();
        setupTabsLayout();
        onClick();
    }

    private void widgets() {
        imgvBackNotifi = findViewById(R.id.imgvBackNotifi);
        classFirebase = new dbClassFirebase();
        mViewPager = findViewById(R.id.containerNotification);
        tabLay = findViewById(R.id.lyTabsNotification);
    }

    private void setupTabsLayout() {
        // Linking before the adapter is set works because TabLayout watches the pager for adapter
        // changes and then builds its tabs from the page titles.
        tabLay.setupWithViewPager(mViewPager);
        setupViewPager(mViewPager);
    }

    private void setupViewPager(ViewPager viewPager) {
        // The order of addFrag calls is the tab order; each tab title comes from a string
        // resource.
        final ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());
        adapter.addFrag(new FollowRequestFragment(), getString(R.string.follow_reqs));
        adapter.addFrag(new LikesNotiFragment(), getString(R.string.likes));
        adapter.addFrag(new VisitedProfileFragment(), getString(R.string.visitors_notifi));
        adapter.addFrag(new IncomingCallFragment(), getString(R.string.incoming_call));
        viewPager.setAdapter(adapter);
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    private void onClick() {
        imgvBackNotifi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Undoes the online and app state set in onStart whenever the activity is paused, for
        // example when another activity comes in front.
        OnlineUser.setUserOnlinePause(classFirebase);
        AppState.setAppStatePause(classFirebase);
    }

    @Override
    protected void onStart() {
        super.onStart();
        OnlineUser.setUserOnlineTrue(classFirebase);
        AppState.setAppStateStart(classFirebase);
        classFirebase.dbrefCountRef().child(classFirebase.getUserID()).child("\u0441\u043eunt").setValue(0);
        classFirebase.getDbRefUSers().keepSynced(true);
        classFirebase.getDbrefProfile().keepSynced(true);
        classFirebase.getDbrefLikes().keepSynced(true);

    }
}
