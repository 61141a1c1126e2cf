package com.pelnenix.bearing.client.global.controller;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventdirectory.controller.EventDirectoryController;

/**
 * The launcher screen: it opens the event directory.
 */
public class SplashController extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash_layout);
        startActivity(new Intent(this, EventDirectoryController.class));
        finish();
    }
}
