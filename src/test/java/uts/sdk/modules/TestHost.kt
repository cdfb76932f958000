/*
 * Shared setup for the module tests. startHost does what the runtime does before JS runs. It gives
 * UTSAndroid a resumed Activity and the app context, then registers every plug-in's methods and
 * components with the bridge. After that, call can reach any module by name and method id.
 * Recorder and assertThrows turn JS callbacks and bridge errors into values a test can assert on.
 */
package uts.sdk.modules

import android.app.Activity
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSBridge
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSError
import io.dcloud.uts.generated.module.IoDcloudUniInstallApkAutoRegister
import io.dcloud.uts.generated.module.UtsSdkModulesLosferAudioPlayerAutoRegister
import io.dcloud.uts.generated.module.UtsSdkModulesUniEditTextcolorAutoRegister
import io.dcloud.uts.generated.module.UtsSdkModulesUniOpenLocationAutoRegister
import io.dcloud.uts.generated.module.UtsSdkModulesUtsAppControlAutoRegister
import io.dcloud.uts.generated.module.UtsSdkModulesUtsPayWebviewAutoRegister
import org.robolectric.Robolectric

/** The runtime's part before each test: a page Activity, the app context, the six plug-ins loaded. */
fun startHost(): Activity {
	val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
	UTSAndroid.setUniActivity(activity)
	UTSAndroid.setAppContext(activity.applicationContext)
	for (entry in listOf(
		UtsSdkModulesUtsAppControlAutoRegister, UtsSdkModulesUtsPayWebviewAutoRegister,
		UtsSdkModulesLosferAudioPlayerAutoRegister, UtsSdkModulesUniOpenLocationAutoRegister,
		IoDcloudUniInstallApkAutoRegister, UtsSdkModulesUniEditTextcolorAutoRegister
	)) {
		entry.registerMethods()
		entry.registerComponents()
	}
	return activity
}

/** A call from the JS side: module name, method id, flat arguments. */
fun call(module: String, methodId: Int, vararg args: Any?): Any? = UTSBridge.callUTSMethod(module, methodId, *args)

/** JS callbacks that record, in order, each call's name and arguments. */
class Recorder {
	// Every callback invocation, in arrival order, as name paired with arguments; tests clear it
	// between cases.
	val calls = mutableListOf<Pair<String, List<Any?>>>()

	fun cb(name: String) = UTSCallback { args -> calls.add(name to args.toList()) }

	fun names() = calls.map { it.first }

	// Returns the arguments of the latest call with that name; it throws NoSuchElementException
	// when that name was never called.
	fun args(name: String) = calls.last { it.first == name }.second
}

/** The call must throw the UTSError the bridge gives back to JS. */
fun assertThrows(block: () -> Unit) {
	// Only UTSError counts as a pass. Any other exception escapes and fails the test, and a block
	// that throws nothing fails with the AssertionError below.
	try {
		block()
	} catch (e: UTSError) {
		return
	}
	throw AssertionError("expected UTSError")
}
