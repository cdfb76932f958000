/*
 * Callbacks for a download's progress percent, success with a file path, or failure message.
 */
package uts.sdk.modules.losferAudioPlayer

// 下载回调接口
interface DownloadListener {
	fun onProgress(percent : Int)
	fun onSuccess(filePath : String)
	fun onError(message : String)
}
