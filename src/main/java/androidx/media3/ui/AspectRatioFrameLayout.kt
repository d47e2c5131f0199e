package androidx.media3.ui

/** Stub mirroring Media3's resize mode constants. */
public object AspectRatioFrameLayout {
    /**
     * Values are fixed constants; callers may compare or store them as plain ints.
     */
    public const val RESIZE_MODE_FIT: Int = 0
    public const val RESIZE_MODE_FILL: Int = 3
    public const val RESIZE_MODE_ZOOM: Int = 4
}
