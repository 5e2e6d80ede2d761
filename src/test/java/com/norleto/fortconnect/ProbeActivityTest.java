package com.norleto.fortconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.norleto.fortconnect.dal.ConfigAccess;
import com.norleto.fortconnect.data.DecodedCode;
import com.norleto.fortconnect.data.FullCreds;
import com.norleto.fortconnect.stubs.TunnelEndpoint;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ProbeActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private TunnelEndpoint endpoint;
    private TunnelService service;

    @Before
    public void setUp() throws Exception {
        endpoint = new TunnelEndpoint("right-secret");
        // Robolectric as host creates the service and hands its binder to bindService.
        service = Robolectric.buildService(TunnelService.class).create().get();
        Intent intent = new Intent(app, TunnelService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, TunnelService.class), service.onBind(intent));
    }

    @After
    public void tearDown() throws Exception {
        endpoint.close();
    }

    @Test
    public void acceptedSecretStoresCredentialsAndOpensSuccess() throws Exception {
        assertEquals(SuccessLinkActivity.class.getName(), probe("127.0.0.1", "right-secret"));
        FullCreds creds = ConfigAccess.retrieveFullCreds(app);
        assertTrue(creds.x509PEM.startsWith("-----BEGIN CERTIFICATE-----"));
        assertTrue(creds.keyPEM.startsWith("-----BEGIN PRIVATE KEY-----"));
        assertTrue(creds.CAPEM.startsWith("-----BEGIN CERTIFICATE-----"));
        assertFalse(creds.x509PEM.equals(creds.CAPEM));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void refusedOrUnresolvableEndpointErasesCredentialsAndOpensFailure() throws Exception {
        for (String host : new String[] {"127.0.0.1", "[::1"}) {
            ConfigAccess.storeFullCreds(app, new FullCreds(new DecodedCode(host, 1, "old"), "x509", "key", "ca"));
            assertEquals(FailedLinkActivity.class.getName(), probe(host, "wrong-secret"));
            assertNull(ConfigAccess.retrieveFullCreds(app));
            assertNotNull(ConfigAccess.retrieveCode(app));
        }
        assertEquals(0, endpoint.getAcceptedLines());
    }

    @Test
    public void withoutStoredCodeNoProbeStarts() {
        ProbeActivity activity = Robolectric.buildActivity(ProbeActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.text_toast_error_unabletoretrievecode), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void restartKeepsOneBindingUntilDestroyed() {
        ActivityController<ProbeActivity> controller = Robolectric.buildActivity(ProbeActivity.class).setup();
        controller.stop().restart().start();
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
        controller.destroy();
        assertEquals(0, shadowOf(app).getBoundServiceConnections().size());
    }

    /**
     * Runs the probe screen with a stored code until it finishes; gives the screen it opened.
     */
    private String probe(String host, String secret) throws InterruptedException {
        ConfigAccess.storeCode(app, new DecodedCode(host, endpoint.getPort(), secret));
        ProbeActivity activity = Robolectric.buildActivity(ProbeActivity.class).setup().get();
        for (int i = 0; i < 100 && !activity.isFinishing(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }
}
