package com.sytavex.datwrq.Login;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.sytavex.datwrq.R;

/**
 * Conditions page of the login pager: the app's terms, and the way back to the sign-up page.
 */
public class ConditionsFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_conditions, container, false);
        view.findViewById(R.id.icBackConditions).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((LoginAndRegisterActivity) getActivity()).setViewPager(1);
            }
        });
        return view;
    }
}
