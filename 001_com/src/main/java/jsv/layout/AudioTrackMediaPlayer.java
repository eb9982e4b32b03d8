/*
 * Plays an audio source by decoding it on a worker thread into a DecodedAudio, downloading it
 * first when it is an http or https URI, and then handing the result to a PlayerWrapper on the
 * main thread. setSrc clears the prepared flag, releases any current wrapper, reports a load-start
 * event and starts decodeSource. When decoding succeeds and the source is still current and
 * enabled, onDecoded reports a load event, builds a new wrapper and replays the stored repeat,
 * paused and volume settings. The modifier setters always record their value but only touch the
 * wrapper once prepared is true. Audio focus is requested on resume and abandoned on disable, and
 * focus changes and player info codes are forwarded to the callback as events.
 */
package jsv.layout;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

public class AudioTrackMediaPlayer implements MediaPlayerControl {

	/**
	 * Receives MediaEvent names with an optional JSON payload; completion, focus gain and several
	 * info events pass null.
	 */
	public interface EventCallback
	{
		public void onEvent(String event,JSONObject ext);
	}

	/**
	 * Holds an AudioFocusRequest on API 26 and later, or the change listener on older versions;
	 * null means no focus is held, so requestAudioFocus asks at most once until abandonAudioFocus
	 * clears it.
	 */
	protected Object audioFocus = null;
	private EventCallback eventListener = null;
	private PlayerWrapper mediaPlayer;
	private Context context;

	private boolean repeat = false;
	private boolean paused = true;
	private boolean muted = false;
	private float volume = 1.0f;

	/**
	 * Set false by setSrc and true by onDecoded; while false the modifier setters only store their
	 * values.
	 */
	private AtomicBoolean prepared = new AtomicBoolean(false);

	private int durationMs = 0;
	/**
	 * Tracks playback as inferred from info events and completion, so that a resume event is not
	 * sent twice.
	 */
	private boolean playing = false;
	private Handler mainHandler = new Handler(Looper.getMainLooper());
	/**
	 * The latest source passed to setSrc; a posted decode result is applied only if this still
	 * refers to the string its decode started with.
	 */
	private String sourceUri = null;
	/**
	 * Checked by the posted decode result, so disabling the player before decoding ends discards
	 * that result.
	 */
	private boolean enabled = false;
	private DownloadManagerProxy request;
	private AudioDecoder.DecodedAudio decodedAudio;

	public AudioTrackMediaPlayer(Context context, DownloadManagerProxy request, EventCallback listener) {
		this.context = context;
		this.eventListener = listener;
		this.request  = request;
	}

	@Override
	public void setAspectRatio(String aspectRatio) {
		Log.d("AudioTrackMedia", "setAspectRatio: no need");
	}

	@Override
	public void setEnablePlayer(boolean enable) {
		Log.d("AudioTrackMedia", "set enable player " + enable);
		// Release and focus abandonment happen only when a wrapper exists; the flag is updated in
		// every case.
		if(!enable && mediaPlayer != null) {
			releasePlayer();
			abandonAudioFocus();
		}
		enabled = enable;
	}

	@Override
	public void setMutedModifier(boolean muted) {
		this.muted = muted;
		// Before decoding finishes only the field is kept; applyModifiers replays it once the
		// wrapper exists.
		if (!prepared.get())
			return;
		if(mediaPlayer != null)
		{
			// Muting zeroes both channels without touching the stored volume, so unmuting restores
			// the last volume.
			if(this.muted)
				mediaPlayer.setVolume(0, 0);
			else
				mediaPlayer.setVolume(volume, volume);
		}
	}

	@Override
	public void setPausedModifier(boolean paused) {
		Log.d("AudioTrackMedia", "setPausedModifier " + paused);
		this.paused = paused;
		if (!prepared.get())
			return;
		if(mediaPlayer != null)
		{
			if(this.paused)
				mediaPlayer.pause();
			else {
				// Focus is requested on each resume, but requestAudioFocus does nothing while a
				// request is already held.
				requestAudioFocus();
				mediaPlayer.start();
			}
		}
	}

	@Override
	public void setPlayInBackground(boolean background) {
	}

	@Override
	public void setPreDownload(boolean predownload) {
	}

	@Override
	public void setRateModifier(float rate) {
	}

	@Override
	public void setRepeatModifier(boolean repeat) {
		Log.d("AudioTrackMedia", "set repeat " + repeat);
		this.repeat = repeat;
		if (!prepared.get())
			return;
		if(mediaPlayer != null)
			mediaPlayer.setLoopCount(this.repeat ? -1 : 1);
	}

	@Override
	public void setRotation(int rotation) {
		Log.d("AudioTrackMedia", "setRotation: no need");
	}

	@Override
	public void setSrc(String uriString)
	{
		// Cleared first so modifier calls made during the new decode do not act on a wrapper for
		// the old source.
		prepared.set(false);
		boolean isNetwork = uriString.startsWith("http://") || uriString.startsWith("https://");
		boolean isFile = uriString.startsWith("file://") || uriString.startsWith("content://");
		Log.d("AudioTrackMedia", "isNetwork=" + isNetwork + " uriString=" + uriString);
		sourceUri = uriString;

		if (mediaPlayer != null)
		{
			releasePlayer();
		}

		durationMs = 0;

		// The strings about:blank and about:null, in any case, clear the source: the wrapper is
		// already released above, and with enabled false any pending decode result is dropped.
		if (!uriString.equalsIgnoreCase("about:blank") && !uriString.equalsIgnoreCase("about:null"))
		{
			// Enabled before decoding starts, since a result that arrives while disabled is thrown
			// away.
			setEnablePlayer(true);

			// Matches both "a.mp3" and "a.mp3?x=1"; the property is set through reflection and a
			// failure is only logged.
			if (uriString.endsWith(".mp3") || uriString.contains(".mp3?"))
			{
				Log.d("AudioTrackMedia", "MediaView third.get.socmediaplayer ");
				setSystemProperty("third.get.socmediaplayer", "true");
			}

			Map<String, Object> event = new HashMap<String, Object>();
			Map<String, Object> detail = new HashMap<String, Object>();
			detail.put("uri", uriString);
			detail.put("isNetwork", isNetwork);
			event.put("src", detail);
			eventListener.onEvent(MediaEvent.EVENT_LOAD_START.toString(), new JSONObject(event));

			// 解码下载/本地媒资
			decodeSource(uriString);
		}
		else
		{
			Log.i("AudioTrackMedia", "MediaView.setSrc() is abort. uri=" + uriString);
			setEnablePlayer(false);
		}
	}

	@Override
	public void setStartTime(int seconds) {
	}

	@Override
	public void setStyle(String json) {
		Log.d("AudioTrackMedia", "setStyle: no need");
	}

	@Override
	public void setTimeUpdateLess(boolean val) {
	}

	@Override
	public void setVolumeModifier(float volume) {
		this.volume = volume;
		// Routed through setMutedModifier so a new volume reaches the wrapper only when not muted.
		setMutedModifier(muted);
	}

	@Override
	public void stop() {
	}

	/**
	 * Payload is {"error":{"what":1,"extra":-1004}} for a failed download; it is called directly
	 * from the decode thread, so the callback then runs off the main thread.
	 */
	private void onError(int what, int extra)
	{
		Log.d("AudioTrackMedia", "MediaView.onError()");
		Map<String, Object> error = new HashMap<String, Object>();
		error.put("what", what);
		error.put("extra", extra);

		Map<String, Object> detail = new HashMap<String, Object>();
		detail.put("error", error);

		eventListener.onEvent(MediaEvent.EVENT_ERROR.toString(), new JSONObject(detail));
	}

	private void onComplete()
	{
		Log.d("AudioTrackMedia", "on complete");
		playing = false;
		eventListener.onEvent(MediaEvent.EVENT_END.toString(), null);
	}

	/**
	 * Runs on the main thread through mainHandler after the source and enabled checks have passed.
	 */
	private void onDecoded(AudioDecoder.DecodedAudio result)
	{
		prepared.set(true);
		durationMs = (int)result.durationMs;

		Map<String, Object> naturalSize = new HashMap<String, Object>();
		naturalSize.put("width", 0);
		naturalSize.put("height", 0);
		naturalSize.put("orientation", "landscape"); // landscape portrait

		Map<String, Object> detail = new HashMap<String, Object>();
		// Reported in seconds, so a 2500 ms decode gives 2.5.
		detail.put("duration", ((double)durationMs) / 1000.0f);
		detail.put("currentTime", 0); // 当前时间
		detail.put("naturalSize", naturalSize);
		detail.put("canPlayFastForward", true);
		detail.put("canPlaySlowForward", true); // 是否缓慢快进
		detail.put("canPlaySlowReverse", true); // 是否缓慢回退
		detail.put("canPlayReverse", true);
		detail.put("canPlayFastForward", true);
		detail.put("canStepBackward", true); // 是否支持步进
		detail.put("canStepForward", true); // 向前步进
		eventListener.onEvent(MediaEvent.EVENT_LOAD.toString(), new JSONObject(detail));

		// The old wrapper is released before being replaced, so two wrappers never coexist.
		releasePlayer();
		mediaPlayer = new PlayerWrapper(result);
		mediaPlayer.setOnCompletionListener(() -> onComplete());
		// prepared is already true here, so the replayed settings take effect; since paused starts
		// true, playback begins only after setPausedModifier(false).
		applyModifiers();
	}

	private void applyModifiers()
	{
		// Repeat is set before the pause state, which may start playback and request focus; volume
		// is applied last.
		setRepeatModifier(repeat);
		setPausedModifier(paused);
		setVolumeModifier(volume);
	}

	private void releasePlayer() {
		if(mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}


	/**
	 * Gain sends a gain event with a null payload, while the three loss kinds send a loss event
	 * with {"change":code}; other codes are ignored.
	 */
	private void onAudioFocusChange(int focusChange) {
		Log.d("AudioTrackMedia", "onAudioFocusEvent changed=" + focusChange);
		switch (focusChange)
		{
			case AudioManager.AUDIOFOCUS_GAIN:
				eventListener.onEvent(MediaEvent.EVENT_AUDIO_FOCUS_GAIN.toString(), null);
				break;
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
			case AudioManager.AUDIOFOCUS_LOSS:
				JSONObject params = new JSONObject();
				try {
					params.put("change", focusChange);
				} catch (JSONException e) {
					Log.e("AudioTrackMedia", "Json error:", e);
					// If the payload cannot be built, the loss event is still sent, but with null.
					params = null;
				}
				eventListener.onEvent(MediaEvent.EVENT_AUDIO_FOCUS_LOSS.toString(), params);
				break;
			default:
				break;
		}
	}

	private void requestAudioFocus()
	{
		if(audioFocus == null)
		{
			final AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
			AudioManager.OnAudioFocusChangeListener listener = (focusChange) -> onAudioFocusChange(focusChange);
			// The object stored in audioFocus must match the branch that abandonAudioFocus takes
			// under the same SDK check.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			{
				AudioAttributes playbackAttributes = new AudioAttributes.Builder()
						.setUsage(AudioAttributes.USAGE_MEDIA)
						.setContentType(AudioAttributes.CONTENT_TYPE_MOVIE)
						.build();
				AudioFocusRequest focusRequest =
						new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
								.setAudioAttributes(playbackAttributes)
								.setAcceptsDelayedFocusGain(true)
								.setWillPauseWhenDucked(true)
								.setOnAudioFocusChangeListener(
										listener,new Handler(Looper.getMainLooper()))
								.build();
				// The request result is not checked; audioFocus is stored either way, so no later
				// call requests again.
				audioManager.requestAudioFocus(focusRequest);
				audioFocus = focusRequest;
			}
			else
			{
				audioManager.requestAudioFocus(listener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
				audioFocus = listener;
			}
		}
	}

	private void abandonAudioFocus()
	{
		if (audioFocus != null)
		{
			AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
			// The cast relies on requestAudioFocus having stored the matching type under the same
			// SDK check.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
				audioManager.abandonAudioFocusRequest((AudioFocusRequest)audioFocus);
			else
				audioManager.abandonAudioFocus((AudioManager.OnAudioFocusChangeListener)audioFocus);
			audioFocus = null;
		}
	}

	private void handlePlayerEvent(int what, int extra)
	{
		Log.v("AudioTrackMedia", "MediaView.onPlayerEvent() what=" + what + " extra=" + extra);

		switch (what) {
			case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
				Log.d("AudioTrackMedia", "MediaView.onPlayerEvent() what=MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START");
				playing = true;
				eventListener.onEvent(MediaEvent.EVENT_READY_FOR_DISPLAY.toString(), null);
				break;
			case MediaPlayer.MEDIA_INFO_BUFFERING_START:
				Log.d("AudioTrackMedia", "MediaView.onPlayerEvent() what=MediaPlayer.MEDIA_INFO_BUFFERING_START");
				playing = false;
				eventListener.onEvent(MediaEvent.EVENT_STALLED.toString(), null);
				break;
			case MediaPlayer.MEDIA_INFO_BUFFERING_END:
				Log.d("AudioTrackMedia", "MediaView.onPlayerEvent() what=MediaPlayer.MEDIA_INFO_BUFFERING_END");
				playing = true;
				eventListener.onEvent(MediaEvent.EVENT_RESUME.toString(), null);
				break;
			case MediaPlayer.MEDIA_INFO_METADATA_UPDATE:
				Log.d("AudioTrackMedia", "MediaView.onPlayerEvent() what=MediaPlayer.MEDIA_INFO_METADATA_UPDATE");
				Map<String, Object> detail = new HashMap<String, Object>();
				detail.put("eventExt", "videoMetadataUpdate");
				eventListener.onEvent(MediaEvent.EVENT_EXT.toString(), new JSONObject(detail));
				break;
			// These codes send a resume event only when not already playing, then fall through to
			// default, which just breaks.
			case 1017:
			case 10086:
				if(!playing)
				{
					playing = true;
					eventListener.onEvent(MediaEvent.EVENT_RESUME.toString(),null);
				}
			default:
				break;
		}
	}
	////////////////////////////////////////////////////////////////
	//
	// Media player wrapper
	//
	////////////////////////////////////////////////////////////////

	@Override
	public void seek(int val) {
		Log.d("AudioTrackMedia", "do not support seek.");
	}

	@Override
	public void setLayoutParams(int left, int top, int width, int height) {
		Log.d("AudioTrackMedia", "setLayoutParams: no need");
	}

	@Override
	public void onPlayerEvent(int what, int extra) {
		handlePlayerEvent(what, extra);
	}

	///////////////////////////////////////////////////
	//
	// utils
	//
	///////////////////////////////////////////////////

	private static void setSystemProperty(String param, String value)
	{
		try
		{
			// SystemProperties is reached through reflection; any exception is logged with the key
			// and otherwise ignored.
			Class spClz = Class.forName("android.os.SystemProperties");

			Method method = spClz.getMethod("set",
					new Class[]{String.class, String.class});

			method.invoke(spClz, new Object[]{param, value});
		} catch (Exception e)
		{
			Log.e("AudioTrackMedia", "setSystemProperty() failed...("+param+")");
		}
	}

	////////////////////////////////////////////////////////////////
	//
	// Decoder
	//
	////////////////////////////////////////////////////////////////
	private void decodeSource(final String uriString)
	{
		// Each call starts its own thread with no cancellation; results for stale sources are
		// filtered on the main thread.
		new Thread(() -> {
			boolean isNetwork = uriString.startsWith("http://") || uriString.startsWith("https://");
			String fileName = uriString;
			Log.d("AudioTrackMedia", "load " + uriString);
			if(isNetwork)
			{
				File fileDownloaded = downloadFile(uriString);
				if(fileDownloaded == null)
				{
					Log.d("AudioTrackMedia", "retry download " + uriString);
					// A failed download is retried once before being reported.
					fileDownloaded = downloadFile(uriString);
				}

				if(fileDownloaded != null) {
					fileName = fileDownloaded.getAbsolutePath();
				} else {
					// An empty name marks the download failure that leads to error extra -1004.
					fileName = "";
				}
				Log.d("AudioTrackMedia", "download file " + fileName);
			}
			AudioDecoder.DecodedAudio result = null;
			if(!fileName.isEmpty())
			{
				long start = SystemClock.uptimeMillis();
				if(fileName.startsWith("content://")) {
					Uri uri = Uri.parse(fileName);
					result = AudioDecoder.decode(context, uri);
				}
				else
					result = AudioDecoder.decode(fileName);
				long end = SystemClock.uptimeMillis();
				Log.d("AudioTrackMedia", "decode cost="+(end-start));
				// Status 0 counts as success; any other value is logged and reported as error
				// extra -1010.
				if(result.status == 0) {
					AudioDecoder.DecodedAudio finalResult = result;
					mainHandler.post(() -> {
						if (sourceUri != uriString)
							return;
						if(!enabled) {
							Log.d("AudioTrackMedia", "give up decode result");
							return;
						}
						// 准备好了
						decodedAudio = finalResult;
						onDecoded(finalResult);
					});
				}
				else {
					Log.d("AudioTrackMedia", "decode error " + result.status);
					onError(1, -1010);
				}
			} else {
				Log.d("AudioTrackMedia", "download error ");
				onError(1, -1004);
			}
		}).start();
	}

	private File downloadFile(String uriString)
	{
		FileDownloader downloader = new FileDownloader(request);
		downloader.download(uriString, null,null, true, 0);
		// A null file from the downloader is how decodeSource detects a failed download.
		return downloader.getFile();
	}

}
