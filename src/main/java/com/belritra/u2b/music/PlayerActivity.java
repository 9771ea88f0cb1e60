/*
 * Shows a player screen that mirrors a shared playback service and sends the user's actions to it.
 * onCreate binds the views and wires the buttons and seek bar to the play list of the
 * PlayerServicePlus singleton. initPlay then restores the last saved track from SharedPreferences
 * and registers the activity as the play list's lifecycle listener, and onDestroy removes it
 * again. The play list reports progress through the life* callbacks, each of which posts its UI
 * work with runOnUiThread so it can be invoked from a non-UI thread.
 */
package com.belritra.u2b.music;

import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.belritra.u2b.R;
import com.belritra.u2b.custom.CustomTitleView;
import com.belritra.u2b.custom.PlatterView;
import com.belritra.u2b.custom.ScrollTextView;
import com.belritra.u2b.dialog.BottomMusicDialog;
import com.belritra.u2b.music.player.MusicPlayerList;
import com.belritra.u2b.music.player.PlayerServicePlus;
import com.belritra.u2b.music.player.status.PlayLifeCycle;
import com.belritra.u2b.share.SharedPreferencesUtils;
import com.andremion.music.MusicCoverView;
import com.github.zackratos.ultimatebar.UltimateBar;
import com.kcode.lib.utils.StatusBarUtils;
import com.kcode.lib.utils.ToastUtils;
import com.kcode.lib.utils.gson.GsonUtils;

public class PlayerActivity extends AppCompatActivity implements PlayerService.PlayModeChangeListener
,PlayLifeCycle {


    private CustomTitleView mHeadLayout;
    private TextView mTimeView,mDurationView;
    private ImageView mFabView, mRepaetView, mPreviosView, mNextView;
    private SeekBar mSeekBar;
    private PlatterView mPlatterView;
    /**
     * Holds the code of the last MusicPlayerList mode ("0" repeat, "1" random, "2" single),
     * written to the PLAY_MODE preference; it stays "" until onPlayModeChanged(Mode) runs.
     */
    private String mode = "";
    /**
     * Track restored from the CURRENT_PLAY preference; only initPlay assigns it.
     */
    private MusicContent.MusicItem musicItem;
    private ScrollTextView mMusicTitle;
    private MusicCoverView mCoverView;
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);
        mHeadLayout = findViewById(R.id.title_view);
        mTimeView = findViewById(R.id.time);
        mDurationView =  findViewById(R.id.duration);
        mMusicTitle = findViewById(R.id.scroll_text);
        mCoverView = findViewById(R.id.cover);
        mFabView = findViewById(R.id.fab);
        mRepaetView = findViewById(R.id.repeat);
        mPreviosView = findViewById(R.id.previous);
        mNextView = findViewById(R.id.next);
        mSeekBar = findViewById(R.id.player_sb);
        mPlatterView = findViewById(R.id.iv_plat);
        findViewById(R.id.playlist).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view) {
                // Any exception from showing the play list dialog is printed and swallowed, so the
                // click does nothing visible.
                BottomMusicDialog bottomDialog = new BottomMusicDialog(PlayerActivity.this);
                try {
                    bottomDialog.showDialog();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
        mRepaetView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // With an empty play list the mode does not change.
                if (PlayerServicePlus.Instace().getPlayList().getPlayList().size() == 0)
                    return;

                PlayerServicePlus.Instace().changeMode();
                // Reads the mode back after changing it, and the Mode overload both updates the
                // icon and saves it to PLAY_MODE.
                onPlayModeChanged(PlayerServicePlus.Instace().getPlayList().getMode());
            }
        });
        mPreviosView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if (PlayerServicePlus.Instace().getPlayList().getPlayList().size() == 0)
                    return;
                PlayerServicePlus.Instace().getPlayList().playPrevious();
            }
        });
        mNextView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view) {
                if (PlayerServicePlus.Instace().getPlayList().getPlayList().size() <= 0) return;
                PlayerServicePlus.Instace().getPlayList().playNext();
            }
        });

        mFabView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                SharedPreferencesUtils.getKey(PlayerActivity.this, "CURRENT_PLAY");
                // Returns when no service instance exists.
                if(PlayerServicePlus.Instace() == null)
                    return;
                if(PlayerServicePlus.Instace().getPlayList().getPlayList().size()==0){
                    return;
                }
                if(!PlayerServicePlus.Instace().getPlayList().hasInit()){
                    // Nothing has been played yet: start the last remembered track
                    try {
                        // An exception from starting the remembered track is printed, and the
                        // click still returns without toggling play or pause.
                        if(MusicPlayerList.getPlayer().getCurrentMusic() != null){
                            PlayerServicePlus.Instace().playMusic(MusicPlayerList.getPlayer().getCurrentMusic());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return;
                }
                // Toggles between pause and restart and updates the button and platter straight
                // away rather than waiting for lifePlay or lifePause.
                if(PlayerServicePlus.Instace().isPlaying())
                {
                    PlayerServicePlus.Instace().pause();
                    setPlayButtonState(false);
                    mPlatterView.pauseAnimation();
                }else{
                    PlayerServicePlus.Instace().restart();
                    setPlayButtonState(true);
                    mPlatterView.startAnimation();
                }
            }
        });

        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                // Progress is in seconds, since it is formatted with formatElapsedTime. Only drags
                // by the user rewrite the time label here, because lifePlay sets the label itself
                // when it moves the bar.
                if (PlayerServicePlus.Instace().getPlayList().getPlayList().size() <= 0) return;
                if(fromUser)
                    mTimeView.setText(DateUtils.formatElapsedTime(seekBar.getProgress()));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (PlayerServicePlus.Instace().getPlayList().getPlayList().size() <= 0) return;
                mSeekBar.setProgress(seekBar.getProgress());
                // Releasing the thumb at the very end does not seek. It pauses and shows the play
                // icon.
                if (seekBar.getProgress() == seekBar.getMax()) {
                    PlayerServicePlus.Instace().pause();
                    mFabView.setImageResource(R.drawable.ic_play);
                } else {
                    // Converts seconds to milliseconds; for example, releasing at progress 95
                    // shows "01:35" and seeks to 95000.
                    PlayerServicePlus.Instace().getPlayList().seekTo(seekBar.getProgress() * 1000);
                }
                mTimeView.setText(DateUtils.formatElapsedTime(seekBar.getProgress()));
            }

        });
        // Makes the status bar immersive with non-dark icons, clears the title background to
        // transparent and pads the title bar by the status bar height.
        UltimateBar.Companion.with(this)
                .statusDark(false)
                .create().immersionBar();
        mHeadLayout.setTitleBackgroundColor(Color.parseColor("#00000000"));
        StatusBarUtils.setHeightAndPadding(this, mHeadLayout.getTitleBar());
        // Prepares the platter animation before any startAnimation or pauseAnimation call can
        // reach it.
        mPlatterView.initAnimation();
        try {
            // Any exception from initPlay is printed, and the screen keeps its layout defaults.
            initPlay();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Restores the saved track and then hooks into the play list. Position and duration from the
     * saved JSON, in seconds, fill both labels and the seek bar. An empty key disables the seek
     * bar until lifeInit enables it again. A parse failure resets the labels to "00:00" but leaves
     * the seek bar enabled. Registration comes last, so callbacks start only after the restored
     * values are shown.
     */
    private void initPlay() {
        String currentPlay = SharedPreferencesUtils.getKey(this, "CURRENT_PLAY");
        if (!TextUtils.isEmpty(currentPlay)) {
            try {
                Object object = GsonUtils.jsonToObject(SharedPreferencesUtils.getKey(this, "CURRENT_PLAY"), MusicContent.MusicItem.class);
                // jsonToObject returns Object, so the instanceof check skips a null or
                // non-MusicItem result and leaves the views untouched.
                if (object instanceof MusicContent.MusicItem) {
                    musicItem = (MusicContent.MusicItem) object;
                    mTimeView.setText(DateUtils.formatElapsedTime(musicItem.getCurrentPosition()));
                    mDurationView.setText(DateUtils.formatElapsedTime(musicItem.getDuration()));
                    mSeekBar.setMax(musicItem.getDuration());
                    mSeekBar.setProgress(musicItem.getCurrentPosition());
                    mMusicTitle.setText(musicItem.getTitle());
                }
            } catch (Exception e) {
                e.printStackTrace();
                mTimeView.setText("00:00");
                mDurationView.setText("00:00");
            }
        }else{
            mSeekBar.setEnabled(false);
        }
        // Sets the mode icon and saves PLAY_MODE even when no track was restored.
        onPlayModeChanged(PlayerServicePlus.Instace().getPlayList().getMode());
        PlayerServicePlus.Instace().getPlayList().setLifeCycle(this);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Unregisters so the play list stops calling back into this destroyed activity.
        if(PlayerServicePlus.Instace() != null)
            PlayerServicePlus.Instace().getPlayList().removeLifeCycle(this);
    }

    /**
     * This overload takes PlayerService's modes. Any other value leaves the icon unchanged.
     */
    @Override
    public void onPlayModeChanged(int play_mode)
    {
        switch (play_mode)
        {
            case PlayerService.SINGLE_CYCLE:
                mRepaetView.setImageResource(R.drawable.ic_mode_single);
                break;
            case PlayerService.ALL_CYCLE:
                mRepaetView.setImageResource(R.drawable.ic_mode_repeat);
                break;
            case PlayerService.RANDOM_PLAY:
                mRepaetView.setImageResource(R.drawable.ic_mode_shuffle);
                break;
        }
    }

    public void onPlayModeChanged(MusicPlayerList.Mode play_mode) {
        // A null mode throws NullPointerException at the switch. A constant not listed here keeps
        // the previous mode string, and that string is saved again below.
        switch (play_mode) {
            case MODE_REPEAT:
                mode = "0";
                mRepaetView.setImageResource(R.drawable.ic_mode_repeat);
                break;
            case MODE_RANDOM:
                mode = "1";
                mRepaetView.setImageResource(R.drawable.ic_mode_shuffle);
                break;
            case MODE_SINGLE:
                mode = "2";
                mRepaetView.setImageResource(R.drawable.ic_mode_single);
                break;

        }
        SharedPreferencesUtils.setKey(this, "PLAY_MODE", mode);
    }

    private void setPlayButtonState(boolean playing){
        // The guard covers callbacks that run before onCreate has bound the button.
        if(mFabView == null) return;
        if(playing){
            mFabView.setImageResource(R.drawable.ic_pause);
        }else{
            mFabView.setImageResource(R.drawable.ic_play);
        }
    }

    @Override
    public void lifeInit() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Updates the title only when the play list has a current track. Enabling the seek
                // bar undoes the disabling done in initPlay when nothing was saved.
                if(PlayerServicePlus.Instace().getPlayList().getCurrentMusic()!=null)
                mMusicTitle.setText(PlayerServicePlus.Instace().getPlayList().getCurrentMusic().getTitle());
                if(!mSeekBar.isEnabled()){
                    mSeekBar.setEnabled(true);
                }
            }
        });
    }

    @Override
    public void lifePlay(int duration, int currentPosition) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Duration and position are in seconds. The max is reset on every call, so the bar
                // follows a change of track.
                mDurationView.setText(DateUtils.formatElapsedTime(duration));
                mTimeView.setText(DateUtils.formatElapsedTime(currentPosition));
                mSeekBar.setMax(duration);
                mSeekBar.setProgress(currentPosition);
                // The play flag makes the platter start only on the first lifePlay after a stop,
                // not on every progress update.
                if(!play){
                    play = true;
                    mPlatterView.startAnimation();
                }
                setPlayButtonState(true);
            }
        });
    }

    @Override
    public void lifePause() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setPlayButtonState(false);
                // Goes through pauseRotate so the platter is paused only if lifePlay had started
                // it.
                pauseRotate();
            }
        });
    }

    @Override
    public void lifeReset() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Resets only the position. The duration label and the seek bar max keep the
                // previous track's values.
                mSeekBar.setProgress(0);
                mTimeView.setText("00:00");
                setPlayButtonState(false);
                pauseRotate();
            }
        });
    }

    @Override
    public void lifeError() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Only shows a toast; buttons, seek bar and platter keep their current state.
                ToastUtils.show(PlayerActivity.this,"load datasource failed,try again");
            }
        });

    }
    /**
     * True while the platter animation started by lifePlay is running, and false at first.
     */
    private boolean play;
    private void pauseRotate(){
        // Clearing the flag lets the next lifePlay start the animation again. Repeated pause or
        // reset callbacks do not pause it twice.
        if(play){
            play = false;
            mPlatterView.pauseAnimation();
        }
    }
}
