package com.norleto.fortconnect.extern.data;

/**
 * Records the unique configuration settings that distinguish individual tunnel connections.
 *
 * It holds three pieces of crypto material. Each one contains plaintext pem formatted crypto material.
 */

public class TunnelIdentity {
    /**
     * Stored as given without checks, so any field may be null; keyPEM holds plaintext key
     * material.
     */
    public TunnelIdentity(String x509PEM, String keyPEM, String CAPEM){
        this.x509PEM = x509PEM;
        this.keyPEM = keyPEM;
        this.CAPEM = CAPEM;
    }
    public final String x509PEM;
    public final String keyPEM;
    public final String CAPEM;
}
