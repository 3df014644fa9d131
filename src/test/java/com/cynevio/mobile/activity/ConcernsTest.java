package com.cynevio.mobile.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.cynevio.mobile.AppTest;
import com.cynevio.mobile.CyneVioApplication;
import com.cynevio.mobile.R;
import com.cynevio.mobile.data.StartAppDataFetcher;
import com.cynevio.mobile.fragment.ItemDetailsFragment;
import com.cynevio.mobile.fragment.SetConcernLocationDialogFragment;
import com.cynevio.mobile.misc.ImageUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

public class ConcernsTest extends AppTest {

    private static final String PROPERTY = "prop-1001";
    private static final String BASEMENT = "room-1001-basement";
    private static final String WATER_HEATER = "pi-1001-water-heater";
    private static final String KITCHEN = "room-1001-kitchen";
    private static final String OUTLETS = "pi-1001-kitchen-outlets";

    @Test
    public void addConcernsWithSearchAndLocationMergesExistingOnes() throws Exception {
        ItemDetailsActivity item = openItem(BASEMENT, WATER_HEATER);
        item.findViewById(R.id.btn_add_concern).performClick();
        AddEditProblemActivity add = AppTest.<AddEditProblemActivity>startNext(item).get();
        ListView list = add.findViewById(R.id.problems_list_view);
        await("the problems", () -> list.getAdapter().getCount() == 3);

        search(add, list, "LEAK", 1);
        tick(list, "Water heater leaks at the tank base");
        search(add, list, "", 3);
        tick(list, "Relief valve lacks a discharge pipe");

        add.findViewById(R.id.set_location_button).performClick();
        SetConcernLocationDialogFragment dialog = dialog(add, SetConcernLocationDialogFragment.class);
        ((EditText) dialog.getDialog().findViewById(R.id.property_location_add_auto_complete)).setText(" Basement ");
        ((AlertDialog) dialog.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await("the dialog", () -> true);
        add.findViewById(R.id.save_button).performClick();
        await("the save", add::isFinishing);

        assertEquals("Basement", string("SELECT location FROM property_problems WHERE id = 'pp-1001-wh-tpr'"));
        assertEquals("Basement", string("SELECT location FROM property_problems WHERE problem = 'pb-wh-leak' AND property_item = ? AND property_room = ?", WATER_HEATER, BASEMENT));
        assertEquals(1, count("inspection_sync", "table_name = 'property_problems' AND method = 'INSERT'"));
        assertEquals(1, count("inspection_sync", "table_name = 'property_problems' AND method = 'UPDATE' AND resource_id = 'pp-1001-wh-tpr'"));

        shadowOf(item).receiveResult(new Intent(add, AddEditProblemActivity.class), Activity.RESULT_OK, shadowOf(add).getResultIntent());
        RecyclerView strip = item.findViewById(R.id.concerns_container);
        await("the new concern on the item", () -> strip.getAdapter().getItemCount() == 3);
    }

    @Test
    public void newVideoWithoutConcernAndNewPhotoWithConcernToAnnotate() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ItemDetailsActivity item = openItem(KITCHEN, OUTLETS);

        item.findViewById(R.id.btn_add_video).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        capture(item, MediaStore.ACTION_VIDEO_CAPTURE, "video".getBytes());
        AddEditProblemActivity add = addScreen(item);
        TextView selectCount = add.findViewById(R.id.select_count_text_view);
        await("the save hint", () -> selectCount.getText().length() > 0);
        assertEquals(add.getResources().getQuantityString(R.plurals.no_concern_save_video_only, 1), selectCount.getText().toString());
        add.findViewById(R.id.save_button).performClick();
        await("the save", add::isFinishing);
        assertEquals(1, count("property_item_media", "property_item = ? AND media_type = 'video/mp4'", OUTLETS));
        assertEquals(0, count("property_problem_media", null));
        shadowOf(item).receiveResult(new Intent(add, AddEditProblemActivity.class), Activity.RESULT_OK, shadowOf(add).getResultIntent());

        item.findViewById(R.id.btn_add_camera_photo).performClick();
        capture(item, MediaStore.ACTION_IMAGE_CAPTURE, png());
        add = addScreen(item);
        ListView list = add.findViewById(R.id.problems_list_view);
        await("the problems", () -> list.getAdapter().getCount() == 2);
        View annotate = add.findViewById(R.id.annotate_button);
        tick(list, "Outlet does not work");
        assertTrue(annotate.isEnabled());
        annotate.performClick();
        AddEditProblemActivity added = add;
        await("the save", added::isFinishing);

        String photo = string("SELECT id FROM property_item_media WHERE property_item = ? AND media_type = 'image/jpeg'", OUTLETS);
        String link = string("SELECT ppm.id FROM property_problem_media ppm JOIN property_problems pp ON pp.id = ppm.property_problem"
                + " WHERE pp.problem = 'pb-outlet-dead' AND ppm.property_item_media = ?", photo);
        assertNotNull(link);
        assertEquals(2, count("inspection_sync", "table_name = 'property_item_media' AND method = 'INSERT'"));
        assertEquals(1, count("inspection_sync", "table_name = 'property_problem_media' AND method = 'INSERT' AND resource_id = ?", link));
        shadowOf(item).receiveResult(new Intent(add, AddEditProblemActivity.class), Activity.RESULT_OK, shadowOf(add).getResultIntent());
        Intent viewer = shadowOf(item).getNextStartedActivity();
        assertEquals(ImageViewerActivity2.class.getName(), viewer.getComponent().getClassName());
        assertEquals(photo, viewer.getStringExtra("extra_property_item_image_id"));
        assertEquals(Arrays.asList(link), viewer.getStringArrayListExtra("extra_property_problem_media_ids"));
        assertTrue(viewer.getBooleanExtra("extra_annotate_mode_on", false));
    }

    /** Answers the camera the screen started, as the device would: a file where EXTRA_OUTPUT points. */
    private static void capture(Activity activity, String action, byte[] content) throws Exception {
        await("the camera", () -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent camera = shadowOf(activity).getNextStartedActivity();
        assertEquals(action, camera.getAction());
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Files.write(new File(ImageUtils.getImageTempFileDirectory(), output.getLastPathSegment()).toPath(), content);
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, new Intent());
    }

    private static byte[] png() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    private static AddEditProblemActivity addScreen(Activity from) throws Exception {
        await("the concern screen", () -> shadowOf(from).peekNextStartedActivity() != null);
        return AppTest.<AddEditProblemActivity>startNext(from).get();
    }

    private ItemDetailsActivity openItem(String roomId, String itemId) {
        startDashboardWithData();
        waitFor("the end of the download", () -> !downloading());
        CyneVioApplication.setCurrentPropertyId(PROPERTY);
        Intent intent = new Intent(context, ItemDetailsActivity.class)
                .putExtra("arg_property_room_id", roomId).putExtra("arg_property_item_id", itemId);
        ItemDetailsActivity activity = Robolectric.buildActivity(ItemDetailsActivity.class, intent).setup().get();
        await("the item screen", () -> itemFragment(activity) != null);
        return activity;
    }

    /** Whether a thread still runs the dashboard's download (it writes the inspection's rows anew). */
    private static boolean downloading() {
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                if (frame.getClassName().startsWith(StartAppDataFetcher.class.getName())) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Waits while the app's clock runs on, so that delayed posts are delivered as on a device. */
    private static void await(String what, BooleanSupplier condition) {
        waitFor(what, () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return condition.getAsBoolean();
        });
    }

    private static ItemDetailsFragment itemFragment(FragmentActivity activity) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof ItemDetailsFragment && f.isResumed()) {
                return (ItemDetailsFragment) f;
            }
        }
        return null;
    }

    private static <T extends DialogFragment> T dialog(FragmentActivity activity, Class<T> type) {
        await(type.getSimpleName(), () -> find(activity, type) != null);
        return find(activity, type);
    }

    private static <T extends Fragment> T find(FragmentActivity activity, Class<T> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f) && f.isResumed()) {
                return type.cast(f);
            }
        }
        return null;
    }

    private static void search(FragmentActivity activity, ListView list, String text, int rows) {
        ((EditText) activity.findViewById(R.id.search)).setText(text);
        await("filtered to " + rows, () -> list.getAdapter().getCount() == rows);
    }

    /** Taps the list row showing the given text. */
    private static void tick(ListView list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (((TextView) row.findViewById(android.R.id.text1)).getText().toString().equals(text)) {
                list.performItemClick(row, i, list.getAdapter().getItemId(i));
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
                return;
            }
        }
        fail("no row " + text);
    }
}
