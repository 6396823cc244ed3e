/*
 * Surface view holding the piece states of one download, with a draw thread that is handed this
 * view and runs from surface creation until the surface is destroyed. updatePieces builds the
 * piece array from the first non-null data. Later calls only move pieces from state 0 to state 1,
 * so a piece never goes back to 0 through this path.
 */
package com.torlatra.torrent.prof;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class PiecesView extends SurfaceView implements SurfaceHolder.Callback {
    Paint paint;
    private PiecesDrawThread drawThread;
    Piece[] pieces;
    boolean piecesInitialized = false;
    float progress = 0f;
    int downloadInfoId;
    public PiecesView(Context context) {
        super(context);
        initPaint();
        getHolder().addCallback(this);
    }

    public PiecesView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
        getHolder().addCallback(this);
    }

    public PiecesView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaint();
        getHolder().addCallback(this);
    }

    public void initPaint() {
        paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.BLACK);
    }

    // Stores the share of pieces that are loaded
    private void setProgress(int loadedPieces){
        // The float division gives a share, so 30 loaded of 120 pieces is 0.25; pieces must be
        // built first, and an empty array gives NaN or Infinity.
        this.progress = (float) loadedPieces / pieces.length;
    }
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Takes the size offered by the parent as-is, whatever the measure mode.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
    }
    public void updatePieces(boolean[] data) {
        if (data == null)
            return;
        if (pieces == null) {
            pieces = new Piece[data.length];
            for (int i=0; i<data.length;i++) {
                pieces[i] = new Piece(data[i]);
            }
            piecesInitialized = true;
        } else {
            // Later arrays must be no longer than the first, since pieces is never resized.
            for (int i=0; i<data.length;i++) {
                if (data[i]) {
                    if (pieces[i].getState() == 0) {
                        pieces[i].setState(1);
                    }
                }
            }
        }
    }
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        drawThread = new PiecesDrawThread(this, getHolder());
        drawThread.setRunning(true);
        drawThread.start();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        boolean retry = true;
        drawThread.setRunning(false);
        // Blocks until the draw thread ends, retrying through interrupts, so drawing has stopped
        // before the surface is released.
        while (retry) {
            try {
                drawThread.join();
                retry = false;
            } catch (InterruptedException e) {
            }
        }
    }

    public void setDownloadInfoId(int downloadInfoId) {
        this.downloadInfoId = downloadInfoId;
    }

    public int getDownloadInfoId() {
        return downloadInfoId;
    }
}
