/*
 * Routes every call that reaches the "losfer-audio-player" module through the UTS bridge to Kotlin
 * code. Each call carries a numeric method id and an untyped params array. Id 0 creates a
 * LosferAudioPlayer. Ids 1 to 40 act on an existing player passed back as params[0]: they read and
 * write its properties, run playback commands, register listeners and call its onNative* methods.
 * Ids 41 to 48 call module-level functions and have no receiver slot. Callbacks arrive as
 * UTSCallback and are wrapped once into Kotlin function types, which are cached in fnJS. Nothing
 * is routed here until registerUTSMethod has run.
 */
package uts.sdk.modules.losferAudioPlayer

import io.dcloud.uts.UTSBridge
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSError
import io.dcloud.uts.numberEquals
import io.dcloud.uts.toString

/**
 * Holds only a companion object and no instance state, so everything here is reached through
 * UniUTSMethodRegister.registerUTSMethod().
 */
open class UniUTSMethodRegister {
    companion object {
        /**
         * Installs one lambda for the whole module. Each call supplies a method id and the
         * argument array, and the lambda either returns a value to the caller or throws UTSError.
         */
        fun registerUTSMethod() {
            // The ids are a fixed contract with the calling side, so renumbering a branch changes
            // which operation an id runs. Matching uses numberEquals because Kotlin == on boxed
            // numbers also compares their class, so a Double 3.0 would not equal an Int 3. The
            // chain is tested from the top and the first match returns or throws, so at most one
            // operation runs per call.
            UTSBridge.registerUTSMethod("losfer-audio-player") { methodId: Number, params: Array<Any?> ->
                if (numberEquals(methodId, 0)) {
                    // The constructor takes no arguments, so any non-empty params array is
                    // rejected before a player is created.
                    if (params.size != 0) {
                        throw UTSError("LosferAudioPlayer.constructor parameters length error, got ${params.size} parameters")
                    }
                    // A new LosferAudioPlayer is made on every id-0 call. The caller receives
                    // whatever registerJavaScriptClassInstance returns for it, and later calls
                    // hand that instance back as params[0].
                    return@registerUTSMethod UTSBridge.registerJavaScriptClassInstance(LosferAudioPlayer())
                } else if (numberEquals(methodId, 1)) {
                    // Ids 1 to 11 are property accessors and check no length. Odd ids from 1 to 7
                    // read a property and the following even id writes it. params[0] must be a
                    // LosferAudioPlayer, or the cast throws ClassCastException. An empty array
                    // fails on the index before any UTSError can be raised.
                    val instance = params[0] as LosferAudioPlayer
                    return@registerUTSMethod instance.src
                } else if (numberEquals(methodId, 2)) {
                    val instance = params[0] as LosferAudioPlayer
                    // Setters take the new value from params[1] and return true rather than Unit.
                    // A null or non-String value fails the cast before the property is changed.
                    instance.src = params[1] as String
                    return@registerUTSMethod true
                } else if (numberEquals(methodId, 3)) {
                    val instance = params[0] as LosferAudioPlayer
                    return@registerUTSMethod instance.title
                } else if (numberEquals(methodId, 4)) {
                    val instance = params[0] as LosferAudioPlayer
                    instance.title = params[1] as String
                    return@registerUTSMethod true
                } else if (numberEquals(methodId, 5)) {
                    val instance = params[0] as LosferAudioPlayer
                    return@registerUTSMethod instance.singer
                } else if (numberEquals(methodId, 6)) {
                    val instance = params[0] as LosferAudioPlayer
                    instance.singer = params[1] as String
                    return@registerUTSMethod true
                } else if (numberEquals(methodId, 7)) {
                    val instance = params[0] as LosferAudioPlayer
                    return@registerUTSMethod instance.coverImgUrl
                } else if (numberEquals(methodId, 8)) {
                    val instance = params[0] as LosferAudioPlayer
                    instance.coverImgUrl = params[1] as String
                    return@registerUTSMethod true
                } else if (numberEquals(methodId, 9)) {
                    val instance = params[0] as LosferAudioPlayer
                    // currentTime, duration and playing (ids 9 to 11) have only getter branches
                    // here, so the calling side cannot write them through this dispatcher.
                    return@registerUTSMethod instance.currentTime
                } else if (numberEquals(methodId, 10)) {
                    val instance = params[0] as LosferAudioPlayer
                    return@registerUTSMethod instance.duration
                } else if (numberEquals(methodId, 11)) {
                    val instance = params[0] as LosferAudioPlayer
                    return@registerUTSMethod instance.playing
                } else if (numberEquals(methodId, 12)) {
                    // From here on, each instance method counts params[0] as the receiver. A
                    // method with no arguments of its own needs exactly one entry, and the message
                    // subtracts one so that it reports only the caller's arguments. For example,
                    // play called with one stray argument has size 2 and reports 1.
                    if (params.size != 1) {
                        throw UTSError("LosferAudioPlayer.play parameters length error, got ${params.size - 1} parameters")
                    }
                    val instance = params[0] as LosferAudioPlayer
                    instance.play()
                    // Commands with no result return Unit, while the property setters above return
                    // true.
                    return@registerUTSMethod Unit
                } else if (numberEquals(methodId, 13)) {
                    if (params.size != 1) {
                        throw UTSError("LosferAudioPlayer.pause parameters length error, got ${params.size - 1} parameters")
                    }
                    val instance = params[0] as LosferAudioPlayer
                    instance.pause()
                    return@registerUTSMethod Unit
                } else if (numberEquals(methodId, 14)) {
                    if (params.size != 1) {
                        throw UTSError("LosferAudioPlayer.stop parameters length error, got ${params.size - 1} parameters")
                    }
                    val instance = params[0] as LosferAudioPlayer
                    instance.stop()
                    return@registerUTSMethod Unit
                } else if (numberEquals(methodId, 15)) {
                    if (params.size != 1) {
                        throw UTSError("LosferAudioPlayer.resetForNewSong parameters length error, got ${params.size - 1} parameters")
                    }
                    val instance = params[0] as LosferAudioPlayer
                    // resetForNewSong takes no arguments of its own, like play, pause and stop.
                    // All four branches share the one-entry check and the Unit result.
                    instance.resetForNewSong()
                    return@registerUTSMethod Unit
                } else if (numberEquals(methodId, 16)) {
                    if (params.size != 2) {
                        // Size must be exactly 2: the receiver and the seek value. The value is
                        // cast to Number, so an Int, Long or Double all pass, but a null or a
                        // String fails the cast.
                        throw UTSError("LosferAudioPlayer.seek parameters length error, got ${params.size - 1} parameters")
                    }
                    val instance = params[0] as LosferAudioPlayer
                    instance.seek(params[1] as Number)
                    return@registerUTSMethod Unit
                } else if (numberEquals(methodId, 17)) {
                    if (params.size != 2) {
                        throw UTSError("LosferAudioPlayer.changeVolume parameters length error, got ${params.size - 1} parameters")
                    }
                    val instance = params[0] as LosferAudioPlayer
                    // changeVolume gets the value as a general Number. No range check is made in
                    // this branch.
                    instance.changeVolume(params[1] as Number)
                    return@registerUTSMethod Unit
                } else if (numberEquals(methodId, 18)) {
                    if (params.size != 2) {
                        throw UTSError("LosferAudioPlayer.setLyricLine parameters length error, got ${params.size - 1} parameters")
                    }
                    val instance = params[0] as LosferAudioPlayer
                    // The cast is to a non-null String, so a null lyric entry fails here instead
                    // of reaching setLyricLine.
                    instance.setLyricLine(params[1] as String)
                    return@registerUTSMethod Unit
                } else if (numberEquals(methodId, 19)) {
                    // Listener registration accepts one or two entries. With only the receiver,
                    // onPlay gets null. With a second entry that is null, it also gets null. Any
                    // other size matches neither when arm and falls through to the throw below the
                    // when.
                    when (params.size) {
                        1 -> {
                            val instance = params[0] as LosferAudioPlayer
                            // A missing listener and an explicit null listener both reach onPlay
                            // as the same null.
                            instance.onPlay(null)
                            return@registerUTSMethod Unit
                        }
                        2 -> {
                            val instance = params[0] as LosferAudioPlayer
                            // The UTSCallback is turned into a () -> Unit only once. If fnJS
                            // already holds a function, that function is reused. Otherwise a
                            // lambda that forwards to invoke() is created and stored in fnJS.
                            // Registering the same callback object again therefore passes the
                            // identical function instance.
                            instance.onPlay(if (params[1] != null) {
                                ((params[1] as UTSCallback).fnJS
                                    ?: { -> (params[1] as UTSCallback).invoke() }.also { fn ->
                                        (params[1] as UTSCallback).fnJS = fn
                                    }) as (() -> Unit)
                            } else {
                                null
                            })
                            return@registerUTSMethod Unit
                        }
                    }
                    // Reached only when params.size is neither 1 nor 2. For example, 3 entries are
                    // reported as 2 parameters.
                    throw UTSError("LosferAudioPlayer.onPlay parameters length error, got ${params.size - 1} parameters")
                } else if (numberEquals(methodId, 20)) {
                    when (params.size) {
                        1 -> {
                            val instance = params[0] as LosferAudioPlayer
                            instance.onPause(null)
                            return@registerUTSMethod Unit
                        }
                        2 -> {
                            val instance = params[0] as LosferAudioPlayer
                            // Same wrapping as onPlay. The cast to () -> Unit expects fnJS, if
                            // already set, to hold a no-argument function, so a callback object
                            // first cached by a branch of another shape would fail here.
                            instance.onPause(if (params[1] != null) {
                                ((params[1] as UTSCallback).fnJS
                                    ?: { -> (params[1] as UTSCallback).invoke() }.also { fn ->
                                        (params[1] as UTSCallback).fnJS = fn
                                    }) as (() -> Unit)
                            } else {
                                null
                            })
                            return@registerUTSMethod Unit
                        }
                    }
                    throw UTSError("LosferAudioPlayer.onPause parameters length error, got ${params.size - 1} parameters")
                } else if (numberEquals(methodId, 21)) {
                    // onStop, onEnded, onCanplay and onWaiting (ids 21 to 24) repeat the onPlay
                    // pattern with no-argument listeners. Only the target method and the name in
                    // the error text differ.
                    when (params.size) {
                        1 -> {
                            val instance = params[0] as LosferAudioPlayer
                            instance.onStop(null)
                            return@registerUTSMethod Unit
                        }
                        2 -> {
                            val instance = params[0] as LosferAudioPlayer
                            instance.onStop(if (params[1] != null) {
                                ((params[1] as UTSCallback).fnJS
                                    ?: { -> (params[1] as UTSCallback).invoke() }.also { fn ->
                                        (params[1] as UTSCallback).fnJS = fn
                                    }) as (() -> Unit)
                            } else {
                                null
                            })
                            return@registerUTSMethod Unit
                        }
                    }
                    throw UTSError("LosferAudioPlayer.onStop parameters length error, got ${params.size - 1} parameters")
                } else if (numberEquals(methodId, 22)) {
                    when (params.size) {
                        1 -> {
                            val instance = params[0] as LosferAudioPlayer
                            instance.onEnded(null)
                            return@registerUTSMethod Unit
                        }
                        2 -> {
                            val instance = params[0] as LosferAudioPlayer
                            instance.onEnded(if (params[1] != null) {
                                ((params[1] as UTSCallback).fnJS
                                    ?: { -> (params[1] as UTSCallback).invoke() }.also { fn ->
                                        (params[1] as UTSCallback).fnJS = fn
                                    }) as (() -> Unit)
                            } else {
                                null
                            })
                            return@registerUTSMethod Unit
                        }
                    }
                    throw UTSError("LosferAudioPlayer.onEnded parameters length error, got ${params.size - 1} parameters")
                } else if (numberEquals(methodId, 23)) {
                    when (params.size) {
                        1 -> {
                            val instance = params[0] as LosferAudioPlayer
                            instance.onCanplay(null)
                            return@registerUTSMethod Unit
                        }
                        2 -> {
                            val instance = params[0] as LosferAudioPlayer
                            instance.onCanplay(if (params[1] != null) {
                                ((params[1] as UTSCallback).fnJS
                                    ?: { -> (params[1] as UTSCallback).invoke() }.also { fn ->
                                        (params[1] as UTSCallback).fnJS = fn
                                    }) as (() -> Unit)
                            } else {
                                null
                            })
                            return@registerUTSMethod Unit
                        }
                    }
                    throw UTSError("LosferAudioPlayer.onCanplay parameters length error, got ${params.size - 1} parameters")
                } else if (numberEquals(methodId, 24)) {
                    when (params.size) {
                        1 -> {
                            val instance = params[0] as LosferAudioPlayer
                            instance.onWaiting(null)
                            return@registerUTSMethod Unit
                        }
                        2 -> {
                            val instance = params[0] as LosferAudioPlayer
                            instance.onWaiting(if (params[1] != null) {
                                ((params[1] as UTSCallback).fnJS
                                    ?: { -> (params[1] as UTSCallback).invoke() }.also { fn ->
                                        (params[1] as UTSCallback).fnJS = fn
                                    }) as (() -> Unit)
                            } else {
                                null
                            })
                            return@registerUTSMethod Unit
                        }
                    }
                    throw UTSError("LosferAudioPlayer.onWaiting parameters length error, got ${params.size - 1} parameters")
                } else if (numberEquals(methodId, 25)) {
                    when (params.size) {
                        1 -> {
                            val instance = params[0] as LosferAudioPlayer
                            instance.onTimeUpdate(null)
                            return@registerUTSMethod Unit
                        }
                        2 -> {
                            val instance = params[0] as LosferAudioPlayer
                            // onTimeUpdate is the first listener that takes values. Its wrapper is
                            // a two-Number lambda that forwards currentTime and duration to invoke
                            // in that order, so the callback sees them by position. The cached
                            // fnJS is cast to that two-argument type.
                            instance.onTimeUpdate(if (params[1] != null) {
                                ((params[1] as UTSCallback).fnJS
                                    ?: { currentTime: Number, duration: Number -> (params[1] as UTSCallback).invoke(currentTime, duration) }.also { fn ->
                                        (params[1] as UTSCallback).fnJS = fn
                                    }) as ((currentTime: Number, duration: Number) -> Unit)
                            } else {
                                null
                            })
                            return@registerUTSMethod Unit
                        }
                    }
                    throw UTSError("LosferAudioPlayer.onTimeUpdate parameters length error, got ${params.size - 1} parameters")
                } else if (numberEquals(methodId, 26)) {
                    when (params.size) {
                        1 -> {
                            val instance = params[0] as LosferAudioPlayer
                            instance.onBufferingUpdate(null)
                            return@registerUTSMethod Unit
                        }
                        2 -> {
                            val instance = params[0] as LosferAudioPlayer
                            // The buffering wrapper forwards a single Number named percent, so
                            // this listener is typed with Number, not Int.
                            instance.onBufferingUpdate(if (params[1] != null) {
                                ((params[1] as UTSCallback).fnJS
                                    ?: { percent: Number -> (params[1] as UTSCallback).invoke(percent) }.also { fn ->
                                        (params[1] as UTSCallback).fnJS = fn
                                    }) as ((percent: Number) -> Unit)
                            } else {
                                null
                            })
                            return@registerUTSMethod Unit
                        }
                    }
                    throw UTSError("LosferAudioPlayer.onBufferingUpdate parameters length error, got ${params.size - 1} parameters")
                } else if (numberEquals(methodId, 27)) {
                    when (params.size) {
                        1 -> {
                            val instance = params[0] as LosferAudioPlayer
                            instance.onError(null)
                            return@registerUTSMethod Unit
                        }
                        2 -> {
                            val instance = params[0] as LosferAudioPlayer
                            // Errors arrive as a String message, and the wrapper passes it to the
                            // callback unchanged.
                            instance.onError(if (params[1] != null) {
                                ((params[1] as UTSCallback).fnJS
                                    ?: { message: String -> (params[1] as UTSCallback).invoke(message) }.also { fn ->
                                        (params[1] as UTSCallback).fnJS = fn
                                    }) as ((message: String) -> Unit)
                            } else {
                                null
                            })
                            return@registerUTSMethod Unit
                        }
                    }
                    throw UTSError("LosferAudioPlayer.onError parameters length error, got ${params.size - 1} parameters")
                } else if (numberEquals(methodId, 28)) {
                    when (params.size) {
                        1 -> {
                            val instance = params[0] as LosferAudioPlayer
                            instance.onPrev(null)
                            return@registerUTSMethod Unit
                        }
                        2 -> {
                            val instance = params[0] as LosferAudioPlayer
                            // onPrev and onNext (ids 28 and 29) register no-argument listeners in
                            // the same way as onPlay, including the reuse of fnJS.
                            instance.onPrev(if (params[1] != null) {
                                ((params[1] as UTSCallback).fnJS
                                    ?: { -> (params[1] as UTSCallback).invoke() }.also { fn ->
                                        (params[1] as UTSCallback).fnJS = fn
                                    }) as (() -> Unit)
                            } else {
                                null
                            })
                            return@registerUTSMethod Unit
                        }
                    }
                    throw UTSError("LosferAudioPlayer.onPrev parameters length error, got ${params.size - 1} parameters")
                } else if (numberEquals(methodId, 29)) {
                    when (params.size) {
                        1 -> {
                            val instance = params[0] as LosferAudioPlayer
                            instance.onNext(null)
                            return@registerUTSMethod Unit
                        }
                        2 -> {
                            val instance = params[0] as LosferAudioPlayer
                            instance.onNext(if (params[1] != null) {
                                ((params[1] as UTSCallback).fnJS
                                    ?: { -> (params[1] as UTSCallback).invoke() }.also { fn ->
                                        (params[1] as UTSCallback).fnJS = fn
                                    }) as (() -> Unit)
                            } else {
                                null
                            })
                            return@registerUTSMethod Unit
                        }
                    }
                    throw UTSError("LosferAudioPlayer.onNext parameters length error, got ${params.size - 1} parameters")
                } else if (numberEquals(methodId, 30)) {
                    // Ids 30 to 40 call the player's onNative* methods directly. Each takes the
                    // receiver plus exactly the values its signature needs, and any other count
                    // throws UTSError.
                    if (params.size != 1) {
                        throw UTSError("LosferAudioPlayer.onNativePlay parameters length error, got ${params.size - 1} parameters")
                    }
                    val instance = params[0] as LosferAudioPlayer
                    instance.onNativePlay()
                    return@registerUTSMethod Unit
                } else if (numberEquals(methodId, 31)) {
                    if (params.size != 1) {
                        throw UTSError("LosferAudioPlayer.onNativePause parameters length error, got ${params.size - 1} parameters")
                    }
                    val instance = params[0] as LosferAudioPlayer
                    instance.onNativePause()
                    return@registerUTSMethod Unit
                } else if (numberEquals(methodId, 32)) {
                    if (params.size != 1) {
                        throw UTSError("LosferAudioPlayer.onNativeStop parameters length error, got ${params.size - 1} parameters")
                    }
                    val instance = params[0] as LosferAudioPlayer
                    instance.onNativeStop()
                    return@registerUTSMethod Unit
                } else if (numberEquals(methodId, 33)) {
                    if (params.size != 1) {
                        throw UTSError("LosferAudioPlayer.onNativeEnded parameters length error, got ${params.size - 1} parameters")
                    }
                    val instance = params[0] as LosferAudioPlayer
                    instance.onNativeEnded()
                    return@registerUTSMethod Unit
                } else if (numberEquals(methodId, 34)) {
                    if (params.size != 1) {
                        throw UTSError("LosferAudioPlayer.onNativeCanplay parameters length error, got ${params.size - 1} parameters")
                    }
                    val instance = params[0] as LosferAudioPlayer
                    instance.onNativeCanplay()
                    return@registerUTSMethod Unit
                } else if (numberEquals(methodId, 35)) {
                    if (params.size != 1) {
                        throw UTSError("LosferAudioPlayer.onNativeWaiting parameters length error, got ${params.size - 1} parameters")
                    }
                    val instance = params[0] as LosferAudioPlayer
                    instance.onNativeWaiting()
                    return@registerUTSMethod Unit
                } else if (numberEquals(methodId, 36)) {
                    if (params.size != 3) {
                        throw UTSError("LosferAudioPlayer.onNativeTimeUpdate parameters length error, got ${params.size - 1} parameters")
                    }
                    val instance = params[0] as LosferAudioPlayer
                    // Unlike seek and changeVolume, both values are cast to Double rather than
                    // Number, so they must already be boxed as Double. An Int such as 5 fails with
                    // ClassCastException instead of being widened.
                    instance.onNativeTimeUpdate(params[1] as Double, params[2] as Double)
                    return@registerUTSMethod Unit
                } else if (numberEquals(methodId, 37)) {
                    if (params.size != 2) {
                        throw UTSError("LosferAudioPlayer.onNativeBufferingUpdate parameters length error, got ${params.size - 1} parameters")
                    }
                    val instance = params[0] as LosferAudioPlayer
                    // The buffering value must be an Int box. A Double such as 50.0 fails the
                    // cast, although the listener registered through id 26 receives a Number.
                    instance.onNativeBufferingUpdate(params[1] as Int)
                    return@registerUTSMethod Unit
                } else if (numberEquals(methodId, 38)) {
                    if (params.size != 2) {
                        throw UTSError("LosferAudioPlayer.onNativeError parameters length error, got ${params.size - 1} parameters")
                    }
                    val instance = params[0] as LosferAudioPlayer
                    // The error text must be a non-null String. A null entry fails the cast before
                    // onNativeError runs.
                    instance.onNativeError(params[1] as String)
                    return@registerUTSMethod Unit
                } else if (numberEquals(methodId, 39)) {
                    if (params.size != 1) {
                        throw UTSError("LosferAudioPlayer.onNativePrev parameters length error, got ${params.size - 1} parameters")
                    }
                    val instance = params[0] as LosferAudioPlayer
                    instance.onNativePrev()
                    return@registerUTSMethod Unit
                } else if (numberEquals(methodId, 40)) {
                    if (params.size != 1) {
                        throw UTSError("LosferAudioPlayer.onNativeNext parameters length error, got ${params.size - 1} parameters")
                    }
                    val instance = params[0] as LosferAudioPlayer
                    instance.onNativeNext()
                    return@registerUTSMethod Unit
                } else if (numberEquals(methodId, 41)) {
                    // Ids 41 to 48 call module-level functions. With no receiver slot, the count
                    // is checked against the full params size and reported unchanged. playTtsAudio
                    // needs all seven entries: one String, four Numbers and two callbacks.
                    if (params.size != 7) {
                        throw UTSError("playTtsAudio parameters length error, got ${params.size} parameters")
                    }
                    // Both callbacks are cast to UTSCallback with no null check, so neither may be
                    // null. params[5] becomes a no-argument function and params[6] a function
                    // forwarding two Numbers, what and extra. Each is cached in its own fnJS.
                    // playTtsAudio's result is returned to the caller as is.
                    return@registerUTSMethod playTtsAudio(params[0] as String, params[1] as Number, params[2] as Number, params[3] as Number, params[4] as Number, ((params[5] as UTSCallback).fnJS
                        ?: { -> (params[5] as UTSCallback).invoke() }.also { fn ->
                            (params[5] as UTSCallback).fnJS = fn
                        }) as (() -> Unit), ((params[6] as UTSCallback).fnJS
                        ?: { what: Number, extra: Number -> (params[6] as UTSCallback).invoke(what, extra) }.also { fn ->
                            (params[6] as UTSCallback).fnJS = fn
                        }) as ((what: Number, extra: Number) -> Unit))
                } else if (numberEquals(methodId, 42)) {
                    if (params.size != 3) {
                        throw UTSError("setTtsReverb parameters length error, got ${params.size} parameters")
                    }
                    // The branch returns Unit, so any result from setTtsReverb is not passed back.
                    // Exactly three Numbers are needed.
                    setTtsReverb(params[0] as Number, params[1] as Number, params[2] as Number)
                    return@registerUTSMethod Unit
                } else if (numberEquals(methodId, 43)) {
                    if (params.size != 0) {
                        throw UTSError("stopTtsAudio parameters length error, got ${params.size} parameters")
                    }
                    // stopTtsAudio takes nothing, and an array with any entries is rejected first.
                    stopTtsAudio()
                    return@registerUTSMethod Unit
                } else if (numberEquals(methodId, 44)) {
                    if (params.size != 0) {
                        throw UTSError("isTtsPlaying parameters length error, got ${params.size} parameters")
                    }
                    // isTtsPlaying's own return value goes straight back to the caller.
                    return@registerUTSMethod isTtsPlaying()
                } else if (numberEquals(methodId, 45)) {
                    if (params.size != 1) {
                        throw UTSError("setHasPendingTasks parameters length error, got ${params.size} parameters")
                    }
                    // The flag must be a non-null Boolean. The branch returns Unit.
                    setHasPendingTasks(params[0] as Boolean)
                    return@registerUTSMethod Unit
                } else if (numberEquals(methodId, 46)) {
                    if (params.size != 1) {
                        throw UTSError("setSharedPlayerVolume parameters length error, got ${params.size} parameters")
                    }
                    // Both shared-player setters (ids 46 and 47) return the helper's own result
                    // rather than Unit, unlike ids 42 and 45.
                    return@registerUTSMethod setSharedPlayerVolume(params[0] as Number)
                } else if (numberEquals(methodId, 47)) {
                    if (params.size != 1) {
                        throw UTSError("setSharedPlayerLyricLine parameters length error, got ${params.size} parameters")
                    }
                    return@registerUTSMethod setSharedPlayerLyricLine(params[0] as String)
                } else if (numberEquals(methodId, 48)) {
                    // downloadFileNative takes two Strings and up to three optional callbacks in a
                    // fixed order: percent, filePath, error. The entry count decides how many
                    // callbacks are wrapped, and missing trailing ones are passed as null. For
                    // example, 3 entries give a percent callback and null for the other two. Sizes
                    // below 2 or above 5 throw.
                    when (params.size) {
                        2 -> {
                            downloadFileNative(params[0] as String, params[1] as String, null, null, null)
                            return@registerUTSMethod Unit
                        }
                        3 -> {
                            // The percent callback is typed (Int) -> Unit, whereas the buffering
                            // listener uses Number, and the cached fnJS is cast to this Int form.
                            downloadFileNative(params[0] as String, params[1] as String, if (params[2] != null) {
                                ((params[2] as UTSCallback).fnJS
                                    ?: { percent: Int -> (params[2] as UTSCallback).invoke(percent) }.also { fn ->
                                        (params[2] as UTSCallback).fnJS = fn
                                    }) as ((percent: Int) -> Unit)
                            } else {
                                null
                            }, null, null)
                            return@registerUTSMethod Unit
                        }
                        4 -> {
                            // With four entries, the filePath callback is wrapped as well and only
                            // the error slot is padded with null.
                            downloadFileNative(params[0] as String, params[1] as String, if (params[2] != null) {
                                ((params[2] as UTSCallback).fnJS
                                    ?: { percent: Int -> (params[2] as UTSCallback).invoke(percent) }.also { fn ->
                                        (params[2] as UTSCallback).fnJS = fn
                                    }) as ((percent: Int) -> Unit)
                            } else {
                                null
                            }, if (params[3] != null) {
                                ((params[3] as UTSCallback).fnJS
                                    ?: { filePath: String -> (params[3] as UTSCallback).invoke(filePath) }.also { fn ->
                                        (params[3] as UTSCallback).fnJS = fn
                                    }) as ((filePath: String) -> Unit)
                            } else {
                                null
                            }, null)
                            return@registerUTSMethod Unit
                        }
                        5 -> {
                            // With all five entries, each callback slot is checked on its own. A
                            // caller can skip a middle one by passing null, such as a null
                            // progress callback with both others set.
                            downloadFileNative(params[0] as String, params[1] as String, if (params[2] != null) {
                                ((params[2] as UTSCallback).fnJS
                                    ?: { percent: Int -> (params[2] as UTSCallback).invoke(percent) }.also { fn ->
                                        (params[2] as UTSCallback).fnJS = fn
                                    }) as ((percent: Int) -> Unit)
                            } else {
                                null
                            }, if (params[3] != null) {
                                ((params[3] as UTSCallback).fnJS
                                    ?: { filePath: String -> (params[3] as UTSCallback).invoke(filePath) }.also { fn ->
                                        (params[3] as UTSCallback).fnJS = fn
                                    }) as ((filePath: String) -> Unit)
                            } else {
                                null
                            }, if (params[4] != null) {
                                ((params[4] as UTSCallback).fnJS
                                    ?: { error: String -> (params[4] as UTSCallback).invoke(error) }.also { fn ->
                                        (params[4] as UTSCallback).fnJS = fn
                                    }) as ((error: String) -> Unit)
                            } else {
                                null
                            })
                            return@registerUTSMethod Unit
                        }
                    }
                    // The count here includes every entry because there is no receiver, so 6
                    // entries are reported as 6.
                    throw UTSError("downloadFileNative parameters length error, got ${params.size} parameters")
                }
                // Reached only when no branch matched the id. toString(methodId, 10) writes the id
                // in base 10 for the message, so an id of 49 is reported as 49.
                throw UTSError("methodId ${toString(methodId, 10)} not found in module losfer-audio-player")
            }
        }
    }
}
