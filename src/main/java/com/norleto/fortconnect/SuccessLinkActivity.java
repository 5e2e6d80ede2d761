/*
 * Final screen after a successful probe; it only shows its layout and has no controls or logic.
 */
package com.norleto.fortconnect;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class SuccessLinkActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_success_link);
    }
}
