/*
 * Keeps Volley's loaded images in memory, keyed by URL, in an LruCache.
 */
package quest.side.vr

import android.graphics.Bitmap
import android.util.LruCache

import com.android.volley.toolbox.ImageLoader

class BitmapCache : ImageLoader.ImageCache {
  private val cache: LruCache<String, Bitmap?>
  private fun getLruCache(): LruCache<String, Bitmap?>? {
    return cache
  }

  override fun getBitmap(url: String): Bitmap? {
    return getLruCache()!![url]
  }

  override fun putBitmap(url: String, bitmap: Bitmap) {
    getLruCache()!!.put(url, bitmap)
  }

  init {
    // The default sizeOf counts each entry as one, so only three bitmaps stay cached and the least
    // recently used is evicted first.
    cache = LruCache(3)
  }
}
