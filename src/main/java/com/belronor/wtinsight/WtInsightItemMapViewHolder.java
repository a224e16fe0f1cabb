/*
 * Creates the view for the map item. It inflates the wt_insight_item layout without attaching it
 * to the parent, passes WtInsightItem.MAP to its superclass, and sets the title text to
 * item.name().
 */
package com.belronor.wtinsight;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;

class WtInsightItemMapViewHolder extends WtInsightItemViewHolder
{
    final TextView titleTextView;

    WtInsightItemMapViewHolder(@NonNull final ViewGroup parent)
    {
        super(LayoutInflater.from(parent.getContext()).inflate(R.layout.wt_insight_item, parent,false),
                WtInsightItem.MAP);

        titleTextView = itemView.findViewById(R.id.wt_insight_item_title);
        titleTextView.setText(item.name());
    }

}
