// Stand-in for androidx.percentlayout.widget.PercentRelativeLayout (androidx percentlayout, not on
// Maven Central). Only the constructor its subclass calls; children are laid out as in a plain
// RelativeLayout (no percent attributes).
package androidx.percentlayout.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class PercentRelativeLayout extends RelativeLayout {

    public PercentRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
