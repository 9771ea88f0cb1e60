/*
 * Declares stepping through a play list to the next or the previous track.
 */
package com.belritra.u2b.music.player.list;

public interface PlayList {
    void playNext();

    void playPrevious();
}
