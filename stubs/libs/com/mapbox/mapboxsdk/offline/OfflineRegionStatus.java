// Stand-in for the Mapbox Maps SDK, whose native GL renderer can't load here.
package com.mapbox.mapboxsdk.offline;

public class OfflineRegionStatus {
    private final long completedResourceCount, requiredResourceCount, completedResourceSize;

    OfflineRegionStatus(long completedResourceCount, long requiredResourceCount, long completedResourceSize) {
        this.completedResourceCount = completedResourceCount;
        this.requiredResourceCount = requiredResourceCount;
        this.completedResourceSize = completedResourceSize;
    }

    public long getCompletedResourceCount() { return completedResourceCount; }

    public long getRequiredResourceCount() { return requiredResourceCount; }

    public long getCompletedResourceSize() { return completedResourceSize; }

    public boolean isComplete() { return completedResourceCount >= requiredResourceCount; }

    /**
     * Always true here, whereas the SDK gives false while the required count is still an estimate.
     */
    public boolean isRequiredResourceCountPrecise() { return true; }
}
