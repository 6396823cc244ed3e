/*
 * Repaints a PiecesView's surface in a loop until stopped. Each pass locks the canvas, draws
 * view.pieces as a square grid, posts the canvas, then sleeps 500 ms. setRunning(true) must be
 * called before start, or the loop exits at once.
 */
package com.torlatra.torrent.prof;

import android.graphics.Canvas;
import android.graphics.Color;
import android.view.SurfaceHolder;

/**
 * Draws the pieces of a PiecesView on its surface, twice a second, as a square grid filled row by
 * row: downloaded pieces green, missing ones grey.
 */
class PiecesDrawThread extends Thread {
    private final PiecesView view;
    private final SurfaceHolder holder;
    private volatile boolean running;

    PiecesDrawThread(PiecesView view, SurfaceHolder holder) {
        this.view = view;
        this.holder = holder;
    }

    void setRunning(boolean running) {
        this.running = running;
    }

    @Override
    public void run() {
        while (running) {
            Canvas canvas = holder.lockCanvas();
            // lockCanvas gives null while the surface isn't ready; that pass draws nothing but
            // still sleeps.
            if (canvas != null) {
                try {
                    draw(canvas);
                } finally {
                    holder.unlockCanvasAndPost(canvas);
                }
            }
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private void draw(Canvas canvas) {
        canvas.drawColor(Color.WHITE);
        Piece[] pieces = view.pieces;
        if (pieces == null)
            return;
        boolean[] have = new boolean[pieces.length];
        for (int i = 0; i < pieces.length; i++)
            have[i] = pieces[i].getState() == 1;
        PieceMap map = new PieceMap(have);
        // Cells are square and fit the shorter canvas side. For example, a side of 4 on a 400 by
        // 600 canvas gives 100-pixel cells.
        float cell = (float) Math.min(canvas.getWidth(), canvas.getHeight()) / map.getSide();
        for (int x = 0; x < map.getSide(); x++)
            for (int y = 0; y < map.getSide(); y++) {
                // x is the row and y the column, so index x*side + y fills rows left to right. The
                // first index past the last piece ends the frame.
                if (x * map.getSide() + y >= pieces.length)
                    return;
                view.paint.setColor(map.hasPiece(x, y) ? Color.rgb(46, 125, 50) : Color.LTGRAY);
                // The 1-pixel inset leaves a 2-pixel gap between neighbouring cells.
                canvas.drawRect(y * cell + 1, x * cell + 1, (y + 1) * cell - 1, (x + 1) * cell - 1, view.paint);
            }
    }
}
