/*
 * Lists the fonts found by FontManager, each row showing a font's name drawn in that font. The map
 * from enumerateFonts is keyed by font file path, with the display name as the value. Its keys are
 * copied into an array once, at construction, so row order follows the map's iteration order
 * rather than any sorting.
 */
package com.zallalin.activity.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zallalin.activity.R;
import com.zallalin.activity.logic.FontManager;

import java.util.HashMap;

public class EditPhotoFontListAdapter extends BaseAdapter {
    private LayoutInflater        mLayoutInflater;
    private HashMap<String, String> mFontMap;
    private Object[]            mFontPaths;

    public EditPhotoFontListAdapter(Context context) {
        mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mFontMap = new FontManager().enumerateFonts();
        // Position i maps to path mFontPaths[i] in both getItem and getView.
        mFontPaths = mFontMap.keySet().toArray();
    }

    @Override
    public int getCount() {
        return mFontMap == null ? 0 : mFontMap.size();
    }

    @Override
    public Object getItem(int position) {
        // Loads a new Typeface from the file on every call; a null array gives null.
        return mFontPaths != null ? Typeface.createFromFile(String.valueOf(mFontPaths[position])) : null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;

        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.edit_photo_font_list_item, null);
            viewHolder = new ViewHolder();
            TextView fontNameView = (TextView) convertView.findViewById(R.id.font_name_view);
            viewHolder.mFontNameView = fontNameView;
            convertView.setTag(viewHolder);
        }
        else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        String fontPath = (String) mFontPaths[position];
        String fontName = mFontMap.get(fontPath);
        TextView fontNameTextView = viewHolder.mFontNameView;

        fontNameTextView.setText(fontName);
        // The typeface is read from the font file again at each bind, recycled rows included.
        Typeface face = Typeface.createFromFile(fontPath);
        fontNameTextView.setTypeface(face);

        return convertView;
    }

    private class ViewHolder {

        TextView mFontNameView;
    }
}
