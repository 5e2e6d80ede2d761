package com.norleto.fortconnect.extern;

import com.norleto.fortconnect.extern.data.LinkState;

//Handles translations from native instructions to java business objects (enums)
//Decorates the handler for state objects with a native FFI handler

@SuppressWarnings("NullableProblems")
public class NativeTunnelCreationStatusDecoratingHandler implements INativeTunnelCreationStatusUpdateHandler {

    public final ITunnelCreationStatusUpdateHandler topLevelHandler;
    public NativeTunnelCreationStatusDecoratingHandler(ITunnelCreationStatusUpdateHandler updateHandler) {
        this.topLevelHandler = updateHandler;
    }

    @Override
    public void onStatusUpdate(String statusUpdate) {

        // Unknown or null names map to NONE, never null. The lookup runs even when no handler is
        // set.
        final LinkState l = LinkState.findByName(statusUpdate);
        // With no handler, updates are silently dropped.
        if (topLevelHandler == null) return;
        topLevelHandler.onStatusChange(l);
    }
}
