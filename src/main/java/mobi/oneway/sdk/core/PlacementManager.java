/*
 * Tracks ad placements in static maps. Each PlacementType maps to a one-element list holding its
 * placement id, each id maps to an OnewayPlacementState, and each type maps to its AdMonitor and a
 * loaded flag. initPlacementAsync posts initPlacement through ThreadUtils, which registers a type
 * once and starts a PlacementLoadTask at once only if activateAll has already run; otherwise
 * activateAll later starts one task per registered type. reportSdkError stores the last error and
 * posts it to every registered monitor, and any later initPlacement call reports that stored error
 * instead of registering.
 */
package mobi.oneway.sdk.core;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import mobi.oneway.sdk.OnewayPlacementState;
import mobi.oneway.sdk.OnewaySdkError;
import mobi.oneway.sdk.base.AdMonitor;
import mobi.oneway.sdk.device.CollectionUtils;
import mobi.oneway.sdk.device.Logger;
import mobi.oneway.sdk.device.ThreadUtils;
import mobi.oneway.sdk.engine.PlacementLoadTask;
import mobi.oneway.sdk.engine.SdkConfig;
import mobi.oneway.sdk.model.PlacementType;

public class PlacementManager {
    /**
     * Ids with no entry read as NOT_AVAILABLE through getState.
     */
    private static final Map<String, OnewayPlacementState> placementStates = new HashMap<>();
    /**
     * Each list is built by mapPlacementId with exactly one id, and lookups read only index 0.
     */
    private static final Map<PlacementType, List<String>> placementIds = new HashMap<>();
    /**
     * Set by activateAll; decides whether initPlacement starts a load task immediately or leaves
     * that to activateAll.
     */
    private static boolean initialized;
    private static OnewaySdkError lastError;
    private static String lastErrorMessage;
    private static Map<PlacementType, AdMonitor> monitors = new HashMap<>();
    /**
     * Keys are the types registered by initPlacement and every value is true, so only key presence
     * matters.
     */
    private static Map<PlacementType, Boolean> loadedPlacements = new HashMap<>();

    /**
     * Goes through getPlacementId, so the state is looked up under whatever id mapPlacementId
     * stored for this type.
     */
    public static OnewayPlacementState getPlacementState(PlacementType placementType) {
        String placementId = getPlacementId(placementType);
        return getState(placementId);
    }

    public static void activateAll() {
        synchronized (PlacementManager.class) {
            // Starts one PlacementLoadTask per type registered so far. Types registered after this
            // point start their own task in initPlacement, because initialized is now true.
            Iterator<Map.Entry<PlacementType, Boolean>> iterator = loadedPlacements.entrySet().iterator();

            while (iterator.hasNext()) {
                Map.Entry<PlacementType, Boolean> entry = iterator.next();
                (new PlacementLoadTask(entry.getKey())).start(new Void[0]);
            }

            initialized = true;
        }

    }

    /**
     * Replaces any earlier mapping for the same type. typeCode is unboxed, so a null code throws
     * NullPointerException.
     */
    public static void mapPlacementId(Integer typeCode, String placementId) {
        List<String> placementList = CollectionUtils.asList(new String[]{placementId});
        placementIds.put(PlacementType.fromInt(typeCode.intValue()), placementList);
    }

    public static void setPlacementState(String placementId, String state) {
        // valueOf throws IllegalArgumentException unless state is the exact name of an
        // OnewayPlacementState constant, and NullPointerException for null.
        placementStates.put(placementId, OnewayPlacementState.valueOf(state));
    }

    public static void reportSdkError(OnewaySdkError error, String errorMessage) {
        synchronized (PlacementManager.class) {
            lastError = error;
            lastErrorMessage = errorMessage;
            // With no monitors, the error is only stored; initPlacement later hands it to each
            // monitor that tries to register.
            if (!monitors.isEmpty()) {
                ThreadUtils.post(new Runnable() {
                    @Override
                    public void run() {
                        // Runs later on the ThreadUtils target and reads the static fields at that
                        // time, so if another error is reported before it runs, monitors receive
                        // the newer error.
                        Iterator<Map.Entry<PlacementType, AdMonitor>> iterator = PlacementManager.monitors.entrySet().iterator();

                        while (iterator.hasNext()) {
                            Map.Entry<PlacementType, AdMonitor> entry = iterator.next();
                            entry.getValue().onSdkError(PlacementManager.lastError, PlacementManager.lastErrorMessage);
                        }

                    }
                });
            }

        }
    }

    public static void initPlacementAsync(final PlacementType placementType, final AdMonitor monitor) {
        ThreadUtils.post(new Runnable() {
            @Override
            public void run() {
                PlacementManager.initPlacement(placementType, monitor);
            }
        });
    }

    public static boolean isReady(String placementId) {
        return getState(placementId) == OnewayPlacementState.READY;
    }

    public static OnewayPlacementState getState(String placementId) {
        // Unknown ids report NOT_AVAILABLE rather than null.
        return placementStates.containsKey(placementId) ? placementStates.get(placementId) : OnewayPlacementState.NOT_AVAILABLE;
    }

    public static AdMonitor getMonitor(PlacementType placementType) {
        synchronized (PlacementManager.class) {
            return monitors.get(placementType);
        }
    }

    /**
     * Clears every registry and the stored error, so initPlacement accepts each type again and
     * waits for a new activateAll.
     */
    public static void reset() {
        synchronized (PlacementManager.class) {
            initialized = false;
            lastError = null;
            lastErrorMessage = null;
            placementStates.clear();
            placementIds.clear();
            monitors.clear();
            loadedPlacements.clear();
        }
    }

    public static void putMonitor(PlacementType placementType, AdMonitor monitor) {
        synchronized (PlacementManager.class) {
            monitors.put(placementType, monitor);
        }
    }

    public static AdMonitor getMonitorByPlacementId(String placementId) {
        PlacementType placementType = getPlacementType(placementId);
        return getMonitor(placementType);
    }

    public static boolean isReady(PlacementType placementType) {
        String placementId = getPlacementId(placementType);
        return getState(placementId) == OnewayPlacementState.READY;
    }

    public static String getPlacementId(PlacementType placementType) {
        // The first and only id of the mapping, or an empty string when the type was never mapped.
        return placementIds.containsKey(placementType) ? placementIds.get(placementType).get(0) : "";
    }

    public static PlacementType getPlacementType(String placementId) {
        Iterator<Map.Entry<PlacementType, List<String>>> iterator = placementIds.entrySet().iterator();

        // Linear scan: entries with an empty list or a different first id are skipped, the first
        // match wins, and unknown is returned when nothing matches.
        while (true) {
            Map.Entry<PlacementType, List<String>> entry;
            do {
                if (!iterator.hasNext()) {
                    return PlacementType.unknown;
                }

                entry = iterator.next();
            } while (CollectionUtils.isEmpty(entry.getValue()) || !placementId.equals(entry.getValue().get(0)));

            return entry.getKey();
        }
    }

    private static void initPlacement(PlacementType placementType, AdMonitor monitor) {
        synchronized (PlacementManager.class) {
            Logger.debug("init placement ", placementType);
            // Cases are tested in order (not configured, stored SDK error, first registration,
            // duplicate), and only the first match acts.
            if (!SdkConfig.isConfigured()) {
                Logger.errorObjects("The Oneway Sdk has not been configured, invoke OnewaySdk.config to config sdk first.");
                if (monitor != null) {
                    monitor.onSdkError(OnewaySdkError.NOT_CONFIGURED, "");
                }
            } else if (lastError != null) {
                if (monitor != null) {
                    monitor.onSdkError(lastError, lastErrorMessage);
                }
            } else if (!loadedPlacements.containsKey(placementType)) {
                loadedPlacements.put(placementType, true);
                // Before activateAll runs, the type is only recorded here, and activateAll starts
                // its task later.
                if (initialized) {
                    (new PlacementLoadTask(placementType)).start(new Void[0]);
                }

                // putMonitor takes the class lock again, which works because Java monitors are
                // reentrant for the thread already holding it.
                putMonitor(placementType, monitor);
            } else {
                // A second init for an already registered type reports INITIALIZE_FAILED and keeps
                // the first monitor.
                Logger.errorObjects("The init method only can be invoke one time.");
                if (monitor != null) {
                    monitor.onSdkError(OnewaySdkError.INITIALIZE_FAILED, "");
                }
            }
        }
    }
}
