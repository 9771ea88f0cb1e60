/*
 * Creates the playback engine; each call returns a new MusicPlayer.
 */
package com.belritra.u2b.music.player;

import com.belritra.u2b.music.player.player.AbstractPlayer;

/**
 * @Description:播放配置
 */
public class Player {

    public static AbstractPlayer getDefaultPlayer(){
        return new MusicPlayer();
    }

}
