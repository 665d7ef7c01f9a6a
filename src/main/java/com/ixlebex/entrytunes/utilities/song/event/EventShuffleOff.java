/*
 * Fieldless class with an empty constructor; only its type tells instances apart.
 */
package com.ixlebex.entrytunes.utilities.song.event;

public class EventShuffleOff {
    public EventShuffleOff() {
    }
}
