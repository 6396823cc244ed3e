package com.torlatra.torrent.prof;

/**
 * The choice of a confirmation dialog's check box (delete the data too).
 */
public class ConfirmOption {
    public boolean checked;

    public ConfirmOption(boolean checked) {
        this.checked = checked;
    }
}
