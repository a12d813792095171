package com.sybevia.sharks3d;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * The launcher and the wallpaper's settings activity: the shark selection above the settings, in
 * one scroll view. SharksApplication sets up the store when it sees this activity.
 */
public class MainActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
    }
}
