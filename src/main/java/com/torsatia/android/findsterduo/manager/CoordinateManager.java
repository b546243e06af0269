/*
 * Gives droidparts EntityManager access to Coordinate rows. The no-argument constructor takes the
 * application context from the Injector, so it can be built without a Context.
 */
package com.torsatia.android.findsterduo.manager;

import android.content.Context;

import com.torsatia.android.findsterduo.data.local.Coordinate;

import org.droidparts.Injector;
import org.droidparts.persist.sql.EntityManager;

public class CoordinateManager extends EntityManager<Coordinate> {

    public CoordinateManager() {
        super(Coordinate.class, Injector.getApplicationContext());
    }

    public CoordinateManager(Context context) {
        super(Coordinate.class, context);
    }
}
