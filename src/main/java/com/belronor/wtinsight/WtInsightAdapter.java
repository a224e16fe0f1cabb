/*
 * Feeds a RecyclerView from a WxWtInsightWidget. The item count and all per-position data (item,
 * progress bars, holder state, weather events) are fetched from the widget at bind time, and
 * attach events are passed back to it.
 */
package com.belronor.wtinsight;

import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

class WtInsightAdapter extends RecyclerView.Adapter<WtInsightItemHolder> {

    final WxWtInsightWidget widget;

    WtInsightAdapter(@NonNull WxWtInsightWidget widget) {
        this.widget = widget;
    }

    @NonNull
    @Override
    public WtInsightItemHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new WtInsightItemHolder(parent);
    }

    @Override
    public void onBindViewHolder(@NonNull WtInsightItemHolder holder, int position) {
        holder.onBind(widget, widget.getWtInsightItem(position),
                widget.getWtInsightItemProgressBar(position), widget.getWtInsightItemChildProgressBar(position),
                widget.getWtInsightItemHolderState(position), widget.getWeatherEvents());
    }

    @Override
    public void onViewRecycled(@NonNull WtInsightItemHolder holder) {
        // Notifies the holder before the base class handles the recycled view.
        holder.onRecycled();
        super.onViewRecycled(holder);
    }

    @Override
    public void onViewAttachedToWindow(@NonNull WtInsightItemHolder holder) {
        super.onViewAttachedToWindow(holder);
        // Runs after the base method, so the widget sees a holder that is already attached.
        widget.onWtInsightItemViewAttachedToWindow(holder);
    }

    @Override
    public int getItemCount() {
        return widget.getWtInsightSize();
    }
}
