package com.norleto.fortconnect.data;

/**
 * The parts of a checked access code: the tunnel endpoint, its port and the secret that is sent
 * to it as the exchange code.
 */
public class DecodedCode {

    public final String endpoint;
    public final int port;
    public final String tlsExchangeCode;

    public DecodedCode(String endpoint, int port, String tlsExchangeCode) {
        this.endpoint = endpoint;
        this.port = port;
        this.tlsExchangeCode = tlsExchangeCode;
    }
}
