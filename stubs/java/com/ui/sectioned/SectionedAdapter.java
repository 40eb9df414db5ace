package com.ui.sectioned;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

/**
 * Stand-in for the sectioned-list library's adapter (com.ui.sectioned, not served by any registry):
 * lays the sections out as one list, each section's header (when it has one) followed by its rows,
 * and hands a row tap back as section and row. Only the members the app calls.
 */
public abstract class SectionedAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

    public abstract int getSectionCount();

    public abstract int getRowCount(int section);

    public abstract View getRowView(int section, int row, View convertView, ViewGroup parent);

    public abstract Object getItem(int section, int row);

    public boolean hasSectionHeader(int section) {
        return false;
    }

    public View getSectionHeaderView(int section, View convertView, ViewGroup parent) {
        return null;
    }

    public int getSectionHeaderViewType(int section) {
        return 0;
    }

    public int getSectionHeaderViewTypeCount() {
        return 1;
    }

    public void onRowClick(AdapterView<?> parent, View view, int section, int row, long id) {
    }

    /** {section, row} of a list position; row -1 is the section's header. */
    private int[] locate(int position) {
        for (int section = 0; section < getSectionCount(); section++) {
            if (hasSectionHeader(section)) {
                if (position == 0) return new int[]{section, -1};
                position--;
            }
            if (position < getRowCount(section)) return new int[]{section, position};
            position -= getRowCount(section);
        }
        return new int[]{-1, -1};
    }

    @Override
    public int getCount() {
        int count = 0;
        for (int section = 0; section < getSectionCount(); section++)
            count += (hasSectionHeader(section) ? 1 : 0) + getRowCount(section);
        return count;
    }

    @Override
    public Object getItem(int position) {
        int[] at = locate(position);
        return at[1] < 0 ? null : getItem(at[0], at[1]);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /** Headers take their own types; the rows of a section share one type, so a row view is reused only in its section. */
    @Override
    public int getViewTypeCount() {
        return getSectionHeaderViewTypeCount() + getSectionCount();
    }

    @Override
    public int getItemViewType(int position) {
        int[] at = locate(position);
        return at[1] < 0 ? getSectionHeaderViewType(at[0]) : getSectionHeaderViewTypeCount() + at[0];
    }

    @Override
    public boolean isEnabled(int position) {
        return locate(position)[1] >= 0;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int[] at = locate(position);
        return at[1] < 0 ? getSectionHeaderView(at[0], convertView, parent) : getRowView(at[0], at[1], convertView, parent);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        int[] at = locate(position);
        if (at[1] >= 0) onRowClick(parent, view, at[0], at[1], id);
    }
}
