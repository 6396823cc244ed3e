/*
 * Runs once per Timer tick: pushes torrent status to clients, refreshes the notification, and
 * counts ticks for less frequent RSS and battery updates.
 */
package com.torlatra.torrent.prof.ClientService;

import java.util.TimerTask;

class ServiceTickTask extends TimerTask {
	final TorrentSessionManager manager;
	final TorrentService service;
	ServiceTickTask(TorrentSessionManager manager_, TorrentService service_) { 
		manager = manager_;
		service = service_;
	}

	@Override
	public void run() {
		
		manager.notifyClients(true);
        manager.service.updateNotification();
        service.rssTicks += 1;
        // Starting from 0, the 61st tick pushes rssTicks to 61, so RSS refreshes every 61 ticks.
        if(service.rssTicks > 60) {
        	service.rssTicks = 0;
        	service.updateRssFeeds(true);
        }
        // The old value is compared: from 0, the 32nd tick sees 31 > 30, so battery updates come
        // every 32 ticks.
        if(service.batteryTicks++ > 30) {
        	service.batteryTicks = 0;
        	service.updateBatteryLevel();
        }
        

	}
}
