/*
 * The three ad formats; each placement and line item carries one.
 */
package by.pellevan.med;

public enum AdType {
    Banner,
    Interstitial,
    Rewarded
}
