package by.pellevan.med.config;

import androidx.annotation.Nullable;

import by.pellevan.med.AdType;
import by.pellevan.med.LineItem;
import by.pellevan.med.LogLevel;
import by.pellevan.med.PluginNetwork;
import by.pellevan.med.common.Registry;
import by.pellevan.med.log.ConsoleLog;
import by.pellevan.med.mediation.WaterfallData;
import by.pellevan.med.network.WaterfallResponse;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * What the server last said: the waterfalls, the networks' init configs and each waterfall's
 * unspent RTB bid. A waterfall being refreshed holds back runWithFreshWaterfall until it is ready.
 */
public final class Config {
    private final Registry _registry;
    /**
     * Insertion order keeps the server's order, so getWaterfallIdForAdType returns the first one
     * given. Replacing an id keeps its first position.
     */
    private final LinkedHashMap<String, WaterfallData> _waterfalls = new LinkedHashMap<>();
    private final HashMap<PluginNetwork, JsonObject> _initConfigs = new HashMap<>();
    private final HashMap<String, RtbSlot> _rtbSlots = new HashMap<>();
    /**
     * The number of open refreshes per waterfall. A waterfall is ready only when its entry is
     * gone.
     */
    private final HashMap<String, Integer> _refreshing = new HashMap<>();
    private final HashMap<String, ArrayList<Runnable>> _waiters = new HashMap<>();

    public Config(Registry registry) {
        _registry = registry;
    }

    // -------------------------------------------------------------------------
    // Network init configs
    // -------------------------------------------------------------------------

    public synchronized boolean hasInitConfig(PluginNetwork network) {
        return _initConfigs.containsKey(network);
    }

    @Nullable
    public synchronized JsonObject getInitConfig(PluginNetwork network) {
        JsonObject config = _initConfigs.get(network);
        // A copy, so callers cannot change the stored config.
        return config == null ? null : config.deepCopy();
    }

    // -------------------------------------------------------------------------
    // Waterfalls
    // -------------------------------------------------------------------------

    /**
     * The waterfall with its unspent RTB line item, if any, at the bid's rtbOrder; null when the
     * server never gave this waterfall.
     */
    @Nullable
    public synchronized WaterfallData getWaterfallDataForId(String waterfallId) {
        WaterfallData data = _waterfalls.get(waterfallId);
        RtbSlot slot = _rtbSlots.get(waterfallId);
        // With no bid or an unknown id, the stored data is returned as it is.
        if (data == null || slot == null) {
            return data;
        }
        ArrayList<LineItem> lineItems = new ArrayList<>();
        for (int i = 0; i < data.size(); i++) {
            lineItems.add(data.getLineItem(i));
        }
        // The order is clamped. With 3 items, order 5 goes to index 3 (last) and order -1 to index
        // 0. The stored waterfall is never changed.
        lineItems.add(Math.max(0, Math.min(slot._order, lineItems.size())), slot._lineItem);
        return new WaterfallData(data.getId(), data.getAdType(), lineItems, data.getWalkStrategy());
    }

    /**
     * The first waterfall the server gave for this ad type, or null.
     */
    @Nullable
    public synchronized String getWaterfallIdForAdType(AdType adType) {
        for (WaterfallData data : _waterfalls.values()) {
            if (data.getAdType() == adType) {
                return data.getId();
            }
        }
        return null;
    }

    /**
     * Keeps a server answer: its waterfalls replace those with the same ids, its network configs
     * those of the same networks. An answer with network configs lets InitManager init the
     * plugins that wait for them.
     */
    public void setWaterfalls(WaterfallResponse response) {
        boolean hasNetworkConfigs = false;
        // The lock covers only the maps; InitManager is called after it is released.
        synchronized (this) {
            for (WaterfallResponse.Waterfall waterfall : response.getWaterfalls()) {
                // A skipped waterfall leaves any stored one with the same id in place.
                if (waterfall.getId() == null || waterfall.getAdType() == null) {
                    ConsoleLog.log(LogLevel.Warning, "Skipping waterfall without id or known ad type: " + waterfall.getId());
                    continue;
                }
                _waterfalls.put(waterfall.getId(), waterfall.toWaterfallData());
            }
            for (WaterfallResponse.Network network : response.getNetworks()) {
                if (network.getNetwork() == null) {
                    continue;
                }
                // A network without configs gets an empty object, so hasInitConfig still turns
                // true for it.
                _initConfigs.put(network.getNetwork(), network.getConfigs() == null ? new JsonObject() : network.getConfigs());
                hasNetworkConfigs = true;
            }
        }
        if (hasNetworkConfigs) {
            _registry.handler.tryDeliverImmediate(new Runnable() {
                @Override
                public void run() {
                    _registry.initManager.onConfigUpdated();
                }
            });
        }
    }

    /**
     * Sets (or with null clears) the RTB line item that the waterfall walks at the given order.
     */
    public synchronized void setRtbLineItem(String waterfallId, int order, @Nullable LineItem lineItem) {
        if (lineItem == null) {
            _rtbSlots.remove(waterfallId);
        } else {
            _rtbSlots.put(waterfallId, new RtbSlot(order, lineItem));
        }
    }

    // -------------------------------------------------------------------------
    // Refresh
    // -------------------------------------------------------------------------

    public synchronized void refreshing(String waterfallId) {
        Integer count = _refreshing.get(waterfallId);
        _refreshing.put(waterfallId, count == null ? 1 : count + 1);
    }

    /**
     * Ends one refresh of the waterfall; once none is left, the runnables waiting for it run.
     */
    public void ready(String waterfallId) {
        ArrayList<Runnable> waiters;
        synchronized (this) {
            Integer count = _refreshing.get(waterfallId);
            // After two refreshing calls, the first ready leaves 1 and the waiters stay; the
            // second ready runs them.
            if (count != null && count > 1) {
                _refreshing.put(waterfallId, count - 1);
                return;
            }
            _refreshing.remove(waterfallId);
            waiters = _waiters.remove(waterfallId);
        }
        // The waiters are delivered outside the lock, on the library handler.
        if (waiters != null) {
            for (Runnable runnable : waiters) {
                _registry.handler.tryDeliverImmediate(runnable);
            }
        }
    }

    /**
     * Runs the runnable on the library handler: now, or once the waterfall's refresh is ready.
     */
    public void runWithFreshWaterfall(String waterfallId, Runnable runnable) {
        synchronized (this) {
            // The check and the add share ready's lock, so a runnable cannot be queued after its
            // waiters were taken.
            if (_refreshing.containsKey(waterfallId)) {
                ArrayList<Runnable> waiters = _waiters.get(waterfallId);
                if (waiters == null) {
                    waiters = new ArrayList<>();
                    _waiters.put(waterfallId, waiters);
                }
                waiters.add(runnable);
                return;
            }
        }
        _registry.handler.tryDeliverImmediate(runnable);
    }

    private static final class RtbSlot {
        final int _order;
        final LineItem _lineItem;

        RtbSlot(int order, LineItem lineItem) {
            _order = order;
            _lineItem = lineItem;
        }
    }
}
