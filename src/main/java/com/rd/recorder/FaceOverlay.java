/*
 * Keeps static, process-wide state for drawing an effect over the first detected face. init sets
 * the bitmap size and mirror mode and builds a matrix that maps camera face coordinates into that
 * bitmap. drawFaces renders through a PlaybackDriver onto a transparent bitmap and returns it at
 * half size. The last faces are remembered, and clear posts a task that drops them unless new
 * faces arrive first. drawFaces returns null until init has built the matrix, and release nulls
 * the renderer, paint and matrix, so init is needed again after it.
 */
package com.rd.recorder;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.hardware.Camera;
import android.os.Handler;

/**
 * Class handling all intricacies of drawing Face data on screen. The
 * information is received as an array of Faces and output on to a Canvas
 */

class FaceOverlay {

	private static Paint paint;
	private static Matrix matrix = null;
	private static RectF faceRect = null;

	private static int width;
	private static int height;
	private static int bgColor;
	private static PlaybackDriver renderer = null;
	private static int selectMode = 0; // 0→關
	private static boolean matrixMirror = false;

	private static boolean active = false;
	private static boolean enabled = true;

	/**
	 * Copy of the most recent non-empty face array; clearFacesTask nulls it on the handler's
	 * thread.
	 */
	private static Camera.Face[] lastFaces;
	static  void setEnabled(boolean bln)
	{
		if(enabled!=bln)
		{
			enabled=bln;
		}
	}
	/**
	 * Does nothing until init has made the renderer; it stops playback before opening the new
	 * path.
	 */
	static void reload(String path)
	{
		if(null!=renderer)
		{
			renderer.stop();
			renderer.open(path);
		}
	}
	/**
	 * Drops the last faces once detection has stopped.
	 */
	static void clear() {
		handler.post(clearFacesTask);
	}

	/**
	 * Sets up objects used to display results
	 * 
	 * @param context
	 */
	static void init(Context context, int mirrorMode, int rotation, int imageWidth, int imageHeight) {
		setEnabled(true);
		if (null == renderer) {
			renderer = new PlaybackDriver(context);
		}
		width = imageWidth;
		height = imageHeight;

		initPaint();

		bgColor = context.getResources().getColor(android.R.color.transparent);
		// Mode 0 clears mirroring and mode 1 sets it; any other value keeps the previous setting.
		selectMode = mirrorMode;
		if (selectMode == 0) {
			matrixMirror = false;
		} else if (selectMode == 1) {
			matrixMirror = true;
		}
		// The UI must be mirrored for front facing cameras
		matrix = new Matrix();
		faceRect = new RectF();
		// Example: a 720x1280 image at rotation 0 maps driver point (0,0) to (360,640) and
		// (1000,1000) to (720,1280).
		configureMatrix(matrix, matrixMirror, rotation, width, height);
	}

	/**
	 * Cleans up objects used to display results so that they can be properly
	 * garbage collected
	 */
	static void release() {
		active = false;

		if (null != renderer) {
			renderer.stop();
			renderer = null;
		}
		if (null != paint) {
			paint.reset();
			paint = null;
		}
		if (null != matrix) {
			matrix = null;
		}
		if (null != faceRect) {
			faceRect = null;
		}
		if (null != lastFaces) {
			lastFaces = null;
		}
		if (null != halfPaint) {
			halfPaint = null;
		}
	}

	/**
	 * Draws faces on a half-size bitmap
	 * 
	 * @param faces
	 * @return the drawn bitmap, or null if nothing was drawn
	 */
	static Bitmap drawFaces(Camera.Face[] faces)
	{
		if(enabled && null!=matrix)
		{
			Bitmap bmp = null;
			int num = 0;
			// num stays 0 when faces is null or empty; that path marks the overlay inactive and
			// returns null.
			boolean hasFaces = null != faces && (num = faces.length) >= 1;
			if (hasFaces) {

				if (hasFaces) {

					// 加一层清除机制
					handler.removeCallbacks(clearFacesTask);

					num = faces.length;
					// store the last face data
					if (null != lastFaces) {
						lastFaces = null;
					}

					lastFaces = new Camera.Face[num];
					for (int i = 0; i < num; i++) {
						lastFaces[i] = faces[i];
					}
				}
				// Only the first face is drawn.
				Camera.Face face = lastFaces[0];
				bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);// 创建与图片同宽高的bitmap
				Canvas canvas = new Canvas(bmp);
				canvas.drawColor(bgColor);

				// Flips the canvas about its width, so x becomes width - x.
				if (matrixMirror) {
					Matrix reflect = new Matrix();
					reflect.postScale(-1, 1);
					reflect.postTranslate(bmp.getWidth(), 0);
					canvas.setMatrix(reflect);
				}

				int angle = 0;
				matrix.postRotate(angle);
				canvas.rotate(angle);
				if (null != face) {

					float[] leftEyePoint = new float[2];
					float[] rightEyePoint = new float[2];
					float[] mouthPoint = new float[2];

					// Calculate position of 记录脸部中心坐标
					faceRect.set(face.rect);
					// face.rect is mapped into bitmap pixels, and its center is the point the
					// renderer is given.
					matrix.mapRect(faceRect);
					if (renderer.isOpen()) {
						boolean hasLandmarks = null != face.leftEye && null != face.rightEye && null != face.mouth;

						if (hasLandmarks) {
							// 画眼睛嘴巴
							float[] leftOrigin = new float[] { face.leftEye.x, face.leftEye.y };
							float[] rightOrigin = new float[] { face.rightEye.x, face.rightEye.y };
							matrix.mapPoints(leftEyePoint, leftOrigin);
							matrix.mapPoints(rightEyePoint, rightOrigin);

							// Tilt of the eye line in degrees; beyond 30 either way, the frame is
							// dropped and null is returned. Unless mirrored, the sign is negated
							// before drawing.
							angle = angleBetween(leftEyePoint, rightEyePoint);
							if (Math.abs(angle) > 30) {
								canvas.save();
								bmp.recycle();
								return null;
							}

							float[] mouthOrigin = new float[] { face.mouth.x, face.mouth.y };
							matrix.mapPoints(mouthPoint, mouthOrigin);
							if (!matrixMirror) {
								angle = -angle;
							}
							if (!renderer.isPlaying()) {
								renderer.start();
							}

							renderer.draw(canvas, angle, width, height, (int) (faceRect.left + faceRect.width() / 2),
									(int) (faceRect.top + faceRect.height() / 2), new int[] { (int) (leftEyePoint[0]), (int) (leftEyePoint[1]) }, new int[] { (int) (rightEyePoint[0]), (int) (rightEyePoint[1]) }, new int[] { (int) mouthPoint[0], (int) mouthPoint[1] }, faceRect);
						} else {

							if (!renderer.isPlaying()) {
								renderer.start();
							}
							renderer.draw(canvas, angle, width, height, (int) (faceRect.left + faceRect.width() / 2), (int) (faceRect.top + faceRect.height() / 2), null, null, null, faceRect);
						}
					}
				}
				canvas.save();
				if (null != bmp && !bmp.isRecycled()) {
					// The result is halved: a 720x1280 drawing comes back as 360x640, and the
					// full-size bitmap is recycled.
					Bitmap bmpCopy = halfSize(bmp);
					if (null != bmpCopy) {
						bmp.recycle();
						bmp = bmpCopy;
					}
				}
			} else {
				active = false;
			}
			return bmp;
		}else
		{
			return null;
		}
	
	}

	private static Paint halfPaint = null;

	private static Bitmap halfSize(Bitmap source) {
		if (null == halfPaint) {
			halfPaint = new Paint();
			halfPaint.setAntiAlias(true);
		}
		Bitmap bmpCopy = Bitmap.createBitmap(source.getWidth() / 2, source.getHeight() / 2, Bitmap.Config.ARGB_8888);
		Canvas bmpCanvas = new Canvas(bmpCopy);
		Matrix bmpMatrix = new Matrix();
		bmpMatrix.postScale(0.5f, 0.5f);
		bmpCanvas.drawBitmap(source, bmpMatrix, halfPaint);
		bmpCanvas.save();
		return bmpCopy;
	}

	private static Handler handler = new Handler();
	/**
	 * Posted by clear() when detection stops; a drawFaces() with new faces before it runs cancels it.
	 */
	private static Runnable clearFacesTask = new Runnable() {
		public void run() {
			lastFaces = null;
		}
	};

	/**
	 * Example: eyes at (100,200) and (200,100) give dx=100, dy=100, distance 141.4 and asin(0.707)
	 * = 45. The left eye's y is not smaller, so 45 is returned. Identical points divide 0 by 0.0,
	 * and the NaN rounds to 0.
	 */
	private static int angleBetween(float[] leftEyePoint, float[] rightEyePoint) {
		int x = (int) Math.abs(leftEyePoint[0] - rightEyePoint[0]);
		int y = (int) Math.abs(leftEyePoint[1] - rightEyePoint[1]);
		double length = Math.sqrt(x * x + y * y);

		int angle = Math.round((float) (Math.asin(y / length) / Math.PI * 180));

		if (leftEyePoint[1] < rightEyePoint[1]) {
			angle = -angle;
		}
		return angle;
	}

	/**
	 * Defines the FaceIndicator style
	 */
	private static void initPaint() {
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		int color = Color.rgb(98, 212, 68);
		paint.setColor(color);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(5f);
		paint.setAlpha(180);
		paint.setTextSize(40);
	}

	public static void configureMatrix(Matrix matrix, boolean mirror, int displayOrientation, int viewWidth, int viewHeight) {
		// Need mirror for front camera
		matrix.setScale(mirror ? -1 : 1, 1);
		matrix.postRotate(displayOrientation);
		// Camera driver coordinates range from (-1000, -1000) to (1000, 1000).
		// UI coordinates range from (0, 0) to (width, height).
		matrix.postScale(viewWidth / 2000f, viewHeight / 2000f);
		matrix.postTranslate(viewWidth / 2f, viewHeight / 2f);
	}
}
