/*
 * Lets the user paste an access code and validates it once typing pauses. A TextWatcher records
 * the latest text and resets a countdown. A main-thread Handler loop, started in onStart, ticks
 * every TIME_STRIDE ms and counts the countdown down; when it reaches zero it passes the pending
 * text to CodeRealtimeValidator. The validator reports through LiveData observed in onCreate: a
 * valid code is stored via ConfigAccess and the flow moves to ProbeActivity, while an invalid one
 * is only logged. onStop ends the loop and detaches the watcher, so validation runs only while the
 * screen is visible.
 */
package com.norleto.fortconnect;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Observer;

import com.norleto.fortconnect.dal.ConfigAccess;
import com.norleto.fortconnect.data.DecodedCode;

public class CodeActivationActivity extends AppCompatActivity {

    private static final int TIME_STRIDE = 500;
    private CodeRealtimeValidator validator;
    /**
     * Set in onStop so the polling Runnable stops reposting itself; onStart clears it before
     * posting a new loop.
     */
    private boolean isScheduledToDie = false;
    /**
     * Remaining debounce time in ms, counted down by TIME_STRIDE on each tick while text is
     * pending.
     */
    private int timeout = 0;
    /**
     * Text waiting to be validated; null means nothing is pending, so ticks only repost.
     */
    private String stringToBeDecoded = null;

    private final TextWatcher codeFieldWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) { }

        @Override
        public void afterTextChanged(Editable s) {
            // Each keystroke restarts the wait. With a 500 ms stride the loop goes 1000, 500, 0
            // and decodes on the third tick, about 1 to 1.5 s after the last edit.
            timeout = 1000;
            stringToBeDecoded = s.toString();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_code_activation);
        validator = new CodeRealtimeValidator();
        validator.start();

        validator.getDecodedCodeModel().getDecodedCode().observe(this, new Observer<DecodedCode>() {
            @Override
            public void onChanged(DecodedCode decodedCode) {
                // The validator posts null for every failure (bad Base64, missing field, hash
                // mismatch), so null is the only failure signal.
                if (decodedCode == null) {
                    // failure, feedback
                    Log.i(getClass().getSimpleName(), "Code incorrect!");
                    return;
                }
                // success, store and move on
                ConfigAccess.storeCode(getApplicationContext(), decodedCode);
                finish();
                Intent intent = new Intent(getApplicationContext(), ProbeActivity.class);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        EditText editText = findViewById(R.id.edit_access_code);
        if (editText == null) {
            Toast.makeText(this, getText(R.string.text_toast_error_brokenui), Toast.LENGTH_LONG).show();
        } else {
            editText.addTextChangedListener(codeFieldWatcher);
        }
        // 0.5s loop
        isScheduledToDie = false;
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (stringToBeDecoded != null) {
                    if (timeout <= 0) {
                        if (validator == null) {
                            return;
                        }
                        validator.decode(stringToBeDecoded);
                        // Cleared after decoding so the same text is not validated again on the
                        // next tick.
                        stringToBeDecoded = null;
                    } else {
                        timeout -= TIME_STRIDE;
                    }
                }
                // repost
                if (!isScheduledToDie) {
                    handler.postDelayed(this, TIME_STRIDE);
                }
            }
        }, TIME_STRIDE);
    }

    @Override
    protected void onStop() {
        super.onStop();
        isScheduledToDie = true;
        EditText editText = findViewById(R.id.edit_access_code);
        if (editText != null) {
            editText.removeTextChangedListener(codeFieldWatcher);
        }
    }
}
