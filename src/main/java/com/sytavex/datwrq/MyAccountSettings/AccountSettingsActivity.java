/*
 * Shows the signed-in user's username, email, phone and user ID by listening to that user's node
 * in the Realtime Database. The ID control is revealed only after the user re-enters their
 * password. onCreate binds views first, then wires click handlers, sets up the toolbar and
 * attaches the listener; the later steps write into the views bound first. The edit button hands
 * the currently displayed phone and username to EditAccountSettingsActivity. onStart and onPause
 * report online and app state through classFirebase, and onDestroy detaches the listener.
 */
package com.sytavex.datwrq.MyAccountSettings;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.EmailAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.sytavex.datwrq.Firebase.AppState;
import com.sytavex.datwrq.Firebase.OnlineUser;
import com.sytavex.datwrq.Firebase.dbClassFirebase;
import com.sytavex.datwrq.R;
import com.sytavex.datwrq.Utils.DialogUtils;

public class AccountSettingsActivity extends AppCompatActivity {


    private dbClassFirebase classFirebase;
    private Toolbar toolBarAccountSettings;
    private Button btnEditAccountSettings;
    private ImageView imgvBackAccount;
    /**
     * Created anew on each edit click, before setWidgetsToEditAccount fills it, so that method
     * relies on the click having set it.
     */
    private Intent intentEditAccount;
    private TextView tvUsername, tvEmail, tvTextId;
    private EditText tvIDbitLike;
    private TextView tvNumberPhone;

    private ImageView imgvCyrclegetInfoID;
    private ImageView imgvCodeBareID;


    /**
     * Starts false; each tap on the info icon flips it and shows or hides tvTextId to match.
     */
    private boolean isOpenInfoId = false;


    private DatabaseReference dbRef;
    private ValueEventListener accountListener;
    /**
     * These three are replaced each time the barcode image opens a new password dialog, so they
     * point at the latest dialog's views.
     */
    private EditText edtCheckPassword;
    private Button btnCheckpassword;
    private View mViewInflate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_settings);

        widget();
        onClickEvent();
        setupToolBar();
        retreiveDataFromFirebase();


    }

    private void widget() {

        // Created here in onCreate, so onStart and onPause can use it for online and app-state
        // updates.
        classFirebase = new dbClassFirebase();
        toolBarAccountSettings = findViewById(R.id.toolbarAccountSettings);
        btnEditAccountSettings = findViewById(R.id.btnEditAccountSettings);
        imgvBackAccount = findViewById(R.id.imgvBackAccount);
        tvEmail = findViewById(R.id.tvEmailAccountSetting);
        tvIDbitLike = findViewById(R.id.tvIdBitLike);
        tvNumberPhone = findViewById(R.id.tvNumberPhoneAccountSetting);
        tvUsername = findViewById(R.id.tvUsernameAccountSetting);

        imgvCodeBareID = findViewById(R.id.imgvCodeBareID);
        imgvCyrclegetInfoID = findViewById(R.id.imgvCyrclegetInfoID);
        tvTextId = findViewById(R.id.tvTextId);


    }

    /**
     * Reads the values back from the TextViews, so the edit screen gets whatever onDataChange last
     * displayed. The extras reuse the string resources that also name the database children for
     * number and username.
     */
    private void setWidgetsToEditAccount() {
        String number = tvNumberPhone.getText().toString();   /// tại khi tôi setText cho widget đó phải get lại nó
        String username = tvUsername.getText().toString();
        intentEditAccount.putExtra(getString(R.string._number), number);
        intentEditAccount.putExtra(getString(R.string._user), username);
    }


    @Override
    protected void onStart() {
        super.onStart();

        // Marks the user online and the app started each time the activity becomes visible;
        // onPause makes the matching pause calls.
        OnlineUser.setUserOnlineTrue(classFirebase);
        AppState.setAppStateStart(classFirebase);
        // keepSynced keeps the local copies of the users and profile references current even while
        // no listener is attached.
        classFirebase.getDbRefUSers().keepSynced(true);
        classFirebase.getDbrefProfile().keepSynced(true);
    }

    private void onClickEvent() {

        imgvCyrclegetInfoID.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nút này được bấm khi hiển thị hoặc ẩn đi 1 đoạn text nói thông tin ID chỉ dành cho riêng bạn
                if (!isOpenInfoId) {
                    tvTextId.setVisibility(View.VISIBLE);
                    isOpenInfoId = true;
                } else {
                    tvTextId.setVisibility(View.GONE);
                    isOpenInfoId = false;
                }
            }
        });
        imgvCodeBareID.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Inflating a fresh layout on every tap gives each dialog its own password field
                // and button.
                mViewInflate = getLayoutInflater().inflate(R.layout.custom_dialog_get_userid, null);
                edtCheckPassword = mViewInflate.findViewById(R.id.edtCheckPassword);
                btnCheckpassword = mViewInflate.findViewById(R.id.btnCheckpassword);
                final AlertDialog alertDialog = DialogUtils.CustomAlertDialog(mViewInflate, AccountSettingsActivity.this).create();

                // các lệnh này để hiển thị hboặc ẩn đi alertdialog
                alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT)); // này là đặt màu cho chỗ xung quanh mình thành trong suốt
                alertDialog.setCancelable(true);
                alertDialog.show();


                btnCheckpassword.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
                        // An empty password is rejected locally, without calling Firebase.
                        if (edtCheckPassword.length() == 0) {
                            Toast.makeText(AccountSettingsActivity.this, R.string.pass_iinco_getuseid, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // Reauthenticating with the account's email and the typed password
                        // confirms identity. On success the dialog closes and the barcode image
                        // gives way to the ID field; on failure the same toast as for an empty
                        // entry is shown.
                        user.reauthenticate(EmailAuthProvider.getCredential(user.getEmail(), edtCheckPassword.getText().toString())).addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(Task<Void> task) {
                                if (task.isSuccessful()) {
                                    alertDialog.dismiss();
                                    imgvCodeBareID.setVisibility(View.GONE);
                                    tvIDbitLike.setVisibility(View.VISIBLE);

                                } else {
                                    Toast.makeText(AccountSettingsActivity.this, R.string.pass_iinco_getuseid, Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    }
                });


            }
        });

        btnEditAccountSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                intentEditAccount = new Intent(AccountSettingsActivity.this, EditAccountSettingsActivity.class);
                setWidgetsToEditAccount();
                startActivity(intentEditAccount);
            }
        });

        imgvBackAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }

    private void setupToolBar() {
        setSupportActionBar(toolBarAccountSettings);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        toolBarAccountSettings.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Returning false reports every toolbar menu click as not handled by this
                // listener.
                return false;
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_account_settings, menu);
        return super.onCreateOptionsMenu(menu);
    }

    private void retreiveDataFromFirebase() {
        // Builds the path from the dbName_users child and the current uid. A signed-in user is a
        // precondition, since getCurrentUser() is used directly.
        String currentUser = FirebaseAuth.getInstance().getCurrentUser().getUid();
        dbRef = FirebaseDatabase.getInstance().getReference().child(getString(R.string.dbName_users)).child(currentUser);
        dbRef.keepSynced(true); // Keep a local copy of this user's node in sync
        // The returned listener is stored so onDestroy can remove it. It fires once with the
        // current data and again on every change to the node.
        accountListener = dbRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                String username, email, userID, phone;
                // All four children are expected to be present: getValue() returns null for a
                // missing child, and toString() is called on the result directly.
                username = snapshot.child(getString(R.string._user)).getValue().toString();
                email = snapshot.child(getString(R.string._email)).getValue().toString();
                userID = snapshot.child(getString(R.string._user_id)).getValue().toString();
                phone = snapshot.child(getString(R.string._number)).getValue().toString();

                tvUsername.setText(username);
                tvEmail.setText(email);
                // The user ID is written even while its field is not shown; the password check
                // changes only its visibility.
                tvIDbitLike.setText(userID);
                tvNumberPhone.setText(phone);
            }

            @Override
            public void onCancelled(DatabaseError error) {

            }
        });
    }


    @Override
    protected void onPause() {
        super.onPause();
        // Reverses onStart's online and app-start updates when the activity leaves the foreground.
        OnlineUser.setUserOnlinePause(classFirebase);
        AppState.setAppStatePause(classFirebase);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaching here stops further onDataChange calls into the destroyed activity's views.
        dbRef.removeEventListener(accountListener);
    }
}
