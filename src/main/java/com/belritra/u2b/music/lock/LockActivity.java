/*
 * Screen that shows a clock, the current song title and playback controls driven through
 * PlayerServicePlus. onCreate binds the views, wires previous, next, play/pause and the seek bar,
 * hands mHandler to the LockView, restores the title saved under CURRENT_PLAY, registers the
 * activity as the play list's lifecycle callback and starts the clock. mHandler has two jobs: it
 * finishes the activity on LockView's MSG_CLOSE and redraws time and date on each MSG_UPDATE_TIME
 * tick. The init, play, pause and reset callbacks move their view updates onto the UI thread with
 * runOnUiThread; onDestroy stops the clock and unregisters the callback.
 */
package com.belritra.u2b.music.lock;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.belritra.u2b.R;
import com.belritra.u2b.custom.CustomTitleView;
import com.belritra.u2b.custom.LockView;
import com.belritra.u2b.custom.ScrollTextView;
import com.belritra.u2b.music.MusicContent;
import com.belritra.u2b.music.player.PlayerServicePlus;
import com.belritra.u2b.music.player.status.PlayLifeCycle;
import com.belritra.u2b.share.SharedPreferencesUtils;
import com.github.zackratos.ultimatebar.UltimateBar;
import com.kcode.lib.utils.DateTimeUtils;
import com.kcode.lib.utils.StatusBarUtils;
import com.kcode.lib.utils.gson.GsonUtils;

import java.util.Date;

public class LockActivity extends Activity implements PlayLifeCycle {

    /**
     * Message code for the clock tick. It is distinct from LockView.MSG_CLOSE, which LockView
     * sends to close the screen.
     */
    private static final int MSG_UPDATE_TIME=10000;

    /**
     * Set only from the saved CURRENT_PLAY JSON; stays null when nothing is saved or parsing
     * fails.
     */
    private MusicContent.MusicItem musicItem;
    private CustomTitleView mHeadLayout;
    private LockView mLockView;
    private TextView mTimeHourView;
    private TextView mTimeDateView;
    private TextView mTimeView;
    private TextView mDurationView;
    private ScrollTextView mMusicTitle;
    private ImageView mFabView;
    private ImageView mRepaetView;
    private ImageView mPreviosView;
    private ImageView mNextView;
    private SeekBar mSeekBar;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lock);
        mHeadLayout = findViewById(R.id.title_view);
        mLockView = findViewById(R.id.lock_view);
        mTimeHourView = findViewById(R.id.tv_date_time);
        mTimeDateView = findViewById(R.id.tv_date);
        mTimeView = findViewById(R.id.time);
        mDurationView = findViewById(R.id.duration);
        mMusicTitle = findViewById(R.id.scroll_text);
        mFabView = findViewById(R.id.fab);
        mRepaetView = findViewById(R.id.repeat);
        mPreviosView = findViewById(R.id.previous);
        mNextView = findViewById(R.id.next);
        ImageView imageView = findViewById(R.id.playlist);
        mSeekBar = findViewById(R.id.player_sb);
        // INVISIBLE rather than GONE keeps their space in the layout, so the remaining controls
        // stay in place.
        imageView.setVisibility(View.INVISIBLE);
        mRepaetView.setVisibility(View.INVISIBLE);
        mPreviosView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PlayerServicePlus.Instace().getPlayList().playPrevious();
            }
        });
        mNextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PlayerServicePlus.Instace().getPlayList().playNext();
            }
        });
        mFabView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The icon is set at once from the expected outcome; lifePlay and lifePause set it
                // again when they arrive.
                if (PlayerServicePlus.Instace().isPlaying()) {
                    PlayerServicePlus.Instace().pause();
                    setPlayButtonState(false);
                } else {
                    PlayerServicePlus.Instace().restart();
                    setPlayButtonState(true);
                }

            }
        });
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags update the label here, since lifePlay sets the label itself when
                // it moves the bar.
                if (fromUser) {
                    mTimeView.setText(DateUtils.formatElapsedTime(seekBar.getProgress()));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                mSeekBar.setProgress(seekBar.getProgress());
                // Progress is in seconds and seekTo takes milliseconds, so 90 becomes 90000 and
                // shows "01:30". Releasing at the maximum does not seek; it pauses and shows the
                // play icon.
                if (seekBar.getProgress() == seekBar.getMax()) {
                    PlayerServicePlus.Instace().pause();
                    mFabView.setImageResource(R.drawable.ic_play);
                } else {
                    PlayerServicePlus.Instace().seekTo(seekBar.getProgress() * 1000);
                }

                // The label follows the released position even when the release paused instead of
                // seeking.
                mTimeView.setText(DateUtils.formatElapsedTime(seekBar.getProgress()));
            }
        });
        // Makes the bars immersive; the title view is then made transparent and padded by the
        // status bar height so its content sits below the status bar.
        UltimateBar.Companion.with(this)
                .statusDark(false)  //ステータスバーのテキスト色(少なくとも一つの)がダークかどうかを指定します。
                .create()
                .immersionBar();
        mHeadLayout.setTitleBackgroundColor(Color.parseColor("#00000000"));
        mHeadLayout.setBackIcon(0,0,0,0);
        StatusBarUtils.setHeightAndPadding(this, mHeadLayout.getTitleBar());
        // Lets LockView post MSG_CLOSE to this activity's handler, which finishes it.
        mLockView.setHandler(mHandler);
        initPlayer();
        startClock();
    }

    private void initPlayer() {
        // A missing or empty value skips restoring, and the title waits for lifeInit.
        if (!TextUtils.isEmpty(SharedPreferencesUtils.getKey(LockActivity.this, "CURRENT_PLAY"))) {
            try {
                Object parsed = GsonUtils.jsonToObject(SharedPreferencesUtils.getKey(this, "CURRENT_PLAY"), MusicContent.MusicItem.class);
                // The instanceof check also rejects a null result, leaving musicItem unset and the
                // title untouched.
                if (parsed instanceof MusicContent.MusicItem) {
                    musicItem = (MusicContent.MusicItem) parsed;
                    mMusicTitle.setText(musicItem.getTitle());

                }
            } catch (Exception e) {
                // A parse failure only resets both time labels to 00:00; the title keeps its
                // layout default.
                e.printStackTrace();
                mTimeView.setText("00:00");
                mDurationView.setText("00:00");
            }
        }
        // Registered after the restore, so a later lifeInit can replace the saved title with the
        // play list's current music.
        PlayerServicePlus.Instace().getPlayList().setLifeCycle(this);
    }

    @Override
    protected void onResume() {
        super.onResume();


    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Stopped before super.onDestroy so no queued tick updates views during teardown.
        stopClock();
        super.onDestroy();
        // Keeps the play list from calling back into this finished activity.
        PlayerServicePlus.Instace().getPlayList().removeLifeCycle(this);
    }

    /**
     * Created while the activity is constructed on the main thread, so this no-argument Handler
     * uses the main looper and its view updates run on the UI thread.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == LockView.MSG_CLOSE) {
                finish();
            }else if (msg.what == MSG_UPDATE_TIME) {
                long now = System.currentTimeMillis();
                mTimeHourView.setText(DateTimeUtils.getTimeFormat(new Date(now)));
                // The date line joins weekday, month-day and year with tab characters.
                mTimeDateView.setText(DateTimeUtils.getWeekFormat(new Date(now)) + "\t" + DateTimeUtils.getMonthDayFormat(new Date(now)) + "\t" + DateTimeUtils.getYearFormat(new Date(now)));
                // Reschedules itself every 10 seconds, so the displayed minute can lag by up to
                // that much. The first tick comes 1 second after startClock.
                sendEmptyMessageDelayed(MSG_UPDATE_TIME, 10000);
            }
        }
    };

    protected void startClock() {
        mHandler.sendEmptyMessageDelayed(MSG_UPDATE_TIME, 1000);
    }

    private void stopClock() {

        // Passing null removes every pending callback and message, both clock ticks and any queued
        // MSG_CLOSE.
        mHandler.removeCallbacksAndMessages(null);
    }

    private void setPlayButtonState(boolean isPlaying) {
        // Guards calls that arrive before onCreate has bound the button.
        if (mFabView == null) return;
        if (isPlaying)
            mFabView.setImageResource(R.drawable.ic_pause);
        else
            mFabView.setImageResource(R.drawable.ic_play);
    }




    @Override
    public void lifeInit() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // With no current music the title restored from CURRENT_PLAY stays.
                if (PlayerServicePlus.Instace().getPlayList().getCurrentMusic() != null)
                    mMusicTitle.setText(PlayerServicePlus.Instace().getPlayList().getCurrentMusic().getTitle());
            }
        });
    }

    @Override
    public void lifePlay(int duration, int currentPosition) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Both values are taken as seconds, matching formatElapsedTime and the seek
                // listener's progress times 1000; for example 215 and 62 show 03:35 and 01:02 with
                // the seek bar max at 215.
                mDurationView.setText(DateUtils.formatElapsedTime(duration));
                mTimeView.setText(DateUtils.formatElapsedTime(currentPosition));
                mSeekBar.setMax(duration);
                mSeekBar.setProgress(currentPosition);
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
            }
        });
    }

    @Override
    public void lifeReset() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // With max and progress both 0, a drag released afterwards equals getMax, so the
                // seek listener pauses rather than seeking.
                mSeekBar.setMax(0);
                mSeekBar.setProgress(0);
                mTimeView.setText("00:00");
                mDurationView.setText("00:00");
            }
        });

    }

    @Override
    public void lifeError() {

    }
}
