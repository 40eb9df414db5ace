/*
 * Shows a ready-made Dialog through a DialogFragment so a fragment manager can display it, and
 * passes cancellation on to an optional listener. The factory sets both fields before any
 * lifecycle callback runs. onCreateDialog returns the stored dialog, or turns off dialog mode when
 * none was given.
 */
package com.amazon.geo.mapsv2.util;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;

public class ErrorDialogFragment extends DialogFragment
{
    private Dialog dialog;
    private DialogInterface.OnCancelListener cancelListener;

    public static ErrorDialogFragment newInstance(final Dialog dialog, final DialogInterface.OnCancelListener cancelListener)
    {
        final ErrorDialogFragment fragment = new ErrorDialogFragment();
        fragment.dialog = dialog;
        fragment.cancelListener = cancelListener;
        // Retaining the instance keeps the dialog and listener fields alive across activity
        // recreation, since neither is saved in a Bundle.
        fragment.setRetainInstance(true);
        
        return fragment;
    }

    @Override
    public void onCancel(final DialogInterface dialog)
    {
        if (cancelListener != null)
        {
            cancelListener.onCancel(dialog);
        }
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState)
    {
        if (dialog == null)
        {
            setShowsDialog(false);
            return super.onCreateDialog(savedInstanceState);
        }
        return dialog;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void show(final FragmentManager fm, final String tag)
    {
        super.show(fm, tag);
    }
}
