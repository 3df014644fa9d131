package com.cynevio.mobile.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.widget.SimpleCursorAdapter;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.FilterQueryProvider;

import com.cynevio.mobile.R;
import com.cynevio.mobile.adapter.FindItemCursorAdapter;
import com.cynevio.mobile.data.ItemsTableHelper;
import com.cynevio.mobile.domain.Item;
import com.cynevio.mobile.misc.Log;
import com.cynevio.mobile.misc.LogUtils;

/**
 * Dialog for picking one item of the metadata by typing part of its name. OK is enabled only
 * while a suggested item is picked, and reports it through
 * {@link FindItemDialogListener#onFindItemDialogPositiveClick}; the host tells the uses apart by
 * the dialog's tag.
 */
public class FindItemDialogFragment extends BaseAnalyticDialogFragment {

    private static final String TAG = LogUtils.makeLogTag(FindItemDialogFragment.class);

    private static final String ARG_TITLE_RES = "arg_title_res";

    /**
     * Implemented by the host activity.
     */
    public interface FindItemDialogListener {
        void onFindItemDialogPositiveClick(FindItemDialogFragment dialog);
    }

    private FindItemDialogListener mListener;
    private ItemsTableHelper mItemsTableHelper;
    private AutoCompleteTextView mItemTextView;
    private AlertDialog mAlertDialog;

    /**
     * The picked item. Null until a suggestion is picked, and again once the text is edited
     * away from its name.
     */
    private Item mFoundItem;

    public static FindItemDialogFragment newInstance(int titleRes) {
        FindItemDialogFragment fragment = new FindItemDialogFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_TITLE_RES, titleRes);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * @return the picked item, or null when none is picked.
     */
    public Item getFoundItem() {
        return mFoundItem;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (FindItemDialogListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement FindItemDialogListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public @NonNull Dialog onCreateDialog(Bundle savedInstanceState) {
        mItemsTableHelper = new ItemsTableHelper();

        View rootView = getActivity().getLayoutInflater().inflate(R.layout.dialog_find_item, null);
        mItemTextView = (AutoCompleteTextView) rootView.findViewById(R.id.find_item_text);

        final FindItemCursorAdapter adapter = new FindItemCursorAdapter(getActivity(),
                android.R.layout.simple_dropdown_item_1line, null,
                new String[] { ItemsTableHelper.KEY_NAME },
                new int[] { android.R.id.text1 },
                0);
        adapter.setFilterQueryProvider(new FilterQueryProvider() {
            @Override
            public Cursor runQuery(CharSequence constraint) {
                return mItemsTableHelper.search(constraint);
            }
        });
        adapter.setCursorToStringConverter(new SimpleCursorAdapter.CursorToStringConverter() {
            @Override
            public CharSequence convertToString(Cursor cursor) {
                return cursor.getString(cursor.getColumnIndex(ItemsTableHelper.KEY_NAME));
            }
        });
        mItemTextView.setAdapter(adapter);

        mItemTextView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The cursor belongs to the adapter, so it is not closed here.
                Cursor cursor = (Cursor) parent.getItemAtPosition(position);
                String itemId = cursor.getString(cursor.getColumnIndex("id"));
                mFoundItem = mItemsTableHelper.getById(itemId);
                Log.d(TAG, "Picked item: " + mFoundItem);
                updateOkButton();
            }
        });

        mItemTextView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // no-op
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // no-op
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Typing after a pick drops it, unless the text is still the picked name (the
                // pick itself writes the name into the field).
                if (mFoundItem != null && !s.toString().equals(mFoundItem.getName())) {
                    mFoundItem = null;
                }
                updateOkButton();
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        int titleRes = getArguments().getInt(ARG_TITLE_RES);
        if (titleRes != 0) {
            builder.setTitle(titleRes);
        }
        builder.setView(rootView)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (mFoundItem != null && mListener != null) {
                            mListener.onFindItemDialogPositiveClick(FindItemDialogFragment.this);
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, null);

        mAlertDialog = builder.create();
        return mAlertDialog;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The positive button exists only once the dialog is shown.
        updateOkButton();
    }

    @Override
    public void onDestroyView() {
        // The adapter owns the last query's cursor; close it along with the dialog.
        if (mItemTextView != null && mItemTextView.getAdapter() != null) {
            ((FindItemCursorAdapter) mItemTextView.getAdapter()).changeCursor(null);
        }
        super.onDestroyView();
    }

    private void updateOkButton() {
        if (mAlertDialog != null && mAlertDialog.getButton(DialogInterface.BUTTON_POSITIVE) != null) {
            mAlertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(mFoundItem != null);
        }
    }
}
