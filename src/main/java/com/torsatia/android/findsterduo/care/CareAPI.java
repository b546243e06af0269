/*
 * Declares the HTTP endpoints of the subscription service as Retrofit calls; CareClient creates
 * the implementation and enqueues the returned Call objects.
 */
package com.torsatia.android.findsterduo.care;

import com.torsatia.android.findsterduo.care.object.RemoteProduct;
import com.torsatia.android.findsterduo.care.object.RemoteProfile;
import com.torsatia.android.findsterduo.care.object.RemoteSubscription;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Path;

public interface CareAPI {

    /**
     * The path id selects the product, and the body is sent as JSON.
     */
    @Headers("Content-Type: application/json")
    @POST("v1/subscriptions/products/{productId}")
    Call<RemoteSubscription> createSubscription(@Path("productId") String productId, @Body RemoteSubscription body);

    @GET("v1/subscriptions/")
    Call<RemoteSubscription> getSubscriptions();

    @GET("v1/subscriptions/products/{productId}")
    Call<RemoteSubscription> getSubscriptions(@Path("productId") String productId);

    @GET("v1/subscriptions/products/")
    Call<List<RemoteProduct>> getAvailableProducts();

    /**
     * The leading slash makes Retrofit resolve this path from the host root instead of below any
     * path in the base URL.
     */
    @GET("/v1/care/profile/")
    Call<RemoteProfile> getProfile();
}
