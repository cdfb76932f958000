package uts.sdk.modules.losferAudioPlayer

/** 下载任务信息 */
data class DownloadTaskInfo(
    val downloadId: Long,
    val destPath: String
)
