/*
 * Keeps the playlist, the current track and the play mode, and drives one MusicPlayer through
 * them. The shared instance from getPlayer() registers itself as the player's completion, error
 * and cache listener. Track ends therefore advance by mode, errors do not advance, and each
 * prepare or pause saves the current track as JSON under CURRENT_PLAY, with its position in
 * seconds. setContext() must come before anything that reads or writes preferences. It restores
 * PLAY_MODE and the saved track, and arms the player to resume that track.
 */
package com.belritra.u2b.music.player;

import android.content.Context;
import android.media.MediaPlayer;
import android.text.TextUtils;

import com.belritra.u2b.music.MusicContent;
import com.belritra.u2b.music.player.list.MusicCache;
import com.belritra.u2b.music.player.list.PlayList;
import com.belritra.u2b.music.player.status.PlayLifeCycle;
import com.belritra.u2b.share.SharedPreferencesUtils;
import com.kcode.lib.log.L;
import com.kcode.lib.utils.gson.GsonUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

public class MusicPlayerList implements PlayList, MusicCache, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    private static MusicPlayerList instance;
    private MusicPlayer mMusicPlayer;
    /**
     * Live list: getPlayList() hands out this reference, and setPlayList() swaps it without
     * touching the current index.
     */
    private List<MusicContent.MusicItem> mPlayList;
    private MusicContent.MusicItem mCurrentMusic;
    /**
     * -1 means no current track; playNext then starts at 0 and playPrevious at the last entry.
     */
    private int mCurrentIndex;
    private Mode mMode;
    private Random random;
    private Context mContext;
    private MusicCallBack callBack;
    /**
     * Fetches a new MusicPlayer and creates its MediaPlayer right away; the cast holds because
     * Player.getDefaultPlayer() returns a MusicPlayer.
     */
    public MusicPlayerList() {
        mCurrentIndex = -1;
        mMode = Mode.MODE_REPEAT;
        mPlayList = new ArrayList<>();
        mMusicPlayer = (MusicPlayer) Player.getDefaultPlayer();
        mMusicPlayer.setCompleteListener(this);
        mMusicPlayer.setErroListenner(this);
        mMusicPlayer.setMusicCache(this);
        mMusicPlayer.init();
    }

    /**
     * Uses the given list by reference, not a copy.
     */
    public MusicPlayerList(List<MusicContent.MusicItem> mPlayList) {
        mCurrentIndex = -1;
        mMode = Mode.MODE_REPEAT;
        mMusicPlayer = (MusicPlayer) Player.getDefaultPlayer();
        this.mPlayList = mPlayList;
        mMusicPlayer.setCompleteListener(this);
        mMusicPlayer.setErroListenner(this);
    }

    /**
     * Double-checked creation under the class lock, so concurrent first calls build one instance.
     */
    public static void init(){
        if (instance==null){
            synchronized (MusicPlayerList.class){
                if (instance==null)
                    instance = new MusicPlayerList();
            }
        }
    }

    /**
     * Pass a context before other calls: every preference read and write in this class uses it.
     */
    public void setContext(Context mContext){
        this.mContext = mContext;
        getPlayCache();
    }

    public static MusicPlayerList getPlayer(){
        if (instance==null)
            init();
        return instance;
    }


    @Override
    public void playPrevious() {
        if (mPlayList.size()<=0)
            return;
        switch (mMode) {
            case MODE_RANDOM:
                // Random picks any index, possibly the current one again.
                mCurrentIndex = getRandomIndex(0, mPlayList.size());
                L.e("random", mCurrentIndex + "");
                break;
            case MODE_REPEAT:
                // Wraps from the first entry to the last: with 4 entries, 0 becomes 3, and so does
                // -1 (no current track). Single mode steps like repeat here; only completion
                // replays the same track.
                if (mCurrentIndex <= 0) {
                    mCurrentIndex = mPlayList.size() - 1;
                } else {
                    --mCurrentIndex;
                }
                break;
            case MODE_SINGLE:
                if (mCurrentIndex <= 0) {
                    mCurrentIndex = mPlayList.size() - 1;
                } else {
                    --mCurrentIndex;
                }
                break;
        }
        mCurrentMusic = mPlayList.get(mCurrentIndex);
        // Clears resume state so the new track resets and starts from 0.
        setCache(false);
        mMusicPlayer.play(mCurrentMusic.getFilePath());
    }

    @Override
    public void playNext() {
        if (mPlayList.size()<=0)
            return;
        switch (mMode) {
            case MODE_RANDOM:
                mCurrentIndex = getRandomIndex(0, mPlayList.size());
                L.e("random", mCurrentIndex + "");
                break;
            case MODE_REPEAT:
                // With 4 entries, 3 wraps to 0, and -1 becomes 0.
                if (mCurrentIndex == mPlayList.size() - 1) {
                    mCurrentIndex = 0;
                } else {
                    ++mCurrentIndex;
                }
                break;
            case MODE_SINGLE:
                if (mCurrentIndex == mPlayList.size() - 1) {
                    mCurrentIndex = 0;
                } else {
                    ++mCurrentIndex;
                }
                break;
        }
        mCurrentMusic = mPlayList.get(mCurrentIndex);
        setCache(false);
        mMusicPlayer.play(mCurrentMusic.getFilePath());
    }


    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // Single mode replays the same index; other modes advance as playNext does, so random mode
        // picks again.
        if (mMode == Mode.MODE_SINGLE ) {
            if (mPlayList.size()==0)
                return;
            mCurrentMusic = mPlayList.get(mCurrentIndex);
            setCache(false);
            mMusicPlayer.play(mCurrentMusic.getFilePath());
        }else {
            playNext();
        }
    }

    public void addMusic(MusicContent.MusicItem item,boolean playImm){
        // Entries are unique by id here. An item whose id is already listed is not appended, and
        // playImm then plays it at the listed entry's index.
        if (mPlayList.size() > 0) {
            boolean hasOne = false;
            for (int i = 0; i < mPlayList.size(); i++) {
                if (mPlayList.get(i).getId()==item.getId()){
                    hasOne = true;
                    break;
                }
            }
            if (!hasOne) {
                mPlayList.add(item);
            }
        } else {
            mPlayList.add(item);
        }
        if(playImm){
            mCurrentMusic = item;
            mCurrentIndex = getIndex(mCurrentMusic,false);
            play(mCurrentMusic);
        }
    }

    public void addCurrent(MusicContent.MusicItem item,boolean playImm){
        int index;
        // Inserts right after the current track, or at the front when there is none, so a current
        // index of 2 puts the item at 3. No duplicate check is made.
        if(mCurrentIndex==-1){
            index = 0;
        }else{
            index = mCurrentIndex + 1;
        }
        mPlayList.add(index, item);
        if(playImm){
            mCurrentIndex = index;
            mCurrentMusic = mPlayList.get(index);
            play();
        }
    }

    /**
     * Removes every entry with that id. mCurrentIndex follows the current track, and is -1 once
     * that track is removed.
     */
    public void removeMusic(MusicContent.MusicItem item){
        Iterator<MusicContent.MusicItem> iterator = mPlayList.iterator();
        while (iterator.hasNext()){
            if(iterator.next().getId()==item.getId()){
                iterator.remove();
            }
        }
        mCurrentIndex = mCurrentMusic == null ? -1 : getIndex(mCurrentMusic, false);
    }

    public void remove(int id,boolean byFileId,boolean startPlay) {
        // Matches by file id when byFileId is true, otherwise by item id; an unknown id changes
        // nothing and skips the callback.
        int index = getIndex(id,byFileId);
        if(index==-1)
            return;
        if (hasInit()){
            // A removal before the current track shifts the index down one, so the same track
            // stays current.
            if(mCurrentIndex > index){
                mCurrentIndex--;
                mPlayList.remove(index);
            }else if(mCurrentIndex == index){
                // Removing the playing track resets the player and clears the saved track before
                // picking the one that slid into its place.
                stop();
                SharedPreferencesUtils.setKey(mContext,"CURRENT_PLAY","");
                removeItem(id,byFileId);
                if(mPlayList.size()>0){
                    // Removing the last of 4 entries leaves 3 entries with index 3, so the index
                    // steps back to 2.
                    if(mCurrentIndex==mPlayList.size()){
                        mCurrentIndex--;
                    }
                    mCurrentMusic = mPlayList.get(mCurrentIndex);
                    if(startPlay){
                        play(mCurrentMusic);
                    }else {
                        mMusicPlayer.onInit();
                    }
                    // The new current track is saved with position 0.
                    setCurrentCache(mCurrentMusic,0);
                }else{
                    mCurrentMusic = null;
                    mCurrentIndex = -1;
                    SharedPreferencesUtils.setKey(mContext,"CURRENT_PLAY","");
                }
            }else {
                // A removal after the current track leaves the index as is.
                mPlayList.remove(index);
            }
        }else{
            // Without an initialized player only the index is moved. For example, removing the
            // current last of 4 entries leaves size 3, so the current index becomes 2; a current
            // entry before the removed one keeps its index.
            mPlayList.remove(index);
            // While entries remain, a current index of 0 stays 0.
            if (mPlayList.size()>0&&mCurrentIndex==0){
                mCurrentIndex = 0;
            }else if(index==0&&mCurrentIndex==0){
                mCurrentIndex = 0;
            }else if(index>=mPlayList.size()-1&&mCurrentIndex>=index){
                mCurrentIndex = mPlayList.size()-1;
            }else if(index==mCurrentIndex){
                mCurrentIndex = index;
            }else if(index<mCurrentIndex){
                mCurrentIndex--;
            }
            // With entries left and a valid index, the track at that index becomes current and
            // observers get lifeInit; otherwise all current state and the saved track are cleared.
            if(mCurrentIndex>=0&&mPlayList.size()>0){
                mCurrentMusic = mPlayList.get(mCurrentIndex);
                // If the saved track has the same id as the new current one, it keeps its saved
                // position. Otherwise the new current track is saved, and resumes, at 0.
                if(!TextUtils.isEmpty(SharedPreferencesUtils.getKey(mContext,"CURRENT_PLAY"))){
                    try {
                        Object object = GsonUtils.jsonToObject(SharedPreferencesUtils.getKey(mContext,"CURRENT_PLAY"),MusicContent.MusicItem.class);
                        if(object instanceof MusicContent.MusicItem){
                            MusicContent.MusicItem item = (MusicContent.MusicItem)object;
                            if(item.getId() == mCurrentMusic.getId()){
                                setCurrentCache(mCurrentMusic,item.getCurrentPosition());
                            }else {
                                setCurrentCache(mCurrentMusic,0);
                                mMusicPlayer.setCachePosition(0);
                            }

                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }else {
                    setCurrentCache(mCurrentMusic,0);
                }
                mMusicPlayer.onInit();
            }else{
                mCurrentMusic = null;
                mCurrentIndex = -1;
                SharedPreferencesUtils.setKey(mContext,"CURRENT_PLAY","");
            }
        }
        // Runs after any removal of a found entry, in both branches.
        if(callBack!=null){
            callBack.musicDelete();
        }
    }

    /**
     * Removes only the first match, unlike removeMusic, which drops every entry with the id.
     */
    public void removeItem(int id,boolean byFileId){
        for (int i = 0; i < mPlayList.size(); i++) {
            if(byFileId){
                if(mPlayList.get(i).getFileId()==id){
                    mPlayList.remove(i);
                    break;
                }
            }else {
                if(mPlayList.get(i).getId()==id){
                    mPlayList.remove(i);
                    break;
                }
            }
        }
    }

    public void clearAllMusic(){
        // Resets the player before dropping state, so no track keeps playing from a list that no
        // longer holds it.
        stop();
        mPlayList.clear();
        mMusicPlayer.hasInit(false);
        mCurrentMusic = null;
        mCurrentIndex = -1;
        SharedPreferencesUtils.setKey(mContext,"CURRENT_PLAY","");
    }

    /**
     * Linear scan that returns the first match, or -1 when there is none.
     */
    public int getIndex(int id, boolean isByFileId){
        int index = -1;
        for (int i = 0; i < mPlayList.size(); i++) {
            if(isByFileId){
                if(mPlayList.get(i).getFileId()==id){
                    index = i;
                    break;
                }
            }else {
                if(mPlayList.get(i).getId()==id){
                    index = i;
                    break;
                }
            }
        }
        return index;
    }

    /**
     * Same search keyed by the item's file id or id; with duplicates, the first position wins.
     */
    public int getIndex(MusicContent.MusicItem item, boolean isByFileId){
        int index = -1;
        for (int i = 0; i < mPlayList.size(); i++) {
            if(isByFileId){
                if(mPlayList.get(i).getFileId()==item.getFileId()){
                    index = i;
                    break;
                }
            }else {
                if(mPlayList.get(i).getId()==item.getId()){
                    index = i;
                    break;
                }
            }
        }
        return index;
    }

    public void getPlayCache(){
        // The values "0", "1" and "2" select repeat, random and single; any other value keeps the
        // current mode.
        if (!TextUtils.isEmpty(SharedPreferencesUtils.getKey(mContext,"PLAY_MODE"))){
            switch (SharedPreferencesUtils.getKey(mContext,"PLAY_MODE")){
                case "0":
                    mMode = Mode.MODE_REPEAT;
                    break;
                case "1":
                    mMode = Mode.MODE_RANDOM;
                    break;
                case "2":
                    mMode = Mode.MODE_SINGLE;
                    break;
            }
        }
        if (!TextUtils.isEmpty(SharedPreferencesUtils.getKey(mContext,"CURRENT_PLAY"))){
            try {
                Object object = GsonUtils.jsonToObject(SharedPreferencesUtils.getKey(mContext,"CURRENT_PLAY"),MusicContent.MusicItem.class);
                if(object instanceof MusicContent.MusicItem){
                    mCurrentMusic = (MusicContent.MusicItem)object;
                    // The saved track is looked up by id in the current list, so the index is -1
                    // if the list does not hold it.
                    mCurrentIndex = getIndex(mCurrentMusic,false);
                    // Arms a resume: the next play skips reset and seeks to the saved seconds once
                    // prepared.
                    setCache(true);
                    mMusicPlayer.setCachePosition(mCurrentMusic.getCurrentPosition());
                    L.e("setCurrentCache",GsonUtils.jsonToString(mCurrentMusic));
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Needs a non-null mCurrentMusic. It keeps the cache flag, so right after setContext()
     * restores a track, this resumes at the saved position.
     */
    public void play() {
        if(!mMusicPlayer.hasInit()){
            mMusicPlayer.hasInit(true);
        }
        mMusicPlayer.play(mCurrentMusic.getFilePath());
    }

    public void play(MusicContent.MusicItem item) {
        if(!mMusicPlayer.hasInit()){
            mMusicPlayer.hasInit(true);
        }
        mCurrentMusic = item;
        // The index is looked up by id, so an item not in the list plays with index -1.
        mCurrentIndex = getIndex(item,false);
        mMusicPlayer.play(mCurrentMusic.getFilePath());
    }

    /**
     * Takes milliseconds, while lifecycle and cache values are in seconds.
     */
    public void seekTo(int time) {
        mMusicPlayer.seekTo(time);
    }

    public void pause() {
        mMusicPlayer.pause();
    }

    public void restart() {
        mMusicPlayer.restart();
    }

    /**
     * Resets the player to idle and marks it uninitialized.
     */
    public void stop() {
        mMusicPlayer.reset();
        mMusicPlayer.hasInit(false);
    }

    public void release(){
        mMusicPlayer.release();
    }

    public void setCache(boolean isCache) {
        mMusicPlayer.setCache(isCache);
    }

    /**
     * Persists the item with this position as JSON under CURRENT_PLAY, replacing the saved track;
     * the item object itself is also changed.
     */
    public void setCurrentCache(MusicContent.MusicItem item,int currentPosition){
        item.setCurrentPosition(currentPosition);
        item.setDuration(item.getDuration());
        SharedPreferencesUtils.setKey(mContext,"CURRENT_PLAY",GsonUtils.jsonToString(item));
        L.e("setCurrentCache",GsonUtils.jsonToString(item));
    }

    public void renameMusic(int fileId,String newTitle){
        int index = getIndex(fileId,true);
        if(index==-1){
            return;
        }
        mPlayList.get(index).setTitle(newTitle);
        // The saved JSON is rewritten only when the current track has this file id.
        if(mCurrentMusic!=null&& mCurrentMusic.getFileId()==fileId){
            mCurrentMusic.setTitle(newTitle);
            try {
                Object object = GsonUtils.jsonToObject(SharedPreferencesUtils.getKey(mContext,"CURRENT_PLAY"),MusicContent.MusicItem.class);
                MusicContent.MusicItem item = (MusicContent.MusicItem) object;
                item.setTitle(newTitle);
                SharedPreferencesUtils.setKey(mContext,"CURRENT_PLAY",GsonUtils.jsonToString(item));
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    public MusicContent.MusicItem getCurrentMusic(){
        return mCurrentMusic;
    }

    public boolean hasInit() {
        return mMusicPlayer.hasInit();
    }

    public enum Mode {
        MODE_REPEAT, MODE_RANDOM, MODE_SINGLE
    }

    public Mode getMode() {
        return mMode;
    }

    /**
     * Not written to PLAY_MODE; returns this for chaining.
     */
    public MusicPlayerList setMode(Mode mode) {
        this.mMode = mode;
        return this;
    }

    public List<MusicContent.MusicItem> getPlayList() {
        return mPlayList;
    }

    /**
     * Derives the index from the clock: the time in milliseconds modulo the range, plus start. For
     * start 0, end 4 and a time ending in 1234, 1234 % 4 gives 2.
     */
    public int getRandomIndex(int start, int end) {
        return (int) (System.currentTimeMillis() % (end - start) + start);
    }

    /**
     * The index and the current track are not recomputed for the new list.
     */
    public void setPlayList(List<MusicContent.MusicItem> musicList) {
        this.mPlayList = musicList;
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        return true;
    }

    public void setLifeCycle(PlayLifeCycle lifeCycle) {
        this.mMusicPlayer.setLifeCycle(lifeCycle);
    }

    public void removeLifeCycle(PlayLifeCycle lifeCycle) {
        this.mMusicPlayer.removeLifeCycle(lifeCycle);
    }

    public boolean isPlaying(){
        return this.mMusicPlayer.isPlaying();
    }

    @Override
    public void onMusicCache(int duration, int currentPosition) {
        if(mCurrentMusic!=null){
            mCurrentMusic.setDuration(duration);
            mCurrentMusic.setCurrentPosition(currentPosition);
            setCurrentCache(mCurrentMusic,currentPosition);
        }
    }

    public void setCallBack(MusicCallBack callBack) {
        this.callBack = callBack;
    }

    /**
     * Notified by remove() after an entry was found and removed.
     */
    public interface MusicCallBack{
        void musicDelete();
    }
}
