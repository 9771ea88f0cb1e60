/*
 * Makes a PercentRelativeLayout hand window insets to its children one after another. Each child
 * receives whatever insets the child before it returned, and the loop stops once they are fully
 * consumed. The layout then reports the system window insets as consumed to its parent.
 */
package com.belritra.u2b.music;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.percentlayout.widget.PercentRelativeLayout;

public class InsetsPercentRelativeLayout extends PercentRelativeLayout {

    public InsetsPercentRelativeLayout(Context context) {
        this(context, null);
    }

    public InsetsPercentRelativeLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Both shorter constructors chain here, so the insets listener is installed however the view
     * is created.
     */
    public InsetsPercentRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        ViewCompat.setOnApplyWindowInsetsListener(this, new androidx.core.view.OnApplyWindowInsetsListener() {
            @Override
            public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
                setWindowInsets(insets);
                // Returns the original insets with their system window part consumed, regardless
                // of what the children returned.
                return insets.consumeSystemWindowInsets();
            }
        });
    }

    private void setWindowInsets(WindowInsetsCompat insets){
        //dispatch to all child
        for (int i = 0, size = getChildCount(); i < size; i++) {
            // Reassigning insets lets each child see only what the previous child left unconsumed.
            insets = ViewCompat.dispatchApplyWindowInsets(getChildAt(i), insets);
            if (insets.isConsumed()) {
                break;
            }
        }
    }
}
