/*
 * Menu fragment that inflates the frame_buttonsmenu3 layout and stores the root view, its Activity
 * context and the inflater in inherited fields. It then calls setupSideMenuWithSeparators.
 */
package com.jaltaTix;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.paptap.pt120698a.R;

public class ButtonsMenu3Fragment extends extendTabBarFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.frame_buttonsmenu3,
                container, false);
        menuView = rootView;
        // The cast requires the inflated view's context to be an Activity.
        activity = (Activity) rootView.getContext();

        this.inflater = inflater;
        setupSideMenuWithSeparators();

        return rootView;
    }

}
