/*
 * Turns a domain into a textual IP address through InetAddress.getByName, which also accepts IP
 * literals.
 */
package com.norleto.fortconnect.network;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class DomainResolver {

    public DomainResolver(){
    }

    public String convertDomainToHost(final String domain){
        try {
            InetAddress ia = InetAddress.getByName(domain);
            return ia.getHostAddress();
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }

        // Only reached on UnknownHostException, so callers must handle null.
        return null;
    }
}
