package com.ixlebex.entrytunes.utilities;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

/**
 * The one event bus everything registers on and posts to. ThreadEnforcer.ANY lets events be
 * posted from any thread; every subscriber applies its view changes through runOnUiThread.
 */
public final class BusProvider {

    private static final Bus BUS = new Bus(ThreadEnforcer.ANY);

    public static Bus getInstance() {
        return BUS;
    }
}
