/*
 * Fills the e-mail box from the saved AdminEmail preference and hands both button clicks to the
 * hosting AdminPreview. The e-mail is trimmed; the password is passed exactly as typed, spaces
 * included.
 */
package com.lormeDex;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.paptap.pt120698a.R;

import devTools.AppUtils;

/**
 * The admin preview's sign-in: the owner's e-mail (the saved one filled in) and password. Log in
 * runs AdminPreview.loginAndLoad; the forgotten-password link asks the server through forgotPassword.
 */
public class LoginFragment extends Fragment implements View.OnClickListener
{
    /**
     * Kept as fields so onClick can read the boxes that onCreateView found.
     */
    EditText emailText;
    EditText passwordText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.admin_preview_login_fragment, container, false);
        emailText = (EditText) view.findViewById(R.id.emailText);
        passwordText = (EditText) view.findViewById(R.id.passwordText);
        emailText.setText(AppUtils.getStringPreference("AdminEmail", getActivity()));
        view.findViewById(R.id.loginButton).setOnClickListener(this);
        view.findViewById(R.id.forgotButton).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        // The host activity must be an AdminPreview, or this cast throws.
        AdminPreview preview = (AdminPreview) getActivity();
        String email = emailText.getText().toString().trim();
        // Only the two buttons are registered, so any click that is not the forgotten-password
        // link is the login button.
        if (v.getId() == R.id.forgotButton) {
            preview.forgotPassword(email);
        } else {
            preview.loginAndLoad(email, passwordText.getText().toString());
        }
    }
}
