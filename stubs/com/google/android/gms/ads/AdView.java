// Stand-in for AdMob's banner AdView: a plain view that shows a solid box with the word "Ad" once loadAd has "loaded" it.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class AdView extends View {
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private AdSize adSize;
    private String adUnitId;
    private AdListener adListener;
    private boolean loaded;
    private int request; // destroy() or a newer loadAd makes an older pending load void.

    public AdView(Context context) {
        super(context);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setFakeBoldText(true);
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
        requestLayout();
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /** "Loads" an ad at once: it shows, and the listener hears onAdLoaded on the main thread. */
    public void loadAd(AdRequest adRequest) {
        if (adSize == null || adUnitId == null) {
            throw new IllegalStateException("Ad size and ad unit ID must be set before loadAd.");
        }
        final int thisRequest = ++request;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (thisRequest != request) return;
                loaded = true;
                invalidate();
                if (adListener != null) adListener.onAdLoaded();
            }
        });
    }

    public void destroy() {
        ++request;
        loaded = false;
        adListener = null;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = (adSize != null) ? adSize.getHeightInPixels(getContext()) : 0;
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!loaded) return;
        canvas.drawColor(Color.rgb(46, 125, 50));
        textPaint.setTextSize(getHeight() * 0.5f);
        canvas.drawText("Ad", getWidth() / 2f,
                (getHeight() - textPaint.ascent() - textPaint.descent()) / 2f, textPaint);
    }
}
