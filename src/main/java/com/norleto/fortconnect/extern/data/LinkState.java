package com.norleto.fortconnect.extern.data;

public enum LinkState {
    /**
     * NONE has no cName, so findByName never matches it by name; it is only the fallback.
     */
    NONE(null),
    PRIMING("PRIMING"),
    TICKETSENT("TICKETSENT"),
    CHALLENGERECEIVED("CHALLENGERECEIVED"),
    CHALLENGESENT("CHALLENGESENT"),
    X509RECEIVED("X509RECEIVED"),// We have the tunnel; activating
    DONE("DONE"),// Ready to send data in tunnel
    SELECTING_VERSION("SELECTING_VERSION"),
    ABORTED("ABORTED");

    LinkState(String name) {
        this.cName = name;
    }
    public final String cName;
    public static LinkState findByName(String name) {
        for(LinkState l : LinkState.values()) {
            // Skipping here also avoids calling equals on null.
            if (l.cName == null) continue;//skip none case
            if (l.cName.equals(name)) return l;
        }
        return NONE;
    }
}
