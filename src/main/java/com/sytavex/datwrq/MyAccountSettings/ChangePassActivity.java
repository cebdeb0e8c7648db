/*
 * Lets a signed-in email user replace their password. On creation the views are found, the button
 * handlers are attached and the user's database node is read once. When that read returns, a help
 * panel may be shown based on what the fields hold, and text watchers are then installed that hide
 * the panel on any edit. Pressing change first reauthenticates with the current password, then
 * checks that the new and confirm entries match, then updates the password, and finally signs the
 * user out and opens the login screen.
 */
package com.sytavex.datwrq.MyAccountSettings;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.auth.AuthCredential;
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
import com.sytavex.datwrq.Login.LoginAndRegisterActivity;
import com.sytavex.datwrq.R;

public class ChangePassActivity extends AppCompatActivity {
    private EditText edtConfirmPass;private EditText edtNewPass;private EditText edtCurrentPass;private Button btnChangePass;
    private ImageView imgCancelChangePAssAct;private LinearLayout lyhelp;private TextView tvHelp;
    /**
     * user is read once in onCreate and is dereferenced in checkNewPassword without a null check,
     * so this screen needs a signed-in user before it opens.
     */
    FirebaseUser user; private dbClassFirebase classFirebase; private FirebaseAuth mAuth;
    DatabaseReference dbRefAccountUser;private boolean activerLyhelp=true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_pass);
        // The current user must be captured before checkNewPassword runs, because that method
        // reads its uid.
        mAuth = FirebaseAuth.getInstance();user = mAuth.getCurrentUser();
        // widgets must run before onClickEvent and checkNewPassword, since both use the views it
        // looks up and would throw on a null view.
        widgets();
        onClickEvent();
        checkNewPassword();
    }
    private void widgets(){
        classFirebase=new dbClassFirebase();
        edtConfirmPass =findViewById(R.id.edtCorfimPass);edtNewPass=findViewById(R.id.edtNewPass);edtCurrentPass=findViewById(R.id.edtCurrentPass);
        btnChangePass=findViewById(R.id.btnChangePass);
        imgCancelChangePAssAct=findViewById(R.id.imgCancelChangePAssAct);
        lyhelp=findViewById(R.id.lyHelp);
        tvHelp=findViewById(R.id.tvHelpSignIn);
    }
    private void onClickEvent(){
        btnChangePass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickChange(v);
            }
        });
        imgCancelChangePAssAct.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
    @Override
    protected void onStart() {
        super.onStart();
        // Each start marks the user online and the app started, using the dbClassFirebase instance
        // created in widgets, which onCreate has already run.
        OnlineUser.setUserOnlineTrue(classFirebase);
        AppState.setAppStateStart(classFirebase);
    }
    /**
     * Runs only when all three fields are non-empty; otherwise a short toast is shown. The steps
     * are chained asynchronously: reauthentication with the stored email and the typed current
     * password, then the new/confirm comparison, then updatePassword. Each result is reported in a
     * Snackbar anchored on the button.
     */
    public void onClickChange(View view) {
        if (edtNewPass.length() != 0 && edtConfirmPass.length()!=0 && edtCurrentPass.length()!=0) {
            // If no user is signed in, the click does nothing and shows no message.
            if (user != null) {
                AuthCredential credential = EmailAuthProvider
                        .getCredential(user.getEmail(), edtCurrentPass.getText().toString());
                user.reauthenticate(credential)
                        .addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(@NonNull Task<Void> task) {
                                // Any failed reauthentication is reported as a wrong current
                                // password, and nothing further happens.
                                if(!task.isSuccessful()) {
                                    Snackbar.make(btnChangePass, R.string.current_pass_isnt_correct, Snackbar.LENGTH_LONG).show();
                                }else if(!edtNewPass.getText().toString().equals(edtConfirmPass.getText().toString())){
                                    Snackbar.make(btnChangePass, R.string.current_pass_not_match, Snackbar.LENGTH_LONG).show();
                                } else   if (task.isSuccessful()) {
                                    // The password is changed only after a fresh reauthentication,
                                    // which Firebase requires for this sensitive operation when
                                    // the last sign-in is not recent.
                                    user.updatePassword(edtNewPass.getText().toString())
                                            .addOnCompleteListener(new OnCompleteListener<Void>() {
                                                @Override
                                                public void onComplete(@NonNull Task<Void> task) {
                                                    if (!task.isSuccessful()) {
                                                        Snackbar.make(btnChangePass, R.string.snack_change_pass_somthing_error, Snackbar.LENGTH_LONG).show();
                                                    } else {
                                                        Snackbar.make(btnChangePass, R.string.snack_change_pass_success, Snackbar.LENGTH_LONG).show();
                                                        // On success the app state is marked killed and the
                                                        // session is signed out, so the user must sign in
                                                        // again with the new password. The login screen then
                                                        // replaces this one, so Back does not return here.
                                                        AppState.setAppStateKilled(classFirebase);
                                                        mAuth.signOut();
                                                        startActivity(new Intent(ChangePassActivity.this,
                                                                LoginAndRegisterActivity.class));
                                                        ChangePassActivity.this.finish();
                                                    }
                                                }
                                            });

                                } else{ Snackbar snackbar = Snackbar
                                        .make(btnChangePass, R.string.snack_change_pass_athunotcorrect, Snackbar.LENGTH_LONG);
                                    snackbar.setAction("0K", new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                        }
                                    });

                                    snackbar.show(); }
                            }
                        });
            }
        }
    else {Toast.makeText(this, R.string.all_enteier_solf_be_emty, Toast.LENGTH_SHORT).show();}
    }
    /**
     * Reads the user's node under the users table once, and keepSynced also keeps that node cached
     * locally. The snapshot itself is not used; the callback only serves to run the field checks
     * and the watcher setup after the read completes. The checks use the fields' contents at that
     * moment, so fields still empty or shorter than six characters show the password-length help.
     */
    private void checkNewPassword(){
        // Throws if no user is signed in, since user is not null-checked here.
        String uid = user.getUid();
        dbRefAccountUser = FirebaseDatabase.getInstance().getReference()
                .child(getString(R.string.dbName_users))
                .child(uid);
        dbRefAccountUser.keepSynced(true);
        dbRefAccountUser.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // Length is checked before equality. 'abc' and 'abc' show the length hint, while
                // 'abcdef' and 'abcdeg' show the mismatch hint.
                if(        edtNewPass.getText().toString().length()<6
                        ||edtConfirmPass.getText().toString().length()<6){
                    lyhelp.setVisibility(View.VISIBLE);tvHelp.setText(R.string.help_passwordShould);
                } else if(!edtNewPass.getText().toString().equals(edtConfirmPass.getText().toString())){
                    lyhelp.setVisibility(View.VISIBLE);tvHelp.setText(R.string.help_CurrrentPassword);
                } else mAuth.signOut();
                // Text watchers are attached only here, so edits made before the read returns do
                // not hide the help panel.
                onChangeText();
            }
            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
            }
        });
    }
    @Override
    protected void onPause() {
        super.onPause();
    }
    /**
     * Installs one watcher per field, and a change in any of the three hides the help panel.
     * INVISIBLE keeps the panel's space in the layout, so the form does not shift.
     */
    private void onChangeText(){
        edtNewPass.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override
            public void afterTextChanged(Editable s) {
                lyhelp.setVisibility(View.INVISIBLE);
            }
        });
        edtCurrentPass.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override
            public void afterTextChanged(Editable s) { lyhelp.setVisibility(View.INVISIBLE); }
        });
        edtConfirmPass.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override
            public void afterTextChanged(Editable s) { lyhelp.setVisibility(View.INVISIBLE);}
        });
    }

}
