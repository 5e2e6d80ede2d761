package com.norleto.fortconnect.extern;

//receives the canonical c-string representation of the LinkState from native code
public interface INativeTunnelCreationStatusUpdateHandler {
    /**
     *
     * @param statusUpdate the name of the LinkState Enum value
     */
    void onStatusUpdate(String statusUpdate);
}
