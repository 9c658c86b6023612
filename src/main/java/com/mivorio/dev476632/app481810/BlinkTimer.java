/*
 * Keeps the Runnable passed to its constructor in a final field, for the blinking it drives.
 */
package com.mivorio.dev476632.app481810;

/**
 * Holds the action that toggles a view on and off so the view blinks, for example the elapsed
 * time while playback is paused.
 */
public class BlinkTimer {
    private final Runnable action;

    public BlinkTimer(Runnable action) {
        this.action = action;
    }
}
