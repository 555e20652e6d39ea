package com.lanlavel.stubs

import android.graphics.SurfaceTexture
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import org.robolectric.Shadows.shadowOf

/**
 * Stand-in for the display's surfaces: on a device a SurfaceView gets a surface once it is
 * attached and tells its holder's callbacks; under Robolectric none is made. [create] gives each
 * SurfaceView under [root] that has none yet a surface and reports it created and sized, as the
 * system would. Tests call it; the app's own code never does.
 */
object DeviceSurfaces {
    private val served: MutableSet<SurfaceView> = java.util.Collections.newSetFromMap(java.util.WeakHashMap())

    fun create(root: View): Int {
        val views = mutableListOf<SurfaceView>()
        fun walk(v: View) {
            if (v is SurfaceView) views += v
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(root)
        val fresh = views.filter { served.add(it) }
        fresh.forEach { view ->
            val fake = shadowOf(view).fakeSurfaceHolder
            val surface = Surface(SurfaceTexture(false))
            val holder = object : SurfaceHolder by fake {
                override fun getSurface(): Surface = surface
            }
            fake.callbacks.toList().forEach {
                it.surfaceCreated(holder)
                it.surfaceChanged(holder, android.graphics.PixelFormat.RGBA_8888, view.width, view.height)
            }
        }
        return fresh.size
    }
}
