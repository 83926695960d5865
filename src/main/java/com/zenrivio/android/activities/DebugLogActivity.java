/*
 * Builds a plain TextView from Logger's collected lines, one per line, and shows it as the whole
 * screen; a null log list leaves the view empty.
 */
package com.zenrivio.android.activities;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import app.util.Logger;

/** Shows the log lines that Logger collected. */
public class DebugLogActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView view = new TextView(this);
        if (Logger.getLogs() != null) {
            for (String line : Logger.getLogs()) {
                view.append(line + "\n");
            }
        }
        setContentView(view);
    }
}
