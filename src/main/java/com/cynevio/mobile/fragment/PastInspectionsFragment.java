package com.cynevio.mobile.fragment;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.cynevio.mobile.InspectionService;
import com.cynevio.mobile.R;
import com.cynevio.mobile.data.InspectionStatusesTableHelper;
import com.cynevio.mobile.domain.Property;
import com.cynevio.mobile.misc.InspectionListItemHolder;
import com.cynevio.mobile.misc.Log;
import com.cynevio.mobile.misc.LogUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment listing past inspections.
 */
public class PastInspectionsFragment extends Fragment
    implements ServiceConnection, InspectionService.Callback {
  /**
   * Log tag derived from the class, shared by every log call in this fragment.
   */
  private static final String TAG = LogUtils.makeLogTag(PastInspectionsFragment.class);

  // State saving
  private static final String STATE_ACTIVATED_POSITION = "activated_position";
  private static final String STATE_PROPERTIES = "properties";

  // Tag used for finding the fragment after the Activity is recreated
  private static final String TAG_PROPERTIES_FRAGMENT = "properties_fragment";

  // Indicates that the incorporating Activity is operating in two-pane mode.
  public static final String ARG_TWO_PANE = "arg_two_pane";

  // References to views
  private ListView mInspections;

  // References to fragments
  private PropertiesListFragment mPropertiesFragment;

  // References to external components
  private InspectionService mInspectionService;

  /**
   * A callback interface that all Activities containing this fragment must implement. This
   * mechanism allows activities to be notified of property selections.
   */
  public interface Callbacks {
    /** Callback for when an item has been selected. */
    void onItemSelected(Property property);
    /** Callback for when an indeterminate amount of work must be done. */
    void showProgressIndicator();
    /** Callback for when indeterminate work has finished. */
    void hideProgressIndicator();
    /** Callback for checking if the activity is showing a two-pane layout. */
    boolean isTwoPane();
  }

  /** A dummy implementation of the {@link Callbacks} interface that does nothing. */
  private static Callbacks sDummyCallbacks = new Callbacks() {
    @Override
    public void onItemSelected(Property property) {
    }
    @Override
    public void showProgressIndicator() {
    }

    @Override
    public void hideProgressIndicator() {
    }

    @Override
    public boolean isTwoPane() {
      return false;
    }
  };

  /**
   * Starts as the no-op implementation, so callbacks fired before onAttach or after onDetach do
   * nothing, and isTwoPane reports false.
   */
  private Callbacks mCallbacks = sDummyCallbacks;

  public PastInspectionsFragment() {
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);

    // Activities containing this fragment must implement its callbacks.
    if (!(activity instanceof Callbacks)) {
      // Fails fast at attach time rather than with a ClassCastException on the first callback.
      throw new IllegalStateException("Activity must implement fragment's callbacks.");
    }

    mCallbacks = (Callbacks) activity;
  }

  @Override
  public void onDetach() {
    super.onDetach();

    // Reset the active callbacks interface to the dummy implementation.
    mCallbacks = sDummyCallbacks;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Null on first creation. After the Activity is recreated this finds the retained fragment
    // added in onOperationCompleted, with the properties already loaded.
    mPropertiesFragment = (PropertiesListFragment)
        getFragmentManager().findFragmentByTag(TAG_PROPERTIES_FRAGMENT);
  }

  @Override
  public View onCreateView(
      LayoutInflater inflater,
      ViewGroup container,
      Bundle savedInstanceState) {
    final View view = inflater.inflate(R.layout.fragment_past_inspections, container, false);

    mInspections = (ListView) view.findViewById(android.R.id.list);
    mInspections.setEmptyView(view.findViewById(R.id.no_open_inspections_view));

    // Notify the container that this property has been selected
    mInspections.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes the retained fragment's list, which is the same list the adapter
        // was built from, so rows and properties line up.
        mCallbacks.onItemSelected(mPropertiesFragment.getProperties().get(position));
      }
    });

    // Without retained data the list stays empty until onOperationCompleted sets the adapter.
    if (mPropertiesFragment != null) {
      mInspections.setAdapter(
          new PastInspectionsAdapter(getActivity(), mPropertiesFragment.getProperties()));
    }
    // Single-choice mode, and so a highlighted row, is used only when the Activity shows two
    // panes.
    setActivateOnItemClick(mCallbacks.isTwoPane());

    if (savedInstanceState != null && savedInstanceState.containsKey(STATE_ACTIVATED_POSITION)) {
      // May be -1 (INVALID_POSITION) when nothing was selected at save time.
      mInspections.setSelection(savedInstanceState.getInt(STATE_ACTIVATED_POSITION));
    }

    return view;
  }

  /** Turns on activate-on-click mode. When this mode is on, list items will be given the 'activated' state when touched. */
  private void setActivateOnItemClick(boolean activateOnItemClick) {
    // When setting CHOICE_MODE_SINGLE, ListView will automatically give items the 'activated'
    // state when touched.
    final int choiceMode = activateOnItemClick ? AbsListView.CHOICE_MODE_SINGLE
        : AbsListView.CHOICE_MODE_NONE;
    mInspections.setChoiceMode(choiceMode);
  }

  @Override
  public void onStart() {
    super.onStart();
    final Intent bindIntent = new Intent(getActivity(), InspectionService.class);
    // Bound in onStart and unbound in onStop. onServiceConnected arrives later, asynchronously.
    getActivity().bindService(bindIntent, this, Context.BIND_AUTO_CREATE);
  }

  @Override
  public void onStop() {
    super.onStop();
    // Non-null only once onServiceConnected has run. The callback is cleared before unbinding so
    // the service drops its reference to this fragment.
    if (mInspectionService != null) {
      mInspectionService.setCallback(null);
    }
    getActivity().unbindService(PastInspectionsFragment.this);
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Stores -1 when no row is selected.
    outState.putInt(STATE_ACTIVATED_POSITION, mInspections.getSelectedItemPosition());
  }

  @Override
  public void onServiceConnected(
      final ComponentName componentName, final IBinder iBinder) {
    mInspectionService = ((InspectionService.LocalBinder) iBinder).getService();
    mInspectionService.setCallback(PastInspectionsFragment.this);

    // Fetches only when there is no retained data. A recreated fragment that kept its properties
    // skips the fetch.
    if ((mPropertiesFragment == null || mPropertiesFragment.getProperties().isEmpty())
        && mInspectionService != null) {
      // Hidden again in onOperationCompleted.
      mCallbacks.showProgressIndicator();

      final InspectionService.InspectionParams params = new InspectionService.InspectionParams();
      params.addRequiredInspectionStatus(InspectionStatusesTableHelper.STATUS_POSTED);

      mInspectionService.fetchProperties(params);
    }
  }

  @Override
  public void onServiceDisconnected(ComponentName componentName) {
    Log.e(TAG, "onServiceDisconnected");
    mInspectionService = null;
  }

  @Override
  public void onOperationProgress(int progress) {
    // Do nothing for now
  }

  @Override
  public void onOperationCompleted(InspectionService.PropertiesList result) {
    // The new fragment is added under the tag so onCreate can find it after the Activity is
    // recreated.
    if (mPropertiesFragment != null) {
      getFragmentManager().beginTransaction().remove(mPropertiesFragment).commit();
    }
    mPropertiesFragment = new PropertiesListFragment();
    final List<Property> propertyList = result.getProperties();
    if (propertyList != null) {
      mPropertiesFragment.setProperties(result.getProperties());
    }

    getFragmentManager().beginTransaction()
        .add(mPropertiesFragment, TAG_PROPERTIES_FRAGMENT)
        .commit();
    mInspections.setAdapter(new PastInspectionsAdapter(getActivity(), result.getProperties()));
    mCallbacks.hideProgressIndicator();
  }

  // Adapters for storing data and mapping it to views

  private static class PastInspectionsAdapter extends ArrayAdapter<Property> {
    private final LayoutInflater mInflater;

    PastInspectionsAdapter(Context context, List<Property> properties) {
      super(context, R.layout.inspection_list_item, properties);
      mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      InspectionListItemHolder holder;

      // A recycled row already carries the holder set when it was inflated, so views are not
      // looked up again.
      if (convertView != null) {
        holder = (InspectionListItemHolder) convertView.getTag();
      } else {
        convertView = mInflater.inflate(R.layout.inspection_list_item, null);
        holder = new InspectionListItemHolder(convertView);
        convertView.setTag(holder);
      }

      final Property p = getItem(position);
      holder.setLine1Text(
          p.getFullAddress(),
          p.getAddressStreet(),
          p.getAddressStreetNumber(),
          p.getAddressRoute(),
          p.getAddressSubpremise());
      holder.setLine2Text(p.getAddressCity(), p.getInspectionTime());
      holder.setInspectionImageId(getContext(), p.getImages());

      return convertView;
    }
  }

  /**
   * Retained fragment that keeps the list of properties in memory across configuration changes.
   */
  public static class PropertiesListFragment extends Fragment {

    private List<Property> mProperties;

    public PropertiesListFragment() {
      mProperties = new ArrayList<>();
      // Retained across configuration changes. The list starts empty, so getProperties is non-null
      // unless null is passed to setProperties.
      setRetainInstance(true);
    }

    /**
     * Stores the given list itself, not a copy.
     */
    public void setProperties(List<Property> properties) { mProperties = properties; }

    public List<Property> getProperties() { return mProperties; }
  }
}
