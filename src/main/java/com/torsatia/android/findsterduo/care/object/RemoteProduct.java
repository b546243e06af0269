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

    @Override
    public String toString() {
        // Only description and sku are printed; dates and ids are left out.
        return "Product - Name: " + description + ", sku: " + sku;
    }
}
