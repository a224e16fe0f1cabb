/*
 * A clickable alert bar that exposes its title, subtitle and counter views for callers to fill and
 * reports taps to an optional listener. Its position is kept in the view tag through index.
 */
package com.belronor.wtinsight

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout

internal class WtInsightAlertBarView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    interface WtInsightAlertBarViewListener {
        fun onAlertBarViewClicked(v: WtInsightAlertBarView)
    }

    var listener: WtInsightAlertBarViewListener? = null
    val titleText: CustomFontTextViewCompat
    val subtitleText: CustomFontTextViewCompat
    val numberLabel: CustomFontTextViewCompat

    init {
        // Inflating with this bar as root attaches the layout to it and returns the bar itself, so
        // the click listener covers the whole bar.
        val v = inflate(context, R.layout.wt_insight_view_alert_bar, this)
        titleText = v.findViewById(R.id.wt_insight_alert_bar_view_title)
        subtitleText = v.findViewById(R.id.wt_insight_alert_bar_view_subtitle)
        numberLabel = v.findViewById(R.id.wt_insight_alert_bar_view_number_text)
        v.setOnClickListener {
            listener?.onAlertBarViewClicked(this@WtInsightAlertBarView)
        }
    }

    // position of this bar, kept in the view's tag
    inline var index: Int
        get() = tag as Int
        set(value) { tag = value }

    fun setNumberLabel(index: Int, count: Int) {
        // A single alert needs no counter, so the label is hidden but keeps its space.
        if (count == 1) {
            numberLabel.visibility = View.INVISIBLE
            return
        }
        val template = context.getString(R.string.wt_insight_alert_count_template)
        val text = String.format(template, index, count)
        numberLabel.text = text
    }
}
