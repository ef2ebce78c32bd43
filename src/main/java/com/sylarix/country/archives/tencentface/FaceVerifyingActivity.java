/*
 * Shows the face-verifying screen; it only inflates its layout on creation and adds no other
 * behavior.
 */
package com.sylarix.country.archives.tencentface;

import android.os.Bundle;

import com.sylarix.country.archives.BaseActivity;
import com.sylarix.country.archives.R;

public class FaceVerifyingActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_face_verifying);
    }
}
