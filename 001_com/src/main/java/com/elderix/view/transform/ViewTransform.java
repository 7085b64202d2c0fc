/*
 * Stores alpha, rotation, scale and translation for one view and applies them as a zero-length
 * Animation that stays in effect after it ends. getOrCreate keeps one instance per view and makes
 * a new one when the view's current animation is no longer that instance. Each geometric setter
 * records the view's transformed bounds, changes the value, then invalidates the parent over the
 * union of the old and new bounds, so both the area left and the area entered are redrawn.
 * buildMatrix is shared by that bounds computation and by applyTransformation, which draws the
 * result.
 */
package com.elderix.view.transform;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Build;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

final public class ViewTransform extends Animation {

    //////////////////////////////////////////////////////////////////////
    // Static members

    final static public boolean isLegacySdk = (
        Integer.valueOf(Build.VERSION.SDK).intValue() < Build.VERSION_CODES.HONEYCOMB
    );

    /**
     * Weak keys let a view be collected while it is cached, and each instance holds its view only
     * weakly.
     */
    private final static WeakHashMap<View, ViewTransform> instances = new WeakHashMap<View, ViewTransform>();

    static public ViewTransform getOrCreate(final View view) {
        ViewTransform instance = instances.get(view);

        // A transform only takes effect while it is the view's current animation, so once another
        // animation replaces it, a fresh instance with default values is created and attached.
        if (instance == null || instance != view.getAnimation()) {
            instance = new ViewTransform(view);
            instances.put(view, instance);
        }

        return instance;
    }

    //////////////////////////////////////////////////////////////////////
    // Member variables

    final private WeakReference<View> viewRef;
    /**
     * Used only in buildMatrix for the 3D rotations, and it is saved and restored around each use.
     */
    final private Camera camera = new Camera();

    private float alpha = 1.0f;

    private float rotationZ = 0.0f;
    private float rotationX = 0.0f;
    private float rotationY = 0.0f;

    private float scaleX = 1.0f;
    private float scaleY = 1.0f;

    private float translationX = 0.0f;
    private float translationY = 0.0f;

    private float pivotX;
    private float pivotY;
    /**
     * While false, buildMatrix uses the centre of the view as the pivot.
     */
    private boolean hasPivot;

    /**
     * Reused scratch objects keep bounds work from allocating; the matrix is also shared by
     * computeBounds.
     */
    private final RectF oldBounds = new RectF();
    private final RectF newBounds = new RectF();
    private final Matrix matrix = new Matrix();

    //////////////////////////////////////////////////////////////////////
    // Constructors

    private ViewTransform(View view) {
        super();

        // A zero duration with fill-after keeps the last transformation applied, so the stored
        // values persist on screen.
        this.setDuration(0);
        this.setFillAfter(true);
        // Attaching here is what lets getOrCreate's identity check match on later calls.
        view.setAnimation(this);

        this.viewRef = new WeakReference<View>(view);
    }

    //////////////////////////////////////////////////////////////////////
    // Getters and setters

    public float getAlpha() {
        return this.alpha;
    }

    public void setAlpha(float value) {
        // Alpha does not move the view, so only the view itself is invalidated and no bounds union
        // is needed.
        if (this.alpha != value) {
            this.alpha = value;

            View parent = this.viewRef.get();
            if (parent != null) {
                parent.invalidate();
            }
        }
    }

    public float getRotationZ() {

        return this.rotationZ;
    }

    public void setRotationZ(float value) {
        if (this.rotationZ != value) {
            // Old bounds must be captured before the field changes, or the union would miss the
            // vacated area and stale pixels would stay.
            this.captureOldBounds();
            this.rotationZ = value;
            this.invalidateUnion();
        }
    }

    public float getRotationX() {
        return this.rotationX;
    }

    public void setRotationX(float value) {
        if (this.rotationX != value) {
            this.captureOldBounds();
            this.rotationX = value;
            this.invalidateUnion();
        }
    }

    public float getRotationY() {
        return this.rotationY;
    }

    public void setRotationY(float value) {
        if (this.rotationY != value) {
            this.captureOldBounds();
            this.rotationY = value;
            this.invalidateUnion();
        }
    }

    public float getScaleX() {
        return this.scaleX;
    }

    public void setScaleX(float value) {
        if (this.scaleX != value) {
            this.captureOldBounds();
            this.scaleX = value;
            this.invalidateUnion();
        }
    }

    public float getScaleY() {
        return this.scaleY;
    }

    public void setScaleY(float value) {
        if (this.scaleY != value) {
            this.captureOldBounds();
            this.scaleY = value;
            this.invalidateUnion();
        }
    }

    public float getTranslationX() {
        return this.translationX;
    }

    public void setTranslationX(float value) {
        if (this.translationX != value) {
            this.captureOldBounds();
            this.translationX = value;
            this.invalidateUnion();
        }
    }

    public float getTranslationY() {
        return this.translationY;
    }

    public void setTranslationY(float value) {
        if (this.translationY != value) {
            this.captureOldBounds();
            this.translationY = value;
            this.invalidateUnion();
        }
    }

    public float getX() {
        View view = this.viewRef.get();
        if (view == null) { return 0f; }

        // Layout left plus translation, e.g. left 100 and translationX 20 give 120; the result is
        // 0 once the view is collected.
        return view.getLeft() + this.translationX;
    }

    public void setX(float value) {
        View view = this.viewRef.get();
        if (view == null) { return; }

        // Turns an absolute x into a translation, e.g. setX(150) with left 100 sets translationX
        // to 50.
        this.setTranslationX(value - view.getLeft());
    }

    public float getY() {
        View view = this.viewRef.get();
        if (view == null) { return 0f; }

        return view.getTop() + this.translationY;
    }

    public void setY(float value) {
        View view = this.viewRef.get();
        if (view == null) { return; }

        this.setTranslationY(value - view.getTop());
    }

    //////////////////////////////////////////////////////////////////////
    // Transforms

    private void captureOldBounds() {
        View view = this.viewRef.get();
        if (view == null) { return; }

        this.computeBounds(this.oldBounds, view);
    }

    private void invalidateUnion() {
        final View view = this.viewRef.get();
        // The invalidate goes to the parent, so a detached view is skipped.
        if (view == null || view.getParent() == null) { return; }

        // The union is rounded outward to whole pixels, e.g. 10.4 to 20.6 becomes 10 to 21, so
        // partly covered edges are redrawn.
        final RectF bounds = this.newBounds;
        this.computeBounds(bounds, view);

        // Union two bounds
        bounds.union(this.oldBounds);

        ((View)view.getParent()).invalidate((int)Math.floor(bounds.left), (int)Math.floor(bounds.top),
            (int)Math.ceil(bounds.right), (int)Math.ceil(bounds.bottom));
    }

    private void computeBounds(final RectF bounds, final View view) {
        // Starts from the view's local rect, maps it through the current transform and offsets it
        // by the layout position into parent coordinates.
        bounds.set(0f, 0f, view.getWidth(), view.getHeight());

        final Matrix transformMatrix = this.matrix;
        transformMatrix.reset();
        this.buildMatrix(transformMatrix, view);
        transformMatrix.mapRect(bounds);
        bounds.offset(view.getLeft(), view.getTop());

        // Keeps left <= right and top <= bottom so that union and invalidate receive a
        // well-ordered rect.
        if (bounds.right < bounds.left) {
            final float f = bounds.right;
            bounds.right = bounds.left;
            bounds.left = f;
        }
        if (bounds.bottom < bounds.top) {
            final float f = bounds.top;
            bounds.top = bounds.bottom;
            bounds.bottom = f;
        }
    }

    private void buildMatrix(Matrix m, final View view) {
        final float width = view.getWidth();
        final float height = view.getHeight();

        final boolean hasPivot = this.hasPivot;
        // The default pivot is the centre, e.g. (100, 50) for a 200x100 view.
        final float px = hasPivot ? this.pivotX : width / 2;
        final float py = hasPivot ? this.pivotY : height / 2;

        final float rx = this.rotationX;
        final float ry = this.rotationY;
        final float rz = this.rotationZ;
        if (rx != 0.0f || ry != 0.0f || rz != 0.0f) {
            final Camera camera = this.camera;
            camera.save();

            camera.rotateX(rx);
            camera.rotateY(ry);
            camera.rotateZ(-rz);
            camera.getMatrix(m);
            camera.restore();

            // The camera rotates about the origin, so shifting by the pivot before and back after
            // makes the rotation turn about the pivot.
            m.preTranslate(-px, -py);
            m.postTranslate(px, py);
        } 

        final float sx = this.scaleX;
        final float sy = this.scaleY;
        if (sx != 1.0f || sy != 1.0f) {
            m.postScale(sx, sy);

            // Scaling happens about the origin, and this shift moves the pivot back, e.g. width
            // 200, px 100, sx 2 gives -100, returning the pivot from 200 to 100.
            m.postTranslate(-(px / width) * (sx * width - width),
                -(py / height) * (sy * height - height));
        } 

        // Translation is applied last, so it is neither scaled nor rotated.
        m.postTranslate(this.translationX, this.translationY);
    }

    //////////////////////////////////////////////////////////////////////
    // Overrides

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        View view = this.viewRef.get();
        if (view == null) { return; }

        t.setAlpha(this.alpha);
        // interpolatedTime is not used: every frame applies the stored values directly.
        this.buildMatrix(t.getMatrix(), view);
    }

}
