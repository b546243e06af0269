/*
 * Gives droidparts EntityManager access to Breed rows and adds nothing beyond the context
 * constructor.
 */
package com.torsatia.android.findsterduo.manager;

import android.content.Context;

import com.torsatia.android.findsterduo.data.local.Breed;

import org.droidparts.persist.sql.EntityManager;

public class BreedManager extends EntityManager<Breed> {

    public BreedManager(Context context) {
        super(Breed.class, context);
    }
}
