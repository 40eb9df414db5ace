package com.amazon.geo.mapsv2.util;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;

public class ErrorDialogFragment extends DialogFragment
{
    private Dialog a;
    private DialogInterface.OnCancelListener b;

    public static ErrorDialogFragment a(final Dialog aDialog, final DialogInterface.OnCancelListener onCancelListener)
    {
        final ErrorDialogFragment fragment = new ErrorDialogFragment();
        fragment.a = aDialog;
        fragment.b = onCancelListener;
        fragment.setRetainInstance(true);
        
        return fragment;
    }

    @Override
    public void onCancel(final DialogInterface dialog)
    {
        if (b != null)
        {
            b.onCancel(dialog);
        }
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState)
    {
        if (a == null)
        {
            setShowsDialog(false);
            return super.onCreateDialog(savedInstanceState);
        }
        return a;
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
