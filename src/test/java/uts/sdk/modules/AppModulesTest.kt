/*
 * Checks the two small modules through the bridge, exactly as JS calls them. uts-app-control
 * returns true when it can act on the current Activity and false when there is none.
 * uni-edit-textcolor colours only an EditText that it finds by the element id.
 */
package uts.sdk.modules

import android.graphics.Color
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import io.dcloud.uts.UTSAndroid
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppModulesTest {
	@Test
	fun appControlMovesTheTaskBackAndFinishesTheActivity() {
		val activity = startHost()
		assertEquals(true, call("uts-app-control", 0))
		assertTrue(shadowOf(activity).isTaskMovedToBack)
		assertEquals(true, call("uts-app-control", 1))
		assertTrue(activity.isFinishing)

		// With no current Activity, both methods report false instead of throwing. An unknown
		// method id or an extra argument does throw the bridge's UTSError.
		UTSAndroid.setUniActivity(null)
		assertEquals(false, call("uts-app-control", 0))
		assertEquals(false, call("uts-app-control", 1))
		assertThrows { call("uts-app-control", 2) }
		assertThrows { call("uts-app-control", 0, "extra") }
	}

	@Test
	fun editTextColorReachesTheEditTextBehindTheElementId() {
		val activity = startHost()
		val edit = EditText(activity).apply { tag = "input" }
		val label = TextView(activity).apply { tag = "label" }
		// Element ids are matched against view tags. The TextView sits in the same layout to show
		// that a match which is not an EditText returns false and stays uncoloured.
		activity.setContentView(LinearLayout(activity).apply { addView(edit); addView(label) })

		assertEquals(true, call("uni-edit-textcolor", 0, "input", Color.RED))
		assertEquals(Color.RED, edit.currentTextColor)
		assertEquals(false, call("uni-edit-textcolor", 0, "missing", Color.RED))
		assertEquals(false, call("uni-edit-textcolor", 0, "label", Color.RED))
		assertFalse(label.currentTextColor == Color.RED)
	}
}
