/*
 * Keeps at most one ad per line item id, plus one shared ad under a fixed key, in a map guarded by
 * the instance lock. Every public method synchronizes and delegates to private id-based helpers,
 * so each get, put and remove runs as one step. Enqueue and swap both store the new ad: enqueue
 * logs an error when a different ad is overwritten, while swap stays silent and returns the
 * displaced ad. Dequeue removes and returns the stored ad.
 */
package by.pellevan.med.plugins;

import androidx.annotation.Nullable;

import by.pellevan.med.LineItem;

import java.util.HashMap;

/**
 * Holds ad objects keyed by line item id; the empty key holds the shared ad.
 */
@SuppressWarnings({"WeakerAccess", "unused"})
public final class PluginAdStorage<AdType> {
    // Only dequeueAd removes entries; a put replaces any earlier value for the same key.
    private final HashMap<String, AdType> _adObjects = new HashMap<>();

    public synchronized void enqueueAd(final LineItem lineItem, final AdType ad, final PluginLog pluginLog) {
        enqueueAd(lineItem.getId(), ad, lineItem, pluginLog);
    }

    public synchronized void enqueueSharedAd(final LineItem lineItem, final AdType ad, final PluginLog pluginLog) {
        // The shared variant still takes the line item, only so a replacement can be reported
        // against it in the log.
        enqueueAd("", ad, lineItem, pluginLog);
    }

    // returns old ad that was replaced, or null if there was none or it is the same object
    @Nullable
    public synchronized AdType swapAd(final LineItem lineItem, final AdType ad) {
        // Passing no log means no replacement error is written; the displaced ad is returned to
        // the caller instead.
        return enqueueAd(lineItem.getId(), ad, lineItem, null);
    }

    // The same as swapAd, but without LineItem id.
    @Nullable
    public synchronized AdType swapSharedAd(final LineItem lineItem, final AdType ad) {
        return enqueueAd("", ad, lineItem, null);
    }

    public synchronized boolean hasAd(final LineItem lineItem) {
        return tryGetAd(lineItem) != null;
    }

    public synchronized boolean hasSharedAd() {
        return tryGetSharedAd() != null;
    }

    @Nullable
    public synchronized AdType tryGetAd(final LineItem lineItem) {
        return tryGetAd(lineItem.getId());
    }

    @Nullable
    public synchronized AdType tryGetSharedAd() {
        return tryGetAd("");
    }

    @Nullable
    private AdType tryGetAd(final String id) {
        return _adObjects.get(id);
    }

    @Nullable
    public synchronized AdType dequeueAd(final LineItem lineItem) {
        return dequeueAd(lineItem.getId());
    }

    @Nullable
    public synchronized AdType dequeueSharedAd() {
        return dequeueAd("");
    }

    @Nullable
    private AdType dequeueAd(final String id) {
        AdType ad = _adObjects.get(id);

        // A missing key or a stored null both return null and leave the map untouched.
        if (ad == null)
            return null;
        else {
            _adObjects.remove(id);
            return ad;
        }
    }

    @Nullable
    private AdType enqueueAd(final String id, final AdType ad, final LineItem lineItem, @Nullable final PluginLog pluginLog) {
        AdType existingAd = _adObjects.get(id);

        // Identity, not equals, decides sameness: putting the same instance again is silent.
        if (existingAd != null  &&  ad != existingAd  &&  pluginLog != null)
            pluginLog.logError(lineItem, -101, String.format("PluginAdStorage.enqueueAd (%s) existing ad %s @ %s is replaced by new ad %s @ %s",
                            lineItem.toString(),
                            existingAd.toString(), Integer.toHexString(existingAd.hashCode()),
                            ad.toString(), Integer.toHexString(ad.hashCode())));

        _adObjects.put(id, ad);
        // Example: storing B over A returns A; storing A over A returns null, so the caller never
        // gets back the ad it just stored.
        return existingAd == ad ? null : existingAd;
    }
}
