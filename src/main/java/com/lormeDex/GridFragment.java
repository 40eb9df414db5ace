/*
 * Shows the logged-in admin's businesses from the activity's bizList in a three-column grid, with
 * a logout button. Tapping a cell records it as selectedBiz, and the adapter opens its layout.
 * Logout clears the saved password and pops the back stack entry that showGridFragment added. On
 * detach the fragment asks the activity for the login form unless a preference flag says
 * otherwise, then resets that flag.
 */
package com.lormeDex;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.paptap.pt120698a.R;

import devTools.AppUtils;

public class GridFragment extends Fragment implements View.OnClickListener
{
    BizGridAdapter gridAdapter;
    BizItem selectedBiz;

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.logoutButton) {
            AppUtils.savePreference("AdminPassword", "", getActivity());
            // Popping undoes the grid's replace transaction, so the container goes back to what it
            // held before the grid.
            getFragmentManager().popBackStack();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.admin_preview_grid_fragment, container, false);
        RecyclerView gridList = (RecyclerView)view.findViewById(R.id.gridList);

        TextView logoutButton = (TextView) view.findViewById(R.id.logoutButton);
        logoutButton.setOnClickListener(this);

        // The adapter gets the activity's list object itself, so the cells show whatever bizList
        // holds when this view is built.
        gridAdapter = new BizGridAdapter(getContext(), ((AdminPreview) getActivity()).bizList, new BizGridAdapter.OnBizClickListener() {
            @Override
            public void onBizClick(BizItem item) {
                selectedBiz = item;
            }
        });

        // Three columns in a vertical grid, so four businesses fill one full row and start a
        // second.
        GridLayoutManager layoutManager = new GridLayoutManager(getContext(), 3);
        layoutManager.setOrientation(RecyclerView.VERTICAL);

        gridList.setLayoutManager(layoutManager);
        gridList.setAdapter(gridAdapter);

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // The flag is reset to "0" right after, so a value of "1" skips the login form for this
        // one detach only.
        if (!AppUtils.getStringPreference("ShouldUseAppPreviewPushLogic", getActivity()).equals("1")) {
            ((AdminPreview) getActivity()).showLoginFragment();
        }

        AppUtils.savePreference("ShouldUseAppPreviewPushLogic", "0", getActivity());
    }
}
