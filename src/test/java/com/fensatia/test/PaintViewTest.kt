/*
 * Robolectric tests of PaintView that feed it synthetic touch events and read its private fields
 * by reflection. Each test gets a fresh view initialised at 800 by 600. Pinch zoom starts out
 * active, and strokes are recorded only after deleteScaleFactor. Strokes collect in paths, their
 * points in pathList and text in textFields. The tests check counts and coordinates in these
 * fields after each gesture or command.
 */
package com.fensatia.test

import android.view.MotionEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PaintViewTest {

    private lateinit var view: PaintView

    @Before
    fun setUp() {
        val context = RuntimeEnvironment.getApplication()
        view = PaintView(context, null)
        view.init(800, 600, context)
    }

    /**
     * Reads a private field by its name, so renaming a field in PaintView breaks these tests only
     * at run time.
     */
    @Suppress("UNCHECKED_CAST")
    private fun <T> field(name: String) = PaintView::class.java.getDeclaredField(name).apply { isAccessible = true }.get(view) as T

    private fun strokes() = field<ArrayList<FingerPath>>("paths")

    /**
     * Sends four events: down, two moves and up, at y 100, 120 and 140. The middle move sits at
     * the midpoint of the two x values.
     */
    private fun swipe(fromX: Float, toX: Float) {
        view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, 100f, 0))
        view.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 120f, 0))
        view.onTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_MOVE, toX, 140f, 0))
        view.onTouchEvent(MotionEvent.obtain(0, 30, MotionEvent.ACTION_UP, toX, 140f, 0))
    }

    @Test
    fun strokesFollowTouchesOnlyWhenPinchZoomIsOff() {
        swipe(10f, 200f)
        assertTrue(strokes().isEmpty())
        view.deleteScaleFactor()
        swipe(10f, 200f)
        assertEquals(1, strokes().size)
        val points = field<ArrayList<MyPath>>("pathList")
        // Four events yield three points, with the first at the down x of 10 and the last at the
        // final x of 200.
        assertEquals(3, points.size)
        assertEquals(10f, points.first().x, 0.5f)
        assertEquals(200f, points.last().x, 0.5f)
    }

    @Test
    fun modesMarkTheirStrokesAndTextModeAddsText() {
        view.deleteScaleFactor()
        view.emboss(); swipe(0f, 50f)
        view.blur(); swipe(0f, 50f)
        view.normal(); swipe(0f, 50f)
        assertTrue(strokes()[0].emboss && !strokes()[0].blur)
        assertTrue(strokes()[1].blur && !strokes()[1].emboss)
        assertFalse(strokes()[2].emboss || strokes()[2].blur)
        assertEquals(PaintView.DEFAULT_COLOR, strokes()[2].color)

        view.text()
        // In text mode with the scale detector flag set, a tap adds one text field and no stroke.
        // clearLast then removes that text and leaves the three strokes.
        view.isScaleDetectorAvail = true
        swipe(30f, 30f)
        assertEquals(1, field<ArrayList<*>>("textFields").size)
        view.clearLast()
        assertEquals(0, field<ArrayList<*>>("textFields").size)
        assertEquals(3, strokes().size)
    }

    @Test
    fun pinchZoomAddsUpWithinItsLimitsAndStrokesFollowTheFingerWhenZoomed() {
        val detector = field<android.view.ScaleGestureDetector>("scaleDetector")
        val pinch = shadowOf(detector).apply { setScaleFactor(2f) }
        // Each onScale call multiplies the factor by 2, so two calls give 4. A third call would
        // give 8 but stays at 5, the upper limit.
        repeat(2) { pinch.listener.onScale(detector) }
        assertEquals(4f, field<Float>("scaleFactor"))
        pinch.listener.onScale(detector)
        assertEquals(5f, field<Float>("scaleFactor"))
        view.deleteScaleFactor()
        swipe(100f, 300f)
        // A touch at x 100 is recorded at 20, which is 100 divided by the factor of 5 reached
        // above.
        assertEquals(20f, field<ArrayList<MyPath>>("pathList").first().x, 0.5f)
    }

    @Test
    fun aViewBuiltInCodeDraws() {
        val context = RuntimeEnvironment.getApplication()
        val built = PaintView(context).apply { init(80, 60, context); drawLine() }
        // There is no assertion, so the test passes as long as the built view draws onto the
        // bitmap without throwing.
        built.draw(android.graphics.Canvas(android.graphics.Bitmap.createBitmap(60, 80, android.graphics.Bitmap.Config.ARGB_8888)))
    }

    @Test
    fun clearClearLastAndDrawLine() {
        view.drawLine()
        view.drawLine()
        assertEquals(2, strokes().size)
        // Two drawLine calls add two strokes and 32 points in all. clearLast drops one stroke, and
        // clear empties the list.
        assertEquals(32, field<ArrayList<MyPath>>("pathList").size)
        view.clearLast()
        assertEquals(1, strokes().size)
        view.clear()
        assertTrue(strokes().isEmpty())
    }
}
