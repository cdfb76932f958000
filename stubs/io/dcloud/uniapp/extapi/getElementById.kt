// Stand-in for the uni-app x runtime (served by no registry): the page's element lookup. The page is
// the current Activity's views, and an element's id is its view's tag.
package io.dcloud.uniapp.extapi

import android.view.View
import io.dcloud.uniappxv.runtime.UniElement
import io.dcloud.uts.UTSAndroid

fun getElementById(id: String): UniElement? {
	val view = UTSAndroid.getUniActivity()?.window?.decorView?.findViewWithTag<View>(id) ?: return null
	return UniElement(view)
}
