/*
 * Turns camera captures and gallery picks into local media files and records each one as a row in
 * a property media table, reporting the new row id back to the caller. Camera URIs go straight to
 * ImageUtils processing. Gallery URIs are first copied into a temp file by writeUriToFile. Each
 * processed file is checked with Utility.isFileValid and then passed to one of the private insert
 * helpers, which build ContentValues and hand them to ResourceManager. Methods that take an
 * OnCaptureItem report through it, and most of them queue the insert on AsyncWorkManager; the
 * overloads without a callback insert on the calling thread and return an id, null or a list. The
 * Intent builders produce the camera and picker requests whose results feed these methods.
 */
package com.cynevio.mobile.misc;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.cynevio.mobile.data.AsyncWorkManager;
import com.cynevio.mobile.data.ResourceManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class CaptureUtils {
    /**
     * Receives one outcome per processed capture: the new row id on success, or the source URI's
     * full string form (from getFileName) on failure.
     */
    public interface OnCaptureItem {
        void onItemStoreSuccess(String propertyItemMediaId);

        void onItemStoreFail(String imageFailUrl);
    }

    /**
     * Synchronous callback form: processing and the property_item_media insert both run on the
     * caller's thread before either callback fires. A file that fails isFileValid and a null
     * insert id both end in onItemStoreFail with the camera URI string.
     */
    public static void onCameraPhotoCapturedItem(String tag, Uri itemMediaCaptureUri, String propertyItemId, OnCaptureItem onCaptureItem) {
        Log.d(tag, "Got camera uri: " + itemMediaCaptureUri);
        File imgFile = ImageUtils.processImageForUploading(itemMediaCaptureUri);
        if (Utility.isFileValid(imgFile)) {
            String propertyItemMediaId = insertPropertyItemMediaToDB(propertyItemId, imgFile);
            if (propertyItemMediaId != null) {
                onCaptureItem.onItemStoreSuccess(propertyItemMediaId);
            } else {
                Log.e(tag,"Cannot insert propertyItemMedia to the DB.");
                onCaptureItem.onItemStoreFail(getFileName(itemMediaCaptureUri));
            }
        } else {
            Log.w(tag, "Camera photo was unable to be processed.");
            onCaptureItem.onItemStoreFail(getFileName(itemMediaCaptureUri));
        }
    }

    /**
     * Same steps as the callback overload, but returns the property_item_media id, or null when
     * processing or the insert fails. Only the log level tells the two null cases apart.
     */
    public static String onCameraPhotoCapturedItem(String tag, Uri itemMediaCaptureUri, String propertyItemId) {
        String itemMediaId = null;
        Log.d(tag, "Got camera uri: " + itemMediaCaptureUri);
        File imgFile = ImageUtils.processImageForUploading(itemMediaCaptureUri);
        if (Utility.isFileValid(imgFile)) {
            itemMediaId = insertPropertyItemMediaToDB(propertyItemId, imgFile);
            if (itemMediaId == null) {
                Log.e(tag,"Cannot insert propertyItemMedia to the DB.");
            }
        } else {
            Log.w(tag, "Camera photo was unable to be processed.");
        }
        return itemMediaId;
    }

    /**
     * Image processing runs on the calling thread; only the property_room_images insert is handed
     * to AsyncWorkManager, and its result lambda receives the id or null. An invalid file fails at
     * once without queuing any work.
     */
    public static void onCameraPhotoCapturedRoomAsync(String tag, Uri roomPhotoFileUri, String propertyRoomId, OnCaptureItem onCaptureItem) {
        Log.d(tag, "Got camera uri: " + roomPhotoFileUri);
        File imgFile = ImageUtils.processImageForUploading(roomPhotoFileUri);
        if (Utility.isFileValid(imgFile)) {
            AsyncWorkManager.withResults()
                    .setAsyncWork(() -> insertPropertyRoomImage(propertyRoomId, imgFile))
                    .setAsyncResult(result -> {
                        if (result != null) {
                            // The cast holds because the queued work is insertPropertyRoomImage,
                            // which returns a String.
                            String propertyItemMediaId = (String) result;
                            onCaptureItem.onItemStoreSuccess(propertyItemMediaId);
                        } else {
                            Log.e(tag,"Cannot insert propertyItemMedia to the DB.");
                            onCaptureItem.onItemStoreFail(getFileName(roomPhotoFileUri));
                        }
                    }).build();
        } else {
            Log.w(tag, "Camera photo was unable to be processed.");
            onCaptureItem.onItemStoreFail(getFileName(roomPhotoFileUri));
        }
    }

    /**
     * Synchronous room variant: returns the property_room_images id, or null when processing or
     * the insert fails.
     */
    public static String onCameraPhotoCapturedRoom(String tag, Uri roomPhotoFileUri, String propertyRoomId) {
        String roomItemMediaId = null;
        Log.d(tag, "Got camera uri: " + roomPhotoFileUri);
        File imgFile = ImageUtils.processImageForUploading(roomPhotoFileUri);
        if (Utility.isFileValid(imgFile)) {
            roomItemMediaId = insertPropertyRoomImage(propertyRoomId, imgFile);
            if (roomItemMediaId == null) {
                Log.e(tag,"Cannot insert propertyItemMedia to the DB.");
            }
        } else {
            Log.w(tag, "Camera photo was unable to be processed.");
        }
        return roomItemMediaId;
    }

    /**
     * photoCountText is parsed only after the image passes validation. A non-numeric count
     * therefore throws NumberFormatException here instead of reaching onItemStoreFail, while an
     * invalid image never parses it at all.
     */
    public static void onCameraPhotoCapturedItemForPropertyAsync(String tag, Uri propertyPhotoFileUri, String propertyId, String photoCountText, OnCaptureItem onCaptureItem) {
        File imgFile = ImageUtils.processImageForUploading(propertyPhotoFileUri);
        if (Utility.isFileValid(imgFile)) {
            // Worked case: "0" makes this photo the cover (on_cover 1), while "3" stores it with
            // on_cover 0.
            int photoCount = Integer.parseInt(photoCountText);
            AsyncWorkManager.withResults()
                    .setAsyncWork(() -> insertPropertyImage(propertyId, photoCount, imgFile))
                    .setAsyncResult(result -> {
                        if (result != null) {
                            String propertyItemMediaId = (String) result;
                            onCaptureItem.onItemStoreSuccess(propertyItemMediaId);
                        } else {
                            Log.e(tag,"Cannot insert PropertyImages to the DB.");
                            onCaptureItem.onItemStoreFail(getFileName(propertyPhotoFileUri));
                        }
                    }).build();

        } else {
            Log.w(tag, "Property photo was unable to be processed.");
            onCaptureItem.onItemStoreFail(getFileName(propertyPhotoFileUri));
        }
    }

    /**
     * Synchronous property variant: returns the property_images id or null, with the same parse
     * and cover rules as the async form.
     */
    public static String onCameraPhotoCapturedItemForProperty(String tag, Uri propertyPhotoFileUri, String propertyId, String photoCountText) {
        String propertyPhotoId = null;
        File imgFile = ImageUtils.processImageForUploading(propertyPhotoFileUri);
        if (Utility.isFileValid(imgFile)) {
            int photoCount = Integer.parseInt(photoCountText);
            propertyPhotoId = insertPropertyImage(propertyId, photoCount, imgFile);
            if (propertyPhotoId == null) {
                Log.e(tag,"Cannot insert PropertyImages to the DB.");
            }
        } else {
            Log.w(tag, "Property photo was unable to be processed.");
        }
        return propertyPhotoId;
    }

    /**
     * The table is chosen inside insertCameraImageForGallery by whichever id is non-null. If both
     * ids are null, the queued work returns null and the failure callback runs with the image URI
     * string.
     */
    public static void onCameraPhotoCapturedItemForGallery(String tag, Uri imageFileUri, String propertyId, String propertyRoomId, OnCaptureItem onCaptureItem) {
        File imgFile = ImageUtils.processImageForUploading(imageFileUri);
        if (Utility.isFileValid(imgFile)) {
            AsyncWorkManager.withResults()
                    .setAsyncWork(() -> insertCameraImageForGallery(propertyId, propertyRoomId, imgFile))
                    .setAsyncResult(result -> {
                        if (result != null) {
                            String imageId = (String) result;
                            onCaptureItem.onItemStoreSuccess(imageId);
                        } else {
                            Log.e(tag,"Cannot insert PropertyImages/PropertyRoomImages to the DB.");
                            onCaptureItem.onItemStoreFail(getFileName(imageFileUri));
                        }
                    }).build();


        } else {
            Log.w(tag, "Camera photo was unable to be processed.");
            onCaptureItem.onItemStoreFail(getFileName(imageFileUri));
        }
    }

    /**
     * Video path: processVideoForUploading replaces image processing, and the insert is queued to
     * property_item_media, where media_type is derived from the processed file's path.
     */
    public static void onCameraVideoCaptured(String tag, Uri itemMediaCaptureUri, String propertyItemId, OnCaptureItem onCaptureItem) {
        Log.d(tag, "Got camera uri: " + itemMediaCaptureUri);
        File vidFile = ImageUtils.processVideoForUploading(itemMediaCaptureUri);
        if (Utility.isFileValid(vidFile)) {
            AsyncWorkManager.withResults()
                    .setAsyncWork(() -> insertPropertyItemMediaToDB(propertyItemId, vidFile))
                    .setAsyncResult(result -> {
                        if (result != null) {
                            String propertyItemMediaId = (String) result;
                            onCaptureItem.onItemStoreSuccess(propertyItemMediaId);
                        } else {
                            Log.e(tag,"Cannot insert propertyItemMedia to the DB.");
                            onCaptureItem.onItemStoreFail(getFileName(itemMediaCaptureUri));
                        }
                    }).build();

        } else {
            Log.w(tag, "Camera photo was unable to be processed.");
            onCaptureItem.onItemStoreFail(getFileName(itemMediaCaptureUri));
        }
    }

    /**
     * Synchronous video variant: returns the property_item_media id, or null on a processing or
     * insert failure.
     */
    public static String onCameraVideoCaptured(String tag, Uri itemMediaCaptureUri, String propertyItemId) {
        String itemMediaId = null;
        Log.d(tag, "Got camera uri: " + itemMediaCaptureUri);
        File vidFile = ImageUtils.processVideoForUploading(itemMediaCaptureUri);
        if (Utility.isFileValid(vidFile)) {
            itemMediaId = insertPropertyItemMediaToDB(propertyItemId, vidFile);
            if (itemMediaId == null) {
                Log.e(tag,"Cannot insert propertyItemMedia to the DB.");
            }
        } else {
            Log.w(tag, "Camera photo was unable to be processed.");
        }
        return itemMediaId;
    }

    /**
     * Handles one or many picked images. Each usable one is copied, processed and queued as its
     * own insert, so the callback fires once per queued image. A URI that writeUriToFile cannot
     * copy is passed over without any callback.
     */
    @SuppressLint("NewApi")
    public static void onGalleryPhotoCapturedAsync(final String tag, Intent data, ContentResolver contentResolver, final String propertyItemId, final OnCaptureItem onCaptureItem) {
        ArrayList<Uri> imageUris = getUrisFromIntent(tag, data);
        for (Uri imageUri : imageUris) {
            // The picked URI is read through the ContentResolver into a file so that
            // processImageForUploading can be given a file URI. Each copy takes its name from
            // ImageUtils.getUniqueImageName.
            File tempFile = writeUriToFile(tag, contentResolver, imageUri, ImageUtils.getUniqueImageName());
            if (Utility.isFileValid(tempFile)) {
                File imgFile = ImageUtils.processImageForUploading(Uri.fromFile(tempFile));
                Log.d(tag, "Got processed image file: " + imgFile);
                if (Utility.isFileValid(imgFile)) {
                    AsyncWorkManager.withResults()
                            .setAsyncWork(() -> insertPropertyItemMediaToDB(propertyItemId, imgFile))
                            .setAsyncResult(result -> {
                                if (result != null) {
                                    String propertyItemMediaId = (String) result;
                                    onCaptureItem.onItemStoreSuccess(propertyItemMediaId);
                                } else {
                                    Log.e(tag,"Cannot insert propertyItemMedia to the DB.");
                                    onCaptureItem.onItemStoreFail(getFileName(imageUri));
                                }
                            }).build();
                } else {
                    Log.w(tag, "Property item photo was unable to be processed.");
                    onCaptureItem.onItemStoreFail(getFileName(imageUri));
                }
            }
        }
    }

    /**
     * Returns ids only for the images that were stored; failures are logged and dropped. An empty
     * list means nothing was stored, including the case where no URI could be copied.
     */
    public static ArrayList<String> onGalleryPhotoCaptured(String tag, Intent data, ContentResolver contentResolver, String propertyItemId) {
        ArrayList<String> propertyItemMediaIds = new ArrayList<>();
        ArrayList<Uri> imageUris = getUrisFromIntent(tag, data);
        for (Uri imageUri : imageUris) {
            File tempFile = writeUriToFile(tag, contentResolver, imageUri, ImageUtils.getUniqueImageName());
            if (Utility.isFileValid(tempFile)) {
                File imgFile = ImageUtils.processImageForUploading(Uri.fromFile(tempFile));
                Log.d(tag, "Got processed image file: " + imgFile);
                if (Utility.isFileValid(imgFile)) {
                    String propertyItemMediaId = insertPropertyItemMediaToDB(propertyItemId, imgFile);
                    if (propertyItemMediaId != null) {
                        propertyItemMediaIds.add(propertyItemMediaId);
                    } else {
                        Log.e(tag,"Cannot insert propertyItemMedia to the DB.");
                    }
                } else {
                    Log.w(tag, "Property item photo was unable to be processed.");
                }
            }
        }
        return propertyItemMediaIds;
    }

    /**
     * Video counterpart of onGalleryPhotoCaptured: copies are named by getUniqueVideoName and
     * processed with processVideoForUploading before the property_item_media insert.
     */
    public static ArrayList<String> onGalleryVideoCaptured(String tag, Intent data, ContentResolver contentResolver, String propertyItemId) {
        ArrayList<String> propertyItemMediaIds = new ArrayList<>();
        ArrayList<Uri> videoUris = getUrisFromIntent(tag, data);
        for (Uri videoUri : videoUris) {
            File tempFile = writeUriToFile(tag, contentResolver, videoUri, ImageUtils.getUniqueVideoName());
            if (Utility.isFileValid(tempFile)) {
                File vidFile = ImageUtils.processVideoForUploading(Uri.fromFile(tempFile));
                Log.d(tag, "Got processed video file: " + vidFile);
                if (Utility.isFileValid(vidFile)) {
                    String propertyItemMediaId = insertPropertyItemMediaToDB(propertyItemId, vidFile);
                    if (propertyItemMediaId != null) {
                        propertyItemMediaIds.add(propertyItemMediaId);
                    } else {
                        Log.e(tag,"Cannot insert propertyItemMedia to the DB.");
                    }
                } else {
                    Log.w(tag, "Property item photo was unable to be processed.");
                }
            }
        }
        return propertyItemMediaIds;
    }

    /**
     * Adds picked images to property_images. On failure the callback reports the originally picked
     * URI, not the temp copy.
     */
    public static void onGalleryPhotoCapturedForPropertyAsync(String tag, Intent data, ContentResolver contentResolver, String propertyId, String photoCountText, OnCaptureItem onCaptureItem) {
        ArrayList<Uri> imageUris = getUrisFromIntent(tag, data);
        // Parsed once before the loop and advanced for each queued image, so with "0" and three
        // picked images only the first is stored with on_cover 1. A bad count
        // throws even when no URI is usable.
        int photosCount = Integer.parseInt(photoCountText);
        for (Uri imageUri : imageUris) {
            File tempFile = writeUriToFile(tag, contentResolver, imageUri, ImageUtils.getUniqueImageName());
            if (Utility.isFileValid(tempFile)) {
                File imgFile = ImageUtils.processImageForUploading(Uri.fromFile(tempFile));
                Log.d(tag, "Got processed image file: " + imgFile);
                if (Utility.isFileValid(imgFile)) {
                    // Post-increment: this image takes the current count and the next usable image
                    // gets one more. The value is copied into a final local because the lambda
                    // cannot capture the changing counter.
                    final int imagePhotoCount = photosCount++;
                    AsyncWorkManager.withResults()
                            .setAsyncWork(() -> insertPropertyImage(propertyId, imagePhotoCount, imgFile))
                            .setAsyncResult(result -> {
                                if (result != null) {
                                    String propertyItemMediaId = (String) result;
                                    onCaptureItem.onItemStoreSuccess(propertyItemMediaId);
                                } else {
                                    Log.e(tag,"Cannot insert propertyItemMedia to the DB.");
                                    onCaptureItem.onItemStoreFail(getFileName(imageUri));
                                }
                            }).build();

                } else {
                    Log.w(tag, "Property item photo was unable to be processed.");
                    onCaptureItem.onItemStoreFail(getFileName(imageUri));
                }
            }
        }
    }

    /**
     * Every picked image goes to property_images with on_cover false, so none of them becomes the
     * cover however many the property already has.
     */
    @SuppressLint("NewApi")
    public static void onGalleryPhotoCapturedForGalleryAsync(String tag, Intent data, ContentResolver contentResolver, String propertyId, OnCaptureItem onCaptureItem) {
        ArrayList<Uri> imageUris = getUrisFromIntent(tag, data);
        for (Uri imageUri : imageUris) {
            File tempFile = writeUriToFile(tag, contentResolver, imageUri, ImageUtils.getUniqueImageName());
            if (Utility.isFileValid(tempFile)) {
                File imgFile = ImageUtils.processImageForUploading(Uri.fromFile(tempFile));
                Log.d(tag, "Got processed image file: " + imgFile);
                if (Utility.isFileValid(imgFile)) {
                    AsyncWorkManager.withResults()
                            .setAsyncWork(() -> insertGalleryImageForGallery(propertyId, imgFile))
                            .setAsyncResult(result -> {
                                if (result != null) {
                                    String propertyItemMediaId = (String) result;
                                    onCaptureItem.onItemStoreSuccess(propertyItemMediaId);
                                } else {
                                    Log.e(tag,"Cannot insert propertyItemMedia to the DB.");
                                    onCaptureItem.onItemStoreFail(getFileName(imageUri));
                                }
                            }).build();
                } else {
                    Log.w(tag, "Property item photo was unable to be processed.");
                    onCaptureItem.onItemStoreFail(getFileName(imageUri));
                }
            }
        }
    }

    /**
     * Queued video counterpart of onGalleryPhotoCapturedAsync: the callback fires once per
     * processed video, and a URI that cannot be copied gets no callback.
     */
    public static void onGalleryVideoCapturedAsync(String tag, Intent data, ContentResolver contentResolver, String propertyItemId, OnCaptureItem onCaptureItem) {
        ArrayList<Uri> videoUris = getUrisFromIntent(tag, data);
        for (Uri videoUri : videoUris) {
            File tempFile = writeUriToFile(tag, contentResolver, videoUri, ImageUtils.getUniqueVideoName());
            if (Utility.isFileValid(tempFile)) {
                File vidFile = ImageUtils.processVideoForUploading(Uri.fromFile(tempFile));
                Log.d(tag, "Got processed video file: " + vidFile);
                if (Utility.isFileValid(vidFile)) {
                    AsyncWorkManager.withResults()
                            .setAsyncWork(() -> insertPropertyItemMediaToDB(propertyItemId, vidFile))
                            .setAsyncResult(result -> {
                                if (result != null) {
                                    String propertyItemMediaId = (String) result;
                                    onCaptureItem.onItemStoreSuccess(propertyItemMediaId);
                                } else {
                                    Log.e(tag,"Cannot insert propertyItemMedia to the DB.");
                                    onCaptureItem.onItemStoreFail(getFileName(videoUri));
                                }
                            }).build();
                } else {
                    Log.w(tag, "Property item photo was unable to be processed.");
                    onCaptureItem.onItemStoreFail(getFileName(videoUri));
                }
            }
        }
    }

    /**
     * The camera app writes the full-size image to outputUri. The caller later hands that same URI
     * to one of the onCameraPhotoCaptured methods.
     */
    @NonNull
    public static Intent getCaptureCameraPhotoIntent(Uri outputUri) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, outputUri);
        return intent;
    }

    @NonNull
    public static Intent getCaptureCameraVideoIntent(Uri outputUri) {
        Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        // EXTRA_DURATION_LIMIT is measured in seconds, so recordings are capped at 1200 seconds,
        // which is twenty minutes.
        intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 1200);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, outputUri);
        return intent;
    }

    /**
     * Picker for one or more images; the returned Intent is read by getUrisFromIntent in the
     * onGallery methods.
     */
    @NonNull
    public static Intent getCaptureGalleryPhotoIntent() {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        tryAllowMultiplePick(intent);
        return intent;
    }

    @NonNull
    public static Intent getCaptureGalleryVideoIntent() {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
        intent.setType("video/*");
        tryAllowMultiplePick(intent);
        return intent;
    }

    /**
     * Shared by the photo and video paths. media_type comes from the processed file's path, and
     * callers treat a null id from ResourceManager.insert as failure.
     */
    private static String insertPropertyItemMediaToDB(String propertyItemId, File imgFile) {
        ContentValues values = new ContentValues();
        values.put("property_item", propertyItemId);
        values.put("filename", imgFile.getName());
        values.put("media_type", ImageUtils.getMediaTypeFromPath(imgFile.getPath()));

        return ResourceManager.getInstance().insert("property_item_media", values);
    }

    /**
     * Only a photoCount of 0 marks the image as cover (on_cover 1); any other value stores 0. type
     * is the fixed string image/jpg whatever the file's real format.
     */
    private static String insertPropertyImage(String propertyId, int photoCount, File imgFile) {
        ContentValues values = new ContentValues();
        values.put("property", propertyId);
        values.put("filename", imgFile.getName());
        values.put("name", imgFile.getName());
        values.put("type", "image/jpg");
        values.put("on_cover", photoCount == 0 ? 1 : 0);

        return ResourceManager.getInstance().insert("property_images", values);
    }

    /**
     * Unlike insertPropertyImage, type here is taken from the file path rather than fixed, and no
     * cover flag is written.
     */
    private static String insertPropertyRoomImage(String propertyRoomId, File imgFile) {
        ContentValues values = new ContentValues();
        values.put("property_room", propertyRoomId);
        values.put("filename", imgFile.getName());
        values.put("name", imgFile.getName());
        values.put("type", ImageUtils.getMediaTypeFromPath(imgFile.getPath()));

        return ResourceManager.getInstance().insert("property_room_images", values);
    }

    /**
     * propertyId takes precedence: when both ids are set, the image goes to property_images and
     * propertyRoomId is ignored. When neither is set, nothing is inserted and null is returned.
     */
    @Nullable
    private static String insertCameraImageForGallery(String propertyId, String propertyRoomId, File imgFile) {
        String imageId = null;
        final ContentValues values = new ContentValues();
        if (propertyId != null) {
            values.put("filename", imgFile.getName());
            values.put("name", imgFile.getName());
            values.put("type", "image/jpg");
            values.put("property", propertyId);
            // Camera shots stored through this gallery path are never marked as cover.
            values.put("on_cover", false);
            imageId = ResourceManager.getInstance().insert("property_images", values);
        } else if (propertyRoomId != null) {
            values.put("filename", imgFile.getName());
            values.put("name", imgFile.getName());
            values.put("type", "image/jpg");
            values.put("property_room", propertyRoomId);
            imageId = ResourceManager.getInstance().insert("property_room_images", values);
        }

        return imageId;
    }

    /**
     * Has no room branch: propertyId is written as given, and every image is stored as a non-cover
     * image/jpg row.
     */
    private static String insertGalleryImageForGallery(String propertyId, File file) {
        final ContentValues values = new ContentValues();
        values.put("filename", file.getName());
        values.put("name", file.getName());
        values.put("type", "image/jpg");
        values.put("property", propertyId);
        values.put("on_cover", false);
        return ResourceManager.getInstance().insert("property_images", values);
    }

    /**
     * Returns the whole URI string, not just its last path segment; this is the value
     * onItemStoreFail receives.
     */
    private static String getFileName(Uri uri) {
        return uri.toString();
    }

    /**
     * Collects the picked URIs from a picker result. When ClipData is present on API 18 and up, it
     * holds every selected item; otherwise the list holds exactly one entry taken from getData.
     */
    @SuppressLint("NewApi")
    private static ArrayList<Uri> getUrisFromIntent(String tag, Intent data) {
        ArrayList<Uri> uris = new ArrayList<>();
        final boolean gotMultiplePhotos = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2
                && data.getClipData() != null;
        if (gotMultiplePhotos) {
            ClipData clipData = data.getClipData();
            // Items are added in ClipData order, which is also the order the callers process them
            // and, for property photos, assign cover counts.
            for (int i = 0; i < clipData.getItemCount(); i++) {
                Uri imageUri = clipData.getItemAt(i).getUri();
                Log.d(tag, "Got gallery uri: " + imageUri);
                uris.add(imageUri);
            }
        } else {
            // Single photo
            Uri imageUri = data.getData();
            Log.d(tag, "Got gallery uri: " + imageUri);
            uris.add(imageUri);
        }
        return uris;
    }

    /**
     * Copies the content behind uri into fileName inside ImageUtils' temp directory and returns
     * that File. It returns null when the source cannot be opened or Utility.writeFile reports
     * false. The finally block closes the stream on every path, including the returns inside try.
     */
    private static File writeUriToFile(String tag, ContentResolver contentResolver, Uri uri, String fileName) {
        InputStream imageStream = null;
        File tempFile;
        try {
            tempFile = new File(ImageUtils.getImageTempFileDirectory(), fileName);
            imageStream = contentResolver.openInputStream(uri);
            if (Utility.writeFile(tempFile, imageStream)) {
                return tempFile;
            } else {
                return null;
            }
        } catch (FileNotFoundException e) {
            // Logged and swallowed; control falls through to the final return null, so callers see
            // a missing source the same as a failed write.
            Log.e(tag, e);
        } finally {
            if (imageStream != null) {
                try {
                    imageStream.close();
                } catch (IOException e) {
                    Log.e(tag, e);
                }
            }
        }

        return null;
    }

    /**
     * EXTRA_ALLOW_MULTIPLE exists from API 18, so newer devices switch to ACTION_GET_CONTENT with
     * multiple selection. Older ones keep ACTION_PICK, whose single result getUrisFromIntent reads
     * through getData.
     */
    private static void tryAllowMultiplePick(Intent intent) {
        // Try allowing multiple files
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            intent.setAction(Intent.ACTION_GET_CONTENT);
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        } else {
            intent.setAction(Intent.ACTION_PICK);
        }
    }
}
