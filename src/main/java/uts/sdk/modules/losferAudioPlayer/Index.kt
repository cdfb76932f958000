/*
 * Manages process-wide audio helpers through top-level functions. A text-to-speech player is
 * created on the first play call and reused after that. Volume and lyric calls go to the shared
 * native player only when a LosferAudioPlayer constructor has already set it, and they report
 * whether it existed. Downloads go to the system download manager through a listener that this
 * file also holds.
 */
package uts.sdk.modules.losferAudioPlayer

import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray

/** 共享的原生播放器实例 */
var sharedNativePlayer: LosferAudioPlayerNative? = null

/** 共享的 TTS 播放器实例 */
internal var sharedTtsPlayer: LosferTtsPlayer? = null

/** 持有下载监听器引用，防止被回收 */
val _keepAliveListeners = UTSArray<DownloadListenerImpl>()

/** 播放 TTS 音频（带混响效果） */
fun playTtsAudio(
    url: String, wet: Number, decay: Number, room: Number,
    volume: Number,
    onEnded: () -> Unit, onError: (Number, Number) -> Unit
): Boolean {
    // The TTS player is created only on the first play, so setTtsReverb and stopTtsAudio do
    // nothing, and isTtsPlaying returns false, until then.
    if (sharedTtsPlayer == null) {
        sharedTtsPlayer = LosferTtsPlayer()
    }
    // The Number arguments are converted to Double, and the two callbacks are wrapped in a
    // TtsCallbackForwarder; the function returns whatever play returns.
    return sharedTtsPlayer!!.play(
        url, wet.toDouble(), decay.toDouble(), room.toDouble(),
        volume.toDouble(), TtsCallbackForwarder(onEnded, onError)
    )
}

fun setTtsReverb(wet: Number, decay: Number, room: Number) {
    sharedTtsPlayer?.setReverb(wet.toDouble(), decay.toDouble(), room.toDouble())
}

fun stopTtsAudio() {
    sharedTtsPlayer?.stop()
}

fun isTtsPlaying(): Boolean {
    return sharedTtsPlayer?.isPlaying() ?: false
}

/** 设置是否有待下载任务 */
fun setHasPendingTasks(hasTasks: Boolean) {
    // When no application context is available, the flag is dropped without any error.
    UTSAndroid.appContext?.let { AudioPlayerService.setHasPendingTasks(it, hasTasks) }
}

/** 设置共享播放器音量 */
fun setSharedPlayerVolume(volume: Number): Boolean {
    // Returns false rather than creating a player when no LosferAudioPlayer has been constructed
    // yet.
    val player = sharedNativePlayer
    if (player != null) {
        player.setVolume(volume.toDouble())
        return true
    }
    return false
}

/** 设置共享播放器歌词文本 */
fun setSharedPlayerLyricLine(line: String): Boolean {
    val native = sharedNativePlayer
    if (native != null) {
        native.setLyricLine(line)
        return true
    }
    return false
}

/** 下载文件（Android 端直接使用系统下载管理器） */
fun downloadFileNative(
    url: String, fileName: String,
    onProgress: ((Int) -> Unit)?, onSuccess: ((String) -> Unit)?,
    onError: ((String) -> Unit)?
) {
    val listener = DownloadListenerImpl(onProgress, onSuccess, onError)
    // The listener is pushed before the download starts, so it stays referenced for as long as the
    // download runs.
    _keepAliveListeners.push(listener)
    downloadWithSystemManager(url, fileName, listener)
}
