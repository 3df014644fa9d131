/*
 * Wires a screen's shared header bar to abstract callbacks that subclasses implement.
 * configureHeader finds the description, its edit button, the disclaimers image and label, and the
 * photos label in the given view. It routes their clicks to onEditDescription, onEditDisclaimers
 * and onCapturePhoto. configureHeader has to run before setDescriptionEnabled, which uses the
 * views it stores.
 */
package com.cynevio.mobile.fragment;

import android.support.v4.app.Fragment;
import android.view.View;

import com.cynevio.mobile.R;

public abstract class HeaderBarFragment extends Fragment {


    /**
     * These views stay null until configureHeader runs.
     */
    private View mDescription;
    private View mEditDescriptionButton;



    protected void configureHeader(final View view) {
        // One listener serves both the description and its edit button, so tapping either calls
        // onEditDescription.
        View.OnClickListener editDescriptionListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onEditDescription();
            }

        };

        mEditDescriptionButton = view
                .findViewById(R.id.edit_description_button);
        mEditDescriptionButton.setOnClickListener(editDescriptionListener);

        mDescription = view.findViewById(R.id.description);
        mDescription.setOnClickListener(editDescriptionListener);

        View.OnClickListener disclaimersListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onEditDisclaimers();
            }

        };

        view.findViewById(R.id.img_disclaimers).setOnClickListener(
                disclaimersListener);
        view.findViewById(R.id.label_disclaimers).setOnClickListener(
                disclaimersListener);

        View.OnClickListener takePhotoListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onCapturePhoto();
            }

        };
        // Take photo
        view.findViewById(R.id.label_photos).setOnClickListener(
                takePhotoListener);
    }

    /**
     * Enables or disables both description views together; it relies on configureHeader having
     * stored them.
     */
    protected void setDescriptionEnabled(boolean enabled) {
        mEditDescriptionButton.setEnabled(enabled);
        mDescription.setEnabled(enabled);
    }

    protected abstract void onCapturePhoto();

    protected abstract void onEditDescription();

    protected abstract void onEditDisclaimers();

}
