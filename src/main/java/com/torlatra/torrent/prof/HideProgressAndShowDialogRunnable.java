/*
 * Runnable that turns off MainView's indeterminate progress indicator and then shows the
 * activity's dialog 3.
 */
package com.torlatra.torrent.prof;

class HideProgressAndShowDialogRunnable implements Runnable {
    final MainView mainView;

    HideProgressAndShowDialogRunnable(MainView mainView) {
        this.mainView = mainView;
    }

    @Override
    public void run() {
        mainView.setProgressBarIndeterminateVisibility(false);
        mainView.showDialog(3);
    }
}
