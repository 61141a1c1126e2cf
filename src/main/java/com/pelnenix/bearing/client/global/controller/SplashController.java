package com.pelnenix.bearing.client.global.controller;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.pelnenix.bearing.R;

/**
 * The launcher screen.
 */
public class SplashController extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash_layout);
    }
}
