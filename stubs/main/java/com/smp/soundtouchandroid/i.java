// Stand-in for the native tempo/pitch library's playback listener: told about track end,
// progress and errors of a player (j).
package com.smp.soundtouchandroid;

public interface i {

    /** The track (or the loop) has reached its end; id is the player's id. */
    void a(int id);

    /** Playback progress of player id. */
    void a(int id, double progress, long timeMillis);

    /** An error occurred. */
    void a(String error);
}
