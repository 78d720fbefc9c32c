/*
 * Places an overlay view supplied by a subclass over a camera host layout and renders that view
 * into a bitmap sized for a video or play frame. attach wraps the view from getOSDView in a
 * rotating container and adds it to the host. The container is placed either by gravity at
 * wrap-content size or, after setOSDRect, by a fractional rect whose edges are clamped to 0..1.
 * applyOrientation recomputes the container's size and margins whenever the orientation changes,
 * and stores the offset ratios that captureBitmap later uses to place the bitmap in the frame. The
 * edge fractions, offsets and parent sizes are shared fields written by attach, applyOrientation
 * and recordPosition and read by captureBitmap and fitRect, so attach has to run before
 * orientation or capture calls find a container.
 */
package com.rd.recorder;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.rd.lib.ui.RotateRelativeLayout;

public abstract class OSDBuilder {
    private Context context;
    /**
     * Used only while useRect is false; the default puts the overlay in the bottom-left corner.
     */
    private int gravity = Gravity.BOTTOM | Gravity.LEFT;
    /**
     * Cached capture target, reused by captureBitmap while its size stays the same and recycled by
     * removeOsd.
     */
    private Bitmap bitmap;
    private Handler mainHandler;

    Context getContext() {
        return context;
    }

    public OSDBuilder(Context context) {
        this.context = context;
        // Bound to the main looper, so runnables posted through it run on the UI thread whichever
        // thread posts them.
        mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Switches back to gravity placement but does not re-lay out; the new gravity applies on the
     * next attach or applyOrientation.
     */
    @Deprecated
    public void setOSDGravity(int gravity) {
        this.gravity = gravity;
        useRect = false;
    }

    /**
     * Overlay edges as fractions of the parent, written by applyRect and recordPosition and read
     * by the layout and capture math.
     */
    private float osdLeft = 0.1f;
    private float osdTop = 0.9f;
    private float osdRight = 1.0f;
    private float osdBottom = 1.0f;
    private boolean useRect = false;

    /**
     * Default rects in parent fractions: a centered band for 0 and 180 degrees, a centered column
     * for other orientations.
     */
    private RectF horizontalRect = new RectF(0.25f, 0.4f, 0.75f, 0.6f);
    private RectF verticalRect = new RectF(0.4f, 0.25f, 0.6f, 0.75f);

    /**
     * applyRect loads the horizontal rect before useRect is set. If a host is attached, refresh
     * then re-lays out using the host's orientation, which reloads the rect that matches it. A
     * null rect is accepted and falls back in applyRect.
     */
    public void setOSDRect(RectF rectHorizontal, RectF rectVertical) {
        horizontalRect = rectHorizontal;
        verticalRect = rectVertical;
        applyRect(true);
        useRect = true;
        if (null != host) {
            refresh(host.osdView, host.isSideways());
        }
    }

    /**
     * <pre>
     *  _left_top___________________
     * |                             |
     * |                             |
     * |                             |
     * | ______________right_bottom  |
     * </pre>
     */
    private void applyRect(boolean horizontal) {
        RectF rect = null;
        if (horizontal) {
            rect = horizontalRect;
        } else {
            rect = verticalRect;
        }
        // Each edge is clamped on its own, so a rect of (-0.2, 0.1, 1.3, 0.5) becomes (0, 0.1, 1,
        // 0.5).
        if (null != rect) {
            osdLeft = Math.max(0, Math.min(1, rect.left));
            osdTop = Math.max(0, Math.min(1, rect.top));
            osdRight = Math.max(0, Math.min(1, rect.right));
            osdBottom = Math.max(0, Math.min(1, rect.bottom));
        } else {
            // With no rect for this orientation, the overlay falls back to the lower-right quarter
            // of the parent.
            osdLeft = 0.5f;
            osdTop = 0.5f;
            osdRight = 1;
            osdBottom = 1;
        }
    }

    /**
     * 返回重载视图
     */
    protected abstract View getOSDView(Context context);

    /**
     * 每次截图之前刷新当前OSD视图
     */
    protected abstract void onRefreshOSDView(View view);

    protected abstract void cleanUp();

    /**
     * Removing any pending copy first means repeated calls leave at most one queued run; a pending
     * showRunnable on the container is cancelled too.
     */
    void postRunnable(Runnable runnable) {
        removeCallbacks(runnable);
        mainHandler.post(runnable);
    }

    private void removeCallbacks(Runnable runnable) {
        mainHandler.removeCallbacks(runnable);
        if (null != container) {
            container.removeCallbacks(showRunnable);
        }
    }

    /**
     * Returns false without posting when view is null; otherwise it replaces any pending copy and
     * returns the result of postDelayed.
     */
    boolean postDelayedRunnable(View view, Runnable runnable, long duration) {
        if (view != null) {
            mainHandler.removeCallbacks(runnable);
            return mainHandler.postDelayed(runnable, duration);
        }
        return false;
    }

    /**
     * Cancels pending work, detaches the container and drops the cached bitmap, so the next
     * captureBitmap allocates a fresh one.
     */
    void removeOsd(View view, FrameLayout osdParent, Runnable runnable) {
        mainHandler.removeCallbacks(runnable);
        if (null != container) {
            container.removeCallbacks(showRunnable);
        }
        removeFromLayout(view, osdParent);
        if (null != bitmap) {
            if (!bitmap.isRecycled()) {
                bitmap.recycle();
            }
            bitmap = null;
        }
    }

    /**
     * These start at 1 so that the divisions in recordPosition and captureBitmap do not divide by
     * zero before attach sets real sizes.
     */
    private int leftOffset = 1;
    private int topOffset = 1;
    private int viewWidth = 1;
    private int viewHeight = 1;
    private int parentWidth = 1;
    private int parentHeight = 1;
    private RotateRelativeLayout container;
    /**
     * Chooses the capture sizing mode in captureBitmap: play-size or density scaling when true,
     * video size when false.
     */
    private boolean fitToScreen = true;

    void setFitToScreen(boolean fitToScreen) {
        this.fitToScreen = fitToScreen;
    }

    /**
     * Hides the container, rotates it and recomputes its layout, then posts showRunnable after 300
     * ms. Does nothing until attach has created a container.
     */
    void applyOrientation(int orientation, View view) {
        if (null != container) {
            container.removeCallbacks(showRunnable);
            container.setVisibility(View.GONE);
            container.setOrientation(orientation);
            if (null != container) {
                // Orientations 0 and 180 load the horizontal rect; every other value loads the
                // vertical one.
                if (0 == orientation || 180 == orientation) {
                    applyRect(true);
                } else {
                    applyRect(false);
                }
                if (0 != orientation && orientation != 180) {
                    // view must sit inside the container, whose parent is the host FrameLayout;
                    // otherwise this cast fails.
                    FrameLayout flOSDParent = ((FrameLayout) view.getParent().getParent());
                    int width = flOSDParent.getWidth();
                    int height = flOSDParent.getHeight();
                    // Width and height are swapped because the rotated container is measured
                    // sideways: a 1080x1920 host gives parentWidth 1920 and parentHeight 1080.
                    parentHeight = width;
                    parentWidth = height;
                    leftOffset = Math.abs(flOSDParent.getLeft());
                    topOffset = Math.abs(flOSDParent.getTop());
                    parentLeftRatio = (float) ((leftOffset + 0.0) / width);
                    parentTopRatio = (float) ((topOffset + 0.0) / height);

                    int top = 1;
                    int left = top;
                    int right = top;
                    int bottom = top;
                    if (fitToScreen) {
                        viewWidth = parentWidth;
                        viewHeight = parentHeight;
                        // For 90 degrees the rect is rotated into host space. Take a 1000x2000
                        // host, so viewWidth is 2000 and viewHeight is 1000, with rect (0.4, 0.25,
                        // 0.6, 0.75). That gives left 250, top 800, right 750, bottom 1200: a
                        // 500x400 container at (250, 800).
                        if (orientation == 90) {
                            left = (int) (viewHeight * osdTop);
                            top = (int) (viewWidth * (1 - osdRight));
                            right = (int) (viewHeight * osdBottom);
                            bottom = (int) (viewWidth * (1 - osdLeft));
                        } else {
                            left = (int) (viewHeight * (1 - osdBottom));
                            top = (int) (viewWidth * osdLeft);
                            right = (int) (viewHeight * (1 - osdTop));
                            bottom = (int) (viewWidth * osdRight);
                        }
                    } else {
                        viewWidth = parentWidth;
                        viewHeight = parentHeight;
                        if (orientation == 90) {
                            left = (int) (viewHeight * osdTop);
                            top = (int) (viewWidth * (1 - osdRight));
                            right = (int) (viewHeight * osdBottom);
                            bottom = (int) (viewWidth * (1 - osdLeft));
                        } else {
                            left = (int) (viewHeight * (1 - osdBottom));
                            top = (int) (viewWidth * osdLeft);
                            right = (int) (viewHeight * (1 - osdTop));
                            bottom = (int) (viewWidth * osdRight);
                        }
                    }
                    FrameLayout.LayoutParams lpContainer = null;
                    // Without a rect the container wraps its content, is placed by gravity and is
                    // inset by the host offsets on both sides.
                    if (!useRect) {
                        lpContainer = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                        lpContainer.gravity = gravity;
                    } else {
                        lpContainer = new FrameLayout.LayoutParams(right - left, bottom - top);
                    }
                    lpContainer.leftMargin = useRect ? left : leftOffset;
                    lpContainer.rightMargin = leftOffset;
                    lpContainer.topMargin = useRect ? top : topOffset;
                    lpContainer.bottomMargin = topOffset;

                    // For sideways layouts the capture offsets are the rect fractions themselves,
                    // not values derived from the margins.
                    if (useRect) {
                        offsetXRatio = osdLeft;
                        offsetYRatio = osdTop;
                    }
                    container.setLayoutParams(lpContainer);
                    if (container.getVisibility() != View.VISIBLE) {
                        container.setVisibility(View.VISIBLE);
                    }
                } else {
                    FrameLayout flOSDParent = ((FrameLayout) view.getParent().getParent());

                    leftOffset = Math.abs(flOSDParent.getLeft());
                    topOffset = Math.abs(flOSDParent.getTop());
                    parentWidth = flOSDParent.getWidth();
                    parentHeight = flOSDParent.getHeight();
                    int width = parentWidth;
                    int height = parentHeight;
                    parentLeftRatio = (float) ((leftOffset + 0.0) / width);
                    parentTopRatio = (float) ((topOffset + 0.0) / height);
                    viewWidth = width;
                    viewHeight = height;
                    int top = 1;
                    int left = top;
                    int right = top;
                    int bottom = top;
                    // 180 degrees mirrors the rect on both axes: with width 1000, osdLeft 0.1 and
                    // osdRight 0.3 give left 700 and right 900.
                    if (orientation == 180) {
                        top = (int) (height * (1 - osdBottom));
                        left = (int) (width * (1 - osdRight));
                        bottom = (int) (height * (1 - osdTop));
                        right = (int) (width * (1 - osdLeft));
                    } else {
                        top = (int) (height * osdTop);
                        left = (int) (width * osdLeft);
                        bottom = (int) (height * osdBottom);
                        right = (int) (width * osdRight);
                    }

                    FrameLayout.LayoutParams lpContainer = null;
                    if (!useRect) {
                        lpContainer = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                        lpContainer.gravity = gravity;
                        // In gravity mode the view's real position is read back later, so that the
                        // edge fractions follow where gravity put it.
                        recordPosition(view);
                    } else {
                        lpContainer = new FrameLayout.LayoutParams(right - left, bottom - top);
                    }
                    lpContainer.leftMargin = useRect ? left : leftOffset;
                    lpContainer.rightMargin = leftOffset;
                    lpContainer.topMargin = useRect ? top : topOffset;
                    lpContainer.bottomMargin = topOffset;

                    if (useRect) {
                        // Offset ratio taken from the margin: a leftMargin of 250 in a parent 1000
                        // wide gives 0.25.
                        offsetXRatio = lpContainer.leftMargin / (parentWidth + 0.0f);
                        offsetYRatio = lpContainer.topMargin / (parentHeight + 0.0f);
                    }
                    container.setLayoutParams(lpContainer);
                    if (container.getVisibility() != View.VISIBLE) {
                        container.setVisibility(View.VISIBLE);
                    }
                }
                // Re-applies the visibility stored by setOSDVisible, which also restores a view
                // hidden by onOriChange.
                syncVisibility(view);
            }
            container.postDelayed(showRunnable, 300);
        }
    }

    /**
     * A single shared instance, so each removeCallbacks(showRunnable) can cancel the pending show.
     */
    private Runnable showRunnable = new Runnable() {
        @Override
        public void run() {
            if (null != container) {
                container.setVisibility(View.VISIBLE);
            }
        }
    };
    /**
     * Set by attach; refresh, setOSDRect and setOSDVisible do nothing to the layout while it is
     * null.
     */
    private BaseCameraView host;

    /**
     * Returns null, creating no container, when the subclass supplies no view. Otherwise it loads
     * the rect for sideways, builds a new container from the host's current size and offsets, and
     * lays it out.
     */
    View attach(BaseCameraView bcv, boolean sideways, int orientation) {
        this.host = bcv;
        FrameLayout parent = this.host;
        if (null != container) {
            container.removeCallbacks(showRunnable);
        }
        View oSDView = getOSDView(getContext());
        if (null == oSDView) {
            return null;
        }
        // The sideways flag selects which rect to load: true picks the horizontal rect, false
        // the vertical one.
        applyRect(sideways);
        container = new RotateRelativeLayout(parent.getContext());
        leftOffset = Math.abs(parent.getLeft());
        topOffset = Math.abs(parent.getTop());
        parentWidth = parent.getWidth();
        parentHeight = parent.getHeight();
        // If the host is not laid out yet, its width is 0 and these float ratios become NaN or
        // infinite rather than throwing.
        parentLeftRatio = (float) ((leftOffset + 0.0) / parentWidth);
        parentTopRatio = (float) ((topOffset + 0.0) / parentHeight);
        viewWidth = parentWidth;
        viewHeight = parentHeight;
        if (useRect) {
            // In rect mode the view fills the container, and the container itself is sized to the
            // rect.
            container.addView(oSDView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        } else {
            container.addView(oSDView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        }
        if (orientation != 0 && orientation != 180) {
            // The container is added hidden before applyOrientation, because that method finds the
            // host as the view's grandparent.
            container.setVisibility(View.INVISIBLE);
            parent.addView(container);
            applyOrientation(orientation, oSDView);
        } else {
            // Example: a 1000x2000 host with rect (0.25, 0.4, 0.75, 0.6) gives left 250, top 800,
            // right 750 and bottom 1200, for a 500x400 container.
            int left = (int) (viewWidth * osdLeft);
            int top = (int) (viewHeight * osdTop);
            int right = (int) (viewWidth * osdRight);
            int bottom = (int) (viewHeight * osdBottom);
            FrameLayout.LayoutParams flp = null;
            if (!useRect) {
                flp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                flp.gravity = gravity;
                recordPosition(oSDView);
            } else {
                flp = new FrameLayout.LayoutParams(right - left, bottom - top);
            }
            if (sideways) {
                flp.leftMargin = useRect ? left : leftOffset;
                flp.rightMargin = leftOffset;
                flp.topMargin = useRect ? top : topOffset;
                flp.bottomMargin = topOffset;
            } else {
                flp.leftMargin = useRect ? left : leftOffset;
                flp.rightMargin = leftOffset;
                flp.topMargin = useRect ? top : topOffset;
                flp.bottomMargin = topOffset;
            }
            // The offset ratios end up equal to osdLeft and osdTop.
            if (useRect) {
                offsetXRatio = flp.leftMargin / (parentWidth + 0.0f);
                offsetYRatio = flp.topMargin / (parentHeight + 0.0f);
                offsetXRatio = osdLeft;
                offsetYRatio = osdTop;
            }
            parent.addView(container, flp);
        }
        return oSDView;
    }

    private final int messageShow = 100;
    /**
     * Handler() with no argument binds to the looper of the constructing thread. A messageShow
     * message re-lays out with arg1 as the orientation and obj as the view.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case messageShow:
                    applyOrientation(msg.arg1, (View) msg.obj);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Hides the view; a later applyOrientation restores it through syncVisibility.
     */
    public void onOriChange(View view) {
        if (null != view) {
            view.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * After 500 ms the view's laid-out bounds, less the host offsets, are turned into fractions.
     * Left 100 with leftOffset 0 and viewWidth 1000 gives osdLeft 0.1.
     */
    private void recordPosition(final View oSDView) {
        oSDView.postDelayed(new Runnable() {
            @Override
            public void run() {
                osdLeft = (float) ((oSDView.getLeft() - leftOffset + 0.0) / viewWidth);
                osdTop = (float) ((oSDView.getTop() - topOffset + 0.0) / viewHeight);
                osdRight = (float) ((oSDView.getRight() - leftOffset + 0.0) / viewWidth);
                osdBottom = (float) ((oSDView.getBottom() - topOffset + 0.0) / viewHeight);
            }
        }, 500);
    }

    private float parentLeftRatio = 0f;
    private float parentTopRatio = 0f;
    /**
     * Overlay position as a fraction of the frame, scaled by captureBitmap into frame pixels.
     */
    private float offsetXRatio = 0f;
    private float offsetYRatio = 0f;

    /**
     * Re-lays out using the host's stored orientation; it needs both the view and an attached
     * host.
     */
    void refresh(View view, boolean sideways) {
        if (null != container) {
            container.removeCallbacks(showRunnable);
        }
        if (null != view && null != host) {
            applyOrientation(host.orientation, view);
        }
    }

    private void syncVisibility(View view) {
        if (null != view) {
            if (view.getVisibility() != visibility) {
                view.setVisibility(visibility);
            }
        }
    }

    private int visibility = View.VISIBLE;

    /**
     * Stores the value so that every later re-layout applies it again, and applies it now when a
     * host view exists.
     */
    public void setOSDVisible(int visibility) {
        this.visibility = visibility;
        if (null != host && null != host.osdView) {
            // Only the host's osdView is updated here; applyOrientation applies this visibility
            // again on every re-layout.
            if (host.osdView.getVisibility() != this.visibility) {
                host.osdView.setVisibility(this.visibility);
            }
        }
    }

    /**
     * Any exception from removeView is printed and swallowed, so cleanup continues.
     */
    void removeFromLayout(View view, FrameLayout osdParent) {
        try {
            if (null != view) {
                // The container is removed whether or not it or the parent is shown at the moment.
                if (null != container) {
                    osdParent.removeView(container);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Forwards to the subclass hook so the view content is current before a capture.
     */
    void refreshView(View osdView) {
        onRefreshOSDView(osdView);
    }

    /**
     * Returns null while the view has no measured size. The returned bitmap is the shared cached
     * instance, so the next call overwrites it. On entry rect holds the frame size; on return it
     * holds where the bitmap belongs in the frame.
     */
    Bitmap captureBitmap(View view,
                         Rect rect,
                         int videoWidth,
                         int videoHeight,
                         int orientation,
                         boolean swapWidthHeight,
                         int playWidth,
                         int playHeight) {
        int bw = view.getWidth();
        int bh = view.getHeight();
        if (bw > 0 && bh > 0) {
            int x = 0;
            int y = 0;
            int dpi = DisplayMetrics.DENSITY_XHIGH;
            // Read before rect is overwritten below, since it describes the incoming frame.
            int sh = rect.height();
            int bitmapWidth;
            int bitmapHeight;
            if (fitToScreen) {
                if (useRect) {
                    if (swapWidthHeight) {
                        // Scales the view's host-pixel size to play size: bw 500 in a parent 1000
                        // wide with playWidth 720 gives 360. swapWidthHeight exchanges the play
                        // dimensions for rotated frames.
                        bitmapWidth = (playHeight * bw) / parentWidth;
                        bitmapHeight = (playWidth * bh) / parentHeight;
                    } else {
                        bitmapWidth = (playWidth * bw) / parentWidth;
                        bitmapHeight = (playHeight * bh) / parentHeight;
                    }
                } else {
                    // A frame of a listed size picks a fixed density bucket. Any other frame uses
                    // the device density, and adjustForDensity then returns the size unchanged.
                    dpi = scaledDpi(sh, rect.width());
                    bitmapWidth = adjustForDensity(bw, dpi);
                    bitmapHeight = adjustForDensity(bh, dpi);
                }
            } else {
                if (swapWidthHeight) {
                    bitmapWidth = (videoHeight * bw) / parentWidth;
                    bitmapHeight = (videoWidth * bh) / parentHeight;
                } else {
                    bitmapWidth = (videoWidth * bw) / parentWidth;
                    bitmapHeight = (videoHeight * bh) / parentHeight;
                }
            }
            // A bitmap is allocated only when none exists or the size changed; the old one is
            // recycled first.
            if (null == bitmap) {
                bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
            } else if (bitmapWidth != bitmap.getWidth() || bitmapHeight != bitmap.getHeight()) {
                bitmap.recycle();
                bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
            }
            Canvas canvas = new Canvas(bitmap);
            // Clears no paint flags and sets anti-aliasing and bitmap filtering, so scaled drawing
            // is smoothed.
            canvas.setDrawFilter(new PaintFlagsDrawFilter(0,
                    Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
            if (fitToScreen) {
                if (useRect) {
                    if (swapWidthHeight) {
                        // Example: playHeight 1280 with offsetXRatio 0.25 places the bitmap at x
                        // 320.
                        x = (int) (playHeight * offsetXRatio);
                        y = (int) (playWidth * offsetYRatio);
                        rect.set(x, y, x + bitmapWidth, y + bitmapHeight);
                    } else {
                        x = (int) (playWidth * offsetXRatio);
                        y = (int) (playHeight * offsetYRatio);
                        rect.set(x, y, x + bitmapWidth, y + bitmapHeight);
                    }
                    canvas.scale(bitmapWidth / (bw + 0.0f), bitmapHeight / (bh + 0.0f));
                } else {
                    fitRect(rect, bitmapWidth, bitmapHeight, view);
                    // Scales from the bitmap's own density to the chosen one: dpi 480 over a
                    // bitmap density of 320 gives 1.5.
                    float scale = dpi / ((float) bitmap.getDensity());
                    canvas.scale(scale, scale);
                }
            } else {
                if (swapWidthHeight) {
                    x = (int) (videoHeight * offsetXRatio);
                    y = (int) (videoWidth * offsetYRatio);
                } else {
                    x = (int) (videoWidth * offsetXRatio);
                    y = (int) (videoHeight * offsetYRatio);
                }
                // Only the top-left corner of rect is set here; its width and height become 0.
                rect.set(x, y, 0, 0);
                canvas.scale((float) (bitmapWidth / (bw + 0.0)),
                        (float) (bitmapHeight / (bh + 0.0)));
            }
            // The reused bitmap is cleared to transparent, or pixels from the previous capture
            // would show through.
            canvas.drawColor(Color.BLACK, PorterDuff.Mode.CLEAR);
            view.draw(canvas);
            canvas.save();
            return bitmap;
        }
        return null;
    }

    /**
     * In gravity mode the horizontal position is measured against the frame's height (wh) and the
     * vertical one against its width (ww). rect keeps its size and only moves.
     */
    private void fitRect(Rect rect, int bw, int bh, View view) {
        int wh = rect.height();
        int ww = rect.width();
        int x = 0;
        int y = 0;
        if (!useRect) {
            // LEFT and RIGHT both contain the CENTER_HORIZONTAL bit, so this step also runs for
            // them and the later LEFT or RIGHT step replaces x. Centered example: wh 1280 and bw
            // 300 give offset 490 and x 492.
            if ((gravity & Gravity.CENTER_HORIZONTAL) == Gravity.CENTER_HORIZONTAL) {
                int offset = (wh - bw) / 2;
                x = offset + (2 - offset % 2);
            }
            if ((gravity & Gravity.LEFT) == Gravity.LEFT) {
                x = 0;
            }
            if ((gravity & Gravity.RIGHT) == Gravity.RIGHT) {
                // Example: wh 1280 and bw 300 give offset 976 and x 974.
                int offset = wh - bw - 4;
                x = offset - (2 - offset % 2);
            }
            if ((gravity & Gravity.CENTER_VERTICAL) == Gravity.CENTER_VERTICAL) {
                int offset = (ww - bh) / 2;
                y = offset + (2 - offset % 2);
            }
            if ((gravity & Gravity.TOP) == Gravity.TOP) {
                y = 0;
            }
            if ((gravity & Gravity.BOTTOM) == Gravity.BOTTOM) {
                // TOP and BOTTOM likewise override the center step. For the default bottom
                // gravity, ww 720 and bh 100 give offset 616 and y 614.
                int offset = ww - bh - 4;
                y = offset - (2 - offset % 2);
            }
            rect.offsetTo(x, y);
        } else {
            // Rect mode places the bitmap at the edge fractions and sets rect to the bitmap's
            // size.
            x = (int) (wh * osdLeft);
            y = (int) (ww * osdTop);
            rect.set(x, y, x + bw, y + bh);
        }
    }

    /**
     * Frames of 1920x1080, 1280x720 or 640x480, in either orientation, map to the xxhigh, xhigh or
     * high density constants; any other size uses the device density.
     */
    private int scaledDpi(int sh, int sw) {
        if ((sh == 1920 && sw == 1080) || (sh == 1080 && sw == 1920)) {
            return DisplayMetrics.DENSITY_XXHIGH;
        }
        if ((sh == 1280 && sw == 720) || (sh == 720 && sw == 1280)) {
            return DisplayMetrics.DENSITY_XHIGH;
        }
        if ((sh == 640 && sw == 480) || (sh == 480 && sw == 640)) {
            return DisplayMetrics.DENSITY_HIGH;
        }
        return context.getResources().getDisplayMetrics().densityDpi;
    }

    private int adjustForDensity(int size, int dpiCompat) {
        int dstDpi = context.getResources().getDisplayMetrics().densityDpi;
        // Returns the size unchanged when either density is 0 or both are equal.
        if (dstDpi == 0 || dpiCompat == 0 || dstDpi == dpiCompat) {
            return size;
        }
        // Rounds to the nearest value, then moves up to the next multiple of 4, adding 4 even when
        // the value is already a multiple. Size 300 at 480 over 320 gives 450, then 452.
        size = (size * dpiCompat + (dstDpi >> 1)) / dstDpi;
        return size + (4 - size % 4);
    }
}
