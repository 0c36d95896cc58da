/*
 * Maps unit names to sets of relative positions. setPositionsToSwap chains and replaces any
 * earlier set for that name, and shouldWeSwapPosition answers false for any name never set.
 */
package com.cyratra.android.homepage;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The relative positions that each unit swaps into the app's list.
 */
public class TBLHomePageConfig {

    private final Map<String, Set<Integer>> mPositionsToSwap = new HashMap<>();

    public TBLHomePageConfig setPositionsToSwap(String unitName, Integer... relativePositions) {
        // A set drops duplicates, so 0, 2, 2 is stored as {0, 2}.
        mPositionsToSwap.put(unitName, new HashSet<>(Arrays.asList(relativePositions)));
        return this;
    }

    boolean shouldWeSwapPosition(String unitName, int relativePosition) {
        Set<Integer> positions = mPositionsToSwap.get(unitName);
        return positions != null && positions.contains(relativePosition);
    }
}
