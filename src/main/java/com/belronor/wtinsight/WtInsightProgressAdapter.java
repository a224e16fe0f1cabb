/*
 * Adapter that draws one progress indicator per insight entry, taking the count, states and
 * indicator width from the widget. Each bind passes the entry's main progress and its child's
 * progress, using 0 when there is no child. While the widget's current entry is showing its child,
 * each bar bound at that time is dimmed to alpha 0.4.
 */
package com.belronor.wtinsight;

import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

class WtInsightProgressAdapter extends RecyclerView.Adapter<WtInsightItemProgressViewHolder> {

    /**
     * Source of every value the adapter shows; the adapter holds no data of its own.
     */
    final WxWtInsightWidget widget;

    WtInsightProgressAdapter(@NonNull WxWtInsightWidget widget) {
        this.widget = widget;
    }

    // ---------------------------------------------------------------------------------------------
    // RecyclerView.Adapter
    // ---------------------------------------------------------------------------------------------

    @NonNull
    @Override
    public WtInsightItemProgressViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new WtInsightItemProgressViewHolder(parent);
    }

    @Override
    public void onBindViewHolder(@NonNull WtInsightItemProgressViewHolder holder, int position) {
        final WtInsightItemHolder.State state = widget.getWtInsightItemHolderState(position);
        holder.onBind(
                state.getMainItemState().getProgress(),
                state.hasChild() ? state.getChildItemState().getProgress() : 0,
                widget.getWtInsightItemProgressIndicatorWidth()
        );
        if (widget.getCurrentWtInsightItemHolderState().isShowingChild()) {
            holder.progressBar.setAlpha(0.4f);
        }
    }

    @Override
    public void onViewRecycled(@NonNull WtInsightItemProgressViewHolder holder) {
        // Runs the holder's own recycle step before the default one.
        holder.onRecycled();
        super.onViewRecycled(holder);
    }

    @Override
    public int getItemCount() {
        return widget.getWtInsightSize();
    }

}
