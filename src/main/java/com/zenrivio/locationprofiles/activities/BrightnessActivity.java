package com.zenrivio.locationprofiles.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.WindowManager;

/** Applies the "brightness" extra (0 to 1) to its window, which makes the new level take effect, and finishes. */
public class BrightnessActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.screenBrightness = getIntent().getFloatExtra("brightness", WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE);
        getWindow().setAttributes(params);
        finish();
    }
}
