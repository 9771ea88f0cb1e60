/*
 * Bottom dialog with a title and tip supplied by the caller that offers to cancel or to remove the
 * library entry whose id was given at construction. Remove calls
 * DataBaseManager.removeFromLibrary(id, true) and then dismisses; cancel only dismisses.
 */
package com.belritra.u2b.dialog;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belritra.u2b.DataBaseManager;
import com.belritra.u2b.R;
import com.kcode.lib.base.dialog.BaseDialog;
import com.kcode.lib.utils.PixelUtils;

public class NoneMediaDialog extends BaseDialog implements View.OnClickListener {

    private Activity context;
    private TextView mTvTitle;
    private TextView mTvTip;
    private TextView mTvCancel;
    private TextView mTvRemove;
    /**
     * Library item id, used only by the remove action.
     */
    private int id;

    public NoneMediaDialog(Activity context,int id) {
        super(context, R.style.bottomDialogStyle);
        this.context=context;
        this.id=id;
    }

    @Override
    protected void init_dialog(Context context) {
        View view= LayoutInflater.from(context).inflate(R.layout.none_media_dialog,null);
        setContentView(view,new ViewGroup.LayoutParams(PixelUtils.getScreenWidth((Activity) context), ViewGroup.LayoutParams.MATCH_PARENT));
        setCancelable(true);
        setCanceledOnTouchOutside(true);
        view.setFocusable(true);
        view.setFocusableInTouchMode(true);

        mTvTitle = view.findViewById(R.id.tv_title);
        mTvTip = view.findViewById(R.id.tv_tip);
        mTvCancel = view.findViewById(R.id.tv_cancel);
        mTvRemove = view.findViewById(R.id.tv_remove);

        mTvRemove.setOnClickListener(this);
        mTvCancel.setOnClickListener(this);

    }

    /**
     * Needs the views bound in init_dialog; both texts are set before show so the dialog never
     * appears with stale text.
     */
    public void showDialog(String title,String tip){
        mTvTitle.setText(title);
        mTvTip.setText(tip);
        show();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.tv_cancel:
                dismiss();
                break;
            case R.id.tv_remove:
                // The removal runs before the dialog is dismissed.
                DataBaseManager.Instance(context).removeFromLibrary(id,true);
                dismiss();
                break;
            default:
                break;
        }
    }
}
