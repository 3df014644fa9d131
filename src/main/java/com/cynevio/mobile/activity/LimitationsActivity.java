/*
 * Launches and hosts a LimitationsFragment, passing the launching intent's extras to it as
 * arguments. The four static starters differ only in which id extras they put on the intent. Each
 * starter is called from a Fragment and uses startActivityForResult, so the result goes back to
 * that fragment. The Up button sets a cancelled result before closing the screen.
 */
package com.cynevio.mobile.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.cynevio.mobile.CyneVioApplication;
import com.cynevio.mobile.R;
import com.cynevio.mobile.fragment.LimitationsFragment;

/**
 * Hosts a LimitationsFragment for a property, room, item or system.
 */

public class LimitationsActivity extends AppCompatActivity {

    /**
     * The property id is not a parameter here; it comes from the application-wide current
     * property, so that id must already be set before an item or room is opened. The room starter
     * below does the same.
     */
    public static void startActivityForPropertyItem(Fragment intentEmitter, String itemId, int requestCode)
    {
        Intent intent = new Intent(intentEmitter.getActivity(), LimitationsActivity.class);
        // With this flag, an instance that is already at the top of the stack is reused rather
        // than a second one being created.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("arg_property_item_id", itemId);
        intent.putExtra("arg_property_id", CyneVioApplication.getCurrentPropertyId());
        // Because it is started through the Fragment, the result is delivered to that fragment's
        // onActivityResult.
        intentEmitter.startActivityForResult(intent, requestCode);
    }

    public static void startActivityForPropertyRoom(Fragment intentEmitter, String roomId, int requestCode)
    {
        Intent intent = new Intent(intentEmitter.getActivity(), LimitationsActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("arg_property_room_id", roomId);
        intent.putExtra("arg_property_id", CyneVioApplication.getCurrentPropertyId());
        intentEmitter.startActivityForResult(intent, requestCode);
    }

    /**
     * Only the property id is sent, with no item, room or system id, so the fragment receives just
     * the property-level argument.
     */
    public static void startActivityForProperty(Fragment intentEmitter, String propertyId, int requestCode)
    {
        Intent intent = new Intent(intentEmitter.getActivity(), LimitationsActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("arg_property_id", propertyId);
        intentEmitter.startActivityForResult(intent, requestCode);
    }

    /**
     * Both ids come from the caller, not from the application-wide current property.
     */
    public static void startActivityForSystem(Fragment intentEmitter, String propertyId, String systemId, int requestCode)
    {
        Intent intent = new Intent(intentEmitter.getActivity(), LimitationsActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("arg_property_id", propertyId);
        intent.putExtra("arg_system_id", systemId);
        intentEmitter.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_edit_problem);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_clear_white_24dp);
        }

        // After recreation, the fragment manager restores the existing fragment, so adding another
        // one here would stack a duplicate on top of it.
        if (savedInstanceState == null) {
            LimitationsFragment fragment = new LimitationsFragment();
            // The extras are copied into a new Bundle, so the fragment's arguments are separate
            // from the intent's own bundle.
            fragment.setArguments(new Bundle(getIntent().getExtras()));

            getSupportFragmentManager().
                    beginTransaction().
                    add(android.R.id.content, fragment).
                    commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        switch (item.getItemId()) {
            case android.R.id.home:
                // The result is set before onBackPressed finishes the activity, so the launching
                // fragment sees RESULT_CANCELED.
                setResult(RESULT_CANCELED);
                onBackPressed();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }
}
