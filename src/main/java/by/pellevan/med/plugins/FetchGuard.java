/*
 * Arms a one-shot fetch timeout on the registry handler as soon as it is constructed, after
 * refreshing privacy state. Unless dismiss runs first, the timeout logs error 9 and calls the
 * listener with code 9 and a message naming the network, the limit and the line item. Banners get
 * 10000 ms and all other ad types get 30000 ms.
 */
package by.pellevan.med.plugins;

import by.pellevan.med.AdType;
import by.pellevan.med.LineItem;
import by.pellevan.med.common.Registry;

import java.util.Locale;

public final class FetchGuard {

    private static final long FETCH_TIMEOUT = 30000; // 30 seconds
    private static final long BANNER_FETCH_TIMEOUT = 10000; // 10 seconds

    private final LineItem _lineItem;
    private final Registry _registry;
    private final Listener _listener;
    private boolean _dismissed = false;

    public interface Listener {
        void onFetchTimeout(int errorCode, String errorMessage);
    }

    public FetchGuard(LineItem lineItem, Registry registry, Listener listener) {
        _lineItem = lineItem;
        _registry = registry;
        _listener = listener;

        _registry.privacy.refresh();

        _registry.handler.postDelayed(_timeout, getFetchTimeout());
    }

    private final Runnable _timeout = new Runnable() {
        @Override
        public void run() {
            // The flag stops a run that was already under way when dismiss removed the callback.
            // Dismissing before notifying leaves the guard spent if the listener calls dismiss
            // again.
            if (_dismissed) return;

            dismiss();
            String errorMessage = String.format(Locale.ENGLISH, "Plugin %s wasn't loaded in %d millis. %s", _lineItem.getNetwork().toString(), getFetchTimeout(), _lineItem.toString());
            _registry.serverLog.logError(_lineItem, 9, errorMessage);
            _listener.onFetchTimeout(9, errorMessage);
        }
    };

    public void dismiss() {
        _dismissed = true;
        _registry.handler.removeCallbacks(_timeout);
    }

    private long getFetchTimeout() {
        return _lineItem.getAdType() == AdType.Banner ? BANNER_FETCH_TIMEOUT : FETCH_TIMEOUT;
    }

}
