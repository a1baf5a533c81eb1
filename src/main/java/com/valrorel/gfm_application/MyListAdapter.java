/*
 * Fills a two-line list row layout from two parallel string lists: the first gives each row's
 * title and the second its subtitle.
 */
package com.valrorel.gfm_application;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class MyListAdapter extends ArrayAdapter<String> {

    private final Activity context;
    private final ArrayList<String> mainTitle;
    private final ArrayList<String> subtitle;

    public MyListAdapter(Activity context, ArrayList<String> mainTitle,ArrayList<String> subtitle) {
        // Only mainTitle is handed to ArrayAdapter, so it alone sets the row count. subtitle needs
        // at least as many entries, or subtitle.get in getView throws IndexOutOfBoundsException.
        super(context, R.layout.mylist,mainTitle );
        this.context = context;
        this.mainTitle = mainTitle;
        this.subtitle = subtitle;
    }

    @Override
    public View getView(int position,View view,ViewGroup parent) {
        LayoutInflater inflater = context.getLayoutInflater();
        View rowView = inflater.inflate(R.layout.mylist, null,true);

        TextView titleText = rowView.findViewById(R.id.title);
        TextView subtitleText = rowView.findViewById(R.id.subtitle);

        titleText.setText(mainTitle.get(position));
        subtitleText.setText(subtitle.get(position));

        return rowView;
    }
}
