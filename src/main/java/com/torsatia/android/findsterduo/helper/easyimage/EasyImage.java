package com.torsatia.android.findsterduo.helper.easyimage;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Picks an image from the gallery or takes one with the camera, through one chooser. The photo
 * file and the caller's type are kept in preferences, so the result can be handled even after the
 * activity was recreated. Results of other requests are ignored, so hosts may forward them all.
 */
public final class EasyImage {

    private static final int REQ_SOURCE_CHOOSER = 1 << 14;
    private static final String KEY_PHOTO = "photo_path";
    private static final String KEY_TYPE = "type";

    public enum ImageSource {
        GALLERY, DOCUMENTS, CAMERA
    }

    public interface Callbacks {
        void onImagePickerError(Exception e, ImageSource source, int type);

        void onImagePicked(File imageFile, ImageSource source, int type);

        void onCanceled(ImageSource source, int type);
    }

    private EasyImage() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("easyimage", Context.MODE_PRIVATE);
    }

    public static void configuration(Context context) {
        new File(EasyImageFiles.getFolderLocation(context)).mkdirs();
    }

    public static void clearConfiguration(Context context) {
        prefs(context).edit().clear().apply();
    }

    /**
     * Without a photo file the chooser offers the gallery only.
     */
    public static void openChooserWithGallery(Activity activity, String chooserTitle, int type) {
        Intent gallery = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        Intent chooser = Intent.createChooser(gallery, chooserTitle);
        SharedPreferences.Editor editor = prefs(activity).edit().putInt(KEY_TYPE, type);
        try {
            File photo = EasyImageFiles.getCameraPicturesLocation(activity);
            Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".easyimage", photo);
            Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, uri);
            // Chooser entries get no grants of their own, so each camera app is granted the file.
            for (ResolveInfo info : activity.getPackageManager().queryIntentActivities(camera, PackageManager.MATCH_DEFAULT_ONLY)) {
                activity.grantUriPermission(info.activityInfo.packageName, uri,
                        Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{camera});
            editor.putString(KEY_PHOTO, photo.getPath());
        } catch (IOException e) {
            editor.remove(KEY_PHOTO);
        }
        editor.commit();
        activity.startActivityForResult(chooser, REQ_SOURCE_CHOOSER);
    }

    /**
     * A result with an image Uri came from the gallery; one without came from the camera, which
     * wrote the photo file. A gallery image is copied into the folder, so the caller always gets a
     * file of its own.
     */
    public static void handleActivityResult(int requestCode, int resultCode, Intent data, Activity activity, Callbacks callbacks) {
        if (requestCode != REQ_SOURCE_CHOOSER) {
            return;
        }
        int type = prefs(activity).getInt(KEY_TYPE, 0);
        Uri uri = data != null ? data.getData() : null;
        ImageSource source = uri == null ? ImageSource.CAMERA : ImageSource.GALLERY;
        if (resultCode != Activity.RESULT_OK) {
            callbacks.onCanceled(source, type);
            return;
        }
        File photo = lastlyTakenButCanceledPhoto(activity);
        try {
            if (uri == null) {
                if (photo == null) {
                    throw new IOException("No photo file");
                }
                callbacks.onImagePicked(photo, source, type);
                return;
            }
            if (photo != null) {
                photo.delete();
            }
            File file = EasyImageFiles.getCameraPicturesLocation(activity);
            try (InputStream in = activity.getContentResolver().openInputStream(uri);
                 OutputStream out = new FileOutputStream(file)) {
                byte[] buf = new byte[8192];
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            }
            callbacks.onImagePicked(file, source, type);
        } catch (Exception e) {
            callbacks.onImagePickerError(e, source, type);
        }
    }

    /**
     * The photo file of the last chooser, or null; it is forgotten once returned.
     */
    public static File lastlyTakenButCanceledPhoto(Context context) {
        String path = prefs(context).getString(KEY_PHOTO, null);
        prefs(context).edit().remove(KEY_PHOTO).commit();
        return path != null && new File(path).exists() ? new File(path) : null;
    }
}
