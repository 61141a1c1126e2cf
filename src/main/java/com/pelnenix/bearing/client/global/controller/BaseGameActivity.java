package com.pelnenix.bearing.client.global.controller;

import android.support.v7.app.AppCompatActivity;

/**
 * Base of the app's activities.
 */
public class BaseGameActivity extends AppCompatActivity {
}
