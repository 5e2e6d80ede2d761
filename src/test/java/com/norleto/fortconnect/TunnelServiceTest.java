package com.norleto.fortconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.norleto.fortconnect.dal.ConfigAccess;
import com.norleto.fortconnect.data.DecodedCode;
import com.norleto.fortconnect.data.FullCreds;
import com.norleto.fortconnect.extern.NativeTLSBridge;
import com.norleto.fortconnect.extern.data.TunnelIdentity;
import com.norleto.fortconnect.stubs.TunnelEndpoint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class TunnelServiceTest {

    @Test
    public void startWithStoredCredentialsActivatesTheTunnel() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        try (TunnelEndpoint endpoint = new TunnelEndpoint("secret")) {
            TunnelIdentity identity = new TLSBridge(NativeTLSBridge.getInstance())
                    .createConnection("127.0.0.1", endpoint.getPort(), "secret", null);
            ConfigAccess.storeFullCreds(app, new FullCreds(new DecodedCode("localhost", endpoint.getPort(), "secret"),
                    identity.x509PEM, identity.keyPEM, identity.CAPEM));

            Robolectric.buildService(TunnelService.class).create().startCommand(0, 1);
            for (int i = 0; i < 100 && endpoint.getAcceptedLines() < 2; i++) {
                Thread.sleep(100);
            }

            assertEquals(2, endpoint.getAcceptedLines());
            File[] files = app.getDir("identity", Context.MODE_PRIVATE).listFiles();
            assertEquals(1, files.length);
            assertTrue(files[0].getName().matches("[0-9a-f]{8}\\.0"));
            assertEquals(identity.CAPEM, new String(Files.readAllBytes(files[0].toPath())));
        }
    }
}
