/*
 * Lets the user edit one property's stored inspection date and time and writes a changed value
 * through PropertyManager. onCreate requires the property id, picks display formats and starts a
 * cursor loader that reads inspection_time from the local properties table. Only when a row
 * arrives does onLoadFinished parse it into the shared Calendar and attach the picker, Save and
 * Cancel listeners. The pickers edit that Calendar in place and refresh the labels. Save formats
 * the Calendar in the stored pattern and writes only when the text differs from what was loaded.
 */
package com.cynevio.mobile.activity;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import com.google.common.base.Preconditions;
import com.cynevio.mobile.CyneVioApplication;
import com.cynevio.mobile.R;
import com.cynevio.mobile.manager.PropertyManager;
import com.cynevio.mobile.misc.Log;
import com.cynevio.mobile.misc.LogUtils;
import com.cynevio.mobile.misc.SimpleCursorLoader;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

import javax.inject.Inject;

public class ChangeInspectionTimeActivity extends AppCompatActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    private static final String TAG = LogUtils.makeLogTag(ChangeInspectionTimeActivity.class);

    /**
     * The only loader id this activity handles; onCreateLoader throws for any other.
     */
    private static final int INSPECTION_TIME_CURSOR_LOADER_ID = 1;
    private String mPropertyId;
    private Button mSaveButton;

    @Inject
    PropertyManager mPropertyManager;
    public static final String EXTRA_PROPERTY_ID = "extra_property_id";

    /**
     * The raw stored text, kept as the baseline that Save compares against to skip unchanged
     * writes.
     */
    private String mCurrentInspectionTime;

    private TextView mDateField;
    private DateFormat mDateFormat;

    /**
     * Starts at the current moment, but initDateAndTimeFields replaces it with the stored value
     * before any picker listener exists.
     */
    private Calendar mInspectionDateAndTime = Calendar.getInstance();
    private TextView mTimeField;
    private DateFormat mTimeFormat;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_inspection_date);

        ((CyneVioApplication) getApplication()).getDependencyInjector().inject(this);

        // Throws a NullPointerException when the extra is missing, so the loader is never built
        // with a null id.
        mPropertyId = Preconditions.checkNotNull(getIntent().getStringExtra(EXTRA_PROPERTY_ID));

        initDateFormats();

        mDateField = (TextView) findViewById(R.id.inspection_date);
        mTimeField = (TextView) findViewById(R.id.inspection_time);
        mSaveButton = (Button) findViewById(R.id.save_button);

        // The result arrives later in onLoadFinished; until then neither button nor field has a
        // listener.
        getSupportLoaderManager().initLoader(INSPECTION_TIME_CURSOR_LOADER_ID, null, this);
    }

    private void initSaveButton() {
        mSaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This is the same pattern used for parsing in initDateAndTimeFields, so a value
                // the user did not change formats back to identical text and no write happens.
                SimpleDateFormat inspectionTimeFormat = new SimpleDateFormat("yyy-MM-dd'T'HH:mm");
                String newDateTime = inspectionTimeFormat.format(mInspectionDateAndTime.getTime());
                if (!newDateTime.equals(mCurrentInspectionTime)) {
                    mPropertyManager.setInspectionTime(mPropertyId, newDateTime);
                }
                // finish() is reached whether or not a write happened, and without setResult.
                finish();
            }
        });
    }

    private void initCancelButton() {
        findViewById(R.id.cancel_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }

    private void initDateFormats() {
        // The date label uses the locale's LONG style. The time label uses HH:mm when the device
        // is set to 24-hour time and the locale's SHORT style otherwise.
        mDateFormat = SimpleDateFormat.getDateInstance(DateFormat.LONG);
        if (android.text.format.DateFormat.is24HourFormat(this)) {
            mTimeFormat = new SimpleDateFormat("HH:mm");
        } else {
            mTimeFormat = SimpleDateFormat.getTimeInstance(DateFormat.SHORT);
        }
    }

    private void initDateAndTimeFields() {

        SimpleDateFormat inspectionTimeFormat = new SimpleDateFormat("yyy-MM-dd'T'HH:mm");
        try {
            // A null or unparsable stored value throws here and is caught below. Save is then
            // disabled, and the labels and pickers are never set up.
            Date inspectionDateFromDatabase = inspectionTimeFormat.parse(mCurrentInspectionTime);
            mInspectionDateAndTime.setTime(inspectionDateFromDatabase);
            mSaveButton.setEnabled(true);

            updateDateField();
            updateTimeField();

            mDateField.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Calendar months are 0-based, as DatePickerDialog expects, so the fields are
                    // passed through unchanged.
                    new DatePickerDialog(ChangeInspectionTimeActivity.this, onDateSetListener,
                            mInspectionDateAndTime.get(Calendar.YEAR),
                            mInspectionDateAndTime.get(Calendar.MONTH),
                            mInspectionDateAndTime.get(Calendar.DAY_OF_MONTH)).show();
                }
            });

            mTimeField.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new TimePickerDialog(ChangeInspectionTimeActivity.this, onTimeSetListener,
                            mInspectionDateAndTime.get(Calendar.HOUR_OF_DAY),
                            mInspectionDateAndTime.get(Calendar.MINUTE),
                            android.text.format.DateFormat.is24HourFormat(ChangeInspectionTimeActivity.this)).show();
                }
            });

            mDateField.setOnEditorActionListener(handleDoneClick);
            mTimeField.setOnEditorActionListener(handleDoneClick);
        } catch (Exception e) {
            Log.e(TAG, e);
            mSaveButton.setEnabled(false);
        }
    }

    private TextView.OnEditorActionListener handleDoneClick = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // Triggers Save on the Enter key or IME Done, but only while Save is enabled.
            // Returning false lets the default editor handling still run.
            if (((event != null) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
                    || (actionId == EditorInfo.IME_ACTION_DONE)) {
                if (mSaveButton.isEnabled()) {
                    mSaveButton.callOnClick();
                }
            }
            return false;
        }
    };

    DatePickerDialog.OnDateSetListener onDateSetListener =
            new DatePickerDialog.OnDateSetListener() {
                public void onDateSet(DatePicker view, int year,
                                      int monthOfYear, int dayOfMonth) {
                    mInspectionDateAndTime.set(Calendar.YEAR, year);
                    mInspectionDateAndTime.set(Calendar.MONTH, monthOfYear);
                    // Calendar.DATE is the same field as DAY_OF_MONTH.
                    mInspectionDateAndTime.set(Calendar.DATE, dayOfMonth);

                    updateDateField();
                }
            };

    TimePickerDialog.OnTimeSetListener onTimeSetListener =
            new TimePickerDialog.OnTimeSetListener() {
                public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                    // HOUR_OF_DAY is 0 to 23 whichever clock style the picker displayed, so 5 PM
                    // arrives as 17.
                    mInspectionDateAndTime.set(Calendar.HOUR_OF_DAY, hourOfDay);
                    mInspectionDateAndTime.set(Calendar.MINUTE, minute);

                    updateTimeField();
                }
            };

    private void updateDateField() {
        mDateField.setText(mDateFormat.format(mInspectionDateAndTime.getTime()));
    }

    private void updateTimeField() {
        mTimeField.setText(mTimeFormat.format(mInspectionDateAndTime.getTime()));
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        switch (id) {
            case INSPECTION_TIME_CURSOR_LOADER_ID:
                // Reads the id captured in onCreate, which therefore must already be set when
                // initLoader runs.
                return new InspectionTimeCursorLoader(this, mPropertyId);
            default:
                throw new IllegalArgumentException("Unknown loader id: " + id);
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        switch (loader.getId()) {
            case INSPECTION_TIME_CURSOR_LOADER_ID:
                // An empty cursor means no row matched the id; the screen then stays with empty
                // fields and no listeners, including on Cancel.
                if (data.moveToFirst()) {
                    // Index 0 is the single column the query selects.
                    mCurrentInspectionTime = data.getString(InspectionTimeCursorLoader.COLUMN_INSPECTION_TIME);
                    initDateAndTimeFields();
                    initSaveButton();
                    initCancelButton();
                }
                break;
        }
    }

    /**
     * Only a String is copied out of the cursor, so there is no cursor reference to drop here.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    /**
     * Loader that runs one parameterised query returning a single inspection_time column for a
     * single property id.
     */
    public static class InspectionTimeCursorLoader extends SimpleCursorLoader {

        private static final String SQL = "SELECT inspection_time FROM properties WHERE id = ?";

        private String[] mSelectionArgs;

        /**
         * @param context The {@link Context} to use
         */
        public InspectionTimeCursorLoader(Context context, String propertyId) {
            super(context);
            // The id is bound to the ? placeholder rather than concatenated into the SQL.
            mSelectionArgs = new String[]{propertyId};
            Log.d(TAG, "query: " + SQL + ", args: " + Arrays.toString(mSelectionArgs));
        }

        @Override
        public Cursor loadInBackground() {
            // Runs on the loader's background thread against the application's shared database.
            return CyneVioApplication.getDatabase().rawQuery(SQL, mSelectionArgs);
        }

        public static final int COLUMN_INSPECTION_TIME = 0;
    }
}
