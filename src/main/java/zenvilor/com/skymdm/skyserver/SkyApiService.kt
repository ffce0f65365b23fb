/*
 * Builds and hands out Retrofit clients for the device's management server API, declared as
 * Observable methods plus a few suspend methods that return ApiResponse. There are three client
 * setups: one that trusts only the CA certificate held in Config, one whose TLS checks accept any
 * server, and one for uploads that uses default trust. All three stamp outgoing requests through
 * an interceptor. The companion object holds one boolean, connectFailedStart, shared by an event
 * listener, a logger and an interceptor. Together they record a device event when connections
 * start failing and another when a response comes back again. Each event is written through
 * insertEventData, which queues an upload worker.
 */
package zenvilor.com.skymdm.skyserver

import android.util.Base64
import com.skydoves.sandwich.ApiResponse
import com.skydoves.sandwich.adapters.ApiResponseCallAdapterFactory
import com.skydoves.sandwich.adapters.DataSourceCallAdapterFactory
import io.reactivex.Observable
import java.io.IOException
import java.lang.System
import java.net.InetSocketAddress
import java.net.Proxy
import java.security.KeyStore
import java.security.SecureRandom
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import okhttp3.Call
import okhttp3.EventListener
import okhttp3.Interceptor
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Response
import okhttp3.ResponseBody
import okhttp3.internal.tls.OkHostnameVerifier
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query
import zenvilor.com.skymdm.MyApplication
import zenvilor.com.skymdm.common.DeviceEventUtil
import zenvilor.com.skymdm.common.Util
import zenvilor.com.skymdm.db.DeviceEventTable
import zenvilor.com.skymdm.db.SkyDatabase
import zenvilor.com.skymdm.skyserver.AppStoreModels.*
import zenvilor.com.skymdm.skyserver.PolicyModels.*
import zenvilor.com.skymdm.skyserver.SkyModels.*
import zenvilor.com.skymdm.skyserver.workers.UploadDeviceEventWorker

/**
 * Retrofit endpoint set for the server API. Every path is relative to the base URL given when an
 * instance is built, and most endpoints put the server-assigned device ID in the {device_id}
 * segment.
 */
interface SkyApiService {
    // 注册SkyMDM，获取SkyMDM分配的设备ID
    @POST("enroll")
    fun enroll(@Body enrollBody: EnrollBody): Observable<EnrollResponse>

    // 注册SkyMDM，获取SkyMDM分配的设备ID
    @POST("enroll")
    suspend fun enroll_sus(@Body enrollBody: EnrollBody): ApiResponse<EnrollResponse>


    // 网络检测
    @GET("device/{device_id}/connectivityCheck")
    fun connectionValidation(@Path("device_id") skyDeviceId: String): Observable<SkyModels.ApiResponse>

    // 上传注册结果, 注册完成一部分后，把注册的结果告诉Server端
    @PUT("device/{device_id}/enroll/status")
    fun enroll1Result(@Path("device_id") skyDeviceId: String, @Body enrollResultBody: EnrollResultBody): Observable<ResponseBody>

    // 获取DeviceToken
    @GET("device/{device_id}/token/apiAuth")
    fun getAccessKey(@Path("device_id") skyDeviceId: String): Observable<AccessKey>

    /**
     * Suspend version of getAccessKey. The ApiResponse wrapping comes from the sandwich adapter,
     * which only isV2 = true instances register; other instances register only the RxJava2 adapter
     * that serves the Observable methods.
     */
    @GET("device/{device_id}/token/apiAuth")
    suspend fun getAccessKey_sus(@Path("device_id") skyDeviceId: String): ApiResponse<AccessKey>

    // 通知Server端注册流程成功结束
    @PUT("device/{device_id}/enrollComplete")
    fun enrollComplete(
        @Path("device_id") skyDeviceId: String,
        @Body enrollCompleteBody: EnrollCompleteBody
    ): Observable<ResponseBody>

    // 取得Server上最新的policy
    @GET("device/{device_id}/policy")
    fun getPolicy(@Path("device_id") skyDeviceId: String): Observable<ResponseBody>

    // 取得指定UUID的配置
    @GET("device/{device_id}/wifiConfig/{wifi_config_uuid}")
    fun getWifiConfig(
        @Path("device_id") skyDeviceId: String,
        @Path("wifi_config_uuid") wifiConfigUuid: String?
    ): Observable<WifiConfig>

    // 上传执行policy的结果
    @POST("device/{device_id}/policy")
    fun uploadApplyPolicyResult(
        @Path("device_id") skyDeviceId: String,
        @Body jsonResult: UploadApplyPolicyResultReq
    ): Observable<ResponseBody>

    // 上传执行WiFi配置的结果
    @POST("device/{device_id}/wifiConfig/{wifi_config_uuid}")
    fun uploadWifiConfigResult(
        @Path("device_id") skyDeviceId: String,
        @Path("wifi_config_uuid") wifiConfigUuid: String?,
        @Body jsonResult: UploadApplyPolicyResultReq
    ): Observable<ResponseBody>

    // 获取Server SSL 证书
    @GET("server/ca")
    fun getServerCa(): Observable<ServerInfo>
    /**
     * Suspend version of getServerCa. It can be called on the instance built by
     * createServerNotVarified(true) before any CA is stored in Config, since that builder does not
     * read serverCa_enc.
     */
    @GET("server/ca")
    suspend fun getServerCa_sus(): ApiResponse<ServerInfo>

    // 获取Device Info
    @GET("device/{device_id}/deviceInfo")
    fun getDeviceInfo(@Path("device_id") skyDeviceId: String): Observable<PolicyModels.DeviceInfo>

    // 更新用户信息, 返回用户为用户注册EMM的结果
    @POST("device/{device_id}/emmUserRegistration")
    fun getEmmUserInfoV2(
        @Path("device_id") skyDeviceId: String,
        @Body jsonResult: EmmGetUserParam
    ): Observable<EmmUserInfo>

    // 上传用户注册EMM的结果
    @POST("device/{device_id}/emmUserRegistrationResult")
    fun uploadAddEmmUserResult(
        @Path("device_id") skyDeviceId: String,
        @Body jsonResult: EmmUserAddResult
    ): Observable<ResponseBody>

    // 取得指令
    @GET("device/{device_id}/commands")
    fun getCommand(@Path("device_id") skyDeviceId: String): Observable<ResponseBody>

    // 取得指令
    @GET("device/{device_id}/commands/oob")
    fun getCommand_oob(@Path("device_id") skyDeviceId: String): Observable<ResponseBody>

    // 上传执行指令的结果
    @POST("device/{device_id}/commands")
    fun uploadCommandExecResult(
        @Path("device_id") skyDeviceId: String,
        @Body jsonResult: SkyFeedbackCommands
    ): Observable<ResponseBody>

    // 上传系统信息
    @POST("device/{device_id}/status")
    fun uploadDeviceStatus(
        @Path("device_id") skyDeviceId: String,
        @Body body: DeviceStatus
    ): Observable<ResponseBody>

    // 上传定位信息
    @POST("device/{device_id}/location")
    fun uploadDeviceLocation(
        @Path("device_id") skyDeviceId: String,
        @Body body: DeviceLocation
    ): Observable<ResponseBody>

    // 上传定位信息
    @POST("device/{device_id}/locations")
    fun uploadDeviceLocations(
        @Path("device_id") skyDeviceId: String,
        @Body body: DeviceLocations
    ): Observable<ResponseBody>

    // 上传设备事件
    @POST("device/{device_id}/events")
    fun uploadDeviceEvent(@Path("device_id") skyDeviceId: String, @Body body: DeviceEvent)
        : Observable<ResponseBody>

    // 上传日志ZIP包
    @Multipart
    @POST(".")
    fun uploadDeviceLogs(@Part file: MultipartBody.Part): Observable<ResponseBody>

    // 上传日志ZIP包
    @Multipart
    @POST("device/{device_id}/deviceLogs")
    fun uploadDeviceLogs(
        @Path("device_id") skyDeviceId: String,
        @Part file: MultipartBody.Part
    ): Observable<ResponseBody>


    // 上传已安装系统软件及应用列表
    @POST("device/{device_id}/systemapps")
    fun uploadDeviceSystemApps(
        @Path("device_id") skyDeviceId: String,
        @Body body: AppInfos
    ): Observable<ResponseBody>


    // 获取应用信息
    @GET("device/{device_id}/appStore/AppInfo")
    fun getAppInfo(
        @Path("device_id") skyDeviceId: String,
        @Query("app_id") skyAppId: String?,
        @Query("package_name") packageName: String?
    ): Observable<StoreAppInfo>


    // 获取应用商店布局
    @GET("device/{device_id}/appStore/storeLayout/{device_mode}")
    fun getStoreLayout(
        @Path("device_id") skyDeviceId: String,
        @Path("device_mode") skyDeviceMode: String
    ): Observable<ResponseBody>


    // 上传FCM Token
    @PUT("device/{device_id}/token/fcm")
    fun uploadFcmToken(
        @Path("device_id") skyDeviceId: String,
        @Body enrollBody: UploadFcmTokenBodyReq
    ): Observable<ResponseBody>


    // 获取默认配置
    @GET("initial")
    fun getDefaultKey(): Observable<DefaultKey>
    /**
     * Suspend version of getDefaultKey. SkyAddQueryParamInterceptor treats this "initial" path
     * specially and sends enc=0 for it whatever Config says.
     */
    @GET("initial")
    suspend fun getDefaultKey_sus(): ApiResponse<DefaultKey>

    // 上传系统日志
    @POST("device/{device_id}/logcat")
    fun uploadSystemLog(
        @Path("device_id") skyDeviceId: String,
        @Body body: List<SystemLog>
    ): Observable<ResponseBody>

    // 拉取壁纸
    @GET("device/{device_id}/wallpaper/{wallpaper_id}")
    fun getWallpaper(
        @Path("device_id") skyDeviceId: String,
        @Path("wallpaper_id") wallpaperId: String?
    ): Observable<ResponseBody>

    // 上传系统安全认证报告
    @POST("device/{device_id}/compromiseCheck")
    fun uploadPlayIntegrityToken(
        @Path("device_id") skyDeviceId: String,
        @Body body: PlayIntegrityRequest
    ): Observable<ResponseBody>

    /**
     * Factories, interceptors, loggers and the shared connection-state flag used by every client
     * built here.
     */
    companion object {
        // Log tag built from the application tag, passed to the logger as the first argument of
        // debug calls.
        private val TAG: String = MyApplication.TAG + "SkyApiService" + "-->{}"

        // 不校验服务器证书及主机名的实例
        fun createServerNotVarified(isV2: Boolean = false): SkyApiService {
            val httpLogger = ServerNotVarifiedHttpLogger()
            val logging = HttpLoggingInterceptor(httpLogger)
            logging.level = HttpLoggingInterceptor.Level.BODY

            val trustAllCerts = arrayOf<TrustManager>(object : X509TrustManager {
                override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?) {
                }

                override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?) {
                }

                override fun getAcceptedIssuers(): Array<X509Certificate> = arrayOf()
            })
            val sc = SSLContext.getInstance("SSL")
            // trustAllCerts信任所有的证书
            sc.init(null, trustAllCerts, SecureRandom())
            val sslSocketFactory = sc.socketFactory


            // Both timeouts are 60 seconds. SkyServerNotVarifiedInterceptor adds only smi and the
            // time header, not lang, enc or access-token.
            val httpBuilder = OkHttpClient.Builder()
                .readTimeout(60, TimeUnit.SECONDS)
                .connectTimeout(60, TimeUnit.SECONDS)
                .addInterceptor(SkyServerNotVarifiedInterceptor())
            // The X509TrustManager given to SSLContext is also passed to OkHttp, which needs it
            // alongside the socket factory. The hostname verifier logs the host name and returns
            // true.
            val httpClient = httpBuilder
                .sslSocketFactory(sslSocketFactory, trustAllCerts[0] as X509TrustManager)
                .hostnameVerifier { s, sslSession ->
                    Util.getlogger().debug(TAG, s)
                    true
                }.build()

            val retrofitBuilder = Retrofit.Builder()

            // Observable methods need the RxJava2 factory, and ApiResponse methods need the
            // sandwich factories. Each built instance therefore suits one style only, so choose
            // isV2 to match the methods you will call.
            if (isV2) {
                retrofitBuilder.addCallAdapterFactory(ApiResponseCallAdapterFactory.create())
                retrofitBuilder.addCallAdapterFactory(DataSourceCallAdapterFactory.create())
            } else {
                retrofitBuilder.addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            }
            // Retrofit requires the base URL to end in "/" so that relative paths such as "enroll"
            // resolve under the "api/v<API_VERSION>/" prefix.
            return retrofitBuilder.addConverterFactory(GsonConverterFactory.create())
                .baseUrl(Config.info.serverurl + "api/v" + Config.API_VERSION + "/")
                .client(httpClient)
                .build().create(SkyApiService::class.java)
        }

        // Rewrites every request made by the create() and createUpload() clients, adding common
        // query parameters and headers. After a response arrives, it closes a connect-failure
        // episode that the listener or logger opened.
        private class SkyAddQueryParamInterceptor : Interceptor {
            override fun intercept(chain: Interceptor.Chain): Response {
                val request = chain.request()
                val httpUrl = request.url
                // lang: zh_CN en_US
                val lang: String = Util.getCurrentLocale().toString()
                val accessToken = Config.info.apiAccessToken
                val apiEncodeBody: Boolean = Config.info.apiEncodeBody
                // 对于initial接口时，明文传输
                val isInitialPath =
                    httpUrl.pathSegments[httpUrl.pathSegments.lastIndex] == "initial"
                val enc = if (isInitialPath) false else apiEncodeBody

                // 添加公共的请求参数
                val httpBuilder = httpUrl.newBuilder()
                    .addQueryParameter("lang", lang)
                    .addQueryParameter("enc", if (enc) "1" else "0")

                // The smi parameter is added only when deviceHashId is non-empty.
                val SMI: String = Config.info.deviceHashId
                if (SMI.isNotEmpty())
                    httpBuilder.addQueryParameter("smi", SMI)
                val url = httpBuilder.build()

                // 添加公共的请求头
                val requestBuilder = request.newBuilder()
                // Before an access token is stored in Config, requests go out without this header.
                if (accessToken.isNotEmpty()) {
                    requestBuilder.addHeader("access-token", accessToken)
                }
                // Time in whole seconds. For example, 12345678 ms becomes "12345".
                requestBuilder.addHeader("X-SkyMdm-Time", (System.currentTimeMillis() / 1000).toString())
                val myNewRequest = requestBuilder.url(url).build()
                // proceed throws on I/O failure, so the code below runs only once some HTTP
                // response has been received, whatever its status code.
                val response = chain.proceed(myNewRequest)
                // Clears the flag that LogEventListener or SelfSigned set, and records one
                // SERVER_ERROR event noting the URL that succeeded, but only on a device-owner
                // device. The flag is cleared either way.
                if (connectFailedStart) {
                    connectFailedStart = false
                    if (Util.isDeviceOwner(MyApplication.applicationContext())) {
                        insertEventData(DeviceEventUtil.SERVER_ERROR,
                            DeviceEventUtil.getEventType(DeviceEventUtil.SERVER_ERROR),
                            "ConnectFailedEnd success url:" + response.request.url)
                    }
                }
                return response
            }
        }

        // Lighter interceptor used only by createServerNotVarified. It adds the smi parameter when
        // deviceHashId is non-empty, plus the seconds timestamp header.
        private class SkyServerNotVarifiedInterceptor : Interceptor {
            override fun intercept(chain: Interceptor.Chain): Response {
                val request = chain.request()
                val httpUrl = request.url

                val builder = httpUrl.newBuilder()
                val SMI: String = Config.info.deviceHashId
                if (SMI.isNotEmpty())
                    builder.addQueryParameter("smi", SMI)
                val url = builder.build()

                val requestBuilder = request.newBuilder()
                requestBuilder.addHeader("X-SkyMdm-Time", (System.currentTimeMillis() / 1000).toString())
                val myNewRequest = requestBuilder.url(url).build()
                return chain.proceed(myNewRequest)
            }
        }

        // Shared by all clients built here. SelfSigned.log and LogEventListener.logEvent set it to
        // true, and SkyAddQueryParamInterceptor sets it back to false after a response. Because of
        // this, only the first failure of an episode can record a start event, and only the first
        // success afterwards records an end event.
        var connectFailedStart = false
        // 表达式结尾不可以加；
        private val instanceInit =
            lazy {
                SkyApiService.Holder.INSTANCE
            }

        // Shared client from create() with the RxJava2 adapter, so it serves the Observable
        // methods.
        @Suppress("unused")
        val instance by instanceInit

        // Deferred the same way as instanceInit. It reads only serverurl from Config at first
        // access.
        private val instanceHostNotVarifierInit =
            lazy {
                SkyApiService.HolderHostNotVarifier.INSTANCE
            }

        @Suppress("unused")
        val instanceHostNotVarifier by instanceHostNotVarifierInit

        /***
         * 取SelfSigned Interceptor中的URL地址
         */
        private class SelfSigned : HttpLoggingInterceptor.Logger {
            /**
             * Acts only on lines beginning "-->", which HttpLoggingInterceptor writes as a request
             * starts. It takes the text after the last space as the URL and opens an episode if
             * none is open. This logger runs only when createHttpClientWithSelfSignedHostVerified
             * is called with debug = true.
             */
            override fun log(message: String) {
                if (message.startsWith("-->")) {
                    val url = message.substringAfterLast(' ')
                    if (!connectFailedStart) {
                        connectFailedStart = true
                        if (Util.isDeviceOwner(
                                MyApplication.applicationContext())) {
                            insertEventData(DeviceEventUtil.NETWORK_CUT,
                                DeviceEventUtil.getEventType(DeviceEventUtil.NETWORK_CUT),
                                "ConnectFailedStart:$url",
                            )
                        }
                    }
                }
                // Every message is still written to the debug log, whether or not it started with
                // "-->".
                Util.getlogger().debug("okhttp-->", message)
            }
        }

        /***
         * ServerNotVarified实例的日志，不打印
         */
        private class ServerNotVarifiedHttpLogger : HttpLoggingInterceptor.Logger {
            /**
             * Drops every message, so a logging interceptor built on it writes nothing.
             */
            override fun log(message: String) {
            }
        }

        /***
         * 上传文件实例的日志，不打印
         */
        private class UploadHttpLogger : HttpLoggingInterceptor.Logger {
            /**
             * Drops every message, as ServerNotVarifiedHttpLogger does.
             */
            override fun log(message: String) {
            }
        }

        // Writes one DeviceEventTable row and then queues the upload worker. The insert is called
        // directly on the caller's thread, which may be an OkHttp thread.
        private fun insertEventData(name: String,
            eventType: Int,
            message: String,
            messageId: String = "",
            param: String = "") {
            val context = MyApplication.applicationContext()
            val dao = SkyDatabase.getDatabase(context).deviceEventDao()
            // The first column of the row is 1 when the app is not device owner and 0 when it is.
            val isNotDeviceOwner = !Util.isDeviceOwner(context)
            // The last known fix decides the location columns. A provider of "gps" stores "g", any
            // other provider stores "n", and no fix stores 0.0, 0.0, "null" and time -1.
            val lastLocationData = LocationService.lastLocationData
            val cuTs = System.currentTimeMillis()
            if (lastLocationData != null) {
                if (lastLocationData.provider == "gps") {
                    dao.insertDeviceEvent(DeviceEventTable(if (isNotDeviceOwner) 1 else 0,
                        cuTs,
                        messageId,
                        name,
                        eventType,
                        message,
                        param,
                        zenvilor.com.skymdm.skyserver.Util.getIp(context),
                        Config.info.policyId,
                        Config.info.policyVersion,
                        lastLocationData.longitude,
                        lastLocationData.latitude,
                        "g",
                        lastLocationData.time
                    ))
                } else {
                    dao.insertDeviceEvent(DeviceEventTable(if (isNotDeviceOwner) 1 else 0,
                        cuTs,
                        messageId,
                        name,
                        eventType,
                        message,
                        param,
                        zenvilor.com.skymdm.skyserver.Util.getIp(context),
                        Config.info.policyId,
                        Config.info.policyVersion,
                        lastLocationData.longitude,
                        lastLocationData.latitude,
                        "n",
                        lastLocationData.time
                    ))
                }
            } else {
                // With no location yet, the row uses 0.0 coordinates, the string "null" as source
                // and -1 as time, so readers must not treat these as a real position.
                dao.insertDeviceEvent(DeviceEventTable(if (isNotDeviceOwner) 1 else 0,
                    cuTs,
                    messageId,
                    name,
                    eventType,
                    message,
                    param,
                    zenvilor.com.skymdm.skyserver.Util.getIp(context),
                    Config.info.policyId,
                    Config.info.policyVersion,
                    0.0,
                    0.0,
                    "null",
                    -1
                ))
            }
            // Scheduled after every insert so the stored event is sent to the server by
            // UploadDeviceEventWorker.
            UploadDeviceEventWorker.enque()
        }

        // Attached to the create() and createUpload() clients. Each client gets its own instance,
        // so connectFailedTime is tracked per client, while connectFailedStart is shared by all of
        // them.
        class LogEventListener : EventListener() {
            /**
             * Time of the last recorded connect-failure event, in milliseconds. It starts at 0, so
             * the first failure passes the one-minute check below.
             */
            private var connectFailedTime: Long = 0
            private val callStartName = "callStart"
            private val callFailedName = "callFailed"
            private val callEndName = "callEnd"
            private val connectFailedName = "connectFailed"
            private fun logEvent(name: String, msg: String) {
                // A failed call is only logged, and the flag is left unchanged.
                if (name == callFailedName) {
                    Util.getlogger().debug(TAG, name + ":" + msg)
                } else if (name == connectFailedName) {
                    // The flag is set as soon as an episode opens, even when the one-minute gap
                    // blocks the event. In that case the episode stays open without a stored start
                    // event until a response clears it.
                    var t = System.currentTimeMillis();
                    if (!connectFailedStart) {
                        connectFailedStart = true
                        // Uses a 60 000 ms gap. If the last event was at t = 100 000 and this
                        // failure is at t = 130 000, the difference of 30 000 is too small, so no
                        // row is written. At t = 170 000 the difference is 70 000 and a row is
                        // written.
                        if (t - connectFailedTime > 1 * 60 * 1000) {
                            connectFailedTime = t
                            if (Util.isDeviceOwner(
                                    MyApplication.applicationContext())) {
                                insertEventData(DeviceEventUtil.SERVER_ERROR,
                                    DeviceEventUtil.getEventType(DeviceEventUtil.SERVER_ERROR),
                                    msg,
                                )
                            }
                        }
                    }
                    // Every connect failure is logged, whether or not an event was stored.
                    Util.getlogger().debug(TAG, name + ":" + msg)
                } else {
                    Util.getlogger().debug(TAG, name)
                }
            }

            override fun callEnd(call: Call) {
                super.callEnd(call)
            }

            /**
             * Passes the exception text on as the message, for logging only.
             */
            override fun callFailed(call: Call, ioe: IOException) {
                super.callFailed(call, ioe)
                logEvent(callFailedName, ioe.toString())
            }

            override fun callStart(call: Call) {
                super.callStart(call)
            }

            /**
             * OkHttp may call this several times for one call, once per failed route. Only the
             * first one while the flag is clear can open an episode.
             */
            override fun connectFailed(
                call: Call,
                inetSocketAddress: InetSocketAddress,
                proxy: Proxy,
                protocol: Protocol?,
                ioe: IOException) {
                super.connectFailed(call, inetSocketAddress, proxy, protocol, ioe)
                logEvent(connectFailedName, ioe.toString())
            }
        }

        /***
         * 创建OkHttpClient，信任Config中保存的服务器证书
         */
        fun createHttpClientWithSelfSignedHostVerified(debug: Boolean = false): OkHttpClient {
            val selfSigned = SelfSigned()
            val httpLogger = HttpLoggingInterceptor(selfSigned)
            httpLogger.level = HttpLoggingInterceptor.Level.BODY

            val format = "X.509"
            val certificateFactory = CertificateFactory.getInstance(format)
            // Base64.decode throws on malformed input, and generateCertificate throws on bytes
            // that are not an X.509 certificate. Either error propagates to create() and to
            // Holder.
            val caBytes : ByteArray = Base64.decode(Config.info.serverCa_enc, Base64.DEFAULT)
            // use closes the byte stream after the single certificate is read.
            val ca = caBytes.inputStream().use {
                certificateFactory.generateCertificate(it) as X509Certificate
            }
            Util.getlogger().debug(TAG, "ca=${ca.subjectDN}")
            // Create a KeyStore containing our trusted CAs
            val keyStore = KeyStore.getInstance(KeyStore.getDefaultType())
            // A KeyStore must be loaded before entries can be set; loading with null creates it
            // empty.
            keyStore.load(null, null)
            // The store holds this one CA under the alias "ca", so only chains that lead to it
            // pass the trust manager.
            keyStore.setCertificateEntry("ca", ca)

            // Create a TrustManager that trusts the CAs in our KeyStore
            val defaultAlgorithm = TrustManagerFactory.getDefaultAlgorithm()
            // The factory turns the one-entry store into trust managers. The first entry is passed
            // to OkHttp below as an X509TrustManager.
            val factory = TrustManagerFactory.getInstance(defaultAlgorithm)
            factory.init(keyStore)

            // Create an SSLSocketFactory that uses our TrustManager
            val sslContext = SSLContext.getInstance("TLS")
            // Null key managers mean no client certificate is offered. Null randomness lets the
            // provider choose its default source.
            sslContext.init(null, factory.getTrustManagers(), null)
            val sslSocketFactory = sslContext.socketFactory

            val httpBuilder = OkHttpClient.Builder()
                .readTimeout(60, TimeUnit.SECONDS)
                .connectTimeout(60, TimeUnit.SECONDS)
                .addInterceptor(SkyAddQueryParamInterceptor())
                .eventListener(LogEventListener())
            // 第一次拉取服务器公钥后，后序的验证都是忽略证书中的地址
            val httpClient = httpBuilder
                .sslSocketFactory(sslSocketFactory, factory.trustManagers[0] as X509TrustManager)
                .hostnameVerifier { s, sslSession ->
                    true
                }
            // 只有debug模式时才打印日志
            if (debug) {
                // Only debug clients get the logging interceptor, so the SelfSigned
                // start-of-episode path runs only for them.
                httpClient.addInterceptor(httpLogger)
            }

            return httpClient.build()
        }

        /***
         * 创建Retrofit实例，使用信任服务器证书的OkHttpClient
         */
        fun create(isV2: Boolean = false): SkyApiService {
            // Non-debug, so on this client only LogEventListener opens a connect-failure episode.
            val httpClient = createHttpClientWithSelfSignedHostVerified(false)

            val retrofitBuilder = Retrofit.Builder()

            if (isV2) {
                retrofitBuilder.addCallAdapterFactory(ApiResponseCallAdapterFactory.create())
                retrofitBuilder.addCallAdapterFactory(DataSourceCallAdapterFactory.create())
            } else {
                retrofitBuilder.addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            }

            // Same base URL rule as createServerNotVarified.
            return retrofitBuilder.addConverterFactory(GsonConverterFactory.create())
                .baseUrl(Config.info.serverurl + "api/v" + Config.API_VERSION + "/")
                .client(httpClient)
                .build().create(SkyApiService::class.java)
        }

        /***
         * 创建Retrofit实例，上传文件，
         */
        fun createUpload(url:String): SkyApiService {
            // 上传日志文件，不要自己打印日志信息
            val uploadHttpLogger = UploadHttpLogger()
            val httpLogger = HttpLoggingInterceptor(uploadHttpLogger)
            httpLogger.level = HttpLoggingInterceptor.Level.BODY

            // No custom socket factory is set, so the platform's default trust store applies,
            // together with OkHttp's standard hostname verifier.
            val httpBuilder = OkHttpClient.Builder()
                .readTimeout(60, TimeUnit.SECONDS)
                .connectTimeout(60, TimeUnit.SECONDS)
                .addInterceptor(SkyAddQueryParamInterceptor())
                .eventListener(LogEventListener())
                .hostnameVerifier(OkHostnameVerifier)
            val httpClient =
                httpBuilder.build()

            // Only the RxJava2 adapter is registered. The given url is used as the base, and
            // Retrofit requires it to end in "/". The uploadDeviceLogs variant with @POST(".")
            // posts straight to that base URL.
            return Retrofit.Builder()
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .baseUrl(url)
                .client(httpClient)
                .build().create(SkyApiService::class.java)
        }
    }

    object Holder {
        /**
         * Built when Holder is first touched, normally through the lazy instance. If create()
         * throws, for example on a bad stored CA, the object's initialization fails.
         */
        val INSTANCE = SkyApiService.create()
    }

    object HolderHostNotVarifier {
        /**
         * Built when HolderHostNotVarifier is first touched, through instanceHostNotVarifier, with
         * the RxJava2 adapter.
         */
        val INSTANCE = SkyApiService.createServerNotVarified()
    }
}
