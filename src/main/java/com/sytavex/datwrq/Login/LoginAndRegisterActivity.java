/*
 * Checks the Firebase sign-in state before showing anything. With a current user it starts
 * HomeActivity and finishes at once; otherwise it inflates the login pager. The pages are added in
 * a fixed order, and setViewPager lets page fragments switch pages by index, so those indexes
 * depend on the order of the addFrag calls.
 */
package com.sytavex.datwrq.Login;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.google.firebase.auth.FirebaseAuth;
import com.sytavex.datwrq.Home.HomeActivity;
import com.sytavex.datwrq.R;
import com.sytavex.datwrq.Utils.ViewPagerAdapter;

/**
 * Launcher. A pager of the sign-in page (0), the sign-up page (1) and the conditions page (2);
 * a user who is already signed in goes straight to HomeActivity.
 */
public class LoginAndRegisterActivity extends AppCompatActivity {

    private ViewPager mViewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (FirebaseAuth.getInstance().getCurrentUser() != null) {
            startActivity(new Intent(this, HomeActivity.class));
            finish();
            // Returning here skips the layout and pager setup for an activity that is already
            // finishing.
            return;
        }
        setContentView(R.layout.activity_login_and_register);

        mViewPager = findViewById(R.id.containerLogin);
        ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());
        adapter.addFrag(new SignInFragment(), "");
        adapter.addFrag(new SignUpFragment(), "");
        adapter.addFrag(new ConditionsFragment(), "");
        mViewPager.setAdapter(adapter);
    }

    /**
     * Called by the pages; for example, the sign-in link and the conditions back button both pass
     * 1 to show sign-up.
     */
    public void setViewPager(int fragmentNumber) {
        mViewPager.setCurrentItem(fragmentNumber);
    }
}
