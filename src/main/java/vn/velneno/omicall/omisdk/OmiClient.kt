/*
 * Wraps the SIP service library into one calling client: it registers a SIP account, either from
 * credentials fetched with an API key or from credentials kept in preferences, then places,
 * answers, declines and ends calls through SipServiceCommand. Its public on* methods take call
 * events and fan them out to registered OmiListener objects, while account status goes to
 * OmiAccountListener objects. Call state is shared through callList, the latest confirmed and
 * incoming call ids, and companion flags that other classes also read and write. A call is
 * recorded by canTransfer, which also starts audio-device tracking, and onDisconnected clears all
 * per-call state. As a process lifecycle observer it checks for a changed network and asks the SIP
 * stack to reconnect while the app is in the foreground.
 */
package vn.velneno.omicall.omisdk

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.hardware.camera2.CameraManager
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import android.view.Surface
import androidx.annotation.RequiresApi
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkRequest
import java.util.Timer
import java.util.TimerTask
import kotlin.math.floor
import kotlin.properties.Delegates
import kotlinx.coroutines.delay
import net.gotev.sipservice.SipAccountData
import net.gotev.sipservice.SipEndpoint
import net.gotev.sipservice.SipService
import net.gotev.sipservice.SipServiceCommand
import vn.velneno.omicall.omisdk.data.MainRepository
import vn.velneno.omicall.omisdk.data.RetrofitBuilder
import vn.velneno.omicall.omisdk.data.model.OmiCallModel
import vn.velneno.omicall.omisdk.receiver.IncomingCallReceiver
import vn.velneno.omicall.omisdk.service.NotificationService
import vn.velneno.omicall.omisdk.service.showAnotherCallTypeNotification
import vn.velneno.omicall.omisdk.utils.AppUtils
import vn.velneno.omicall.omisdk.utils.OmiStartCallStatus
import vn.velneno.omicall.omisdk.utils.PrefManager
import vn.velneno.omicall.omisdk.utils.ServiceWorker

/**
 * Usually obtained through getInstance; a constructor call made after the first instance exists
 * still runs autoRegister but neither replaces the shared instance nor observes the lifecycle.
 */
class OmiClient(
    var context: Context
): LifecycleObserver {
    /**
     * Gates autoRegister in init and startCall and the SIP teardown in logout; disconnect sets it
     * false and reports it to account listeners.
     */
    var online: Boolean = false
    /**
     * Holds the active call; canTransfer adds only when empty, onIncomingReceived declines new
     * calls and startCall refuses while it is non-empty, and onDisconnected clears it.
     */
    var callList = mutableListOf<OmiCallModel>()
    /**
     * Main-looper handler that re-posts waitingAppAwakeRunnable every 250 ms until the app reports
     * ready.
     */
    private val waitingAppAwakeHandler = Handler(Looper.getMainLooper())
    private var accountId: String? = null
    private var broadcastEventReceiver: IncomingCallReceiver? = null
    /**
     * Wall-clock milliseconds taken in onCallStarted and passed to onCallEstablished; reset to 0
     * when a recorded call ends.
     */
    private var callStartTime: Long = 0
    /**
     * Id of the transfer leg, -1 when none; hangUp targets it when positive, and onDisconnected
     * resets it and transfering when that leg ends.
     */
    private var transferCallerId = -1
    private var transfering = false

    /**
     * Flipped by toggleCamera and reported inverted as "cameraStatus" in getCurrentCallInfo.
     */
    private var videoMuted = false
    /**
     * One timer per client, created in onCallStarted only when null and cancelled in
     * onDisconnected only for a recorded call.
     */
    private var streamStatTimer: Timer? = null
    private var duration: Long = 0

    /**
     * Connect timestamp from onCallStarted, treated as epoch milliseconds; null means the call was
     * not answered, which getCallInfo reports as "no_answered".
     */
    private var startTime: Long? = null
    companion object {
        /**
         * Delegates.notNull throws IllegalStateException on a read before the first write, so
         * registerWithApiKey and register need getInstance to have run at least once.
         */
        var appContext: Context by Delegates.notNull()
        var instance: OmiClient? = null
        var isInitial = false
        var isAppReady = false
        var prePhoneNumber = ""
        var callDirection = ""
        var isWaitingAcceptOrDeclineCall = false
        var skipCallList = arrayListOf<Int>()
        /**
         * Each call overwrites appContext, but the returned instance keeps the context it was
         * first built with.
         */
        fun getInstance(context: Context): OmiClient {
            appContext = context
            // OmiClient's init block sets isInitial and instance, and adds the lifecycle observer
            // while the flag is still false.
            if (!isInitial) {
                instance = OmiClient(context)
            }
           return instance!!
        }
        /**
         * Returns true only when the server response carried a PBX account and registration was
         * started with it.
         */
        suspend fun registerWithApiKey(apiKey: String, userName: String, uuid: String, phone:  String, isVideo: Boolean): Boolean {
            return getInstance(appContext).initInfo(apiKey, userName, uuid, phone, isVideo = isVideo)
        }

        /**
         * The host default is used when the caller gives none; all arguments pass straight to
         * registerWithUserNameAndPassword.
         */
        fun register(
            user: String,
            password: String,
            realm: String,
            isVideo: Boolean,
            host: String = "203.0.113.10"
        ) {
            getInstance(appContext).registerWithUserNameAndPassword(user, password, realm,host, isVideo)
        }
    }
    /**
     * Null until a registration runs; the call-control methods dereference it with !!, so calling
     * them before registration throws NullPointerException.
     */
    private var account: SipAccountData? = null
    /**
     * Plain lists allow duplicates: adding the same listener twice makes it notified twice, and
     * remove drops one occurrence.
     */
    private val callStateListeners = mutableListOf<OmiListener>()
    private val accountListeners =  ArrayList<OmiAccountListener>()

    /**
     * String form of the last network seen, compared in checkAndReconnectSIP to detect a switch
     * between networks.
     */
    private var currentNetworkID: String? = null

    /**
     * Runs on the process ON_STOP event and stops the network callback that onAppForegrounded
     * scheduled.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    @RequiresApi(Build.VERSION_CODES.M)
    fun onAppBackgrounded() {
        if (connectManager != null) {
            connectManager!!.unregisterNetworkCallback(networkCallback)
        }
    }

    private var connectManager: ConnectivityManager? = null

    /**
     * Runs on the process ON_START event: checks the active network at once, then registers the
     * network callback 2000 ms later on the main looper.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    @RequiresApi(Build.VERSION_CODES.M)
    fun onAppForegrounded() {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = connectivityManager.activeNetwork

        checkAndReconnectSIP(network)
        Handler(Looper.getMainLooper()).postDelayed({
            registerNetworkCallback()
        }, 2000)

    }

    @RequiresApi(Build.VERSION_CODES.M)
    private fun registerNetworkCallback() {
        // Asks for an internet-capable network over Wi-Fi or cellular; the two transport types are
        // alternatives, so either satisfies the request.
        val networkRequest = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
            .build()
        // Kept in the field so that onAppBackgrounded unregisters this callback.
        connectManager = context.getSystemService(ConnectivityManager::class.java)
        connectManager!!.requestNetwork(networkRequest, networkCallback)
    }

    /**
     * Registered in canTransfer and unregistered in onDisconnected, so it follows device changes
     * only during a call.
     */
    @RequiresApi(Build.VERSION_CODES.M)
    private val audioCallback: AudioDeviceCallback = object : AudioDeviceCallback() {
        override fun onAudioDevicesAdded(addedDevices: Array<out AudioDeviceInfo>?) {
            super.onAudioDevicesAdded(addedDevices)
            if (addedDevices == null || addedDevices.isEmpty()) return
            // Each added headset or Bluetooth device is routed in array order, so when two arrive
            // together the last one in the array ends up active.
            val items =  addedDevices.filter { it.type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES || it.type == AudioDeviceInfo.TYPE_WIRED_HEADSET || it.type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP || it.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO }
            if (items.isNotEmpty()) {
                items.forEach {
                    setAudio(it.type)
                }
            }
        }

        override fun onAudioDevicesRemoved(removedDevices: Array<out AudioDeviceInfo>?) {
            super.onAudioDevicesRemoved(removedDevices)
            if (removedDevices == null || removedDevices.isEmpty()) return
            val items =  removedDevices.filter { it.type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES || it.type == AudioDeviceInfo.TYPE_WIRED_HEADSET || it.type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP || it.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO }
            // When any headset or Bluetooth device is removed, audio falls back to the speaker for
            // video calls and to the earpiece otherwise, even if another such device is still
            // attached.
            if (items.isNotEmpty()) {
               if (NotificationService.isVideo) {
                   setAudio(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER)
               }else  {
                   setAudio(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE)
               }
            }
        }
    }

    /**
     * Keeps canTransfer from registering audioCallback twice; reset when onDisconnected
     * unregisters it.
     */
    private var hasRegisterAudio = false

    /**
     * Both onAvailable and onCapabilitiesChanged feed checkAndReconnectSIP; onLost only calls
     * super, so losing a network by itself triggers no reconnect.
     */
    @RequiresApi(Build.VERSION_CODES.M)
    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            super.onAvailable(network)
            checkAndReconnectSIP(network)
        }

        @RequiresApi(Build.VERSION_CODES.M)
        override fun onCapabilitiesChanged(
            network: Network,
            networkCapabilities: NetworkCapabilities
        ) {
            super.onCapabilitiesChanged(network, networkCapabilities)
            checkAndReconnectSIP(network)
        }

        override fun onLost(network: Network) {
            super.onLost(network)
        }
    }

    /**
     * The first network seen only becomes the baseline. Example: baseline "100", then a callback
     * for "101" with an endpoint that is not reconnecting sets the flag, sends ipAddressChanged
     * and stores "101"; a later capability change on "101" does nothing.
     */
    private fun checkAndReconnectSIP(network: Network?) {
        if (network == null) return
        // Reconnect runs only while the app is in the foreground, when the network callback is
        // registered; in the background this call returns without touching the SIP endpoint.
        if (!AppUtils.isAppOnForeground(context)) return
        if (currentNetworkID == null) {
            currentNetworkID = network.toString()
        }
        // Locking on this instance makes the read and set of isIsReconnecting one step among
        // callers that share the lock, so two callbacks for the same switch send ipAddressChanged
        // once.
        synchronized(this) {
            if (SipEndpoint.getEndpoint() != null && network.toString() != currentNetworkID) {
                val isReconnecting = SipEndpoint.getEndpoint().isIsReconnecting
                if (!isReconnecting) {
                    SipEndpoint.getEndpoint().isIsReconnecting = true
                    SipServiceCommand.ipAddressChanged(context)
                }
            }
            currentNetworkID = network.toString()
        }
    }

    /**
     * Property initializers and init blocks run in declaration order, so online is still false
     * here and autoRegister always runs; members declared below this block, such as the runnable
     * and the latest call ids, are not yet initialised while it runs.
     */
    init {
        if (PrefManager.instance == null) {
            // Created first because autoRegister reads PrefManager.instance with !!.
            PrefManager(context)
        }
        if (!online) {
            autoRegister()
        }

        if (!isInitial) {
            isInitial = true
            instance = this
            ProcessLifecycleOwner.get().lifecycle.addObserver(this)
        }
    }

    /**
     * Fires onCallEstablished once, when the app is ready and a call is confirmed; otherwise it
     * re-posts itself every 250 ms, and onDisconnected removes any pending post.
     */
    private var waitingAppAwakeRunnable = object : Runnable {
        override fun run() {
            if (isAppReady && latestConfirmedCallId != -1) {
                val callID = latestConfirmedCallId
                val uuid = callList.firstOrNull { it.id == callID }?.uuid
                Log.d("Kds", "OmiClient -> waitingAppAwakeRunnable -> callID=$callID")
                callStateListeners.forEach {
                    // The notification service's transaction id wins over the uuid stored with the
                    // call in callList.
                    it.onCallEstablished(callID, prePhoneNumber, NotificationService.isVideo, callStartTime,  NotificationService.transactionId ?: uuid)
                }
            } else {
                waitingAppAwakeHandler.postDelayed(this, 250)
            }
        }
    }


    /**
     * Registers only when realm, user, password and host are all stored; a missing video flag
     * defaults to true.
     */
    private fun autoRegister() {
        val pref = PrefManager.instance!!.pref()
        val realm = pref.getString("omicall/realm", null)
        val isVideo = pref.getBoolean("omicall/isVideo", true)
        val user = pref.getString("omicall/user", null)
        val password = pref.getString("omicall/password", null)
        val host = pref.getString("omicall/host", null)
        if (realm != null && user != null && password != null && host != null) {
            registerWithUserNameAndPassword(user, password, realm, host, isVideo)
        }
    }

    /**
     * Builds the account, hands it to the SIP service and, when the service returns an account id,
     * stores the credentials for autoRegister; returns this so calls can chain.
     */
    private fun registerWithUserNameAndPassword(
        user: String?,
        password: String?,
        realm: String?,
        host: String?,
        isVideo: Boolean,
    ): OmiClient {
        // User agent is the agent name, device model and SDK level joined with " / ".
        SipService.sip_user_agent =
            SipServiceCommand.AGENT_NAME + " / " + Build.MODEL + " / " + Build.VERSION.SDK_INT
        account = SipAccountData()
        account!!.username = user
        account!!.password = password
        account!!.realm = realm
        account!!.host = host ?: "203.0.113.10"
        // The video flag is passed as the TCP transport flag, so video accounts and audio accounts
        // register with different transports.
        account!!.setTcpTransport(isVideo)

        if (isVideo) {
            // The camera manager is handed to the SIP service only for video accounts.
            val cm = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
            SipServiceCommand.setCameraManager(cm)
        }
        accountId = SipServiceCommand.setAccount(this.context, account)
        // Credentials are persisted only after the service accepted the account and returned an
        // id.
        if (accountId != null) {
            PrefManager.instance!!.editor().apply {
                putString("omicall/user", account?.username)
                putString("omicall/password", account?.password)
                putString("omicall/realm", account?.realm)
                putString("omicall/host", account?.host)
                putBoolean("omicall/isVideo", isVideo)
            }.apply()
        }
        // The incoming-call receiver is registered once and kept until logout unregisters it.
        if (broadcastEventReceiver == null) {
            broadcastEventReceiver = IncomingCallReceiver()
            broadcastEventReceiver!!.register(context)
        }
        SipServiceCommand.enableSipDebugLogging(true)

        return this
    }

    /**
     * Only writes notification appearance settings to preferences; putString with a null value
     * removes that key, so passing null clears an earlier setting instead of storing null.
     */
    fun configPushNotification(
        showUUID: Boolean = false,
        showMissedCall: Boolean = true,
        buttonAccept: String? = null,
        buttonDecline: String? =null,
        notificationIcon: String,
        notificationAvatar: String,
        notificationMissedCallPrefix: String? = null,
        fullScreenAvatar: String,
        fullScreenUserImageSize: Int = 120,
        fullScreenTextColor: String? = null,
        fullscreenBackgroundColor: String? = null,
        inboundChannelId: String,
        inboundChannelName: String,
        missedChannelId: String,
        missedChannelName: String,
        videoCallText: String? = null,
        internalCallText: String? = null,
        inboundCallText: String? = null,
        unknownContactText: String? = null,
        oldAvatarBaseUrl: String = "https://media-old.example/avatars/",
        newAvatarBaseUrl: String = "https://media.example/avatars/",
        ringtone: String? = null,
        displayNameType: String = "extension"
    ) {
        PrefManager.instance!!.editor().apply {
            putBoolean("omicall/show_uuid", showUUID)
            putBoolean("omicall/show_missed_call", showMissedCall)
            putString("omicall/incoming_accept_button_image", buttonAccept)
            putString("omicall/incoming_decline_button_image", buttonDecline)
            putString("omicall/notification_icon", notificationIcon)
            putString("omicall/notification_avatar", notificationAvatar)
            putString("omicall/prefix_missed_mall_message", notificationMissedCallPrefix)
            putString("omicall/fullscreen_text_color", fullScreenTextColor)
            putString("omicall/fullscreen_avatar", fullScreenAvatar)
            putString("omicall/incoming_background_color", fullscreenBackgroundColor)
            putInt("omicall/fullscreen_avatar_size", fullScreenUserImageSize)
            putString("omicall/inbound_channel_id", inboundChannelId)
            putString("omicall/inbound_channel_name", inboundChannelName)
            putString("omicall/missed_channel_id", missedChannelId)
            putString("omicall/missed_channel_name", missedChannelName)
            putString("omicall/video_call_text", videoCallText)
            putString("omicall/internal_call_text", internalCallText)
            putString("omicall/inbound_call_text", inboundCallText)
            putString("omicall/unknown_contact_text", unknownContactText)
            putString("omicall/old_avatar_base_url", oldAvatarBaseUrl)
            putString("omicall/new_avatar_base_url", newAvatarBaseUrl)
            putString("omicall/ringtone", ringtone)
            putString("omicall/user_name_key", displayNameType)
        }.apply()
    }

    /**
     * Stores the FCM token before calling the server so logout can send the same token later;
     * account fields go as empty strings when not registered.
     */
    suspend fun updatePushToken(voIpToken: String, firebaseToken: String) {
        val appId: String = context.packageName
        val uuid: String =
            Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        PrefManager.instance!!.editor().apply {
            putString("omicall/fcmToken", firebaseToken)
        }.apply()
        MainRepository(apiServices = RetrofitBuilder.apiService).updateToken(appId, voIpToken, firebaseToken, uuid, account?.username ?: "", account?.realm ?: "", account?.password ?: "")
    }

    /**
     * Tears down SIP only when online, then tells the server with the stored FCM token and an
     * empty string in the second token slot, then deletes the stored keys.
     */
    suspend fun logout() {
        if (online) {
            SipServiceCommand.removeAccount(this.context, accountId)
            SipServiceCommand.stop(this.context)
        }
        if (broadcastEventReceiver != null) {
            broadcastEventReceiver!!.unregister(this.context)
            broadcastEventReceiver = null
        }
        val appId: String = context.packageName
        val uuid: String =
            Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        val pref = PrefManager.instance!!.pref()
        // The token is read and removed under "omicall/fcmToken", the key updatePushToken writes.
        val token = pref.getString("omicall/fcmToken", "")
        // The stored keys are removed only after this suspend call returns, so an exception here
        // leaves credentials and token stored.
        MainRepository(apiServices = RetrofitBuilder.apiService).logout(appId, "", token ?: "", uuid, account?.username ?: "", account?.realm ?: "", account?.password ?: "")
        pref.edit().remove("omicall/apikey").apply()
        pref.edit().remove("omicall/user").apply()
        pref.edit().remove("omicall/password").apply()
        pref.edit().remove("omicall/realm").apply()
        pref.edit().remove("omicall/host").apply()
        pref.edit().remove("omicall/isVideo").apply()
        pref.edit().remove("omicall/fcmToken").apply()
    }

    /**
     * Returns false when the response has no payload or no PBX account; network exceptions from
     * the repository propagate to the caller.
     */
    private suspend fun initInfo(apiKey: String, userName: String, uuid: String, phone: String, isVideo: Boolean): Boolean {
        val response = MainRepository(apiServices = RetrofitBuilder.apiService).initInfo(apiKey, userName, uuid, phone)
       val pbxAccount = response.payload?.pbxAccount
        if (pbxAccount != null) {
            // The API key is stored before registration starts, so logout can remove it with the
            // other keys.
            PrefManager.instance!!.editor().putString("omicall/apikey", apiKey).apply()
            registerWithUserNameAndPassword(pbxAccount.sipUser, pbxAccount.sipPassword, pbxAccount.sipRealm, pbxAccount.host ?: "203.0.113.10", isVideo)
            return true
        }
        return false
    }

    /**
     * Returns null when no user is stored; otherwise asks the server for that extension's details.
     */
    suspend fun getCurrentUser(): Any? {
        val pref = PrefManager.instance!!.pref()
        val ext = pref.getString("omicall/user",null)
        return ext?.let { getUserInfo(it) }
    }

    /**
     * Reads the first recorded call; status is -1 when the SIP service no longer knows the call,
     * and sipNumber falls back to prePhoneNumber when no incoming SIP number was captured.
     */
    fun getCurrentCallInfo(): Map<String, Any?>? {
        if (callList.isNotEmpty()) {
            val call = SipService.getCurrentCall(accountId, callList.first().id)
            var correctSip = latestIncomingSipNumber
            if (correctSip == "") correctSip = prePhoneNumber
            return mapOf(
                "callerNumber" to prePhoneNumber,
                "status" to (call?.currentState ?: -1),
                "sipNumber" to correctSip,
                "muted" to (call?.isLocalMute ?: false),
                "isVideo" to NotificationService.isVideo,
                "startTime" to (startTime ?: 0L),
                "cameraStatus" to !videoMuted
            )
        } else {
            return null
        }
    }

    suspend fun getIncomingCallUser(): Map<String, Any>?  {
        return getUserInfo(prePhoneNumber)
    }

    /**
     * Returns null when the server response has no payload; otherwise a map of extension, full
     * name, avatar URL and uuid.
     */
    suspend fun getUserInfo(phone: String): Map<String, Any>? {
        val response = MainRepository(apiServices = RetrofitBuilder.apiService).infoFromSip(phone, account?.username ?: "", account?.realm ?: "", account?.password ?: "")
        val info = response.payload ?: return null
        return mapOf(
            "extension" to info.extension,
            "full_name" to info.fullName,
            "avatar_url" to info.avatarUrl,
            "uuid" to info.uuid,
        )
    }

    /**
     * Returns "" when nothing is stored, because the given default replaces a missing key.
     */
    fun getSipRealm(): String? {
        val pref = PrefManager.instance!!.pref()
        return pref.getString("omicall/realm","")
    }

    fun getSipUser(): String? {
        val pref = PrefManager.instance!!.pref()
        return pref.getString("omicall/user","")
    }

    /**
     * Removes the SIP account when an id exists, marks the client offline, notifies account
     * listeners and stops the notification service.
     */
    fun disconnect() {
        if (accountId != null) {
            SipServiceCommand.removeAccount(context, accountId)
        }
        online = false
        updateAccountStatus()
        NotificationService.stop(context)
    }

    /**
     * Records the confirmed id and times, then runs the awake runnable at once, which notifies
     * listeners now when the app is ready or starts polling otherwise.
     */
    fun onCallStarted(callID: Int, connectTimestamp: Long) {
        Log.d("Kds", "OmiClient -> onCallStarted -> callID=$callID, isAppReady=${isAppReady}")
        startTime = connectTimestamp
        callStartTime = System.currentTimeMillis()
        latestConfirmedCallId = callID
        waitingAppAwakeRunnable.run()
        // When this call is the transfer leg, an attended transfer is sent immediately.
        if (transferCallerId == callID) {
            val id = "sip:" + account!!.username + "@" + account!!.realm
            SipServiceCommand.attendedTransferCall(this.context, id, callID, transferCallerId)
        }
        if (NotificationService.isVideo) {
            SipServiceCommand.setVideoMute(this.context, accountId, callID, false)
            SipServiceCommand.changeVideoOrientation(this.context, accountId, callID, 0)
        }
        // setMute targets latestConfirmedCallId, which was set to callID above, so the new call
        // starts unmuted.
        setMute(false)



        // Ticks start immediately and repeat every 3000 ms; example: the first tick just after
        // connect sees duration near 0 and returns, the next tick at about 3 s requests stats for
        // roughly 3000 ms.
        if (streamStatTimer == null) {
            streamStatTimer = Timer()
            streamStatTimer!!.scheduleAtFixedRate(object : TimerTask() {
                override fun run() {
                    duration = System.currentTimeMillis() - (startTime ?: 0)
                    if (duration < 1000) return
                    val id = "sip:" + account!!.username + "@" + account!!.realm
                    // Stats are requested only while the app is in the foreground; the timer keeps
                    // ticking regardless.
                    if (AppUtils.isAppOnForeground(context)) {
                        SipServiceCommand.getCallStreamStat(
                            context,
                            id,
                            callID,
                            duration
                        )
                    }
                }
            }, 0, 3000)
        }
    }

    fun onOutgoingStarted(callId: Int, phoneNumber: String?, isVideo: Boolean) {
        callStateListeners.forEach {
            it.onOutgoingStarted(callId, phoneNumber, isVideo)
        }
    }

    /**
     * A second incoming call while one is recorded is declined at once and leaves the latest
     * incoming id and SIP number untouched; listeners hear of incoming calls through
     * correctIncomingReceived instead.
     */
    fun onIncomingReceived(callerId: Int, phoneNumber: String?, sipNumber: String?, isVideo: Boolean) {
        if (callList.size >= 1) {
            val id = "sip:" + account!!.username + "@" + account!!.realm
            SipServiceCommand.declineIncomingCall(this.context, id, callerId)
            return
        }
        latestIncomingCallId = callerId
        latestIncomingSipNumber = sipNumber ?: ""
    }

    /**
     * Listeners get a null call id here; pickUp and decline use the id that onIncomingReceived
     * stored.
     */
    fun correctIncomingReceived(phoneNumber: String?, isVideo: Boolean) {
        callStateListeners.forEach {
            it.incomingReceived(null, phoneNumber, isVideo)
        }
    }


    /**
     * Reports an end with status 500 and no call model, so the transaction id comes only from the
     * notification service.
     */
    fun timeOut() {
        callStateListeners.forEach {
            it.onCallEnd(
                getCallInfo(
                    null,
                ), 500
            )
        }
    }

    /**
     * Clears all per-call state when a call ends and notifies listeners once; ids listed in
     * skipCallList are consumed and ignored without any cleanup.
     */
    fun onDisconnected(callID: Int, statusCode: Int) {
        if (skipCallList.contains(callID)) {
            Log.d("Kds", "OmiClient -> onDisconnected -> callIDss=$callID")
            // On an ArrayList of Int, remove with an Int argument removes that element, not the
            // item at that index.
            skipCallList.remove(callID)
            return
        }
        val call = callList.firstOrNull { it.id == callID }
        if (hasRegisterAudio) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                audioManager.unregisterAudioDeviceCallback(audioCallback)
                hasRegisterAudio = false
            }
        }
        // Ending the transfer leg only resets transfer state; no onCallEnd is sent for it.
        if (callID == transferCallerId) {
            transferCallerId = -1
            transfering = false
        } else {
            if (call != null) {
                callStartTime = 0
                // getCallInfo runs before startTime is cleared below, so an answered call is
                // reported as "answered".
                callStateListeners.forEach {
                    it.onCallEnd(
                        getCallInfo(
                            call,
                        ), statusCode
                    )
                }
                startTime = null
                val audioManager =
                    context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                audioManager.mode = AudioManager.MODE_NORMAL
            }
        }
        // Covers calls that failed before canTransfer recorded them; example: status 486 for a
        // call never recorded gives onCallEnd with a null model and 486, while status 200 gives
        // nothing.
        if (statusCode != 200 && call == null && callList.isEmpty()) {
            callStateListeners.forEach {
                it.onCallEnd(
                    getCallInfo(
                        null,
                    ), statusCode
                )
            }
        }


        if (streamStatTimer != null && call != null) {
            streamStatTimer!!.cancel()
            streamStatTimer = null
        }
        // A call that was still waiting for accept or decline gets a follow-up: a background
        // worker when the app is not in the foreground, a notification otherwise.
        if (isWaitingAcceptOrDeclineCall) {
            if (!AppUtils.isAppOnForeground(context)) {
                val request: WorkRequest =
                    OneTimeWorkRequest.Builder(ServiceWorker::class.java).build()
                val workManager = WorkManager.getInstance(context)
                workManager.enqueue(request)
            } else {
                showAnotherCallTypeNotification(
                    this.context,
                    prePhoneNumber,
                    NotificationService.userName ?: "",
                    NotificationService.gender ?: "",
                    NotificationService.uuid ?: "",
                    NotificationService.isVideo
                )
            }
        }
        callList.clear()
        waitingAppAwakeHandler.removeCallbacks(waitingAppAwakeRunnable)
        callDirection = ""
        latestConfirmedCallId = -1
        NotificationService.stop(context)
        OmiClient.isWaitingAcceptOrDeclineCall = false
        latestIncomingSipNumber = ""
    }

    /**
     * Builds the call record map; times are seconds, e.g. startTime 1_000_000 ms gives
     * time_start_to_answer 1000, and a null startTime gives 0 with disposition "no_answered".
     */
    private fun getCallInfo(call: OmiCallModel?): Map<String, Any?> {
        val pref = PrefManager.instance!!.pref()
        val phone = pref.getString("omicall/user","") ?: ""
        var disposition = "answered"
        if (startTime == null) {
            disposition = "no_answered"
        }
        val transactionId = NotificationService.transactionId

        return mutableMapOf(
            "transaction_id" to (if (transactionId?.isBlank() == false) transactionId else call?.uuid),
            "direction" to callDirection,
            "source_number" to phone,
            "destination_number" to prePhoneNumber,
            "time_start_to_answer" to (startTime ?: 0L) / 1000,
            "time_end" to System.currentTimeMillis() / 1000,
            "sip_user" to phone,
            "disposition" to disposition
        )
    }


    fun addCallStateListener(listener: OmiListener) {
        callStateListeners.add(listener)
    }

    fun removeCallStateListener(listener: OmiListener) {
        callStateListeners.remove(listener)
    }

    fun addAccountListener(listener: OmiAccountListener) {
        accountListeners.add(listener)
    }

    fun removeAccountListener(listener: OmiAccountListener) {
        accountListeners.remove(listener)
    }

    /**
     * Resolves a uuid to an extension, caching it in preferences under the uuid itself so later
     * calls skip the server; returns OMIInvalidUuid when the server gives no extension.
     */
    suspend fun startCallWithUuid(uuid: String, isVideo: Boolean = false, isTransfer: Boolean = false): OmiStartCallStatus {
        val pref = PrefManager.instance!!.pref()
        val phone = pref.getString(uuid, null)
        if (phone != null) {
            return startCall(phone, isVideo, isTransfer = isTransfer)
        } else {
            val info = MainRepository(apiServices = RetrofitBuilder.apiService).infoFromUuid(account?.username?: "", account?.realm ?: "", account?.password ?: "", uuid)
           val ext = info.payload?.extension
            if (ext != null) {
                pref.edit().putString(uuid, ext).apply()
                return startCall(ext, isVideo, isTransfer = isTransfer)
            } else {
                return OmiStartCallStatus.OMIInvalidUuid
            }
        }
    }

    /**
     * Checks run in order and the first failure wins; example: an empty number while a call is
     * recorded returns OMIHaveAnotherCall. Success means the make-call command was sent, not that
     * the call connected.
     */
    fun startCall(
        phoneNumber: String,
        isVideo: Boolean = false,
        isTransfer: Boolean = false
    ): OmiStartCallStatus {
        if  (callList.isNotEmpty()) {
            return  OmiStartCallStatus.OMIHaveAnotherCall
        }

        if (phoneNumber.isEmpty()) return  OmiStartCallStatus.OMIInvalidPhoneNumber
        if (account == null) {
            return  OmiStartCallStatus.OMICouldNotFindEndpoint
        }
        if (account?.username == phoneNumber) {
            return  OmiStartCallStatus.OMISamePhoneNumber
        }
        val recordAudio = ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO)
        if (recordAudio != PackageManager.PERMISSION_GRANTED) {
            return  OmiStartCallStatus.OMIPermissionDenied
        }

        // Re-registers from stored credentials when offline; the account check above has already
        // passed by this point.
        if (!online) {
            autoRegister()
        }
        OmiClient.callDirection = "outbound"
        NotificationService.isVideo = isVideo
        OmiClient.prePhoneNumber = phoneNumber
        // The caller's own SIP URI, built from the account, names the account for
        // SipServiceCommand.
        val dest = "sip:" + account!!.username + "@" + account!!.realm

        SipServiceCommand.makeCall(
            this.context,
            dest,
            phoneNumber,
            isVideo,
            false,
            isTransfer
        )
        return OmiStartCallStatus.OMIStartCallSuccess
    }

    /**
     * The video and audio-device commands below all target latestConfirmedCallId, which is -1
     * until a call is confirmed.
     */
    fun setupIncomingVideoFeed(surface: Surface) {
        SipServiceCommand.setupIncomingVideoFeed(this.context, accountId, latestConfirmedCallId, surface)
    }

    fun setupLocalVideoFeed(surface: Surface) {
        SipServiceCommand.startVideoPreview(this.context, accountId, latestConfirmedCallId, surface)
    }

    /**
     * Flips the local flag first, then sends the new state, so the flag and the sent mute value
     * always match.
     */
    fun toggleCamera() {
        videoMuted = !videoMuted
        SipServiceCommand.setVideoMute(this.context, accountId, latestConfirmedCallId, videoMuted)
    }

    fun switchCamera() {
        SipServiceCommand.switchVideoCaptureDevice(this.context, accountId, latestConfirmedCallId)
    }

    fun stopVideoPreview() {
        SipServiceCommand.stopVideoPreview(this.context, accountId, latestConfirmedCallId)
    }

    fun audioDevices() {
        SipServiceCommand.getAudioDevices(this.context, accountId, latestConfirmedCallId)
    }

    /**
     * -1 means no confirmed call; set by onCallStarted or onOutGoing and reset by onDisconnected.
     */
    private var latestConfirmedCallId = -1
    /**
     * Null means no incoming call awaits an answer; pickUp and decline clear it after acting.
     */
    private var latestIncomingCallId: Int? = null
    private var latestIncomingSipNumber = ""


    /**
     * Hangs up the transfer leg when one exists, otherwise the confirmed call; returns the call
     * record only when that confirmed id is in callList, else null.
     */
    fun hangUp(): Map<String, Any?>? {
        isWaitingAcceptOrDeclineCall = false
        val id = "sip:" + account!!.username + "@" + account!!.realm
        val call = callList.firstOrNull { it.id == latestConfirmedCallId}
        if (transferCallerId > 0) {
            SipServiceCommand.hangUpCall(this.context, id, transferCallerId)
            NotificationService.stop(context)
        } else {
            SipServiceCommand.hangUpCall(this.context, id, latestConfirmedCallId)
            NotificationService.stop(context)
        }
        if (call == null) return null
        return getCallInfo(call)
    }

    /**
     * Does nothing when no incoming call is pending.
     */
    fun decline() {
        if (latestIncomingCallId == null) {
            return
        }
        val id = "sip:" + account!!.username + "@" + account!!.realm
        SipServiceCommand.declineIncomingCall(this.context, id, latestIncomingCallId!!)
        isWaitingAcceptOrDeclineCall = false
        latestIncomingCallId = null
    }

    /**
     * With no pending incoming call, listeners receive onCallEnd with status 200 and no call model
     * instead of an answer.
     */
    fun pickUp() {
        Log.d("kds", "OmiClient -> pickUp -> latestIncomingCallId=$latestIncomingCallId")
        if (latestIncomingCallId == null) {
            callStateListeners.forEach {
                it.onCallEnd(
                    getCallInfo(
                        null,
                    ), 200
                )
            }
            return
        }
        val id = "sip:" + account!!.username + "@" + account!!.realm
        SipServiceCommand.acceptIncomingCall(this.context, id, latestIncomingCallId!!, NotificationService.isVideo)
        isWaitingAcceptOrDeclineCall = false
        latestIncomingCallId = null
        NotificationService.stop(context)
    }

    /**
     * Waits 200 ms after the toggle command before reading the call's mute state; returns false
     * when the SIP service no longer has the call.
     */
    suspend fun toggleMute(): Boolean {
        val id = "sip:" + account!!.username + "@" + account!!.realm
        SipServiceCommand.toggleCallMute(this.context, id, latestConfirmedCallId)
        delay(200)
        val call = SipService.getCurrentCall(accountId, latestConfirmedCallId)
        return call?.isLocalMute ?: false
    }

    fun toggleHold() {
        val id = "sip:" + account!!.username + "@" + account!!.realm
        SipServiceCommand.toggleCallHold(this.context, id, latestConfirmedCallId)
    }

    private fun setHold(callId: Int, isHold: Boolean) {
        val id = "sip:" + account!!.username + "@" + account!!.realm
        SipServiceCommand.setCallHold(this.context, id, callId, isHold)
    }

    /**
     * Always acts on latestConfirmedCallId.
     */
    private fun setMute(isMute: Boolean) {
        val id = "sip:" + account!!.username + "@" + account!!.realm
        SipServiceCommand.setCallMute(this.context, id, latestConfirmedCallId, isMute)
    }

    private fun setSpeaker(isSpeaker: Boolean) {
        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        audioManager.isSpeakerphoneOn = isSpeaker
    }

    /**
     * Flips the speakerphone and returns the new state, e.g. off before the call returns true.
     */
    fun toggleSpeaker(): Boolean {
        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val currentSpeaker = audioManager.isSpeakerphoneOn
        audioManager.isSpeakerphoneOn = !currentSpeaker
        return !currentSpeaker
    }

    fun getSpeakerStatus(): Boolean {
        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        return audioManager.isSpeakerphoneOn
    }

    /**
     * Transfers the confirmed call to target through the SIP service's transfer command.
     */
    fun forwardCallTo(target: String) {
        val id = "sip:" + account!!.username + "@" + account!!.realm
        SipServiceCommand.transferCall(this.context, id, latestConfirmedCallId, target)
    }

    /**
     * Reports the active output in this priority: speakerphone, Bluetooth when SCO is on and a
     * Bluetooth output exists, wired headset, wired headphones, then the earpiece as "Receiver".
     */
    @RequiresApi(Build.VERSION_CODES.M)
    fun getCurrentAudio():  Map<String, Any> {
        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        if (audioManager.isSpeakerphoneOn ) {
            return mapOf(
                "type" to AudioDeviceInfo.TYPE_BUILTIN_SPEAKER,
                "name" to "Speaker"
            )
        }

        if (audioManager.isBluetoothScoOn) {
           val audioList = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
            val item = audioList.filter { it.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO  || it.type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP }
            if (item.isNotEmpty()) {
               return mapOf(
                   "type" to item.first().type,
                   "name" to item.first().productName.toString()
               )
            }
        }

        val devices = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
        if (devices.any {
                it.type == AudioDeviceInfo.TYPE_WIRED_HEADSET
        }) {
            return mapOf(
                "type" to AudioDeviceInfo.TYPE_WIRED_HEADSET,
                "name" to "Wired Headset"
            )
        }

        if (devices.any {
                it.type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES
            }) {
            // Headphones are reported under the "Wired Headset" name, the same name
            // getAudioOutputs uses.
            return mapOf(
                "type" to AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
                "name" to "Wired Headset"
            )
        }
        return mapOf(
            "type" to AudioDeviceInfo.TYPE_BUILTIN_EARPIECE,
            "name" to "Receiver"
        )
    }

    /**
     * Below API 23 the list stays empty; device types other than earpiece, speaker, wired and
     * Bluetooth get the name "", and distinctBy keeps only the first entry for each name.
     */
    fun getAudioOutputs(): List<Map<String, Any>> {
        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        var list = mutableListOf<Map<String, Any>>()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val devices = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
            list = devices.map {
                var name = ""
                if (it.type == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE) {
                    name = "Receiver"
                }
                if (it.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) {
                    name = "Speaker"
                }
                if (it.type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES || it.type == AudioDeviceInfo.TYPE_WIRED_HEADSET) {
                    name = "Wired Headset"
                }
                if (it.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO || it.type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP) {
                    name = it.productName.toString()
                }

                mapOf(
                    "type" to it.type,
                    "name" to name
                )
            }.toMutableList()
        }
        // Example: earpiece, speaker, wired headset and wired headphones yield one earpiece entry
        // named "Wired Headset" at index 0 and speaker; the leftover headphones entry shares that
        // name and distinctBy drops it.
        val headPhone = list.firstOrNull { it["type"] == AudioDeviceInfo.TYPE_WIRED_HEADPHONES || it["type"] == AudioDeviceInfo.TYPE_WIRED_HEADSET}
        val bluetoothA2DP = list.firstOrNull { it["type"] == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP}
        val bluetoothSCO = list.firstOrNull { it["type"] == AudioDeviceInfo.TYPE_BLUETOOTH_SCO}
        // A wired headset takes the place of the earpiece entry, reported as the earpiece route
        if (headPhone != null) {
            list.remove(headPhone)
            // getDevices is not sorted, so the earpiece entry is found by its type.
            list.removeAll { it["type"] == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE }
            list.add(0,  mapOf(
                "type" to AudioDeviceInfo.TYPE_BUILTIN_EARPIECE,
                "name" to "Wired Headset"
            ))
        }
        // When both Bluetooth profiles are listed, only the A2DP entry is kept.
        if (bluetoothA2DP != null && bluetoothSCO != null) {
            list.remove(bluetoothSCO)
        }
        return list.distinctBy {  it["name"]}
    }

    /**
     * Routes audio by toggling speakerphone, Bluetooth SCO and wired-headset flags; the earpiece
     * branch leaves the audio mode as it was, while the others switch to communication mode.
     */
    @RequiresApi(Build.VERSION_CODES.M)
    fun setAudio(audioType: Int) {
        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        when (audioType) {
            AudioDeviceInfo.TYPE_BUILTIN_EARPIECE  -> {
                audioManager.stopBluetoothSco()
                audioManager.isSpeakerphoneOn = false
                audioManager.isBluetoothScoOn = false
            }
            AudioDeviceInfo.TYPE_BLUETOOTH_A2DP, AudioDeviceInfo.TYPE_BLUETOOTH_SCO -> {
                audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
                audioManager.startBluetoothSco()
                audioManager.isSpeakerphoneOn = false
                audioManager.isBluetoothScoOn = true
            }
            AudioDeviceInfo.TYPE_BUILTIN_SPEAKER -> {
                audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
                audioManager.stopBluetoothSco()
                audioManager.isBluetoothScoOn = false
                audioManager.isSpeakerphoneOn = true
            }
            AudioDeviceInfo.TYPE_WIRED_HEADPHONES, AudioDeviceInfo.TYPE_WIRED_HEADSET -> {
                audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
                audioManager.stopBluetoothSco()
                audioManager.isSpeakerphoneOn = false
                audioManager.isBluetoothScoOn = false
                audioManager.isWiredHeadsetOn = true
            }
        }

        // Listeners hear the result only for the six handled types; any other type changes nothing
        // and notifies no one.
        when (audioType) {
            AudioDeviceInfo.TYPE_BLUETOOTH_A2DP, AudioDeviceInfo.TYPE_BLUETOOTH_SCO, AudioDeviceInfo.TYPE_BUILTIN_EARPIECE, AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, AudioDeviceInfo.TYPE_WIRED_HEADPHONES, AudioDeviceInfo.TYPE_WIRED_HEADSET -> {
                val current = getCurrentAudio()
                callStateListeners.forEach { it.onAudioChanged(current) }
            }
        }
    }

    /**
     * The code is sent as its decimal string, e.g. 5 becomes "5".
     */
    fun sendDtmf(code: Int) {
        val id = "sip:" + account!!.username + "@" + account!!.realm
        SipServiceCommand.sendDTMF(this.context, id, latestConfirmedCallId, code.toString())
    }

    // <----- Sip Event ------>
    fun onHold(isHold: Boolean) {
        callStateListeners.forEach {
            it.onHold(isHold)
        }
    }

    fun onMuted(isMuted: Boolean) {
        callStateListeners.forEach {
            it.onMuted(isMuted)
        }
    }

    /**
     * Overwrites prePhoneNumber, so later call records and getCurrentCallInfo show the switchboard
     * SIP number as the other party.
     */
    fun onSwitchboardAnswer(sip: String) {
        prePhoneNumber = sip
        callStateListeners.forEach {
            it.onSwitchBoardAnswer(sip)
        }
    }


    /**
     * Examples: mos 4.2 floors to 4 and gives 0, 3.7 gives 1, 2.9 gives 2; raw values go to
     * listeners unchanged next to the status.
     */
    fun onReceiveStat(reqAt: Long, mos: Float, jitter: Float, latency: Float, ppl: Float) {
        // Quality level from the MOS score: 0 for 4-5, 1 for 3, otherwise 2
        var status = 2
        val mosFloor = floor(mos.toDouble()).toFloat()
        if (mosFloor == 5f || mosFloor == 4f) {
            status = 0
        } else if (mosFloor == 3f) {
            status = 1
        } else {
            status = 2
        }
        callStateListeners.forEach {
            it.networkHealth(
                mapOf(
                    "req" to reqAt,
                    "mos" to mos,
                    "jitter" to jitter,
                    "latency" to latency,
                    "ppl" to ppl
                ), status
            )
        }
    }

    /**
     * While a transfer is under way the new outgoing id is kept as the transfer leg, so
     * latestConfirmedCallId keeps pointing at the original call.
     */
    fun onOutGoing(callID: Int) {
        if (transfering) {
            transferCallerId = callID
        } else {
            latestConfirmedCallId = callID
        }
    }

    fun onConnecting(callID: Int) {
        callStateListeners.forEach {
            it.onConnecting()
        }
    }

    fun onVideoSize(width: Int, height: Int) {
        callStateListeners.forEach {
            it.onVideoSize(width, height)
        }
    }

    /**
     * Records the call and notifies onRinging; when a call is already recorded it returns at once,
     * so listeners hear nothing for the second call.
     */
    fun canTransfer(uuid: String, callID: Int) {
        if (callList.isNotEmpty()) return
        val transactionId = NotificationService.transactionId ?: uuid
        callList.add(OmiCallModel(transactionId, callID))
        // When the recorded call is the transfer leg, the attended transfer is sent and transfer
        // state is cleared.
        if (transfering && transferCallerId == callID) {
            val id = "sip:" + account!!.username + "@" + account!!.realm
            SipServiceCommand.attendedTransferCall(this.context, id, callID, transferCallerId)
            transferCallerId = -1
            transfering = false
        }

        callStateListeners.forEach {
            it.onRinging(callID, NotificationService.transactionId ?: uuid)
        }

        // Starts device tracking once per call and picks the first attached headset or Bluetooth
        // output; without one, video calls go to the speaker and audio calls to the earpiece.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!hasRegisterAudio) {
                val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                audioManager.registerAudioDeviceCallback(audioCallback, Handler(Looper.getMainLooper()))
                hasRegisterAudio = true
                val devicesList = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
                val items =  devicesList.filter { it.type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES || it.type == AudioDeviceInfo.TYPE_WIRED_HEADSET || it.type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP || it.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO }
                if (items.isNotEmpty()) {
                    setAudio(items.first().type)
                } else {
                    if (NotificationService.isVideo) {
                        setAudio(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER)
                    }else  {
                        setAudio(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE)
                    }
                }
            }
        }
    }

    /**
     * True once an account object has been built, whether or not the SIP service accepted it.
     */
    fun getIsRegister(): Boolean {
        return account != null
    }

    /**
     * Sends the current online flag to every account listener in the order they were added.
     */
    fun updateAccountStatus() {
        accountListeners.forEach {
            it.onAccountStatus(online)
        }
    }

}
