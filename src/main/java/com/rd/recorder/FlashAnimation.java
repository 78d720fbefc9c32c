/*
 * Loads a frame-by-frame sticker animation from a directory that holds params.json and one
 * subfolder of numbered PNGs per item, then draws the current frame onto a canvas relative to a
 * tracked face. open recycles earlier bitmaps, load parses the parameters, and buildFrames decodes
 * every item image into a map from frame index to the items drawn in that frame. advance
 * accumulates time, draw turns that time into a frame index, and drawFrame places each item by its
 * anchor or layout into an offscreen bitmap that is then copied onto the target canvas. Every read
 * goes through readFile, which picks the storage by the current source.
 */
package com.rd.recorder;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// 从 params.json 加载的序列帧动画

class FlashAnimation {

	private enum Source {
		ASSETS, SDCARD, NONE
	}

	private enum ReadMode {
		STRING, BYTES
	}

	/**
	 * Reset to false at the start of every load and set true only when at least one frame was
	 * built, so draw and getDuration stay idle until then.
	 */
	private boolean loaded = false; // 是否已经加载参数文件
	private boolean hasFile = false; // 是否有加载的资源文件

	private final String tag = toString();

	private AssetManager assets;
	private String flashName = null;
	public final String defaultName = "frame_shot";

	private Source source = Source.NONE;
	/**
	 * Directory that contains the animation folder; open replaces it with the parent of the given
	 * path, so files are read from flashDir/flashName.
	 */
	private String flashDir = defaultName;
	private Paint paint;

	private JSONObject params = null;

	private int frameCount = -1;
	/**
	 * Read from the frameDuration key; PlaybackDriver waits this many milliseconds between ticks
	 * and adds the same amount to elapsed, so each tick moves the frame index by one.
	 */
	private double frameDuration = -1;
	private int currentFrame = 0;
	private double elapsed = 0.0;

	/**
	 * Maps a frame index to the items drawn in that frame, in itemList order; every index from 0
	 * to frameCount-1 gets one entry per itemList element.
	 */
	private HashMap<Integer, ArrayList<FrameItem>> items;
	private Context context;
	public FlashAnimation(Context context) {
		init(context);
	}

	void init(Context context) {
		this.context = context;
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(Color.BLACK);
	}

	/**
	 * The path names the animation directory itself: its name becomes flashName and its parent
	 * becomes flashDir. Bitmaps of the previous animation are recycled and the map is emptied
	 * before anything new is read. A null, empty or missing path leaves no open file.
	 */
	void open(String path) {
		hasFile = false;
		if (null != items && items.size() > 0) {
			for (Map.Entry<Integer, ArrayList<FrameItem>> entry : items
					.entrySet()) {

				ArrayList<FrameItem> list = entry.getValue();
				for (int i = 0; i < list.size(); i++) {
					FrameItem item = list.get(i);
					if (null != item) {
						item.recycle();
					}
				}
				list.clear();
			}

			items.clear();
		}
		File file = null;
		if (null != path && !TextUtils.isEmpty(path)
				&& (file = new File(path)).exists()) {
			this.source = Source.SDCARD;
			flashName = file.getName();
			flashDir = file.getParent();
			hasFile = load();
		} else {
			hasFile = false;
		}
	}

	boolean isOpen() {
		return hasFile;
	}

	/**
	 * Returns false when the names are unset, when params.json cannot be read or parsed, or when
	 * no frame was built.
	 */
	private boolean load() {
		loaded = false;
		if (flashName == null || flashDir == null) {
			Log.e("init", "[ERROR] mFlashName/mFlashDir is null");
			return false;
		}
		// 加载参数文件
		if (assets == null)
			this.assets = context.getAssets();
		params = readParams();
		if (params == null) {
			Log.e("mjson", "[ERROR] flajson file read error");
			return false;
		}

		buildFrames();

		// Parameters that build no frame (a missing key or an empty itemList) do not load.
		loaded = frameCount > 0;
		return loaded;
	}

	void advance(double delta) {
		elapsed += delta;
	}

	private void addItem(int index, FrameItem item) {
		if (null == items) {
			items = new HashMap<Integer, ArrayList<FrameItem>>();
		}
		if (items.containsKey(index))
			items.get(index).add(item);
		else {
			ArrayList<FrameItem> l = new ArrayList<FrameItem>();
			l.add(item);
			items.put(index, l);
		}
	}

	private void buildFrames() {
		if (null != items) {
			for (int i = 0; i < items.size(); i++) {
				ArrayList<FrameItem> list = items.remove(0);
				if (null != list && list.size() > 0)
					for (int j = 0; j < list.size(); j++) {
						list.get(0).recycle();
					}
			}
			items.clear();
		}
		try {
			// The value is read as an integer and stored as a double; a missing key throws, the
			// exception is caught below, and no frame is built.
			frameDuration = params.getInt("frameDuration");

			JSONArray array = params.getJSONArray("itemList");
			// This first pass finds the longest sequence, so that every item gets an entry at
			// every frame index.
			int maxFrames = 0;

			for (int i = 0, len = array.length(); i < len; i++) {
				maxFrames = Math.max(maxFrames,
						array.getJSONObject(i).getInt("frames"));
			}
			for (int i = 0, len = array.length(); i < len; i++) {
				JSONObject obj = array.getJSONObject(i);
				int frames = obj.getInt("frames");

				// Each item is expanded to maxFrames entries, and a shorter sequence repeats
				// through j % frames: with maxFrames 6 and frames 4, index 5 loads image _1. Its
				// path then records image _0, while its bitmap follows the loop.
				for (int j = 0; j < maxFrames; j++) {
					FrameItem item = new FrameItem(obj);
					if (frames != maxFrames) {
						item.path = flashDir + "/" + flashName + "/"
								+ item.name + "/" + item.name + "_" + 0
								+ ".png";
						item.bitmap = readBitmap(item.name + "/" + item.name + "_"
								+ j % frames + ".png");
						item.index = j;
						
					} else {
						item.path = flashDir + "/" + flashName + "/"
								+ item.name + "/" + item.name + "_" + j
								+ ".png";
						item.bitmap = readBitmap(item.name + "/" + item.name + "_"
								+ j + ".png");
						item.index = j;
					}
					// Items are appended per index in itemList order, and drawFrame walks that
					// order backwards.
					addItem(j, item);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Frame count is the number of distinct indexes built, which equals maxFrames when
		// itemList is non-empty and parsing succeeded, and 0 when nothing was built.
		frameCount = null == items ? 0 : items.size();
	}

	/**
	 * Returns 0 until a load succeeds, which PlaybackDriver turns into a zero-delay tick.
	 */
	double getDuration() {
		return loaded ? frameDuration : 0;
	}

	/**
	 * Reads flashDir/flashName/params.json as text; returns null when the file is missing or
	 * unreadable and also when its text is not valid JSON.
	 */
	private JSONObject readParams() {
		JSONObject obj = null;
		String paths = flashDir + "/" + flashName + "/" + "params.json";
		ReadResult result = readFile(paths, ReadMode.STRING);
		if (result.text == null) {
			return null;
		}
		try {
			obj = new JSONObject(result.text);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return obj;
	}

	/**
	 * Names are relative to the animation directory, e.g. "hat/hat_3.png" for an item named hat. A
	 * missing file yields null, and the item is then skipped when drawn.
	 */
	private Bitmap readBitmap(String name) {
		byte[] data = readFile(flashDir + "/" + flashName + "/" + name,
				ReadMode.BYTES).bytes;
		if (data == null) {
			return null;
		}
		return BitmapFactory.decodeByteArray(data, 0, data.length);
	}


	/**
	 * Holds the outcome of readFile; only the field for the requested mode is filled, and both
	 * stay null on failure or when no source is set.
	 */
	private class ReadResult {
		String text;
		byte[] bytes;
	}

	/**
	 * The ASSETS branch opens the name through the AssetManager, while SDCARD treats it as a
	 * filesystem path and yields nothing unless it names a regular file. IOExceptions are printed
	 * and give a null result, and an opened stream is closed in every case.
	 */
	private ReadResult readFile(String filename, ReadMode mode) {
		String text = null;
		byte[] bytes = null;
		switch (source) {
		case ASSETS:
			InputStream stream = null;
			try {
				stream = assets.open(filename);
				switch (mode) {
				case STRING:
					text = readText(stream);
					break;
				case BYTES:
					bytes = readBytes(stream);
					break;
				}
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (stream != null) {
					try {
						stream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			break;
		case SDCARD:
			File file = new File(filename);
			if (file.isFile()) {
				FileInputStream stream2 = null;
				try {
					stream2 = new FileInputStream(file);
					switch (mode) {
					case STRING:
						text = readText(stream2);
						break;
					case BYTES:
						bytes = readBytes(stream2);
						break;
					}
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					if (stream2 != null) {
						try {
							stream2.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
			break;
		case NONE:
			break;
		}

		ReadResult result = new ReadResult();
		result.bytes = bytes;
		result.text = text;
		return result;
	}

	private String readText(InputStream stream) {
		ByteArrayOutputStream builder = null;
		try {
			byte[] b = new byte[8096];
			int len = -1;
			builder = new ByteArrayOutputStream();

			// Reading stops at end of stream (-1) and also on a zero-length read.
			while ((len = stream.read(b)) > 0) {
				// The chunks are joined as bytes and decoded once with the platform charset, so no
				// character is split between two chunks.
				builder.write(b, 0, len);
			}
		} catch (IOException e) {
			builder = null;
			e.printStackTrace();
		}
		return builder == null ? null : builder.toString();
	}

	/**
	 * Sizes the array from available() and fills it with a single read call.
	 */
	private byte[] readBytes(InputStream stream) {
		byte[] data = null;
		try {
			data = new byte[stream.available()];
			stream.read(data);
		} catch (IOException e) {
			data = null;
			e.printStackTrace();
		}
		return data;
	}

	/**
	 * Returns false without drawing until a load succeeds. The frame index counts whole frame
	 * durations elapsed, wrapped by frameCount: elapsed 250 with a duration of 40 gives 6, and
	 * with 4 frames that becomes index 2.
	 */
	boolean draw(Canvas canvas, int rotation, int width, int height, int centerX,
			int centerY, int[] leftEye, int[] rightEye, int[] mouth, RectF face) {
		if (!loaded)
			return false;

		int index = (int) (elapsed / frameDuration) % frameCount;

		drawFrame(canvas, index, true, rotation, width, height, centerX, centerY, leftEye, rightEye,
				mouth, face);

		return true;
	}

	/**
	 * Items are composed into a fresh width-by-height ARGB bitmap, which is then drawn onto the
	 * canvas unchanged, since the source and destination rectangles are equal. An item whose
	 * anchor and layout match no branch gets no destination and is skipped, as is one with a
	 * missing or recycled bitmap.
	 */
	void drawFrame(Canvas canvas, int index, boolean flip, int rotation,
			int width, int height, int centerX, int centerY, int[] leftEye, int[] rightEye,
			int[] mouth, RectF face) {
		if (!loaded)
			return;

		ArrayList<FrameItem> list = items.get(index);

		// width 与 height 为绘制区域的宽高
		Bitmap bitmap = Bitmap.createBitmap(width, height,
				Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(bitmap);

		// Item sizes follow the face width relative to 390: a face 195 wide gives 0.5 and turns a
		// 100 by 80 item into 50 by 40.
		double scale = face.width() / 390.0;
		// Walking backwards draws the last itemList entry first, so earlier entries end up on top.
		for (int i = list.size() - 1; i >= 0; i--) {
			FrameItem item = list.get(i);

			Rect dst = null;

			if (null != leftEye) {
				// Anchors 3 and 4 need the tracked points, so they are placed only when leftEye is
				// supplied; mouth and rightEye must then be non-null too.
				if (item.anchor == 3) {
					// Anchor 3 centres the scaled item on the mouth point.
					int itemHeight = (int) (item.height * scale);
					int itemWidth = (int) (item.width * scale);
					int top = mouth[1] - itemHeight / 2;
					int left = mouth[0] - itemWidth / 2;
					dst = new Rect(left, top, left + itemWidth, top
							+ itemHeight);

				} else if (item.anchor == 4) {
					int itemHeight = (int) (item.height * scale);
					int itemWidth = (int) (item.width * scale);
					// The horizontal centre is the midpoint of the two eyes' x values.
					int left = (leftEye[0] + rightEye[0]) / 2 - itemWidth / 2;
					// Vertical centre lies halfway between the mouth's y and the higher of the two
					// eyes, e.g. mouth y 300 and eyes at 200 and 240 give 250.
					int t2 = (mouth[1] - (mouth[1] - Math.min(leftEye[1], rightEye[1])) / 2);
					int top = t2 - itemHeight / 2;
					dst = new Rect(left, top, left + itemWidth, top
							+ itemHeight);
				}
			}

			// Anchors 5, 6 and 0 use only the face rectangle, all centred horizontally: 5 sits on
			// top of it, 6 hangs below its bottom edge and 0 is centred inside it. Because this
			// chain runs after the eye branch, layout 1 also replaces the placement of anchors 3
			// and 4.
			if (item.anchor == 5) {
				int itemHeight = (int) (item.height * scale);
				int itemWidth = (int) (item.width * scale);

				int left = (int) (face.left + face.width() / 2)
						- itemWidth / 2;

				int top = (int) (face.top - itemHeight);

				dst = new Rect(left, top, left + itemWidth, top
						+ itemHeight);
			} else if (item.anchor == 6) {
				int itemHeight = (int) (item.height * scale);
				int itemWidth = (int) (item.width * scale);
				int left = (int) (face.left + face.width() / 2 - itemWidth
						/ 2);

				int top = (int) (face.bottom);

				dst = new Rect(left, top, left + itemWidth, top
						+ itemHeight);
			} else if (item.anchor == 0) {
				int itemHeight = (int) (item.height * scale);
				int itemWidth = (int) (item.width * scale);

				int left = (int) (face.left + face.width() / 2 - itemWidth
						/ 2);

				int top = (int) (face.top + face.height() / 2 - itemHeight / 2);

				dst = new Rect(left, top, left + itemWidth, top
						+ itemHeight);
			} else if (item.layout == 1) {
				// Layout 1 places the unscaled item at a fraction of the canvas: position 0.25,
				// 0.5 on 800 by 600 gives left 200 and top 300.
				int left = (int) (width * item.position[0]);
				int top = (int) (height * item.position[1]);
				dst = new Rect(left, top, left + item.width, top + item.height);
			}
			if (null != dst)
				if (null != item.bitmap && !item.bitmap.isRecycled()) {

					Matrix matrix = new Matrix();

					// END keeps the bitmap's aspect ratio and, when the proportions differ, aligns
					// it to the bottom-right of dst.
					RectF src2 = new RectF(0, 0, item.bitmap.getWidth(),
							item.bitmap.getHeight());
					RectF dst2 = new RectF(dst);
					// 执行缩放
					matrix.setRectToRect(src2, dst2, Matrix.ScaleToFit.END);

					// Only layout 2 items are rotated, by rotation degrees, and only when eye
					// points are given.
					if (item.layout == 2 && null != leftEye) {
						// Rotation pivots on a point two thirds of the way toward the left eye from the
						// right eye.
						matrix.postRotate(
								rotation,
								(leftEye[0] + leftEye[0] + rightEye[0]) / 3,
								(leftEye[1] + leftEye[1] + rightEye[1]) / 3);
					}

					paint.setTextSize(40);
					paint.setStyle(Paint.Style.STROKE);
					c.drawBitmap(item.bitmap, matrix, paint);
				}
		}
		c.save();

		Matrix matrix = new Matrix();
		RectF src2 = new RectF(0, 0, width, height);
		RectF dst2 = new RectF(0, 0, width, height);
		// 执行缩放
		matrix.setRectToRect(src2, dst2, Matrix.ScaleToFit.CENTER);
		canvas.drawBitmap(bitmap, matrix, paint);
	}
}
