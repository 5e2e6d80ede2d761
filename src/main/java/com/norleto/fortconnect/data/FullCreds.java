package com.norleto.fortconnect.data;

/**
 * Credentials handed out by the endpoint for the code in probeInfo, each as plaintext PEM.
 */
public class FullCreds {

    public final DecodedCode probeInfo;
    public final String x509PEM;
    public final String keyPEM;
    public final String CAPEM;

    public FullCreds(DecodedCode probeInfo, String x509PEM, String keyPEM, String CAPEM) {
        this.probeInfo = probeInfo;
        this.x509PEM = x509PEM;
        this.keyPEM = keyPEM;
        this.CAPEM = CAPEM;
    }
}
