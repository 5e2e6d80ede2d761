package com.norleto.fortconnect.data;

import android.content.Context;

import com.norleto.fortconnect.R;

/**
 * Stages of the probe screen, each with its label and the progress it shows in percent.
 */
public enum ProbeStages {
    WAITING_FOR_SERVICE(R.string.text_stage_waiting_for_service, 5),
    CONNECT(R.string.text_stage_connect, 25),
    PERFORM_POW(R.string.text_stage_perform_pow, 50),
    GENERATE_CSR(R.string.text_stage_generate_csr, 65),
    PRESENT(R.string.text_stage_present, 80),
    REGISTERED(R.string.text_stage_registered, 100),
    REJECTED(R.string.text_stage_rejected, 100);

    private final int textRes;
    public final int percent;

    ProbeStages(int textRes, int percent) {
        this.textRes = textRes;
        this.percent = percent;
    }

    public CharSequence getText(Context context) {
        return context.getText(textRes);
    }
}
