/*
 * Fieldless class with an empty constructor; instances carry nothing beyond their type.
 */
package com.ixlebex.entrytunes.utilities.song.event;

public class EventRepeatOn {
    public EventRepeatOn() {
    }
}
