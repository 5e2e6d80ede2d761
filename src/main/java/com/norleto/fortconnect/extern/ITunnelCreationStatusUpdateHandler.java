/*
 * Callback that receives LinkState values, which the decorating handler maps from native names.
 */
package com.norleto.fortconnect.extern;

import com.norleto.fortconnect.extern.data.LinkState;

public interface ITunnelCreationStatusUpdateHandler {
    void onStatusChange(LinkState s);
}
