/*
 * Inflates the tab bar layout without attaching it, since the fragment manager attaches the
 * returned view, then fills the inherited fields and calls setupTabBar.
 */
package com.jaltaTix;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.paptap.pt120698a.R;

/**
 * Tab bar fragment of Layout1 that shows the frame_buttonsmenu1 layout and sets it up through
 * setupTabBar.
 */
public class ButtonsMenuOneFragment extends extendTabBarFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.frame_buttonsmenu1,
                container, false);
        // menuView, activity and inflater are set before setupTabBar so the base class's fields
        // are filled when it runs.
        menuView = rootView;
        activity = (Activity) rootView.getContext();

        this.inflater = inflater;
        setupTabBar();

        return rootView;
    }
}
