package com.cynevio.mobile.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.cynevio.mobile.R;
import com.cynevio.mobile.misc.Log;
import com.cynevio.mobile.misc.LogUtils;
import com.cynevio.mobile.misc.PreferencesHelper;
import com.cynevio.mobile.net.APIHelper;

/**
 * Settings that have no other screen: automatic saving of captured media and the server path.
 * The checkbox is stored as soon as it changes; the server path is stored when the screen is
 * left.
 */
public class SettingsActivity extends AppCompatActivity {

    private static final String TAG = LogUtils.makeLogTag(SettingsActivity.class);

    private PreferencesHelper mPreferencesHelper;
    private CheckBox mAutomaticSaveMediaCheckBox;
    private EditText mServerPathField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        mPreferencesHelper = new PreferencesHelper();

        mAutomaticSaveMediaCheckBox = (CheckBox) findViewById(R.id.settings_automatic_save_media);
        mServerPathField = (EditText) findViewById(R.id.settings_server_path);

        // Restored view state wins over the stored values after a recreation.
        if (savedInstanceState == null) {
            mAutomaticSaveMediaCheckBox.setChecked(mPreferencesHelper.getAutomaticSaveMedia());
            mServerPathField.setText(APIHelper.getInstance().getServerPath());
        }

        mAutomaticSaveMediaCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Log.d(TAG, "Automatic save of media: " + isChecked);
                mPreferencesHelper.setAutomaticSaveMedia(isChecked);
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        saveServerPath();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Stores the entered path without a trailing slash. An empty path stores null, which brings
     * back the default server. An unchanged path is not written.
     */
    private void saveServerPath() {
        APIHelper apiHelper = APIHelper.getInstance();
        String serverPath = mServerPathField.getText().toString().trim().replaceAll("/$", "");

        if (serverPath.equals(apiHelper.getServerPath())) {
            return;
        }

        Log.d(TAG, "Server path changed to '" + serverPath + "'");
        apiHelper.setServerPath(serverPath.length() > 0 ? serverPath : null);
    }
}
