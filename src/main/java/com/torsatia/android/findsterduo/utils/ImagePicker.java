/*
 * Runs a pick-then-crop flow for an avatar image and shows the result in an ImageView. openChooser
 * asks for camera permission, and once it is granted the EasyImage chooser opens with the gallery
 * included. The host activity must forward its onActivityResult to handleActivityResult, which is
 * reached twice. The first time it carries the picked image, which is sent to UCrop for a square
 * crop. The second time it carries the crop result, which is loaded into the view and reported to
 * the listener.
 */
package com.torsatia.android.findsterduo.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.ImageView;

import com.torsatia.android.findsterduo.R;
import com.torsatia.android.findsterduo.helper.easyimage.EasyImage;
import com.torsatia.android.findsterduo.helper.easyimage.EasyImageFiles;
import com.torsatia.android.findsterduo.interfaces.OnImagePickedListener;
import com.torsatia.android.findsterduo.logging.Log;
import com.torsatia.android.findsterduo.permissions.BasePermission;
import com.torsatia.android.findsterduo.permissions.CameraPermission;
import com.squareup.picasso.Picasso;
import com.yalantis.ucrop.UCrop;

import java.io.File;
import java.io.IOException;

import org.droidparts.Injector;

public class ImagePicker implements BasePermission.Callback {

    private Activity activity;
    private OnImagePickedListener listener;
    private ImageView imageView;

    public ImagePicker(Activity activity, ImageView imageView, OnImagePickedListener listener) {
        this.activity = activity;
        this.listener = listener;
        this.imageView = imageView;
    }

    public void openChooser() {
        CameraPermission cameraPermission = new CameraPermission(activity, this);
        cameraPermission.requestPermission();
    }

    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        // The crop result is checked first. Any RESULT_ERROR is reported regardless of request
        // code, and everything else, including a cancelled crop, is passed to EasyImage.
        if (resultCode == Activity.RESULT_OK && requestCode == UCrop.REQUEST_CROP) {
            final Uri resultUri = UCrop.getOutput(data);
            File imageFile = new File(resultUri.getPath());
            // Picasso fits and centre-crops the cropped file into the view, showing the dog avatar
            // placeholder while it loads, and the listener receives the same file.
            Picasso.with(Injector.getApplicationContext()).load(imageFile)
                    .fit()
                    .centerCrop()
                    .placeholder(R.drawable.avatar_dog)
                    .into(imageView);
            listener.onImagePicked(imageFile);
        } else if (resultCode == UCrop.RESULT_ERROR) {
            listener.onImagePickedError();
        } else {
            EasyImage.handleActivityResult(requestCode, resultCode, data, activity, new EasyImage.Callbacks() {
                @Override
                public void onImagePickerError(Exception e, EasyImage.ImageSource source, int type) {
                    listener.onImagePickedError();
                }

                @Override
                public void onImagePicked(File imageFile, EasyImage.ImageSource source, int type) {
                    // The crop screen's status bar and toolbar take the app's primary colours, and
                    // a circular dimmed overlay is drawn over the crop area.
                    UCrop.Options options = new UCrop.Options();
                    options.setStatusBarColor(ResourceUtils.getColor(R.color.colorPrimaryDark));
                    options.setToolbarColor(ResourceUtils.getColor(R.color.colorPrimary));
                    options.setCircleDimmedLayer(true);

                    File outputFile;
                    try {
                        // A camera-pictures location is used as the crop destination. If it cannot
                        // be created, the pick is dropped and the error callback fires.
                        outputFile = EasyImageFiles.getCameraPicturesLocation(activity);
                    } catch (IOException e) {
                        Log.e(e);
                        listener.onImagePickedError();
                        return;
                    }

                    // The crop is fixed at 1:1 and limited to 500 by 500 pixels. Its result
                    // returns through handleActivityResult with UCrop.REQUEST_CROP.
                    UCrop.of(Uri.fromFile(imageFile), Uri.fromFile(outputFile))
                            .withAspectRatio(1, 1)
                            .withMaxResultSize(500, 500)
                            .withOptions(options)
                            .start(activity);
                }

                @Override
                public void onCanceled(EasyImage.ImageSource source, int type) {
                    // A cancelled camera capture can leave a photo file behind, so it is deleted.
                    // A cancel from the gallery needs no cleanup, and in neither case is the
                    // listener notified.
                    if (source == EasyImage.ImageSource.CAMERA) {
                        File photoFile = EasyImage.lastlyTakenButCanceledPhoto(
                                Injector.getApplicationContext());
                        if (photoFile != null) {
                            photoFile.delete();
                        }
                    }
                }
            });
        }
    }


    @Override
    public void permissionGranted(String permission) {
        EasyImage.openChooserWithGallery(activity, "Select source", 0);
    }

    /**
     * On denial the chooser does not open and the listener receives no callback.
     */
    @Override
    public void permissionDenied(String permission) {

    }
}
