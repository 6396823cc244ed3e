/*
 * Scrolls the file dialog's list to its end by selecting the last row. An empty list gets -1.
 */
package com.torlatra.torrent.prof;

class ScrollToEndRunnable implements Runnable {
    final FileDialog dialog;

    ScrollToEndRunnable(FileDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void run() {
        dialog.fileList.setSelection(dialog.fileList.getCount() - 1);
    }
}
