/*
 * Owns a native bridge handle: the constructor creates it, each call passes it back to
 * NativeTLSBridge, and finalize deletes it once, zeroing the field so a repeated finalize does
 * nothing.
 */
package com.norleto.fortconnect;

import com.norleto.fortconnect.extern.INativeTunnelCreationStatusUpdateHandler;
import com.norleto.fortconnect.extern.NativeTLSBridge;
import com.norleto.fortconnect.extern.data.TunnelIdentity;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class TLSBridge {

    private NativeTLSBridge nativeImpl;
    private long pointer;

    public TLSBridge(NativeTLSBridge impl) {
        nativeImpl = impl;

        pointer = nativeImpl.create();
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();

        if (pointer != 0) {
            nativeImpl.delete(pointer);
            pointer = 0;
        }
    }

    public TunnelIdentity createConnection(String ip, int port, String clientTicket, INativeTunnelCreationStatusUpdateHandler callback) {
        return nativeImpl.createTunnel(pointer, ip, port, clientTicket, callback);
    }

    public void activateTunnel(TunnelIdentity ti, String ip, int port, String tlsExchangeCode, int linkTuning, File idDir) {
        String hashfile = nativeImpl.getHashFromPEM(ti.CAPEM);
        // A null hash stops here: no file is written and the tunnel is not activated.
        if (hashfile == null) {
            return;
        }
        // The CA PEM is written into idDir under the native-computed hash plus a .0 suffix, and
        // idDir's path is then handed to native activation.
        File path = new File(idDir, hashfile + ".0");
        try (FileWriter fileWriter = new FileWriter(path)) {
            fileWriter.write(ti.CAPEM);
        } catch (IOException e) {
            // A failed write is only printed; activation below still runs.
            e.printStackTrace();
        }

        nativeImpl.activateTunnel(pointer, ti, idDir.getPath(), ip, port, tlsExchangeCode, linkTuning);
    }
}
