/*
 * Dialog for entering a new name for a library item, closable only through its own buttons.
 * showDialog stores the current name and pre-fills the field; submit rejects an empty or unchanged
 * name, otherwise dismisses, shows a toast and passes fileId, the new name, a timestamp and the
 * music flag to DataBaseManager.renameLibraryItem.
 */
package com.belritra.u2b.dialog;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.belritra.u2b.DataBaseManager;
import com.belritra.u2b.R;
import com.kcode.lib.base.dialog.BaseDialog;
import com.kcode.lib.utils.PixelUtils;
import com.kcode.lib.utils.StringUtil;
import com.kcode.lib.utils.ToastUtils;

public class RenameMusicDialog extends BaseDialog implements View.OnClickListener {

    private Activity context;
    private TextView mTvSubmit;
    private TextView mTvCancel;
    private EditText mEtName;
    private ImageView mIvDelete;
    /**
     * Current name, kept so submit can refuse an unchanged name.
     */
    private String name;
    private int fileId;
    private boolean music;

    public RenameMusicDialog(Activity context, int fileId, boolean music) {
        super(context, R.style.custom_dialog_scal);
        this.context=context;
        this.fileId = fileId;
        this.music = music;
    }

    @Override
    protected void init_dialog(Context context) {
        View view= LayoutInflater.from(context).inflate(R.layout.rename_music_dialog,null);
        setContentView(view,new ViewGroup.LayoutParams(PixelUtils.getScreenWidth((Activity) context), ViewGroup.LayoutParams.MATCH_PARENT));
        // Back and outside touches do not close it, so only cancel or a valid submit dismiss it.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        view.setFocusable(false);
        view.setFocusableInTouchMode(false);

        mTvSubmit = view.findViewById(R.id.tv_submit);
        mTvCancel = view.findViewById(R.id.tv_cancel);
        mEtName = view.findViewById(R.id.edit_name);
        mIvDelete = view.findViewById(R.id.iv_delete);

        mTvSubmit.setOnClickListener(this);
        mTvCancel.setOnClickListener(this);
        mIvDelete.setOnClickListener(this);
    }

    public void showDialog(String name){
        this.name = name;
        // A null or empty name leaves the field as the layout provides it.
        if (!TextUtils.isEmpty(name)){
            mEtName.setText(name);
            // Places the cursor at the end of the text, for example at 4 for "song".
            mEtName.setSelection(name.length());
        }
        show();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.tv_cancel:
                dismiss();
                break;
            case R.id.tv_submit:
                if (TextUtils.isEmpty(mEtName.getText().toString())){
                    ToastUtils.show(context,"music name is empty");
                    return;
                }
                // The comparison is exact and untrimmed, so "Song" for "song", or a trailing
                // space, counts as a new name.
                if (mEtName.getText().toString().equals(this.name)){
                    ToastUtils.show(context,"do not submit the same name");
                    return;
                }
                // Dismissal and the success toast both happen before renameLibraryItem is called.
                dismiss();
                ToastUtils.show(context,"Renamed successfully.");
                DataBaseManager.Instance(context).renameLibraryItem(fileId,mEtName.getText().toString(),
                        StringUtil.getFormatTime(System.currentTimeMillis(),"yyyy.MM.dd HH.mm"),music);
                break;
            case R.id.iv_delete:
                // Clears the field; a submit right after is then refused as empty.
                mEtName.setText("");
                break;
            default:
                break;
        }
    }
}
