package com.parse;

/** Test helper: Parse keeps its set-up in statics across Robolectric tests; undo it between them. */
public final class ParseReset {
    public static void reset() {
        Parse.eventuallyQueue = null;
        ParseCorePlugins.getInstance().reset();
        ParsePlugins.reset();
    }
}
