/*
 * Wraps one Android MediaPlayer and reports its state to registered PlayLifeCycle observers.
 * play() loads a path and prepares it asynchronously. When preparation ends, the track starts,
 * seeking to a saved position if one is set. The MusicCache then gets the duration and position in
 * seconds, and observers get lifeInit. A Handler loop started by play() re-runs run() every 500
 * ms, sending lifePlay while the track plays, until release() removes it. The play flag mirrors
 * what was last started or stopped, and isPlaying() reports it.
 */
package com.belritra.u2b.music.player;

import android.media.MediaPlayer;
import android.os.Handler;

import com.belritra.u2b.music.player.list.MusicCache;
import com.belritra.u2b.music.player.player.AbstractPlayer;
import com.belritra.u2b.music.player.status.PlayLifeCycle;

import java.util.HashMap;
import java.util.Map;

public class MusicPlayer extends AbstractPlayer implements Runnable{

    private MediaPlayer.OnCompletionListener completionListener;
    private MediaPlayer.OnErrorListener errorListener;
    /**
     * Created with the object, so it posts to the looper of the constructing thread; that thread
     * needs a Looper.
     */
    private Handler handler = new Handler();
    private MediaPlayer mediaPlayer;
    /**
     * Observers are keyed by class name; HashMap gives no fixed notification order.
     */
    private Map<String,PlayLifeCycle> lifeCycle = new HashMap<>();
    private boolean play = false;
    private MusicCache musicCache;
    /**
     * When true, the next play() skips reset() and, once prepared, seeks to cachePosition; the
     * flag is cleared after that one use.
     */
    private boolean cache;
    /**
     * Saved position in seconds; onPrepared multiplies by 1000, so 75 seeks to 75000 ms.
     */
    private int cachePosition;
    public synchronized void init() {
        if (mediaPlayer==null)
            mediaPlayer = new MediaPlayer();
    }

    public void setCompleteListener(MediaPlayer.OnCompletionListener completionListener) {
        this.completionListener = completionListener;
    }

    public void setErroListenner(MediaPlayer.OnErrorListener errorListener) {
        this.errorListener = errorListener;
    }

    public void setLifeCycle(PlayLifeCycle lifeCycle) {
        // A later observer of the same class replaces the earlier one.
        this.lifeCycle.put(lifeCycle.getClass().getName(),lifeCycle);
    }

    public void setMusicCache(MusicCache musicCache) {
        this.musicCache = musicCache;
    }

    public void setCache(boolean cache) {
        this.cache = cache;
    }

    public void setCachePosition(int cachePosition) {
        this.cachePosition = cachePosition;
    }

    public void removeLifeCycle(PlayLifeCycle lifeCycle) {
        // entries are keyed by class name, see setLifeCycle
        if (lifeCycle != null) {
            this.lifeCycle.remove(lifeCycle.getClass().getName());
        }
    }

    public int getDuration() {
        // Milliseconds are truncated to whole seconds, so 61999 ms gives 61. Needs a non-null
        // mediaPlayer, so not after release().
        return mediaPlayer.getDuration() / 1000;
    }

    public int getCurrentPosition() {
        return mediaPlayer.getCurrentPosition() / 1000;
    }

    @Override
    protected void play(String path) {
        try {
            // A normal play resets the player so setDataSource is accepted and observers get
            // lifeReset; a cached resume skips this.
            if(!cache) {
                reset();
            }
            if (mediaPlayer==null)
                mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(path);
            // Cancels the pending poll, so the post at the end leaves one run() loop rather than
            // two.
            handler.removeCallbacksAndMessages(null);
            mediaPlayer.prepareAsync();
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer player) {
                    play = true;
                    if(cache){
                        cache = false;
                        mediaPlayer.start();
                        // The position is kept in seconds; MediaPlayer.seekTo takes milliseconds.
                        seekTo(cachePosition * 1000);
                    }else {
                        mediaPlayer.start();
                    }
                    if(musicCache!=null){
                        musicCache.onMusicCache(MusicPlayer.this.mediaPlayer.getDuration()/1000,MusicPlayer.this.mediaPlayer.getCurrentPosition()/1000);
                    }
                    onInit();
                }
            });
            mediaPlayer.setOnErrorListener(errorListener);
            mediaPlayer.setOnCompletionListener(completionListener);
            handler.post(this);
        }catch (Exception e){
            // Failures in setDataSource or prepareAsync reach observers as lifeError followed by
            // lifeInit.
            e.printStackTrace();
            onError();
            onInit();
        }
    }

    public void onInit() {
        if(lifeCycle!=null){
            for(Map.Entry<String,PlayLifeCycle> entry:lifeCycle.entrySet()){
                entry.getValue().lifeInit();
            }
        }
    }

    public void onPlaying() {
        if(lifeCycle!=null){
            for(Map.Entry<String,PlayLifeCycle> entry:lifeCycle.entrySet()){
                entry.getValue().lifePlay(getDuration(),getCurrentPosition());
            }
        }
    }

    public void onPause() {
        if(lifeCycle!=null){
            for(Map.Entry<String,PlayLifeCycle> entry:lifeCycle.entrySet()){
                entry.getValue().lifePause();
            }
        }
    }

    public void onReset() {
        if(lifeCycle!=null){
            for(Map.Entry<String,PlayLifeCycle> entry: lifeCycle.entrySet()){
                entry.getValue().lifeReset();
            }
        }
    }

    public void onError() {
        if(lifeCycle!=null){
            for(Map.Entry<String,PlayLifeCycle> entry:lifeCycle.entrySet()){
                entry.getValue().lifeError();
            }
        }
    }

    @Override
    protected void seekTo(int time) {
        if(mediaPlayer!=null)
            mediaPlayer.seekTo(time);
    }

    @Override
    protected void pause() {
        // Only a playing track saves its position to MusicCache and clears the flag; observers get
        // lifePause either way.
        if(mediaPlayer.isPlaying()){
            if(musicCache!=null){
                musicCache.onMusicCache(this.mediaPlayer.getDuration()/1000,this.mediaPlayer.getCurrentPosition()/1000);
            }
            mediaPlayer.pause();
            play = false;
        }
        onPause();
    }

    @Override
    protected void restart() {
        // Resumes without any lifecycle notification; the next run() tick reports lifePlay.
        if(!mediaPlayer.isPlaying()){
            mediaPlayer.start();
            play = true;
        }
    }

    @Override
    protected void reset() {
        if(mediaPlayer!=null) {
            // Returns the player to idle; observers get lifeReset even when no player exists.
            mediaPlayer.reset();
            play = false;
        }
        onReset();
    }

    @Override
    protected void release() {
        try {
            if (mediaPlayer != null) {
                // stop is only valid once playing; while preparing or after a reset it throws,
                // and release alone frees the player in any state.
                if (play)
                    mediaPlayer.stop();
                play = false;
                mediaPlayer.release();
                // Nulling the field lets play() or init() build a new player, and hasInit(false)
                // marks it uninitialized.
                mediaPlayer = null;
                hasInit(false);
                handler.removeCallbacksAndMessages(null);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void run() {
        if(mediaPlayer.isPlaying()) {
            play = true;
            onPlaying();
        }
        // Always re-posts itself; only removeCallbacksAndMessages in play() or release() stops the
        // loop.
        handler.postDelayed(this, 500);
    }

    public boolean isPlaying(){
        return play;
    }
}
