/*
 * Feeds a list view with DataItem rows and lets them be narrowed by country name and reordered.
 * Two list references are kept: mOriginalValues is the full set, and mDisplayedValues is what
 * getCount, getItem and getView read. The Filter builds a new list from mOriginalValues, and
 * publishResults swaps it into mDisplayedValues before refreshing the view. sort reorders
 * mDisplayedValues in place and refreshes.
 */
package com.open.applis11;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DataAdapter extends BaseAdapter implements Filterable {


    Context context;
    LayoutInflater inflater;

    private List<DataItem> mOriginalValues; // Original Values
    private List<DataItem> mDisplayedValues;    // Values to be displayed

    public DataAdapter(Context context, int resource, ArrayList<DataItem> data) {
        this.context = context;
        this.mOriginalValues = data;
        // Both fields start as the same list object, so until a filtered result is published, sort
        // reorders the caller's list and the full set too.
        mDisplayedValues = data;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public Object getItem(int position) {
        return mDisplayedValues.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getCount() {
        return mDisplayedValues.size();

    }


    @Override
    public View getView(int position, View v, ViewGroup parent) {
        if (v == null) {

            // A null convertView means the list has no recycled row to reuse, so a new one is
            // inflated; otherwise the passed row is rebound with this position's data.
            v = inflater.inflate(R.layout.item_view, null);

        }
        DataItem dataItem = (DataItem) getItem(position);

        if (dataItem != null) {
            TextView name = v.findViewById(R.id.item_name);
            TextView protocal = v.findViewById(R.id.item_protocal);
            TextView quality = v.findViewById(R.id.item_quality);
            TextView ping = v.findViewById(R.id.item_ping);
            ImageView image = v.findViewById(R.id.item_image);

            // The flag drawable is looked up by name, so country code "JP" gives "img_jp";
            // getIdentifier returns 0 when no drawable has that name.
            int resID = context.getResources().getIdentifier("img_" + dataItem.getCountryShort().toLowerCase(), "drawable", context.getPackageName());
            image.setImageResource(resID);

            name.setText(dataItem.getName());
            protocal.setText(dataItem.getProtocal());
            quality.setText("Quality " + dataItem.getQuality());
            ping.setText("Ping " + dataItem.getPing() + "ms");

        }


        return v;
    }

    @Override
    public Filter getFilter() {
        Filter filter = new Filter() {

            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {

                // Runs on the UI thread after performFiltering finishes, so the displayed list is
                // replaced only here and never from the filtering worker thread.
                mDisplayedValues = (ArrayList<DataItem>) results.values; // has the filtered values
                notifyDataSetChanged(); // notifies the data with new filtered values
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();        // Holds the results of a filtering operation in values

                ArrayList<DataItem> FilteredArrList = new ArrayList<DataItem>();

                if (mOriginalValues == null) {
                    mOriginalValues = new ArrayList<>(mDisplayedValues); // saves the original data in mOriginalValues
                }

                /********
                 *
                 *  If constraint(CharSequence that is received) is null returns the mOriginalValues(Original) values
                 *  else does the Filtering and returns FilteredArrList(Filtered)
                 *
                 ********/
                if (constraint == null || constraint.length() == 0) {

                    // set the Original result to return
                    results.count = mOriginalValues.size();
                    // An empty or null query publishes the full list object itself, not a copy, so
                    // a later sort reorders the full set as well.
                    results.values = mOriginalValues;
                } else {
                    // Matching is a case-insensitive prefix test on the long country name: "ja"
                    // keeps "Japan" but not "Azerbaijan", even though the latter contains "ja".
                    constraint = constraint.toString().toLowerCase();
                    for (int i = 0; i < mOriginalValues.size(); i++) {
                        String data = mOriginalValues.get(i).getCountryLong();
                        if (data.toLowerCase().startsWith(constraint.toString())) {
                            DataItem dataItem = mOriginalValues.get(i);
                            FilteredArrList.add(dataItem);
                        }
                    }

                    // set the Filtered result to return
                    results.count = FilteredArrList.size();
                    results.values = FilteredArrList;
                }
                return results;
            }
        };
        return filter;
    }

    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    /**
     * Reorders the currently shown list in place, using the comparator Sorter builds from type,
     * then redraws the rows.
     */
    public void sort(String type) {
        Collections.sort(mDisplayedValues, new Sorter(type));
        notifyDataSetChanged();
    }
}
