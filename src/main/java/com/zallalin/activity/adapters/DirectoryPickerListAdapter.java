/*
 * Backs a list of directories to pick from. The caller hands in a List of File through
 * setDirectoryList, and each row shows only the last name segment of its File. Rows are reused
 * through a holder stored in the view's tag.
 */
package com.zallalin.activity.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zallalin.activity.R;

import java.io.File;
import java.util.List;

public class DirectoryPickerListAdapter extends BaseAdapter {

    private List<File>         mDirectoryList;
    private LayoutInflater     mLayoutInflater;

    public DirectoryPickerListAdapter(Context context) {
        mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Keeps the caller's list by reference, so changes made to that list show once the adapter
     * view is refreshed; a null list counts as empty.
     */
    public void setDirectoryList(List<File> list) {
        mDirectoryList = list;
    }

    @Override
    public int getCount() {
        return mDirectoryList == null ? 0 : mDirectoryList.size();
    }

    @Override
    public File getItem(int position) {
        return mDirectoryList != null ? mDirectoryList.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;

        // Views are looked up by id only when a row is first inflated; recycled rows get their
        // holder back from the tag.
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.directory_picker_list_item, null);

            TextView directoryNameView = (TextView) convertView.findViewById(R.id.directory_name_view);

            viewHolder = new ViewHolder();
            viewHolder.mDirectoryNameView = directoryNameView;
            convertView.setTag(viewHolder);
        }
        else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // getName gives the final path segment, so the directory /a/b/c shows as c.
        viewHolder.mDirectoryNameView.setText(mDirectoryList.get(position).getName());

        return convertView;
    }

    private class ViewHolder {

        TextView mDirectoryNameView;
    }
}
