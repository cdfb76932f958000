package uts.sdk.modules.losferAudioPlayer

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.database.Cursor
import android.net.Uri
import android.os.Environment
import android.os.Handler
import android.os.Looper

import io.dcloud.uts.UTSAndroid

// 简单的下载进度管理
private val activeDownloads = mutableMapOf<Long, Triple<DownloadListener, String, Int>>() // id -> (listener, filePath, lastProgress)

// 主线程 Handler，用于跨线程回调
private val mainHandler = Handler(Looper.getMainLooper())

// 设置下载完成回调
private val downloadCompleteReceiver = object : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        if (intent == null || intent.action != DownloadManager.ACTION_DOWNLOAD_COMPLETE) return
        val id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L)
        // -1 is the default returned when the extra is absent.
        if (id == -1L) return
        // Unknown IDs are ignored, and removing the entry at once means a repeated broadcast for
        // the same ID is dropped and the polling loop stops on its next run.
        val entry = activeDownloads[id] ?: return
        val (listener, filePathRaw, _) = entry
        var filePath = filePathRaw
        activeDownloads.remove(id)

        try {
            val dm = (context?.getSystemService(Context.DOWNLOAD_SERVICE) as? DownloadManager)
            if (dm != null) {
                val cursor = dm.query(DownloadManager.Query().setFilterById(id))
                if (cursor != null && cursor.moveToFirst()) {
                    val statusIdx = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)
                    val status = cursor.getInt(statusIdx)
                    if (status == DownloadManager.STATUS_SUCCESSFUL) {
                        // 获取 local_uri 后统一用 URI 解析
                        val localUriIdx = cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI)
                        val localUriStr = cursor.getString(localUriIdx)
                        if (localUriStr != null) {
                            val uri = android.net.Uri.parse(localUriStr)
                            val pathFromUri = uri.path
                            if (pathFromUri != null) {
                                filePath = pathFromUri
                            }
                        }
                        println("[系统下载] 成功: " + filePath)
                        // Copy to a val so the posted lambda captures a fixed value.
                        val finalPath = filePath
                        // Every receiver callback is posted to the main looper, so the listener
                        // always runs on the main thread.
                        mainHandler.post {
                            listener.onProgress(100)
                            listener.onSuccess(finalPath)
                        }
                    } else {
                        // 查询失败原因
                        val reasonIdx = cursor.getColumnIndex(DownloadManager.COLUMN_REASON)
                        val reason = cursor.getInt(reasonIdx)
                        println("[系统下载] 失败 status=" + status + " reason=" + reason)
                        mainHandler.post {
                            listener.onError("下载失败 (status=" + status + ", reason=" + reason + ")")
                        }
                    }
                    cursor.close()
                } else {
                    cursor?.close()
                    mainHandler.post {
                        listener.onError("下载失败")
                    }
                }
            } else {
                mainHandler.post {
                    listener.onError("下载失败")
                }
            }
        } catch (e: Exception) {
            println("[系统下载] 查询异常: " + e.message)
            mainHandler.post {
                listener.onError("下载失败: " + e.message)
            }
        }
    }
}

fun downloadWithSystemManager(url: String, fileName: String, listener: DownloadListener) {
    val context = UTSAndroid.getAppContext()
    // This error is reported synchronously on the caller's thread, not through mainHandler.
    if (context == null) {
        listener.onError("无法获取应用上下文")
        return
    }

    try {
        val dm = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        val request = DownloadManager.Request(Uri.parse(url)).apply {
            setTitle(fileName)
            setDescription("正在下载...")
            setMimeType("audio/mpeg")
            setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI or DownloadManager.Request.NETWORK_MOBILE)
            setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            // 使用应用专属外部目录
            setDestinationInExternalFilesDir(context, Environment.DIRECTORY_MUSIC, fileName)
            // 模拟浏览器请求头
            addRequestHeader("User-Agent", "Mozilla/5.0 (Linux; Android 13) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0 Mobile Safari/537.36")
            addRequestHeader("Referer", "https://www.kuwo.cn/")
        }

        val id = dm.enqueue(request)
        println("[系统下载] 已加入下载队列 id=" + id + ", file=" + fileName)

        // 注册下载完成监听
        try {
            val filter = IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
            // This runs on every call and any failure is ignored. Without the receiver, the
            // listener never gets onSuccess or onError for this download.
            context.registerReceiver(downloadCompleteReceiver, filter)
        } catch (e: Exception) {
            // 忽略
        }

        // 记录回调
        val filePath = context.getExternalFilesDir(Environment.DIRECTORY_MUSIC).toString() + "/" + fileName
        activeDownloads[id] = Triple(listener, filePath, -1)

        // 开始轮询进度
        pollDownloadProgress(dm, id)
    } catch (e: Exception) {
        e.printStackTrace()
        println("[系统下载] 创建任务失败: " + e.javaClass.getName() + ": " + e.message)
        listener.onError("创建下载任务失败: " + e.message)
    }
}

private fun pollDownloadProgress(dm: DownloadManager, downloadId: Long) {
    // Poll every 300 ms on the main looper.
    val interval = 300L

    object : Runnable {
        override fun run() {
            // The entry is removed by the receiver, so this return ends polling once completion
            // has been handled.
            val entry = activeDownloads[downloadId] ?: return
            val (listener, filePath, lastProgress) = entry
            var cursor: Cursor? = null
            var shouldContinue = true
            try {
                cursor = dm.query(DownloadManager.Query().setFilterById(downloadId))
                if (cursor != null && cursor.moveToFirst()) {
                    val statusIdx = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)
                    // A missing status column counts as failed, which ends polling.
                    val status = if (statusIdx >= 0) cursor.getInt(statusIdx) else DownloadManager.STATUS_FAILED

                    // Terminal states stop polling without calling the listener, so success is
                    // only ever reported by the receiver.
                    if (status == DownloadManager.STATUS_SUCCESSFUL ||
                        status == DownloadManager.STATUS_FAILED) {
                        // 下载结束，由 BroadcastReceiver 处理成功/失败回调
                        shouldContinue = false
                    } else {
                        val bytesIdx = cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)
                        val totalIdx = cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES)
                        val bytesSoFar = if (bytesIdx >= 0) cursor.getLong(bytesIdx) else 0L
                        val totalBytes = if (totalIdx >= 0) cursor.getLong(totalIdx) else -1L

                        // Multiplying before dividing keeps integer precision. For example,
                        // 1500000 of 3000000 bytes gives 50.
                        val progress = if (totalBytes > 0) {
                            (bytesSoFar * 100 / totalBytes).toInt()
                        } else {
                            // 总大小未知时，用估算值 (假设 4MB 左右)
                            val estimated = 4194304L
                            (Math.min(95, (bytesSoFar * 100 / estimated).toInt()))
                        }
                        // Only changed values are reported. The first reading, even 0, always goes
                        // out because the entry starts at -1.
                        if (progress != lastProgress) {
                            activeDownloads[downloadId] = Triple(listener, filePath, progress)
                            listener.onProgress(progress)
                        }
                    }
                }
            } catch (e: Exception) {
                println("[系统下载] 进度轮询异常: " + e.message)
            } finally {
                cursor?.close()
            }
            if (shouldContinue) {
                mainHandler.postDelayed(this, interval)
            }
        }
    }.let { mainHandler.postDelayed(it, interval) }
}
