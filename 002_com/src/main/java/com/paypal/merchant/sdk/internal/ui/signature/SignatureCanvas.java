/*
 * Records finger strokes into one Path and draws it with a round-capped, black, five-pixel stroke,
 * both on screen and into the bitmap that getBitmap returns. Touch events extend the path,
 * invalidate the view so that onDraw redraws it, and mark a signature as present. clear resets the
 * path. setSignaturePresent calls the listener only when the flag actually changes, so a stroke
 * made of many moves produces one callback.
 */
package com.paypal.merchant.sdk.internal.ui.signature;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * The area the customer signs on with a finger. It tells its listener when a signature appears or
 * is cleared, and hands the signature out as a bitmap.
 */
public class SignatureCanvas extends View {

    public interface SignatureListener {
        void onSignaturePresent(boolean signaturePresent);
    }

    private final Path mPath = new Path();
    private final Paint mPaint = new Paint();
    private SignatureListener mSignatureListener;
    private boolean mSignaturePresent = false;

    public SignatureCanvas(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setAntiAlias(true);
        mPaint.setColor(Color.BLACK);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeWidth(5f);
    }

    public void setSignatureListener(SignatureListener listener) {
        mSignatureListener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawPath(mPath, mPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A down only moves the pen. Returning true is needed to receive the later move
                // and up events of the same gesture.
                mPath.moveTo(x, y);
                return true;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                // Move and up each add a line to the touch point, so even a tap (down, then up at
                // the same spot) counts as a signature.
                mPath.lineTo(x, y);
                invalidate();
                setSignaturePresent(true);
                return true;
            default:
                return false;
        }
    }

    /**
     * @return the signature in black on white, the size of this view
     */
    public Bitmap getBitmap() {
        // Uses the view's current size, so the view must already be laid out; a zero width or
        // height makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        canvas.drawPath(mPath, mPaint);
        return bitmap;
    }

    public void clear() {
        mPath.reset();
        invalidate();
        setSignaturePresent(false);
    }

    private void setSignaturePresent(boolean signaturePresent) {
        if (mSignaturePresent != signaturePresent) {
            mSignaturePresent = signaturePresent;
            if (null != mSignatureListener) {
                mSignatureListener.onSignaturePresent(signaturePresent);
            }
        }
    }
}
