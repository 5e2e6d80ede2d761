package com.norleto.fortconnect.data;

/**
 * One probe update: its state and, for a successful result, the PEMs the endpoint sent.
 */
public class ProbeConnectionPayload {

    public enum InternalProbeState {
        CONNECTING,
        POW,
        CSR,
        PRESENTING,
        DONE,
        DEAD
    }

    public final DecodedCode probeInfo;
    public final InternalProbeState state;
    public final byte[] keypem;
    public final byte[] x509pem;
    public final byte[] cax509pem;
    public final boolean isSuccess;

    public ProbeConnectionPayload(DecodedCode probeInfo, InternalProbeState state, byte[] keypem, byte[] x509pem, byte[] cax509pem, boolean isSuccess) {
        this.probeInfo = probeInfo;
        this.state = state;
        this.keypem = keypem;
        this.x509pem = x509pem;
        this.cax509pem = cax509pem;
        this.isSuccess = isSuccess;
    }
}
