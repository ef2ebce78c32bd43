/*
 * Base activity for the app's screens; it adds nothing to the standard creation step.
 */
package com.sylarix.country.archives;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class BaseActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
