package com.torsatia.android.findsterduo.helper.easyimage;

import androidx.core.content.FileProvider;

/**
 * Own subclass so that its manifest entry (authority "<package>.easyimage") stays apart from any
 * other FileProvider of the app.
 */
public class EasyImageFileProvider extends FileProvider {
}
