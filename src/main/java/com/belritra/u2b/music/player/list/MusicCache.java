package com.belritra.u2b.music.player.list;

/**
 * Reports the duration together with the current position, both in seconds.
 */
public interface MusicCache {
	
	public void onMusicCache(int duration,int position);
}
