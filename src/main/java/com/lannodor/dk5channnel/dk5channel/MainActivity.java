/*
 * Forwards every launch to StreamingActivity and keeps no state or screen of its own.
 */
package com.lannodor.dk5channnel.dk5channel;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

// The launcher entry: it opens the stream and finishes, so coming back here starts the stream again.
public class MainActivity extends AppCompatActivity {

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(new Intent(this, StreamingActivity.class));
        finish();
    }
}
