/*
 * Base for a player that plays a file by local path. Subclasses supply the playback controls, and
 * the base only keeps an init flag with a public getter and setter.
 */
package com.belritra.u2b.music.player.player;

public abstract class AbstractPlayer {

    protected boolean hasInit;

    public boolean hasInit() {
        return hasInit;
    }

    public void hasInit(boolean hasInit) {
        this.hasInit = hasInit;
    }

    protected abstract void play(String localPath) throws Exception;

    protected abstract void pause();

    protected abstract void release();

    protected abstract void reset();

    protected abstract void seekTo(int pos);

    protected abstract void restart();


}
