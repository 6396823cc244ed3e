/*
 * Runnable that only turns off MainView's indeterminate progress indicator in the title bar.
 */
package com.torlatra.torrent.prof;

class HideProgressRunnable implements Runnable {
    final MainView mainView;

    HideProgressRunnable(MainView mainView) {
        this.mainView = mainView;
    }

    @Override
    public void run() {
        mainView.setProgressBarIndeterminateVisibility(false);
    }
}
