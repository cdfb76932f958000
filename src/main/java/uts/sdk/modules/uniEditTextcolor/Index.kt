/*
 * Finds a page element by id and sets the text color of its native Android EditText, returning
 * whether that worked.
 */
package uts.sdk.modules.uniEditTextcolor

import android.widget.EditText
import io.dcloud.uniapp.extapi.getElementById
import io.dcloud.uniappxv.runtime.UniElement
import io.dcloud.uts.console

/**
 * 给指定 id 的原生 EditText 设置文本颜色。
 * - 本函数通过 getElementById 取到原生 View 实例，直接调用 Android 的 setTextColor。
 */
val setEditTextColor = fun (elementId: String, color: Number): Boolean {
    try {
        // A missing element or a null native view returns false silently. A thrown error, such as
        // a view that fails the EditText cast, is logged and also returns false.
        val el = getElementById(elementId) as UniElement? ?: return false
        val editText = el.androidView as EditText? ?: return false
        editText.setTextColor(color.toInt())
        return true
    } catch (e: Throwable) {
        console.warn("[uni-edit-textcolor] setEditTextColor 失败:", e)
        return false
    }
}
