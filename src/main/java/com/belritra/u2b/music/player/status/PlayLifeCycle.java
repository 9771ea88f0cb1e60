package com.belritra.u2b.music.player.status;

/**
 * Playback state callbacks. lifePlay passes current and total duration.
 */
public interface PlayLifeCycle {
	public void lifeInit();
	public void lifePlay(int duration,int totalDuration);
	public void lifeError();
	public void lifePause();
	public void lifeReset();
}
