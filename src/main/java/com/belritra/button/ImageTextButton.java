/*
 * A RelativeLayout that inflates an image view and a text view from image_text_button into itself
 * and acts as one clickable, focusable button. Its setters pass the icon, text, color and size
 * straight to those two children.
 */
package com.belritra.button;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belritra.u2b.R;

public class ImageTextButton extends RelativeLayout {

    private ImageView imgView;
    private TextView textView;


    public ImageTextButton(Context context) {
        this(context, null);
    }

    public ImageTextButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Passing true attaches the inflated children to this view, so findViewById below finds
        // imgview and textview.
        LayoutInflater.from(context).inflate(R.layout.image_text_button, this, true);
        imgView = findViewById(R.id.imgview);
        textView = findViewById(R.id.textview);

        setClickable(true);
        setFocusable(true);
    }

    public void setImgResource(int resource){
        imgView.setImageResource(resource);
    }
    public void setText(String text){
        textView.setText(text);
    }

    public void setTextColor(int color){
        textView.setTextColor(color);
    }
    public void setTextSize(float size){
        // The one-argument TextView.setTextSize takes the size in scaled pixels (sp).
        textView.setTextSize(size);
    }

}
