/*
 * Lays a flat array of piece flags out as the smallest square grid, read row by row, and reports
 * for each cell whether its piece is present. Cells past the last piece, and every cell when the
 * array is null, count as missing. A progress fraction is also kept, measured against the grid
 * side.
 */
package com.torlatra.torrent.prof;

public class PieceMap {

    private boolean[] bits;
    private int side;
    private float progress;
    private int size;

    public PieceMap(boolean[] bits)
    {
        if (bits != null)
        {
            size = bits.length;
            // The smallest square that holds every piece: 10 or 12 pieces give side 4, 9 give 3.
            side = Math.max(1, (int)Math.ceil(Math.sqrt(size)));
        } else
        {
            size = 0;
            // side stays at least 1, so toFraction always divides by a non-zero side.
            side = 1;
        }

        this.bits = bits;
        this.progress = 1;
    }

    public boolean[] getBits()
    {
        return bits;
    }

    public void setProgress(int divider)
    {
        this.progress = toFraction(divider);
    }

    public float toFraction(int divider)
    {
        // For example, side 4 and divider 3 give 0.75.
        return (float) divider / side;
    }

    private boolean isInRange(int x, int y)
    {
        return (x * side + y < size && x >= 0 && x < side && y >= 0 && y < side);
    }

    public float getProgress()
    {
        return progress;
    }

    public boolean hasPiece(int x, int y)
    {
        // Cells are indexed row-major: with side 4, (2,1) is bits[9], and with 10 pieces (2,2)
        // would be index 10, so it returns false.
        if (isInRange(x, y))
            return bits[x * getSide() + y];
        return false;
    }

    public int getSide()
    {
        return side;
    }
}
