/*
 * Screen shown after a rejected probe; its retry button reopens CodeActivationActivity so the user
 * can enter a new code.
 */
package com.norleto.fortconnect;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

public class FailedLinkActivity extends AppCompatActivity {

    Button viewButtonRetry;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_failed_link);

        viewButtonRetry = findViewById(R.id.buttonRetry);
        viewButtonRetry.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getApplicationContext(), CodeActivationActivity.class);
                    startActivity(intent);
                    // Finishing removes this screen from the back stack, so Back from code entry
                    // does not return to the failure.
                    finish();
                }
        });
    }
}
