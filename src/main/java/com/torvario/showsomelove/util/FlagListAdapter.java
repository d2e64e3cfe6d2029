/*
 * Feeds the flag-picking dialog with one row per flag name. Each row shows the name and a
 * thumbnail decoded from the asset "<name>.png".
 */
package com.torvario.showsomelove.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.torvario.showsomelove.R;

public class FlagListAdapter extends ArrayAdapter<String> {
    private Context mContext;
    private LayoutInflater inflater;
    private String[] mItems;

    public FlagListAdapter(Context context, String[] objects) {
        // Resource id 0 is passed because getView inflates row_flag itself and never uses the base
        // layout.
        super(context, 0, objects);
        this.mContext = context;
        this.mItems = objects;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return mItems.length;
    }

    @Override
    public String getItem(int position) {
        return mItems[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        String data = mItems[position];

        // Recycled rows are reused as they are; only the text and the image are set again.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.row_flag, null);
        }

        TextView txtName = (TextView) convertView.findViewById(R.id.txt_flag);
        ImageView imgFlag = (ImageView) convertView.findViewById(R.id.img_flag);
        txtName.setText(data);
        // The thumbnail is decoded at about 10,000 pixels (roughly 100x100) on every bind, with no
        // caching.
        imgFlag.setImageBitmap(GlobalFunc.getBitmapFromAsset(data+".png", mContext, 10000));

        return convertView;
    }
}
