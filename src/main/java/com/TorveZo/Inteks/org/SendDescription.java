package com.TorveZo.Inteks.org;

import android.app.Activity;
import android.os.Bundle;

/**
 * This activity adds nothing to the base onCreate.
 */
public class SendDescription extends Activity {
    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
