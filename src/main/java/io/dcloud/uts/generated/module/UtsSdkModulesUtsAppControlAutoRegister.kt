/*
 * Registers the utsAppControl module's UTS methods through the auto-register entry point and
 * declares no components for it.
 */
package io.dcloud.uts.generated.module

import io.dcloud.uts.autoregister.UTSAutoRegisterEntry

import uts.sdk.modules.utsAppControl.UniUTSMethodRegister

public object UtsSdkModulesUtsAppControlAutoRegister : UTSAutoRegisterEntry {
    override fun registerMethods() {
        UniUTSMethodRegister.registerUTSMethod();
    }

    override fun registerComponents() {
        // This module has no exported components.
    }
}
