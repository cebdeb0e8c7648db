/*
 * Signs a user in with email and password. When either field is empty it shows a snackbar and
 * stops; otherwise it calls FirebaseAuth's email sign-in. On success it opens HomeActivity and
 * finishes the hosting activity, so the login pager leaves the back stack; on failure it shows a
 * second snackbar. The sign-up link asks the host LoginAndRegisterActivity for page 1.
 */
package com.sytavex.datwrq.Login;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.sytavex.datwrq.Home.HomeActivity;
import com.sytavex.datwrq.R;

/**
 * Sign-in page of the login pager: email and password through FirebaseAuth, then HomeActivity.
 */
public class SignInFragment extends Fragment {

    private View view;
    private EditText edtEmail, edtPass;
    private Button btnSignIn;
    private TextView tvSignUp;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_sign_in, container, false);
        edtEmail = view.findViewById(R.id.edtEmailSignIn);
        edtPass = view.findViewById(R.id.edtPassSignIn);
        btnSignIn = view.findViewById(R.id.btnSignIn);
        tvSignUp = view.findViewById(R.id.tvGoSignUp);

        btnSignIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signIn();
            }
        });
        tvSignUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((LoginAndRegisterActivity) getActivity()).setViewPager(1);
            }
        });
        return view;
    }

    private void signIn() {
        // Both fields are passed as typed, without trimming, so leading or trailing spaces reach
        // FirebaseAuth.
        String email = edtEmail.getText().toString();
        String pass = edtPass.getText().toString();
        if (TextUtils.isEmpty(email) || TextUtils.isEmpty(pass)) {
            Snackbar.make(btnSignIn, R.string.help_isEmpty, Snackbar.LENGTH_LONG).show();
            return;
        }
        FirebaseAuth.getInstance().signInWithEmailAndPassword(email, pass)
                .addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        // The callback can arrive after the fragment has been detached; with no
                        // activity there is nothing to start or finish, so the result is dropped.
                        if (getActivity() == null) {
                            return;
                        }
                        if (task.isSuccessful()) {
                            startActivity(new Intent(getActivity(), HomeActivity.class));
                            getActivity().finish();
                        } else {
                            // Every failure shows the same message, whatever cause the task
                            // reports.
                            Snackbar.make(btnSignIn, R.string.sign_in_failed, Snackbar.LENGTH_LONG).show();
                        }
                    }
                });
    }
}
