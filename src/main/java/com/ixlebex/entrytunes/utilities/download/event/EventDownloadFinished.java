/*
 * Signal posted on the bus whenever a DownloadTask finishes or is cancelled.
 */
package com.ixlebex.entrytunes.utilities.download.event;

public class EventDownloadFinished {
    public EventDownloadFinished() {
    }
}
