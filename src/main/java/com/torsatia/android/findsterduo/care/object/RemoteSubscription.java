/*
 * Plain data holder with only public fields for a subscription record: ids, user, the product both
 * as an id and as a nested RemoteProduct, status, dates, token and platform.
 */
package com.torsatia.android.findsterduo.care.object;

import java.util.Date;

public class RemoteSubscription {
    public Integer ID;
    public String user_uuid;
    public Integer  product_id;
    public RemoteProduct product;
    public String status;
    public Date starts_at;
    public Date expires_at;
    public String packageID;
    public Date CreatedAt;
    public Date UpdatedAt;
    public Date DeletedAt;
    public String tokenID;
    public String platform;
    public String token_id;
}
