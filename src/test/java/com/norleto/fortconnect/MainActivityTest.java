package com.norleto.fortconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.norleto.fortconnect.dal.ConfigAccess;
import com.norleto.fortconnect.data.DecodedCode;
import com.norleto.fortconnect.data.FullCreds;
import com.skyfishjy.library.RippleBackground;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void showsVersionStartsServiceAndOpensCodeEntryWhenNoLinkIsStored() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();

        assertEquals("Version 2.0.0", ((TextView) activity.findViewById(R.id.text_version)).getText().toString());
        assertEquals(TunnelService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(View.GONE, activity.findViewById(R.id.text_warning).getVisibility());
        assertTrue(((RippleBackground) activity.findViewById(R.id.background_fx_ripple)).isRippleAnimationRunning());

        activity.findViewById(R.id.button_respects).performClick();
        assertEquals(CodeActivationActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void asksBeforeReplacingAStoredLink() {
        ConfigAccess.storeFullCreds(app, new FullCreds(new DecodedCode("127.0.0.1", 6774, "secret"), "x509", "key", "ca"));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.text_warning).getVisibility());

        clickDialogButton(activity, DialogInterface.BUTTON_NEGATIVE);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertNotNull(ConfigAccess.retrieveFullCreds(app));

        clickDialogButton(activity, DialogInterface.BUTTON_POSITIVE);
        assertNull(ConfigAccess.retrieveFullCreds(app));
        assertEquals(TunnelService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(CodeActivationActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    private static void clickDialogButton(MainActivity activity, int which) {
        activity.findViewById(R.id.button_respects).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((AlertDialog) dialog).getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
