/*
 * Shows the past-inspections list and opens a summary of the selected property. The summary is
 * placed in a side pane when the inflated layout contains the summary container, and in a separate
 * InspectionSummaryActivity otherwise. The activity serves as the callback target for both
 * fragments, and the single progress dialog it owns is shared through showProgressIndicator and
 * hideProgressIndicator.
 */
package com.cynevio.mobile.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;

import com.cynevio.mobile.CyneVioApplication;
import com.cynevio.mobile.R;
import com.cynevio.mobile.domain.Property;
import com.cynevio.mobile.fragment.InspectionSummaryFragment;
import com.cynevio.mobile.fragment.PastInspectionsFragment;
import com.cynevio.mobile.misc.LogUtils;
import com.cynevio.mobile.misc.UpdatableProgressDialog;

public class PastInspectionsListActivity extends AppCompatActivity implements
        PastInspectionsFragment.Callbacks, InspectionSummaryFragment.Callbacks {
    private static final String TAG = LogUtils.makeLogTag(PastInspectionsListActivity.class);

    private UpdatableProgressDialog mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inspection_list);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(getResources().getString(R.string.title_past_inspections));

        // This runs on every creation; addListFragment checks for a fragment that was already
        // restored before adding one.
        addListFragment();
    }

    private void addListFragment() {
        PastInspectionsFragment listFragment =
                (PastInspectionsFragment) getSupportFragmentManager().
                        findFragmentById(R.id.inspection_lists_container);
        // On recreation, the fragment manager has already put the list fragment back into the
        // container, so a new one is added only on first creation.
        if (listFragment == null) {
            listFragment = new PastInspectionsFragment();
            getSupportFragmentManager().
                    beginTransaction().
                    add(R.id.inspection_lists_container, listFragment).
                    commit();
        }
    }

    @Override
    public void onItemSelected(Property property) {
        // The selected property becomes the application-wide current property before either path
        // runs; other screens read it through getCurrentPropertyId.
        CyneVioApplication.setCurrentPropertyId(property.getId());

        if (isTwoPane()) {
            // two-pane layout: insert into fragment
            Bundle args = new Bundle();
            // Both the pane and the activity paths pass the whole Property as a Serializable under
            // the same "past_property" key.
            args.putSerializable("past_property", property);

            InspectionSummaryFragment fragment = new InspectionSummaryFragment();
            fragment.setArguments(args);
            // Using replace rather than add means that selecting another property swaps out the
            // previous summary instead of stacking a second one.
            getSupportFragmentManager().
                    beginTransaction().
                    replace(R.id.inspection_summary_container, fragment).
                    commit();
        } else {
            // one-pane layout: open new activity
            Intent detailIntent = new Intent(this, InspectionSummaryActivity.class);
            detailIntent.putExtra("past_property", property);
            startActivity(detailIntent);
        }
    }

    @Override
    public void showProgressIndicator() {
        // The dialog is created lazily and then reused, and its settings are reapplied on each
        // show.
        if (mProgressDialog == null) {
            mProgressDialog = new UpdatableProgressDialog(this);
        }

        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setCancelable(true);
        mProgressDialog.setMessage(getString(R.string.message_communicating_with_server));
        mProgressDialog.show();
    }

    @Override
    public void hideProgressIndicator() {
        // This requires showProgressIndicator to have run first, because the dialog is only
        // created there.
        mProgressDialog.hide();
    }

    @Override
    protected void onDestroy() {
        // The hidden dialog still holds its window, so it is dismissed with the activity.
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public void onInspectionCancelled(String propertyId) {

    }

    @Override
    public boolean isTwoPane() {
        // True only when the inflated layout contains the summary container, which is what makes
        // onItemSelected choose the in-place fragment.
        return findViewById(R.id.inspection_summary_container) != null;
    }
}
