/*
 * Runs a small HTTP server on the loopback interface so a local page or program can change the
 * player's reverb. start launches one daemon thread that accepts connections one at a time and
 * passes each to handle. handle reads the request line and headers, drops cross-site requests
 * without replying, routes by path, writes one response and closes the socket. Only /reverb
 * reaches the player, through setReverb. The running flag is shared by start and the accept loop.
 */
package uts.sdk.modules.losferAudioPlayer

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URLDecoder

/**
 * App 内置 HTTP 混响控制服务。
 * 提供 GET /reverb?wet=0.35&decay=1.8&room=0.5 调节混响参数。
 * 端口：PORT，只在本机回环地址上监听，只接受本机页面与本机程序的请求。
 */
class TtsReverbHttpServer internal constructor(private val player: LosferTtsPlayer) {
    companion object {
        /**
         * Listening port, also reported by /status and part of the Host/Origin allow-list in
         * handle.
         */
        const val PORT = 8877

        /**
         * Served at /. Each slider's integer is divided by 100 before sending, so wet 35 becomes
         * 0.35, decay 180 becomes 1.8 s (range 0.1 to 6.0) and room 50 becomes 0.5. Every input
         * event sends a new /reverb request.
         */
        private const val CONTROL_PAGE = """<!DOCTYPE html>
<html>
<head>
<meta charset="utf-8">
<meta name="viewport" content="width=device-width, initial-scale=1">
<title>TTS 实时混响控制</title>
<style>
body{font-family:-apple-system,'Segoe UI',Arial,sans-serif;background:#12141a;color:#e8eaf0;margin:0;padding:24px;max-width:480px;margin:0 auto}
h2{font-size:20px;margin:8px 0 20px}
.card{background:#1c1f2a;border-radius:14px;padding:20px 20px 24px;box-shadow:0 4px 18px rgba(0,0,0,.35)}
.row{margin:18px 0}
.row label{display:flex;justify-content:space-between;font-size:14px;margin-bottom:8px;color:#b8bccb}
.row output{color:#ffd166;font-weight:600;font-size:15px}
input[type=range]{width:100%;accent-color:#ffd166;height:26px}
.tip{font-size:12px;color:#7a8094;margin-top:22px;line-height:1.7}
.badge{display:inline-block;background:#2a2f3d;border-radius:999px;padding:4px 12px;font-size:13px;margin-bottom:16px}
.badge b{color:#7ee787}
</style>
</head>
<body>
<h2>🎛 TTS 实时混响</h2>
<div class="card">
  <div class="badge">服务状态：<b id="status">连接中…</b></div>
  <div class="row">
    <label>🌧️ 湿声量 <output id="wetV">35%</output></label>
    <input type="range" id="wet" min="0" max="100" value="35">
  </div>
  <div class="row">
    <label>⏳ 衰减时长 <output id="decayV">1.80s</output></label>
    <input type="range" id="decay" min="10" max="600" value="180">
  </div>
  <div class="row">
    <label>🏠 房间大小 <output id="roomV">50%</output></label>
    <input type="range" id="room" min="0" max="100" value="50">
  </div>
  <div class="tip">滑块一拖，App 播放中的混响实时变化。湿声量 0 = 关闭混响（纯干声）。</div>
</div>
<script>
var wetEl=document.getElementById('wet'),decayEl=document.getElementById('decay'),roomEl=document.getElementById('room');
var wetV=document.getElementById('wetV'),decayV=document.getElementById('decayV'),roomV=document.getElementById('roomV');
var statusEl=document.getElementById('status');
var timer=null;
function fmtWet(v){return v+'%';}
function fmtDecay(v){return (v/100).toFixed(2)+'s';}
function fmtRoom(v){return v+'%';}
function send(){
  var wet=wetEl.value/100;
  var decay=decayEl.value/100;
  var room=roomEl.value/100;
  wetV.textContent=fmtWet(wetEl.value);
  decayV.textContent=fmtDecay(decayEl.value);
  roomV.textContent=fmtRoom(roomEl.value);
  statusEl.textContent='发送中…';
  fetch('/reverb?wet='+wet+'&decay='+decay+'&room='+room)
    .then(function(r){return r.json();})
    .then(function(j){statusEl.textContent='已生效';})
    .catch(function(){statusEl.textContent='失败';});
}
wetEl.oninput=send; decayEl.oninput=send; roomEl.oninput=send;
fetch('/status').then(function(r){return r.json();})
  .then(function(){statusEl.textContent='已连接';})
  .catch(function(){statusEl.textContent='未连接';});
</script>
</body>
</html>"""
    }

    /**
     * Assigned inside the worker thread, so it stays null until that thread has bound the port.
     */
    private var serverSocket: ServerSocket? = null
    /**
     * Set before the thread starts so that repeated start calls return early. It is cleared when
     * binding fails, which lets start run again.
     */
    private var running = false

    fun start() {
        if (running) return
        running = true
        Thread {
            try {
                // The backlog holds up to 50 pending connections. Binding to the loopback address
                // keeps the port off external interfaces.
                serverSocket = ServerSocket(PORT, 50, InetAddress.getLoopbackAddress())
                while (running) {
                    try {
                        val client = serverSocket!!.accept()
                        // Handled inline on the accept thread, so each request is finished before
                        // the next one is accepted.
                        handle(client)
                    } catch (_: Exception) {
                        if (!running) break
                    }
                }
            } catch (e: Exception) {
                // Reached when the port cannot be bound, for example when it is already in use.
                running = false
            }
        }.apply { isDaemon = true }.start()
    }

    private fun handle(socket: Socket) {
        try {
            // Reads block for at most 5000 ms. The timeout exception is swallowed below, and the
            // socket is still closed in finally.
            socket.soTimeout = 5000
            val reader = BufferedReader(InputStreamReader(socket.getInputStream(), Charsets.UTF_8))
            // A closed connection, or a request line with no target after a space, gets no
            // response.
            val requestLine = reader.readLine() ?: return
            val parts = requestLine.split(" ")
            if (parts.size < 2) return
            val headers = HashMap<String, String>()
            while (true) {
                val line = reader.readLine() ?: break
                if (line.isEmpty()) break
                val colon = line.indexOf(":")
                // Header names are lowercased. Lines with no colon, or starting with one, are
                // skipped, and a repeated header keeps its last value.
                if (colon > 0) headers[line.substring(0, colon).trim().lowercase()] = line.substring(colon + 1).trim()
            }
            // 别的网站的页面（跨站请求、DNS 重绑定）不得改动混响：不作应答
            val ownHosts = listOf("127.0.0.1:$PORT", "localhost:$PORT")
            if (headers["host"]?.let { it !in ownHosts } == true ||
                headers["origin"]?.let { it.removePrefix("http://") !in ownHosts } == true ||
                headers["sec-fetch-site"]?.let { it != "same-origin" && it != "none" } == true) return

            // The method token is ignored. A target such as /reverb?wet=0.35&room=0.5 splits at
            // the first ? into the path /reverb and the query wet=0.35&room=0.5.
            val fullPath = parts[1]
            val qIdx = fullPath.indexOf("?")
            val path = if (qIdx >= 0) fullPath.substring(0, qIdx) else fullPath
            val query = if (qIdx >= 0) fullPath.substring(qIdx + 1) else null

            val responseBody: String
            val contentType: String
            var statusLine = "HTTP/1.1 200 OK"

            when (path) {
                "/reverb" -> {
                    val params = parseQuery(query)
                    // Missing or non-numeric values fall back to wet 0.0, decay 1.2 and room 0.5.
                    // A bare /reverb still calls setReverb, with wet 0. The reply echoes the
                    // values actually applied.
                    val wet = params["wet"]?.toDoubleOrNull() ?: 0.0
                    val decay = params["decay"]?.toDoubleOrNull() ?: 1.2
                    val room = params["room"]?.toDoubleOrNull() ?: 0.5
                    player.setReverb(wet, decay, room)
                    responseBody = "{\"ok\":true,\"wet\":${wet},\"decay\":${decay},\"room\":${room}}"
                    contentType = "application/json; charset=utf-8"
                }
                "/status" -> {
                    responseBody = "{\"ok\":true,\"service\":\"tts-reverb\",\"port\":${PORT}}"
                    contentType = "application/json; charset=utf-8"
                }
                "/" -> {
                    responseBody = CONTROL_PAGE
                    contentType = "text/html; charset=utf-8"
                }
                else -> {
                    responseBody = "404 Not Found"
                    contentType = "text/plain; charset=utf-8"
                    statusLine = "HTTP/1.1 404 Not Found"
                }
            }

            val bodyBytes = responseBody.toByteArray(Charsets.UTF_8)
            // Content-Length counts UTF-8 bytes, not characters, because the page contains
            // multi-byte text.
            val response = "$statusLine\r\nContent-Type: $contentType\r\nContent-Length: ${bodyBytes.size}\r\nConnection: close\r\n\r\n"
            socket.getOutputStream().write(response.toByteArray(Charsets.UTF_8))
            socket.getOutputStream().write(bodyBytes)
            socket.getOutputStream().flush()
        } catch (_: Exception) {
        } finally {
            try { socket.close() } catch (_: Exception) {}
        }
    }

    /**
     * Pairs with no = or an empty key are dropped, and pairs that fail to decode are skipped. A
     * later duplicate key overwrites an earlier one.
     */
    private fun parseQuery(query: String?): Map<String, String> {
        val map = HashMap<String, String>()
        if (query.isNullOrEmpty()) return map
        for (pair in query.split("&")) {
            val eq = pair.indexOf("=")
            if (eq > 0) {
                try {
                    val key = URLDecoder.decode(pair.substring(0, eq), "UTF-8")
                    val value = URLDecoder.decode(pair.substring(eq + 1), "UTF-8")
                    map[key] = value
                } catch (_: Exception) {}
            }
        }
        return map
    }
}
