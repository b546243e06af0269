/*
 * Builds a deep-link dispatcher by wrapping the single app module loader in a list for the
 * library's base delegate.
 */
package com.torsatia.android.findsterduo.activity.utils;

import com.airbnb.deeplinkdispatch.BaseDeepLinkDelegate;
import com.torsatia.android.findsterduo.helper.AppDeepLinkModuleLoader;

import java.util.Arrays;

public final class DeepLinkDelegate extends BaseDeepLinkDelegate {

    public DeepLinkDelegate(AppDeepLinkModuleLoader appDeepLinkModuleLoader) {
        super(Arrays.asList(appDeepLinkModuleLoader));
    }
}
