// Stand-in for the Mapbox Maps SDK's ImageHolder (com.mapbox.maps), which is not served here.
package com.mapbox.maps

import android.graphics.Bitmap

/**
 * An image handed to the map, here a bitmap.
 */
class ImageHolder private constructor(val bitmap: Bitmap) {

    companion object {
        fun from(bitmap: Bitmap) = ImageHolder(bitmap)
    }
}
