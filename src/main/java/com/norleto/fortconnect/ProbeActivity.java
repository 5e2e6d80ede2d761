/*
 * Runs the link probe for a stored access code and shows its progress. On the first onStart it
 * starts and binds TunnelService. Once bound, it reads the stored DecodedCode, asks the binder for
 * a probe and observes the returned LiveData, mapping each payload state to a ProbeStages value
 * shown by setStage. A success payload with PEMs is saved as FullCreds and leads to
 * SuccessLinkActivity; a rejection erases stored credentials and leads to FailedLinkActivity. In
 * both cases operatingLatch is cleared before the service is told to stop, so the resulting
 * disconnect is not reported as a dead service.
 */
package com.norleto.fortconnect;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.IBinder;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Observer;

import com.norleto.fortconnect.dal.ConfigAccess;
import com.norleto.fortconnect.data.DecodedCode;
import com.norleto.fortconnect.data.FullCreds;
import com.norleto.fortconnect.data.ProbeConnectionPayload;
import com.norleto.fortconnect.data.ProbeStages;
import com.norleto.fortconnect.ui.ProgressBarAnimation;

public class ProbeActivity extends AppCompatActivity {

    ProgressBar viewProgress;
    TextView viewProgressLabel;
    ImageView viewAnimation;
    ProbeStages stage;
    /**
     * True while the probe is in progress; cleared just before this activity stops the service, so
     * onServiceDisconnected ignores that expected disconnect.
     */
    private boolean operatingLatch = true;
    /**
     * Bound on the first start only, so a restart keeps the running probe and its stage; unbound at
     * destroy.
     */
    private ServiceConnection connection;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_probe);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Views are looked up again on every start; setMax(100) matches the percent scale that
        // setStage animates to.
        viewProgress = findViewById(R.id.progressBar);
        //noinspection ConstantConditions
        viewProgress.setMax(100);
        viewProgressLabel = findViewById(R.id.text_progress_label);
        viewAnimation = findViewById(R.id.animation);
        if (viewAnimation != null) {
            ((AnimationDrawable)viewAnimation.getDrawable()).start();
        }
        if (connection != null) {
            return;
        }
        setStage(ProbeStages.WAITING_FOR_SERVICE);
        // Starting the service before binding keeps it running apart from this binding until it is
        // stopped.
        ServiceStarter.startTunnelService(getApplicationContext());
        Intent intent = new Intent(this, TunnelService.class);
        connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                final TunnelService.TunnelBinder binder = (TunnelService.TunnelBinder) service;

                DecodedCode decodedCode = ConfigAccess.retrieveCode(ProbeActivity.this);
                // Without a stored code there is nothing to probe: a toast is shown and the screen
                // stays at WAITING_FOR_SERVICE.
                if (decodedCode == null) {
                    Toast.makeText(ProbeActivity.this, getText(R.string.text_toast_error_unabletoretrievecode), Toast.LENGTH_LONG).show();
                    return;
                }

                // The observer is tied to this activity's lifecycle, so updates arrive only while
                // it is at least started and stop at destroy.
                binder.startConnectionProbe(decodedCode).observe(ProbeActivity.this, new Observer<ProbeConnectionPayload>() {
                    @Override
                    public void onChanged(ProbeConnectionPayload s) {
                        ProbeStages newStage;
                        switch (s.state) {
                            case DEAD:
                                newStage = ProbeStages.REJECTED;
                                break;
                            case CONNECTING:
                                newStage = ProbeStages.CONNECT;
                                break;
                            case POW:
                                newStage = ProbeStages.PERFORM_POW;
                                break;
                            case CSR:
                                newStage = ProbeStages.GENERATE_CSR;
                                break;
                            case PRESENTING:
                                newStage = ProbeStages.PRESENT;
                                break;
                            case DONE:
                                // DONE is split by isSuccess: a finished probe that did not
                                // succeed is shown as REJECTED.
                                if (s.isSuccess) {
                                    newStage = ProbeStages.REGISTERED;
                                } else {
                                    newStage = ProbeStages.REJECTED;
                                }
                                break;
                            default:
                                // A state missing from this switch throws instead of leaving the
                                // stage unset.
                                throw new IllegalStateException("Impossible state is reported by service action: " + s.state);
                        }
                        setStage(newStage);
                        if (s.isSuccess) {
                            // Success with missing PEMs only shows a toast; the activity stays
                            // open and the service keeps running.
                            if (s.x509pem != null && s.keypem != null) {
                                // success
                                FullCreds creds = new FullCreds(s.probeInfo, new String(s.x509pem), new String(s.keypem), new String(s.cax509pem));
                                ConfigAccess.storeFullCreds(ProbeActivity.this, creds);
                                operatingLatch = false;
                                binder.stopSelf();
                                Intent intent = new Intent(ProbeActivity.this, SuccessLinkActivity.class);
                                startActivity(intent);
                                finish();
                            } else {
                                // something is wrong
                                Toast.makeText(ProbeActivity.this, getText(R.string.text_toast_error_nopems), Toast.LENGTH_LONG).show();
                            }
                        } else if (newStage == ProbeStages.REJECTED) {
                            // Every payload that maps to REJECTED, whether DEAD or an unsuccessful
                            // DONE, clears stored credentials before the failure screen opens.
                            ConfigAccess.eraseFullCreds(ProbeActivity.this);
                            operatingLatch = false;
                            binder.stopSelf();
                            Intent intent = new Intent(ProbeActivity.this, FailedLinkActivity.class);
                            startActivity(intent);
                            finish();
                        }
                    }
                });

            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Reached only for a disconnect this activity did not cause: the stage is reset
                // and the stored code erased, so a later bind finds no code.
                if (operatingLatch) {
                    setStage(ProbeStages.WAITING_FOR_SERVICE);
                    ConfigAccess.eraseCode(ProbeActivity.this);
                    Toast.makeText(ProbeActivity.this, "Error: service is dead", Toast.LENGTH_LONG).show();
                }
            }
        };
        bindService(intent, connection, Context.BIND_ABOVE_CLIENT);
    }

    @Override
    protected void onDestroy() {
        // connection is set only on the start that requested the bind, so an activity that never
        // bound skips unbinding.
        if (connection != null) {
            unbindService(connection);
        }
        super.onDestroy();
    }

    private void setStage(ProbeStages newStage) {
        stage = newStage;
        if (stage == null) {
            return;
        }
        if (viewProgressLabel != null) {
            viewProgressLabel.setText(stage.getText(ProbeActivity.this));
        }
        if (viewProgress != null) {
            // Animates from the bar's current value, so a stage with a lower percent than the
            // current one animates downward.
            Animation perAnim = new ProgressBarAnimation(viewProgress, viewProgress.getProgress(), stage.percent);
            // Duration is inversely proportional to the target percent: a 50 percent stage
            // animates for 2000 ms, a 100 percent stage for 1000 ms.
            perAnim.setDuration((long)((100.0f / stage.percent) * 1000.0f));
            viewProgress.startAnimation(perAnim);
        }
    }

}
