/*
 * An abstract camera preview view that opens an android.hardware.Camera, sets its preview size,
 * frame rate, focus, exposure, flash and color effect, and feeds a Recorder with video settings
 * and with PCM audio from an AudioRecordThread. The usual order is openCamera, then
 * configureCamera (configurePreview, then applyCameraParameters), then the subclass's
 * startPreview; startRecord prepares the recorder but only starts once previewStarted is set,
 * otherwise recordRequested holds the start until startPendingRecord. Face detection flows from
 * FaceTracker to FaceMessageHandler to FaceDrawTask to FaceOverlay. An OSD overlay is rendered by
 * OSDBuilder and pushed into the recorder by OsdUpdater every 100 ms. Rotation combines the
 * orientation field with the camera-relative display rotation from calcOrientation.
 */
package com.rd.recorder;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.rd.lib.utils.CoreUtils;
import com.rd.lib.utils.LogUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("deprecation")
abstract class BaseCameraView extends FrameLayout implements  Handler.Callback {
	/**
	 * True when the total rotation is 90 or 270; for example orientation 0 with display rotation
	 * 90 gives 90 % 180 = 90, so sideways.
	 */
	public boolean isSideways() {
		return (getTotalRotation() % 180) != 0;
	}
	/**
	 * Device orientation in degrees, added to the display rotation by getTotalRotation; only
	 * setOrientation changes it, and only while not recording.
	 */
	protected int orientation = 0;

	/**
	 * Lets the OSD builder re-lay out its view; does nothing when no OSD is attached.
	 */
	protected void onOrientationChanged() {
		if (null != osdBuilder) {
			osdBuilder.onOriChange(osdView);
		}
	}

	/**
	 * Set through setZoomHandler; openCamera hands it each newly opened camera and
	 * applyCameraParameters reads its zoom value back into the parameters.
	 */
	protected ICameraZoomHandler zoomHandler;
	/**
	 * Shared by the video path, the audio thread and OsdUpdater, which locks on this object while
	 * pushing overlay bitmaps.
	 */
	protected final Recorder recorder;
	protected int cameraId;
	/**
	 * Remembered so that applyCameraParameters applies it again whenever a camera is reopened.
	 */
	private String colorEffect = Camera.Parameters.EFFECT_NONE;
	/**
	 * Uses this view as its callback, so handleMessage receives the messages Recorder sends
	 * through it.
	 */
	private Handler handler;
	protected ICustomData customData;
	protected int displayOrientation = 90;

	protected void onCameraReady() {
	}

	protected abstract void setCustomData(ICustomData data);

	/**
	 * Rebuilds the overlay view for the current sideways state and recomputes OsdUpdater's sizes;
	 * either part is skipped when not set up.
	 */
	public void refreshOverlay() {
		if (null != osdBuilder) {
			osdBuilder.refresh(osdView, isSideways());
		}
		if (null != osdUpdater) {
			osdUpdater.refresh();
		}
	}


	protected abstract int[] computeCaptureSize();

	/**
	 * Refreshes the OSD and re-initialises FaceOverlay with the current rotation and preview size.
	 */
	Runnable refreshRunnable = new Runnable() {

		@Override
		public void run() {
			refreshOverlay();
			updateVideoOrientation();

		}
	};
	/**
	 * True when either shake-triggered focus flag is on; it decides whether the view starts and
	 * stops ShakeSensor at all.
	 */
	private boolean autoFocusAny = false;
	private boolean autoFocus = false;
	private boolean autoFocusRecording = false;

	public BaseCameraView(Context context) {
		super(context);
		// Texture-based subclasses show faces and fit the OSD to the screen, and they get a larger
		// fallback preview size below.
		this.textureMode = this instanceof CameraTextureView;

		// The orientation listener exists only when orientation tracking is enabled globally; it
		// is enabled and disabled with window visibility.
		if (RecorderManager.orientationEnabled) {
			orientationListener = new OrientationListener(context.getApplicationContext(), SensorManager.SENSOR_DELAY_NORMAL);
		}
		autoFocus = RecorderManager.getSettings().isEnableAutoFocus();
		autoFocusRecording = RecorderManager.getSettings().isEnableAutoFocusRecording();
		autoFocusAny = autoFocus || autoFocusRecording;

		recordRequested = false;
		faceHandler = new FaceMessageHandler();
		if (textureMode) {
			// previewSize is the fallback used by configurePreview when reading the camera's
			// parameters fails.
			previewSize = new int[]{1280, 720};
		} else {
			previewSize = new int[]{640, 480};
		}
		// The handler must exist before the Recorder, since the Recorder is given it to report
		// back to handleMessage.
		handler = new Handler(this);
		recorder = new Recorder(context, 0, handler);
		faceTracker = new FaceTracker(faceHandler);
		// The front camera is chosen only when the device has more than one camera and settings
		// ask for it; otherwise the back camera.
		if (getCameraCount() > 1) {
			if (RecorderManager.getSettings().isEnableFront()) {
				cameraId = Camera.CameraInfo.CAMERA_FACING_FRONT;
			} else {
				cameraId = Camera.CameraInfo.CAMERA_FACING_BACK;
			}

		} else {
			cameraId = Camera.CameraInfo.CAMERA_FACING_BACK;
		}
	}

	protected FaceMessageHandler faceHandler = null;
	/**
	 * Last bitmap produced by FaceDrawTask from the most recent detected faces; cleared by
	 * clearFaceOverlay.
	 */
	protected Bitmap faceBitmap = null;

	public void clearFaceOverlay() {
		FaceOverlay.clear();
		faceBitmap = null;
	}

	/**
	 * Handles message 501 carrying a Camera.Face[] in obj, as sent by FaceTracker, and turns it
	 * into a draw on this handler's thread.
	 */
	class FaceMessageHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 501:
				Camera.Face[] faces = (Camera.Face[]) msg.obj;
				// faceDrawTask exists only after startFaceDetection succeeded and until release,
				// so faces arriving outside that window are dropped.
				if (null != faceDrawTask) {
					faceDrawTask.setFaces(faces);
					// The single task is re-aimed at the newest faces and any pending run is
					// removed first, so at most one draw is queued and it uses the latest array.
					faceHandler.removeCallbacks(faceDrawTask);
					faceHandler.post(faceDrawTask);
				}
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	}

	private class FaceDrawTask implements Runnable {
		Camera.Face[] faces;

		public void setFaces(Camera.Face[] faces) {
			this.faces = faces;
		}

		@Override
		public void run() {
			// Runs on the face handler's thread and replaces faceBitmap with a drawing of the
			// faces last passed to setFaces.
			faceBitmap = FaceOverlay.drawFaces(faces);
		}
	}

	private FaceDrawTask faceDrawTask;
	/**
	 * Derived in the constructor from whether this view is a CameraTextureView; it also decides
	 * how OsdUpdater sizes its capture.
	 */
	private boolean textureMode = true;
	private FaceTracker faceTracker;

	public void setZoomHandler(ICameraZoomHandler handler) {
		this.zoomHandler = handler;
	}

	public abstract boolean switchCamera();

	protected abstract void updateOrientation();

	public void restartPreview() {
	}

	/**
	 * Asks for a screenshot of the next preview frame.
	 */
	protected void takeShot() {
		setCaptureRequested(true);
	}

	public void shutdown() {
	}

	public void updateLayout() {
		RecorderManager.notifyPreviewReady();
	}

	public boolean isFaceShowEnabled() {
		return textureMode;
	}

	protected void onReset() {
	}

	protected void recycleBitmap() {
	}

	protected void onDetach() {
	}

	protected boolean isViewPrepared() {
		return false;
	}

	public List<String> getLevels() {
		return null;
	}

	public void cancelPendingStart() {
	}

	public void setBeautifyLevel(String level) {
	}

	public void refresh() {
	}

	protected void setNewConfig() {
	}

	protected void resumeFrameSave() {
	}

	public void setMirror(boolean mirror) {
	}

	public boolean isRecording() {
		if (null == recorder) {
			return false;
		}
		return recorder.isRunning();
	}

	/**
	 * While an audio thread exists its running flag is the answer; otherwise the recorder's
	 * preparing state is, and with no recorder it is false.
	 */
	public boolean isCapturing() {
		if (null != audioThread) {
			return audioThread.isRunning();
		}
		if (null == recorder) {
			return false;
		}
		return recorder.isPreparing();
	}

	public boolean isPaused() {
		if (null == recorder) {
			return false;
		}
		return recorder.isPaused();
	}

	protected void refreshBeautify(boolean isOn) {
	}

	private CameraConfig.PreviewSize previewConfig;

	/**
	 * Lazily cached from settings; openCamera, clearEncodeParams and release drop the cache so the
	 * next call reads settings again. configurePreview writes size and facing into the returned
	 * object.
	 */
	protected CameraConfig.PreviewSize getPreviewSize() {
		if (null == previewConfig) {
			previewConfig = RecorderManager.getSettings().getPreviewSize();
		}
		return previewConfig;
	}

	void clearEncodeParams() {
		previewConfig = null;
	}

	@TargetApi(9)
	public int getCameraCount() {
		// Older platforms without the multi-camera API are treated as having one camera.
		if (CoreUtils.hasFroyo()) {
			return Camera.getNumberOfCameras();
		} else {
			return 1;
		}

	}

	protected void openCamera() {
		try {
			// Dropping the cached preview config makes configurePreview start from the current
			// settings for this camera.
			previewConfig = null;
			if (CoreUtils.hasFroyo()) {
				camera = Camera.open(cameraId);
			} else {
				camera = Camera.open();
			}
			// Parameters are configured before the subclass starts the preview, and the zoom
			// handler is attached only after that succeeds.
			configureCamera();
			startPreview();
			if (zoomHandler != null) {
				zoomHandler.setMainCamera(camera);
				zoomHandler.initializeZoom();
			}
		} catch (Exception ex) {
			// Any failure leaves camera null, so isCameraAvailable reports false, and the error is
			// reported with code -2.
			this.camera = null;
			RecorderManager.notifyError(getContext(), 0,
					new RecorderStateException(-2, ex.getMessage()));
		}

	}

	protected void onViewReady() {
	}

	protected void startPreview() throws IOException {
	}

	protected void configureCamera() {
		// Preview size goes first because applyCameraParameters and the recorder both depend on
		// the size and facing it stores.
		configurePreview();
		applyCameraParameters();

		CameraConfig.PreviewSize src = getPreviewSize();
		CameraConfig.PreviewSize dst = getPreviewSize();
		dst.setFront(src.isFront());
		// Frame rate is capped at 30 before the config reaches the recorder; a configured 60
		// becomes 30, while 25 stays 25.
		dst.setFrameRate(Math.min(30, dst.getFrameRate()));
		recorder.setVideoConfig(dst);
		recorder.setSwitchOption(RecorderManager.getSettings().isEnableHW());
		recorder.setAudioConfig(RecorderManager.getSettings().getAudioConfig());
		// The recorder gets the same total rotation used for the preview, so recorded frames match
		// what is shown.
		recorder.setOrientation(getTotalRotation());
	}

	protected void configurePreview() {
		CameraConfig.PreviewSize src = getPreviewSize();
		// Fallback size from the constructor, used when the low-preview path finds nothing or
		// reading parameters fails.
		int defaultW = previewSize[0];
		int defaultH = previewSize[1];

		try {
			Camera.Parameters parameters = camera.getParameters();
			parameters.setExposureCompensation(RecorderManager.getSettings().getExposureCompensation());
			// Low-preview mode (from settings or the device check) always uses chooseDefaultSize;
			// otherwise the configured size is matched against the supported list by chooseSize.
			if (RecorderManager.getSettings().isEnableLowPreview() || RecorderManager.isDeviceLowBeautifyEnabled()) {
				Camera.Size size = chooseDefaultSize(parameters.getSupportedPreviewSizes());
				if (null != size) {
					parameters.setPreviewSize(size.width, size.height);

					src.setSize(size.width, size.height);
				} else {
					parameters.setPreviewSize(defaultW, defaultH);
					src.setSize(defaultW, defaultH);
				}
			} else {
				// Camera.Size is an inner class of Camera, so an instance needs an open camera to
				// be created.
				Camera.Size size = camera.new Size(src.getWidth(), src.getHeight());
				chooseSize(size, parameters.getSupportedPreviewSizes());
				src.setSize(size.width, size.height);
				parameters.setPreviewSize(src.getWidth(), src.getHeight());
			}
			parameters.setRecordingHint(RecorderManager.getSettings().isEnableRecordingHint());
			camera.setParameters(parameters);
		} catch (Exception e) {
			e.printStackTrace();
			LogHelper.LogWriter.writeLog(toString() + "preparePreview-Exception" + e.getMessage() + "..");
			LogUtil.e("CameraCoderBaseView", "preparePreview->" + e.getMessage() + "..");
			// After a failure the parameters are fetched again and the size search restarts from
			// the fallback previewSize rather than the configured size.
			Camera.Size size = camera.new Size(defaultW, defaultH);

			Camera.Parameters parameters = camera.getParameters();
			parameters.setRecordingHint(RecorderManager.getSettings().isEnableRecordingHint());
			if (RecorderManager.getSettings().isEnableLowPreview() || RecorderManager.isDeviceLowBeautifyEnabled()) {

				Camera.Size cc = chooseDefaultSize(parameters.getSupportedPreviewSizes());
				if (null != cc) {
					parameters.setPreviewSize(cc.width, cc.height);

					src.setSize(cc.width, cc.height);
				} else {
					chooseSize(size, parameters.getSupportedPreviewSizes());
					parameters.setPreviewSize(size.width, size.height);
					src.setSize(size.width, size.height);
				}
			} else {

				chooseSize(size, parameters.getSupportedPreviewSizes());
				parameters.setPreviewSize(size.width, size.height);
				src.setSize(size.width, size.height);
			}
			parameters.setExposureCompensation(RecorderManager.getSettings().getExposureCompensation());

			camera.setParameters(parameters);
		}
		// Facing is read from CameraInfo for cameraId, so the cached config reports front or back
		// correctly for later calls such as isFrontCamera and focusAt.
		if (CoreUtils.hasFroyo()) {
			Camera.CameraInfo info = new Camera.CameraInfo();
			Camera.getCameraInfo(cameraId, info);
			src.setFront(info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT);
		} else {
			src.setFront(false);
		}
		refreshBeautify(RecorderManager.getSettings().isEnableBeautify());
		RecorderManager.notifyPreviewReady();
	}

	protected Runnable resetRunnable = new Runnable() {

		@Override
		public void run() {
			RecorderManager.notifyPreviewReady();
		}
	};

	/**
	 * Always returns 640 wide: 640x360 when the camera lists that size, otherwise 640x480. For
	 * example a list holding 1280x720 and 640x360 gives 640x360.
	 */
	private Camera.Size chooseDefaultSize(List<Camera.Size> sizes) {
		int l = sizes.size();
		Camera.Size size = camera.new Size(640, 480);
		Camera.Size csize = null;
		for (int i = 0; i < l; i++) {
			csize = sizes.get(i);
			if (csize.width == 640) {
				if (csize.height == 360) {
					size.height = csize.height;
					break;
				}
			}
		}

		return size;
	}

	/**
	 * Posted to start face detection later; releaseCamera removes it from the face handler so it
	 * cannot run on a released camera.
	 */
	Runnable faceDetectRunnable = new Runnable() {

		@Override
		public void run() {
			startFaceDetection();
		}
	};
	protected boolean faceDetectionActive = false;
	public boolean isFaceDetectionActive() {
		return faceDetectionActive;
	}

	/**
	 * When the camera-relative display rotation is 90 or 270, width and height are swapped for
	 * FaceOverlay; a 1280x720 preview is then given as 720x1280.
	 */
	public void updateVideoOrientation() {
		CameraConfig.PreviewSize config = getPreviewSize();
		if ((getDisplayRotation() % 180) != 0) {
			FaceOverlay.init(getContext(), cameraId, (getTotalRotation()), config.getHeight(),
					config.getWidth());
		} else {
			FaceOverlay.init(getContext(), cameraId, getTotalRotation(), config.getWidth(), config.getHeight());
		}
	}

	/**
	 * faceDetectionOn stops a second start on a running detector; the listener is set before
	 * starting, and the draw task is created only once starting succeeds. Returns whether
	 * detection is active.
	 */
	public boolean startFaceDetection() {
		try {
			if (null != camera) {
				updateVideoOrientation();

				if (!faceDetectionOn) {
					try {
						camera.setFaceDetectionListener(faceTracker);
						camera.startFaceDetection();
						faceDetectionOn = true;
						faceDetectionActive = true;
						faceDrawTask = new FaceDrawTask();
					} catch (Exception exp) {
						exp.printStackTrace();
						faceDetectionOn = false;
						faceDetectionActive = false;
					}
				}
			}
		} catch (Exception exp) {
			exp.printStackTrace();
			faceDetectionOn = false;
			faceDetectionActive = false;
		}
		return faceDetectionActive;
	}

	private boolean faceDetectionOn = false;

	protected boolean stopFaceDetection() {
		// The camera is told to stop only when detection was both started and active; the overlay
		// is cleared and onStopped runs in every case, and the result is true.
		if (null != camera && faceDetectionOn && faceDetectionActive) {
			try {
				camera.stopFaceDetection();
			} catch (Exception exception) {
				exception.printStackTrace();
			}
			camera.setFaceDetectionListener(null);
		}
		faceDetectionOn = false;
		onStopped();
		clearFaceOverlay();
		return true;
	}

	protected void onStopped() {
	}

	public boolean isFacing() {
		return faceDetectionOn;
	}

	// 选择视频尺寸
	private void chooseSize(Camera.Size videoSize, List<Camera.Size> sizeMap) {
		// First pass keeps supported sizes with exactly the same aspect ratio whose longer side is
		// at least the requested longer side and at most 1280; the last such size in list order
		// wins, unless the exact requested size is present. Example: asking 1280x720 with
		// 1920x1080, 1280x720 and 960x540 listed keeps only 1280x720.
		float tem;
		float ratio = (float) videoSize.width / videoSize.height;
		boolean find = false;
		int size = sizeMap.size();
		int vidio_w = videoSize.width, vidio_h = videoSize.height;
		int vidioMax = Math.max(vidio_w, vidio_h);
		int val_max;

		Camera.Size pas_size = null;
		List<Camera.Size> pas_sizes = new ArrayList<Camera.Size>();
		for (int k = 0; k < size; k++) {
			Camera.Size item = sizeMap.get(k);
			tem = (float) item.width / item.height;
			val_max = Math.max(item.width, item.height);
			if (tem == ratio && vidioMax <= val_max && val_max <= 1280) {
				videoSize.width = item.width;
				videoSize.height = item.height;
				find = true;
				pas_sizes.add(item);
			}
		}
		if (find) {
			int l = pas_sizes.size();
			for (int i = 0; i < l; i++) {
				pas_size = pas_sizes.get(i);
				if (pas_size.width == vidio_w) {
					if (vidio_h == pas_size.height) {
						videoSize.width = pas_size.width;
						videoSize.height = pas_size.height;
					}
				}
			}
		}
		// Second pass, only when nothing matched: if the requested width is 640, the first
		// same-ratio size no wider than 640 is taken; failing both passes the result is 640x480.
		if (!find) {
			for (int k = 0; k < size; k++) {
				Camera.Size item = sizeMap.get(k);
				tem = (float) item.width / item.height;
				if (item.width <= vidio_w && tem == ratio) {
					if (videoSize.width == 640) {
						videoSize.width = item.width;
						videoSize.height = item.height;
						find = true;
						break;
					}
				}
			}
		}
		if (!find) {
			videoSize.width = 640;
			videoSize.height = 480;
		}
	}

	/**
	 * Returns -1 with no recorder, -2 when not recording, -3 when already paused, otherwise the
	 * recorder's own result.
	 */
	public int pauseLocal() {
		if (null == recorder) {
			return -1;
		}
		if (!recorder.isRunning()) {
			return -2;
		}
		if (recorder.isPaused()) {
			return -3;
		}
		return recorder.pauseRecord();
	}

	/**
	 * Mirrors pauseLocal, except -3 means the recording is not paused.
	 */
	public int continueLocal() {
		if (null == recorder) {
			return -1;
		}
		if (!recorder.isRunning()) {
			return -2;
		}
		if (!recorder.isPaused()) {
			return -3;
		}
		return recorder.resumeRecord();
	}

	public void startRecord(int type, String outputUrl, String extra, double videoSpeedScale) throws RecorderStateException {
		// Checks below use the job type read back from the recorder after setting it; type 1 is a
		// live stream needing an rtmp URL and a network connection.
		recorder.setJobType(type);
		int jobType = recorder.getJobType();

		// Error -4 is raised both while a start is still preparing and while recording, so a
		// second call cannot overlap the first.
		if (recorder.isPreparing()) {
			throw new RecorderStateException(-4, "录制准备中..");
		}
		if (recorder.isRunning()) {
			throw new RecorderStateException(-4, "录制进行中..");
		}

		if (jobType == 1) {
			if (TextUtils.isEmpty(outputUrl) || !(outputUrl.startsWith("rtmp"))) {
				throw new RecorderStateException(-9, "直播地址无效!");
			}

		}
		if (!started && !isAudioAvailable()) {
			started = false;
		}
		if (jobType == 1
				&& CoreUtils.checkNetworkInfo(getContext()) == 0) {
			throw new RecorderStateException(-6, "无网络连接!");
		}
		// Prepare comes before the rotation is set, and recordRequested is set only after both
		// checks and prepare have passed.
		recorder.prepare(outputUrl, extra, videoSpeedScale);
		recorder.setOrientation(this.getTotalRotation());
		recordRequested = true;
		// Recording begins now only when the preview has started; otherwise recordRequested
		// keeps the start pending until startPendingRecord.
		if (previewStarted) {
			startVideoRecord();
			startAudioRecorder();
		}

	}

	/**
	 * Base version does nothing and reports success; subclasses start their video path here.
	 */
	protected boolean startVideoRecord() {
		return true;
	}

	/**
	 * Set by startRecord and cleared only when MSG_START_RECORD has started the recorder, so a
	 * failed start stays pending.
	 */
	private boolean recordRequested = false;

	/**
	 * Called once the preview runs; a pending start is carried out with errors reported rather
	 * than thrown, and the OSD is attached again in every case.
	 */
	public void startPendingRecord() {
		if (recordRequested) {
			try {
				startAudioRecorder();
			} catch (RecorderStateException exception) {
				exception.printStackTrace();
				RecorderManager.notifyRecordError(exception);
			}
		}
		attachOsd();
	}

	private void startAudioRecorder() throws RecorderStateException {
		// Nothing happens until the preview has started; startRecord relies on this and leaves the
		// start pending.
		if (previewStarted) {
			if (null != recorder) {
				recorder.setDestroying(false);
				recorder.setPreparing(true);
			}

			if (null != RecorderManager.getSettings().getAudioConfig() && audioThread == null) {
				try {
					if (null != recorder) {
						recorder.setPreparing(true);
					}
					// Any queued start message is removed first so exactly one MSG_START_RECORD is
					// outstanding; when called on the handler's thread it runs after this method
					// returns, so the audio thread is already reading by then.
					uiHandler.removeMessages(MSG_START_RECORD);
					uiHandler.obtainMessage(MSG_START_RECORD).sendToTarget();
					audioThread = new AudioRecordThread();
					audioThread.init(RecorderManager.getSettings().getAudioConfig());
					audioThread.startRecording();
				} catch (Exception e) {
					// On failure recording is stopped, the start posted above is dropped and the
					// pending start is cleared before the error is rethrown.
					uiHandler.removeMessages(MSG_START_RECORD);
					recorder.beginStop(true);
					audioThread = null;
					if (null != recorder) {
						recorder.setPreparing(false);
					}
					throw new RecorderStateException(-3, "Audio recorder start failed!！", e);
				}

			} else {
				uiHandler.removeMessages(MSG_START_RECORD);
				uiHandler.obtainMessage(MSG_START_RECORD).sendToTarget();
			}
		}
	}

	protected boolean isAudioAvailable() {
		return true;
	}

	protected boolean isCameraAvailable() {
		return camera != null;
	}

	/**
	 * Created by startAudioRecorder and stopped by prepareStop, release, handleMessage or an audio
	 * error; each stop joins the thread and then nulls the field.
	 */
	private AudioRecordThread audioThread;
	private final int MSG_START_RECORD = 100;
	private final int MSG_AUDIO_ERROR = 101;

	/**
	 * Created without an explicit Looper, so it runs on the thread that built the view.
	 * MSG_START_RECORD starts the recorder; MSG_AUDIO_ERROR, sent by the audio thread, ends
	 * recording and stops the thread.
	 */
	private Handler uiHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_START_RECORD:
				try {
					recorder.startRecord();
					recordRequested = false;
					// On success the pending request is cleared; on failure it stays set and the
					// error goes to RecorderManager.
					started = true;
				} catch (RecorderStateException exception) {
					exception.printStackTrace();
					Log.e("CameraCoderBaseView", "startRecord", exception);
					RecorderManager.notifyRecordError(exception);
				}
				break;
			case MSG_AUDIO_ERROR:
				recorder.setDestroying(true);
				recorder.setPreparing(false);
				recorder.beginStop(true);
				if (null != audioThread) {
					audioThread.stopThread();
					audioThread = null;
				}
				RecorderManager.notifyRecordError(new RecorderStateException(-3, "Audio recorder start failed!"));
			default:
				break;
			}
		}
	};

	protected boolean cameraBusy;

	/**
	 * Fills the preview-config cache if empty, then reports the facing stored there by
	 * configurePreview.
	 */
	public boolean isFrontCamera() {
		previewConfig = getPreviewSize();

		return previewConfig.isFront();
	}

	public void setOrientation(int newOrientation) {
		// Ignored while recording, so a file keeps the rotation it started with, and ignored when
		// the value is unchanged.
		if (!recorder.isRunning() && orientation != newOrientation) {
			orientation = newOrientation;
			if (null != osdBuilder) {
				osdBuilder.applyOrientation(orientation, osdView);
			}
		}
	}

	public int getDisplayDegrees() {
		return getDisplayRotation() % 360;
	}

	/**
	 * Example: orientation 90 with camera-relative display rotation 270 gives (90 + 270) % 360 =
	 * 0.
	 */
	public int getTotalRotation() {
		return (orientation + getDisplayRotation()) % 360;
	}

	public boolean prepareStop() {

		// The audio thread is stopped and the recorder marked as destroying even when nothing is
		// recording; the false return then tells the caller there was nothing to stop.
		if (null != audioThread) {
			audioThread.stopThread();
			audioThread = null;
		}
		recorder.setDestroying(true);
		if (!recorder.isRunning()) {
			return false;
		}
		if (null != camera) {
			camera.addCallbackBuffer(null);
		}

		// started is cleared before beginStop, and the result of beginStop is what the caller
		// gets.
		started = false;
		return recorder.beginStop(true);
	}

	/**
	 * Returns false only when the zoom handler throws; with no zoom handler it still returns true.
	 */
	protected boolean resetZoom() {
		try {
			if (zoomHandler != null) {
				zoomHandler.setZoomState(0);
			}
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	/**
	 * The exposure getters return 0 when no camera is open or it gives no parameters.
	 */
	int getMinExposure() {
		if (null != camera) {
			Camera.Parameters parameters = camera.getParameters();
			if (null != parameters) {
				return parameters.getMinExposureCompensation();
			}
		}
		return 0;
	}

	int getExposure() {
		if (null != camera) {
			Camera.Parameters parameters = camera.getParameters();
			if (null != parameters) {
				return parameters.getExposureCompensation();
			}
		}
		return 0;
	}

	boolean setExposure(int value) {
		if (null != camera) {
			return applyExposure(camera.getParameters(), value);
		}
		return false;
	}

	private boolean applyExposure(Camera.Parameters parameters, int value) {
		if (null != parameters) {
			int min = parameters.getMinExposureCompensation();
			int max = parameters.getMaxExposureCompensation();
			// Values outside the camera's range are rejected without change; with a range of -12
			// to 12, 15 returns false.
			if (min <= value && value <= max) {
				parameters.setExposureCompensation(value);

				camera.setParameters(parameters);
				return true;
			}
		}
		return false;
	}

	int getMaxExposure() {
		if (null != camera) {
			Camera.Parameters parameters = camera.getParameters();
			if (null != parameters) {
				return parameters.getMaxExposureCompensation();
			}
		}
		return 0;
	}

	@SuppressLint("NewApi")
	protected boolean applyCameraParameters() {
		if (null == camera) {
			LogUtil.i("CameraCoderBaseView", "The Camera is closed the time!");
			return false;
		}
		try {
			Camera.Parameters parameters = camera.getParameters();
			parameters.set("max-num-detected-faces-hw", 2);
			chooseFrameRate(parameters, 30 * 1000);

			parameters.setRecordingHint(RecorderManager.getSettings().isEnableRecordingHint());

			List<String> supportModes = parameters.getSupportedFocusModes();
			// Plain auto focus is preferred over continuous video focus, because focusAt only
			// triggers a focus run when the mode is auto.
			if (containsValue(Camera.Parameters.FOCUS_MODE_AUTO, supportModes)) {
				parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
			} else if (containsValue(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO, supportModes)) {
				parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
			}
			parameters.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_AUTO);
			// For the front camera, spot metering is chosen when the camera's auto-exposure values
			// list it.
			if (isFrontCamera()) {
				String values = parameters.get("auto-exposure-values");
				if (values != null) {
					if (values.indexOf("spot-metering") >= 0) {
						parameters.set("auto-exposure", "spot-metering");
					}
				}
			}
			if (parameters.isZoomSupported() && null != zoomHandler) {
				parameters.setZoom(zoomHandler.getZoomValue());
			}
			List<String> colorEffects = parameters.getSupportedColorEffects();
			if (containsValue(colorEffect, colorEffects)) {
				parameters.setColorEffect(colorEffect);
			}
			// Flash follows the remembered flashOn value, so a reopened camera keeps the torch
			// state.
			parameters.setFlashMode(flashOn ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);

			parameters.set("max-num-detected-faces-hw", 2);
			// Video stabilization is turned on only when the camera reports it as supported.
			String value = parameters.get("video-stabilization-supported");
			if ("true".equals(value)) {
				parameters.set("video-stabilization", "true");
			}
			// applyExposure writes to the camera itself as well; the setParameters call below then
			// applies the full set.
			applyExposure(parameters, RecorderManager.getSettings().getExposureCompensation());

			camera.setParameters(parameters);

			parameters = camera.getParameters();

			return true;
		} catch (Exception exception) {
			LogHelper.LogWriter.writeLog("setCameraParameters->" + exception.getMessage() + "..");

			return false;
		}

	}

	/**
	 * Rates are in thousandths of a frame per second, so 30 * 1000 asks for 30 fps. bestMin starts
	 * from the first listed range's minimum, and each range reaching the expected maximum with a
	 * minimum no higher is applied, so the last applied has the lowest minimum. Example:
	 * [15000,30000], [30000,30000], [7000,30000] ends on [7000,30000].
	 */
	private int chooseFrameRate(Camera.Parameters parameters, int expectedThousandFps) {
		// Collect the supported frame rates.
		List<int[]> supported = parameters.getSupportedPreviewFpsRange();
		boolean supportFound = true;
		int bestMin = -1;
		for (int[] entry : supported) {
			if (bestMin == -1) {
				bestMin = entry[Camera.Parameters.PREVIEW_FPS_MIN_INDEX];
			}
			// 如果这个范围的最小值小于等于的预的最小fps值
			if (entry[Camera.Parameters.PREVIEW_FPS_MIN_INDEX] <= bestMin && entry[Camera.Parameters.PREVIEW_FPS_MAX_INDEX] == expectedThousandFps) {
				supportFound = true;
				bestMin = entry[Camera.Parameters.PREVIEW_FPS_MIN_INDEX];
				parameters.setPreviewFpsRange(entry[Camera.Parameters.PREVIEW_FPS_MIN_INDEX], entry[Camera.Parameters.PREVIEW_FPS_MAX_INDEX]);
			}
		}
		if (supportFound) {
			return expectedThousandFps;

		} else {
			int[] range = new int[2];
			parameters.getPreviewFpsRange(range);
			int defVal;
			if (range[0] == range[1]) {
				defVal = range[0];
			} else {
				defVal = range[1] / 2;
			}
			LogUtil.i("CameraCoderBaseView", "Couldn't find match for " + expectedThousandFps +
					", using " + defVal);
			return defVal;
		}
	}

	/**
	 * Remembered so applyCameraParameters can restore it on a reopened camera.
	 */
	private boolean flashOn;

	/**
	 * The value is stored even without a camera or torch support; the camera is changed only when
	 * torch mode is listed, and the result is true either way.
	 */
	public boolean setFlashOn(boolean value) {
		flashOn = value;
		if (camera != null) {
			try {
				Camera.Parameters params = camera.getParameters();
				List<String> modes = params.getSupportedFlashModes();
				if (containsValue(Camera.Parameters.FLASH_MODE_TORCH, modes)) {
					params.setFlashMode(flashOn ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
					camera.setParameters(params);
				}
			} catch (Exception exp) {
				LogUtil.e("CameraCoderBaseView", "setFlashMode->" + exp.getMessage() + "..");
				exp.printStackTrace();
			}
		}

		return true;
	}

	public boolean isFlashOn() {
		return flashOn;
	}

	/**
	 * A null list, as returned for unsupported features, counts as not containing the value.
	 */
	private boolean containsValue(String value, List<String> list) {
		if (list == null) {
			return false;
		}
		return list.indexOf(value) >= 0;
	}

	/**
	 * Any failure, including having no open camera, gives null.
	 */
	public List<String> getSupportedColorEffects() {
		try {
			Camera.Parameters parameters = camera.getParameters();
			if (null == parameters)
				return null;
			return parameters.getSupportedColorEffects();
		} catch (Exception e) {
			return null;
		}

	}

	/**
	 * The effect is stored even when unsupported so it can apply to a later camera; parameters are
	 * written back whether or not the effect was supported.
	 */
	public void setColorEffect(String effect) {
		this.colorEffect = effect;
		if (null != camera) {
			try {
				Camera.Parameters params = camera.getParameters();
				List<String> modes = params.getSupportedColorEffects();
				if (containsValue(colorEffect, modes)) {
					LogUtil.i("CameraCoderBaseView", "setColorEffect:" + colorEffect);
					params.setColorEffect(colorEffect);
				}
				camera.setParameters(params);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	public void autoFocus() {
		int cx = getWidth() / 2;
		int cy = getHeight() / 2;
		focusAt(cx, cy);
	}

	/**
	 * Points on the border or outside the view are replaced by the view's center; for example x =
	 * 0 focuses at the center. The float overload is posted to run on the UI thread.
	 */
	public void focusAt(int x, int y) {
		int cx = x;
		int cy = y;
		if (0 < x && x < getWidth()) {
			if (0 < y && y < getHeight()) {
			} else {
				cy = getHeight() / 2;
				cx = getWidth() / 2;
			}
		} else {
			cy = getHeight() / 2;
			cx = getWidth() / 2;
		}
		final int tx = cx;
		final int ty = cy;
		post(new Runnable() {

			@Override
			public void run() {
				focusAt((float) tx, (float) ty);
			}
		});
	}

	protected void focusAt(float x, float y) {
		if (null != camera) {
			// A focus run starts only for a back camera in auto focus mode and returns early; in
			// every other case, including a failure, full-screen output is turned off.
			if (!previewConfig.isFront()) {
				try {
					Camera.Parameters params = camera.getParameters();
					if (params.getFocusMode().equals(Camera.Parameters.FOCUS_MODE_AUTO)) {
						camera.autoFocus(new Camera.AutoFocusCallback() {

							@Override
							public void onAutoFocus(boolean success, Camera focusedCamera) {

							}
						});

						return;

					}
				} catch (Exception e) {

				}
			}
			outputConfig.fullScreen = false;
		}
	}


	/**
	 * The preview runs: a start asked for before now is carried out by startPendingRecord().
	 */
	protected void onPreviewStarted() {
		previewStarted = true;
	}

	/**
	 * setAudioMuted stores the state read by isAudioMuted and mutes the recorder; muteAudio
	 * changes only the recorder.
	 */
	private boolean audioMuted = false;

	public void setAudioMuted(boolean value) {
		audioMuted = value;
		recorder.setAudioMute(value);
	}

	public void muteAudio(boolean value) {
		recorder.setAudioMute(value);
	}

	protected void onRelease() {
	}

	/**
	 * Order matters: the audio thread is joined before the recorder is released so no samples
	 * reach a released recorder, then the face task, child views, cached config, OSD, shake sensor
	 * and orientation listener are dropped. releaseCamera is not called here.
	 */
	public void release() {
		shutdown();
		if (null != audioThread) {
			audioThread.stopThread();
			audioThread = null;
		}
		if (null != recorder) {
			recorder.release();
		}
		onRelease();
		if (null != faceDrawTask && null != faceHandler) {
			faceHandler.removeCallbacks(faceDrawTask);
			faceDrawTask = null;
		}
		removeAllViews();
		previewConfig = null;
		releaseOsd();
		ShakeSensor.getInstance(getContext()).recycle();
		if (null != orientationListener) {
			orientationListener.disable();
			orientationListener = null;
		}
		LogUtil.i("recycle", toString());
	}

	private boolean osdEnabled = false;

	public void enableOsd(boolean enabled) {
		osdEnabled = enabled;
		if (osdEnabled) {
			attachOsd();
		} else {
			releaseOsd();
		}
	}

	/**
	 * True when the builder came from getOSDBuilder; releaseOsd then cleans it up and forgets it,
	 * while a default builder and its view are kept.
	 */
	private boolean osdShared = true;

	/**
	 * Any previous OSD is released first so repeated calls do not stack overlays; a new updater is
	 * posted each time.
	 */
	void attachOsd() {
		releaseOsd();
		osdBuilder = RecorderManager.getOSDBuilder(getContext());
		if (null != osdBuilder) {
			osdShared = true;

		} else {
			osdShared = false;
			osdBuilder = RecorderManager.getDefaultOSDBuilder();
		}
		if (null != osdBuilder) {
			osdBuilder.setFitToScreen(textureMode);
			osdView = osdBuilder.attach(this, isSideways(), orientation);
			osdUpdater = new OsdUpdater();
			osdBuilder.postRunnable(osdUpdater);
		}
	}

	void releaseOsd() {
		if (osdBuilder != null) {
			osdBuilder.removeOsd(osdView, this, osdUpdater);
			if (osdShared) {
				osdView = null;
				osdBuilder.cleanUp();
				osdBuilder = null;
			}
		}

		// The flag is reset for the next attach and the recorder's overlay is cleared with -1
		// coordinates.
		osdShared = true;
		if (null != recorder) {
			recorder.updateOSD(null, -1, -1);
		}
	}

	/**
	 * releaseCamera calls stopPreview only while this is true.
	 */
	protected boolean previewRunning = false;
	protected View osdView;

	protected OSDBuilder osdBuilder;

	/**
	 * The pending detection start is cancelled and detection stopped before callbacks are removed
	 * and the camera released, so none of these run against a released camera.
	 */
	public void releaseCamera() {
		if (null != faceHandler) {
			faceHandler.removeCallbacks(faceDetectRunnable);
		}
		if (camera != null) {
			stopFaceDetection();
			camera.setPreviewCallback(null);
			camera.setPreviewCallbackWithBuffer(null);
			if (previewRunning) {
				camera.stopPreview();
				previewRunning = false;
			}
			camera.release();
			camera = null;
		}
		faceDetectionOn = false;
	}

	@Override
	public boolean handleMessage(Message msg) {
		// Message 1 arrives through the handler given to Recorder; once the recorder is no longer
		// running the audio thread is joined and dropped. Returning true marks it handled.
		if (msg.what == 1) {
			if (!recorder.isRunning()) {
				if (null != audioThread) {
					audioThread.stopThread();
					audioThread = null;
				}
			}
			return true;
		}
		return false;
	}

	int frameCounter = 0;
	private OsdUpdater osdUpdater;

	/**
	 * Posted by attachOsd through the builder; it captures the OSD view into a bitmap sized for
	 * the output and hands it to the recorder.
	 */
	private class OsdUpdater implements Runnable {
		private Rect rect = new Rect();
		private int viewWidth = 0;
		private int viewHeight = 0;
		private int captureWidth = 1;
		private int captureHeight = 1;
		private CameraConfig.PreviewSize config;

		public OsdUpdater() {
			refresh();
		}

		private boolean sideways = true;

		/**
		 * In texture mode the capture area comes from the preview size, swapped when not sideways:
		 * a 1280x720 preview gives 720x1280. Otherwise the view's own size is used.
		 */
		public void refresh() {
			config = getPreviewSize();
			sideways = isSideways();
			captureWidth = config.getOutWidth();
			captureHeight = config.getOutHeight();
			if (textureMode) {
				if (sideways) {
					viewWidth = config.getWidth();
					viewHeight = config.getHeight();
				} else {
					viewWidth = config.getHeight();
					viewHeight = config.getWidth();
				}
			} else {
				if (sideways) {
					viewWidth = getWidth();
					viewHeight = getHeight();
				} else {
					viewWidth = getWidth();
					viewHeight = getHeight();
				}
			}
		}

		private int scratch[] = new int[2];

		@Override
		public void run() {
			// Locked on the recorder so an OSD update does not interleave with other code holding
			// that lock.
			if (null != osdBuilder && null != previewConfig) {
				synchronized (recorder) {
					// When the preview has not started, no new post is made, so the loop stops
					// until attachOsd posts a fresh updater.
					if (previewStarted) {
						osdBuilder.refreshView(osdView);
						// A bitmap is captured only while recording and not paused; the view is
						// refreshed on every run.
						if (recorder.isRunning() && !recorder.isPaused()) {
							refresh();
							rect.set(0, 0, viewWidth, viewHeight);
							Bitmap bf = osdBuilder.captureBitmap(osdView, rect, config.getWidth(),
									config.getHeight(),
									orientation, sideways, captureWidth, captureHeight);
							if (bf != null) {
								recorder.updateOSD(bf, rect.left, rect.top);
							}
						}
						// Reschedules itself every 100 ms once the preview has started, including while
						// the recorder is paused.
						osdBuilder.postDelayedRunnable(osdView, this, 100);
					}
				}
			}
		}

	};

	/**
	 * Display rotation turned into the angle relative to the current camera's sensor.
	 */
	int getDisplayRotation() {
		return calcOrientation(rotationFromDisplay(getContext()), cameraId);
	}

	public int getDisplayRotationValue() {
		return getDisplayRotation();
	}

	@SuppressWarnings("deprecation")
	int rotationFromDisplay(Context context) {
		int rc;
		WindowManager wmgr = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		int disOri = wmgr.getDefaultDisplay().getRotation();
		switch (disOri) {
		case Surface.ROTATION_0:
			rc = 0;
			break;
		case Surface.ROTATION_90:
			rc = 90;
			break;
		case Surface.ROTATION_180:
			rc = 180;
			break;
		case Surface.ROTATION_270:
			rc = 270;

			break;
		default:
			rc = 0;
			break;
		}

		return rc;
	}

	/**
	 * Front camera: (360 - (sensor + rotation) % 360) % 360, so sensor 270 with display 90 gives
	 * 0. Back camera: (sensor - rotation + 360) % 360, so sensor 90 with display 0 gives 90.
	 */
	private static int calcOrientation(int rotation, int cameraId) {

		int result;
		Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
		Camera.getCameraInfo(cameraId, cameraInfo);

		if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			result = (cameraInfo.orientation + rotation);
			result = (360 - result % 360) % 360;
		} else { // back-facing
			result = (cameraInfo.orientation - rotation + 360) % 360;
		}

		return result;
	}

	protected Camera camera;
	protected boolean surfaceValid = true;
	/**
	 * Set by onPreviewStarted; it gates the start of recording and keeps the OSD loop running.
	 */
	protected boolean previewStarted = false;
	/**
	 * Settings for a still frame saved from the preview; enabled and busy are read and written
	 * under this object's lock, the other fields without it.
	 */
	protected static class OutputConfig {
		public boolean captureRequested;
		public boolean fullScreen;
		public String path;
		public int width = 0;
		public int height = 0;
		public int quality = 80;
		public boolean sharp = false;
		private boolean enabled = false;

		public void setEnabled(boolean value) {
			synchronized (this) {
				enabled = value;
			}
		}

		public boolean isEnabled() {
			synchronized (this) {
				return enabled;
			}
		}

		/**
		 * Set while a captured frame is being saved.
		 */
		private boolean busy = false;

		public void setBusy(boolean value) {
			synchronized (this) {
				busy = value;
			}
		}

		public boolean isBusy() {
			synchronized (this) {
				return busy;
			}
		}

	};

	protected OutputConfig outputConfig = new OutputConfig();

	public String getOutputPath() {
		synchronized (this) {
			return outputConfig.path;
		}
	}

	/**
	 * An empty or null path is replaced by a newly generated .jpg path.
	 */
	public void setOutputPath(String value) {
		if (TextUtils.isEmpty(value)) {
			outputConfig.path = LogHelper.FileNamer.newFilePath("jpg");
		} else {
			outputConfig.path = value;
		}
	}

	public void setOutputConfig(int width, int height, int quality, boolean sharp) {
		outputConfig.width = width;
		outputConfig.height = height;
		outputConfig.quality = quality;
		outputConfig.sharp = sharp;
	}

	public boolean isFullScreen() {
		return outputConfig.fullScreen;
	}

	public void setFullScreen(boolean fullScreen) {
		outputConfig.fullScreen = fullScreen;
	}

	public boolean isCaptureRequested() {
		return outputConfig.captureRequested;
	}

	public void setCaptureRequested(boolean requested) {
		outputConfig.captureRequested = requested;
	}

	public boolean isOutputEnabled() {
		return outputConfig.isEnabled();
	}

	protected boolean isAudioMuted() {
		return audioMuted;
	}

	/**
	 * Fallback preview size set in the constructor: 1280x720 in texture mode, else 640x480.
	 */
	private int[] previewSize = null;
	/**
	 * Set when MSG_START_RECORD starts the recorder, cleared by prepareStop.
	 */
	protected boolean started;

	/**
	 * Call init, then startRecording; stopThread from another thread ends the loop and joins. The
	 * loop reads PCM and passes it to the recorder while it runs.
	 */
	protected class AudioRecordThread extends Thread {
		private AudioRecord audioRecord = null;
		private Boolean running = Boolean.valueOf(false);

		private void setRunning(Boolean value) {
			synchronized (running) {
				running = value;
			}
		}

		private boolean isRunning() {
			synchronized (running) {
				return running.booleanValue();
			}
		}

		public AudioRecordThread() {
		}

		private int bufferSize = 0;

		/**
		 * 8 bits per sample selects 8-bit PCM, anything else 16-bit; one channel selects mono,
		 * anything else stereo. The buffer is the platform minimum for that format, and the source
		 * is the camcorder microphone.
		 */
		public void init(CameraConfig.AudioConfig audioConfig) {
			int encoding = AudioFormat.ENCODING_PCM_16BIT;
			if (audioConfig.getBitPerSample() == 8) {
				encoding = AudioFormat.ENCODING_PCM_8BIT;
			}
			int channelConfig = AudioFormat.CHANNEL_IN_STEREO;
			if (audioConfig.getNumChannels() == 1) {
				channelConfig = AudioFormat.CHANNEL_IN_MONO;
			}
			bufferSize = AudioRecord.getMinBufferSize(
					audioConfig.getInSamplerate(),
					channelConfig, encoding);
			audioRecord = new AudioRecord(MediaRecorder.AudioSource.CAMCORDER,
					audioConfig.getInSamplerate(), channelConfig, encoding,
					bufferSize);
		}

		public void startRecording() {
			// A start failure is only logged; the thread still runs, and a failing first read then
			// posts MSG_AUDIO_ERROR.
			try {

				audioRecord.startRecording();

			} catch (Exception ex) {
				ex.printStackTrace();
			}
			setRunning(true);

			this.start();
		}

		/**
		 * Clearing the flag lets the loop end after its current read; must not be called from the
		 * audio thread itself, since join would wait on itself.
		 */
		public void stopThread() {
			setRunning(false);
			// Blocks until run() has ended, so audioRecord is stopped and released only after the
			// last read.
			try {
				join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			if (audioRecord != null) {
				audioRecord.stop();
				audioRecord.release();
				audioRecord = null;
			}
		}

		long readCount = 0;

		@Override
		public void run() {
			short[] samples = new short[bufferSize];
			int bufferReadResult = 0;
			readCount = 0;
			while (isRunning()) {
				try {
					// The very first read asks for a single sample, so an unusable microphone is
					// found before full-size reads begin.
					if (readCount == 0) {
						// ***预读取
						bufferReadResult = audioRecord.read(samples, 0, 1);
					} else {
						bufferReadResult = audioRecord.read(samples, 0, bufferSize);
					}

					// A read of zero or less ends the loop; only a failure on the first read is
					// reported through MSG_AUDIO_ERROR.
					if (bufferReadResult <= 0) {
						LogUtil.e("AudioRecordThread", readCount + "Read PCM data failed! result = "
								+ Integer.toString(bufferReadResult));
						setRunning(false);
						if (readCount == 0) {
							uiHandler.removeMessages(MSG_AUDIO_ERROR);
							uiHandler.obtainMessage(MSG_AUDIO_ERROR).sendToTarget();
						}
					} else {
						if (readCount == 0) {

						}
					}
					readCount++;
				} catch (Exception e) {
					e.printStackTrace();
					readCount++;
					LogHelper.LogWriter.writeLog(toString() + ".exception.audio.Read PCM data failed! result = "
							+ Integer.toString(bufferReadResult));
					uiHandler.removeMessages(MSG_AUDIO_ERROR);
					uiHandler.obtainMessage(MSG_AUDIO_ERROR).sendToTarget();
				}

				// Samples go to the recorder only while it is running; reads made before that are
				// dropped.
				if (recorder.isRunning()) {
					recorder.audioEncodeAndTransmit(samples, bufferReadResult);
				}

			}// end while
		}// end run
	};

	public void setMixAudio(boolean mix) {
		if (null != recorder) {
			recorder.enableMixAudio(mix);
		}
	}

	public void setMixVolume(int percent) {
		if (null != recorder) {
			recorder.setMixAudioVolume(percent);
		}
	}

	/**
	 * Players are bound only when the manager has some and a recorder exists.
	 */
	public void bindPlayers() {
		RdMediaPlayer[] players = RecorderManager.getMediaPlayers();

		if (null != players && null != recorder) {
			recorder.onBind(players);
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
	}

	@Override
	protected void onDetachedFromWindow() {
		// The shake sensor and orientation listener are stopped, but the listener object is kept
		// so a later visible window can enable it again; release drops it.
		super.onDetachedFromWindow();
		if (autoFocusAny) {
			ShakeSensor.getInstance(getContext()).stop();
			ShakeSensor.getInstance(getContext()).setListener(null);
		}
		if (null != orientationListener) {
			orientationListener.disable();
		}

	}

	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);
		// Sensors run only while the window is visible: orientation tracking and, when any shake
		// focus is on, the shake sensor.
		if (visibility == VISIBLE) {
			if (null != orientationListener) {
				orientationListener.enable();
			}
			if (autoFocusAny) {
				ShakeSensor.getInstance(getContext()).setListener(shakeListener);
				ShakeSensor.getInstance(getContext()).start();
			}
		} else {
			if (null != orientationListener) {
				orientationListener.disable();
			}
			if (autoFocusAny) {
				ShakeSensor.getInstance(getContext()).setListener(null);
				ShakeSensor.getInstance(getContext()).stop();
			}
		}
	}

	private ShakeSensor.ShakeListener shakeListener = new ShakeSensor.ShakeListener() {
		@Override
		public void onShake() {
			// While live, shake focus follows the recording flag; otherwise it follows the plain
			// auto-focus flag.
			if (RecorderManager.isLiving()) {
				if (autoFocusRecording) {
					RecorderManager.cameraAutoFocus();
				}
			} else {
				if (autoFocus) {
					RecorderManager.cameraAutoFocus();
				}
			}
		}
	};
	private OrientationListener orientationListener;
	/**
	 * Display rotation last seen by the orientation listener, compared on each sensor event to
	 * detect a change.
	 */
	private int lastRotation = 0;
	public int getLastRotation(){
		return lastRotation;
	}

	private class OrientationListener extends OrientationEventListener {
		int roundedOrientation = -1;
		private int lastDegrees;

		public OrientationListener(Context context, int rate) {
			super(context, rate);
		}

		private int displayRotation = 0;

		/**
		 * Rounds the raw degrees against the previous rounded value and reads the display
		 * rotation; callers use displayRotation, not the returned sum.
		 */
		private int computeRotation() {
			roundedOrientation = LogHelper.OrientationHelper.roundOrientation(lastDegrees, roundedOrientation);
			displayRotation = LogHelper.OrientationHelper.getDisplayRotation(BaseCameraView.this.getContext().getApplicationContext());
			return (roundedOrientation + displayRotation) % 360;
		}

		@Override
		public void onOrientationChanged(int degrees) {
			// Unknown means the device is lying flat, so the event is ignored.
			if (degrees == OrientationEventListener.ORIENTATION_UNKNOWN) {
				return;
			}
			this.lastDegrees = degrees;
			computeRotation();
			// A change of display rotation is passed to the manager only when not recording, but
			// lastRotation is updated either way.
			if (lastRotation != displayRotation) {
				if (!BaseCameraView.this.isRecording()) {
					LogUtil.i("change", degrees + "---tdisplayRotation--" + lastRotation);
					RecorderManager.onOrientationChanged();
				}
				lastRotation = displayRotation;
			} else {
				// Report whether the device is held close to the display's orientation
				int sum = lastRotation + degrees;
				// With lastRotation 90 and degrees 270 the sum is 360, so faces stay enabled;
				// degrees 200 gives 290, 70 away from 360, so they are disabled. At rotation 0,
				// faces are shown only for degrees below 30 or above 325.
				if (lastRotation == 0) {
					if (degrees >= 30 && degrees <= 325) {
						FaceOverlay.setEnabled(false);
					} else {
						FaceOverlay.setEnabled(true);
					}
				} else if (Math.abs(sum - 360) > 35) {
					FaceOverlay.setEnabled(false);
				} else {
					FaceOverlay.setEnabled(true);
				}
			}
		}
	}
}
