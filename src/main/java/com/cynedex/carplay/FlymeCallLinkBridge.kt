/*
 * Keeps the head unit's global link_incall_state setting in step with the CarPlay call and turns
 * steering-wheel and media call keys into answer or hang-up requests. start registers a broadcast
 * receiver for wheel events and begins a 400 ms sync loop on the main looper. Each pass either
 * claims the setting (1 with no connected call, 2 once connected) or calls stop when the session
 * or the wheel-control preference lapses. The value written is also saved to private preferences,
 * so a later start or restoreAfterProcessDeath can reset it to idle even after the process died.
 * Key handlers recheck all of this on the main thread before invoking the stored callback.
 */
package com.cynedex.carplay

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import com.cynedex.carplay.media.CallAudioController
import com.cynedex.carplay.media.CarPlayCallState

/**
 * Mirrors the CarPlay call state into Flyme's `link_incall_state` setting so the
 * head unit hands its steering-wheel call keys to this app, and routes those keys
 * (and learned or directional call keys) to the CarPlay call handler.
 */
object FlymeCallLinkBridge {

    private const val PREFS = "flyme_call_link"
    private const val OWNED_LINK = "owned_link"
    private const val SETTING_LINK_INCALL_STATE = "link_incall_state"
    private const val LINK_IDLE = 0
    private const val LINK_INTERCEPT = 1
    private const val LINK_IN_CALL = 2
    private const val CALL_STATUS_RINGING = 2
    private const val SYNC_INTERVAL_MILLIS = 400L

    private const val ACTION_WHEEL_EVENT = "action_steering_wheel_controller_event"
    private const val EXTRA_TYPE = "type"

    private val mainHandler = Handler(Looper.getMainLooper())
    private var logger: (String) -> Unit = {}
    private var onCallKey: ((Boolean, String) -> Boolean)? = null
    private var isSessionActive: () -> Boolean = { false }

    private var appContext: Context? = null
    private var owner: Context? = null
    private var receiver: BroadcastReceiver? = null
    private var syncTask: Runnable? = null
    /**
     * Last value this object wrote to the setting since start; null means nothing has been written
     * yet, so a non-idle value found in the setting belongs to someone else.
     */
    private var lastWritten: Int? = null
    /**
     * Limits the write-failure log to one message per start.
     */
    private var writeFailedLogged = false
    private var running = false
    /**
     * Identity token for the current call. It is replaced on every CarPlayCallState callback and
     * on stop, so a posted key action whose captured token no longer matches is dropped.
     */
    @Volatile private var directionalCall = Any()
    /**
     * Token for which an answer has already succeeded, so a second answer press during the same
     * call state is ignored.
     */
    private var answeredDirectionalCall: Any? = null
    private var callWithoutAudioSince = 0L
    private var missingDownlinkReported = false
    /**
     * The Boolean argument is ignored; any call-state change is enough to invalidate pending
     * directional actions.
     */
    private val directionalCallListener: (Boolean) -> Unit = {
        directionalCall = Any()
    }

    fun isRunning(): Boolean = running

    fun start(
        context: Context,
        sessionActive: () -> Boolean,
        log: (String) -> Unit,
        handler: (Boolean, String) -> Boolean
    ) {
        // Without an active session nothing is touched, not even the stored callbacks.
        if (!sessionActive()) return
        val app = context.applicationContext
        logger = log
        onCallKey = handler
        isSessionActive = sessionActive
        owner = context
        // A repeat start while running only swaps in the new callbacks and owner, then syncs at
        // once; no second receiver is registered.
        if (running) {
            syncLinkState()
            return
        }

        lastWritten = null
        writeFailedLogged = false
        // Clears a link value left over from an earlier run before this run claims the setting
        // again.
        restoreAfterProcessDeath(app)
        val registered = object : BroadcastReceiver() {
            override fun onReceive(receiverContext: Context, intent: Intent) {
                onWheelEvent(intent)
            }
        }
        val registerResult = runCatching {
            val filter = IntentFilter(ACTION_WHEEL_EVENT)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                app.registerReceiver(registered, filter, Context.RECEIVER_EXPORTED)
            } else {
                @Suppress("UnspecifiedRegisterReceiverFlag", "DEPRECATION")
                app.registerReceiver(registered, filter)
            }
        }
        if (registerResult.isFailure) {
            logger(
                "Flyme 电话拦截：广播注册失败（${registerResult.exceptionOrNull()?.message
                    ?: registerResult.exceptionOrNull()?.javaClass?.simpleName}）"
            )
            // stop works here because owner was already set to this context above.
            stop(context)
            return
        }
        receiver = registered
        appContext = app
        running = true
        CarPlayCallState.addListener(directionalCallListener)

        logger("Flyme 电话拦截：已启用，监听 $ACTION_WHEEL_EVENT")
        scheduleSync()
    }

    fun stop(context: Context) {
        // Identity check: only the context that last called start can stop the bridge, so a stale
        // owner's stop is ignored.
        if (owner !== context) return
        val app = context.applicationContext
        owner = null
        isSessionActive = { false }
        stopQuietly(app)
        onCallKey = null
    }

    fun restoreAfterProcessDeath(context: Context) {
        if (running) return
        restoreOwnedLink(context.applicationContext)
    }

    private fun restoreOwnedLink(app: Context) {
        val prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val owned = prefs.getInt(OWNED_LINK, LINK_IDLE)
        // Nothing is recorded as ours, so the setting is left alone.
        if (owned == LINK_IDLE) return
        // If the setting cannot be read, the record is kept for a later attempt.
        val current = readLink(app) ?: return
        // If another writer has changed the value since, the record is simply dropped. If it still
        // holds our value, it is reset to idle, and the record is dropped only when that write
        // succeeds.
        if (current != owned || writeLink(app, LINK_IDLE)) {
            prefs.edit().remove(OWNED_LINK).apply()
            if (current == owned) logger("Flyme 电话拦截：已归还车机电话键")
        }
    }

    private fun stopQuietly(app: Context) {
        CarPlayCallState.removeListener(directionalCallListener)
        directionalCall = Any()
        answeredDirectionalCall = null
        // Removes the pending sync pass; clearing syncTask also stops an already running pass from
        // posting itself again.
        syncTask?.let(mainHandler::removeCallbacks)
        syncTask = null

        receiver?.let { registered ->
            runCatching { app.unregisterReceiver(registered) }
        }
        receiver = null
        running = false
        // restoreOwnedLink runs after running is cleared and before lastWritten is reset.
        restoreOwnedLink(app)
        lastWritten = null
        callWithoutAudioSince = 0L
        missingDownlinkReported = false
        appContext = null
    }

    private fun scheduleSync() {
        val task = object : Runnable {
            override fun run() {
                syncLinkState()
                syncTask?.let { mainHandler.postDelayed(it, SYNC_INTERVAL_MILLIS) }
            }
        }.also { syncTask = it }
        syncLinkState()
        // Posts the loop only if that first sync did not stop the bridge.
        if (syncTask === task) mainHandler.postDelayed(task, SYNC_INTERVAL_MILLIS)
    }

    private fun syncLinkState() {
        val app = appContext ?: return
        if (!isSessionActive() || !AirPlayPersistence.loadFlymeAutoWheelControl(app)) {
            // Hands control to stop through the current owner, which unregisters the receiver and
            // returns the setting.
            owner?.let(::stop)
            return
        }
        val status = CarPlayCallState.callStatus
        // Status 0 and ringing both count as not connected. For example, callPresent with status 3
        // gives desired 2; ringing or no call gives 1.
        val incall = CarPlayCallState.callPresent && status != null &&
            status != 0 && status != CALL_STATUS_RINGING
        val desired = if (incall) LINK_IN_CALL else LINK_INTERCEPT
        reportMissingCallAudio(app, desired)
        // A failed read skips this pass; the next pass retries in 400 ms.
        val current = readLink(app) ?: return
        // Avoids a write when both our record and the live setting already match.
        val alreadyDesired = lastWritten != null && desired == lastWritten && current == desired
        if (alreadyDesired) return

        // Only take over the setting while it is idle or still holds our own last value.
        if (current != LINK_IDLE && (lastWritten == null || current != lastWritten)) return

        val prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // The ownership record is committed synchronously before the setting is written, so a
        // crash right after the write still leaves a record to restore.
        if (!prefs.edit().putInt(OWNED_LINK, desired).commit()) return
        if (!writeLink(app, desired)) {
            // The rollback keeps the record consistent with the setting, which still holds the
            // previous value.
            if (lastWritten == null) prefs.edit().remove(OWNED_LINK).apply()
            else prefs.edit().putInt(OWNED_LINK, lastWritten ?: LINK_IDLE).apply()
            return
        }
        val previous = lastWritten
        lastWritten = desired
        logger(
            "Flyme 电话拦截：link_incall_state ${previous ?: LINK_IDLE} -> $desired" +
                "（iPhone status=$status）"
        )
    }

    /**
     * The timer starts the first pass the condition holds and resets as soon as it fails. For
     * example, first seen at 10000 ms, the passes every 400 ms log once at 12000 ms or later.
     */
    private fun reportMissingCallAudio(app: Context, desired: Int) {
        // Logs once when the call is connected but no CarPlay call audio has
        // started within 2 seconds while Bluetooth is released for CarPlay audio.
        val releaseAllBluetooth = AirPlayPersistence.loadReleaseBluetoothAfterConnect(app) &&
            AirPlayPersistence.loadCarPlayAudioChannel(app) == CarPlayAudioChannel.CARPLAY
        if (desired != LINK_IN_CALL || !releaseAllBluetooth || CallAudioController.callActive) {
            callWithoutAudioSince = 0L
            missingDownlinkReported = false
            return
        }
        val now = SystemClock.elapsedRealtime()
        if (callWithoutAudioSince == 0L) callWithoutAudioSince = now
        if (!missingDownlinkReported && now - callWithoutAudioSince >= 2_000L) {
            missingDownlinkReported = true
            logger(
                "Flyme 电话拦截：iPhone 已接通，但 CarPlay 未收到 telephony 下行；" +
                    "检查手机通话输出是否仍在蓝牙"
            )
        }
    }

    /**
     * Any exception becomes null, which callers treat as unknown and skip.
     */
    private fun readLink(app: Context): Int? =
        runCatching {
            Settings.Global.getInt(
                app.contentResolver,
                SETTING_LINK_INCALL_STATE,
                LINK_IDLE,
            )
        }.getOrNull()

    /**
     * Returns false on an exception, otherwise the result of putInt.
     */
    private fun writeLink(app: Context, value: Int): Boolean {
        val result = runCatching {
            Settings.Global.putInt(
                app.contentResolver,
                SETTING_LINK_INCALL_STATE,
                value,
            )
        }
        result.exceptionOrNull()?.let { e ->
            if (!writeFailedLogged) {
                writeFailedLogged = true
                logger(
                    "Flyme 电话拦截：写 link_incall_state 失败（${e.message ?: e.javaClass.simpleName}）；" +
                        "请确认 APK 是 platform 签名且已授予 WRITE_SECURE_SETTINGS"
                )
            }
            return false
        }
        return result.getOrDefault(false)
    }

    private fun onWheelEvent(intent: Intent) {
        val type = intent.getIntExtra(EXTRA_TYPE, -1)
        val observed = IndependentCallKey.flyme(type)
        // While learning is capturing a key, the event is taken for learning and not acted on.
        if (IndependentCallKeyLearning.capture(observed)) return
        // The link state is taken from our own last write, then checked against the live setting
        // below, so events are handled only while our value is in place.
        val state = lastWritten ?: LINK_IDLE
        val app = appContext ?: return
        if (!isSessionActive() ||
            !AirPlayPersistence.loadFlymeAutoWheelControl(app) ||
            state == LINK_IDLE ||
            readLink(app) != state ||
            !CarPlayCallState.callPresent
        ) {
            // Events arriving without a usable link or call are swallowed with a log, never passed
            // on.
            logger("Flyme 电话拦截：无 CarPlay 来电，已拦下车机电话键 type=$type")
            return
        }

        // A learned binding overrides the default type mapping. Its guard rechecks, when the
        // action runs, that the binding still has the same role and the setting still holds the
        // same link value.
        learnedAction(app, observed)?.let { hangUp ->
            dispatchIndependentCall(
                hangUp,
                "已学习的 Flyme 电话键 type=$type",
                trigger = true,
            ) { learnedAction(app, observed) == hangUp && readLink(app) == state }
            return
        }
        // Default mapping of the head unit's call-key types for the current link state.
        val hangUp = when {
            // With link 1, type 2 answers and type 1 hangs up; with link 2, only type 1 is used,
            // to hang up.
            state == LINK_INTERCEPT && type == 2 -> false
            state == LINK_INTERCEPT && type == 1 -> true
            state == LINK_IN_CALL && type == 1 -> true
            else -> null
        } ?: run {
            logger("Flyme 电话拦截：忽略车机电话键事件 type=$type（当前 link=$state）")
            return
        }

        val source = "Flyme 电话拦截（车机广播 type=$type，link=$state）"
        val handler = onCallKey ?: return
        mainHandler.post {
            // The post re-reads the handler identity, session and preference, so a stop or restart
            // before it runs drops the action.
            if (onCallKey !== handler || !isSessionActive() ||
                !AirPlayPersistence.loadFlymeAutoWheelControl(app)
            ) return@post
            handler(hangUp, source)
        }
    }

    /**
     * Only these board and model combinations enable the default directional mapping in
     * mediaAction.
     */
    private fun hasDirectionalCallKeys(): Boolean =
        Build.BOARD.equals("IHU039G", ignoreCase = true) &&
            (
                Build.MODEL.equals("FS11-A5", ignoreCase = true) ||
                    Build.MODEL.equals("SX21_A2", ignoreCase = true)
                )

    /** Returns whether the key was consumed as a call key. */
    fun onDirectionalMediaKey(
        index: Int,
        source: String,
        trigger: Boolean = true,
    ): Boolean {
        val binding = IndependentCallKey.media(index) ?: return false
        // When trigger is false, a binding that learning just captured is reported as consumed and
        // nothing is dispatched.
        if (!trigger && IndependentCallKeyLearning.recentlyCaptured(binding)) return true
        if (trigger && IndependentCallKeyLearning.capture(binding)) return true
        val app = appContext ?: return false
        val hangUp = mediaAction(app, binding) ?: return false
        return dispatchIndependentCall(
            hangUp,
            "媒体电话键 $index（$source）",
            trigger,
        ) { mediaAction(app, binding) == hangUp }
    }

    /** Returns whether the key was consumed as a call key. */
    fun onAndroidCallKey(
        keyCode: Int,
        mapping: MediaKeyMapping,
        source: String,
        trigger: Boolean = true,
    ): Boolean {
        val binding = IndependentCallKey.fromKey(keyCode, mapping) ?: return false
        if (!trigger && IndependentCallKeyLearning.recentlyCaptured(binding)) return true
        // Media-kind bindings go through the directional path, so they also get the default
        // previous and next mapping.
        if (binding.kind == "media") {
            return onDirectionalMediaKey(binding.code, source, trigger)
        }
        if (trigger && IndependentCallKeyLearning.capture(binding)) return true
        val app = appContext ?: return false
        // Non-media keys act only through a learned binding; an unlearned key returns false and is
        // not consumed.
        val hangUp = learnedAction(app, binding) ?: return false
        return dispatchIndependentCall(
            hangUp,
            "已学习的电话键 keyCode=$keyCode（$source）",
            trigger,
        ) { learnedAction(app, binding) == hangUp }
    }

    /**
     * Returns true for hang up, false for answer and null for no role. Comparison is by
     * binding.token against the stored bindings.
     */
    private fun learnedAction(app: Context, binding: IndependentCallKey?): Boolean? {
        if (binding == null) return null
        val answerBinding = AirPlayPersistence.loadCallAnswerBinding(app)
        val hangupBinding = AirPlayPersistence.loadCallHangupBinding(app)
        // Identical bindings are ambiguous, so neither role applies.
        if (answerBinding == hangupBinding) return null
        return when (binding.token) {
            hangupBinding -> true
            answerBinding -> false
            else -> null
        }
    }

    private fun mediaAction(app: Context, binding: IndependentCallKey): Boolean? {
        // A learned role wins over the defaults below.
        learnedAction(app, binding)?.let { return it }
        if (!hasDirectionalCallKeys()) return null
        return when {
            // On head units with directional call keys, media keys 5 and 4 hang up
            // and answer while the respective role has no learned binding.
            binding.code == MediaKeys.INDEX_PREVIOUS &&
                AirPlayPersistence.loadCallHangupBinding(app) == null -> true
            binding.code == MediaKeys.INDEX_NEXT &&
                AirPlayPersistence.loadCallAnswerBinding(app) == null -> false
            else -> null
        }
    }

    private fun dispatchIndependentCall(
        hangUp: Boolean,
        source: String,
        trigger: Boolean,
        stillOwned: () -> Boolean,
    ): Boolean {
        // The synchronous checks decide whether the key is consumed: false lets the caller treat
        // it as an ordinary key.
        val app = appContext ?: return false
        val handler = onCallKey ?: return false
        if (!running || !isSessionActive() ||
            !AirPlayPersistence.loadFlymeAutoWheelControl(app) ||
            !CarPlayCallState.callPresent
        ) return false
        // Non-trigger events are consumed while a call is present but never act.
        if (!trigger) return true
        // Captures the call token now, so the posted action applies only if no call-state change
        // happened in between.
        val call = directionalCall
        mainHandler.post {
            if (directionalCall === call && onCallKey === handler && running &&
                isSessionActive() && AirPlayPersistence.loadFlymeAutoWheelControl(app) &&
                CarPlayCallState.callPresent && stillOwned()
            ) {
                if (!hangUp) {
                    val status = CarPlayCallState.callStatus
                    // Answer is allowed only while ringing and only once per token. For example, a
                    // second answer press before the state listener fires finds
                    // answeredDirectionalCall equal to call and is logged and ignored.
                    if (status != CALL_STATUS_RINGING ||
                        answeredDirectionalCall === call
                    ) {
                        logger("方向盘独立电话键：忽略接听（status=${CarPlayCallState.callStatus}，$source）")
                        return@post
                    }
                }
                // Only a successful answer marks the token; hang-ups and failed answers leave it
                // unchanged.
                if (handler(hangUp, source) && !hangUp) answeredDirectionalCall = call
            }
        }
        return true
    }
}
