/*
 * Converts the Builder's dp settings to pixels once, then answers RecyclerView's two calls per
 * item: getItemOffsets reserves room beside each item and onDraw paints the lines into that room.
 * Both go through lineBefore and lineAfter, so the reserved gap and the painted line agree on
 * which side of which item gets a line.
 */
package com.belritra.u2b.custom.decoration;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Divider lines of a RecyclerView in one colour, made with the Builder.
 * Orientation is the list's: 1 (vertical list) draws horizontal lines under the rows, 0
 * (horizontal list) draws vertical lines right of the columns.
 * Style: STYLE_BETWEEN lines between items only, STYLE_END also after the last item, STYLE_BOTH
 * also before the first item.
 * Size and margins are in dp; the margins inset the lines from both list edges across the line.
 */
public class RecyclerViewDivider extends RecyclerView.ItemDecoration {
    public static final int STYLE_BETWEEN = 1;
    public static final int STYLE_END = 2;
    public static final int STYLE_BOTH = 3;

    private final int mOrientation;
    private final int mStyle;
    private final int mSize;
    private final int mMarginStart;
    private final int mMarginEnd;
    private final Paint mPaint = new Paint();

    private RecyclerViewDivider(Builder builder) {
        float density = builder.mContext.getResources().getDisplayMetrics().density;
        mOrientation = builder.mOrientation;
        mStyle = builder.mStyle;
        // At least 1 px: 0.2 dp at density 2 is 0.4 and rounds to 0, so max lifts it to 1; 1 dp at
        // density 2.75 rounds to 3 px.
        mSize = Math.max(1, Math.round(builder.mSize * density));
        // Margins have no lower bound; 0 dp lets the line run to the padding edges.
        mMarginStart = Math.round(builder.mMarginLeft * density);
        mMarginEnd = Math.round(builder.mMarginRight * density);
        mPaint.setColor(builder.mColor);
        mPaint.setStyle(Paint.Style.FILL);
    }

    private boolean lineBefore(int position) {
        // Only the first item can carry a leading line, and only with STYLE_BOTH.
        return position == 0 && mStyle == STYLE_BOTH;
    }

    private boolean lineAfter(int position, int count) {
        // Every item but the last gets a trailing line; the last gets one only with STYLE_END or
        // STYLE_BOTH. With 5 items and STYLE_BETWEEN, positions 0 to 3 get lines and 4 does not.
        // Any other style value acts like STYLE_BETWEEN.
        return position < count - 1 || mStyle == STYLE_END || mStyle == STYLE_BOTH;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        // A view that is being removed or not yet bound has no adapter position and gets no
        // offset.
        if (position == RecyclerView.NO_POSITION) {
            return;
        }
        int before = lineBefore(position) ? mSize : 0;
        // Uses the state's item count, not the child count, so the real last item is recognised
        // when only part of the list is on screen.
        int after = lineAfter(position, state.getItemCount()) ? mSize : 0;
        if (mOrientation == RecyclerView.VERTICAL) {
            outRect.set(0, before, 0, after);
        } else {
            outRect.set(before, 0, after, 0);
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        int count = state.getItemCount();
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            int position = parent.getChildAdapterPosition(child);
            if (position == RecyclerView.NO_POSITION) {
                continue;
            }
            if (mOrientation == RecyclerView.VERTICAL) {
                int left = parent.getPaddingLeft() + mMarginStart;
                int right = parent.getWidth() - parent.getPaddingRight() - mMarginEnd;
                // Translation is added so the line moves with the row during item animations.
                int top = child.getTop() + Math.round(child.getTranslationY());
                int bottom = child.getBottom() + Math.round(child.getTranslationY());
                if (lineBefore(position)) {
                    // Drawn in the space getItemOffsets reserved above the first row.
                    c.drawRect(left, top - mSize, right, top, mPaint);
                }
                if (lineAfter(position, count)) {
                    c.drawRect(left, bottom, right, bottom + mSize, mPaint);
                }
            } else {
                // In a horizontal list the margins inset the line from top and bottom instead of
                // left and right.
                int top = parent.getPaddingTop() + mMarginStart;
                int bottom = parent.getHeight() - parent.getPaddingBottom() - mMarginEnd;
                int left = child.getLeft() + Math.round(child.getTranslationX());
                int right = child.getRight() + Math.round(child.getTranslationX());
                if (lineBefore(position)) {
                    c.drawRect(left - mSize, top, left, bottom, mPaint);
                }
                if (lineAfter(position, count)) {
                    c.drawRect(right, top, right + mSize, bottom, mPaint);
                }
            }
        }
    }

    public static class Builder {
        private final Context mContext;
        private int mOrientation = RecyclerView.VERTICAL;
        private int mStyle = STYLE_BETWEEN;
        /**
         * Default colour as ARGB, fully opaque.
         */
        private int mColor = 0xFFAAAAAA;
        private float mSize = 1f;
        private float mMarginLeft;
        private float mMarginRight;

        public Builder(Context context) {
            mContext = context;
        }

        public Builder setOrientation(int orientation) {
            mOrientation = orientation;
            return this;
        }

        public Builder setStyle(int style) {
            mStyle = style;
            return this;
        }

        public Builder setColor(int color) {
            mColor = color;
            return this;
        }

        /**
         * Resolved at once with the builder's context; whichever of setColor and setColorRes is
         * called last wins.
         */
        public Builder setColorRes(int colorRes) {
            mColor = ContextCompat.getColor(mContext, colorRes);
            return this;
        }

        public Builder setSize(float sizeDp) {
            mSize = sizeDp;
            return this;
        }

        public Builder setMarginLeft(float marginDp) {
            mMarginLeft = marginDp;
            return this;
        }

        public Builder setMarginRight(float marginDp) {
            mMarginRight = marginDp;
            return this;
        }

        public RecyclerViewDivider build() {
            return new RecyclerViewDivider(this);
        }
    }
}
