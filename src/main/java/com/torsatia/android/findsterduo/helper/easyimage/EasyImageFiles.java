package com.torsatia.android.findsterduo.helper.easyimage;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

/**
 * Picked and taken images live in one app-private folder, shared with the camera app through
 * EasyImageFileProvider (files-path "EasyImage/").
 */
public final class EasyImageFiles {

    private EasyImageFiles() {
    }

    public static String getFolderLocation(Context context) {
        return new File(context.getFilesDir(), "EasyImage").getPath();
    }

    /**
     * Creates a new empty .jpg with a unique name in the folder.
     */
    public static File getCameraPicturesLocation(Context context) throws IOException {
        File dir = new File(getFolderLocation(context));
        dir.mkdirs();
        return File.createTempFile(UUID.randomUUID().toString(), ".jpg", dir);
    }
}
