/*
 * ArrayAdapter whose filter ignores the typed text and always reports the full item array, so a
 * widget that filters through it keeps every option visible.
 */
package no.melmeren.apps.jtr.oppdrag.util;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import androidx.annotation.NonNull;

public class NoFilterArrayAdapter<T> extends ArrayAdapter<T> {
    private T[] items;
    public NoFilterArrayAdapter(Context context, int resource, T[] items) {
        super(context, resource, items);
        this.items = items;
    }

    @NonNull
    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                FilterResults filterResults = new FilterResults();
                // The constraint is never read and the count is always items.length. Publishing
                // the results only refreshes the unchanged list.
                filterResults.values = items;
                filterResults.count = items.length;
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                notifyDataSetChanged();
            }
        };
    }
}
