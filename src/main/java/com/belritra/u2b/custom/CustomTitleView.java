/*
 * Inflates a title-bar layout into this RelativeLayout and routes clicks on its back, title and
 * operate text views to one handler. A back click either finishes the hosting Activity or, after
 * setBack(false), calls the registered TitleListener's onTitleLeft. An operate click reaches the
 * listener's onTitleRight only while common_operate is false. The many setters write straight
 * through to the toolbar and the three text views and keep no state of their own.
 */
package com.belritra.u2b.custom;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.belritra.u2b.R;

public class CustomTitleView extends RelativeLayout implements View.OnClickListener {
    private Activity activity;

    /**
     * When true, a back click finishes the Activity and onTitleLeft is never called.
     */
    private boolean common_back = true; //公共后退面板 true 默认 false
    /**
     * When true, operate clicks are dropped entirely; the default false lets onTitleRight receive
     * them.
     */
    private boolean common_operate = false; //公共右侧编辑 true 默认 false
    private boolean hide_input = false; //隐藏输入法

    private Toolbar titleBar;
    private TextView tv_back, tv_operate, tv_title;

    private TitleListener titleListener;

    public CustomTitleView(Context context) {
       this(context, null);
    }

    /**
     * Inflating with this view as root attaches the layout's children directly, so findViewById
     * can resolve the ids right away; the listeners must be set afterwards, since the fields are
     * null until then.
     */
    public CustomTitleView(Context context, AttributeSet attrs) {
        super(context,attrs);
        inflate(context, R.layout.layout_title,this);
        titleBar = findViewById(R.id.tool_bar);
        tv_back = findViewById(R.id.tv_back);
        tv_title = findViewById(R.id.tv_title);
        tv_operate = findViewById(R.id.tv_operate);
        tv_back.setOnClickListener(this);
        tv_title.setOnClickListener(this);
        tv_operate.setOnClickListener(this);
    }

    public void setActivity(Activity context) {
        this.activity = context;
    }
    @Override
    public void onClick(View v) {
        // Title clicks also arrive here but match no case, so they have no effect.
        switch (v.getId()) {
            case R.id.tv_back:
                // This branch needs the view's own context to be an Activity, otherwise the cast
                // throws ClassCastException.
                if (common_back) {
                    ((Activity)getContext()).finish();
                } else {
                    // With no listener registered, the click is silently ignored.
                    if (titleListener != null) {
                        titleListener.onTitleLeft();
                    }
                }
                break;
            case R.id.tv_operate:
                if (!common_operate){
                    if (titleListener != null) {
                        titleListener.onTitleRight();
                    }
                }
                break;
        }
    }

    public Toolbar getTitleBar() {
        return titleBar;
    }

    /**
     * 获取操作的TextView
     */
    public TextView getTitleOperate(){
        return tv_operate;
    }

    public void setBack(boolean common_back) {
        this.common_back = common_back;
    }

    public void setOperate(boolean common_operate) {
        this.common_operate = common_operate;
    }

    public void setHide_input(boolean hide_input) {
        this.hide_input = hide_input;
    }

    /**
     * Each argument is a drawable resource id, with 0 meaning no drawable on that side; start and
     * end follow the layout direction.
     */
    public void setBackIcon(int start, int top, int end, int bottom) {
        tv_back.setCompoundDrawablesRelativeWithIntrinsicBounds(start, top, end, bottom);
    }

    public void setOperateIcon(int start, int top, int end, int bottom) {
        tv_operate.setCompoundDrawablesRelativeWithIntrinsicBounds(start, top, end, bottom);
    }

    public void setOperateBackground(int res) {
        tv_operate.setBackgroundResource(res);
    }

    public void setBackTitle(String title) {
        tv_back.setText(title);
    }

    public void setBackTitleSize(float size) {
        tv_back.setTextSize(size);
    }

    public void setTitleBackground(int res) {
        titleBar.setBackgroundResource(res);
    }

    public void setTitleBackground(Drawable drawable) {
        titleBar.setBackground(drawable);
    }

    public void setTitleBackgroundColor(int color) {
        titleBar.setBackgroundColor(color);
    }

    public void setTitle(String title) {
        tv_title.setText(title);
    }

    public void setOperateTitle(String title) {
        tv_operate.setText(title);
    }

    /**
     * Color.parseColor accepts strings such as "#RRGGBB" or "#AARRGGBB" and throws
     * IllegalArgumentException for anything else.
     */
    public void setTitleColor(String color) {
        tv_title.setTextColor(Color.parseColor(color));
    }

    public void setTitleColor(int color) {
        tv_title.setTextColor(color);
    }

    public void setTitleTextSize(float size) {
        tv_title.setTextSize(size);
    }

    public void setOperateTitleColor(String color) {
        tv_operate.setTextColor(Color.parseColor(color));
    }

    public void setOperatePadding(int l, int t, int r, int b) {
        tv_operate.setPadding(l, t, r, b);
    }

    public void setOperatePadding(int all) {
        tv_operate.setPadding(all, all, all, all);
    }

    public void setOperateTitleSize(float size) {
        tv_operate.setTextSize(size);
    }

    public void setOperateTitleColor(int color) {
        tv_operate.setTextColor(color);
    }

    public void setBackTitleColor(int color){
        tv_back.setTextColor(color);
    }

    /**
     * Replaces the toolbar's layout params with plain ViewGroup params, so any margins it had are
     * lost; height is in pixels and truncated, e.g. 48.7f becomes 48.
     */
    public void setTitleHeight(float height) {
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) height);
        titleBar.setLayoutParams(layoutParams);
    }

    /**
     * onTitleLeft fires for back clicks only after setBack(false); onTitleRight fires for operate
     * clicks while setOperate has left the flag false.
     */
    public interface TitleListener {
        void onTitleLeft();
        void onTitleRight();
    }

    public void setTitleListener(TitleListener titleListener) {
        this.titleListener = titleListener;
    }
}
