/*
 * Callbacks for a picked image File, a failed pick, or clearing.
 */
package com.torsatia.android.findsterduo.interfaces;

import java.io.File;

public interface OnImagePickedListener {
    void onImagePicked(File imageFile);

    void onImagePickedError();

    void onImageClear();
}
