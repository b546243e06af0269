/*
 * Callback for loading products: success delivers the list of RemoteProduct entries, failure
 * delivers the network Error instead.
 */
package com.torsatia.android.findsterduo.care.listener;

import com.torsatia.android.findsterduo.care.object.RemoteProduct;
import com.torsatia.android.findsterduo.network.Error;

import java.util.List;

public interface OnProductsLoadedListener {
    void onProductsLoadedSuccess(final List<RemoteProduct> products);

    void onProductsLoadedError(final Error error);
}
