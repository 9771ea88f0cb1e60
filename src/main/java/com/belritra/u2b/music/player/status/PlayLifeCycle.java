package com.belritra.u2b.music.player.status;

/**
 * Playback state callbacks. lifePlay passes the duration and the current position.
 */
public interface PlayLifeCycle {
	public void lifeInit();
	public void lifePlay(int duration,int currentPosition);
	public void lifeError();
	public void lifePause();
	public void lifeReset();
}
