/*
 * Edits one specification's stored value for either a property or a property item, chosen by which
 * argument id is present, and writes changes to the matching table. onCreate resolves the resource
 * id, its kind and the Specification. onCreateView loads the stored rows and builds an input
 * control for the specification type: a switch, a text field, a radio group or a grid. Listeners
 * record edits in mNewSingleValue or in the adapter, and onPause compares them with
 * mOriginalSingleValue to insert, update or delete rows, then notifies the host activity through
 * Callbacks. addNewValue writes a single added value right away rather than at pause.
 */
package com.cynevio.mobile.fragment;

import android.app.Activity;
import android.content.ContentValues;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;

import com.cynevio.mobile.R;
import com.cynevio.mobile.adapter.InspectionSpecificationValueAdapter;
import com.cynevio.mobile.data.AsyncResourceManager;
import com.cynevio.mobile.data.PropertyItemSpecificationsTableHelper;
import com.cynevio.mobile.data.PropertySpecificationsTableHelper;
import com.cynevio.mobile.data.ResourceManager;
import com.cynevio.mobile.data.SpecificationsTableHelper;
import com.cynevio.mobile.domain.HasSpecification;
import com.cynevio.mobile.domain.Specification;
import com.cynevio.mobile.misc.Log;
import com.cynevio.mobile.misc.LogUtils;
import com.cynevio.mobile.misc.Utility;

import java.util.ArrayList;
import java.util.LinkedHashSet;

/**
 * Single-valued types keep the stored value in mOriginalSingleValue and the pending edit in
 * mNewSingleValue. Only their first stored row is read, updated or deleted.
 */
public class InspectionSpecificationDetailFragment extends Fragment {
	private static final String TAG = LogUtils.makeLogTag(InspectionSpecificationDetailFragment.class);
	/**
	 * Exactly one of the property or property item ids is expected. If both are given, the
	 * property id wins because onCreate checks it first.
	 */
	public static final String ARG_PROPERTY_ID = "arg_property_id";
	public static final String ARG_PROPERTY_ITEM_ID = "arg_property_item_id";
	public static final String ARG_SPECIFICATION_ID = "arg_property_specification_id";

	/**
	 * These type codes select both the table in getTableName and the resource column in
	 * getContentValues.
	 */
	private static final int SPECIFICATION_TYPE_PROPERTY = 1;
	private static final int SPECIFICATION_TYPE_PROPERTY_ITEM = 2;
	/**
	 * Stays 0 when neither id argument is present, and getTableName then returns null.
	 */
	private int mSpecificationType;

	private String mResourceId;
	private Specification mSpecification;
	/**
	 * Rows already stored for this specification and resource. For single-valued types, element 0
	 * is the row that gets updated or deleted.
	 */
	private ArrayList<? extends HasSpecification> mHasSpecificationMap;
	/**
	 * Set only for a multi-value enum. It collects the additions and deletions that
	 * handleEnumMultiValues writes.
	 */
	private InspectionSpecificationValueAdapter mMultiValueAdapter;
	/**
	 * Null means nothing is stored yet, which makes the save step insert rather than update.
	 */
	private String mOriginalSingleValue;
	/**
	 * Null means no edit was made. An empty string means the value was cleared, either by the
	 * reset button or by emptying the text field.
	 */
	private String mNewSingleValue;
	/**
	 * Starts as the no-op instance, so notifications before attach or after detach do nothing.
	 */
	private Callbacks mCallbacks = sDummyCallbacks;

	private static Callbacks sDummyCallbacks = new Callbacks() {
		@Override
		public void onSpecificationValuesChanged() {
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Get resource id and initialize correct member variable
		mResourceId = getArguments().getString(ARG_PROPERTY_ID);
		if (mResourceId != null) {
			mSpecificationType = SPECIFICATION_TYPE_PROPERTY;
		} else {
			mResourceId = getArguments().getString(ARG_PROPERTY_ITEM_ID);
			if (mResourceId != null) {
				mSpecificationType = SPECIFICATION_TYPE_PROPERTY_ITEM;
			} else {
				Log.e(TAG, "Must include arg_property_id or arg_property_item_id");
				// finish() does not end onCreate. The code continues with a null resource id and
				// type 0.
				getActivity().finish();
			}
		}

		String specificationId = getArguments().getString(ARG_SPECIFICATION_ID);
		Log.d(TAG, "specifiedId:" + mResourceId);
		Log.d(TAG, "specificationId:" + specificationId);
		SpecificationsTableHelper specHelper = new SpecificationsTableHelper();
		// Later code treats a null mSpecification as nothing to show and nothing to save.
		mSpecification = specHelper.getById(specificationId);
	}

	@SuppressWarnings("unchecked")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		int layoutResource;
        // The multi-value enum gets its own layout. Each layout must supply the views looked up by
        // id below.
        if (mSpecification != null && "enum".equals(mSpecification.getType()) && mSpecification.isMultiValue()) {
        	layoutResource = R.layout.fragment_inspection_specification_detail_enum_multi_value;
        }
        else {
        	layoutResource = R.layout.fragment_inspection_specification_detail;
        }
		final View rootView = inflater.inflate(layoutResource, container, false);
		final FrameLayout valuesFrame = (FrameLayout) rootView.findViewById(R.id.specification_value_container);

		// With no specification or an unknown type the list is empty, so every size check below
		// sees zero.
		if (mSpecification != null && mSpecificationType == SPECIFICATION_TYPE_PROPERTY) {
			PropertySpecificationsTableHelper propSpecHelper = new PropertySpecificationsTableHelper();
			mHasSpecificationMap = propSpecHelper.getBySpecificationIdAndPropertyId(mSpecification.getId(), mResourceId);
		} else if (mSpecification != null && mSpecificationType == SPECIFICATION_TYPE_PROPERTY_ITEM) {
			PropertyItemSpecificationsTableHelper propSpecHelper = new PropertyItemSpecificationsTableHelper();
			mHasSpecificationMap = propSpecHelper.getBySpecificationIdAndPropertyItemId(mSpecification.getId(), mResourceId);
		} else {
			mHasSpecificationMap = new ArrayList<HasSpecification>();
		}

		if (mSpecification != null) {
			TextView label = (TextView) rootView.findViewById(R.id.specificaton_name);
			label.setText(mSpecification.getName());

			if ("boolean".equals(mSpecification.getType())) {
				final Switch toggle = new Switch(getActivity());
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				toggle.setLayoutParams(layoutParams);

				if (mHasSpecificationMap.size() > 0) {
					mOriginalSingleValue = mHasSpecificationMap.get(0).getValue();
					// Boolean.valueOf yields true only for "true", ignoring case, so any other
					// stored text shows as off.
					toggle.setChecked(Boolean.valueOf(mOriginalSingleValue));
				}

				// The listener is attached after the initial setChecked, so the stored state is
				// not counted as an edit.
				toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						// Toggling a stored "false" on and then off again leaves "false", which
						// equals the original, so nothing is written.
						mNewSingleValue = String.valueOf(toggle.isChecked());
					}
				});

				valuesFrame.addView(toggle);
			} else if ("alphanumeric".equals(mSpecification.getType()) || "numeric".equals(mSpecification.getType())) {
				final EditText et = new EditText(getActivity());
                final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				et.setLayoutParams(layoutParams);
				et.setHint(R.string.enter_value);
				et.setSingleLine();
				
				if("numeric".equals(mSpecification.getType()) ) {
					// The raw input type only picks the keyboard. The filter below decides which
					// characters are accepted.
					et.setRawInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                    et.setFilters(new InputFilter[]{
                            new InputFilter() {
                                @Override public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                                    // Returning "" drops the whole inserted text and returning
                                    // null accepts it. For example, typing "." into "1.5" finds a
                                    // dot at index 1 and is rejected, a lone "." into an empty
                                    // field is rejected, and pasting "12a" is dropped entirely
                                    // because of the 'a'.
                                    for(int i = start; i < end; i++){ // enforce 1 or less decimal points in entered value
                                        if(source.charAt(i) == '.' && dest.toString().indexOf('.') > 0) {
                                            return "";
                                        } else if(source.length() == 1 && source.charAt(0) == '.' && dest.length() == 0) {
                                            return "";
                                        } else if(!Character.isDigit(source.charAt(i)) && source.charAt(i) != '.') {
                                            return "";
                                        }
                                    }
                                return null;
                            }
                        }
                    });
				}

				// The text is set before the watcher is added, so prefilling does not set
				// mNewSingleValue.
				if (mHasSpecificationMap.size() > 0) {
					mOriginalSingleValue = mHasSpecificationMap.get(0).getValue();
					et.setText(mOriginalSingleValue);
				}

				et.addTextChangedListener(new TextWatcher() {
					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {
						
					}

					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {
					}

					@Override
					public void afterTextChanged(Editable s) {
						// Stores the full text after every change. Trimming waits until
						// handleAlphanumericValue.
						mNewSingleValue = et.getText().toString();
					}
				});

				et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						// Runs on both gaining and losing focus.
						Utility.dismissSoftKeyboard(getActivity(), et);
					}
				});

				et.setOnEditorActionListener(new TextView.OnEditorActionListener() {
		            @Override
		            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		                boolean handled = false;
		                // Covers both the IME Done action and a hardware Enter key-down. Returning
		                // true consumes the event.
		                if (actionId == EditorInfo.IME_ACTION_DONE || (event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
		                	Utility.dismissSoftKeyboard(getActivity(), et);
		                    handled = true;
		                }
		                return handled;
		            }

		        });

				valuesFrame.addView(et);
			} else if ("enum".equals(mSpecification.getType())) {
				
				//show the "Add New" button if it's not a "strict" specification
				Button addNewValueButton = (Button)rootView.findViewById(R.id.add_new_button);
				// For a strict specification the button keeps whatever visibility the layout gives
				// it.
				if(!mSpecification.isStrict()) {
					addNewValueButton.setVisibility(View.VISIBLE);
					addNewValueButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							showAddNewItemDialog();
						}
					});
				}
				
				if (mSpecification.isMultiValue()) {
					GridView gridView = (GridView)inflater.inflate(R.layout.inspection_specifications_gridview, null);					
					// The adapter gets the stored rows and tracks the pending additions and
					// deletions that handleEnumMultiValues reads back.
					mMultiValueAdapter = new InspectionSpecificationValueAdapter(getActivity(), mSpecification, (ArrayList<HasSpecification>)mHasSpecificationMap);
					gridView.setAdapter(mMultiValueAdapter);
					valuesFrame.addView(gridView);
				} else {
					final RadioGroup group = (RadioGroup) inflater.inflate(R.layout.template_specification_enum_single_value_group, null);
					//A previously set value is offered even if the Specification no longer lists it
		            float density = getResources().getDisplayMetrics().density;
		            // Converts 16 dp to pixels; for example, a density of 2.0 gives 32 px.
		            final int rbMargin = (int)(16 * density);
					// LinkedHashSet keeps the specification's order and drops duplicates, so each
					// option gets one button. A stored value that is not listed is appended last.
					LinkedHashSet<String> allValues = new LinkedHashSet<String>(mSpecification.getValues());
					if(mHasSpecificationMap.size() == 1) {
						String value = mHasSpecificationMap.get(0).getValue();
						if(value != null && !allValues.contains(value))
							allValues.add(mHasSpecificationMap.get(0).getValue());
					}
					for (final String value : allValues) {
						final RadioButton rb = new RadioButton(getActivity());
						RadioGroup.LayoutParams  layoutParams = new RadioGroup.LayoutParams (LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
						layoutParams.setMargins(rbMargin,rbMargin,0,rbMargin);
						rb.setLayoutParams(layoutParams);
						// Buttons must be children of the RadioGroup so that checking one unchecks
						// the others.
						group.addView(rb);
						rb.setText(value);

						if (mHasSpecificationMap.size() > 0) {
							// This is reassigned on every pass with the same row-0 value. The
							// match is checked before the listener is attached, so the
							// preselection is not counted as an edit.
							mOriginalSingleValue = mHasSpecificationMap.get(0).getValue();
							if (value.equals(mOriginalSingleValue)) {
								rb.setChecked(true);
							}
						}

						rb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
							@Override
							public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
								// Checking a new button also fires this listener for the
								// previously checked button with false. The guard keeps that event
								// from overwriting the choice.
								if (isChecked) {
									mNewSingleValue = buttonView.getText().toString();
								}
							}
						});
					}
					
					valuesFrame.addView(group);
					final Button resetButton = (Button)rootView.findViewById(R.id.reset_button);
					resetButton.setVisibility(View.VISIBLE);
					resetButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// clearCheck only unchecks buttons, and the listener ignores unchecks,
							// so the value set next is the one kept.
							group.clearCheck();
							if(mOriginalSingleValue == null)
								mNewSingleValue = null;
							else mNewSingleValue = "";//empty string sentinel value indicates no value
						}
					});
				}
			}
		}

		return rootView;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host activity must implement Callbacks, otherwise attaching fails.
		if (!(activity instanceof Callbacks)) {
			throw new IllegalStateException("Activity must implement fragment's callbacks.");
		}
		mCallbacks = (Callbacks) activity;
	}

	@Override
    public void onPause() {
    	super.onPause();

    	// Saving runs on every pause. The type strings match the ones used to pick the control in
    	// onCreateView.
    	if (mSpecification != null) {
    		if (mSpecification.getType().equals("boolean")) {
    			handleBooleanValue();
    		} else if (mSpecification.getType().equals("alphanumeric") || mSpecification.getType().equals("numeric")) {
    			handleAlphanumericValue();
    		} else if (mSpecification.getType().equals("enum")) {
    			if (mSpecification.isMultiValue()) {
    				handleEnumMultiValues();
    			} else {
    				handleEnumSingleValue();
    			}
    		}
    	}
    }

	@Override
	public void onDetach() {
		super.onDetach();
		// Restores the no-op instance so late notifications do not reach a detached activity.
		mCallbacks = sDummyCallbacks;
	}

	private void handleBooleanValue() {
		Log.d(TAG, "Specification type: boolean");
		// A boolean is never deleted. A changed value is inserted when nothing is stored,
		// otherwise it updates row 0.
		if (mNewSingleValue != null && !mNewSingleValue.equals(mOriginalSingleValue)) {
			if (mOriginalSingleValue == null) {
				Log.d(TAG, String.format("New boolean value set to %s", mNewSingleValue));
				insertSingleValue();
			} else {
				Log.d(TAG, String.format("Boolean value changed from %s to %s", mOriginalSingleValue, mNewSingleValue));
				ContentValues vals = getContentValues(mSpecification.getId(), mResourceId, mNewSingleValue);
				AsyncResourceManager.getInstance().update(getTableName(), mHasSpecificationMap.get(0).getId(), vals);
			}
			mCallbacks.onSpecificationValuesChanged();
		} else {
			Log.d(TAG, "Boolean value not changed");
		}
	}

	/**
	 * Stores the first value and keeps its row as the original, so a later pause updates that
	 * row instead of inserting another one.
	 */
	private void insertSingleValue() {
		// After a non-null insert result, the rows are reloaded so that get(0) holds the new row
		// for later updates and deletes. If the result is null, the original stays null and the
		// next pause with an edit tries the insert again. The pending value is cleared either way,
		// so the same edit is not reapplied.
		ContentValues vals = getContentValues(mSpecification.getId(), mResourceId, mNewSingleValue);
		if (ResourceManager.getInstance().insert(getTableName(), vals) != null) {
			mHasSpecificationMap = mSpecificationType == SPECIFICATION_TYPE_PROPERTY
					? new PropertySpecificationsTableHelper().getBySpecificationIdAndPropertyId(mSpecification.getId(), mResourceId)
					: new PropertyItemSpecificationsTableHelper().getBySpecificationIdAndPropertyItemId(mSpecification.getId(), mResourceId);
			mOriginalSingleValue = mNewSingleValue;
		}
		mNewSingleValue = null;
	}

	public String getTableName() {
		String tableName;
		// Returns null for type 0, which onCreate leaves when neither id argument is present.
		switch (mSpecificationType) {
			case SPECIFICATION_TYPE_PROPERTY:
				tableName = "property_specifications";
				break;
			case SPECIFICATION_TYPE_PROPERTY_ITEM:
				tableName = "property_item_specifications";
				break;
			default:
				tableName = null;
		}
		return tableName;
	}

	private void handleAlphanumericValue() {
		Log.d(TAG, "Specification type: alphanumeric/numeric");
		// Trimming happens after the inequality check. With an original of "abc" and input "abc ",
		// the check sees a difference, the trimmed value equals the original, nothing is written,
		// and the callback still fires.
		if (mNewSingleValue != null && !mNewSingleValue.equals(mOriginalSingleValue)) {
			mNewSingleValue = mNewSingleValue.trim();
			// Typing and then erasing text when nothing was stored writes nothing.
			if (mOriginalSingleValue == null && mNewSingleValue.isEmpty()) {
				Log.d(TAG, "Alphanumeric value not changed");
			} else {
				if (mOriginalSingleValue == null) {
					Log.d(TAG, String.format("New alphanumeric value set to %s", mNewSingleValue));
					insertSingleValue();
				} else {
					if (!mOriginalSingleValue.equals(mNewSingleValue)) {
						if (mNewSingleValue.isEmpty()) {
							Log.d(TAG, String.format("Alphanumeric value was %s, but is now cleared", mOriginalSingleValue));
							// Clearing a stored value deletes its row instead of saving an empty
							// string.
							AsyncResourceManager.getInstance().delete(getTableName(), mHasSpecificationMap.get(0).getId());
						} else {
							Log.d(TAG, String.format("Alphanumeric value changed from '%s' to '%s'", mOriginalSingleValue, mNewSingleValue));
							ContentValues vals = getContentValues(mSpecification.getId(), mResourceId, mNewSingleValue);
							AsyncResourceManager.getInstance().update(getTableName(), mHasSpecificationMap.get(0).getId(), vals);
						}
					}
				}
				mCallbacks.onSpecificationValuesChanged();
			}
		} else {
			Log.d(TAG, "Alphanumeric value not changed");
		}
	}

	private void handleEnumSingleValue() {
		Log.d(TAG, "Specification type: enum-singleValue");
		// Null means no radio button was touched, or the pending value was cleared by
		// showAddNewItemDialog or insertSingleValue.
		if (mNewSingleValue == null ) {
			Log.d(TAG, "Enum-singleValue value not changed");
		} else {
			// Property does not contain a value yet
			if (mOriginalSingleValue == null && !mNewSingleValue.isEmpty()) {
				Log.d(TAG, String.format("New enum-singleValue value set to %s", mNewSingleValue));
				insertSingleValue();
			} else { // There was a prior single value
				// The reset button produces "" only when mOriginalSingleValue is non-null, so this
				// branch works on an existing row 0.
				if(mNewSingleValue.isEmpty()) {// the value was cleared
					Log.d(TAG, String.format("Enum single-value value was %s, but is now cleared", mOriginalSingleValue));
					AsyncResourceManager.getInstance().delete(getTableName(), mHasSpecificationMap.get(0).getId());
				}
				else if (!mOriginalSingleValue.equals(mNewSingleValue)) {
					Log.d(TAG, String.format("Enum-singleValue value changed from %s to %s", mOriginalSingleValue, mNewSingleValue));
					ContentValues vals = getContentValues(mSpecification.getId(), mResourceId, mNewSingleValue);
					AsyncResourceManager.getInstance().update(getTableName(), mHasSpecificationMap.get(0).getId(), vals);
				}
			}
			// Fires on any non-null pending value, including one equal to the original.
			mCallbacks.onSpecificationValuesChanged();
		}
	}

	private void handleEnumMultiValues() {
		// Additions are inserted as new rows and deletions are removed by row id. The callback
		// fires only when either list is non-empty.
		ArrayList<String> newValues = (ArrayList<String>) mMultiValueAdapter.getValuesToAdd();
		ArrayList<String> deletedIds = (ArrayList<String>) mMultiValueAdapter.getIdsToDelete();
		Log.d(TAG, "New property-specification values: " + newValues);
		Log.d(TAG, "Deleted property-specification ids: " + deletedIds);

		for (String value : newValues) {
			ContentValues vals = getContentValues(mSpecification.getId(), mResourceId, value);
			AsyncResourceManager.getInstance().insert(getTableName(), vals);
		}

		for (String id : deletedIds) {
			AsyncResourceManager.getInstance().delete(getTableName(), id);
		}

		if (newValues.size() > 0 || deletedIds.size() > 0) {
			mCallbacks.onSpecificationValuesChanged();
		}
	}
	
    // ############# Helper functions ###############

	public boolean valueIsSelected(String value) {
		// An inactive single-value specification reports false. Otherwise the adapter answers when
		// it exists, which happens only for a multi-value enum after view creation, and the
		// Specification answers when it does not.
		if(!mSpecification.isMultiValue() && !mSpecification.isActive())
			return false;
		
		if(mMultiValueAdapter != null) 
			return mMultiValueAdapter.valueIsUnique(value);
		
		return mSpecification.isValueUnique(value);
	}

	/**
	 * Returns proper set of ContentValues for the type specified by mSpecificationType, with correct field names
	 */
	private ContentValues getContentValues(String specificationId, String resourceId, String value) {
		ContentValues vals = new ContentValues();
    	// Both kinds share the specification and value columns and differ only in the resource
    	// column name. Type 0 returns empty ContentValues.
    	switch (mSpecificationType) {
		case SPECIFICATION_TYPE_PROPERTY:
	    	vals.put("specification", specificationId);
	    	vals.put("property", resourceId);
	    	vals.put("value", value);
			break;
		case SPECIFICATION_TYPE_PROPERTY_ITEM:
	    	vals.put("specification", specificationId);
	    	vals.put("property_item", resourceId);
	    	vals.put("value", value);
			break;
		default:
		}
		return vals;
	}

	public void showAddNewItemDialog() {
		// Clearing the pending value means a radio choice made before opening the dialog is not
		// written at the next pause.
		mNewSingleValue = null;
		EditTextDialogFragment dialog = new EditTextDialogFragment();
		dialog.setTitle(R.string.add_new);
		dialog.show(getFragmentManager(), "addNew");
	}

	/**
	 * Writes immediately instead of waiting for onPause. A multi-value specification always gets a
	 * new row. A single value is inserted when nothing was stored, and then kept as the original,
	 * or otherwise replaces the first stored row.
	 */
	public void addNewValue(String text) {
		if(mSpecification.isMultiValue())
		{
			ContentValues vals = getContentValues(mSpecification.getId(), mResourceId, text);
			AsyncResourceManager.getInstance().insert(getTableName(), vals);
		}
		else {
			if (mOriginalSingleValue == null) {
				Log.d(TAG, String.format("New enum-singleValue value set to %s", text));
				// insertSingleValue reads the value from mNewSingleValue, so it must be set first.
				mNewSingleValue = text;
				insertSingleValue();
			} else {
				Log.d(TAG, String.format("Enum-singleValue value changed from %s to %s", mOriginalSingleValue, text));
				ContentValues vals = getContentValues(mSpecification.getId(), mResourceId, text);
				// mOriginalSingleValue is left unchanged here.
				AsyncResourceManager.getInstance().update(getTableName(), mHasSpecificationMap.get(0).getId(), vals);
			}
		}
	}

	/**
	 * Implemented by the host activity, which is checked in onAttach. It is invoked after the save
	 * steps write or find a change.
	 */
	public interface Callbacks {
		public void onSpecificationValuesChanged();
	}
}
