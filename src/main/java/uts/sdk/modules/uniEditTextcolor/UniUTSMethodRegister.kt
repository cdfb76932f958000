/*
 * Registers the module's bridge dispatcher, so that script calls to uni-edit-textcolor reach
 * setEditTextColor by numeric method id.
 */
package uts.sdk.modules.uniEditTextcolor

import io.dcloud.uts.UTSBridge
import io.dcloud.uts.UTSError
import io.dcloud.uts.numberEquals
import io.dcloud.uts.toString

open class UniUTSMethodRegister {
    companion object {
        fun registerUTSMethod() {
            UTSBridge.registerUTSMethod("uni-edit-textcolor") { methodId: Number, params: Array<Any?> ->
                if (methodId.numberEquals(0)) {  // setEditTextColor
                    // Method id 0 needs exactly two arguments, an element id String and a color
                    // Number. A value of any other type makes the cast throw.
                    if (params.size != 2) {
                        throw UTSError("setEditTextColor parameters length error, got " + params.size + " parameters")
                    }
                    return@registerUTSMethod setEditTextColor(params[0] as String, params[1] as Number)
                }
                // Any other id raises an error that shows the id in base 10.
                throw UTSError("methodId " + methodId.toString(10) + " not found in module uni-edit-textcolor")
            }
        }
    }
}
