/*
 * Inflates the slide menu layout without attaching it, since the fragment manager attaches the
 * returned view, then fills the inherited fields and calls setupSideMenu.
 */
package com.jaltaTix;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.paptap.pt120698a.R;

/**
 * Slide menu fragment of Layout2 that shows the frame_buttonsmenu2 layout and sets it up through
 * setupSideMenu.
 */
public class ButtonsMenuTwoFragment extends extendTabBarFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.frame_buttonsmenu2,
                container, false);
        // menuView, activity and inflater are set before setupSideMenu so the base class's fields
        // are filled when it runs.
        menuView = rootView;
        activity = (Activity) rootView.getContext();

        this.inflater = inflater;
        setupSideMenu();

        return rootView;
    }
}
