package com.belronor.wtinsight;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.text.Layout;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;

/**
 * TextView that can load custom fonts from assets and, optionally, drop descenders or pack multi-line text
 * tightly to its widest line.
 */
public class CustomFontTextViewCompat extends AppCompatTextView {

    boolean mHasDescenders = true;
    boolean mPackTight = false;

    /**
     * Instantiates a new custom font text view.
     *
     * @param context the context
     */
    public CustomFontTextViewCompat(Context context) {
        this(context, null);
    }

    /**
     * Instantiates a new custom font text view from a resource attributes.
     *
     * @param context      the context
     * @param attributeSet the attribute set
     */
    public CustomFontTextViewCompat(Context context, @Nullable AttributeSet attributeSet) {
        // Defaults (descenders on, pack off) hold unless attributes are given; the three-argument
        // constructor alone never reads them.
        this(context, attributeSet, 0);

        if (attributeSet != null) {
            TypedArray a = context.obtainStyledAttributes(attributeSet, com.belronor.customfonts.R.styleable.CustomFontTextView);
            mHasDescenders = a.getBoolean(com.belronor.customfonts.R.styleable.CustomFontTextView_descenders, true);
            mPackTight = a.getBoolean(com.belronor.customfonts.R.styleable.CustomFontTextView_pack, false);
            a.recycle();
        }
    }

    /**
     * Instantiates a new custom font text view from a resource attributes with a
     * default style.
     *
     * @param context      the context
     * @param attributeSet the attribute set
     * @param defStyle     the def style
     */
    public CustomFontTextViewCompat(Context context, @Nullable AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
    }

    /**
     * @return {@inheritDoc}
     */
    @Override
    public int getLineHeight() {
        return super.getLineHeight();
    }

    /**
     * {@inheritDoc}
     *
     * @param canvas
     *            the canvas on which the background will be drawn
     */
    @Override
    protected void onDraw(Canvas canvas) {
        if (!mHasDescenders) {
            // Fixing the height at the baseline cuts descenders off the bottom.
            setHeight(getBaseline());
        }

        super.onDraw(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        Layout layout = getLayout();
        // A single line is skipped because the measured width already fits it.
        if (mPackTight && layout != null && layout.getLineCount() > 1)
        {
            final int lines = layout.getLineCount();
            float width = 0;

            for (int i = 0; i < lines; i++) {
                width = Math.max(width, layout.getLineWidth(i));
            }

            // Example: lines of 120.3 and 98 px with 8 px padding per side give 121 + 16 = 137.
            // The measured height is kept.
            int measuredWidth = (int) Math.ceil(width) + getCompoundPaddingLeft() + getCompoundPaddingRight();
            setMeasuredDimension(measuredWidth, getMeasuredHeight());
        }
    }

    public void setFontFamily(String fontFamily) {
        try {
            // Example: "Roboto" loads assets/fonts/Roboto.ttf. On failure only a log is written
            // and the typeface stays as it was.
            Typeface font = Typeface.createFromAsset(getContext().getAssets(), "fonts/" + fontFamily + ".ttf");
            setTypeface(font);
        } catch (Exception ex) {
            ALog.e.tagMsg(this, "failed to load custom font ", fontFamily, " ex=", ex);
        }
    }

    @Override
    @SuppressLint("RestrictedApi")
    protected boolean supportsAutoSizeText() {
        // Always reports auto-size support.
        return true;
    }

}
