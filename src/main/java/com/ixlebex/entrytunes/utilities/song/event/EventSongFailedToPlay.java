/*
 * Fieldless class with an empty constructor; instances carry no data beyond their type.
 */
package com.ixlebex.entrytunes.utilities.song.event;

public class EventSongFailedToPlay {
    public EventSongFailedToPlay() {
    }
}
