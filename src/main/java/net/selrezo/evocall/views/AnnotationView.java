package net.selrezo.evocall.views;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.text.InputType;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.List;

import net.selrezo.evocall.R;

/**
 * The expert's annotation surface on the feedback tab: shows a snapshot image and lets the user
 * draw freehand lines, rectangles, ellipses, arrows and texts on it, move or remove them, and
 * finally draws image and annotations into a bitmap that is sent to the field client.
 *
 * Annotations are kept in the coordinates of the shown image (the bitmap returned by
 * setSourceBitmap), so they stay on the same spot of the image whatever size the view ends up
 * with; the image is drawn fit-centred into the view.
 */
public class AnnotationView extends View {

    // The mode numbers FeedbackFragment passes to setCurrentMode.
    private static final int MODE_NONE = 0;
    private static final int MODE_FREEHAND = 1;
    private static final int MODE_RECTANGLE = 2;
    private static final int MODE_ELLIPSE = 3;
    private static final int MODE_ARROW = 4;
    private static final int MODE_TEXT = 5;
    private static final int MODE_MOVE = 6;
    private static final int MODE_REMOVE = 7;
    /** Not a tool of its own: every call switches to the next stroke width and keeps the tool. */
    private static final int MODE_WIDTH = 8;

    /** The stroke widths the width button cycles through, in dp. */
    private static final float[] STROKE_WIDTHS_DP = {2f, 4f, 8f, 12f};
    private static final int DEFAULT_STROKE_WIDTH_INDEX = 1;
    private static final int DEFAULT_COLOR = Color.RED;

    /** How far from a stroke a finger may touch to still hit it, in dp. */
    private static final float TOUCH_TOLERANCE_DP = 16f;
    /** Rectangles, ellipses and arrows smaller than this (in dp) are taken for a slip and dropped. */
    private static final float MIN_SHAPE_SIZE_DP = 4f;
    private static final float MIN_ARROW_HEAD_DP = 12f;
    private static final float MIN_TEXT_SIZE_DP = 12f;
    private static final long WIDTH_PREVIEW_MILLIS = 1500;

    private final List<Annotation> mAnnotations = new ArrayList<>();
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
    private final Paint mBitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
    private final Paint mPreviewPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final Matrix mImageToView = new Matrix();
    private final Matrix mViewToImage = new Matrix();
    private float mScale = 1f;

    private Bitmap mSourceBitmap;
    private int mCurrentMode = MODE_NONE;
    private int mColor = DEFAULT_COLOR;
    private int mStrokeWidthIndex = DEFAULT_STROKE_WIDTH_INDEX;

    // The gesture in progress, in image coordinates.
    private Annotation mDrawing;
    private Annotation mMoving;
    private float mDownX;
    private float mDownY;
    private float mLastX;
    private float mLastY;
    private boolean mTracking;

    private boolean mShowWidthPreview;
    private final Runnable mHideWidthPreview = new Runnable() {
        @Override
        public void run() {
            mShowWidthPreview = false;
            invalidate();
        }
    };

    public AnnotationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
    }

    /**
     * Shows the given image, scaled (up or down, keeping its aspect ratio) to fit the space the
     * parent offers. Returns the bitmap actually shown, so the caller can size the view to it;
     * null stays null. The annotations are kept; callers clear them first for a new image.
     */
    public Bitmap setSourceBitmap(Bitmap bitmap) {
        cancelGesture();
        if (bitmap == null) {
            mSourceBitmap = null;
        } else {
            int[] available = getAvailableSize();
            float scale = Math.min((float) available[0] / bitmap.getWidth(), (float) available[1] / bitmap.getHeight());
            int width = Math.max(1, Math.round(bitmap.getWidth() * scale));
            int height = Math.max(1, Math.round(bitmap.getHeight() * scale));
            if (width == bitmap.getWidth() && height == bitmap.getHeight()) {
                mSourceBitmap = bitmap;
            } else {
                mSourceBitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
            }
        }
        updateMatrix();
        invalidate();
        return mSourceBitmap;
    }

    /**
     * 1 freehand, 2 rectangle, 3 ellipse, 4 arrow, 5 text, 6 move, 7 remove; 8 switches to the next
     * stroke width (briefly shown in the middle of the view) and leaves the current tool as it is.
     * Any other number turns the tools off.
     */
    public void setCurrentMode(int mode) {
        cancelGesture();
        if (mode == MODE_WIDTH) {
            mStrokeWidthIndex = (mStrokeWidthIndex + 1) % STROKE_WIDTHS_DP.length;
            mShowWidthPreview = true;
            removeCallbacks(mHideWidthPreview);
            postDelayed(mHideWidthPreview, WIDTH_PREVIEW_MILLIS);
        } else if (mode >= MODE_FREEHAND && mode <= MODE_REMOVE) {
            mCurrentMode = mode;
        } else {
            mCurrentMode = MODE_NONE;
        }
        invalidate();
    }

    /**
     * The colour of the annotations drawn from now on; existing ones keep theirs.
     */
    public void setColor(int color) {
        mColor = color;
        invalidate();
    }

    public void removeAllAnnotations() {
        cancelGesture();
        mAnnotations.clear();
        invalidate();
    }

    /**
     * Draws the shown image and all annotations into the given (mutable) bitmap, scaled and
     * centred like the view shows them when the bitmap's size differs from the view's.
     */
    public void drawOnBitmap(Bitmap bitmap) {
        float contentWidth;
        float contentHeight;
        if (mSourceBitmap != null) {
            contentWidth = mSourceBitmap.getWidth();
            contentHeight = mSourceBitmap.getHeight();
        } else {
            // Without an image the annotations are in view coordinates.
            contentWidth = getWidth();
            contentHeight = getHeight();
        }
        if (contentWidth <= 0 || contentHeight <= 0) {
            contentWidth = bitmap.getWidth();
            contentHeight = bitmap.getHeight();
        }
        Matrix matrix = new Matrix();
        matrix.setRectToRect(new RectF(0, 0, contentWidth, contentHeight),
                new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()), Matrix.ScaleToFit.CENTER);

        Canvas canvas = new Canvas(bitmap);
        // The image cannot be drawn onto itself; it already is in the bitmap then.
        drawContent(canvas, matrix, bitmap != mSourceBitmap, false);
    }

    /**
     * With an image the view takes the image's aspect ratio within the size it is given. Normally
     * that size is the image's own (the caller sizes the view to the bitmap setSourceBitmap
     * returns); when the parent has less room and clamps one side, the view shrinks in both
     * directions, so that image and view still match and a snapshot of the view has no empty
     * bands.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (mSourceBitmap == null || getMeasuredWidth() <= 0 || getMeasuredHeight() <= 0) {
            return;
        }
        float scale = Math.min((float) getMeasuredWidth() / mSourceBitmap.getWidth(),
                (float) getMeasuredHeight() / mSourceBitmap.getHeight());
        setMeasuredDimension(Math.max(1, Math.round(mSourceBitmap.getWidth() * scale)),
                Math.max(1, Math.round(mSourceBitmap.getHeight() * scale)));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateMatrix();
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(mHideWidthPreview);
        mShowWidthPreview = false;
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawContent(canvas, mImageToView, true, true);

        if (mShowWidthPreview) {
            // A dot of the new stroke width, on a light halo so that it shows on any image.
            float radius = dpToPx(STROKE_WIDTHS_DP[mStrokeWidthIndex]) / 2f;
            float halo = radius + dpToPx(6);
            mPreviewPaint.setStyle(Paint.Style.FILL);
            mPreviewPaint.setColor(0xCCFFFFFF);
            canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, halo, mPreviewPaint);
            mPreviewPaint.setColor(mColor);
            canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius, mPreviewPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || mCurrentMode == MODE_NONE) {
            return super.onTouchEvent(event);
        }
        float[] point = {event.getX(), event.getY()};
        mViewToImage.mapPoints(point);
        float x = point[0];
        float y = point[1];

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (getParent() != null) {
                    // Neither the pager nor a scroll view may take the gesture away while drawing.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                mTracking = true;
                onTouchDown(x, y);
                break;
            case MotionEvent.ACTION_MOVE:
                if (mTracking) {
                    onTouchMove(x, y);
                }
                break;
            case MotionEvent.ACTION_UP:
                if (mTracking) {
                    mTracking = false;
                    onTouchUp(x, y);
                    performClick();
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                cancelGesture();
                break;
            default:
                // Further fingers are ignored: the first one draws.
                break;
        }
        invalidate();
        return true;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    private void onTouchDown(float x, float y) {
        mDownX = x;
        mDownY = y;
        mLastX = x;
        mLastY = y;
        switch (mCurrentMode) {
            case MODE_FREEHAND:
                mDrawing = new FreehandAnnotation(mColor, currentStrokeWidth(), x, y);
                break;
            case MODE_RECTANGLE:
                mDrawing = new RectangleAnnotation(mColor, currentStrokeWidth(), x, y);
                break;
            case MODE_ELLIPSE:
                mDrawing = new EllipseAnnotation(mColor, currentStrokeWidth(), x, y);
                break;
            case MODE_ARROW:
                mDrawing = new ArrowAnnotation(mColor, currentStrokeWidth(),
                        dpToPx(MIN_ARROW_HEAD_DP) / mScale, x, y);
                break;
            case MODE_MOVE:
                mMoving = findAnnotationAt(x, y);
                break;
            case MODE_REMOVE:
                Annotation hit = findAnnotationAt(x, y);
                if (hit != null) {
                    mAnnotations.remove(hit);
                }
                break;
            default:
                // MODE_TEXT acts when the finger is lifted.
                break;
        }
    }

    private void onTouchMove(float x, float y) {
        if (mDrawing != null) {
            mDrawing.update(x, y);
        } else if (mMoving != null) {
            mMoving.offset(x - mLastX, y - mLastY);
        }
        mLastX = x;
        mLastY = y;
    }

    private void onTouchUp(float x, float y) {
        if (mDrawing != null) {
            mDrawing.update(x, y);
            float minSize = dpToPx(MIN_SHAPE_SIZE_DP) / mScale;
            if (mCurrentMode == MODE_FREEHAND || Math.hypot(x - mDownX, y - mDownY) >= minSize) {
                mAnnotations.add(mDrawing);
            }
            mDrawing = null;
        } else if (mMoving != null) {
            mMoving.offset(x - mLastX, y - mLastY);
            mMoving = null;
        } else if (mCurrentMode == MODE_TEXT) {
            askForText(x, y);
        }
    }

    private void cancelGesture() {
        mDrawing = null;
        mMoving = null;
        mTracking = false;
    }

    /**
     * Asks for a text and places it with its left end, vertically centred, at the given image
     * point.
     */
    private void askForText(final float x, final float y) {
        final int color = mColor;
        final float textSize = textSizeFor(currentStrokeWidth());
        final EditText etText = new EditText(getContext());
        etText.setSingleLine(true);
        etText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);

        AlertDialog dialog = new AlertDialog.Builder(getContext(), R.style.AlertDialogCustom)
                .setView(etText)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String text = etText.getText().toString().trim();
                        if (!text.isEmpty()) {
                            mAnnotations.add(new TextAnnotation(color, textSize, text, x, y));
                            invalidate();
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        if (dialog.getWindow() != null) {
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
        dialog.show();
        etText.requestFocus();
    }

    /**
     * The topmost annotation whose stroke is under the finger, or else the topmost one whose area
     * (rectangle, ellipse, text) contains the point; null when there is none.
     */
    private Annotation findAnnotationAt(float x, float y) {
        float tolerance = dpToPx(TOUCH_TOLERANCE_DP) / mScale;
        for (int i = mAnnotations.size() - 1; i >= 0; i--) {
            Annotation annotation = mAnnotations.get(i);
            if (annotation.distanceTo(x, y) <= tolerance + annotation.width / 2f) {
                return annotation;
            }
        }
        for (int i = mAnnotations.size() - 1; i >= 0; i--) {
            Annotation annotation = mAnnotations.get(i);
            if (annotation.encloses(x, y)) {
                return annotation;
            }
        }
        return null;
    }

    private void drawContent(Canvas canvas, Matrix matrix, boolean drawImage, boolean drawGesture) {
        canvas.save();
        canvas.concat(matrix);
        if (drawImage && mSourceBitmap != null) {
            canvas.drawBitmap(mSourceBitmap, 0, 0, mBitmapPaint);
        }
        for (Annotation annotation : mAnnotations) {
            annotation.draw(canvas, mPaint);
        }
        if (drawGesture && mDrawing != null) {
            mDrawing.draw(canvas, mPaint);
        }
        canvas.restore();
    }

    private void updateMatrix() {
        mImageToView.reset();
        if (mSourceBitmap != null && getWidth() > 0 && getHeight() > 0) {
            mImageToView.setRectToRect(new RectF(0, 0, mSourceBitmap.getWidth(), mSourceBitmap.getHeight()),
                    new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        }
        mImageToView.invert(mViewToImage);
        float[] values = new float[9];
        mImageToView.getValues(values);
        mScale = values[Matrix.MSCALE_X] > 0 ? values[Matrix.MSCALE_X] : 1f;
    }

    /**
     * The space for the image: the parent's inside (it is laid out by then), else the view's own
     * size, else the screen.
     */
    private int[] getAvailableSize() {
        int width = 0;
        int height = 0;
        if (getParent() instanceof View) {
            View parent = (View) getParent();
            width = parent.getWidth() - parent.getPaddingLeft() - parent.getPaddingRight();
            height = parent.getHeight() - parent.getPaddingTop() - parent.getPaddingBottom();
            if (getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) getLayoutParams();
                width -= margins.leftMargin + margins.rightMargin;
                height -= margins.topMargin + margins.bottomMargin;
            }
        }
        if (width <= 0 || height <= 0) {
            width = getWidth();
            height = getHeight();
        }
        if (width <= 0 || height <= 0) {
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            width = metrics.widthPixels;
            height = metrics.heightPixels;
        }
        return new int[]{Math.max(1, width), Math.max(1, height)};
    }

    /** The current stroke width in image coordinates, so it looks as chosen on the screen. */
    private float currentStrokeWidth() {
        return dpToPx(STROKE_WIDTHS_DP[mStrokeWidthIndex]) / mScale;
    }

    /** Texts grow with the stroke width: 16, 20, 28 and 36 dp for the four widths. */
    private float textSizeFor(float strokeWidth) {
        return dpToPx(MIN_TEXT_SIZE_DP) / mScale + 2f * strokeWidth;
    }

    private float dpToPx(float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    private static float distanceToSegment(float x, float y, float x1, float y1, float x2, float y2) {
        float dx = x2 - x1;
        float dy = y2 - y1;
        float lengthSquared = dx * dx + dy * dy;
        float t = lengthSquared == 0 ? 0 : ((x - x1) * dx + (y - y1) * dy) / lengthSquared;
        t = Math.max(0, Math.min(1, t));
        return (float) Math.hypot(x - (x1 + t * dx), y - (y1 + t * dy));
    }

    /** Distance from a point to the outline of a rectangle, inside or outside of it. */
    private static float distanceToRectOutline(RectF rect, float x, float y) {
        if (rect.contains(x, y)) {
            return Math.min(Math.min(x - rect.left, rect.right - x), Math.min(y - rect.top, rect.bottom - y));
        }
        float dx = Math.max(Math.max(rect.left - x, 0), x - rect.right);
        float dy = Math.max(Math.max(rect.top - y, 0), y - rect.bottom);
        return (float) Math.hypot(dx, dy);
    }

    // ---------------------------------------------------------------------------------------------
    // Annotations, all in image coordinates

    private abstract static class Annotation {
        final int color;
        final float width;

        Annotation(int color, float width) {
            this.color = color;
            this.width = width;
        }

        /** The finger moved to (x, y) while drawing. */
        void update(float x, float y) {
        }

        abstract void draw(Canvas canvas, Paint paint);

        /** Distance from the point to what is drawn (the middle of the stroke). */
        abstract float distanceTo(float x, float y);

        /** Whether the point lies inside the annotation's area; lines have none. */
        boolean encloses(float x, float y) {
            return false;
        }

        abstract void offset(float dx, float dy);

        void preparePaint(Paint paint, Paint.Style style) {
            paint.setColor(color);
            paint.setStrokeWidth(width);
            paint.setStyle(style);
        }
    }

    private static class FreehandAnnotation extends Annotation {
        private final List<PointF> mPoints = new ArrayList<>();
        private final Path mPath = new Path();

        FreehandAnnotation(int color, float width, float x, float y) {
            super(color, width);
            mPoints.add(new PointF(x, y));
            mPath.moveTo(x, y);
        }

        @Override
        void update(float x, float y) {
            PointF last = mPoints.get(mPoints.size() - 1);
            if (last.x == x && last.y == y) {
                return;
            }
            // A quadratic curve through the middle of each step smooths the line.
            mPath.quadTo(last.x, last.y, (last.x + x) / 2f, (last.y + y) / 2f);
            mPoints.add(new PointF(x, y));
        }

        @Override
        void draw(Canvas canvas, Paint paint) {
            PointF first = mPoints.get(0);
            if (mPoints.size() == 1) {
                // A tap leaves a dot.
                preparePaint(paint, Paint.Style.FILL);
                canvas.drawCircle(first.x, first.y, width / 2f, paint);
                return;
            }
            preparePaint(paint, Paint.Style.STROKE);
            PointF last = mPoints.get(mPoints.size() - 1);
            Path path = new Path(mPath);
            path.lineTo(last.x, last.y);
            canvas.drawPath(path, paint);
        }

        @Override
        float distanceTo(float x, float y) {
            PointF first = mPoints.get(0);
            float distance = (float) Math.hypot(x - first.x, y - first.y);
            for (int i = 1; i < mPoints.size(); i++) {
                PointF a = mPoints.get(i - 1);
                PointF b = mPoints.get(i);
                distance = Math.min(distance, distanceToSegment(x, y, a.x, a.y, b.x, b.y));
            }
            return distance;
        }

        @Override
        void offset(float dx, float dy) {
            for (PointF point : mPoints) {
                point.offset(dx, dy);
            }
            mPath.offset(dx, dy);
        }
    }

    /** A shape spanned from the point where the finger went down to where it is. */
    private abstract static class SpannedAnnotation extends Annotation {
        final PointF start;
        final PointF end;

        SpannedAnnotation(int color, float width, float x, float y) {
            super(color, width);
            start = new PointF(x, y);
            end = new PointF(x, y);
        }

        @Override
        void update(float x, float y) {
            end.set(x, y);
        }

        RectF bounds() {
            return new RectF(Math.min(start.x, end.x), Math.min(start.y, end.y),
                    Math.max(start.x, end.x), Math.max(start.y, end.y));
        }

        @Override
        void offset(float dx, float dy) {
            start.offset(dx, dy);
            end.offset(dx, dy);
        }
    }

    private static class RectangleAnnotation extends SpannedAnnotation {

        RectangleAnnotation(int color, float width, float x, float y) {
            super(color, width, x, y);
        }

        @Override
        void draw(Canvas canvas, Paint paint) {
            preparePaint(paint, Paint.Style.STROKE);
            canvas.drawRect(bounds(), paint);
        }

        @Override
        float distanceTo(float x, float y) {
            return distanceToRectOutline(bounds(), x, y);
        }

        @Override
        boolean encloses(float x, float y) {
            return bounds().contains(x, y);
        }
    }

    private static class EllipseAnnotation extends SpannedAnnotation {

        EllipseAnnotation(int color, float width, float x, float y) {
            super(color, width, x, y);
        }

        @Override
        void draw(Canvas canvas, Paint paint) {
            preparePaint(paint, Paint.Style.STROKE);
            canvas.drawOval(bounds(), paint);
        }

        @Override
        float distanceTo(float x, float y) {
            RectF bounds = bounds();
            float rx = bounds.width() / 2f;
            float ry = bounds.height() / 2f;
            if (rx < 0.5f || ry < 0.5f) {
                // Flat as a line.
                return distanceToSegment(x, y, bounds.left, bounds.top, bounds.right, bounds.bottom);
            }
            float dx = x - bounds.centerX();
            float dy = y - bounds.centerY();
            double radius = Math.sqrt((dx / rx) * (dx / rx) + (dy / ry) * (dy / ry));
            if (radius == 0) {
                return Math.min(rx, ry);
            }
            // Measured along the ray from the centre: close enough for hitting with a finger.
            return (float) (Math.abs(radius - 1) * Math.hypot(dx, dy) / radius);
        }

        @Override
        boolean encloses(float x, float y) {
            RectF bounds = bounds();
            float rx = bounds.width() / 2f;
            float ry = bounds.height() / 2f;
            if (rx <= 0 || ry <= 0) {
                return false;
            }
            float dx = (x - bounds.centerX()) / rx;
            float dy = (y - bounds.centerY()) / ry;
            return dx * dx + dy * dy <= 1;
        }
    }

    private static class ArrowAnnotation extends SpannedAnnotation {
        private static final double HEAD_ANGLE = Math.toRadians(28);
        private final float mMinHeadLength;

        ArrowAnnotation(int color, float width, float minHeadLength, float x, float y) {
            super(color, width, x, y);
            mMinHeadLength = minHeadLength;
        }

        @Override
        void draw(Canvas canvas, Paint paint) {
            preparePaint(paint, Paint.Style.STROKE);
            double angle = Math.atan2(end.y - start.y, end.x - start.x);
            float length = (float) Math.hypot(end.x - start.x, end.y - start.y);
            float headLength = Math.min(Math.max(mMinHeadLength, width * 4f), length);
            // The shaft stops inside the head so that the tip stays pointed.
            float shaftEnd = Math.max(0, length - headLength / 2f);
            canvas.drawLine(start.x, start.y,
                    start.x + (float) (Math.cos(angle) * shaftEnd), start.y + (float) (Math.sin(angle) * shaftEnd), paint);

            Path head = new Path();
            head.moveTo(end.x, end.y);
            head.lineTo(end.x - (float) (Math.cos(angle - HEAD_ANGLE) * headLength),
                    end.y - (float) (Math.sin(angle - HEAD_ANGLE) * headLength));
            head.lineTo(end.x - (float) (Math.cos(angle + HEAD_ANGLE) * headLength),
                    end.y - (float) (Math.sin(angle + HEAD_ANGLE) * headLength));
            head.close();
            paint.setStrokeWidth(Math.min(width, headLength / 4f));
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
            canvas.drawPath(head, paint);
        }

        @Override
        float distanceTo(float x, float y) {
            return distanceToSegment(x, y, start.x, start.y, end.x, end.y);
        }
    }

    private static class TextAnnotation extends Annotation {
        private final Paint mMeasurePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final String mText;
        private float mX;
        private float mBaseline;

        /** The text starts at x and is vertically centred on y. */
        TextAnnotation(int color, float textSize, String text, float x, float y) {
            super(color, 0);
            mText = text;
            mMeasurePaint.setTextSize(textSize);
            Paint.FontMetrics metrics = mMeasurePaint.getFontMetrics();
            mX = x;
            mBaseline = y - (metrics.ascent + metrics.descent) / 2f;
        }

        RectF bounds() {
            Paint.FontMetrics metrics = mMeasurePaint.getFontMetrics();
            return new RectF(mX, mBaseline + metrics.ascent, mX + mMeasurePaint.measureText(mText), mBaseline + metrics.descent);
        }

        @Override
        void draw(Canvas canvas, Paint paint) {
            paint.setColor(color);
            paint.setStyle(Paint.Style.FILL);
            float oldSize = paint.getTextSize();
            paint.setTextSize(mMeasurePaint.getTextSize());
            canvas.drawText(mText, mX, mBaseline, paint);
            paint.setTextSize(oldSize);
        }

        @Override
        float distanceTo(float x, float y) {
            RectF bounds = bounds();
            return bounds.contains(x, y) ? 0 : distanceToRectOutline(bounds, x, y);
        }

        @Override
        boolean encloses(float x, float y) {
            return bounds().contains(x, y);
        }

        @Override
        void offset(float dx, float dy) {
            mX += dx;
            mBaseline += dy;
        }
    }
}
