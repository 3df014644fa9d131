/*
 * Collects an inspection address and date-time and hands them back to the caller as a result. A
 * single Calendar holds the chosen moment: the date and time pickers write into it, and the two
 * text fields redraw from it in device formats. save() checks the address, formats the Calendar in
 * the fixed US pattern and finishes with RESULT_OK. Cancel and the up arrow finish with
 * RESULT_CANCELED and no data.
 */
package com.cynevio.mobile.activity;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;

import com.cynevio.mobile.R;
import com.cynevio.mobile.misc.Log;
import com.cynevio.mobile.misc.LogUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Asks for the address and the date and time of a new inspection. RESULT_OK carries the address
 * as {@link #EXTRA_INSPECTION_ADDRESS} and the time as {@link #EXTRA_INSPECTION_TIME} in the
 * "yyyy-MM-dd'T'HH:mm" format the app stores.
 */
public class AddInspectionActivity extends AppCompatActivity {

    private static final String TAG = LogUtils.makeLogTag(AddInspectionActivity.class);

    public static final String EXTRA_INSPECTION_ADDRESS = "extra_inspection_address";
    public static final String EXTRA_INSPECTION_TIME = "extra_inspection_time";

    /**
     * Locale.US keeps the digits ASCII whatever the device language.
     */
    private static final String INSPECTION_TIME_FORMAT = "yyyy-MM-dd'T'HH:mm";

    private EditText mAddressField;
    private TextView mDateField;
    private TextView mTimeField;
    /**
     * Used only for display in the default locale. The returned value never goes through these
     * formats.
     */
    private DateFormat mDateFormat;
    private DateFormat mTimeFormat;

    /**
     * Starts as the current time, to the minute.
     */
    private Calendar mInspectionDateAndTime = Calendar.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_inspection);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Seconds and milliseconds are cleared here because the picker dialogs only ever set hour
        // and minute.
        mInspectionDateAndTime.set(Calendar.SECOND, 0);
        mInspectionDateAndTime.set(Calendar.MILLISECOND, 0);

        // Must run before updateDateField and updateTimeField, which dereference both formats.
        initDateFormats();

        mAddressField = (EditText) findViewById(R.id.add_inspection_address);
        mDateField = (TextView) findViewById(R.id.add_inspection_date);
        mTimeField = (TextView) findViewById(R.id.add_inspection_time);
        Button saveButton = (Button) findViewById(R.id.add_inspection_save_button);
        Button cancelButton = (Button) findViewById(R.id.add_inspection_cancel_button);

        updateDateField();
        updateTimeField();

        mDateField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Calendar months and the dialog's months both count from 0, so the values pass
                // straight through with no conversion.
                new DatePickerDialog(AddInspectionActivity.this, onDateSetListener,
                        mInspectionDateAndTime.get(Calendar.YEAR),
                        mInspectionDateAndTime.get(Calendar.MONTH),
                        mInspectionDateAndTime.get(Calendar.DAY_OF_MONTH)).show();
            }
        });

        mTimeField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the same 24-hour test as initDateFormats, so the dialog and the field show
                // the same clock style.
                new TimePickerDialog(AddInspectionActivity.this, onTimeSetListener,
                        mInspectionDateAndTime.get(Calendar.HOUR_OF_DAY),
                        mInspectionDateAndTime.get(Calendar.MINUTE),
                        android.text.format.DateFormat.is24HourFormat(AddInspectionActivity.this)).show();
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar up arrow behaves exactly like the cancel button.
        if (item.getItemId() == android.R.id.home) {
            setResult(RESULT_CANCELED);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * An empty address is refused with an error on the field. Otherwise the result is returned.
     */
    private void save() {
        // Trimming makes an address of only spaces count as empty.
        String address = mAddressField.getText().toString().trim();
        if (TextUtils.isEmpty(address)) {
            mAddressField.setError(getString(R.string.add_inspection_error_address_required));
            mAddressField.requestFocus();
            return;
        }

        // HH is a 24-hour field, so 9:05 PM is saved as 21:05 even on a 12-hour device. A new
        // formatter is built on each save.
        String inspectionTime = new SimpleDateFormat(INSPECTION_TIME_FORMAT, Locale.US)
                .format(mInspectionDateAndTime.getTime());
        Log.d(TAG, "New inspection: " + address + ", " + inspectionTime);

        Intent data = new Intent();
        data.putExtra(EXTRA_INSPECTION_ADDRESS, address);
        data.putExtra(EXTRA_INSPECTION_TIME, inspectionTime);
        setResult(RESULT_OK, data);
        finish();
    }

    private void initDateFormats() {
        // LONG gives the locale's long date style, with the month spelled out.
        mDateFormat = SimpleDateFormat.getDateInstance(DateFormat.LONG);
        if (android.text.format.DateFormat.is24HourFormat(this)) {
            // A 24-hour device gets a fixed HH:mm pattern. Otherwise the locale's short time style
            // is used, which may show AM/PM.
            mTimeFormat = new SimpleDateFormat("HH:mm");
        } else {
            mTimeFormat = SimpleDateFormat.getTimeInstance(DateFormat.SHORT);
        }
    }

    private final DatePickerDialog.OnDateSetListener onDateSetListener =
            new DatePickerDialog.OnDateSetListener() {
                public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                    // Only the date fields change, so an hour and minute picked earlier are kept.
                    mInspectionDateAndTime.set(Calendar.YEAR, year);
                    mInspectionDateAndTime.set(Calendar.MONTH, monthOfYear);
                    mInspectionDateAndTime.set(Calendar.DATE, dayOfMonth);

                    updateDateField();
                }
            };

    private final TimePickerDialog.OnTimeSetListener onTimeSetListener =
            new TimePickerDialog.OnTimeSetListener() {
                public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                    // Only the time fields change, so the picked date is kept.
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
}
