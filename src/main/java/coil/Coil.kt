package coil

import android.content.Context

/** Shim only — hands back the one shared loader, whatever the context. */
public object Coil {
    private val loader = ImageLoader()
    /**
     * The context is ignored; every caller gets the same loader instance.
     */
    public fun imageLoader(context: Context): ImageLoader = loader
}
