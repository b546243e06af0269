package com.torsatia.android.findsterduo.care.object;

import java.util.Date;

/**
 * Field names match the remote payload's keys, which is why they mix cases.
 */
public class RemoteProduct {
    public Long ID;
    public String description;
    public String sku;
    public Date CreatedAt;
    public Date UpdatedAt;
    public Date DeletedAt;
    public Long time_delta;
    // The plan's price, under the keys the store's SKU details use (there is no store here).
    public String price_currency_code;
    public Long price_amount_micros;

    @Override
    public String toString() {
        // Only description and sku are printed; dates and ids are left out.
        return "Product - Name: " + description + ", sku: " + sku;
    }
}
