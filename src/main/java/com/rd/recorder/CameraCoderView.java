/*
 * Shows the camera preview on a SurfaceView child and passes each preview frame, through one
 * reused callback buffer, to the recorder while recording and to a one-shot image capture when one
 * is requested. When the surface is created, a delayed task sets surfaceValid and calls
 * openCamera. When it is destroyed, pending tasks are removed, the camera is released and the
 * buffers are freed unless the recorder is still running. A capture runs on a FrameSaveThread: it
 * copies the frame into the shared frameBuffer, then encodes, rotates, scales and saves it and
 * broadcasts the result. The outputConfig busy flag keeps a second capture from starting while one
 * is running.
 */
package com.rd.recorder;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.os.Build;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.rd.lib.utils.BitmapUtils;
import com.rd.lib.utils.LogUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * 基于SurfaceView的摄像头预览视图，处理预览帧的渲染与截图保存
 */
class CameraCoderView extends BaseCameraView implements Camera.PreviewCallback, SurfaceHolder.Callback {

	final private String TAG = "CameraCoderView";
	// Define variables
	private SurfaceView surfaceView;
	private SurfaceHolder surfaceHolder;
	/**
	 * The single callback buffer, sized in configurePreview at 12 bits per pixel. onPreviewFrame
	 * queues it again after every frame so the camera keeps delivering frames.
	 */
	private byte[] previewBuffer;
	/**
	 * Copy of the frame waiting to be saved, guarded by this view's monitor. It is reused and
	 * replaced only when a larger frame arrives.
	 */
	protected ByteBuffer frameBuffer;

	@Override
	public void refresh() {
	}

	@Override
	public void setCustomData(ICustomData data) {
		customData = data;
	}

	// Public constructors
	public CameraCoderView(Context context) {
		super(context);
		surfaceValid = true;
		FrameLayout.LayoutParams surfaceParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		surfaceView = new SurfaceView(getContext());
		addView(surfaceView, surfaceParams);
		// Registers for surface callbacks; surfaceCreated is what starts the camera.
		surfaceView.getHolder().addCallback(this);// add the call back
	}

	@Override
	protected void startPreview() throws IOException {
		// Set parameters
		surfaceHolder = surfaceView.getHolder();
		if (null != camera) {
			camera.setPreviewDisplay(surfaceHolder);
			// previewBuffer comes from configurePreview and must be queued here. With buffered
			// callbacks, frames that arrive when no buffer is queued are dropped.
			camera.addCallbackBuffer(previewBuffer);
			camera.setPreviewCallbackWithBuffer(this);
			displayOrientation = getDisplayRotation();
			camera.setDisplayOrientation(displayOrientation);
			camera.startPreview();
			previewRunning = true;
			onPreviewStarted();
			// The prepared notification is skipped while cameraBusy is set. switchCamera sets it,
			// and it stays set until reopenCamera's finally block clears it.
			startPendingRecord();
			if (!cameraBusy) {
				// 打开预览成功
				RecorderManager.notifyPrepared(1, "打开预览成功");
			}
		}

	}

	@Override
	protected void updateOrientation() {
		if (null != camera) {
			// Camera preview and rotation
			displayOrientation = getDisplayRotation();
			camera.setDisplayOrientation(displayOrientation);
		}
	}

	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The task runs 50 ms later; surfaceDestroyed removes it if the surface goes away first.
		postDelayed(configChangeTask, 50);
	}

	@Override
	protected void configurePreview() {
		super.configurePreview();
		CameraConfig.PreviewSize size = getPreviewSize();
		if (null != size) {
			// Example: a 1280x720 preview gives 1280*720*1.5 = 1,382,400 bytes, the NV21 size of
			// one frame. When getPreviewSize returns null, the old buffer and layout stay in
			// place.
			previewBuffer = new byte[(int) (size.getWidth() * size.getHeight() * 1.5)];
			updateLayout();
		}

	}

	@Override
	public boolean switchCamera() {
		// cameraBusy stays true until reopenCamera's finally block clears it, whether or not the
		// reopen succeeds.
		cameraBusy = true;
		if (null != camera) {
			camera.stopPreview();
			previewRunning = false;
			camera.setPreviewCallbackWithBuffer(null);
			camera.release();
			camera = null;
		}
		previewRunning = false;
		int c = getCameraCount();
		// Cycles through the cameras: with 2 cameras, id 0 becomes 1 and id 1 becomes 0.
		cameraId = (cameraId + 1) % c;

		// Reopens the camera and restarts preview; it returns whether the switch succeeded.
		return reopenCamera();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		if (hasFocus) {
			try {
				updateLayout();
			} catch (Exception e) {
				LogUtil.i(TAG, e.getMessage());
			}
		}
		super.onWindowFocusChanged(hasFocus);
	}

	@Override
	protected boolean startVideoRecord() {
		try {
			setFlashOn(isFlashOn());// 必须放在前面
			// Re-arms the buffered callback. Any exception here, such as one from a null camera,
			// makes the method return false.
			camera.addCallbackBuffer(previewBuffer);
			camera.setPreviewCallbackWithBuffer(this);
		} catch (Exception e) {
			e.printStackTrace();
			LogUtil.i(TAG, "doStartVideoRecord error!");
			return false;
		}

		return true;
	}

	/**
	 * 返回是否成功切换摄像头
	 */
	private boolean reopenCamera() {
		// Order matters: configurePreview allocates the buffer that startPreview queues, and the
		// recorder learns the new preview size before frames arrive. Any exception leaves the
		// result false.
		boolean bln = false;
		// Create the camera
		try {
			// Below Gingerbread, Camera.open takes no id, so cameraId has no effect there.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
				camera = Camera.open(cameraId);
			else
				camera = Camera.open();
			if (null != camera) {
				// Set camera configuration
				this.configurePreview();
				recorder.setVideoConfig(getPreviewSize());
				// 准备好配置开始预览
				startPreview();
				setFlashOn(isFlashOn());
				if (null != zoomHandler) {
					zoomHandler.setMainCamera(camera);
					zoomHandler.initializeZoom();

				}

				invalidate();
				// When previewStarted is set, startVideoRecord re-queues the buffer and the
				// callback on the newly opened camera.
				if (previewStarted) {
					startVideoRecord();
				}
				updateLayout();
				bln = true;
			}
		} catch (Exception e) {
			bln = false;
		}

		finally {
			cameraBusy = false;
		}
		return bln;
	}

	private int retryCount = 0;

	private Runnable configChangeTask = new Runnable() {

		@Override
		public void run() {
			updateOrientation();
			updateLayout();
		}
	};

	/**
	 * Frees the preview and capture buffers; the next configurePreview allocates them again.
	 */
	private void releaseResources() {
		previewBuffer = null;
		frameBuffer = null;
	}

	/**
	 * Posted 100 ms after surfaceCreated. It marks the surface valid, opens the camera and
	 * reapplies the flash state.
	 */
	private Runnable startTask = new Runnable() {

		@Override
		public void run() {
			surfaceValid = true;

			openCamera();

			setFlashOn(isFlashOn());

		}
	};
	// Surface callback override methods
	public void surfaceCreated(SurfaceHolder holder) {
		LogUtil.e("xxxxxxx" + toString(), "surfaceCreated");
		// Start video
		postDelayed(startTask, 100);
	}

	@Override
	public boolean handleMessage(Message msg) {
		super.handleMessage(msg);
		if (msg.what == 1) {
			return true;
		}
		return false;
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		CameraConfig.PreviewSize s = getPreviewSize();
		// getPreviewSize must return non-null here, because its width and height are read for the
		// log.
		LogUtil.e(toString(), s.getWidth() + "*" + s.getHeight() + "surfaceChanged" + width + "*" + height + "---" + getWidth() + "*" + getHeight());
        // Sizes the surface buffer to this view's own size, not to the width and height the
        // callback reports.
        holder.setFixedSize(getWidth(), getHeight());
		refreshOverlay();
		updateLayout();
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		surfaceValid = false;
		removeCallbacks(configChangeTask);
		removeCallbacks(startTask);
		releaseCamera();
		// The buffers are freed only when the recorder is not running; configurePreview allocates
		// previewBuffer again later.
		if (!recorder.isRunning()) {
			releaseResources();
		}
		LogUtil.e("surfaceDestroyed" + toString(), "surfaceDestroyed222");

	}

	@Override
	public void shutdown() {
		surfaceValid = false;
		releaseCamera();
		releaseResources();
		Log.e("forceDestoryView----", toString());
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		// Frames reach the recorder only when previewStarted is set and the recorder is running;
		// the capture request is checked separately. Frames that arrive after camera is nulled are
		// dropped, and the buffer is not queued again.
		if (null != this.camera) {
			if (previewStarted) {
				if (recorder.isRunning()) {
					// 处理渲染预览显示
					pushFrame(data);
				}

			}
			if (isCaptureRequested()) {
				startFrameSave(data);
			}
			this.camera.addCallbackBuffer(previewBuffer);
		}
	}

	private void pushFrame(byte[] data) {
		recorder.pushPreviewFrame(data);
	}

	@Override
	protected void setNewConfig() {
		Log.e("CameraCoderView", "setNewConfig------------------------>");
	}

	@Override
	public void onRelease() {
		super.onRelease();
		frameBuffer = null;
		surfaceHolder = null;
		surfaceView = null;

	}

	private FrameSaveThread frameSaveThread = null;

	/**
	 * The thread's constructor copies data at once, so the camera can reuse previewBuffer. One
	 * thread is made per capture and started only when outputConfig is not busy. While it stays
	 * busy, later frames keep the waiting thread, which a later frame or resumeFrameSave starts.
	 */
	private void startFrameSave(byte[] data) {

		if (null == frameSaveThread) {
			frameSaveThread = new FrameSaveThread(data);
		}
		if (!outputConfig.isBusy() && frameSaveThread != null) {
			if (frameSaveThread.getState() == Thread.State.NEW)
				frameSaveThread.start();
		}

	}

	@Override
	protected void resumeFrameSave() {
		if (isCaptureRequested() && !outputConfig.isBusy() && frameSaveThread != null) {
			frameSaveThread.start();
		}
	}

	/**
	 * Copies one preview frame on the calling thread, then encodes and saves it on its own thread.
	 */
	private class FrameSaveThread extends Thread {

		public FrameSaveThread(byte[] data) {

			// The copy is made under the view's monitor, so run() never reads a half-written
			// frameBuffer. A buffer whose capacity is at least the frame length is reused as it
			// is.
			synchronized (CameraCoderView.this) {
				if (null == frameBuffer) {
					frameBuffer = ByteBuffer.allocate(data.length);
				}
				if (frameBuffer.capacity() < data.length) {
					frameBuffer = ByteBuffer.allocate(data.length);
				}
				frameBuffer.rewind();
				frameBuffer.put(data);

			}
		}

		public void run() {

			// Set first so that startFrameSave and resumeFrameSave do not start another capture
			// while this one runs.
			outputConfig.setBusy(true);

			Camera.Size s = null;
			try {
				// Without a camera or its size nothing is saved, but busy and the thread are still
				// cleared below.
				if (null != camera) {
					Camera.Parameters params = camera.getParameters();
					s = params.getPreviewSize();
				}
			} catch (Exception e) {
				s = null;
			}
			synchronized (CameraCoderView.this) {

				if (null != s && null != frameBuffer) {
					try {
						compressFrame(s);

					} catch (Exception e) {
						// Any failure while compressing reports result -1 to the app once, then
						// disables output so the failure is not reported again.
						synchronized (CameraCoderView.this) {
							if (outputConfig.isEnabled()) {
								// 向app抛出错误
								getContext().sendBroadcast(RecordMessageReceiver.createResultIntent(-1, null));
								outputConfig.setEnabled(false);
							}
						}
					}
				}

			}

			// Busy, the thread reference and the capture request are cleared whatever the outcome,
			// so the next request makes a new thread.
			outputConfig.setBusy(false);
			frameSaveThread = null;

			synchronized (CameraCoderView.this) {
				setCaptureRequested(false);
			}

			System.gc();
		}

		private void compressFrame(Camera.Size size) throws IOException, Exception {

			// frameBuffer holds NV21 bytes at the camera's preview size; the JPEG round trip turns
			// them into a Bitmap. Quality is at least 80: 60 becomes 80, while 95 stays 95.
			YuvImage image = new YuvImage(frameBuffer.array(), ImageFormat.NV21, size.width, size.height, null);

			if (null != image) {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				image.compressToJpeg(new Rect(0, 0, size.width, size.height), Math.max(80, outputConfig.quality), baos);
				Bitmap bitmap = BitmapFactory.decodeByteArray(baos.toByteArray(), 0, baos.size());
				int w = bitmap.getWidth();
				int h = bitmap.getHeight();
				Matrix matrix = new Matrix();

				if (isFrontCamera()) {
					matrix.postScale(-1, 1);//镜像

				}
				// The front camera is mirrored before rotating. Orientation 90 rotates 90, 270
				// gives 360-270 = 90, 180 gives 180, and 0 gives 360 % 360 = 0, so there is no
				// rotation.
				int angle = 360 - displayOrientation;

				if (displayOrientation == 90) {
					matrix.postRotate(90);
				} else if (angle % 360 != 0) {
					matrix.postRotate(angle % 360);
				}

				Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, w, h, matrix, true);
				baos.close();
				baos = null;

				// 适应高度
				double prop1 = rotated.getWidth() / (rotated.getHeight() + 0.0);
				double prop2 = outputConfig.width / (outputConfig.height + 0.0);
				Bitmap dst = null;
				if (outputConfig.height > 0 && outputConfig.width > 0) {
					if (prop1 == prop2) {
						dst = BitmapUtils.getScaleBitmap(rotated, outputConfig.width, outputConfig.height);
					} else if (prop1 > prop2) {
						dst = BitmapUtils.getScaleBitmap(rotated, (int) (prop1 * outputConfig.height),
								outputConfig.height);
					} else {

						dst = BitmapUtils.getScaleBitmap(rotated, outputConfig.width,
								(int) (outputConfig.width / prop1));
					}
				}

				String path = getOutputPath();
				BitmapUtils.saveBitmapToFile(dst, outputConfig.quality, path);
				if (!rotated.isRecycled()) {
					rotated.recycle();
				}

				if(!dst.isRecycled()){
					dst.recycle();
				}

				// 原始图片也释放
				if (!bitmap.isRecycled()) {
					bitmap.recycle();
				}


				dst = null;
				bitmap = null;
				matrix = null;
				image = null;

				// Resets the target size and quality to their defaults for the next capture, and
				// reports success with the saved path once while output is enabled.
				synchronized (CameraCoderView.this) {
					// 添加截图成功传递图片路径；
					outputConfig.width = 0;
					outputConfig.height = 0;
					outputConfig.quality = 80;
					if (outputConfig.isEnabled()) {
						// 向app抛出成功抓图
						getContext().sendBroadcast(RecordMessageReceiver.createResultIntent(1, path));
						outputConfig.setEnabled(false);
					}

				}

			}

		}

	}

	@Override
	public void setMirror(boolean mirror) {

	}

	/**
	 * Swaps the sides when the display rotation is 90 or 270: a 1280x720 preview at 90 returns
	 * {720, 1280}, and at 0 or 180 returns {1280, 720}.
	 */
	@Override
	protected int[] computeCaptureSize() {
		CameraConfig.PreviewSize s = getPreviewSize();
		int o = getDisplayRotation();
		int[] sizes = new int[2];
		if (o % 180 != 0)
		{
			sizes[0] = s.getHeight();
			sizes[1] = s.getWidth();
		} else {
			sizes[0] = s.getWidth();
			sizes[1] = s.getHeight();
		}

		return sizes;
	}

	@Override
	protected void onStopped() {

	}

}
