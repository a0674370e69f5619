/*
 * Checks comma-separated static file servers for a newer data version and, on finding one,
 * downloads activity, notice, task and game data JSON files from the server that answered.
 * checkJsonFileVersion tries the servers in order, moving on after any failure, and builds the
 * shared OkHttp client the download methods need, so it must run first. On an update it keeps the
 * version in newVersion, and per-category game downloads report through fileDone, which counts
 * them in gameFileCount. When that count falls to zero the version is stored in MMKV and favourite
 * games are requested through getCollectGame.
 */
package com.sd02.dobhallv.net

import com.sd02.common.app.App
import com.sd02.common.event.EventBusHelper
import com.sd02.common.extension.logI
import com.sd02.common.extension.safeGet
import com.sd02.dobhallv.BuildConfig
import com.sd02.dobhallv.base.writeFile
import com.sd02.dobhallv.config.Constants
import com.sd02.dobhallv.models.BaseBean
import com.sd02.dobhallv.models.CollectGamesEvent
import com.sd02.dobhallv.models.ErrorEvent
import com.sd02.dobhallv.models.GamesconctrlGamesinfoNewBean
import com.sd02.dobhallv.models.GamesconctrlPlatsinfoBean
import com.sd02.dobhallv.models.GamesconctrlTypesinfoBean
import com.sd02.dobhallv.utils.LogUtil
import com.tencent.mmkv.MMKV
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject
import java.io.IOException
import java.io.StringReader
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

class JsonFileUpdateUtil {

    companion object {
        private var startTime = 0L
        /**
         * Created once by checkJsonFileVersion and reused by every download. The other methods
         * call it through ?., so they send nothing while it is still null.
         */
        private var client: OkHttpClient? = null

        /**
         * Tries the server at position index of urls and recurses with index + 1 whenever that
         * server fails, returns no body, lacks the _ydgj version or sends unparsable JSON. Each
         * terminal branch answers callback once: true when an update was started, false when the
         * data is current or no server worked. The answer usually arrives on an OkHttp thread, not
         * on the caller's.
         */
        fun checkJsonFileVersion(urls: String, index: Int = 0, callback: (Boolean) -> Unit) {
            if (client == null) {
                client = OkHttpClient.Builder()
                    .connectTimeout(15, TimeUnit.SECONDS)
                    .readTimeout(15, TimeUnit.SECONDS)
                    .build()
            }
            // Entries are joined to file paths by plain concatenation, so each entry must already
            // end with a path separator.
            val list = urls.split(",")
            val url = list.safeGet(index)
            // Reached once no entry is left at index. The failure is reported both to callback and
            // as an ErrorEvent under the favourites event name.
            if (url == null) {
                //如果走到这一步，那就是失败了
                LogUtil.addLog("所有静态文件服务器地址都无法访问", list.toString())
                callback.invoke(false)
                EventBusHelper.post(ErrorEvent(null, "get_games_collect_v2"))
                return
            }
            val realTimeMillis = System.currentTimeMillis()
            // The millisecond timestamp makes each request URL unique, so a cache between app and
            // server cannot return an old version file.
            val request = Request.Builder().url(url + "Versions.txt?t=" + realTimeMillis).build()
            LogUtil.addLog(
                "准备请求静态文件静态服务器版本号文件地址",
                url + "Versions.txt?t=" + realTimeMillis
            )
            client?.newCall(request)?.enqueue(object :
                Callback {
                override fun onFailure(call: Call, e: IOException) {
                    e.printStackTrace()
                    LogUtil.addLog("静态文件服务器地址请求失败", "地址：" + url + "\n原因：" + e.message)
                    checkJsonFileVersion(urls, index + 1, callback)
                }

                override fun onResponse(call: Call, response: Response) {
                    // 获取响应内容

                    val body = response.body?.string()
                    // Only a missing body moves on here. The HTTP status is not checked, so an
                    // error page reaches the JSON parser and ends in the catch below.
                    if (body == null) {
                        LogUtil.addLog("静态文件服务器地址请求失败", "地址：" + url + "\n原因：文件无内容")
                        checkJsonFileVersion(urls, index + 1, callback)

                    } else {
                        try {
                            val json = JSONObject(body)
                            // The stored version defaults to the bundled files' version (1) when
                            // nothing has been saved. A fresh install therefore updates only when
                            // the server reports 2 or more.
                            val currentVersion = MMKV.defaultMMKV()
                                .getInt("json_file_version", BuildConfig.jsonFileVersion)

                            // -1 stands for a file without this platform's _ydgj key, which is
                            // treated like a failed server.
                            val version = json.optInt("_ydgj", -1)
                            if (version == -1) {
                                LogUtil.addLog(
                                    "静态文件服务器地址请求失败",
                                    "地址：" + url + "\n原因：没有当前平台对应的版本号\n文件内容:" + body
                                )
                                checkJsonFileVersion(urls, index + 1, callback)
                            } else {
                                LogUtil.addLog(
                                    "静态服务器版本号文件请求完毕",
                                    url + "Versions.txt?t=" + realTimeMillis
                                )
                                LogUtil.addLog("当前APP缓存数据版本号", currentVersion.toString())
                                LogUtil.addLog("静态服务器缓存数据版本号", version.toString())
                                // The comparison is strictly greater. With 4 stored, a server
                                // reporting 5 starts an update, while 4 or 3 gives no update, so a
                                // server behind the app never rolls data back.
                                if (version > currentVersion) {
                                    LogUtil.addLog("缓存数据版本号对比结果", "有新数据，开始更新")
                                    // The new version is only held in memory here. It is written
                                    // to MMKV when gameFileCount reaches zero in fileDone, so an
                                    // interrupted download leaves the old number stored and the
                                    // next check compares against it again.
                                    newVersion = version
                                    // callback is answered before any download starts, so true
                                    // means an update has begun, not that the files are in place.
                                    callback.invoke(true)
                                    Constants.updateGameData = true

                                    // Both downloads use the server that answered the version
                                    // check, not the first server in the list.
                                    downloadActivitiesAndNoticesJsonFiles(url)
                                    downloadGameTypesJsonFile(url)
                                } else {
                                    LogUtil.addLog("缓存数据版本号对比结果", "无需更新")
                                    callback.invoke(false)
                                }
                            }
                        } catch (e: Exception) {
                            // This catch also covers exceptions thrown by callback or by the
                            // download starters above, and those send the check on to the next
                            // server.
                            e.printStackTrace()
                            LogUtil.addLog(
                                "静态文件服务器地址请求失败",
                                "地址：" + url + "Versions.txt?t=" + realTimeMillis + "\n原因：数据解析报错\n文件内容:" + body
                            )
                            checkJsonFileVersion(urls, index + 1, callback)
                        }
                    }
                }
            })
        }

        /**
         * Fires three independent requests that share one timestamp, and each overwrites its local
         * file with a successful body. None of them touches gameFileCount, so their outcome has no
         * effect on when newVersion is stored, and their failures are only printed or ignored.
         */
        fun downloadActivitiesAndNoticesJsonFiles(jsonFileUrl: String) {
            val realTimeMillis = System.currentTimeMillis()
            val activityRequest = Request.Builder()
                .url(jsonFileUrl + "_ydgj/activities_data/ydgj_get_activity_new_list.json?t=" + realTimeMillis).build()
            LogUtil.addLog(
                "准备请求静态文件",
                jsonFileUrl + "_ydgj/activities_data/ydgj_get_activity_new_list.json?t=" + realTimeMillis
            )

            val noticeRequest = Request.Builder()
                .url(jsonFileUrl + "_ydgj/activities_data/ydgj_get_notice_new_list.json?t=" + realTimeMillis).build()
            LogUtil.addLog(
                "准备请求静态文件",
                jsonFileUrl + "_ydgj/activities_data/ydgj_get_notice_new_list.json?t=" + realTimeMillis
            )

            val taskRequest = Request.Builder()
                .url(jsonFileUrl + "_ydgj/activities_data/ydgj_get_task_new_list.json?t=" + realTimeMillis).build()
            LogUtil.addLog(
                "准备请求静态文件",
                jsonFileUrl + "_ydgj/activities_data/ydgj_get_task_new_list.json?t=" + realTimeMillis
            )
            // The three callbacks run on OkHttp threads and may finish in any order.
            client?.newCall(activityRequest)?.enqueue(object :
                Callback {
                override fun onFailure(call: Call, e: IOException) {

                }

                override fun onResponse(call: Call, response: Response) {
                    // 获取响应内容
                    // An error status carries an error page, not the list: the stored file stays.
                    val body = response.body?.string()?.takeIf { response.isSuccessful }
                    body?.let {
                        writeFile("ydgj_get_activity_new_list.json", body)
                        LogUtil.addLog(
                            "静态文件请求完毕", jsonFileUrl + "_ydgj/activities_data/ydgj_get_activity_new_list.json?t=" + realTimeMillis
                        )
                    }
                }
            })
            client?.newCall(noticeRequest)?.enqueue(object :
                Callback {
                override fun onFailure(call: Call, e: IOException) {
                    e.printStackTrace()
                }

                override fun onResponse(call: Call, response: Response) {
                    // 获取响应内容
                    val body = response.body?.string()?.takeIf { response.isSuccessful }
                    body?.let {
                        writeFile("ydgj_get_notice_new_list.json", body)
                        LogUtil.addLog(
                            "静态文件请求完毕", jsonFileUrl + "_ydgj/activities_data/ydgj_get_notice_new_list.json?t=" + realTimeMillis
                        )
                    }
                }
            })
            client?.newCall(taskRequest)?.enqueue(object :
                Callback {
                override fun onFailure(call: Call, e: IOException) {
                    e.printStackTrace()
                }

                override fun onResponse(call: Call, response: Response) {
                    // 获取响应内容
                    val body = response.body?.string()?.takeIf { response.isSuccessful }
                    body?.let {
                        writeFile("ydgj_get_task_new_list.json", body)
                    }
                    // Unlike the two calls above, this log line is written even when the body was
                    // dropped.
                    LogUtil.addLog(
                        "静态文件请求完毕", jsonFileUrl + "_ydgj/activities_data/ydgj_get_task_new_list.json?t=" + realTimeMillis
                    )
                }
            })
        }

        /**
         * Fetches the category list and hands the parsed array, with the same server prefix, to
         * saveGameTypes on the IO dispatcher. Network failures and parse errors post an ErrorEvent
         * under the favourites event name, and a null body does nothing. This method itself does
         * not change gameFileCount.
         */
        fun downloadGameTypesJsonFile(jsonFileUrl: String) {
            val realTimeMillis = System.currentTimeMillis()

            startTime = System.currentTimeMillis()
            val request = Request.Builder()
                .url(jsonFileUrl + "_ydgj/games_data/get_gamesconctrl_typesinfo.json?t=$realTimeMillis")
                .build()
            LogUtil.addLog(
                "准备请求静态文件", jsonFileUrl + "_ydgj/games_data/get_gamesconctrl_typesinfo.json?t=$realTimeMillis"
            )

            client?.newCall(request)?.enqueue(object :
                Callback {
                override fun onFailure(call: Call, e: IOException) {
                    e.printStackTrace()
                    EventBusHelper.post(ErrorEvent(null, "get_games_collect_v2"))
                }
                override fun onResponse(call: Call, response: Response) {
                    // 获取响应内容
                    val body = response.body?.string()
                    body?.let {
                        try {

                            // An error page fails to parse as an array and lands in the catch
                            // below.
                            val beans =
                                SocketHelper.gson.fromJson(
                                    StringReader(body),
                                    Array<GamesconctrlTypesinfoBean>::class.java
                                )
                            val list = beans.asList()
                            LogUtil.addLog(
                                "静态文件请求完毕",
                                jsonFileUrl + "_ydgj/games_data/get_gamesconctrl_typesinfo.json?t=" + realTimeMillis
                            )
                            // Saving is moved off the OkHttp thread. GlobalScope ties the job to
                            // no lifecycle, so it keeps running after the screen that started the
                            // check is gone.
                            GlobalScope.launch(Dispatchers.IO) {
                                saveGameTypes(list, jsonFileUrl)
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                            LogUtil.addLog(
                                "文件内容报错",
                                "文件地址：" + jsonFileUrl + "_ydgj/games_data/get_gamesconctrl_typesinfo.json?t=" + realTimeMillis
                            )
                            EventBusHelper.post(ErrorEvent(null, "get_games_collect_v2"))
                        }
                    }
                }
            })
        }

        /**
         * Counts per-category catalogue downloads still pending. A value of zero or less, checked
         * in fileDone, is taken to mean all of them have finished.
         */
        val gameFileCount = AtomicInteger()

        /** Counts one file done that asked for [added] more; the last one saves the version and asks for the favourites. */
        fun fileDone(added: Int = 0) {
            // addAndGet returns this call's own result, so when several threads finish together
            // only one of them sees a given value. Example: from 0, fileDone(3) gives 2 (one file
            // done, three more started), and two plain fileDone() calls then give 1 and 0.
            val left = gameFileCount.addAndGet(added - 1)
            logI("gameFileCount:$left")
            // The test is <= rather than ==, so a count that dips below zero still finishes the
            // update, for example fileDone() from 0, which gives -1.
            if (left <= 0) {
                // newVersion holds whatever the latest version check that found an update set.
                // This write is what keeps the next check from updating again.
                MMKV.defaultMMKV().putInt("json_file_version", newVersion)
                getCollectGame()
            }
        }

        /**
         * Holds the server version of the update in progress. checkJsonFileVersion writes it on an
         * OkHttp thread, and fileDone reads it, possibly on another thread.
         */
        var newVersion = 0
        /**
         * Fetches the platform list of one category cid. Every path except a null body and a
         * successful parse calls fileDone() once. On success the parsed list goes to
         * saveGamePlatTypes on the IO dispatcher, and this method does not call fileDone.
         */
        fun downloadGamePlatTypesFiles(jsonFileUrl: String, cid: Int) {
            val realTimeMillis = System.currentTimeMillis()

            val request = Request.Builder()
                .url(jsonFileUrl + "_ydgj/games_data/get_gamesconctrl_platsinfo@cid~$cid.json?t=$realTimeMillis")
                .build()
            LogUtil.addLog(
                "准备请求静态文件", jsonFileUrl + "_ydgj/games_data/get_gamesconctrl_platsinfo@cid~$cid.json?t=$realTimeMillis"
            )
            client?.newCall(request)?.enqueue(object :
                Callback {
                override fun onFailure(call: Call, e: IOException) {
                    fileDone()
                }

                override fun onResponse(call: Call, response: Response) {
                    // 获取响应内容
                    val body = response.body?.string()
                    body?.let {
                        // A body containing the storage service's NoSuchKey error code means the
                        // server has no file for this category. It counts as finished rather than
                        // as a parse error.
                        if (body.contains("\"code\":\"NoSuchKey\"")) {
                            fileDone()
                        } else {
                            LogUtil.addLog(
                                "静态文件请求完毕",
                                jsonFileUrl + "_ydgj/games_data/get_gamesconctrl_platsinfo@cid~$cid.json?t=$realTimeMillis"
                            )
                            try {

                                val beans =
                                    SocketHelper.gson.fromJson(
                                        StringReader(body),
                                        Array<GamesconctrlPlatsinfoBean>::class.java
                                    )
                                val list = beans.asList()
                                GlobalScope.launch(Dispatchers.IO) {
                                    saveGamePlatTypes(list, jsonFileUrl)
                                }
                            } catch (e: Exception) {
                                // A parse failure still counts the file as done, so one bad
                                // category does not hold back the version save.
                                fileDone()
                                LogUtil.addLog(
                                    "文件内容报错",
                                    "文件地址：" + jsonFileUrl + "_ydgj/games_data/get_gamesconctrl_platsinfo@cid~$cid.json?t=" + realTimeMillis
                                )
                                e.printStackTrace()
                            }

                        }

                    }
                }
            })
        }


        /**
         * Fetches the games of category cid, optionally narrowed to platform pCode, and hands them
         * to saveGames on the IO dispatcher.
         */
        fun downloadGamesJsonFile(jsonFileUrl: String, cid: Int, pCode: String?) {
            // Example: cid 5 with pCode "AB" gives
            // get_gamesconctrl_gamesinfo_new@cid~5@p_code~AB.json. With a null pCode the @p_code
            // part is left out.
            val name =
                if (pCode == null) "get_gamesconctrl_gamesinfo_new@cid~$cid.json" else "get_gamesconctrl_gamesinfo_new@cid~$cid@p_code~$pCode.json"
            val realTimeMillis = System.currentTimeMillis()

            val request = Request.Builder()
                .url(jsonFileUrl + "_ydgj/games_data/" + name + "?t=" + realTimeMillis)
                .build()


            LogUtil.addLog(
                "准备请求静态文件", jsonFileUrl + "_ydgj/games_data/" + name + "?t=" + realTimeMillis
            )
            client?.newCall(request)?.enqueue(object :
                Callback {
                // A network failure here calls getCollectGame directly instead of fileDone.
                // gameFileCount is left unchanged, and MMKV keeps the old version.
                override fun onFailure(call: Call, e: IOException) {
                    getCollectGame()
                    e.printStackTrace()
                }

                override fun onResponse(call: Call, response: Response) {
                    // 获取响应内容
                    val body = response.body?.string()
                    body?.let {
                        // A file missing on the server counts as a finished download.
                        if (body.contains("\"code\":\"NoSuchKey\"")) {
                            fileDone()
                        } else {
                            LogUtil.addLog(
                                "静态文件请求完毕",
                                jsonFileUrl + "_ydgj/games_data/" + name + "?t=" + realTimeMillis
                            )
                            try {

                                // The inner catch swallows parse errors, so the finally below
                                // stays the single place where this response is counted.
                                try {
                                    val beans =
                                        SocketHelper.gson.fromJson(
                                            StringReader(body),
                                            GamesconctrlGamesinfoNewBean::class.java
                                        )
                                    beans.list?.let {
                                        // Each game gets the cid of the enclosing file object,
                                        // which overwrites any cid the item carried.
                                        it.forEach { item -> item.cid = beans.cid }
                                        GlobalScope.launch(Dispatchers.IO) {
                                            saveGames(it)
                                        }
                                    }
                                } catch (e: Exception) {
                                    LogUtil.addLog(
                                        "文件内容报错",
                                        "文件地址：" + jsonFileUrl + "_ydgj/games_data/" + name + "?t=" + realTimeMillis
                                    )
                                    e.printStackTrace()
                                }


                            } finally {
                                // Runs once for each parsed or unparsable response, right after
                                // the save is launched and not after saveGames returns. The count
                                // can therefore reach zero while saves are still running.
                                fileDone()
                            }

                        }
                    }
                }
            })
        }
        /**
         * Asks the server for the user's favourite games. With no user, it answers the favourites
         * listeners locally.
         */
        fun getCollectGame() {
            if (Constants.userBean != null) {
                // With a user but no connected socket, it reschedules itself through App.post with
                // 500. It keeps doing so, with no retry limit, until the socket reports connected
                // or the user is cleared.
                if (SocketHelper.isHasConnectedSocket()) {
                    // toInt throws NumberFormatException if mainAgentId is not a decimal number.
                    Api.getCollectGames(null, null, BuildConfig.mainAgentId.toInt())
                } else {
                    // 连接未就绪时稍后重试
                    App.post(500) { getCollectGame() }
                }
            } else {
                // Without a user, a CollectGamesEvent with an empty message is posted under
                // get_games_collect_v2, so the listeners waiting for the server reply still
                // receive an event.
                EventBusHelper.post(
                    CollectGamesEvent(
                        BaseBean(
                            null,
                            "get_games_collect_v2", Api.type_account_service, ""
                        )
                    )
                )
            }
        }

    }


}
