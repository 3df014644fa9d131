package com.cynevio.mobile.media;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;

import com.cynevio.mobile.AppTest;
import com.cynevio.mobile.CyneVioApplication;
import com.cynevio.mobile.R;
import com.cynevio.mobile.activity.ViewProblemActivity;
import com.cynevio.mobile.fragment.ViewProblemFragment;
import com.cynevio.mobile.misc.ImageUtils;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.Objects;

import javax.imageio.ImageIO;

import static org.robolectric.Shadows.shadowOf;

/** Shared steps of the photo and video tests: the data downloaded, a concern page open, the camera's answer. */
abstract class MediaScreens extends AppTest {

    static final String PROPERTY = "prop-1001";
    static final String WATER_HEATER = "pi-1001-water-heater";
    static final String BASEMENT = "room-1001-basement";
    static final String WH_TPR = "00000000-0000-4000-8000-100100000001";
    static final String WH_FLUE = "00000000-0000-4000-8000-100100000002";

    private boolean downloaded;

    /** Opens the item's concern page (or its photos page for a null concern) with the extras ItemDetailsFragment passes. */
    ViewProblemActivity openConcernPage(String itemId, String roomId, String roomName, String propertyProblemId) {
        if (!downloaded) {
            startDashboardWithData();
            CyneVioApplication.setCurrentPropertyId(PROPERTY);
            downloaded = true;
        }
        Intent intent = new Intent(context, ViewProblemActivity.class)
                .putExtra("arg_property_item_id", itemId)
                .putExtra("arg_property_room_id", roomId)
                .putExtra("arg_property_room_name", roomName);
        if (propertyProblemId != null) {
            intent.putExtra("arg_property_problem_id", propertyProblemId);
        }
        ViewProblemActivity activity = Robolectric.buildActivity(ViewProblemActivity.class, intent).setup().get();
        waitFor("the concern page", () -> page(activity, propertyProblemId) != null);
        settle(200);
        return activity;
    }

    ViewProblemActivity openWaterHeaterConcern() {
        return openConcernPage(WATER_HEATER, BASEMENT, "Basement", WH_TPR);
    }

    static ViewProblemFragment page(ViewProblemActivity activity, String propertyProblemId) {
        return (ViewProblemFragment) activity.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof ViewProblemFragment && f.isResumed()
                        && Objects.equals(((ViewProblemFragment) f).getPropertyProblemId(), propertyProblemId))
                .findFirst().orElse(null);
    }

    static int thumbnails(ViewProblemFragment page) {
        RecyclerView gallery = page.getView().findViewById(R.id.mini_gallery_container);
        return gallery.getAdapter().getItemCount();
    }

    /** Camera button (or video button), then the chooser's entry: 0 camera, 1 gallery. */
    static void addMedia(ViewProblemFragment page, int button, int choice) {
        page.getView().findViewById(button).performClick();
        shadowOf(shownDialog(AlertDialog.class)).clickOnItem(choice);
    }

    /** Presses OK on the alert the app shows last; the dialog hands the press to the main looper. */
    static void confirm() {
        shownDialog(AlertDialog.class).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The dialog of that type the app shows last (the dashboard's progress dialogs aside). */
    static <T extends Dialog> T shownDialog(Class<T> type) {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            Dialog dialog = shown.get(i);
            if (type.isInstance(dialog) && !(dialog instanceof ProgressDialog) && dialog.isShowing()) {
                return type.cast(dialog);
            }
        }
        return null;
    }

    /** Takes a photo for the concern page with the storage permission already held. */
    void takePhoto(ViewProblemActivity activity, String propertyProblemId) throws IOException {
        ViewProblemFragment page = page(activity, propertyProblemId);
        int before = thumbnails(page);
        addMedia(page, R.id.btn_add_camera_photo, 0);
        answerCamera(activity);
        waitFor("the new photo on the page", () -> thumbnails(page) == before + 1);
    }

    /** What the camera app does: writes the capture where EXTRA_OUTPUT points and answers RESULT_OK. */
    void answerCamera(Activity activity) throws IOException {
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        Uri output = request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream out = new FileOutputStream(new File(ImageUtils.getImageTempFileDirectory(),
                output.getLastPathSegment()))) {
            writeJpeg(out);
        }
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent());
        while (shadowOf(activity).getNextStartedActivity() != null) {
            // Robolectric keeps the camera's intent among the started activities of the app.
        }
    }

    /** What the gallery app does: offers photos of the device as picked (ClipData) and answers RESULT_OK. */
    Intent answerPick(Activity activity, String... names) throws IOException {
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        ClipData clip = null;
        for (String name : names) {
            File file = new File(context.getExternalFilesDir(null), name);
            try (OutputStream out = new FileOutputStream(file)) {
                writeJpeg(out);
            }
            if (clip == null) {
                clip = ClipData.newRawUri("photos", Uri.fromFile(file));
            } else {
                clip.addItem(new ClipData.Item(Uri.fromFile(file)));
            }
        }
        Intent picked = new Intent();
        picked.setClipData(clip);
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, picked);
        while (shadowOf(activity).getNextStartedActivity() != null) {
            // the gallery app's intent
        }
        return pick.intent;
    }

    static void writeJpeg(OutputStream out) throws IOException {
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", out);
    }

    void grantStorage() {
        shadowOf((Application) context).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    static long syncRows(String table, String method, String resourceId) {
        return count("inspection_sync", "table_name = ? AND method = ? AND resource_id = ?", table, method, resourceId);
    }
}
