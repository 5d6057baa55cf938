package by.pellevan.med.view;

/**
 * A shown banner's size in pixels; nil (0x0) while none is shown.
 */
public final class BannerSize {
    /**
     * BannerSize defines no equals(), so "none shown" compares equal only when this very instance
     * is returned, never a new 0x0.
     */
    public static final BannerSize nil = new BannerSize(0, 0);

    private final int _width;
    private final int _height;

    public BannerSize(int width, int height) {
        _width = width;
        _height = height;
    }

    public int getWidth() { return _width; }

    public int getHeight() { return _height; }

    @Override
    public String toString() {
        return _width + "x" + _height;
    }
}
