package by.pellevan.med.plugins;

import androidx.annotation.Nullable;

/**
 * The user's consent as plugins see it; the library's Privacy implements it.
 */
public interface PluginPrivacy {
    interface ConsentListener {
        void onConsentChanged();
    }

    void addConsentListener(ConsentListener listener);

    /**
     * Answers even while isGdprApplicable is still unknown.
     */
    boolean canCollectPersonalInfo();

    /**
     * Null while unknown.
     */
    @Nullable
    Boolean isGdprApplicable();
}
