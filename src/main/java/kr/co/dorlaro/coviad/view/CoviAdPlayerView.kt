/*
 * Plays a VAST video ad with ExoPlayer inside a custom RelativeLayout, draws its own controls, end
 * screen and call-to-action button, and reports progress through HTTP tracking calls, an
 * AdListener and, when the ad names a verification vendor, OM SDK events. setVastAd must be called
 * before the view is attached, since onAttachedToWindow and onMeasure read vastAd straight away.
 * Attaching builds the player, the view tree and the listeners. It then starts a 200 ms timer that
 * checks on-screen visibility and buffering, and queues one player message per tracking event at
 * that event's playback offset. Player callbacks drive a small state machine (bufferingStep,
 * prevVideoPlayState, isVideoEnded) that decides when to play, pause, show buttons or show the end
 * screen. Detaching stops the timer, cancels pending messages, releases the player and finishes
 * any OM SDK session, so a later attach starts again with a new player.
 */
package kr.co.dorlaro.coviad.view

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Point
import android.graphics.Rect
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.bumptech.glide.Glide
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.PlayerMessage
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory
import com.google.android.exoplayer2.video.VideoListener
import com.iab.omid.library.covi.adsession.AdEvents
import com.iab.omid.library.covi.adsession.AdSession
import com.iab.omid.library.covi.adsession.CreativeType
import com.iab.omid.library.covi.adsession.media.InteractionType
import com.iab.omid.library.covi.adsession.media.MediaEvents
import com.iab.omid.library.covi.adsession.media.Position
import com.iab.omid.library.covi.adsession.media.VastProperties
import java.io.IOException
import java.net.MalformedURLException
import java.util.Timer
import kotlin.concurrent.timerTask
import kr.co.dorlaro.coviad.R
import kr.co.dorlaro.coviad.iab.AdSessionUtil
import kr.co.dorlaro.coviad.vast.model.VastAd
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * As a DefaultLifecycleObserver it gets onPause and onResume only once it has been added to a
 * lifecycle, and those callbacks take the same path as the public onPause and onResume methods.
 */
@Suppress("unused")
class CoviAdPlayerView : RelativeLayout, DefaultLifecycleObserver {

    companion object {
        private const val TAG = "CoviAdPlayerView"
    }

    // 화면 크기
    private val screenSize = Point()

    /**
     * Built by initVideoPlayer on each attach and released on detach; as a lateinit, any use
     * before the first attach throws UninitializedPropertyAccessException.
     */
    internal lateinit var exoPlayer: SimpleExoPlayer
    internal lateinit var playerView: PlayerView
    private var isMute = true // 음소거 상태
    private var playerVolume = 0f // 플레이어 초기 볼륨 크기를 저장함
    private lateinit var playButton: ViewGroup
    private lateinit var pauseButton: ViewGroup
    private lateinit var volumeOnOffButton: ImageButton
    private lateinit var videoDurationView: ViewGroup
    private lateinit var endScreenView: View
    private lateinit var coviButton: ImageButton

    /**
     * Set through setVastAd and read in onAttachedToWindow, onMeasure, the tracking code and the
     * view builders, so it must be assigned before the view is attached or measured.
     */
    internal lateinit var vastAd: VastAd
    /**
     * Ad length in seconds, copied from the creative in initVideoPlayer; updateVideoTime counts
     * down from it.
     */
    private var videoDuration = 0
    /**
     * One OkHttp client serves every tracking and click request. enqueue runs each call off the
     * main thread, and the callbacks run on OkHttp's threads.
     */
    private val httpClient = OkHttpClient()
    private lateinit var ctaButton: View
    /**
     * Recomputed on each attach from a non-blank clickThrough, before the views are built.
     * ctaButton is created only when this is true, so every read of ctaButton is guarded by it.
     */
    private var enableCtaButton = false
    /**
     * With "atp" the view starts playback by itself once the ad is visible and ready. With any
     * other value, such as the "ctp" checked in onConfigurationChanged, it only shows the play
     * button and waits for a tap.
     */
    private var playtype = "atp"

    // 비디오 플레이 시간을 보여주는 부분
    private lateinit var videoTimeTextView: TextView
    /**
     * Ticks every 200 ms on its own thread, and runs checkViewability and checkBufferingStep on the
     * main looper, since they read and change the views.
     */
    private var timer: Timer? = null // 데이터 정기적으로 체크하는 타이머

    // 플레이 가능 상태일때 true
    private var enablePlay = false

    /**
     * Both listeners are built once in init, so the same instances are added on every attach and
     * can be removed again on detach.
     */
    private lateinit var videoPlayerListener: Player.EventListener
    private lateinit var videoEventListener: VideoListener

    /**
     * Set only by enableMeasureViewHeight; when true, onMeasure derives the height from the media
     * file's aspect ratio.
     */
    private var useOnMeasure = false

    /**
     * Marks that the "imp" requests were enqueued, whether from the first rendered frame or from
     * the start message. Replay resets it, so each play-through sends the impression at most once.
     */
    private var isSentImpressionLog = false

    /**
     * Pixel sizes filled in onAttachedToWindow from the display density. They stay 0 until then,
     * so any view built before attach would get zero sizes and margins.
     */
    private var dp2 = 0
    private var dp3 = 0
    private var dp4 = 0
    private var dp5 = 0
    private var dp6 = 0
    private var dp8 = 0
    private var dp12 = 0
    private var dp24 = 0
    private var dp25 = 0
    private var dp30 = 0
    private var dp32 = 0
    private var dp34 = 0
    private var dp38 = 0
    private var dp42 = 0
    private var dp45 = 0
    private var dp72 = 0
    private var dp80 = 0
    private var dp96 = 0
    private var dp120 = 0

    // onAttachedToWindow() 이후 true, onDetachedFromWindow() 이후 false
    private var isActive = false

    // 1이 되면 라이브러리 사용자에게 재생 시작한 것을 알려준다.
    private var videoPlayCount = 0

    /**
     * Lets playVideo tell the first start from a later resume; replay clears it so the next play
     * counts as a start again.
     */
    private var isVideoStarted = false // 동영상이 시작함
    private var isVideoPlaying = false // 동영상이 플레이 되고 있는 상태
    private var isVideoEnded = false // 동영상 마지막 상태
    /**
     * Guards addVideoEvents against adding the listeners twice; removeVideoEvents clears it so the
     * next attach adds them to the new player.
     */
    private var isAddVideoEvents = false

    // 한번만 초기화 한다.
    private var isInitVideoPlayer = false

    // 화면에 보이는지 체크해서 재생 여부를 정한다.
    private var useCheckViewability = true

    /**
     * Holds one pending PlayerMessage per tracking event key. It starts with the five keys shown,
     * and initExoPlayerMessageMap adds any other key found in trackEvents. A null value means
     * nothing is pending: either nothing was registered, or the request callback cleared the
     * entry, or it was cancelled.
     */
    private val exoPlayerMessageMap: MutableMap<String, PlayerMessage?> = mutableMapOf(
        "start" to null,
        "qtr1" to null,
        "qtr2" to null,
        "qtr3" to null,
        "qtr4" to null
    )

    /**
     * These log flags only gate Log calls; none of them changes playback or tracking.
     */
    private var showOutputLog = false
    private var showNetworkLog = false

    // VideoLog
    private var showVideoLog = false

    // 자세한 오엠에스디케이 로그를 보여준다.
    private var showOmsdkLog = false

    // 버퍼링 로그를 보여준다.
    private var showBufferingLog = false

    // 마지막으로 받은 플레이어 상태
    private var videoPlaybackState = Player.STATE_IDLE

    // onPlayerStateReady
    private var callReadyToPlay = 0

    // 광고가 완료된 상태 - SDK 사용자 용도
    private var adCompleted = false

    // 다시 재생 버튼의 연속 클릭을 막는다.
    private var clickedReplayButton = false

    /**
     * playVideo reads this to choose between a start and a resume. PAUSE and ERROR make the next
     * play report onResume, and the OM SDK resume as well.
     */
    private var prevVideoPlayState = VideoPlayState.NONE

    /**
     * The states tracked in prevVideoPlayState; getPlayStateString turns them into log text.
     */
    enum class VideoPlayState {
        NONE,
        STARTED,
        PAUSE,
        RESUME,
        ENDED,
        ERROR
    }

    // 0: 없음, 1: 버퍼링 시작, 2: 버퍼링으로 일시 정지됨, 3: 버퍼링 종료
    private var bufferingStep = 0

    // 광고 리스너
    private var adListener: AdListener? = null

    // 비디오 플레이어가 재생되는 시간을 업데이트한다.
    private val updateVideoTimeAction = Runnable {
        updateVideoTime()
    }

    /**
     * Registered with the OM SDK session as the ad view. It is assigned only if activeOmsdk is
     * already true when createStyledPlayerView runs.
     */
    private var rootAdView: View? = null
    private var adSession: AdSession? = null
    private var mediaEvents: MediaEvents? = null
    private var adEvents: AdEvents? = null
    /**
     * Every OM SDK call checks this flag. Attach sets it when the verification vendor is
     * non-empty, and replay clears it, so replays send no OM SDK events.
     */
    private var activeOmsdk = false

    /**
     * This is never reset, so adEvents.loaded is sent at most once per view instance, even across
     * detach and attach.
     */
    private var adEventsLoaded = false

    // ********************************************************************************************
    // 초기화 영역
    // ********************************************************************************************

    constructor(context: Context) : super(context) {
        // init runs before vastAd can be set, so it only reads display metrics, sets layout params
        // and builds the listeners.
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init(context)
        getAttrs(attrs)
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        init(context)
        getAttrs(attrs, defStyleAttr)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // 미디어 파일의 가로 세로 비율로 높이를 정한다.
        if (useOnMeasure) {
            // Keeps the media aspect ratio. A width of 1080 px with 1920x1080 media gives 1080 /
            // 1920 * 1080 = 607.5, truncated to 607. A media width of 0 makes the float quotient
            // infinite, and toInt turns that into Int.MAX_VALUE.
            val mediaFileWidth = vastAd.creative.mediaFile.width
            val mediaFileHeight = vastAd.creative.mediaFile.height
            val width = MeasureSpec.getSize(widthMeasureSpec)
            val height = (width.toFloat() / mediaFileWidth.toFloat() * mediaFileHeight).toInt()
            // super.onMeasure has already set this pass's measured size, so the new height takes
            // effect when the parent measures again.
            layoutParams.height = height
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        // This must run before createPlayerView, because createStyledPlayerView stores rootAdView
        // only while activeOmsdk is true, and initOmsdk later registers that view.
        if (vastAd.verification.vendor.isNotEmpty()) {
            activeOmsdk = true
        }

        if (showOutputLog) Log.d(TAG, "onAttachedToWindow() called")
        isActive = true

        // These conversions must come before createPlayerView, whose button builders use them for
        // sizes and margins.
        dp2 = intDpToPx(2)
        dp3 = intDpToPx(3)
        dp4 = intDpToPx(4)
        dp5 = intDpToPx(5)
        dp6 = intDpToPx(6)
        dp8 = intDpToPx(8)
        dp12 = intDpToPx(12)
        dp24 = intDpToPx(24)
        dp25 = intDpToPx(25)
        dp30 = intDpToPx(30)
        dp32 = intDpToPx(32)
        dp34 = intDpToPx(34)
        dp38 = intDpToPx(38)
        dp42 = intDpToPx(42)
        dp45 = intDpToPx(45)
        dp72 = intDpToPx(72)
        dp80 = intDpToPx(80)
        dp96 = intDpToPx(96)
        dp120 = intDpToPx(120)

        // Reset so that the first STATE_READY from the new player fires onReadyToPlay and the OM
        // SDK loaded step again.
        callReadyToPlay = 0

        // The player comes first, because createStyledPlayerView binds exoPlayer to the PlayerView
        // and addVideoEvents adds the listeners to it.
        initVideoPlayer()
        addVideoEvents()

        val clickThrough = vastAd.creative.videoClicks.clickThrough
        // Computed before createPlayerView, which decides from it whether any CTA button is built.
        enableCtaButton = clickThrough.isNotBlank()

        createPlayerView()
        // This runs after createPlayerView because it sets the icon on volumeOnOffButton; every
        // attach therefore starts muted.
        changeMute()

        if (!isVideoEnded && !adCompleted) {
            if (activeOmsdk) {
                Log.i(TAG, "OMSDK Active")
                initOmsdk()
            }

            // The timer drives checkViewability and checkBufferingStep. The message map is reset
            // before registration, so the key set includes every trackEvents key except "imp".
            startTimer()
            initExoPlayerMessageMap()
            registerSendTrackingEvents()
            // This plays right away only if enablePlay is already true. Otherwise the timer's
            // checkViewability starts playback once the view is fully visible and the player is
            // READY.
            if (playtype == "atp" && enablePlay) {
                playVideo()
            }
        } else {
            // Ad already finished: the listeners are detached only when an end card URL exists.
            // Either way the play button is hidden, the player is paused (which also fires
            // adListener.onPause) and the end screen is shown.
            val url = vastAd.nativeItem.endCard
            if (url.isNotBlank()) {
                exoPlayer.removeListener(videoPlayerListener)
                exoPlayer.removeVideoListener(videoEventListener)
            }

            playButton.visibility = View.GONE
            pauseExoplayer()
            showEndScreen()
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()

        isActive = false
        // Stopping the timer first means no new tick is scheduled against the player that is
        // released below.
        stopTimer()

        removeVideoEvents()
        cancelSendTrackingEvents()

        // Releasing frees the player. Clearing isInitVideoPlayer lets initVideoPlayer build a new
        // one on the next attach.
        exoPlayer.release()
        isInitVideoPlayer = false
        // The layout bound to the released player goes too, and the next attach adds a new one.
        removeView(playerView)

        if (showOutputLog) Log.d(TAG, "onDetachedFromWindow() called")

        // Any started session is finished, also one begun before a replay cleared activeOmsdk.
        releaseOmsdk()
    }

    override fun onPause(owner: LifecycleOwner) {
        super.onPause(owner)
        if (showOutputLog) Log.d(TAG, "onPause() called with: owner = [$owner]")
        onPauseAdPlayerView()
    }

    override fun onResume(owner: LifecycleOwner) {
        super.onResume(owner)
        if (showOutputLog) Log.d(TAG, "onResume() called with: owner = [$owner]")
        onResumeAdPlayerView()
    }

    override fun onConfigurationChanged(newConfig: Configuration?) {
        super.onConfigurationChanged(newConfig)
        // Only a non-"atp" play type reacts. Both orientations pause the player, and portrait also
        // swaps the pause button for the play button.
        if (newConfig?.orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (playtype == "ctp") {
                pauseExoplayer()
                pauseButton.visibility = View.GONE
                playButton.visibility = View.VISIBLE
            }
        } else {
            if (playtype == "ctp") {
                pauseExoplayer()
            }
        }
    }

    private fun init(context: Context) {
        if (showOutputLog) Log.d(TAG, "init() called with: context = [$context]")
        // The screen size is read once at construction; checkViewability compares the view's
        // position against it.
        val dm = context.resources.displayMetrics
        screenSize.x = dm.widthPixels
        screenSize.y = dm.heightPixels
        // These params are set from the constructor; a parent that adds the view with its own
        // params replaces them.
        layoutParams = LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.WRAP_CONTENT
        )

        videoPlayCount = 0
        isVideoEnded = false
        isSentImpressionLog = false

        videoPlayerListener = object : Player.EventListener {

            override fun onPlayerError(error: ExoPlaybackException) {
                super.onPlayerError(error)
                // ERROR makes the next playVideo count as a resume. Resetting callReadyToPlay lets
                // the next READY fire onReadyToPlay again.
                prevVideoPlayState = VideoPlayState.ERROR
                adListener?.onError()
                callReadyToPlay = 0

                if (showVideoLog) Log.d(TAG, "onPlayerError() called with: error = [$error]")
            }

            override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
                super.onPlayerStateChanged(playWhenReady, playbackState)
                if (showVideoLog) Log.d(
                    TAG,
                    "onPlaybackStateChanged() called with: playbackState = [$playbackState]"
                )
                // Called on every state change, it restarts or ends the 200 ms countdown loop
                // depending on the new state.
                updateVideoTime()
                // Stored before dispatch, so isReadyToPlay already reflects the new state inside
                // the handlers below.
                videoPlaybackState = playbackState
                when (playbackState) {
                    Player.STATE_BUFFERING -> onPlayerStateBuffering()
                    Player.STATE_READY -> onPlayerStateReady()
                    Player.STATE_ENDED -> onPlayerStateEnded()
                }
            }

            override fun onIsPlayingChanged(isPlaying: Boolean) {
                super.onIsPlayingChanged(isPlaying)

                isVideoPlaying = isPlaying
                if (showVideoLog) {
                    Log.d(TAG, "onIsPlayingChanged() called with: isPlaying = [$isPlaying]")
                }
                // bufferingStep이 1일때, 버퍼링 시작 부분
                val buffering = !isPlaying && bufferingStep == 1
                // This is the second buffering step. For example, playback stalls and
                // STATE_BUFFERING sets the step to 1, then isPlaying turns false and this block
                // reports the buffer start and pauses. pauseAdPlayer runs while the step is still
                // 1, so pauseExoplayer sends no OM SDK pause. Only after that does the step become
                // 2.
                if (buffering) {
                    if (showBufferingLog) Log.d(TAG, "buffering 시작")
                    adListener?.onBufferingStart()
                    if (activeOmsdk) mediaEvents?.bufferStart()
                    // 비디오가 재생상태라면 일시 중지 시킨다.
                    pauseAdPlayer()
                    bufferingStep = 2
                }
            }
        }

        videoEventListener = object : VideoListener {
            override fun onRenderedFirstFrame() {
                super.onRenderedFirstFrame()
                if (showVideoLog) Log.d(TAG, "onRenderedFirstFrame() called")
                // 플레이 가능 상태일 때만 전송 가능하도록 한다.
                val impEvent = enablePlay && !isSentImpressionLog
                // The impression goes out on the first frame only while the ad counts as playable;
                // otherwise the "start" message sends it 10 ms into playback.
                if (impEvent) {
                    sendImpressionLog()
                }
            }
        }
    }

    // ********************************************************************************************
    // 속성 영역
    // ********************************************************************************************
    private fun getAttrs(attrs: AttributeSet) {
    }

    private fun getAttrs(attrs: AttributeSet, defStyleAttr: Int) {
    }

    private fun createPlayerView() {
        // 엔드카드가 있으면 엔드카드 화면을, 없으면 기본 엔드스크린을 만든다.
        val url = vastAd.nativeItem.endCard

        // playerView joins this view; the end screen and the controls become children of
        // playerView, so they overlay the video. The controls are added last and draw above the
        // end screen.
        playerView = createStyledPlayerView("normal", this, context)
        endScreenView =
            if (url.isBlank()) createEndScreenView("normal") else createEndCardScreenView(
                "normal"
            )

        // Hidden until showEndScreen, which runs when playback ends or when an already finished ad
        // is attached.
        endScreenView.visibility = View.GONE
        playerView.addView(endScreenView)
        playerView.addView(createPlayerControllerView("normal"))
    }

    private fun initVideoPlayer() {
        // Cleared only in onDetachedFromWindow, so each attach builds exactly one player.
        if (isInitVideoPlayer) {
            return
        }

        exoPlayer = SimpleExoPlayer.Builder(context).build()
        val videoUrl = vastAd.creative.mediaFile.url
        videoDuration = vastAd.creative.duration
        val uri = Uri.parse(videoUrl)
        val mediaSource = buildMediaSource(uri)
        // Loading starts here. playWhenReady stays false until playVideo, so the player reaches
        // READY without playing.
        exoPlayer.prepare(mediaSource)

        // The starting volume is saved and the ad begins silent; changeMute later in
        // onAttachedToWindow sets the volume to 0 again.
        playerVolume = exoPlayer.volume
        exoPlayer.volume = 0f
        isInitVideoPlayer = true
    }

    private fun buildMediaSource(uri: Uri): MediaSource {
        // A progressive HTTP source that sends the app's package name as the user agent.
        val dataSourceFactory: DataSource.Factory =
            DefaultHttpDataSourceFactory(context.packageName)
        return ProgressiveMediaSource.Factory(dataSourceFactory)
            .createMediaSource(uri)
    }

    private fun sendImpressionLog() {
        val event = "imp"
        // The "imp" key must exist in trackEvents, or the !! throws NullPointerException. Each
        // entry is requested only while its sendCount is 0, and replay resets the counts through
        // initTrackingEventsSendCount.
        val trackingEvents = vastAd.creative.trackEvents[event]!!
        for (tracking in trackingEvents) {
            val trackingUrl = tracking.url
            val trackingOffset = tracking.offset
            val sendCount = tracking.sendCount
            val positionMs = (trackingOffset * 1000).toLong()
            if (sendCount == 0) {
                // The count goes up before the request completes, so a failed request is not
                // resent; the failure callback does nothing.
                tracking.sendCount++
                isSentImpressionLog = true
                val request: Request = Request.Builder()
                    .url(trackingUrl)
                    .build()
                httpClient.newCall(request)
                    .enqueue(object : Callback {
                        override fun onFailure(call: Call, e: IOException) {
                        }

                        override fun onResponse(call: Call, response: Response) {
                            response.close()
                            if (showNetworkLog) Log.d(
                                TAG,
                                "로그 전송 event = $event, positionMS = $positionMs"
                            )
                        }
                    })
            }
        }
    }

    // 트래킹 이벤트를 재생 위치에 맞춰 전송하도록 플레이어 메시지로 등록한다.
    private fun registerSendTrackingEvent(event: String): PlayerMessage? {
        // positionMs comes from the last entry in the list. Example: an offset of 7.5 s for "qtr2"
        // gives 7500 ms, while "start" uses 10 ms whatever its offset. An entry with an empty URL
        // returns null, so nothing is registered for the event. An empty list leaves the position
        // at 0.
        var positionMs = 0L
        // Every key in exoPlayerMessageMap must exist in trackEvents, or the !! throws
        // NullPointerException during registration.
        val trackingEvents = vastAd.creative.trackEvents[event]!!
        for (tracking in trackingEvents) {
            val trackingUrl = tracking.url
            val trackingOffset = tracking.offset
            if (trackingUrl == "") {
                return null
            } else {
                if (event == "start") {
                    // 10 milliseconds at least
                    positionMs = 10L
                } else {
                    positionMs = (trackingOffset * 1000).toLong()
                }
            }
        }

        // The player delivers this block on the main looper once playback reaches positionMs.
        // setDeleteAfterDelivery(true) removes the message after it fires once.
        val playerMessage = exoPlayer.createMessage { _, _ ->
            val currentTrackingEvents = vastAd.creative.trackEvents[event]!!
            // The list is read again at delivery time, so sendCount values reset by a replay are
            // seen here; sendCount stops each URL from being requested twice.
            currentTrackingEvents.forEachIndexed { index, tracking ->
                val trackingUrl = tracking.url

                if (tracking.sendCount == 0) {
                    tracking.sendCount++
                    if (event == "start" && !isSentImpressionLog) {
                        // The start message also sends the impression when the first-frame path
                        // has not sent it, for example because the ad was not yet playable then.
                        sendImpressionLog()
                    }
                    // The player's duration in milliseconds at delivery time, passed on to the OM
                    // SDK start event; ExoPlayer returns C.TIME_UNSET while it is unknown.
                    val duration = exoPlayer.duration
                    val request: Request = Request.Builder()
                        .url(trackingUrl)
                        .build()
                    httpClient.newCall(request).enqueue(object : Callback {
                        override fun onResponse(call: Call, response: Response) {
                            response.close()
                            // Runs on an OkHttp thread and marks the event as done, which is why
                            // cancelSendTrackingEvents reads each entry only once.
                            exoPlayerMessageMap[event] = null
                            if (showNetworkLog) Log.d(
                                TAG,
                                "로그 전송 event = $event, positionMS = $positionMs, url = $trackingUrl"
                            )
                        }

                        override fun onFailure(call: Call, e: IOException) {
                            exoPlayerMessageMap[event] = null
                        }
                    })
                    if (activeOmsdk) {
                        // 미디어 이벤트는 첫 번째 트래킹에서만 보낸다.
                        if (index == 0) {
                            // With several tracking URLs for one event, only the first one
                            // triggers the OM SDK event, so each quartile is reported once.
                            sendQuartileOmsdk(event, duration)
                        }
                    }
                }
            }
        }
            .setHandler(Handler(Looper.getMainLooper()))
            .setPosition(positionMs)
            .setDeleteAfterDelivery(true)
            .send()
        return playerMessage
    }

    private fun addVideoEvents() {
        // 리스너가 중복 등록되지 않도록 한다.
        if (!isAddVideoEvents) {
            // Both listeners are attached to the current exoPlayer instance; after a detach, the
            // new player needs them added again.
            exoPlayer.addListener(videoPlayerListener)
            exoPlayer.addVideoListener(videoEventListener)
            isAddVideoEvents = true
        }
    }

    private fun removeVideoEvents() {
        exoPlayer.removeListener(videoPlayerListener)
        exoPlayer.removeVideoListener(videoEventListener)
        // Clearing the flag lets the next attach add the same listener objects to the new player.
        isAddVideoEvents = false
    }

    private fun initExoPlayerMessageMap() {
        for ((key, _) in vastAd.creative.trackEvents) {
            // "imp" is left out because the impression is sent by the first-frame callback or by
            // the start message, never by a positioned message.
            if (!exoPlayerMessageMap.containsKey(key) && key != "imp") {
                exoPlayerMessageMap[key] = null
            }
        }
        for ((key, _) in exoPlayerMessageMap) {
            // Values are nulled without calling cancel. The callers are attach, after detach has
            // already cancelled, and replay, where the delivered messages have deleted themselves.
            exoPlayerMessageMap[key] = null
        }
    }

    private fun registerSendTrackingEvents() {
        for (key in exoPlayerMessageMap.keys) {
            // Each entry is overwritten with the new message, or with null when the event has an
            // empty URL.
            exoPlayerMessageMap[key] = registerSendTrackingEvent(key)
        }
    }

    private fun cancelSendTrackingEvents() {
        for (key in exoPlayerMessageMap.keys) {
            // Read once, since a tracking request may clear the entry from another thread.
            exoPlayerMessageMap[key]?.cancel()
            exoPlayerMessageMap[key] = null
        }
    }

    internal fun createStyledPlayerView(
        type: String = "common",
        container: ViewGroup,
        context: Context
    ): PlayerView {
        // The layout is inflated without a parent and then added to container. Only the "normal"
        // type resizes the PlayerView and binds exoPlayer to it.
        val result = inflate(context, R.layout.video_player_view, null)
        val styledPlayerView: PlayerView = result.findViewById(R.id.player_view)
        container.addView(result)
        // Stored only when OM SDK is active at this moment; initOmsdk passes this view to
        // registerAdView.
        if (activeOmsdk) {
            rootAdView = result
        }
        // 자체적으로 버튼 처리를 할 예정이므로 만들어 놓은 리소스를 감춘다.
        styledPlayerView.useController = false
        if (type == "normal") {
            // FILL stretches the video to the view's bounds whatever its aspect ratio;
            // enableMeasureViewHeight can make the view's own height follow the media ratio.
            styledPlayerView.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FILL
            styledPlayerView.setBackgroundColor(Color.BLACK)
            styledPlayerView.layoutParams = LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT
            )
            styledPlayerView.player = exoPlayer
        }
        return styledPlayerView
    }

    // 큰 재생 버튼을 만든다.
    internal fun createPlayButton(screenType: String = "common"): ViewGroup {
        // A 96 dp circle at 50% black sits behind a transparent image button of the same size.
        // FrameLayout params are used because the button is added to the FrameLayout controller.
        val parent = RelativeLayout(context)
        val frameLayoutParams = FrameLayout.LayoutParams(
            dp96,
            dp96
        )
        frameLayoutParams.gravity = Gravity.CENTER
        parent.layoutParams = frameLayoutParams
        val buttonBackgroundImageView = ImageView(context)
        buttonBackgroundImageView.setImageResource(R.drawable.ic_circle)
        buttonBackgroundImageView.setColorFilter(Color.BLACK)
        buttonBackgroundImageView.alpha = 0.5f
        parent.addView(buttonBackgroundImageView)
        val buttonImageButton = ImageButton(context)
        buttonImageButton.setImageResource(R.drawable.ic_play)
        buttonImageButton.scaleType = ImageView.ScaleType.CENTER_INSIDE
        buttonImageButton.setBackgroundColor(Color.TRANSPARENT)
        val buttonLayoutParams = FrameLayout.LayoutParams(
            dp96,
            dp96
        )
        buttonLayoutParams.gravity = Gravity.CENTER
        buttonImageButton.layoutParams = buttonLayoutParams
        // The click plays only while enablePlay is true, so a tap on an ad that is not fully
        // visible does nothing.
        buttonImageButton.setOnClickListener { onClickPlayButton() }
        parent.addView(buttonImageButton)
        return parent
    }

    // 일시 정지 버튼을 만든다.
    // 기본적으로 감춰진 상태이다.
    private fun createPauseButton(screenType: String = "common"): ViewGroup {
        val parent = RelativeLayout(context)
        val frameLayoutParams = FrameLayout.LayoutParams(
            dp96,
            dp96
        )
        frameLayoutParams.gravity = Gravity.CENTER
        parent.layoutParams = frameLayoutParams
        val buttonBackgroundImageView = ImageView(context)
        buttonBackgroundImageView.setImageResource(R.drawable.ic_circle)
        buttonBackgroundImageView.setColorFilter(Color.BLACK)
        buttonBackgroundImageView.alpha = 0.5f
        parent.addView(buttonBackgroundImageView)
        val buttonImageButton = ImageButton(context)
        buttonImageButton.setImageResource(R.drawable.ic_pause)
        buttonImageButton.scaleType = ImageView.ScaleType.CENTER_INSIDE
        buttonImageButton.setBackgroundColor(Color.TRANSPARENT)
        val buttonLayoutParams = FrameLayout.LayoutParams(
            dp96,
            dp96
        )
        buttonLayoutParams.gravity = Gravity.CENTER
        buttonImageButton.layoutParams = buttonLayoutParams
        // This button is shown while the ad is paused, and a tap continues playback by setting
        // playWhenReady directly instead of going through playVideo.
        buttonImageButton.setOnClickListener { onClickPauseButton() }
        parent.addView(buttonImageButton)
        return parent
    }

    // 다시 재생 버튼을 만든다.
    private fun createReplayButton(screenType: String = "common"): ViewGroup {
        val parent = RelativeLayout(context)
        val frameLayoutParams = FrameLayout.LayoutParams(
            dp96,
            dp96
        )
        frameLayoutParams.gravity = Gravity.CENTER
        parent.layoutParams = frameLayoutParams

        val backgroundImageView = ImageView(context)
        backgroundImageView.setImageResource(R.drawable.ic_circle)
        backgroundImageView.setColorFilter(Color.BLACK)
        backgroundImageView.alpha = 0.5f
        parent.addView(backgroundImageView)

        val replayButton = ImageButton(context)
        replayButton.setImageResource(R.drawable.ic_replay)
        replayButton.scaleType = ImageView.ScaleType.CENTER_INSIDE
        replayButton.setBackgroundColor(Color.TRANSPARENT)
        val replayLayoutParams = FrameLayout.LayoutParams(
            dp96,
            dp96
        )
        replayLayoutParams.gravity = Gravity.CENTER
        replayButton.layoutParams = replayLayoutParams
        // Replays from the start; onClickReplayButton ignores repeat taps within 3 seconds.
        replayButton.setOnClickListener { onClickReplayButton() }
        parent.addView(replayButton)

        return parent
    }

    // 음소거, 음소거 해제 버튼
    internal fun createVolumeOnOffImageButton(screenType: String = "common"): ImageButton {
        val result = ImageButton(context)

        // 현재 음소거 상태에 맞는 아이콘을 보여준다.
        if (isMute) {
            // The icon follows the current state: muted shows unmute_96x96, matching what
            // changeMute and changeUnmute set later.
            result.setImageResource(R.drawable.unmute_96x96)
        } else {
            result.setImageResource(R.drawable.mute_96x96)
        }

        result.scaleType = ImageView.ScaleType.CENTER_INSIDE
        result.setBackgroundColor(Color.TRANSPARENT)
        result.setPadding(dp6, dp6, dp6, dp6)
        val frameLayoutParams = FrameLayout.LayoutParams(
            dp30,
            dp30
        )

        frameLayoutParams.apply {
            bottomMargin = dp8
            leftMargin = dp8
            rightMargin = dp8
            topMargin = dp8
        }

        // A 30 dp button with 6 dp padding, placed at the bottom-left with 8 dp margins on every
        // side.
        frameLayoutParams.gravity = Gravity.BOTTOM or Gravity.LEFT
        result.layoutParams = frameLayoutParams
        result.setOnClickListener { onClickVolumeButton() }
        return result
    }

    private fun createCoviImageButton(screenType: String = "common"): ImageButton {
        val result = ImageButton(context)

        result.setImageResource(R.drawable.ic_covi_logo_black)
        result.scaleType = ImageView.ScaleType.CENTER_INSIDE
        result.setBackgroundColor(Color.TRANSPARENT)
        result.setPadding(dp6, dp6, dp6, dp6)
        val frameLayoutParams = FrameLayout.LayoutParams(
            dp30,
            dp30
        )
        frameLayoutParams.setMargins(
            dp8,
            dp2,
            dp2,
            dp8
        )
        // Top-right, with margins of 8 dp left, 2 dp top, 2 dp right and 8 dp bottom.
        frameLayoutParams.gravity = Gravity.TOP or Gravity.RIGHT
        result.layoutParams = frameLayoutParams
        result.setOnClickListener { onClickCoviButton() }
        return result
    }

    // 썸네일 배경과 다시 재생 버튼을 가진 엔드스크린을 만든다.
    internal fun createEndScreenView(screenType: String = "normal"): ViewGroup {
        val parent = FrameLayout(context)
        parent.layoutParams = LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.MATCH_PARENT
        )
        val backgroundImageView = ImageView(context)
        backgroundImageView.layoutParams = RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT,
            RelativeLayout.LayoutParams.MATCH_PARENT
        )
        backgroundImageView.scaleType = ImageView.ScaleType.FIT_XY
        // 엔드스크린에서도 동일한 썸네일을 사용한다.
        try {
            // The Glide load is posted to the main looper and checks that the activity is still
            // alive. The try covers only the post call, so an exception thrown later inside the
            // block, such as a ClassCastException from getAppCompatActivity, is not caught here.
            val handler = Handler(Looper.getMainLooper())
            handler.post {
                val appCompatActivity =
                    getAppCompatActivity()
                val url =
                    vastAd.nativeItem.thumbnail
                if (isActivityAvailable(appCompatActivity)) {
                    Glide.with(context)
                        .load(url)
                        .into(backgroundImageView)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        parent.addView(backgroundImageView)

        // Only this thumbnail end screen has a replay button; with an end card, replay needs the
        // public replay or play methods.
        val replayButton = createReplayButton(screenType)
        parent.addView(replayButton)

        if (enableCtaButton) {
            val endScreenCtaButton = createCtaButton(screenType)
            parent.addView(endScreenCtaButton)
        }

        return parent
    }

    internal fun createEndCardScreenView(screenType: String = "common"): ViewGroup {
        val parent = FrameLayout(context)
        parent.layoutParams = LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.MATCH_PARENT
        )
        val backgroundImageView = ImageView(context)
        backgroundImageView.layoutParams = RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT,
            RelativeLayout.LayoutParams.MATCH_PARENT
        )
        backgroundImageView.scaleType = ImageView.ScaleType.FIT_XY
        // 엔드카드 이미지를 배경으로 사용한다.
        try {
            val handler = Handler(Looper.getMainLooper())
            handler.post {
                val appCompatActivity =
                    getAppCompatActivity()
                val url =
                    vastAd.nativeItem.endCard
                if (isActivityAvailable(appCompatActivity)) {
                    Glide.with(context)
                        .load(url)
                        .into(backgroundImageView)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        parent.addView(backgroundImageView)

        // The end card gets its own CTA button, separate from the one in the controls, so it shows
        // regardless of the playback timer.
        if (enableCtaButton) {
            val endScreenCtaButton = createCtaButton()
            parent.addView(endScreenCtaButton)
        }

        return parent
    }

    // 랜딩 URL에 이동하는 버튼
    internal fun createCtaButton(screenType: String = "common"): Button {
        val result = Button(context)
        val landingTitle = vastAd.nativeItem.landingTitle
        // A blank landing title falls back to the fixed Korean label.
        result.text = if (landingTitle.isNotBlank()) landingTitle else "더 알아보기"
        // Magnitude: 단위 타입 값
        result.setTextSize(
            TypedValue.COMPLEX_UNIT_SP,
            12f
        )
        result.setTextColor(Color.WHITE)
        result.setBackgroundColor(Color.BLACK)
        // Setting this drawable replaces the black background color set just above.
        result.background = ContextCompat.getDrawable(result.context, R.drawable.radius)
        result.setPadding(dp6, dp6, dp6, dp6)
        // 80 by 32 dp, at the bottom-right with 8 dp margins.
        val frameLayoutParams = FrameLayout.LayoutParams(
            dp80,
            dp32
        )
        frameLayoutParams.setMargins(
            dp8,
            dp8,
            dp8,
            dp8
        )
        frameLayoutParams.gravity = Gravity.BOTTOM or Gravity.RIGHT
        result.layoutParams = frameLayoutParams
        result.setOnClickListener { onClickCtaButton() }
        return result
    }

    // 남은 플레이 시간
    internal fun createVideoDurationView(screenType: String = "common"): RelativeLayout {
        val result = RelativeLayout(context)
        val parentLayoutParams = FrameLayout.LayoutParams(
            dp30,
            dp30
        )
        parentLayoutParams.setMargins(
            dp8,
            dp8,
            dp8,
            dp8
        )
        // Only the "normal" type pins the countdown to the top-left; other types keep the default
        // gravity.
        if (screenType == "normal") {
            parentLayoutParams.gravity = Gravity.TOP or Gravity.LEFT
        }
        result.layoutParams = parentLayoutParams
        val durationBackgroundImageView = ImageView(result.context)
        durationBackgroundImageView.setImageResource(R.drawable.ic_circle)
        durationBackgroundImageView.setColorFilter(Color.BLACK)
        durationBackgroundImageView.alpha = 0.5f
        result.addView(durationBackgroundImageView)
        val videoTimeTextView = TextView(result.context)
        videoTimeTextView.layoutParams = LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.MATCH_PARENT
        )
        // Starts at the whole ad length in seconds, before updateVideoTime first runs.
        videoTimeTextView.text = videoDuration.toString()
        // Magnitude: 단위 타입 값
        videoTimeTextView.setTextSize(
            TypedValue.COMPLEX_UNIT_SP,
            11f
        )
        videoTimeTextView.gravity = Gravity.CENTER
        videoTimeTextView.setTextColor(Color.WHITE)
        result.addView(videoTimeTextView)
        if (screenType == "normal") {
            // Only the "normal" view is stored in the field, and updateVideoTime writes to it, so
            // a "normal" duration view must exist before the first player callback.
            this.videoTimeTextView = videoTimeTextView
        }
        return result
    }

    internal fun createPlayerControllerView(screenType: String = "common"): FrameLayout {
        val parent = FrameLayout(context)
        parent.layoutParams = LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.MATCH_PARENT
        )

        // 1. play button
        // 2. pause button
        // 3. audio on, off, button
        // 4. duration view
        // 5. covi button
        // 6. CTA button

        if ("normal" == screenType) {
            // The order of addView calls sets the drawing order: views added later draw above
            // earlier ones.
            playButton = createPlayButton("common")
            parent.addView(playButton)
            pauseButton = createPauseButton("common")
            pauseButton.visibility = View.GONE
            parent.addView(pauseButton)
            volumeOnOffButton = createVolumeOnOffImageButton("common")
            parent.addView(volumeOnOffButton)
            videoDurationView = createVideoDurationView("normal")
            parent.addView(videoDurationView)

            // coviButton is created only when coviLog is exactly "Y"; otherwise the lateinit field
            // stays unset.
            if (vastAd.nativeItem.coviLog == "Y") {
                coviButton = createCoviImageButton("common")
                parent.addView(coviButton)
            }

            // This CTA starts hidden, and updateVideoTime shows it once playback passes 3000 ms.
            if (enableCtaButton) {
                ctaButton = createCtaButton()
                parent.addView(ctaButton)
                ctaButton.visibility = View.GONE
            }
        }

        return parent
    }

    private fun intDpToPx(dp: Int): Int {
        // toInt truncates toward zero: 5 dp at density 2.625 is 13.125 px, giving 13.
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            dp.toFloat(),
            context.resources.displayMetrics
        ).toInt()
    }

    private fun floatDpToPx(dp: Float): Int {
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            dp,
            context.resources.displayMetrics
        ).toInt()
    }

    private fun updateVideoTime() {
        // Adding 999 ms makes the integer seconds round up. With a 15 s ad, endTime is 15999: at
        // position 0 it shows 15, at 14500 ms it shows 1, and at 15000 ms it shows 0.
        val endTime = (videoDuration * 1000).toLong() + 999
        val currentTime = exoPlayer.currentPosition
        val resultTime = (endTime - currentTime) / 1000
        videoTimeTextView.text = resultTime.toString()

        // ctaButton이 사용하지 않을때도 있음
        if (enableCtaButton) {
            // 3초가 지나면 cta 버튼이 보이도록 한다.
            if (currentTime >= 3000) {
                // Once shown, the CTA stays visible until replay hides it again.
                if (ctaButton.visibility == View.GONE) {
                    ctaButton.visibility = View.VISIBLE
                }
            }
        }

        // At 0 remaining seconds the countdown hides; hideEndScreen shows it again on replay.
        if (resultTime < 1) {
            videoDurationView.visibility = View.GONE
        }
        // Removing the pending action before posting keeps a single loop running, even though the
        // listener and the action itself both call this method.
        playerView.removeCallbacks(updateVideoTimeAction)
        val playbackState = exoPlayer.playbackState
        // The loop stops in IDLE and ENDED, and the next state change restarts it through
        // onPlayerStateChanged.
        if (playbackState != Player.STATE_IDLE && playbackState != Player.STATE_ENDED) {
            val delayMs = 200L
            playerView.postDelayed(updateVideoTimeAction, delayMs)
        }
    }

    /**
     * Sets enablePlay from on-screen visibility and reacts only when that value changes. It is
     * called on each timer tick and from onPlayerStateReady.
     */
    private fun checkViewability() {
        // With the check disabled, every tick forces enablePlay to true and returns before any
        // reaction, so playback is left to play(), onResume and the buttons.
        if (!useCheckViewability) {
            enablePlay = true
            return
        }

        // 이 변수가 true가 되어야 버튼이 등장한다.
        var checkH = true

        // 스크롤 한화면에서 라이트 박스도 체크하기 위해
        // 로컬 핏 박스도 같이 검색한다.
        val location = getLocationOnScreen(this)
        // The global rectangle's top-left is replaced by the view's screen location, and only top
        // is used below.
        val checkRect = Rect()
        getGlobalVisibleRect(checkRect)
        checkRect.top = location.y
        checkRect.left = location.x

        // The view counts as off screen when it lies wholly above or below the display. Example:
        // height 600 and top -700 gives -100 < 0.
        if (checkRect.top + height < 0 || checkRect.top > screenSize.y) {
            checkH = false
        }
        // An unmeasured view would have zero area; using 1 avoids a division by zero.
        var area = width * height
        if (area == 0) {
            area = 1
        }
        val localRect = Rect()
        getLocalVisibleRect(localRect)
        val localArea = localRect.width() * localRect.height()
        // Int division gives 0 unless the visible area reaches the full area. Example: a 1000x500
        // view with 1000x400 visible gives 400000 / 500000 = 0, then 0 * 100 = 0, which is below
        // 100, so only a fully visible view stays playable.
        val lcheck = localArea / area * 100

        if (lcheck < 100) {
            checkH = false
        }

        // Only a change in visibility triggers a reaction, so a steady state costs nothing on each
        // tick.
        if (checkH != enablePlay) {
            enablePlay = checkH
            // Player and view calls run in a later message on the main looper.
            val handler = Handler(Looper.getMainLooper())
            handler.post {
                val playbackState = exoPlayer.playbackState
                if (enablePlay) {
                    // playbackState가 방해되지 않도록 한다.
                    when (playbackState) {
                        // Setting enablePlay back to false in IDLE, BUFFERING and ENDED makes the
                        // next tick see a change again, so the check retries every 200 ms until
                        // the player reaches READY.
                        Player.STATE_IDLE -> {
                            enablePlay = false
                        }

                        Player.STATE_BUFFERING -> {
                            enablePlay = false
                        }

                        Player.STATE_READY -> {
                            pauseButton.visibility = View.GONE
                            if (playtype == "atp") {
                                playVideo()
                            } else {
                                playButton.visibility = View.VISIBLE
                            }
                        }

                        Player.STATE_ENDED -> {
                            playButton.visibility = View.GONE
                            pauseButton.visibility = View.GONE
                            enablePlay = false
                        }
                    }
                } else {
                    // If the ad leaves the screen while playing, it pauses and shows the pause
                    // button, whose tap resumes playback.
                    if (isVideoPlaying) {
                        prevVideoPlayState = VideoPlayState.PAUSE
                        pauseExoplayer()
                        playButton.visibility = View.GONE
                        pauseButton.visibility = View.VISIBLE
                    }
                }
            }
        }
    }

    private fun getLocationOnScreen(v: View): Point {
        val location = IntArray(2)
        v.getLocationOnScreen(location)
        return Point(location[0], location[1])
    }

    private fun onClickPlayButton() {
        // This is the single gate for every play path that comes through the play button,
        // including the public play method.
        if (enablePlay) {
            playVideo()
            playButton.visibility = View.GONE
            pauseButton.visibility = View.GONE
        }
    }

    private fun onClickReplayButton() {
        // Repeat taps within 3 seconds are ignored, so one replay cannot reset tracking twice.
        if (clickedReplayButton) {
            return
        }

        // 다시 재생 이벤트 동작 유지시간 3초를 준다.
        clickedReplayButton = true
        // A separate Timer thread clears the flag after 3000 ms, and each replay creates a new
        // Timer.
        Timer().schedule(timerTask {
            clickedReplayButton = false
        }, 3000L)

        // 리플레이 후에는 omsdk를 사용하지 않는다.
        activeOmsdk = false

        adListener?.onReplay()
        isVideoStarted = false
        isSentImpressionLog = false
        // Resetting send counts and re-registering the messages lets start, quartile and
        // impression requests go out again for this play-through.
        vastAd.initTrackingEventsSendCount()
        initExoPlayerMessageMap()
        registerSendTrackingEvents()

        exoPlayer.seekTo(0)
        // isVideoStarted is false here, so playVideo records STARTED. onVideoStarted does not fire
        // again, because videoPlayCount is already 1.
        playVideo()
        isVideoEnded = false
        // Playback end stopped the timer, so it is restarted for the visibility and buffering
        // checks.
        startTimer()
        if (enableCtaButton) {
            ctaButton.visibility = View.GONE
        }

        hideEndScreen()
    }

    private fun onClickPauseButton() {
        if (enablePlay) {
            // This goes straight to the player, without playVideo's start or resume bookkeeping.
            exoPlayer.playWhenReady = true
            pauseButton.visibility = View.GONE
        }
    }

    private fun onClickVolumeButton() {
        // Flips the state, then applies it through changeMute or changeUnmute, which also update
        // the icon and the OM SDK.
        isMute = !isMute
        if (isMute) {
            changeMute()
        } else {
            changeUnmute()
        }
    }

    private fun changeMute() {
        isMute = true
        exoPlayer.volume = 0f
        volumeOnOffButton.setImageResource(R.drawable.unmute_96x96)
        if (showOutputLog) Log.d(TAG, "changeMute() called")

        if (activeOmsdk) {
            // OM SDK receives a volume of 0 on mute, and 1 on unmute below.
            mediaEvents?.volumeChange(0f)
        }
    }

    private fun changeUnmute() {
        isMute = false
        exoPlayer.volume = 1f
        volumeOnOffButton.setImageResource(R.drawable.mute_96x96)
        if (showOutputLog) Log.d(TAG, "changeUnmute() called")

        if (activeOmsdk) {
            mediaEvents?.volumeChange(1f)
        }

    }

    /**
     * Privacy Info Url
     */
    private fun onClickCoviButton() {
        val url = "https://files.example/info/privacy.html"
        // Opens the fixed privacy page in whatever app handles ACTION_VIEW.
        val i = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        ContextCompat.startActivity(context, i, null)
    }

    private fun onClickCtaButton() {
        if (!enableCtaButton) {
            return
        }
        adListener?.onLanding()

        // Each non-blank click-tracking URL is requested once per tap; responses are closed and
        // failures dropped.
        val clickTrackings = vastAd.creative.videoClicks.clickTracking
        for (clickTracking in clickTrackings) {
            if (clickTracking.isNotBlank()) {
                val request: Request =
                    Request.Builder().url(clickTracking).build()
                httpClient.newCall(request).enqueue(object : Callback {
                    override fun onFailure(call: Call, e: IOException) {
                    }

                    override fun onResponse(call: Call, response: Response) {
                        response.close()
                    }
                })
            }
        }
        if (activeOmsdk) {
            mediaEvents?.adUserInteraction(InteractionType.CLICK)
        }
        val clickThrough = vastAd.creative.videoClicks.clickThrough
        // clickThrough is non-blank here, because enableCtaButton is derived from it.
        val i = Intent(Intent.ACTION_VIEW, Uri.parse(clickThrough))

        ContextCompat.startActivity(context, i, null)
    }

    private fun startTimer() {
        // A timer still running, as when replay is called on an ad marked completed, is stopped
        // first. Not a daemon timer, with a 200 ms first delay and a 200 ms period.
        stopTimer()
        timer = kotlin.concurrent.timer(null, false, 200L, 200L) {
            // Timer ticks run on the timer's own thread, so the checks are posted to the main
            // looper.
            Handler(Looper.getMainLooper()).post {
                checkViewability()
                checkBufferingStep()
            }
        }
    }

    private fun stopTimer() {
        timer?.cancel()
        timer = null
    }

    // 버퍼링이 끝났으면 플레이어 상태에 맞춰 재생하거나 버튼을 보여준다.
    private fun checkBufferingStep() {
        // Step 3 waits here until the ad is playable again, so resuming after buffering also needs
        // visibility.
        if (!enablePlay) {
            return
        }
        if (bufferingStep == 3) {
            // 조건을 가지고 버튼 표시할지 확인함
            fun onBufferingEnd() {
                val handler = Handler(Looper.getMainLooper())
                handler.post {
                    val playbackState = exoPlayer.playbackState
                    // Only a READY player is resumed or given a play button, but onBufferingEnd is
                    // reported in every state.
                    if (playbackState == Player.STATE_READY) {
                        pauseButton.visibility = View.GONE
                        // With the visibility check off, even "atp" shows the play button here
                        // instead of resuming by itself.
                        if (useCheckViewability) {
                            if (playtype == "atp") {
                                playVideo()
                            } else {
                                playButton.visibility = View.VISIBLE
                            }
                        } else {
                            playButton.visibility = View.VISIBLE
                        }
                    }
                    adListener?.onBufferingEnd()
                }
                if (showBufferingLog) Log.d(TAG, "buffering 종료")
                // Reset right away, while the posted block runs later on the main looper.
                bufferingStep = 0
            }
            onBufferingEnd()
        }
    }

    private fun showEndScreen() {
        // The play and pause buttons are not touched here; callers set their visibility.
        endScreenView.visibility = View.VISIBLE
        videoDurationView.visibility = View.GONE
        volumeOnOffButton.visibility = View.GONE
    }

    private fun hideEndScreen() {
        // Restores the countdown and volume button hidden by showEndScreen.
        endScreenView.visibility = View.GONE
        videoDurationView.visibility = View.VISIBLE
        volumeOnOffButton.visibility = View.VISIBLE
    }

    /**
     * Sets playWhenReady. onVideoStarted fires once per view, since videoPlayCount is reset only
     * in init and not on replay.
     */
    private fun playVideo() {
        exoPlayer.playWhenReady = true
        if (!isVideoStarted) {
            isVideoStarted = true
            if (videoPlayCount == 0) {
                videoPlayCount++
                adListener?.onVideoStarted()
            }
            prevVideoPlayState = VideoPlayState.STARTED
        } else {
            if (showBufferingLog) {
                Log.d(TAG, "prevVideoPlayState = ${getPlayStateString(prevVideoPlayState)}")
                Log.d(TAG, "playbackState = ${getPlaybackStateString(exoPlayer.playbackState)}")
            }

            // 일시 중지나 에러 후라면 이어서 재생한 것으로 처리한다.
            val resumePlayer = (prevVideoPlayState == VideoPlayState.PAUSE) ||
                    (prevVideoPlayState == VideoPlayState.ERROR)
            // Only a PAUSE or ERROR state counts as a resume; repeated plays in other states
            // report nothing.
            if (resumePlayer) {
                prevVideoPlayState = VideoPlayState.RESUME
                adListener?.onResume()
                // OM SDK resume is skipped during buffering, just as pauseExoplayer skips the OM
                // SDK pause then, so the two events stay paired.
                if (bufferingStep == 0 && activeOmsdk) {
                    resumeOmsdk()
                }
            }
        }
    }

    // ********************************************************************************************
    // 퍼블릭 영역
    // ********************************************************************************************

    fun setVastAd(vastAd: VastAd) {
        // Must be called before the view is attached; a later call does not rebuild the player or
        // views until the next attach.
        this.vastAd = vastAd
    }

    fun setPlaytype(playtype: String) {
        // Takes effect at the next check; onAttachedToWindow, checkViewability, checkBufferingStep
        // and playAdPlayer read it.
        this.playtype = playtype
    }

    fun changeVolumeOff() {
        changeMute()
    }

    fun enableFullscreen(enable: Boolean) {
    }

    // onMeasure에서 미디어 파일 비율에 맞춰 높이를 정하도록 한다.
    fun enableMeasureViewHeight() {
        // Call after setVastAd, since onMeasure then reads the media file size.
        useOnMeasure = true
    }

    private fun pauseAdPlayer() {
        // 비디오가 한번도 재생된 상태가 아니라면 그냥 무시한다.
        if (videoPlayCount == 0) {
            return
        }

        // PAUSE is recorded even in IDLE and ENDED, so the next playVideo reports a resume.
        prevVideoPlayState = VideoPlayState.PAUSE

        pauseButton.visibility = View.GONE
        val playbackState = exoPlayer.playbackState
        // IDLE and ENDED leave the player alone, and the pause button stays hidden as set above.
        when (playbackState) {
            Player.STATE_IDLE -> {
            }

            Player.STATE_BUFFERING -> {
                pauseExoplayer()
                pauseButton.visibility = View.VISIBLE
                playButton.visibility = View.GONE
            }

            Player.STATE_READY -> {
                pauseExoplayer()
                pauseButton.visibility = View.VISIBLE
                playButton.visibility = View.GONE
            }

            Player.STATE_ENDED -> {
            }
        }
    }

    private fun playAdPlayer() {
        // onResumeAdPlayerView sets enablePlay to true before calling this, so on resume "atp"
        // plays and other types show the play button.
        pauseButton.visibility = View.GONE
        if (enablePlay) {
            if (playtype == "atp") {
                playVideo()
            } else {
                playButton.visibility = View.VISIBLE
            }
        }
    }

    fun setAdListener(adListener: AdListener) {
        this.adListener = adListener
    }

    private fun getAppCompatActivity(): AppCompatActivity {
        val context: Context = playerView.context
        val result: AppCompatActivity
        // Tries the wrapper's base context first, then the wrapper itself. A context that is not a
        // ContextWrapper, or where neither is an AppCompatActivity, throws ClassCastException.
        val contextWrapper = (context as ContextWrapper)
        result = if (contextWrapper.baseContext is AppCompatActivity) {
            contextWrapper.baseContext as AppCompatActivity
        } else {
            contextWrapper as AppCompatActivity
        }
        return result
    }

    fun play() {
        // 화면 체크를 사용하지 않으면 바로 재생 가능한 상태로 둔다.
        if (!useCheckViewability) {
            enablePlay = true
        }

        if (!isVideoEnded && !adCompleted) {
            // A ready player is played through the play button path. After the ad ends, the last
            // state is ENDED, so isReadyToPlay is false and play() replays from the start.
            if (isReadyToPlay()) {
                onClickPlayButton()
            }
        } else {
            // 비디오 종료 -> 재생
            if (isReadyToPlay()) {
                // Same play path as above; reached when the ad is marked finished but the player
                // still reports READY.
                onClickPlayButton()
            } else {
                // 비디오 종료 -> 재시작
                onClickReplayButton()
            }
        }
    }

    // 엔드스크린이 재생되었을 때
    fun replay() {
        // Does nothing unless playback ended or the ad was marked completed.
        if (isVideoEnded || adCompleted) {
            // 비디오 종료 -> 재시작
            onClickReplayButton()
        }
    }

    // 광고 정지
    fun stop() {
        // Like pause(), this only pauses; the player keeps its position and is not released.
        pauseAdPlayer()
    }

    fun pause() {
        pauseAdPlayer()
    }

    fun fullscreen() {
    }

    fun mute() {
        changeMute()
    }

    fun unmute() {
        changeUnmute()
    }

    fun toggleMute() {
        onClickVolumeButton()
    }

    private fun onPauseAdPlayerView() {
        // onAttachedToWindow() 상태를 체크한다.
        if (!isActive) {
            return
        }
        // Muting happens even after the ad has ended; only the pause is skipped then.
        changeVolumeOff()
        if (isVideoEnded) {
            return
        }
        pauseAdPlayer()
    }

    private fun onResumeAdPlayerView() {
        // onAttachedToWindow() 상태를 체크한다.
        if (!isActive) {
            return
        }
        // 비디오 종료 -> 재생이 아닌 것
        if (isVideoEnded) {
            return
        }

        // This forces the ad playable without a visibility check. If the view is off screen, the
        // next tick flips enablePlay to false and pauses again.
        enablePlay = true
        playAdPlayer()
    }

    fun onPause() {
        // For hosts that forward activity pauses themselves instead of registering the view as a
        // lifecycle observer.
        onPauseAdPlayerView()
    }

    fun onResume() {
        onResumeAdPlayerView()
    }

    fun enableCheckViewability(enable: Boolean) {
        // false makes every tick treat the ad as playable and makes play() set enablePlay.
        useCheckViewability = enable
    }

    private fun pauseExoplayer() {
        // onPause fires on every call, even when the player is already paused, such as during
        // attach of a finished ad.
        adListener?.onPause()

        exoPlayer.playWhenReady = false

        if (activeOmsdk) {
            if (showOmsdkLog) Log.d(TAG, "mediaEvents?.pause() called")

            // 버퍼링 중에는 pause 이벤트를 보내지 않는다.
            if (bufferingStep == 0) {
                mediaEvents?.pause()
            }
        }

    }

    // 현재 플레이어가 재생 중이면 true, 아니면 false.
    fun isPlaying(): Boolean {
        // Mirrors the last onIsPlayingChanged value, not a live query of the player.
        return isVideoPlaying
    }

    // 플레이어가 준비가 되었으면 true, 아니면 false.
    fun isReadyToPlay(): Boolean {
        // Reflects the last state the listener received, so it is false before the first READY and
        // after STATE_ENDED.
        return videoPlaybackState == Player.STATE_READY
    }

    fun setAdCompleted(completed: Boolean) {
        // When true, the next attach shows the end screen instead of starting playback, and play()
        // takes the replay branch.
        adCompleted = completed
    }

    fun clickCtaButton() {
        onClickCtaButton()
    }

    private fun isActivityAvailable(activity: Activity): Boolean {
        // Activity.isDestroyed exists from API 17, so older versions check only isFinishing.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            !(activity.isFinishing || activity.isDestroyed)
        } else !activity.isFinishing
    }

    // ********************************************************************************************
    // 리스너 영역
    // ********************************************************************************************

    // STATE_BUFFERING
    private fun onPlayerStateBuffering() {
        // A STATE_BUFFERING that arrives while a step is in progress is ignored.
        if (bufferingStep != 0) {
            return
        }
        if (showBufferingLog) Log.d(
            TAG,
            "버퍼링 시작, enablePlay = $enablePlay"
        )
        bufferingStep = 1
    }

    // STATE_READY
    private fun onPlayerStateReady() {
        // 처음 한번만 발생
        if (callReadyToPlay == 0) {
            // Fires once per attach, or again after a player error resets the counter.
            adListener?.onReadyToPlay()
            callReadyToPlay++

            if (activeOmsdk) {
                onStateReadyOmsdk()
            }
        }
        // In "atp" mode with visibility checks, the view starts play by itself, so the play button
        // is hidden.
        if (playtype == "atp") {
            if (useCheckViewability) {
                playButton.visibility = View.GONE
            }
        }

        // 버퍼링에서 Ready로 돌아오면 버퍼링 종료 처리를 한다.
        if (bufferingStep == 2) {
            if (showBufferingLog) Log.d(
                TAG,
                "Buffering has ended. enablePlay = $enablePlay"
            )
            if (activeOmsdk) {
                mediaEvents?.bufferFinish()
            }

            // Step 3 hands off to checkBufferingStep, which acts on the next timer tick once
            // enablePlay is true.
            bufferingStep = 3
            checkViewability()
        }
    }

    // STATE_ENDED
    private fun onPlayerStateEnded() {
        // 비디오 종료 -> 이것으로 완료 처리
        isVideoEnded = true
        // Marking the ad completed makes a later attach show the end screen and makes play()
        // replay.
        adCompleted = true
        showEndScreen()
        // Stopping the timer ends the visibility and buffering checks until replay restarts it.
        stopTimer()
        adListener?.onVideoEnded()

        if (activeOmsdk) {
            onStateEndedOmsdk()
        }

    }

    // ********************************************************************************************
    // OM SDK
    // ********************************************************************************************

    private fun initOmsdk() {
        val customReferenceData = ""

        // A malformed verification URL is rethrown as UnsupportedOperationException, so the
        // failure leaves onAttachedToWindow.
        adSession = try {
            AdSessionUtil.getNativeAdSession(context, customReferenceData, CreativeType.VIDEO, vastAd.verification)
        } catch (e: MalformedURLException) {
            if (showOmsdkLog) {
                Log.d(TAG, "setupAdSession failed", e)
            }
            throw UnsupportedOperationException(e)
        }

        mediaEvents = MediaEvents.createMediaEvents(adSession)
        adEvents = AdEvents.createAdEvents(adSession)

        // rootAdView was set in createStyledPlayerView, which ran earlier in onAttachedToWindow
        // while activeOmsdk was true.
        adSession?.registerAdView(rootAdView)
        adSession?.start()
    }

    private fun releaseOmsdk() {
        // Finishes the current session and drops all event objects, so OM SDK calls made after
        // this have no effect through the null-safe calls.
        adEvents = null
        mediaEvents = null
        adSession?.finish()
        adSession = null
    }

    private fun onStateReadyOmsdk() {
        // loaded 이벤트는 한번만 보낸다.
        if (!adEventsLoaded) {
            // Describes a non-skippable ad that plays by itself as a standalone placement.
            val vastProperties = VastProperties.createVastPropertiesForNonSkippableMedia(true, Position.STANDALONE)
            if (showOmsdkLog) Log.d(TAG, "adEvents.loaded() VastProperties = [$vastProperties]")
            adEvents?.loaded(vastProperties)
            adEventsLoaded = true
        }
    }

    private fun onStateEndedOmsdk() {
        if (showOmsdkLog) Log.d(TAG, "mediaEvents?.complete() called")
        // Reached only from STATE_ENDED, which is the source of the completion event; qtr4 sends
        // no OM SDK event.
        mediaEvents?.complete()
    }

    // 시작과 4분위 이벤트를 OMSDK로 보낸다.
    private fun sendQuartileOmsdk(event: String, duration: Long) {
        if (showOmsdkLog) {
            Log.d(TAG, "sendQuartileOmsdk() called with: event = [$event]")
            when (event) {
                "start" -> Log.d(
                    TAG, "mediaEvents?.start() called with: duration = [${duration.toFloat()}], volume = [0.0f]"
                )
                "qtr1" -> Log.d(TAG, "mediaEvents?.firstQuartile() called")
                "qtr2" -> Log.d(TAG, "mediaEvents?.midpoint() called")
                "qtr3" -> Log.d(TAG, "mediaEvents?.thirdQuartile() called")
            }
        }

        // Only "start" and three quartile keys map to OM SDK calls, and "start" also reports the
        // impression; any other key does nothing here.
        when (event) {
            "start" -> {
                mediaEvents?.start(duration.toFloat(), 0f)
                adEvents?.impressionOccurred()
            }

            "qtr1" -> mediaEvents?.firstQuartile()

            "qtr2" -> mediaEvents?.midpoint()

            "qtr3" -> mediaEvents?.thirdQuartile()

        }
    }

    private fun resumeOmsdk() {
        if (showOmsdkLog) {
            Log.d(TAG, "resumeOmsdk() called")
        }
        // Called from playVideo only when resuming from PAUSE or ERROR outside buffering.
        mediaEvents?.resume()
    }

    // ********************************************************************************************
    // Util 클래스
    // ********************************************************************************************
    private fun getPlayStateString(videoPlayState: VideoPlayState): String {
        // Log text only; NONE maps to an empty string.
        return when (videoPlayState) {
            VideoPlayState.STARTED -> {
                "Started"
            }

            VideoPlayState.PAUSE -> {
                "Pause"
            }

            VideoPlayState.RESUME -> {
                "Resume"
            }

            VideoPlayState.ENDED -> {
                "Ended"
            }

            VideoPlayState.ERROR -> {
                "Error"
            }

            else -> ""
        }
    }

    private fun getPlaybackStateString(playbackState: Int): String {
        // Log text only; any value outside the four states maps to an empty string.
        return when (playbackState) {
            Player.STATE_IDLE -> {
                "State_Idle"
            }

            Player.STATE_BUFFERING -> {
                "State_Buffering"
            }

            Player.STATE_READY -> {
                "State_Ready"
            }

            Player.STATE_ENDED -> {
                "State_Ended"
            }

            else -> ""
        }
    }

    interface AdListener {
        /**
         * The view calls these for playback milestones, pauses, errors and CTA taps; callbacks can
         * repeat, as onPause does on each pause.
         */
        fun onVideoStarted()
        fun onResume()
        fun onPause()
        fun onReplay()
        fun onVideoEnded()
        fun onLanding()
        fun onError()
        fun onReadyToPlay()

        /**
         * Default empty bodies let implementers skip the buffering callbacks.
         */
        fun onBufferingStart() {}
        fun onBufferingEnd() {}
    }
}
