/*
 * An empty AppCompatActivity subclass that adds no behaviour of its own.
 */
package com.quarero.carnet.autolayout;

import android.support.v7.app.AppCompatActivity;

public class AutoLayoutActivity extends AppCompatActivity {
}
