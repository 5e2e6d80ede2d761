/*
 * Single entry point into native-lib. Class initialization loads the library, builds the only
 * instance and calls HelloLink once, ignoring its result.
 */
package com.norleto.fortconnect.extern;

import com.norleto.fortconnect.extern.data.TunnelIdentity;

public final class NativeTLSBridge {
    private static NativeTLSBridge _self;
    static {
        // This must run before HelloLink or any other native call, or those calls throw
        // UnsatisfiedLinkError.
        System.loadLibrary("native-lib");
        _self = new NativeTLSBridge();
        _self.HelloLink();
    }

    /**
     * The static block assigns this, so it is non-null once the class is usable.
     */
    public static NativeTLSBridge getInstance() {return _self;}

    private native boolean HelloLink();
    public native long create();
    public native TunnelIdentity createTunnel(long tunnelHandle, String ip, int port, String clientTicket, INativeTunnelCreationStatusUpdateHandler updateHandler);

    public native String getHashFromPEM(String x509PEM);

    public native void activateTunnel(long tunnelHandle, TunnelIdentity id, String idDir, String ip, int port, String tlsExchangeCode, int linkTuning);
    public native void delete(long tunnelHandle);
}
