/*
 * Keeps one waterfall id bound to one handler across config refreshes. Each fetch waits for the
 * config to supply data for the id and validates it. It then creates the first instance, or
 * replaces the current instance with one built on the new data and moved to the same position, or
 * keeps the current instance when the new data is invalid. The chosen instance then starts
 * fetching. stopFetching resets the handler and drops the instance, so the next fetch starts from
 * scratch.
 */
package by.pellevan.med.mediation;

import androidx.annotation.NonNull;

import by.pellevan.med.LogLevel;
import by.pellevan.med.common.Registry;
import by.pellevan.med.common.SuspiciousNetworkGuard;
import by.pellevan.med.log.ConsoleLog;

/**
 * <p>WaterfallHandler is an object which controls visualization of concrete AdType or AdUnit.</p>
 * <p>WaterfallPlacement is a "bridge" which
 * <ul>
 *     <li>Requests fresh WaterfallData before each fetch.</li>
 *     <li>Owns the WaterfallInstance for current WaterfallData.</li>
 *     <li>Replaces the instance with a new one, linked to the WaterfallHandler, when fresh WaterfallData is valid.</li>
 * </ul>
 * </p>
 * <p>WaterfallInstance is an object which remembers current position and understands is it finished, or not.</p>
 * <p>WaterfallData is a set of infrastructure-related data to perform in WaterfallInstance - WalkStrategy, LineItems, etc.</p>
 */
public final class WaterfallPlacement {
    private final String _waterfallId;
    private final WaterfallHandler _handler;
    private final WaterfallBus _bus;
    private final SuspiciousNetworkGuard _suspiciousNetworkGuard;
    private final Registry _reg;
    /**
     * Null until the first valid data arrives, and again after stopFetching.
     */
    private WaterfallInstance _waterfall;

    public WaterfallPlacement(@NonNull String waterfallId, WaterfallHandler handler, WaterfallBus bus, SuspiciousNetworkGuard suspiciousNetworkGuard, Registry reg) {
        _waterfallId = waterfallId;
        _handler = handler;
        _suspiciousNetworkGuard = suspiciousNetworkGuard;
        _reg = reg;
        _bus = bus;
    }

    public String getWaterfallId() {
        return _waterfallId;
    }

    public void fetch() {
        _reg.config.runWithFreshWaterfall(_waterfallId, new Runnable() {
            @Override
            public void run() {
                // Checked inside the callback, since the handler may have become busy while the
                // data was being refreshed.
                if (_handler.isBusy()) {
                    ConsoleLog.log(LogLevel.Info, "Already fetching ads");
                    return;
                }

                WaterfallData freshData = _reg.config.getWaterfallDataForId(_waterfallId);

                boolean isWaterfallValid = true;
                int errorCode = 0;
                String errorDetails = null;
                // Checked in this order: null gives -201, empty gives -202, and an ad type not
                // matching the handler gives -203; the first matching case wins.
                if (freshData == null) {
                    errorCode = -201;
                    errorDetails = String.format("Can't fetch waterfall %s. Waterfall is null", _waterfallId);
                    isWaterfallValid = false;
                } else if (freshData.isEmpty()) {
                    errorCode = -202;
                    errorDetails = String.format("Can't fetch waterfall %s. Waterfall is empty", _waterfallId);
                    isWaterfallValid = false;
                } else if (freshData.getAdType() != _handler.getAdType()) {
                    errorCode = -203;
                    errorDetails = String.format("Can't fetch waterfall %s. AdType %s is required by Handler, but waterfall has AdType %s",
                            _waterfallId, _handler.getAdType().toString(), freshData.getAdType().toString());
                    isWaterfallValid = false;
                }

                WaterfallInstance freshInstance;
                // Without a previous instance there is nothing to fall back to, so invalid data
                // ends this fetch with a failed waterfall event.
                if (_waterfall == null) {
                    if (isWaterfallValid) {
                        freshInstance = new WaterfallInstance(freshData, _handler, _bus, _suspiciousNetworkGuard, _reg);
                    } else {
                        _bus.emitWaterfallFailed(_waterfallId, errorCode, errorDetails);
                        return;
                    }
                } else {
                    if (isWaterfallValid) {
                        freshInstance = new WaterfallInstance(freshData, _handler, _bus, _suspiciousNetworkGuard, _reg);
                        // Resume reads the old instance's position, so it must run before the old
                        // one is dismissed.
                        freshInstance.resume(_waterfall);

                        // Dismissing removes the old instance from the bus, so it no longer
                        // advances on item events.
                        _waterfall.dismiss();
                        _waterfall = freshInstance;
                    } else {
                        // Invalid data with a working instance is only logged; the old instance
                        // carries on with its previous data.
                        _reg.serverLog.logError(errorCode, errorDetails);
                        freshInstance = _waterfall;
                        freshInstance.resume();
                    }

                }

                _waterfall = freshInstance;
                _waterfall.fetch();
            }
        });
    }

    public void stopFetching() {
        // The handler is reset first, clearing its pending ops and any adapter not on screen; the
        // instance is then unregistered and dropped, so the next fetch creates a new one starting
        // at the top.
        _handler.reset();
        if (_waterfall != null) {
            _waterfall.dismiss();
            _waterfall = null;
        }
    }
}
