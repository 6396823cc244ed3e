/*
 * Runnable that sleeps 50 ms and then finishes MainView's current instance. An interrupted sleep
 * is printed, and the finish still happens.
 */
package com.torlatra.torrent.prof;

class FinishAfterDelayTask implements Runnable {
    final AddTorrent activity;

    FinishAfterDelayTask(AddTorrent activity) {
        this.activity = activity;
    }

    @Override
    public void run()
    {
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        MainView.instance.finish();


    }
}
