/*
 * Lets the user pick an image through a content picker and opens ShapeBlurActivity with the picked
 * URI. onCreate wires the button to start the picker, and onActivityResult, matched by the
 * PICK_PHOTO request code, passes the result on.
 */
package com.calvatec.dslrcamerablurbackground;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.calvatec.dslrcamerablurbackground.activity.ShapeBlurActivity;

public class LandingActivity extends Activity {

    private static final int PICK_PHOTO = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_landing);

        findViewById(R.id.button_open_photo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), PICK_PHOTO);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick leaves the user here.
        if (requestCode == PICK_PHOTO && resultCode == RESULT_OK && data != null && data.getData() != null) {
            // The picked URI goes on as the new intent's data, which ShapeBlurActivity opens
            // through the content resolver.
            startActivity(new Intent(this, ShapeBlurActivity.class).setData(data.getData()));
        }
    }
}
