/*
 * Bottom dialog that shows one library item's details: title, format, duration, size, path,
 * created and modified dates and source, each with its label coloured. showDialog does nothing for
 * a null item; otherwise it reads the duration from the file, falls back to the file's
 * last-modified time for missing dates, and shows the dialog. Buttons close it, copy the source
 * text, or dismiss and open RenameMusicDialog with the item's id, the music flag and the current
 * name.
 */
package com.belritra.u2b.dialog;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belritra.linkutil.IntentUtils;
import com.belritra.u2b.LibraryFileItem;
import com.belritra.u2b.R;
import com.kcode.lib.base.dialog.BaseDialog;
import com.kcode.lib.log.L;
import com.kcode.lib.utils.PixelUtils;
import com.kcode.lib.utils.StringUtil;
import com.kcode.lib.utils.ToastUtils;
import com.kcode.lib.utils.media.MediaUtils;

import java.io.File;

public class MediaInfoDialog extends BaseDialog implements View.OnClickListener {

    private Activity context;
    private TextView mTvTitle;
    private TextView mTvFormat;
    private TextView mTvDuration;
    private TextView mTvSize;
    private TextView mTvPath;
    private TextView mTvCreateDate;
    private TextView mTvModifyDate;
    private TextView mTvSource;
    private TextView mTvClose;
    private LibraryFileItem item;
    private TextView mTvRename;
    private TextView mTvCopy;
    /**
     * Not used here except to pass on to RenameMusicDialog.
     */
    private boolean music;

    public MediaInfoDialog(Activity context,LibraryFileItem item,boolean music) {
        super(context, R.style.bottomDialogStyle);
        this.context=context;
        this.item=item;
        this.music = music;
    }

    @Override
    protected void init_dialog(Context context) {
        View view= LayoutInflater.from(context).inflate(R.layout.music_info_dialog,null);
        setContentView(view,new ViewGroup.LayoutParams(PixelUtils.getScreenWidth((Activity) context), ViewGroup.LayoutParams.MATCH_PARENT));
        setCancelable(true);
        setCanceledOnTouchOutside(true);
        view.setFocusable(true);
        view.setFocusableInTouchMode(true);

        mTvTitle = view.findViewById(R.id.tv_name);
        mTvFormat = view.findViewById(R.id.tv_format);
        mTvDuration = view.findViewById(R.id.tv_duration);
        mTvSize = view.findViewById(R.id.tv_size);
        mTvPath = view.findViewById(R.id.tv_path);
        mTvCreateDate = view.findViewById(R.id.tv_create_date);
        mTvModifyDate = view.findViewById(R.id.tv_modify_date);
        mTvSource = view.findViewById(R.id.tv_source);
        mTvClose = view.findViewById(R.id.tv_close);
        mTvRename = view.findViewById(R.id.tv_rename);
        mTvCopy = view.findViewById(R.id.tv_copy);

        mTvClose.setOnClickListener(this);
        mTvCopy.setOnClickListener(this);
        mTvRename.setOnClickListener(this);

    }

    public void showDialog(){
        if (item!=null){
            // Read from the file on each call; formatElapsedTime below treats the value as
            // seconds, so 125 shows as "02:05".
            long duration = MediaUtils.getAudioDuration(item.getFileAbsolutePath());
            L.e("duration",duration+"");
            // The end index passed to getColorSpannable equals the label length, for example 6 for
            // "Title:" and 13 for "Created Date:", so changing a label's text means updating its
            // index too.
            mTvTitle.setText(StringUtil.getColorSpannable(getContext().getResources().getColor(R.color.color_80000000),
                    "Title:"+"\t"+item.getFileName(),0,6));
            mTvFormat.setText(StringUtil.getColorSpannable(getContext().getResources().getColor(R.color.color_80000000),
                    "Format:"+"\t"+item.getFormat(),0,7));
            mTvDuration.setText(StringUtil.getColorSpannable(getContext().getResources().getColor(R.color.color_80000000),
                    "Duration:"+"\t"+DateUtils.formatElapsedTime(duration)
                    ,0,9));
            mTvSize.setText(StringUtil.getColorSpannable(getContext().getResources().getColor(R.color.color_80000000),
                    "Size:"+"\t"+LibraryFileItem.getDataSize(item.getFileSize()),0,5));
            mTvPath.setText(StringUtil.getColorSpannable(getContext().getResources().getColor(R.color.color_80000000),
                    "Path:"+"\t"+item.getFileAbsolutePath(),0,5));
            mTvCreateDate.setText(StringUtil.getColorSpannable(getContext().getResources().getColor(R.color.color_80000000),
                    "Created Date:"+"\t"+(TextUtils.isEmpty(item.getCreateDate())?
                    StringUtil.getFormatTime(new File(item.getFileAbsolutePath()).lastModified(),"yyyy.MM.dd HH:mm"):item.getCreateDate())
                    ,0,13));
            mTvModifyDate.setText(StringUtil.getColorSpannable(getContext().getResources().getColor(R.color.color_80000000),
                    "Modified Date:"+"\t"+(TextUtils.isEmpty(item.getModifyDate())?
                    StringUtil.getFormatTime(new File(item.getFileAbsolutePath()).lastModified(),"yyyy.MM.dd HH:mm"):item.getModifyDate())
                    ,0,14));
            mTvSource.setText(StringUtil.getColorSpannable(getContext().getResources().getColor(R.color.color_80000000),
                    "Source:"+"\n"+item.getSource(),0,7));
            show();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.tv_close:
                dismiss();
                break;
            case R.id.tv_rename:
                dismiss();
                // This dialog is dismissed before the rename dialog opens, and the rename dialog
                // is seeded with the current file name.
                new RenameMusicDialog(context,item.getId(),music).showDialog(item.getFileName());
                break;
            case R.id.tv_copy:
                // Copies the source value, not the path or the title.
                IntentUtils.copy(context,item.getSource());
                ToastUtils.show(context,"Text copied.Long Press to past.");
                break;
            default:
                break;
        }
    }
}
