package by.pellevan.med.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;

import by.pellevan.med.async.MedHandler;

import java.util.ArrayList;

/**
 * Runs work once the device has a connected network. The state is the active network's, and a
 * CONNECTIVITY_ACTION receiver (registered on the library thread only while work waits) tells when
 * it changed.
 */
public final class Connectivity {
    private final Context _context;
    private final MedHandler _handler;
    private final ArrayList<Runnable> _waiting = new ArrayList<Runnable>();
    // Library thread only.
    private boolean _receiverRegistered = false;

    public Connectivity(Context context, MedHandler handler) {
        _context = context;
        _handler = handler;
    }

    /**
     * Runs the runnable on the library handler: now when connected, else once the network is
     * back. A runnable already waiting is not added twice.
     */
    public void runWhenConnected(Runnable runnable) {
        // Locked because callers may be on any thread, while the list is drained on the library
        // thread.
        synchronized (_waiting) {
            if (!_waiting.contains(runnable)) {
                _waiting.add(runnable);
            }
        }
        // The connectivity check runs on the library thread; from any other thread it is posted.
        _handler.tryDeliverImmediate(_runWaiting);
    }

    public void forget(Runnable runnable) {
        synchronized (_waiting) {
            _waiting.remove(runnable);
        }
    }

    private boolean isConnected() {
        ConnectivityManager manager = (ConnectivityManager) _context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service and no active network both count as disconnected.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    private final Runnable _runWaiting = new Runnable() {
        @Override
        public void run() {
            if (!isConnected()) {
                // Registered once, on the first wait; its onReceive runs on the library looper,
                // the same thread as this runnable.
                if (!_receiverRegistered) {
                    _receiverRegistered = true;
                    _context.registerReceiver(_receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION), null, new Handler(_handler.getLooper()));
                }
                return;
            }
            if (_receiverRegistered) {
                // Unregistered before the waiting work runs, so a runnable that has to wait again
                // registers it afresh.
                _receiverRegistered = false;
                _context.unregisterReceiver(_receiver);
            }
            // One at a time, so a runnable forgotten by an earlier one does not run.
            while (true) {
                Runnable runnable;
                synchronized (_waiting) {
                    if (_waiting.isEmpty()) {
                        return;
                    }
                    runnable = _waiting.remove(0);
                }
                // Runs outside the lock, so a runnable may add or forget others.
                runnable.run();
            }
        }
    };

    private final BroadcastReceiver _receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            _runWaiting.run();
        }
    };
}
