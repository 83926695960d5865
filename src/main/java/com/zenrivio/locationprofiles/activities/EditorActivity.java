/*
 * Template for editor screens: onCreate reads the mode and index extras and builds the views,
 * binding the service then calls onServiceReady followed by populateFields, and the save menu item
 * checks the name before saveFields and finish.
 */
package com.zenrivio.locationprofiles.activities;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import app.util.KeyboardUtil;
import app.util.LineFilter;

import com.zenrivio.locationprofiles.lite.R;
import com.zenrivio.locationprofiles.service.ProfileService;

/** Base of the editors: binds ProfileService, fills the fields once bound and saves them from the menu. */
public abstract class EditorActivity extends AppCompatActivity {

    protected int mode;
    protected int index;
    protected EditText nameField;
    protected ProfileService.ServiceBinder service;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = (ProfileService.ServiceBinder) binder;
            // onServiceReady runs first so subclasses can load their model from the service before
            // populateFields reads it.
            onServiceReady();
            populateFields();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
        }
    };

    protected abstract void initViews();

    protected abstract void onServiceReady();

    protected abstract void populateFields();

    protected abstract void saveFields();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without extras, mode is 1 and index -1, which EditTriggerActivity treats as creating a
        // new trigger.
        mode = getIntent().getIntExtra("mode", 1);
        index = getIntent().getIntExtra("index", -1);
        // Views are built before binding, so nameField and the other widgets exist when
        // onServiceConnected populates them.
        initViews();
        bindService(new Intent(this, ProfileService.class), connection, BIND_AUTO_CREATE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_editor, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != R.id.action_save) {
            return super.onOptionsItemSelected(item);
        }
        // A blank or whitespace-only name keeps the editor open with an error and saves nothing.
        if (LineFilter.isEmpty(nameField.getText())) {
            nameField.setError(getString(R.string.name_required));
            return true;
        }
        saveFields();
        KeyboardUtil.hideKeyboard(this);
        finish();
        return true;
    }

    @Override
    protected void onDestroy() {
        // Unbinding pairs with the bind in onCreate and uses the same connection object passed
        // there.
        unbindService(connection);
        super.onDestroy();
    }
}
