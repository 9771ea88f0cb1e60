package com.belritra.u2b.music.player.list;

/**
 * Reports a cache size together with the position it belongs to.
 */
public interface MusicCache {
	
	public void onMusicCache(int msize,int position);
}
