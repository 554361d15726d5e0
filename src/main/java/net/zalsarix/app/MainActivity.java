package net.zalsarix.app;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import net.zalsarix.app.util.Log;

/**
 * Launcher screen: shows the app's label; six quick taps on it open the hidden debug dialog.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        findViewById(R.id.label).setOnClickListener(v -> Log.processDebugClicks(this));
    }
}
