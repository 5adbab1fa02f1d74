/*
 * Clips the image to a circle centred in the view, with a radius of half the shorter side, and
 * then lets NetworkImageView draw inside that clip.
 */
package quest.side.vr

import android.content.Context
import android.graphics.Canvas
import android.graphics.Path
import android.util.AttributeSet
import com.android.volley.toolbox.NetworkImageView

/** A NetworkImageView drawn inside a circle (the drawer header's avatar). */
class CircularNetworkImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    NetworkImageView(context, attrs) {
    private val circle = Path()

    override fun onDraw(canvas: Canvas) {
        // The one Path is rebuilt on every draw so that it follows the current size. For a 100 by
        // 60 view, the circle sits at (50, 30) with radius 30.
        circle.reset()
        circle.addCircle(width / 2f, height / 2f, minOf(width, height) / 2f, Path.Direction.CW)
        canvas.clipPath(circle)
        super.onDraw(canvas)
    }
}
