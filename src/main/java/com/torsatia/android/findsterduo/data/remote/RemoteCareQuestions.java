/*
 * Holds care answers for an owner: diet and motivation lists that start empty, a neutered flag,
 * training text and the day_kg value.
 */
package com.torsatia.android.findsterduo.data.remote;

import java.util.ArrayList;
import java.util.List;

public class RemoteCareQuestions {
    public Long owner;    //OwnerId

    public List<String> diet = new ArrayList<String>();
    public Boolean neutered;

    public List<String> motivation = new ArrayList<String>();

    public String training;
    public Integer day_kg;
}
