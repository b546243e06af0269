// Stand-in for the Mapbox Maps SDK, whose native GL renderer can't load here.
package com.mapbox.mapboxsdk.offline;

/** While active, a simulated download completes a fifth of the tiles every 100 ms on the main looper. */
public class OfflineRegion {
    public static final int STATE_ACTIVE = 1;
    /**
     * Each completed tile counts as a fixed 20,000 bytes in the reported size, where the SDK
     * reports the bytes it actually stored.
     */
    private static final long TILE_BYTES = 20_000, STEP_MS = 100;

    private final OfflineManager manager;
    private final long id;
    private final byte[] metadata;
    private final long required;
    private long completed;
    private boolean active;
    /**
     * Only onStatusChanged is ever called on the observer here; the SDK can also report errors and
     * a tile count limit through it.
     */
    private OfflineRegionObserver observer;

    OfflineRegion(OfflineManager manager, long id, OfflineTilePyramidRegionDefinition definition, byte[] metadata) {
        this.manager = manager;
        this.id = id;
        this.metadata = metadata;
        required = definition.tileCount();
    }

    public long getID() { return id; }

    public byte[] getMetadata() { return metadata; }

    public void setObserver(OfflineRegionObserver observer) { this.observer = observer; }

    public void setDownloadState(int state) {
        boolean start = state == STATE_ACTIVE && !active;
        active = state == STATE_ACTIVE;
        if (start) manager.main.post(this::step);
    }

    private void step() {
        if (!active || !manager.regions.contains(this)) return;
        completed = Math.min(required, completed + (required + 4) / 5);
        if (completed < required) manager.main.postDelayed(this::step, STEP_MS);
        else active = false;
        if (observer != null) observer.onStatusChanged(status());
    }

    private OfflineRegionStatus status() {
        return new OfflineRegionStatus(completed, required, completed * TILE_BYTES);
    }

    public void getStatus(OfflineRegionStatusCallback callback) {
        OfflineRegionStatus status = status();
        manager.main.post(() -> callback.onStatus(status));
    }

    public void delete(OfflineRegionDeleteCallback callback) {
        boolean found = manager.regions.remove(this);
        active = false;
        manager.main.post(() -> {
            if (found) callback.onDelete();
            else callback.onError("Region " + id + " not found");
        });
    }

    public interface OfflineRegionObserver {
        void onStatusChanged(OfflineRegionStatus status);

        void onError(OfflineRegionError error);

        void mapboxTileCountLimitExceeded(long limit);
    }

    public interface OfflineRegionDeleteCallback {
        void onDelete();

        void onError(String error);
    }

    public interface OfflineRegionStatusCallback {
        void onStatus(OfflineRegionStatus status);

        void onError(String error);
    }
}
