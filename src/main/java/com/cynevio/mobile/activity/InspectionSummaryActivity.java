/*
 * Hosts an InspectionSummaryFragment that receives the intent extras as its arguments, and handles
 * Up and a cancelled inspection. The fragment is added only on a fresh start, because the fragment
 * manager restores it on recreation.
 */
package com.cynevio.mobile.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.cynevio.mobile.R;
import com.cynevio.mobile.fragment.InspectionSummaryFragment;

/**
 * Site confirmation and details.
 */
public class InspectionSummaryActivity extends AppCompatActivity implements
        InspectionSummaryFragment.Callbacks {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inspection_detail);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // On recreation the fragment manager already restores the fragment, so adding it again
        // would place a second copy in the container.
        if (savedInstanceState == null) {
            // Create the detail fragment.
            InspectionSummaryFragment fragment = new InspectionSummaryFragment();
            fragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager()
            .beginTransaction()
            .add(R.id.inspection_summary_container, fragment)
            .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onInspectionCancelled(String propertyId) {
        // A cancelled inspection navigates up to InspectionListsActivity, finishing this one; the
        // property id is not used.
        NavUtils.navigateUpTo(this,
                new Intent(this, InspectionListsActivity.class));
    }
}
