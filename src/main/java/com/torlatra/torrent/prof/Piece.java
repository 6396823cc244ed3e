package com.torlatra.torrent.prof;

/**
 * One piece of the pieces view: 0 missing, 1 downloaded.
 */
class Piece {
    private int state;

    Piece(boolean have) {
        state = have ? 1 : 0;
    }

    int getState() {
        return state;
    }

    void setState(int state) {
        this.state = state;
    }
}
