package com.belronor.wtinsight;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * <p><b>WtInsightItemProgressViewHolder</b> represents an element of the weather experience progress-bar,
 *    holding a main and a child progress bar.</p><br>
 */
class WtInsightItemProgressViewHolder extends RecyclerView.ViewHolder
{
    /**
     * getClass() makes a subclass log under its own simple name.
     */
    final String tag = getClass().getSimpleName();
    final ProgressBar progressBar;
    final ProgressBar childProgressBar;

    WtInsightItemProgressViewHolder(@NonNull final ViewGroup parent)
    {
        super(LayoutInflater.from(parent.getContext()).inflate(R.layout.wt_insight_item_progress, parent,false));
        progressBar = itemView.findViewById(R.id.wt_insight_item_progress);
        childProgressBar = itemView.findViewById(R.id.wt_insight_item_child_progress);
    }

    /**
     * <p> The <b>onBind</b> method sets the progress values and the width of the progress bars.</p><br>
     *
     * @param progress The progress of the main progress bar.
     *
     * @param childProgress The progress of the child progress bar.
     *
     * @param progressBarWidth The actual width to be displayed on the progress bar.
     */
    void onBind(final int progress,
                final int childProgress,
                final int progressBarWidth)
    {
        ALog.d.tagFmt(tag,"onBind :: mainProgress = %d, childProgress = %d, progressBarWidth = %d",progress,childProgress, progressBarWidth);
        progressBar.setProgress(progress);
        childProgressBar.setProgress(childProgress);
        setProgressBarWidth(progressBarWidth);
    }

    /**
     * <p>The <b>onRecycled</b> method is invoked when the view holder is recycled.</p><br>
     */
    void onRecycled()
    {
        ALog.d.tagMsg(tag,"onRecycled");
    }

    /**
     * <p>The <b>setProgressBarWidth</b> method sets the width of both progress bars.</p><br>
     *
     * @param width The requested width for the bars to be displayed.
     */
    void setProgressBarWidth(final int width)
    {
        // Both bars get the same width so they stay aligned. setLayoutParams is called so the
        // changed width takes effect in layout.
        final ViewGroup.LayoutParams progressBarLayoutParams = progressBar.getLayoutParams();
        progressBarLayoutParams.width = width;
        progressBar.setLayoutParams(progressBarLayoutParams);

        final ViewGroup.LayoutParams childProgressBarLayoutParams = childProgressBar.getLayoutParams();
        childProgressBarLayoutParams.width = width;
        childProgressBar.setLayoutParams(childProgressBarLayoutParams);
    }

}
