/*
 * Renders each spinner entry from the given layout, putting its string into the name text view,
 * for both the closed spinner and the dropdown. Rows are inflated fresh on every call rather than
 * recycled. Only dropdown rows get a click listener, on their root layout, and it calls into the
 * callback. The count comes from the array, not from ArrayAdapter's own copy of it.
 */
package com.ixlebex.entrytunes.adapter.spinner;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;

import com.devspark.robototextview.widget.RobotoTextView;
import com.ixlebex.entrytunes.R;
import com.ixlebex.entrytunes.adapter.listview.CollectionAdapter;

/**
 * Adapter for the menu spinner of a collection row. A tap on dropdown row i calls the
 * callback's onClickPos(i+1). The closed spinner has no listener, so a tap on it opens the menu.
 */
public class CollectionSpinnerMenuAdapter extends ArrayAdapter<String> {
    Context activity;
    String[] datas;
    int resource;
    CollectionAdapter.ICollectionSpinnerCallback callback;

    public CollectionSpinnerMenuAdapter(Context context, int textViewResourceId,
                                        String[] objects, CollectionAdapter.ICollectionSpinnerCallback callback) {
        super(context, textViewResourceId, objects);
        this.activity = context;
        this.datas = objects;
        this.resource = textViewResourceId;
        this.callback = callback;
    }

    @Override
    public View getDropDownView(final int position, View convertView, ViewGroup parent) {
        View row = getCustomView(position, convertView, parent);

        LinearLayout root = (LinearLayout) row.findViewById(R.id.root);
        // Positions above 2 match no case, so entries after the third show up in the dropdown but
        // do nothing when tapped.
        root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (position) {
                    case 0:
                        callback.onClickPos1();
                        break;
                    case 1:
                        callback.onClickPos2();
                        break;
                    case 2:
                        callback.onClickPos3();
                        break;
                }
            }
        });

        return row;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getCustomView(position, convertView, parent);
    }

    @Override
    public int getCount() {
        // Reads the same array that was passed to ArrayAdapter, so the two counts agree.
        return datas.length;
    }

    public View getCustomView(final int position, View convertView, ViewGroup parent) {
        // convertView is ignored and a new row is inflated every time. The layout must have a
        // RobotoTextView with the id name, and for dropdown rows also a LinearLayout with the id
        // root.
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(  Context.LAYOUT_INFLATER_SERVICE );
        View row = inflater.inflate(resource, parent, false);
        RobotoTextView name = (RobotoTextView) row.findViewById(R.id.name);
        name.setText(datas[position]);

        return row;
    }
}
