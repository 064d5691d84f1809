package com.evlevan.crossdj;

/**
 * A collection page that a controller's browse command can move through.
 */
public interface CrossFragmentInterface {

    /** Moves the controlled selection: forward when direction > 0, back when < 0. */
    void performNavigation(int direction);
}
