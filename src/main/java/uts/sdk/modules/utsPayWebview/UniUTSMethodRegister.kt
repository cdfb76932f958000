/*
 * Registers a dispatcher with UTSBridge under the name "uts-pay-webview" that maps a numeric
 * method id to one of four functions. For each id it checks the argument count, casts the untyped
 * arguments and returns the called function's result. Script callbacks are wrapped once as Kotlin
 * function values and cached in the UTSCallback's fnJS, so later calls reuse that function. An
 * unknown id throws an error.
 */
package uts.sdk.modules.utsPayWebview

import io.dcloud.uts.UTSBridge
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSError
import io.dcloud.uts.numberEquals
import io.dcloud.uts.toString

open class UniUTSMethodRegister {
    companion object {
        fun registerUTSMethod() {
            UTSBridge.registerUTSMethod("uts-pay-webview") { methodId: Number, args: Array<Any?> ->
                if (numberEquals(methodId, 0)) {
                    // Exactly five arguments are required, and the casts below throw if any
                    // argument has the wrong type, such as a non-Boolean in position 2.
                    if (args.size != 5) {
                        throw UTSError("openPayWebview parameters length error, got ${args.size} parameters")
                    }
                    // The fourth argument may be null, and then ?.let passes null through.
                    // Otherwise it becomes a function taking three strings.
                    return@registerUTSMethod openPayWebview(args[0] as String, args[1] as String?, args[2] as Boolean, (args[3])?.let {
                        var fnJS = (args[3] as UTSCallback).fnJS
                        // The wrapper is built only when fnJS is empty, so a callback passed twice
                        // is wrapped only on its first use.
                        if (fnJS == null) {
                            fnJS = { src: String, pageUrl: String, jspayLink: String ->
                                (args[3] as UTSCallback).invoke(src, pageUrl, jspayLink)
                            }
                            (args[3] as UTSCallback).fnJS = fnJS
                        }
                        fnJS as (src: String, pageUrl: String, jspayLink: String) -> Unit
                    }, run {
                        var fnJS = (args[4] as UTSCallback).fnJS
                        if (fnJS == null) {
                            fnJS = { code: Number, message: String ->
                                (args[4] as UTSCallback).invoke(code, message)
                            }
                            (args[4] as UTSCallback).fnJS = fnJS
                        }
                        fnJS as (code: Number, message: String) -> Unit
                    })
                }
                // Ids 1 to 3 take no arguments, and any passed argument is rejected before the
                // call.
                if (numberEquals(methodId, 1)) {
                    if (args.size != 0) {
                        throw UTSError("closePayWebview parameters length error, got ${args.size} parameters")
                    }
                    return@registerUTSMethod closePayWebview()
                }
                if (numberEquals(methodId, 2)) {
                    if (args.size != 0) {
                        throw UTSError("isAlipayInstalled parameters length error, got ${args.size} parameters")
                    }
                    return@registerUTSMethod isAlipayInstalled()
                }
                if (numberEquals(methodId, 3)) {
                    if (args.size != 0) {
                        throw UTSError("isWechatInstalled parameters length error, got ${args.size} parameters")
                    }
                    return@registerUTSMethod isWechatInstalled()
                }
                // Reached only when the id matched none of 0 to 3.
                throw UTSError("methodId ${methodId.toString(10)} not found in module uts-pay-webview")
            }
        }
    }
}
