/*
 * Carries a list of badge levels together with a separate current level.
 */
package com.torsatia.android.findsterduo.data.remote;

import java.util.ArrayList;

public class RemoteBadgeLevelObjectives {

    public ArrayList<RemoteBadgeLevel> levels;
    public RemoteBadgeLevel current_level;
}
