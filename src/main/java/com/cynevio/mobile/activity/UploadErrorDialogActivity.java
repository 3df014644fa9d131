package com.cynevio.mobile.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

import com.cynevio.mobile.R;
import com.cynevio.mobile.misc.Log;
import com.cynevio.mobile.misc.LogUtils;

/**
 * Dialog shown by the sync when the file of an item's media could not be uploaded. Open shows the
 * item in {@link ItemDetailsActivity}, started for a result so that it can tell it was opened from
 * here; this dialog closes when that screen returns. Dismiss closes the dialog.
 */
public class UploadErrorDialogActivity extends AppCompatActivity {

    private static final String TAG = LogUtils.makeLogTag(UploadErrorDialogActivity.class);

    public static final String ARG_PROPERTY_ITEM_ID = "arg_property_item_id";
    public static final String ARG_PROPERTY_ROOM_ID = "arg_property_room_id";

    private static final int REQUEST_CODE_ITEM_DETAILS = 1;

    private String mPropertyItemId;
    private String mPropertyRoomId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upload_error_dialog);
        setTitle(R.string.upload_error_dialog_title);

        mPropertyItemId = getIntent().getStringExtra(ARG_PROPERTY_ITEM_ID);
        mPropertyRoomId = getIntent().getStringExtra(ARG_PROPERTY_ROOM_ID);
        Log.d(TAG, "propertyItemId: " + mPropertyItemId + ", propertyRoomId: " + mPropertyRoomId);

        Button openButton = (Button) findViewById(R.id.upload_error_open_button);
        Button dismissButton = (Button) findViewById(R.id.upload_error_dismiss_button);

        openButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openItemDetails();
            }
        });

        dismissButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void openItemDetails() {
        Intent intent = new Intent(this, ItemDetailsActivity.class);
        intent.putExtra(ItemDetailsActivity.ARG_PROPERTY_ITEM_ID, mPropertyItemId);
        intent.putExtra(ItemDetailsActivity.ARG_PROPERTY_ROOM_ID, mPropertyRoomId);
        startActivityForResult(intent, REQUEST_CODE_ITEM_DETAILS);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_ITEM_DETAILS) {
            finish();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
