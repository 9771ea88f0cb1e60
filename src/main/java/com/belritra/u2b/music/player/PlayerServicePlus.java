/*
 * Runs music playback as an Android service. On creation it loads the saved music playlist from
 * the database into the shared MusicPlayerList player and gives that player this service as both
 * its context and its PlayLifeCycle callback. It also builds the notification and registers a
 * receiver for the notification buttons. Most public methods forward to
 * MusicPlayerList.getPlayer(). The lifecycle callbacks coming back from the player redraw the
 * notification, post an event and report the current file id to the change listener. Each start
 * binds DaemonService, which binds back to this service, and whichever side loses its connection
 * starts and rebinds the other.
 */
package com.belritra.u2b.music.player;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.belritra.u2b.DataBaseManager;
import com.belritra.u2b.LibraryLayoutView;
import com.belritra.u2b.ProcessService;
import com.belritra.u2b.R;
import com.belritra.u2b.music.MusicContent;
import com.belritra.u2b.music.MusicNotification;
import com.belritra.u2b.music.PlayerService;
import com.belritra.u2b.music.player.status.PlayLifeCycle;
import com.belritra.u2b.service.core.DaemonService;
import com.kcode.lib.event.EventBase;
import com.kcode.lib.event.EventBusManager;
import com.umeng.analytics.MobclickAgent;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class PlayerServicePlus extends Service implements PlayLifeCycle {
    private final LocalBinder mBinder = new LocalBinder();
    /**
     * Holds the instance from the last onCreate; it is null before that and is cleared in
     * onDestroy only when a player exists.
     */
    private static PlayerServicePlus sPlayerService;
    /**
     * Used both for the bind in onStart and for the rebind inside its own onServiceDisconnected,
     * so later disconnects still reach it.
     */
    private PlayerServiceConnection connection;
    /** Set once onStart has bound DaemonService, so onDestroy unbinds it. */
    private boolean daemonBound = false;

    private MusicNotification mMusicNotify = null;
    private MusicBroadcast mMusicBroadcast = null;
    private PlayerService.PlayMusicChangeListener mMusicChangeListener = null;
    /**
     * True from the first lifePlay of a run until the next lifeInit, lifePause or lifeReset, so
     * lifePlay posts its event and redraws the notification once per run.
     */
    private boolean notify = false;
    private boolean initNotify = false;

    /**
     * Reuses the notification helper once it is fetched, but builds the notification again on
     * every call.
     */
    private void initNotify() {
        if (mMusicNotify == null) {
            mMusicNotify = MusicNotification.getMusicNotification(this);
        }
        mMusicNotify.createMusicNotify();
    }


    /**
     * The four actions only decide which intents get delivered; the command itself is read from
     * the "type" extra in MusicBroadcast.
     */
    private void registorBroadCast() {
        mMusicBroadcast = new MusicBroadcast(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.belritra.u2b.musicnotificaion.To.PLAY");
        filter.addAction("com.belritra.u2b.musicnotificaion.To.NEXT");
        filter.addAction("com.belritra.u2b.musicnotificaion.To.PRE");
        filter.addAction("com.belritra.u2b.musicnotificaion.To.STOP");
        // The receiver is unregistered in onDestroy through unregistorBroadCast.
        registerReceiver(mMusicBroadcast, filter);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The connection must exist before onStart binds DaemonService with it.
        connection = new PlayerServiceConnection();
        sPlayerService = this;
        MusicPlayerList.init();
        initNotify();
        // 初始化播放列表
        List<MusicContent.MusicItem> mList = new ArrayList<>();
        // Each stored music playlist row becomes a MusicItem with a fixed cover drawable, an empty
        // string and the constant 600, with its path taken from getAbsolutePath().
        for (DataBaseManager.PlaylistItem item : DataBaseManager.Instance(null).getAllPlaylist(DataBaseManager.PLAY_LIST_TYPE_MUSIC)) {
            mList.add(new MusicContent.MusicItem(item.mPlaylistId, item.mFileId, R.drawable.album_cover_death_cab, item.mShowname, "", 600, item.getAbsolutePath()));
        }
        MusicPlayerList.getPlayer().setPlayList(mList);
        MusicPlayerList.getPlayer().setContext(this);

        // From here on, the player's state changes come back through lifeInit, lifePlay, lifePause
        // and lifeReset below.
        MusicPlayerList.getPlayer().setLifeCycle(this);

        registorBroadCast();
        LibraryLayoutView.Instance().bindPlayService2(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The player is released only when it exists. The notification, the receiver and a
        // binding to DaemonService are torn down either way.
        if (MusicPlayerList.getPlayer() != null) {
            MusicPlayerList.getPlayer().release();
            sPlayerService = null;
        }

        cancelNotification();
        unregistorBroadCast();
        if (daemonBound) {
            unbindService(connection);
        }
    }

    private void unregistorBroadCast() {
        if (mMusicBroadcast != null) {
            unregisterReceiver(mMusicBroadcast);
        }
    }

    /**
     * Returns null until onCreate has run.
     */
    public static PlayerServicePlus Instace() {
        return sPlayerService;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every bind receives the same LocalBinder, whose getService() hands back this service.
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    /**
     * Only one listener is kept: each call replaces the previous one, and null removes it.
     */
    public void setListener(PlayerService.PlayMusicChangeListener listener) {
        this.mMusicChangeListener = listener;
    }

    public void cancelNotification() {
        if (mMusicNotify != null) {
            mMusicNotify.onCancelMusicNotifi(this);
        }
    }

    /**
     * A null item falls back to the player's no-argument play().
     */
    public void playMusic(MusicContent.MusicItem musicItem) {
        if (musicItem != null) {
            MusicPlayerList.getPlayer().play(musicItem);
        }else {
            MusicPlayerList.getPlayer().play();
        }
    }

    /**
     * After the seek, the notification is redrawn with the current title and play state; the
     * current track and mMusicNotify are read directly here, so a track must be current.
     */
    public void seekTo(int progress) {
        MusicPlayerList.getPlayer().seekTo(progress);
        mMusicNotify.onUpdataMusicNotifi(MusicPlayerList.getPlayer().getCurrentMusic().getTitle(), isPlaying(), this);
    }

    public void restart() {
        MusicPlayerList.getPlayer().restart();
    }

    public void pause() {
        MusicPlayerList.getPlayer().pause();
    }

    public void addMusic(MusicContent.MusicItem item, boolean playImm) {
        MusicPlayerList.getPlayer().addMusic(item, playImm);
    }

    /**
     * Empties both the in-memory list and the stored playlist, so the next onCreate loads nothing.
     * The listener then gets -1, the same value lifeReset sends when no track is current.
     */
    public void clearPlaylist() {
        MusicPlayerList.getPlayer().clearAllMusic();
        DataBaseManager.Instance(this).clearPlaylist();
        if (mMusicChangeListener != null) {
            mMusicChangeListener.onCurrentPlayMusicChanged(-1);
        }
    }

    public boolean isPlaying() {
        return MusicPlayerList.getPlayer().isPlaying();
    }

    /**
     * The rename goes to the player's list by file id, and the notification is redrawn only when
     * that file is the current one. For example, renaming file 7 while file 7 is current shows
     * newName at once, while renaming file 9 changes nothing visible.
     */
    public void renameCurrentMusic(int fileId, String newName) {
        MusicPlayerList.getPlayer().renameMusic(fileId, newName);
        if (MusicPlayerList.getPlayer().getCurrentMusic() != null && MusicPlayerList.getPlayer().getCurrentMusic().getFileId() == fileId) {
            if (mMusicNotify != null) {
                mMusicNotify.onUpdataMusicNotifi(newName, isPlaying(), this);
            }
        }
    }

    /**
     * 改变播放模式  三种模式切换，如果后面新增模式，则记得修改
     */
    public void changeMode() {
        // Cycles SINGLE to REPEAT, REPEAT to RANDOM and RANDOM back to SINGLE; any other mode is
        // left unchanged.
        MusicPlayerList.Mode mode = MusicPlayerList.getPlayer().getMode();
        switch (mode) {
            case MODE_SINGLE:
                MusicPlayerList.getPlayer().setMode(MusicPlayerList.Mode.MODE_REPEAT);
                break;
            case MODE_REPEAT:
                MusicPlayerList.getPlayer().setMode(MusicPlayerList.Mode.MODE_RANDOM);
                break;
            case MODE_RANDOM:
                MusicPlayerList.getPlayer().setMode(MusicPlayerList.Mode.MODE_SINGLE);
                break;
            default:
                break;
        }
    }

    /**
     * Returns the shared player itself; the receiver uses it for next, previous and stop.
     */
    public MusicPlayerList getPlayList() {
        return MusicPlayerList.getPlayer();
    }

    /**
     * Keeps DaemonService running. When the bound connection drops, it starts the daemon again and
     * rebinds with this same connection object.
     */
    class PlayerServiceConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service){

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

            // Starting before binding makes the daemon a started service, and its onStart then
            // binds back to this service.
            PlayerServicePlus.this.startService(new Intent(PlayerServicePlus.this, DaemonService.class));
            PlayerServicePlus.this.bindService(new Intent(PlayerServicePlus.this, DaemonService.class), PlayerServicePlus.this.connection, BIND_IMPORTANT);

        }
    }


    /**
     * The receiver is static and holds only a weak reference, so it does not keep the service
     * reachable. Every command is dropped once the service is gone.
     */
    private static class MusicBroadcast extends BroadcastReceiver {

        private WeakReference<PlayerServicePlus> weakReference;

        public MusicBroadcast(PlayerServicePlus service) {
            weakReference = new WeakReference<>(service);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Intents without the "type" extra yield -1, and zero or negative values are ignored.
            int musicAction = intent.getIntExtra("type", -1);
            if (musicAction > 0) {
                musicNotificationService(musicAction);
            }

        }

        /**
         * 通知栏接收到通知后，跳转操作
         *
         * @param type
         */
        private void musicNotificationService(int type) {
            if (weakReference.get() == null) {
                return;
            }
            // Stop also dismisses the notification. Other values do nothing.
            switch (type) {
                case MusicNotification.MUSIC_NOTIFICATION_VALUE_PRE: {
                    weakReference.get().getPlayList().playPrevious();
                    break;
                }
                case MusicNotification.MUSIC_NOTIFICATION_VALUE_PLAY: {
                    // PLAY toggles the player: it pauses when playing and calls restart()
                    // otherwise.
                    if (weakReference.get().isPlaying()) {
                        weakReference.get().pause();
                    } else {
                        weakReference.get().restart();
                    }
                    break;
                }
                case MusicNotification.MUSIC_NOTIFICATION_VALUE_NEXT: {
                    weakReference.get().getPlayList().playNext();
                    break;
                }
                case MusicNotification.MUSIC_NOTIFICATION_VALUE_STOP: {
                    weakReference.get().getPlayList().stop();
                    weakReference.get().cancelNotification();
                    break;
                }

            }

        }

    }

    /**
     * Clears notify so the next lifePlay acts again. Then, if a track is current, it redraws the
     * notification, reports the track's file id and logs the "play_music_key" analytics event.
     */
    @Override
    public void lifeInit() {
        notify = false;
        if (MusicPlayerList.getPlayer().getCurrentMusic() != null) {
            mMusicNotify.onUpdataMusicNotifi(MusicPlayerList.getPlayer().getCurrentMusic().getTitle(), isPlaying(), PlayerServicePlus.this);
            if (mMusicChangeListener != null) {
                mMusicChangeListener.onCurrentPlayMusicChanged(MusicPlayerList.getPlayer().getCurrentMusic().getFileId());
            }
            MobclickAgent.onEvent(getApplicationContext(), "play_music_key");
        }
    }

    /**
     * Only the first call after notify is cleared does anything: it posts event code 10003 and
     * redraws the notification. For example, calls at positions 0, 1 and 2 post a single event.
     */
    @Override
    public void lifePlay(int duration, int currentPosition) {
        if (!notify) {
            notify = true;
            EventBusManager.sendEvent(new EventBase<>(10003));
            if (MusicPlayerList.getPlayer().getCurrentMusic() != null && mMusicNotify != null) {
                mMusicNotify.onUpdataMusicNotifi(MusicPlayerList.getPlayer().getCurrentMusic().getTitle(), isPlaying(), PlayerServicePlus.this);
            }
        }
    }

    @Override
    public void lifeError() {

    }

    /**
     * Unlike lifePlay, this always posts the event and redraws, and clearing notify lets the first
     * lifePlay after resuming do the same.
     */
    @Override
    public void lifePause() {
        notify = false;
        EventBusManager.sendEvent(new EventBase<>(10003));
        if (MusicPlayerList.getPlayer().getCurrentMusic() != null && mMusicNotify != null) {
            mMusicNotify.onUpdataMusicNotifi(MusicPlayerList.getPlayer().getCurrentMusic().getTitle(), isPlaying(), PlayerServicePlus.this);
        }
    }

    /**
     * Reports the current track's file id, or -1 when no track is current.
     */
    @Override
    public void lifeReset() {
        notify = false;
        if (mMusicChangeListener != null) {
            mMusicChangeListener.onCurrentPlayMusicChanged(MusicPlayerList.getPlayer().getCurrentMusic() != null ? MusicPlayerList.getPlayer().getCurrentMusic().getFileId() : -1);
        }
    }

    /**
     * getServiceName returns this binder's simple class name, "LocalBinder", not the service's
     * name.
     */
    public class LocalBinder extends ProcessService.Stub {

        @Override
        public String getServiceName() throws RemoteException {
            return  this.getClass().getSimpleName();
        }

        public PlayerServicePlus getService() {
            return PlayerServicePlus.this;
        }
    }

    /**
     * Runs on each startService call, so every start binds DaemonService again with the same
     * connection. daemonBound lets onDestroy unbind it.
     */
    @Override
    @Deprecated
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        bindService(new Intent(this, DaemonService.class) ,connection, BIND_IMPORTANT);
        daemonBound = true;
    }

}
