/*
 * Lets the user tick which limitations apply to one property item, room, system or whole property,
 * and saves the ticks as link records. initializeClassProperties picks a mode from the arguments.
 * getLimitations and initializeRepresentableData use that mode to load the limitations and mark
 * the rows that are already linked, remembering each link id in mEnabledLimitations. The adapter's
 * click callback keeps each row's checked flag current. The Done action compares those flags with
 * mEnabledLimitations, inserts or deletes links, and finishes the activity with RESULT_OK. A text
 * field with autocomplete can post a new limitation, which then appears as a checked row; checked
 * flags and typed text survive recreation through the saved-state bundle.
 */
package com.cynevio.mobile.fragment;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.cynevio.mobile.CyneVioApplication;
import com.cynevio.mobile.R;
import com.cynevio.mobile.adapter.LimitationsAdapter;
import com.cynevio.mobile.data.AsyncResourceManager;
import com.cynevio.mobile.data.AsyncWorkManager;
import com.cynevio.mobile.data.LimitationsTableHelper;
import com.cynevio.mobile.data.PropertyItemLimitationsTableHelper;
import com.cynevio.mobile.data.PropertyItemsTableHelper;
import com.cynevio.mobile.data.PropertyLimitationsTableHelper;
import com.cynevio.mobile.data.PropertyRoomLimitationsTableHelper;
import com.cynevio.mobile.data.PropertyRoomsTableHelper;
import com.cynevio.mobile.data.ResourceManager;
import com.cynevio.mobile.domain.Limitation;
import com.cynevio.mobile.domain.PropertyItemLimitation;
import com.cynevio.mobile.domain.PropertyLimitation;
import com.cynevio.mobile.domain.PropertyRoomLimitation;
import com.cynevio.mobile.misc.Log;
import com.cynevio.mobile.misc.LogUtils;
import com.cynevio.mobile.misc.PreferencesHelper;
import com.cynevio.mobile.misc.Utility;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class LimitationsFragment extends Fragment
{
    /**
     * Argument keys; which of them are non-null decides the mode chosen in
     * initializeClassProperties.
     */
    public static final String ARG_PROPERTY_ITEM_ID = "arg_property_item_id",
                               ARG_PROPERTY_ROOM_ID = "arg_property_room_id",
                               ARG_PROPERTY_ID = "arg_property_id",
                               ARG_SYSTEM_ID = "arg_system_id";

    private static final String TAG = LogUtils.makeLogTag(LimitationsFragment.class);

    /**
     * The mode selects which limitations are listed, which link table is read and written, and the
     * type given to a custom limitation.
     */
    private static final int MODE_ITEM = 0,
                             MODE_SYSTEM = 1,
                             MODE_ROOM = 2,
                             MODE_GENERAL = 3;

    private static final String STATE_CUSTOM_LIMITATION_TEXT = "state_custom_limitation_text",
                                STATE_LIST_VIEW_SELECTIONS = "state_list_view_selections";

    /**
     * mRoomType and mItemId are not arguments; getLimitations looks them up in room and item mode.
     */
    private String mPropertyItemId,
                   mPropertyRoomId,
                   mPropertyId,
                   mRoomType,
                   mItemId,
                   mSystemId;

    /**
     * Rows handed to the adapter; each row's checked flag holds the user's current choice and is
     * what onSaveInstanceState saves.
     */
    private LimitationsAdapter.LimitationRowList mListViewRows;
    private int mMode;
    /**
     * Holds only the links that existed when the rows were built; applyChanges compares against it
     * to find newly checked and unchecked rows, and uses the stored link id to delete.
     */
    private HashMap<String, String> mEnabledLimitations = new HashMap<>(); // limitation id => property limitation link id

    private TextView mNoItemsTextView;
    private RecyclerView mLimitationsRecyclerView;
    private LimitationsAdapter mLimitationsAdapter;
    private AutoCompleteTextView mCustomLimitationTextView;
    private Spinner mScopeSpinner;
    private ImageButton mAddCustomLimitationButton;

    /**
     * Modes are chosen by precedence: an item id wins over a room id, then a property id together
     * with a system id, else general. E.g. item and room ids both set gives MODE_ITEM; a property
     * id without a system id gives MODE_GENERAL.
     */
    private void initializeClassProperties()
    {
        // Gather parameters
        mPropertyItemId = getArguments().getString(ARG_PROPERTY_ITEM_ID);
        mPropertyRoomId = getArguments().getString(ARG_PROPERTY_ROOM_ID);
        mPropertyId = getArguments().getString(ARG_PROPERTY_ID);
        mSystemId = getArguments().getString(ARG_SYSTEM_ID);

        if (mPropertyItemId != null)
            mMode = MODE_ITEM;
        else if (mPropertyRoomId != null)
            mMode = MODE_ROOM;
        else if ((mPropertyId != null) && (mSystemId != null))
            mMode = MODE_SYSTEM;
        else
            mMode = MODE_GENERAL;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Without this the fragment's onCreateOptionsMenu is not called and the Done action never
        // appears.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        inflater.inflate(R.menu.menu_edit_limitations, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result;

        if (item.getItemId() == R.id.action_done)
        {
            // applyChanges only starts the inserts and deletes; nothing here waits for their
            // results before the activity finishes.
            applyChanges();
            getActivity().setResult(Activity.RESULT_OK, new Intent());
            getActivity().finish();

            result = true;
        }
        else
            result = super.onOptionsItemSelected(item);

        return result;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // One helper serves both the mode's limitation list and the autocomplete descriptions.
        LimitationsTableHelper     lth   = new LimitationsTableHelper();

        // Must run first, since getLimitations and initializeRepresentableData both branch on
        // mMode.
        initializeClassProperties();

        // Get standard limitations
        ArrayList<Limitation> standardLimitations = getLimitations(lth);

        // Lowercasing both sides makes the order case-insensitive: "attic" sorts before
        // "Basement", whereas a plain compare puts "Basement" first because 'B' is below 'a'.
        Collections.sort(standardLimitations, (Limitation lhs, Limitation rhs) ->
        {
            // Ignore case
            return lhs.getDescription().toLowerCase().compareTo(rhs.getDescription().toLowerCase());
        });

        // Rows are built from the sorted list, so they appear in that order.
        initializeRepresentableData(standardLimitations);

        View root = inflater.inflate(R.layout.fragment_edit_limitations, container, false);

        initializeAddCustomLimitationLayout(lth.getAllDescriptions(), root);

        // Restore state
        if (savedInstanceState != null)
        {
            // Restoring must follow initializeRepresentableData, since it sets flags by index on
            // mListViewRows, and precede the adapter's creation so the adapter starts with the
            // restored flags.
            restoreCheckedLimitations(savedInstanceState);
            restoreCustomLimitationName(savedInstanceState);
        }

        initializeLimitationsRecyclerView(root);
        // Runs after the rows exist because the message depends on their count.
        initializeNoItemsTextView(root);

        return root;
    }

    private void initializeNoItemsTextView(View root)
    {
        mNoItemsTextView = (TextView)root.findViewById(R.id.no_items_text_view);

        handleNoItemsMessage();
    }

    private void handleNoItemsMessage()
    {
        // INVISIBLE, unlike GONE, keeps the view's space in the layout.
        int visibility = (mListViewRows.size() == 0) ? View.VISIBLE : View.INVISIBLE;
        mNoItemsTextView.setVisibility(visibility);
    }

    private void initializeLimitationsRecyclerView(View root)
    {
        // The callback writes each click back into the row, so mListViewRows always reflects the
        // current ticks.
        mLimitationsAdapter = new LimitationsAdapter(mListViewRows, new LimitationsAdapter.OnItemClickListener()
        {
            @Override
            public void onItemClick(int position, boolean isChecked)
            {
                mListViewRows.get(position).checked = isChecked;
            }
        });

        mLimitationsRecyclerView = (RecyclerView)root.findViewById(R.id.limitations_recycler_view);
        mLimitationsRecyclerView.setAdapter(mLimitationsAdapter);
    }

    /**
     * For each row it builds link values for the mode and compares the check state with
     * mEnabledLimitations: checked but not linked inserts a link, unchecked but linked deletes by
     * the stored link id, anything else is left alone. E.g. a row linked as L on open and now
     * unchecked deletes L.
     */
    private void applyChanges()
    {
        for (int position = 0; position < mLimitationsAdapter.getItemCount(); position++)
        {
            Limitation lim = mListViewRows.get(position).limitation;
            // The check state is read from the adapter, not from the row flag.
            boolean isChecked = mLimitationsAdapter.isItemChecked(position);

            ContentValues values = new ContentValues();

            values.put("limitation", lim.getId());

            // System and general mode both link at property level, matching getTableNameForMode.
            switch (mMode)
            {
            case MODE_ITEM:
                values.put("property_item", mPropertyItemId);
                break;

            case MODE_SYSTEM:
            case MODE_GENERAL:
                values.put("property", mPropertyId);
                break;

            case MODE_ROOM:
                if (!mRoomType.equalsIgnoreCase(lim.getRoomType()))
                    return;

                values.put("property_room", mPropertyRoomId);
                break;

            default:
                Log.w(TAG, "Unknown mode: " + mMode);
                break;
            }

            if (isChecked && !mEnabledLimitations.containsKey(lim.getId()))
            {
                // Newly checked, link it
                AsyncResourceManager.getInstance().insert(getTableNameForMode(mMode), values);
            }
            else if (!isChecked && mEnabledLimitations.containsKey(lim.getId()))
            {
                // Newly unchecked, remove the existing link
                AsyncResourceManager.getInstance().delete(getTableNameForMode(mMode), mEnabledLimitations.get(lim.getId()), values);
            }
        }
    }

    /**
     * Sets up the custom-limitation row: an autocomplete field, a scope spinner and an add button.
     */
    private void initializeAddCustomLimitationLayout(String[] allLimitationDescriptions, View root)
    {
        mCustomLimitationTextView = (AutoCompleteTextView)root.findViewById(R.id.custom_limitation_description);

        // Create and set up the Add Limitation auto-complete text view
        ArrayAdapter<String> allLimitationsAdapters = new ArrayAdapter<>(getActivity(),
                android.R.layout.simple_dropdown_item_1line,
                allLimitationDescriptions);
        mCustomLimitationTextView.setAdapter(allLimitationsAdapters);
        mCustomLimitationTextView.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after)
            {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count)
            {
            }

            @Override
            public void afterTextChanged(Editable editable)
            {
            }
        });

        // The scope spinner is only visible to admin users
        mScopeSpinner = (Spinner)root.findViewById(R.id.scope);

        PreferencesHelper preferencesHelper = new PreferencesHelper();
        // A non-admin user cannot change the spinner, and position 1 is forced, so postLimitation
        // always adds the current property id for them.
        if (!preferencesHelper.isUserAdminUser())
        {
            mScopeSpinner.setVisibility(View.GONE);
            mScopeSpinner.setSelection(1);

            // Hide shared border
            View borderLayout = root.findViewById(R.id.border_layout);
            borderLayout.setBackgroundColor(Color.TRANSPARENT);
        }

        mAddCustomLimitationButton = (ImageButton)root.findViewById(R.id.add_custom_limitation_button);
        mAddCustomLimitationButton.setOnClickListener(new View.OnClickListener()
        {
            // Builds a Limitation from the typed text and the mode, then hands it to
            // postLimitation.
            @Override
            public void onClick(View v)
            {
                // Add the limitation to the list if it has non-whitespace text
                String newLimitationDescription = mCustomLimitationTextView.getText().toString().trim();

                if (newLimitationDescription.isEmpty())
                {
                    // Whitespace-only input such as "   " is cleared and nothing is posted.
                    mCustomLimitationTextView.setText(null);
                    return;
                }

                Limitation l = new Limitation();

                l.setDescription(newLimitationDescription);

                // The type string follows the mode, and only the matching field (item id, room
                // type or system id) is filled; general mode sets none.
                if (mMode == MODE_ITEM)
                {
                    l.setType("item");
                    l.setItem(mItemId);
                }
                else if (mMode == MODE_ROOM)
                {
                    l.setType("room");
                    l.setRoomType(mRoomType);
                }
                else if (mMode == MODE_GENERAL)
                {
                    l.setType("general");
                }
                else if (mMode == MODE_SYSTEM)
                {
                    l.setType("system");
                    l.setSystem(mSystemId);
                }

                // Disabled until the insert returns, so repeated taps cannot post duplicates. It
                // is re-enabled whatever the result, so a failed insert can be tried again.
                mAddCustomLimitationButton.setEnabled(false);
                postLimitation(l);
                Utility.dismissSoftKeyboard(getActivity(), mCustomLimitationTextView);
            }
        });
    }

    /**
     * Null or empty saved text returns early, so nothing is posted.
     */
    private void restoreCustomLimitationName(Bundle savedInstanceState)
    {
        final String customText = savedInstanceState.getString(STATE_CUSTOM_LIMITATION_TEXT);

        if ((customText == null) || (customText.length() == 0))
            return;

        // A Handler built without a Looper uses the current thread's looper, here the main thread,
        // so the text is set on the UI thread 100 ms later.
        Handler h = new Handler();

        h.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                mCustomLimitationTextView.setText(customText);
            }
        }, 100);
    }

    private void restoreCheckedLimitations(Bundle savedInstanceState)
    {
        // onSaveInstanceState stores one entry per row in row order, so the flags are applied back
        // by index.
        boolean[] listViewSelections = savedInstanceState.getBooleanArray(STATE_LIST_VIEW_SELECTIONS);

        if (listViewSelections != null)
            for (int i = 0; i < listViewSelections.length; i++)
                mListViewRows.get(i).checked = listViewSelections[i];
    }

    /**
     * Each sorted limitation is looked up in the mode's link table for this owner. A link checks
     * the row and records its id; with no link, an inactive limitation is dropped and an active
     * one is shown unchecked. So inactive limitations appear only while they are still linked.
     * System mode shares the property-level branch.
     */
    private void initializeRepresentableData(ArrayList<Limitation> standardLimitations)
    {
        // Set up the LimitationRowList with the standard limitations and checked items
        mListViewRows = new LimitationsAdapter.LimitationRowList();

        if (mMode == MODE_ITEM)
        {
            PropertyItemLimitationsTableHelper plth = new PropertyItemLimitationsTableHelper();

            for (Limitation lim : standardLimitations)
            {
                LimitationsAdapter.LimitationRow row = new LimitationsAdapter.LimitationRow();

                row.limitation = lim;

                PropertyItemLimitation pil = plth.getByLimitationIdAndPropertyItemId(lim.getId(), mPropertyItemId);

                if (pil != null)
                {
                    mEnabledLimitations.put(lim.getId(), pil.getId());
                    row.checked = true;
                }
                else if (!lim.isActive())
                    continue;

                mListViewRows.add(row);
            }
        }
        else if (mMode == MODE_ROOM)
        {
            PropertyRoomLimitationsTableHelper plth = new PropertyRoomLimitationsTableHelper();

            for (Limitation lim : standardLimitations)
            {
                LimitationsAdapter.LimitationRow row = new LimitationsAdapter.LimitationRow();

                row.limitation = lim;

                PropertyRoomLimitation pil = plth.getByLimitationIdAndPropertyRoomId(lim.getId(), mPropertyRoomId);

                if (pil != null)
                {
                    mEnabledLimitations.put(lim.getId(), pil.getId());
                    row.checked = true;
                }
                else if (!lim.isActive())
                    continue;

                mListViewRows.add(row);
            }
        }
        else if ((mMode == MODE_GENERAL) || (mMode == MODE_SYSTEM))
        {
            PropertyLimitationsTableHelper plth = new PropertyLimitationsTableHelper();

            for (Limitation lim : standardLimitations)
            {
                LimitationsAdapter.LimitationRow row = new LimitationsAdapter.LimitationRow();

                row.limitation = lim;

                PropertyLimitation pil = plth.getByLimitationIdAndPropertyId(lim.getId(), mPropertyId);

                if (pil != null)
                {
                    mEnabledLimitations.put(lim.getId(), pil.getId());
                    row.checked = true;
                }
                else if (!lim.isActive())
                    continue;

                mListViewRows.add(row);
            }
        }
    }

    /**
     * Besides returning the mode's limitations, this sets mItemId or mRoomType, which later steps
     * and custom limitations rely on.
     */
    @Nullable
    private ArrayList<Limitation> getLimitations(LimitationsTableHelper lth)
    {
        ArrayList<Limitation> standardLimitations = null;

        if (mMode == MODE_ITEM)
        {
            PropertyItemsTableHelper pith = new PropertyItemsTableHelper();

            // The item id is looked up from the property item id; the limitations are then fetched
            // for that item within the property.
            mItemId = pith.getItemById(mPropertyItemId);
            standardLimitations = lth.getForItem(mItemId, mPropertyId);
        }
        else if (mMode == MODE_ROOM)
        {
            PropertyRoomsTableHelper prth = new PropertyRoomsTableHelper();

            // The room's type, not its id, selects the limitations, and it is later written to
            // custom room limitations.
            mRoomType = prth.getTypeById(mPropertyRoomId);
            standardLimitations = lth.getForRoomType(mRoomType, mPropertyId);
        }
        else if (mMode == MODE_GENERAL)
        {
            standardLimitations = lth.getGeneral(mPropertyId);
        }
        else if (mMode == MODE_SYSTEM)
        {
            standardLimitations = lth.getForSystem(mSystemId, mPropertyId);
        }

        return standardLimitations;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // One flag per row, in row order, which restoreCheckedLimitations reads back by index.
        boolean[] listViewSelections = new boolean[mListViewRows.size()];

        for (int i = 0; i < mListViewRows.size(); i++)
            listViewSelections[i] = mListViewRows.get(i).checked;

        outState.putBooleanArray(STATE_LIST_VIEW_SELECTIONS, listViewSelections);
        // Saved even when empty; restoreCustomLimitationName then skips it.
        outState.putString(STATE_CUSTOM_LIMITATION_TEXT, mCustomLimitationTextView.getText().toString());
    }

    /**
     * System and general share "property_limitations"; an unknown mode logs a warning and returns
     * null.
     */
    private static String getTableNameForMode(int mode)
    {
        String resourceRoute = null;

        switch (mode)
        {
        case MODE_ITEM:
            resourceRoute = "property_item_limitations";
            break;

        case MODE_SYSTEM:
        case MODE_GENERAL:
            resourceRoute = "property_limitations";
            break;

        case MODE_ROOM:
            resourceRoute = "property_room_limitations";
            break;

        default:
            Log.w(TAG, "Unknown mode: " + mode);
        }

        return resourceRoute;
    }

    /**
     * The insert into "limitations" runs through AsyncWorkManager, with a callback for the result.
     * A non-null result is taken as the new id: the limitation becomes a checked row, the list is
     * re-sorted and redrawn, the view scrolls to the row and the text is cleared. The button is
     * re-enabled in every case.
     */
    private void postLimitation(Limitation limitation)
    {
        ContentValues values = new ContentValues();

        values.put("description", limitation.getDescription());
        values.put("type", limitation.getType());
        // These three may be null, since only the field matching the mode was set.
        values.put("item", limitation.getItem());
        values.put("room_type", limitation.getRoomType());
        values.put("system", limitation.getSystem());

        // Spinner position 1 adds the current property id; for non-admin users this is always the
        // case.
        if (mScopeSpinner.getSelectedItemPosition() == 1)
            values.put("property", CyneVioApplication.getCurrentPropertyId());

        AsyncWorkManager.withResults().setAsyncWork(() -> ResourceManager.getInstance().insert("limitations", values)).setAsyncResult(result ->
        {
            if (result != null)
            {
                String limitationId = (String)result;
                limitation.setId(limitationId);

                LimitationsAdapter.LimitationRow row = new LimitationsAdapter.LimitationRow();

                // The new row is checked but not in mEnabledLimitations, so Done will insert a
                // link for it.
                row.checked = true;
                row.limitation = limitation;
                mListViewRows.add(row);
                mListViewRows.sort();
                handleNoItemsMessage();
                mLimitationsAdapter.notifyDataSetChanged();

                // The position is taken after sort() because sorting moves the new row.
                int rowPosition = mLimitationsAdapter.getPosition(row);

                mLimitationsRecyclerView.smoothScrollToPosition(rowPosition);
                mCustomLimitationTextView.setText(null);
            }

            mAddCustomLimitationButton.setEnabled(true);
        }).build();
    }
}
