/*
 * Home screen that shows the app version and starts TunnelService each time it becomes visible.
 * Its button resets the link and opens code entry. Stored full credentials decide whether a
 * warning is shown and whether the reset first asks for confirmation; without credentials the
 * button resets at once.
 */
package com.norleto.fortconnect;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.norleto.fortconnect.dal.ConfigAccess;
import com.skyfishjy.library.RippleBackground;

public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        TextView viewVersion = findViewById(R.id.text_version);
        if (viewVersion != null) {
            String version;
            try {
                // versionName is read from the installed package; any failure, including
                // NameNotFoundException, falls back to the unknown-version string.
                version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            } catch (Exception e) {
                version = getString(R.string.text_version_unknown);
            }
            viewVersion.setText(getString(R.string.text_version, version));
        }
    }

    /**
     * The service is stopped, then credentials are erased, then code entry is opened. This
     * activity stays on the back stack, and its next onStart starts the service again.
     */
    private void resetBridgeAndProceed() {
        ServiceStarter.stopTunnelService(this);
        ConfigAccess.eraseFullCreds(this);
        Intent intent = new Intent(getApplicationContext(), CodeActivationActivity.class);
        startActivity(intent);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Called on every start, including the return from a reset, so the service comes back
        // after resetBridgeAndProceed stopped it.
        ServiceStarter.startTunnelService(this);

        // The warning shows only while credentials are stored, so a reset hides it on return.
        TextView textView = findViewById(R.id.text_warning);
        if (textView != null) {
            textView.setVisibility(ConfigAccess.retrieveFullCreds(this) != null ? View.VISIBLE : View.GONE);
        }

        RippleBackground rippleBackground = findViewById(R.id.background_fx_ripple);
        if (rippleBackground != null) {
            rippleBackground.startRippleAnimation();
        }
        View viewButtonRespects = findViewById(R.id.button_respects);
        //noinspection ConstantConditions
        viewButtonRespects.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Credentials are read again on each click, so the check reflects any link made or
                // reset since onStart.
                if (ConfigAccess.retrieveFullCreds(MainActivity.this) != null) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                    builder.setPositiveButton(R.string.text_dialog_confirmreset_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            resetBridgeAndProceed();
                        }
                    });
                    builder.setNegativeButton(R.string.text_dialog_confirmreset_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Cancel only closes the dialog; nothing is stopped or erased.
                            dialog.cancel();
                        }
                    });
                    builder.setTitle(R.string.text_dialog_confirmreset_title);
                    builder.setMessage(R.string.text_dialog_confirmreset_body);
                    //noinspection ConstantConditions
                    builder.create().show();
                } else {
                    resetBridgeAndProceed();
                }
            }
        });
    }
}
