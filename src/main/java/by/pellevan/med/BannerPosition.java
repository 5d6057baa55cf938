/*
 * Where BannerPlacement.show puts the banner: centered at the top or bottom.
 */
package by.pellevan.med;

public enum BannerPosition {
    TopCenter,
    BottomCenter
}
