/*
 * Holds MusicItem, a plain record of one track. It stores two ids, a cover value, a title, an
 * artist, a file path, a duration and a playback position. Only the title, duration and position
 * can change after construction.
 */
package com.belritra.u2b.music;

public class MusicContent {

    /**
     * A music item representing a piece of content.
     */
    public static class MusicItem {
        private int mId;
        private int mFileId;
        private int mCover;
        private String mTitle;
        private String mArtist;
        private String mFilePath;
        private int mDuration;
        /**
         * Not set by the constructor, so it stays 0 until setCurrentPosition is called.
         */
        private int currentPosition;

        /**
         * Argument order differs from field order: duration comes before the file path, and fileId
         * comes right after id.
         */
        public MusicItem(int id,int fileId, int cover, String title,  String artist, int duration,String filePtah) {
            mCover = cover;
            mTitle = title;
            mArtist = artist;
            mDuration = duration;
            mId = id;
            mFilePath = filePtah;
            mFileId = fileId;
        }

        public int getId() {
            return mId;
        }

        public int getFileId(){
            return mFileId;
        }
        public int getCover() {
            return mCover;
        }

        public String getTitle() {
            return mTitle;
        }

        public void setTitle(String title) {
            mTitle = title;
        }

        public String getArtist() {
            return mArtist;
        }

        public int getDuration() {
            return mDuration;
        }

        public void setDuration(int duration) {
            this.mDuration = duration;
        }

        public int getCurrentPosition() {
            return currentPosition;
        }

        public void setCurrentPosition(int currentPosition) {
            this.currentPosition = currentPosition;
        }

        public String getFilePath() {
            return mFilePath;
        }
    }
}
