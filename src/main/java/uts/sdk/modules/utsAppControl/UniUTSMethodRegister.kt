/*
 * Registers one dispatcher for the "uts-app-control" module with UTSBridge that routes numeric
 * method ids to the module's functions.
 */
package uts.sdk.modules.utsAppControl

import io.dcloud.uts.UTSBridge
import io.dcloud.uts.UTSError
import io.dcloud.uts.numberEquals
import io.dcloud.uts.toString

open class UniUTSMethodRegister {
	companion object {
		fun registerUTSMethod() {
			UTSBridge.registerUTSMethod("uts-app-control",
				fun(methodId: Number, params: Array<Any?>): Any? {
					// Id 0 runs goHome and id 1 runs exitApp. Both take no arguments, so any
					// non-empty params throws UTSError rather than being ignored.
					if (numberEquals(methodId, 0)) {
						if (params.size != 0) {
							throw UTSError("goHome parameters length error, got ${params.size} parameters")
						}
						return goHome();
					}
					if (numberEquals(methodId, 1)) {
						if (params.size != 0) {
							throw UTSError("exitApp parameters length error, got ${params.size} parameters")
						}
						return exitApp();
					}
					throw UTSError("methodId ${methodId.toString(10)} not found in module uts-app-control");
				});
		}
	}
}
