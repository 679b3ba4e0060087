/*
 * Renders AccordionListItem entries as expandable list rows. Each row shows a title, a chevron
 * pointing up when the item is open and down when closed, and a body that is laid out only while
 * the item is open. getView reads isOpen() on every bind, so changing an item's state and
 * refreshing the list is enough to expand or collapse it.
 */
package com.caltavik.android.core.tabs.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.caltavik.android.R;
import com.caltavik.android.core.tabs.model.AccordionListItem;

import java.util.ArrayList;

public class AccordionListItemAdapter extends ArrayAdapter<AccordionListItem> {

    /**
     * The same list handed to the superclass; getView reads items from it by position.
     */
    protected ArrayList<AccordionListItem> items;

    public AccordionListItemAdapter(Context context, int textViewResourceId, ArrayList<AccordionListItem> items) {
        super(context, textViewResourceId, items);
        this.items = items;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Construct each view in the accordion list based on whether or not it has been expanded or collapsed
        View listItemView = convertView;

        // Reuses the recycled row when one is given and inflates the layout only for new rows.
        // Chevron, title, body and visibility are all set on each bind so a recycled row does not
        // keep another item's state.
        if (listItemView == null) {
            LayoutInflater layoutInfl = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            listItemView = layoutInfl.inflate(R.layout.accordion_list_item, null);
        }

        AccordionListItem listItem = items.get(position);

        if (listItem != null) {
            boolean listItemOpen = listItem.isOpen();

            ImageView chevron = (ImageView)listItemView.findViewById(R.id.accordion_list_item_chevron);
            int chevronSrc;

            if (listItemOpen) {
                chevronSrc = R.drawable.chevron_up;
            } else {
                chevronSrc = R.drawable.chevron_down;
            }

            chevron.setImageDrawable(getContext().getResources().getDrawable(chevronSrc));

            TextView titleView = (TextView)listItemView.findViewById(R.id.accordion_list_item_title);

            if (titleView != null) {
                titleView.setText(listItem.getTitle());
            }

            TextView bodyView = (TextView)listItemView.findViewById(R.id.accordion_list_item_body);

            if (bodyView != null) {
                bodyView.setText(listItem.getBody());

                // Keeping the body non-focusable lets the list row itself receive item clicks,
                // which a focusable child inside a row can otherwise take.
                bodyView.setFocusable(false);

                if (listItemOpen) {
                    bodyView.setVisibility(View.VISIBLE);
                } else {
                    // GONE rather than INVISIBLE, so a closed row reserves no space for its body.
                    bodyView.setVisibility(View.GONE);
                }
            }
        }

        return listItemView;
    }
}
