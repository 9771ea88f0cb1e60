/*
 * Models one library entry, either a download in progress or a finished music or video file, and
 * holds the static helpers that name, size-format, place and move those files. An item is filled
 * from a database row or from download parameters. Its relative path is built under a type folder
 * (Downloading/, Music/, Video/) rooted at the static sLocalDir. mDownloadFilesize carries either
 * a byte count or one of two state codes, and getFileSize, getProgress and getProgerssText read it
 * together with mFileSize and mHttpCode to report progress. resetLocalSaveDir must run before any
 * absolute path is built, since every path method prefixes sLocalDir.
 */
package com.belritra.u2b;

import android.content.Context;
import android.text.TextUtils;

import com.belritra.linkutil.LinkMobileUtil;
import com.kcode.lib.utils.StringUtil;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LibraryFileItem {
    /**
     * Type codes are powers of two, the same values as the tab bits in LibraryLayoutView; reset
     * and getLocalSaveTypeDir map 1, 2 and 4 to folders, while 8 falls to their default branches.
     */
    public static final int FILE_TYPE_DOWNLOADING = 1;
    public static final int FILE_TYPE_MUSIC = 2;
    public static final int FILE_TYPE_VIDEO = 4;
    public static final int FILE_TYPE_MYFILES = 8;

    /**
     * Sentinel values stored in mDownloadFilesize instead of a byte count: 100000 marks music
     * conversion and 100001 the FILE_AV_COMBINE state. getFileSize, getProgress and
     * getProgerssText test for them before treating the field as bytes.
     */
    public static final int FILE_MUSIC_CONVERTING = 100000;
    public static final int FILE_AV_COMBINE = 100001;

    /**
     * Each pattern is anchored with $, so it matches only at the end of the string; the repeat
     * count ({1}, {2}, {3}) sets how many leading pieces may precede the listed suffix, and
     * getSourceName uses ONE_TOP.
     */
    private static final String TOW_TOP = "(\\w*\\.?){2}\\.(com.cn|net.cn|gov.cn|org\\.nz|org.cn|com|net|org|gov|cc|biz|info|cn|co)$";
    private static final String ONE_TOP = "(\\w*\\.?){1}\\.(com.cn|net.cn|gov.cn|org\\.nz|org.cn|com|net|org|gov|cc|biz|info|cn|co)$";
    private static final String THREE_TOP = "(\\w*\\.?){3}\\.(com.cn|net.cn|gov.cn|org\\.nz|org.cn|com|net|org|gov|cc|biz|info|cn|co)$";

    private String mFileName;
    private String mModifyDate;
    private String mCreateDate;
    private String mSaveRelativePath;
    private String mRelativePath;
    private String mFormat;
    private String mSource;
    private String mMediaSource;
    /**
     * -1 marks an id not yet assigned; mHttpCode starts at 200, so a fresh item does not report as
     * failed.
     */
    private int mId = -1;
    private int mHttpCode = 200;
    /**
     * mIsDownloading and mIsWaiting are kept exclusive by setDownloading and setWaiting, and both
     * go false on a failed HTTP code.
     */
    private boolean mIsDownloading = true;//not start or complete
    private boolean mIsWaiting = false;
    /**
     * mFileSize is the expected total; mDownloadFilesize is the bytes received so far or one of
     * the state codes above.
     */
    private long mFileSize;
    private long mDownloadFilesize;
    private int mDbId = -1;
    private long mBatchKeyId = -1;
    private boolean mIsChecked = false;
    private int mConvertProgress = 0;

    /**
     * oneT needs the long literal because 1024^4 overflows int.
     */
    private static final long oneG = 1024 * 1024 * 1024;
    private static final long oneM = 1024 * 1024;
    private final static long oneT = 1024L * 1024 * 1024 * 1024;

    public LibraryFileItem() {
        mFileSize = 0;
        mDownloadFilesize = 0;
    }

    /**
     * Builds a finished item from a database row with a caller-chosen list id, while the row's own
     * file id goes to mDbId. The save path keeps only the name after the last '/', e.g.
     * Downloading/a.mp4 with format mp4 gives Video/a.mp4. A path with no '/' is used whole,
     * because lastIndexOf returns -1. mFormat and mRelativePath must be non-null here.
     */
    public LibraryFileItem(DataBaseManager.LibraryItem item, int id) {
        mFileName = item.mShowname;
        mFormat = item.mFormat;
        mSource = item.mSourceUrl;
        mDbId = item.mFileId;
        mId = id;
        mFileSize = item.mFilesize;
        mRelativePath = item.mRelativePath;
        mIsDownloading = false;

        resetSaveRelativePath( mRelativePath.substring(mRelativePath.lastIndexOf('/')+1) );
    }

    /**
     * Here the row's file id becomes mId and mDbId stays -1. Stored dates are cut to their first
     * 10 characters, the length of the yyyy.MM.dd form used when a date is empty. A non-empty date
     * shorter than 10 characters throws.
     */
    public LibraryFileItem(DataBaseManager.LibraryItem item) {
        mFileName = item.mShowname;
        mFormat = item.mFormat;
        mSource = item.mSourceUrl;
        mId = item.mFileId;
        mFileSize = item.mFilesize;
        mRelativePath = item.mRelativePath;
        mModifyDate = TextUtils.isEmpty(item.mModifyDate) ? StringUtil.getFormatTime(System.currentTimeMillis(), "yyyy.MM.dd") : item.mModifyDate.substring(0,10);
        mCreateDate = TextUtils.isEmpty(item.mCreateDate) ? StringUtil.getFormatTime(System.currentTimeMillis(), "yyyy.MM.dd") : item.mCreateDate.substring(0,10) ;
        mIsDownloading = false;
    }

    public LibraryFileItem(String fileName) {
        mFileName = fileName;
        mFileSize = 0;
        mDownloadFilesize = 0;
    }

    public LibraryFileItem(String fileName, String format, String source) {
        mFileName = fileName;
        mFormat = format;
        mSource = source;
        mFileSize = 0;
        mDownloadFilesize = 0;
    }

    public LibraryFileItem(String fileName, String format, String source, int id, long size, String filePath, int fileType) {
        mFileName = fileName;
        reset(format, source, id, size, filePath, fileType);
    }

    public void setBatchKeyId(long id) {
        mBatchKeyId = id;
    }
    public long getBatchKeyId() {
        return mBatchKeyId;
    }

    /**
     * Only the downloading type sets a save path, choosing Music/ or Video/ from the format. Music
     * and video items get just their relative path, and any other type, FILE_TYPE_MYFILES
     * included, leaves mRelativePath as it was.
     */
    public void reset(String format, String source, int id, long size, String filePath, int fileType) {
        mFormat = format;
        mSource = source;
        mId = id;
        mFileSize = size;
        switch (fileType) {
            case FILE_TYPE_DOWNLOADING:
                mRelativePath = "Downloading/" + filePath;
                resetSaveRelativePath( filePath );
                break;

            case FILE_TYPE_MUSIC:
                mRelativePath = "Music/" + filePath;
                break;

            case FILE_TYPE_VIDEO:
                mRelativePath = "Video/" + filePath;
                break;

            default:
                break;
        }
    }

    private void resetSaveRelativePath(String filePath) {
        // Any format other than mp4 (case ignored) is saved under Music/; mFormat must already be
        // set, or compareToIgnoreCase throws.
        if(mFormat.compareToIgnoreCase("mp4") == 0) {
            mSaveRelativePath = "Video/" + filePath;
        } else {
            mSaveRelativePath = "Music/" + filePath;
        }
    }

    public void setDbId(int id) {
        mDbId = id;
    }

    public int getDbId() {
        return mDbId;
    }

    public int getId() {
        return mId;
    }

    public void resetId(int id) {
        mId = id;
    }

    public void setFileName(String name) {
        mFileName = name;
    }

    public String getFileName() {
        return mFileName;
    }

    public String getCreateDate() {
        return mCreateDate;
    }

    public void setCreateDate(String date) {
        mCreateDate = date;
    }

    public String getModifyDate() {
        return mModifyDate;
    }

    public void setModifyDate(String date) {
        mModifyDate = date;
    }

    public String getMediaSource() {
        return mMediaSource;
    }

    public void setMediaSource(String source) {
        mMediaSource = source;
    }

    public void setFormat(String format) {mFormat = format;}

    public String getFormat() {
        return mFormat;
    }

    public void setSource(String source) {
        mSource = source;
    }

    public String getSource() {
        return mSource;
    }

    public String getSourceName() {
        Pattern p = Pattern.compile(ONE_TOP);
        Matcher m = p.matcher(mSource);
        if(m.find()) {
            String[] names = m.group().split("\\.");
            if(names.length >= 2) {
                return names[0].compareToIgnoreCase("www") == 0
                        ? names[1] : names[0];
            }
        }
        return mSource;
    }

    public void setFileSize(long fileSize) {
        mFileSize = fileSize;
    }

    public long getFileSize() {
        // While nothing is downloaded yet, or while converting or combining, the total size is
        // reported instead of the partial count.
        return mDownloadFilesize == 0L || mDownloadFilesize == FILE_MUSIC_CONVERTING
                || mDownloadFilesize == FILE_AV_COMBINE
                ? mFileSize
                : mDownloadFilesize;
    }

    public void setCovertProgress(int progress) {
        // Switches mDownloadFilesize to the converting code, so getProgress then returns this
        // percentage and getFileSize the full size.
        mDownloadFilesize = FILE_MUSIC_CONVERTING;
        mConvertProgress = progress;
    }

    public int getProgress() {
        // Outside the two state codes, progress is the received share in percent, capped at 100:
        // 512 of 2048 bytes gives 25.
        switch ((int)mDownloadFilesize) {
            case FILE_MUSIC_CONVERTING:
                return mConvertProgress;

            case FILE_AV_COMBINE:
                return 0;

            default: {
                int progress = (int) ((mDownloadFilesize / (float) mFileSize) * 100);
                return progress > 100 ? 100 : progress;
            }
        }
    }

    public void setDownloadFileSize(long filesize) {
        mDownloadFilesize = filesize;
        // When the received count passes the expected total, the total grows by 2 MiB so the ratio
        // drops back, e.g. a total of 10 MiB with 11 MiB received becomes 12 MiB and progress
        // reads 91.
        if(mDownloadFilesize > mFileSize)
            mFileSize += 2*1024*1024;
    }


    public void setHttpCode(int code) {
        // A 200 moves the item from downloading to waiting; any other code marks it failed by
        // clearing both flags, and isFailed then reports true until a 200 is set.
        mHttpCode = code;
        if(mHttpCode != 200) {
            setfailed();
        } else {
            mIsDownloading = false;
            mIsWaiting = true;
        }
    }

    public boolean isFailed() {
        return 200 != mHttpCode;
    }

    public String getProgerssText() {
        switch ((int)mDownloadFilesize) {
            case FILE_MUSIC_CONVERTING:
                return "converting";

            case FILE_AV_COMBINE:
                return "coverting";

            default:
                // Codes below 100 are not HTTP statuses and are shown as network errors; other
                // non-200 codes get the restrictions text. A normal item shows received over
                // total, e.g. 1536 of 4096 bytes gives 1.50K / 4.00K.
                if(mHttpCode != 200) {
                    if (mHttpCode < 100) {
                        return "network error, code: " + String.valueOf(mHttpCode);
                    } else {
                        return "geograhic restrictions, code: " + String.valueOf(mHttpCode);
                    }
                } else
                    return getDataSize(mDownloadFilesize) + " / " + getDataSize(mFileSize);
        }
    }

    public String getFinishedFormatText() {
        return getDataSize(mFileSize) + " | " + mFormat + " | " + getCreateDate();
    }

    public String getFileAbsolutePath() {
        // A path starting with the separator is taken as already absolute; otherwise sLocalDir is
        // prefixed. mRelativePath must be non-empty, since charAt(0) is read.
        return mRelativePath.charAt(0) == File.separatorChar ? mRelativePath : sLocalDir + mRelativePath;
    }

    public String getmRelativePath() {return mRelativePath;}
    /**
     * After this, mRelativePath holds an absolute path, which getFileAbsolutePath then returns
     * unchanged.
     */
    public void resetRelativePath() { mRelativePath = getFileAbsolutePath(); }

    public String getSaveRelativePath() { return mSaveRelativePath; }
    public String getSaveAbsolutePath() { return sLocalDir + mSaveRelativePath; }

    public boolean isDownloading() {
        return mIsDownloading;
    }
    private void setfailed() {
        mIsDownloading = false;
        mIsWaiting = false;
    }
    public void setDownloading(boolean state) {
        // Turning downloading on clears waiting, and setWaiting does the reverse; turning either
        // off leaves the other flag as it was.
        mIsDownloading = state;
        mIsWaiting = !mIsDownloading ? mIsWaiting : false;
    }
    public void setWaiting(boolean state) {
        mIsWaiting = state;
        mIsDownloading = !mIsWaiting ? mIsDownloading : false;
    }
    public boolean isWaiting() {
        return mIsWaiting;
    }

    public boolean isChecked() {return mIsChecked;}
    public void setChecked(boolean value) {mIsChecked = value;}

    /**
     * MD5 hex digest, shortened to its middle 16 characters
     * @param data the data to hash
     */
    public static String md5(String data) {
        // Empty input returns an empty string without hashing. Each digest byte is padded to two
        // hex digits, so the 16-byte digest always gives 32 characters and the shortening always
        // applies; getBytes uses the platform default charset.
        if(data.isEmpty())
            return "";
        try {
            byte[] byteArry = MessageDigest.getInstance("MD5").digest(data.getBytes());
            StringBuilder sb = new StringBuilder();
            for(byte d : byteArry) {
                String hex = Integer.toHexString(d & 0xFF);
                if(hex.length() == 1)
                    sb.append("0");
                sb.append(hex);
            }

            return sb.length() >= 32 ? sb.toString().substring(8, 24) : sb.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }

    public static String newFileName(String source, String title){
        // Drops apostrophes and spaces, turns dots, slashes, colons, ?, *, <, >, quotes and | into
        // underscores, keeps at most 30 characters and appends _ plus the shortened hash of the
        // source. For example, the title My Song: Live? becomes MySong_Live_ followed by _ and the
        // hash.
        String name = title.replace("'","").replace(" ", "").replace(".", "_");
        name = name.replace("/","_").replace("\\","_").replace(":","_");
        name = name.replace("?","_").replace("*","_").replace(">", "_");
        name = name.replace("<","_").replace("\"", "_").replace("|","_");

        return (name.length() > 30 ? name.substring(0, 30) : name) + "_"
                + md5(source);
    }

    /**
     * Root of all library folders, shared by every item and set only by resetLocalSaveDir. Paths
     * are built by plain concatenation, so it needs a trailing separator for the type folders to
     * nest under it.
     */
    private static String sLocalDir;

    public static String getFileSavePath(String name, int type){
        return getLocalSaveTypeDir(type) + name;
    }

    public static String getLocalSaveTypeDir(int type) {
        // Unknown types, FILE_TYPE_MYFILES included, resolve to the root itself.
        switch (type) {
            case FILE_TYPE_DOWNLOADING:
                return sLocalDir + "Downloading/";

            case FILE_TYPE_MUSIC:
                return sLocalDir + "Music/";

            case FILE_TYPE_VIDEO:
                return sLocalDir + "Video/";

            default:
                return sLocalDir;
        }
    }

    public static String getLocalSaveDir() {
        return sLocalDir;
    }
    public static void resetLocalSaveDir(Context context, String dir) {
        // sLocalDir is assigned before the type folders are made because getLocalSaveTypeDir reads
        // it.
        sLocalDir = DataBaseManager.Instance(context).getCurlocation();
        mkDir(sLocalDir);
        mkDir(getLocalSaveTypeDir(FILE_TYPE_DOWNLOADING));
        mkDir(getLocalSaveTypeDir(FILE_TYPE_MUSIC));
        mkDir(getLocalSaveTypeDir(FILE_TYPE_VIDEO));
    }

    public static void mkDir(String dir) {
        File file = new File(dir);//文件夹路径
        if (!file.exists()) {
            // mkdirs also creates any missing parent folders.
            file.mkdirs();
        }
    }

    public static String getDataSize(long fsize){
        // Below 1024 the byte count is shown with a b suffix. Larger values are divided into K, M
        // or G with two decimals, e.g. 1536 gives 1.50K and 5242880 gives 5.00M. Sizes of 1 TiB
        // and more return an empty string, and the decimal separator follows the default locale.
        DecimalFormat df = new DecimalFormat("####.00");
        if(fsize < 1024)
         return fsize+ "b";
        if(fsize<oneM){
            return df.format((float) fsize/1024) + "K";
        }
        else if(fsize<oneG){
            return df.format((float) fsize/oneM)+ "M";
        }
        else if(fsize<oneT){
            return df.format((float) fsize/oneG)+ "G";
        }
        else
            return "";
    }

    public static boolean moveFile(String oldFile, String newDir) {
        File dir = new File(newDir);
        // moveDirectory passes a directory here too, and it is created if absent.
        if(!dir.exists()) {
            dir.mkdirs();
        }
        LinkMobileUtil.get().movefile(oldFile, newDir);
        return true;
    }

    public static boolean moveDirectory(String oldpath, String newPath) {
        //如果原文件夹存在,则将其移动到新的位置
        File oldDir = new File(oldpath);
        // Moves each file into newPath and recurses into every subfolder, targeting a folder of
        // the same name under newPath, then deletes the emptied source folder. The result is that
        // delete's outcome, which is false if anything is left inside. A missing path or a plain
        // file returns false without changing anything.
        if (oldDir.exists() && oldDir.isDirectory()) {
            //新建目标目录
            File newDir = new File(newPath);
            if (!newDir.exists()) {
                newDir.mkdirs();
            }
            //获取此包下的所有文件
            File[] files = oldDir.listFiles();
            //遍历该目录下的文件对象
            for (File file : files) {
                //判断子对象是否是文件
                if (file.isFile()) {
                    moveFile(file.getAbsolutePath(), newDir.getAbsolutePath());
                } else if (file.isDirectory()) {
                    //递归调用本方法,将该文件对象的目录+新的文件路径,传递到本方法中
                    String subPath = newDir.getAbsolutePath() + File.separator + file.getName();
                    moveDirectory(file.getAbsolutePath(), subPath);
                }
            }
            //删除原文件夹
            return oldDir.delete();
        }
        return false;
    }
}
