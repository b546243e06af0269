/*
 * Static file helpers. They copy files, create uniquely named files under the app's external
 * Downloads directory, read files as text, JSON or bytes, and extract zip archives while rejecting
 * entries outside the target. They also delete trees and save bitmaps. Saving a bitmap runs
 * saveImageInMediaStore, then insertImage, then createThumbnail, and, below Android Q,
 * StoreThumbnail. Any exception on that path falls back to writing a JPEG into public Downloads
 * and returning a FileProvider URI. Several methods take the application context from Injector, so
 * it must be set up before they are called.
 */
package com.torsatia.android.findsterduo.utils;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Size;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;

import com.torsatia.android.findsterduo.R;
import com.torsatia.android.findsterduo.logging.Log;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.droidparts.Injector;

public class FileUtils {

    private static final String TAG = "FileUtils";


    private FileUtils() { }

    /**
     * dst is created or truncated. Both streams are closed by try-with-resources even when a read
     * or write throws.
     */
    public static void copy(File src, File dst) throws IOException {
        try (InputStream in = new FileInputStream(src)) {
            try (OutputStream out = new FileOutputStream(dst)) {
                byte[] buf = new byte[1024];
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            }
        }
    }

    public static File getDownloadDirectory() {
        // getExternalFilesDir returns null when external storage is unavailable;
        // File.createTempFile then falls back to the system temp directory.
        File downloadDir = Injector.getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        return downloadDir;
    }

    @NonNull
    public static File getDownloadLocation(String extension) throws IOException {
        File downloadDir = getDownloadDirectory();
        // Generate a unique temporary file name for the download location.
        File downloadFile = File.createTempFile(UUID.randomUUID().toString(), extension, downloadDir);
        return downloadFile;
    }

    @NonNull
    public static File getDownloadLocation(File dir, String filename, String extension) throws IOException {
        // Null arguments fall back to the download directory and a random UUID name. mkdir creates
        // only the last level, so dir's parent must already exist.
        if (dir == null) {
            dir = getDownloadDirectory();
        }
        if (filename == null) {
            filename = UUID.randomUUID().toString();
        }
        if (!dir.exists()) {
            dir.mkdir();
        }
        // The prefix must be at least three characters or createTempFile throws
        // IllegalArgumentException. For example, filename "fw-" with ".zip" gives a name like
        // "fw-1234567890.zip".
        File downloadFile = File.createTempFile(filename, extension, dir);
        return downloadFile;
    }

    /**
     * Reads a file from disk and returns the text as a string
     *
     * @param filePath The path of the file to read
     */
    @NonNull
    public static String readFileAsText(@NonNull String filePath) throws IOException {
        StringBuilder content = new StringBuilder();
        InputStream file = new FileInputStream(filePath);
        BufferedReader reader = new BufferedReader(new InputStreamReader(file));
        // Every line gets "\n" appended, so CRLF endings become LF and a final newline is added
        // even if the file lacks one. An empty file gives "", and decoding uses the platform
        // default charset.
        for (String line = reader.readLine(); line != null; line = reader.readLine()) {
            content.append(line).append("\n");
        }
        file.close();
        return content.toString();
    }

    @NonNull
    public static JsonObject readFileAsJson(@NonNull String filePath) throws IOException {
        // A top-level value that is not an object, such as an array, makes getAsJsonObject throw
        // IllegalStateException.
        JsonObject json = new JsonParser().parse(readFileAsText(filePath)).getAsJsonObject();
        return json;
    }

    public static byte[] readFile(String file) throws IOException {
        return readFile(new File(file));
    }

    public static byte[] readFile(File file) throws IOException {
        // Open file
        RandomAccessFile f = new RandomAccessFile(file, "r");
        try {
            // Get and check length
            long longlength = f.length();
            // The cast detects lengths beyond int range. For example, 3221225472 bytes casts to
            // -1073741824, the values differ, and the method throws instead of allocating a
            // wrong-sized array.
            int length = (int) longlength;
            if (length != longlength) {
                throw new IOException("File size >= 2 GB");
            }
            // Read file and return data
            byte[] data = new byte[length];
            // readFully throws EOFException if the file becomes shorter than the measured length
            // before the read completes.
            f.readFully(data);
            return data;
        }
        finally {
            f.close();
        }
    }

    public static void unzip(File file, File targetDirectory) throws IOException {
        ZipInputStream zi = new ZipInputStream(new BufferedInputStream(new FileInputStream(file)));
        try {
            ZipEntry ze;
            int count;
            byte[] buffer = new byte[8192];
            // Canonical paths resolve ".." and symlinks. With target /data/x, an entry "../evil"
            // resolves to /data/evil and is rejected.
            String canonicalTargetDir = targetDirectory.getCanonicalPath();
            while ((ze = zi.getNextEntry()) != null) {
                File targetLocation = new File(targetDirectory, ze.getName());
                // Reject entries that would be written outside the target directory
                String canonicalTarget = targetLocation.getCanonicalPath();
                // The appended separator stops a sibling such as /data/xy from passing a plain
                // prefix match against /data/x.
                if (!canonicalTarget.equals(canonicalTargetDir)
                        && !canonicalTarget.startsWith(canonicalTargetDir + File.separator)) {
                    throw new IOException("Entry is outside of the target directory: " + ze.getName());
                }
                // File entries ensure their parent exists, because archives may omit directory
                // entries.
                File dir = ze.isDirectory() ? targetLocation : targetLocation.getParentFile();
                if (!dir.isDirectory() && !dir.mkdirs()) {
                    throw new FileNotFoundException("Failed to ensure directory: " +
                            dir.getAbsolutePath());
                }
                if (ze.isDirectory()) {
                    continue;
                }
                FileOutputStream fout = new FileOutputStream(targetLocation);
                try {
                    // zi.read returns -1 at the end of the current entry, not the archive;
                    // getNextEntry moves on to the next one.
                    while ((count = zi.read(buffer)) != -1) {
                        fout.write(buffer, 0, count);
                    }
                } finally {
                    fout.close();
                }
            }
        } finally {
            zi.close();
        }
    }

    public static void deleteFilesRecursive(@NonNull final File fileOrDirectory) {
        // Children are deleted first because File.delete only removes empty directories.
        if (fileOrDirectory.isDirectory()) {
            for (File child : fileOrDirectory.listFiles()) {
                deleteFilesRecursive(child);
            }
        }
        fileOrDirectory.delete();
    }

    // Save the image to the picture directory
    public static Uri saveImageInMediaStore(@NonNull ContentResolver cr, @NonNull Bitmap bm, @NonNull String filename, @NonNull String description) {
        Uri uri;
        try {
            // insertImage returns null when the bitmap is null or the MediaStore insert fails.
            // Uri.parse throws on null, so that case also reaches the fallback.
            uri = Uri.parse(insertImage(cr, bm, filename, description));
        }
        catch (Exception ex) {
            String path = saveImageInExternalDir(bm);
            // getUriForFile throws IllegalArgumentException if the file lies outside the paths
            // configured for that provider authority.
            uri = path == null ? null : FileProvider.getUriForFile(Injector.getApplicationContext(),
                    ResourceUtils.getString(R.string.share_file_provider), new File(path));
        }
        return uri;
    }

    @Nullable
    private static String saveImageInExternalDir(@NonNull Bitmap bm) {
        // The fixed name means each fallback save overwrites the previous image. A write failure
        // is logged, and null is returned.
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "walk_image.jpg");
        // The fallback JPEG uses quality 90.
        try {
            OutputStream fos = new BufferedOutputStream(new FileOutputStream(file));
            bm.compress(Bitmap.CompressFormat.JPEG, 90, fos);
            fos.flush();
            fos.close();
        }
        catch (Exception ex) {
            com.torsatia.android.findsterduo.logging.Log.e(ex);
            return null;
        }
        return file.getAbsolutePath();
    }

    /**
     * A copy of the Android internals insertImage method that also stores a thumbnail.
     * @see android.provider.MediaStore.Images.Media#insertImage(ContentResolver, Bitmap, String, String)
     */
    @Nullable
    private static String insertImage(@NonNull ContentResolver cr, @Nullable Bitmap source, @NonNull String title, @NonNull String description)
            throws IOException {

        if (source ==  null) {
            return null;
        }

        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, title);
        values.put(MediaStore.Images.Media.DESCRIPTION, description);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        // The MediaStore row is inserted first, and its URL is then opened to receive the JPEG
        // bytes at quality 100.
        Uri url = cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

        if (url == null) {
            return null;
        }

        try {
            OutputStream imageOut = cr.openOutputStream(url);
            try {
                source.compress(Bitmap.CompressFormat.JPEG, 100, imageOut);
            }
            finally {
                imageOut.close();
            }

            // parseId reads the numeric last path segment. The thumbnail code uses it to link the
            // thumbnail to the image row on older versions.
            long id = ContentUris.parseId(url);
            createThumbnail(cr, id, url);
        }
        catch (Exception ex) {
            com.torsatia.android.findsterduo.logging.Log.e(ex);
            // Don't leave an orphan entry in the MediaStore
            cr.delete(url, null, null);
            // The rethrow lets saveImageInMediaStore catch the failure and switch to the file
            // fallback.
            throw ex;
        }
        return url.toString();
    }

    private static void createThumbnail(@NonNull ContentResolver cr, long id, @NonNull Uri url) throws IOException {
        // From Q on, loadThumbnail has the resolver produce a 50x50 thumbnail and the bitmap is
        // discarded. Older versions fetch the MINI_KIND thumbnail and store a scaled MICRO_KIND
        // copy.
        if (VersionUtils.isAtLeastQ()) {
            cr.loadThumbnail(url, new Size(50, 50), null);
        }
        else {
            Bitmap miniThumb = MediaStore.Images.Thumbnails.getThumbnail(cr, id, MediaStore.Images.Thumbnails.MINI_KIND, null);
            // Create the thumbnail
            StoreThumbnail(cr, miniThumb, id, 50F, 50F, MediaStore.Images.Thumbnails.MICRO_KIND);
        }
    }

    @Nullable
    private static final Bitmap StoreThumbnail(@NonNull ContentResolver cr, Bitmap source, long id, float width, float height,
                                            int kind) {
        // Create an appropriately scaled bitmap
        Matrix matrix = new Matrix();
        // Width and height are scaled separately, ignoring aspect ratio. For example, 512x384
        // scales by about 0.098 and 0.130, giving roughly 50x50.
        matrix.setScale(width / source.getWidth(), height / source.getHeight());
        Bitmap thumb = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);

        ContentValues values = new ContentValues(4);
        values.put(MediaStore.Images.Thumbnails.KIND,kind);
        values.put(MediaStore.Images.Thumbnails.IMAGE_ID, (int)id);
        values.put(MediaStore.Images.Thumbnails.HEIGHT, thumb.getHeight());
        values.put(MediaStore.Images.Thumbnails.WIDTH, thumb.getWidth());

        // As in insertImage, the row is inserted before writing. On IOException the row is deleted
        // and null is returned, and createThumbnail ignores the returned bitmap.
        Uri url = cr.insert(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, values);
        if (url == null) {
            return null;
        }

        try {
            OutputStream thumbOut = cr.openOutputStream(url);
            thumb.compress(Bitmap.CompressFormat.JPEG, 100, thumbOut);
            thumbOut.close();
            return thumb;
        }
        catch (IOException ex) {
            cr.delete(url, null, null);
            return null;
        }
    }

}
