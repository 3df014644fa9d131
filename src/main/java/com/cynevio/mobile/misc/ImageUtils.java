package com.cynevio.mobile.misc;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.PictureDrawable;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;

import com.cynevio.mobile.CyneVioApplication;
import com.cynevio.mobile.data.PropertyImagesTableHelper;
import com.cynevio.mobile.data.PropertyItemMediaTableHelper;
import com.cynevio.mobile.data.PropertyRoomImagesTableHelper;
import com.cynevio.mobile.net.APIHelper;
import com.cynevio.mobile.net.APIResponse;
import com.cynevio.mobile.net.AWSHelper;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Static helpers for the photo and video files of the app.
 * <p/>
 * Files live in two private directories and are referred to by bare file name:
 * <ul>
 * <li>the temp directory (getImageTempFileDirectory(), "media_temp" under the app's files dir)
 * holds new captures and picks until they have been uploaded;</li>
 * <li>the cache directory (context.getCacheDir()) holds uploaded files and files downloaded from
 * the server.</li>
 * </ul>
 * getImageOrMediaFile looks in the temp directory first. exportMedia copies a file out to the
 * shared Pictures or Movies directory.
 */
public class ImageUtils {
    private static final String TAG = LogUtils.makeLogTag(ImageUtils.class);

    /**
     * Authority of the app's GenericFileProvider, as declared in the manifest.
     */
    public static final String FILE_PROVIDER_AUTHORITY = "com.cynevio.mobile.fileprovider";

    private static final String TEMP_DIRECTORY_NAME = "media_temp";

    /**
     * Longest side, in pixels, of an image prepared for upload.
     */
    private static final int MAX_UPLOAD_IMAGE_SIZE = 2048;
    private static final int UPLOAD_JPEG_QUALITY = 85;

    /**
     * The usual photo and video types, looked up before MimeTypeMap (which is empty under unit
     * tests) so that these always resolve the same way.
     */
    private static final Map<String, String> MIME_TYPE_BY_EXTENSION = new HashMap<>();
    private static final Map<String, String> EXTENSION_BY_MIME_TYPE = new HashMap<>();

    static {
        MIME_TYPE_BY_EXTENSION.put("jpg", "image/jpeg");
        MIME_TYPE_BY_EXTENSION.put("jpeg", "image/jpeg");
        MIME_TYPE_BY_EXTENSION.put("png", "image/png");
        MIME_TYPE_BY_EXTENSION.put("gif", "image/gif");
        MIME_TYPE_BY_EXTENSION.put("bmp", "image/bmp");
        MIME_TYPE_BY_EXTENSION.put("webp", "image/webp");
        MIME_TYPE_BY_EXTENSION.put("heic", "image/heic");
        MIME_TYPE_BY_EXTENSION.put("mp4", "video/mp4");
        MIME_TYPE_BY_EXTENSION.put("m4v", "video/mp4");
        MIME_TYPE_BY_EXTENSION.put("3gp", "video/3gpp");
        MIME_TYPE_BY_EXTENSION.put("3g2", "video/3gpp2");
        MIME_TYPE_BY_EXTENSION.put("mov", "video/quicktime");
        MIME_TYPE_BY_EXTENSION.put("webm", "video/webm");
        MIME_TYPE_BY_EXTENSION.put("mkv", "video/x-matroska");

        EXTENSION_BY_MIME_TYPE.put("image/jpeg", "jpg");
        EXTENSION_BY_MIME_TYPE.put("image/jpg", "jpg");
        EXTENSION_BY_MIME_TYPE.put("image/pjpeg", "jpg");
        EXTENSION_BY_MIME_TYPE.put("image/png", "png");
        EXTENSION_BY_MIME_TYPE.put("image/gif", "gif");
        EXTENSION_BY_MIME_TYPE.put("image/bmp", "bmp");
        EXTENSION_BY_MIME_TYPE.put("image/webp", "webp");
        EXTENSION_BY_MIME_TYPE.put("image/heic", "heic");
        EXTENSION_BY_MIME_TYPE.put("video/mp4", "mp4");
        EXTENSION_BY_MIME_TYPE.put("video/3gpp", "3gp");
        EXTENSION_BY_MIME_TYPE.put("video/3gpp2", "3g2");
        EXTENSION_BY_MIME_TYPE.put("video/quicktime", "mov");
        EXTENSION_BY_MIME_TYPE.put("video/webm", "webm");
        EXTENSION_BY_MIME_TYPE.put("video/x-matroska", "mkv");
    }

    /**
     * The display task currently meant for each ImageView. A task that finishes after another
     * one was started for its view (e.g. a recycled list row) leaves the view alone. Only used on
     * the main thread.
     */
    private static final Map<ImageView, DownloadAndDisplayMediaTask> sPendingTasks = new WeakHashMap<>();

    private static long sLastNameTime;

    private ImageUtils() {
    }

    private static Context getContext() {
        return CyneVioApplication.getContext();
    }

    /**
     * The directory for new captures and picks that have not been uploaded yet. It is created if
     * missing.
     */
    public static File getImageTempFileDirectory() {
        File dir = new File(getContext().getFilesDir(), TEMP_DIRECTORY_NAME);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            Log.e(TAG, "Cannot create temp directory " + dir.getAbsolutePath());
        }
        return dir;
    }

    /**
     * The temp copy of the file when there is one, else the (possibly missing) cache copy.
     */
    public static File getImageOrMediaFile(String filename) {
        File tempFile = new File(getImageTempFileDirectory(), filename);
        if (tempFile.exists()) {
            return tempFile;
        }
        return new File(getContext().getCacheDir(), filename);
    }

    public static boolean isTempDirContainFile(String filename) {
        return filename != null && new File(getImageTempFileDirectory(), filename).exists();
    }

    public static boolean isCacheDirContainFile(String filename) {
        return filename != null && new File(getContext().getCacheDir(), filename).exists();
    }

    /**
     * Deletes the file at path, a file in the temp directory.
     */
    public static void deleteTempFile(String path) {
        File file = new File(path);
        if (file.exists()) {
            if (file.delete()) {
                Log.d(TAG, "Deleted temp file " + file.getAbsolutePath());
            } else {
                Log.w(TAG, "Cannot delete temp file " + file.getAbsolutePath());
            }
        }
    }

    /**
     * Copies the file into the cache directory under the same name, replacing any copy there.
     */
    public static boolean copyFileToCacheDir(File file) {
        File cacheFile = new File(getContext().getCacheDir(), file.getName());
        try {
            Utility.copyFile(file, cacheFile);
            Log.d(TAG, "Copied " + file.getAbsolutePath() + " to " + cacheFile.getAbsolutePath());
            return true;
        } catch (IOException e) {
            Log.e(TAG, "Cannot copy " + file.getAbsolutePath() + " to the cache directory", e);
            return false;
        }
    }

    /**
     * A content Uri, for the camera's EXTRA_OUTPUT, of a new image file in the temp directory. The
     * file itself is only written by the camera.
     */
    public static Uri getOutputImageFileUri() {
        return getFileProviderUri(new File(getImageTempFileDirectory(), getUniqueImageName()));
    }

    /**
     * Same as getOutputImageFileUri, for a video.
     */
    public static Uri getOutputVideoFileUri() {
        return getFileProviderUri(new File(getImageTempFileDirectory(), getUniqueVideoName()));
    }

    private static Uri getFileProviderUri(File file) {
        return FileProvider.getUriForFile(getContext(), FILE_PROVIDER_AUTHORITY, file);
    }

    /**
     * Makes an upload-ready JPEG in the temp directory from the image at uri (a Uri from
     * getOutputImageFileUri, a file Uri, or any readable content Uri): the image is turned upright
     * as its EXIF orientation says and scaled down so its longest side is at most
     * MAX_UPLOAD_IMAGE_SIZE. The result has the source's name with a .jpg extension; a source in
     * the temp directory is replaced by it. Returns null when the image cannot be read or written.
     */
    public static File processImageForUploading(Uri uri) {
        File source = getLocalFile(uri, getUniqueImageName());
        if (!Utility.isFileValid(source)) {
            Log.w(TAG, "No image file for " + uri);
            return null;
        }
        String sourcePath = source.getAbsolutePath();

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(sourcePath, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            Log.w(TAG, "Not a readable image: " + sourcePath);
            return null;
        }

        int longSide = Math.max(options.outWidth, options.outHeight);
        int sampleSize = 1;
        while (longSide / (sampleSize * 2) >= MAX_UPLOAD_IMAGE_SIZE) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        Bitmap bitmap = BitmapFactory.decodeFile(sourcePath, options);
        if (bitmap == null) {
            Log.w(TAG, "Cannot decode image " + sourcePath);
            return null;
        }

        Matrix matrix = new Matrix();
        float scale = (float) MAX_UPLOAD_IMAGE_SIZE / Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (scale < 1f) {
            matrix.postScale(scale, scale);
        }
        int rotation = getExifRotation(sourcePath);
        if (rotation != 0) {
            matrix.postRotate(rotation);
        }
        if (!matrix.isIdentity()) {
            Bitmap transformed = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            if (transformed != bitmap) {
                bitmap.recycle();
                bitmap = transformed;
            }
        }

        File tempDir = getImageTempFileDirectory();
        File target = new File(tempDir, replaceExtension(source.getName(), "jpg"));
        boolean written = writeBitmap(bitmap, Bitmap.CompressFormat.JPEG, UPLOAD_JPEG_QUALITY, target);
        bitmap.recycle();
        if (!written) {
            return null;
        }

        if (!target.equals(source) && isInsideDirectory(tempDir, source)) {
            deleteTempFile(sourcePath);
        }
        Log.d(TAG, "Processed image " + sourcePath + " to " + target.getAbsolutePath());
        return target;
    }

    /**
     * Makes sure the video at uri is a non-empty file in the temp directory (copying it there when
     * it is elsewhere) and returns that file, or null.
     */
    public static File processVideoForUploading(Uri uri) {
        File source = getLocalFile(uri, getUniqueVideoName());
        if (!Utility.isFileValid(source)) {
            Log.w(TAG, "No video file for " + uri);
            return null;
        }
        File tempDir = getImageTempFileDirectory();
        if (isInsideDirectory(tempDir, source)) {
            return source;
        }

        File target = new File(tempDir, getUniqueVideoName());
        try {
            Utility.copyFile(source, target);
            return target;
        } catch (IOException e) {
            Log.e(TAG, "Cannot copy video " + source.getAbsolutePath() + " to the temp directory", e);
            return null;
        }
    }

    /**
     * The local file behind uri. A Uri of this app's file provider for a capture names a file in
     * the temp directory; any other content Uri is copied into the temp directory as nameForCopy.
     */
    private static File getLocalFile(Uri uri, String nameForCopy) {
        if (uri == null) {
            return null;
        }
        String scheme = uri.getScheme();
        if (scheme == null || "file".equals(scheme)) {
            return uri.getPath() != null ? new File(uri.getPath()) : null;
        }
        if ("content".equals(scheme) && FILE_PROVIDER_AUTHORITY.equals(uri.getAuthority())) {
            String name = uri.getLastPathSegment();
            File tempFile = name != null ? new File(getImageTempFileDirectory(), name) : null;
            if (tempFile != null && tempFile.isFile()) {
                return tempFile;
            }
        }

        File copy = new File(getImageTempFileDirectory(), nameForCopy);
        InputStream in = null;
        try {
            in = getContext().getContentResolver().openInputStream(uri);
            return Utility.writeFile(copy, in) ? copy : null;
        } catch (IOException | SecurityException e) {
            Log.e(TAG, "Cannot read " + uri, e);
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    Log.e(TAG, e);
                }
            }
        }
    }

    /**
     * The name with its extension (if any) replaced: "IMG_1.png" gives "IMG_1.jpg".
     */
    private static String replaceExtension(String name, String extension) {
        int dot = name.lastIndexOf('.');
        return (dot > 0 ? name.substring(0, dot) : name) + "." + extension;
    }

    /**
     * Degrees the image must be turned clockwise to be upright, from its EXIF orientation.
     */
    private static int getExifRotation(String path) {
        try {
            ExifInterface exif = new ExifInterface(path);
            switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
            Log.w(TAG, "Cannot read EXIF of " + path + ": " + e.getMessage());
            return 0;
        }
    }

    /**
     * "IMG_" + time in ms + ".jpg". Successive calls never return the same name.
     */
    public static String getUniqueImageName() {
        return "IMG_" + nextNameTime() + ".jpg";
    }

    /**
     * "VID_" + time in ms + ".mp4". Successive calls never return the same name.
     */
    public static String getUniqueVideoName() {
        return "VID_" + nextNameTime() + ".mp4";
    }

    public static synchronized long nextNameTime() {
        long now = System.currentTimeMillis();
        if (now <= sLastNameTime) {
            now = sLastNameTime + 1;
        }
        sLastNameTime = now;
        return now;
    }

    /**
     * MIME type for the file's extension, e.g. image/jpeg for "a/IMG_1.jpg"; null when the
     * extension is unknown.
     */
    public static String getMediaTypeFromPath(String path) {
        if (path == null) {
            return null;
        }
        int slash = path.lastIndexOf('/');
        int dot = path.lastIndexOf('.');
        if (dot <= slash || dot == path.length() - 1) {
            return null;
        }
        String extension = path.substring(dot + 1).toLowerCase(Locale.US);
        String mimeType = MIME_TYPE_BY_EXTENSION.get(extension);
        if (mimeType == null) {
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }
        return mimeType;
    }

    /**
     * File extension, without the dot, for a MIME type, e.g. jpg for image/jpeg. An unknown type
     * gives its subtype ("image/x-foo" gives "x-foo"); null gives null.
     */
    public static String getExtensionFromMimeType(String mimeType) {
        if (mimeType == null) {
            return null;
        }
        String type = mimeType.trim().toLowerCase(Locale.US);
        String extension = EXTENSION_BY_MIME_TYPE.get(type);
        if (extension == null) {
            extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(type);
        }
        if (extension == null) {
            int slash = type.indexOf('/');
            extension = type.substring(slash + 1);
        }
        return extension;
    }

    /**
     * Shows a property image ("property-images") or property room image ("property-room-images")
     * in imageView, decoded at about width x height. A file not on the device is first downloaded
     * into the cache directory. Runs in the background; the view is left as it is if the file
     * cannot be had.
     */
    public static void setResourceImageViewBitmap(String resourceType, ImageView imageView, String filename,
                                                  int width, int height) {
        startDisplayTask(resourceType, imageView, filename, width, height);
    }

    /**
     * Same as setResourceImageViewBitmap for a property item photo or video (a video shows its
     * thumbnail). Returns the running task so the caller can cancel it, or null when there is no
     * file name.
     */
    public static DownloadAndDisplayMediaTask setPropertyItemMediaViewBitmap(ImageView imageView, String filename,
                                                                             int width, int height) {
        return startDisplayTask(null, imageView, filename, width, height);
    }

    private static DownloadAndDisplayMediaTask startDisplayTask(String resourceType, ImageView imageView,
                                                                String filename, int width, int height) {
        DownloadAndDisplayMediaTask previous = sPendingTasks.remove(imageView);
        if (previous != null) {
            previous.cancel(false);
        }
        if (filename == null) {
            return null;
        }
        DownloadAndDisplayMediaTask task =
                new DownloadAndDisplayMediaTask(resourceType, imageView, filename, width, height);
        sPendingTasks.put(imageView, task);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return task;
    }

    /**
     * Gets a media file onto the device if needed and decodes it for an ImageView.
     */
    public static class DownloadAndDisplayMediaTask extends AsyncTask<Void, Void, Bitmap> {
        /**
         * "property-images" or "property-room-images"; null for property item media.
         */
        private final String mResourceType;
        private final WeakReference<ImageView> mImageViewReference;
        private final String mFilename;
        private final int mWidth;
        private final int mHeight;

        DownloadAndDisplayMediaTask(String resourceType, ImageView imageView, String filename,
                                    int width, int height) {
            mResourceType = resourceType;
            mImageViewReference = new WeakReference<>(imageView);
            mFilename = filename;
            mWidth = width;
            mHeight = height;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            File file = getImageOrMediaFile(mFilename);
            if (!Utility.isFileValid(file)) {
                if (isCancelled()) {
                    return null;
                }
                file = (mResourceType == null) ? downloadPropertyItemMedia(mFilename)
                        : downloadResourceImage(mResourceType, mFilename);
                if (file == null) {
                    return null;
                }
            }
            if (isCancelled()) {
                return null;
            }

            String mediaType = getMediaTypeFromPath(file.getPath());
            if (mediaType != null && mediaType.startsWith("video/")) {
                return ThumbnailUtils.createVideoThumbnail(file.getPath(), MediaStore.Images.Thumbnails.MINI_KIND);
            }
            return decodeSampledBitmap(file.getPath(), mWidth, mHeight);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            ImageView imageView = mImageViewReference.get();
            if (imageView == null || sPendingTasks.get(imageView) != this) {
                return;
            }
            sPendingTasks.remove(imageView);
            if (bitmap != null) {
                imageView.setImageBitmap(bitmap);
            } else {
                Log.w(TAG, "Nothing to show for " + mFilename);
            }
        }

        @Override
        protected void onCancelled(Bitmap bitmap) {
            ImageView imageView = mImageViewReference.get();
            if (imageView != null && sPendingTasks.get(imageView) == this) {
                sPendingTasks.remove(imageView);
            }
        }
    }

    /**
     * Downloads a property item media file into the cache directory: the media record gives a
     * download URL, which is then fetched. Returns the file, or null.
     */
    private static File downloadPropertyItemMedia(String filename) {
        if (!Utility.gotConnectivity()) {
            return null;
        }
        String id = new PropertyItemMediaTableHelper().getResourceIdByFilename(filename);
        if (id == null) {
            Log.w(TAG, "No property item media for file " + filename);
            return null;
        }

        APIResponse response = APIHelper.getInstance().doGet(APIHelper.RESOURCE_PROPERTY_ITEM_MEDIA, id);
        if (response == null || !response.success() || response.getJSON() == null) {
            Log.w(TAG, "Cannot get the download location of property item media " + id);
            return null;
        }
        File target = new File(getContext().getCacheDir(), filename);
        try {
            URL url = new URL(new JSONObject(response.getJSON()).getString("url"));
            if (AWSHelper.getInstance().downloadFile(url, target.getAbsolutePath())) {
                return target;
            }
        } catch (JSONException | MalformedURLException e) {
            Log.e(TAG, e);
        }
        return null;
    }

    /**
     * Downloads a property image or property room image into the cache directory. Its row gives
     * the resource id and the MIME type to ask for. Returns the file, or null.
     */
    private static File downloadResourceImage(String resourceType, String filename) {
        String tableName = APIHelper.resourceNameToTableName(resourceType);
        if (!PropertyImagesTableHelper.TABLE_NAME.equals(tableName)
                && !PropertyRoomImagesTableHelper.TABLE_NAME.equals(tableName)) {
            Log.w(TAG, "Not an image resource type: " + resourceType);
            return null;
        }
        if (!Utility.gotConnectivity()) {
            return null;
        }

        String id = null;
        String mimeType = null;
        Cursor c = null;
        try {
            c = CyneVioApplication.getDatabase().query(tableName, new String[]{"id", "type"},
                    "filename=?", new String[]{filename}, null, null, null);
            if (c.moveToFirst()) {
                id = c.getString(0);
                mimeType = c.getString(1);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        if (id == null) {
            Log.w(TAG, "No " + tableName + " row for file " + filename);
            return null;
        }

        File target = new File(getContext().getCacheDir(), filename);
        if (APIHelper.getInstance().downloadFile(mimeType, target.getAbsolutePath(), resourceType, id)) {
            return target;
        }
        return null;
    }

    private static boolean isInsideDirectory(File dir, File file) {
        try {
            return file.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    private static Bitmap decodeSampledBitmap(String path, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = calculateInSampleSize(options.outWidth, options.outHeight, width, height);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * The largest power of two that keeps both sides at least as large as requested. A requested
     * size of 0 or less (a view not laid out yet) means full size.
     */
    private static int calculateInSampleSize(int width, int height, int reqWidth, int reqHeight) {
        int inSampleSize = 1;
        if (reqWidth > 0 && reqHeight > 0 && (width > reqWidth || height > reqHeight)) {
            int halfWidth = width / 2;
            int halfHeight = height / 2;
            while ((halfWidth / inSampleSize) >= reqWidth && (halfHeight / inSampleSize) >= reqHeight) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    private static boolean writeBitmap(Bitmap bitmap, Bitmap.CompressFormat format, int quality, File file) {
        OutputStream out = null;
        try {
            out = new FileOutputStream(file);
            if (!bitmap.compress(format, quality, out)) {
                Log.e(TAG, "Cannot encode " + file.getAbsolutePath());
                return false;
            }
            return true;
        } catch (IOException e) {
            Log.e(TAG, "Cannot write " + file.getAbsolutePath(), e);
            return false;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    Log.e(TAG, e);
                }
            }
        }
    }

    /**
     * The property image file name to show for a property: that of the first of the image ids
     * with a row in property_images, or null.
     */
    public static String findLocalImageFilename(List<String> propertyImageIds) {
        if (propertyImageIds == null) {
            return null;
        }
        PropertyImagesTableHelper helper = new PropertyImagesTableHelper();
        for (String id : propertyImageIds) {
            if (id != null) {
                String filename = helper.getFilename(id);
                if (filename != null) {
                    return filename;
                }
            }
        }
        return null;
    }

    /**
     * A new bitmap of base's size with overlay drawn over base. An overlay of the same shape as
     * base (as the annotation picture of an image is) is stretched over it; any other overlay
     * (such as the drawing layer sized to the shown image) is drawn at its own size, centred.
     */
    public static Bitmap mergeBitmaps(Bitmap base, Bitmap overlay) {
        if (base == null) {
            return overlay;
        }
        int width = base.getWidth();
        int height = base.getHeight();
        Bitmap merged = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(merged);
        canvas.drawBitmap(base, 0, 0, null);

        if (overlay != null) {
            int overlayWidth = overlay.getWidth();
            int overlayHeight = overlay.getHeight();
            boolean sameShape = Math.abs((long) overlayWidth * height - (long) overlayHeight * width)
                    <= (long) width * height / 100;
            RectF destination;
            if (sameShape) {
                destination = new RectF(0, 0, width, height);
            } else {
                float left = (width - overlayWidth) / 2f;
                float top = (height - overlayHeight) / 2f;
                destination = new RectF(left, top, left + overlayWidth, top + overlayHeight);
            }
            canvas.drawBitmap(overlay, null, destination, null);
        }
        return merged;
    }

    /**
     * Draws the picture into a new bitmap of its intrinsic size.
     */
    public static Bitmap convertPictureDrawableToBitmap(PictureDrawable pictureDrawable) {
        int width = Math.max(1, pictureDrawable.getIntrinsicWidth());
        int height = Math.max(1, pictureDrawable.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawPicture(pictureDrawable.getPicture());
        return bitmap;
    }

    /**
     * Turns the image file at path clockwise by degrees and writes it back in place (PNG for a
     * .png file, else JPEG).
     */
    public static void rotateBitmap(String path, float degrees) {
        if (degrees % 360f == 0f) {
            return;
        }
        Bitmap source = BitmapFactory.decodeFile(path);
        if (source == null) {
            Log.e(TAG, "Cannot decode image to rotate: " + path);
            return;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        Bitmap rotated = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);

        boolean png = path.toLowerCase(Locale.US).endsWith(".png");
        if (writeBitmap(rotated, png ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG,
                png ? 100 : UPLOAD_JPEG_QUALITY, new File(path))) {
            Log.d(TAG, "Rotated " + path + " by " + degrees);
        }
        if (rotated != source) {
            rotated.recycle();
        }
        source.recycle();
    }

    /**
     * Copies the file into the device's shared Pictures directory (Movies for a video), in a
     * subdirectory named after the album when one is given, and has the media scanner add it to
     * the gallery. Needs the write-external-storage permission. Returns whether it was copied.
     */
    public static boolean exportMedia(String albumName, File file) {
        String mediaType = getMediaTypeFromPath(file.getPath());
        boolean video = mediaType != null && mediaType.startsWith("video/");
        File dir = Environment.getExternalStoragePublicDirectory(
                video ? Environment.DIRECTORY_MOVIES : Environment.DIRECTORY_PICTURES);

        if (albumName != null) {
            dir = new File(dir, albumName);
        }
        if (!dir.isDirectory() && !dir.mkdirs()) {
            Log.e(TAG, "Cannot create export directory " + dir.getAbsolutePath());
            return false;
        }

        File exported = new File(dir, file.getName());
        try {
            Utility.copyFile(file, exported);
        } catch (IOException e) {
            Log.e(TAG, "Cannot export " + file.getAbsolutePath(), e);
            return false;
        }
        MediaScannerConnection.scanFile(getContext(), new String[]{exported.getAbsolutePath()},
                new String[]{mediaType}, null);
        Log.d(TAG, "Exported " + file.getAbsolutePath() + " to " + exported.getAbsolutePath());
        return true;
    }
}
