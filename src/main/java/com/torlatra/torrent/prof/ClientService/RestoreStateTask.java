/*
 * Timer task that calls restoreState on the service's engine when it runs.
 */
package com.torlatra.torrent.prof.ClientService;

import java.util.TimerTask;

class RestoreStateTask extends TimerTask{

	final TorrentService service;
	
	RestoreStateTask(TorrentService _service)
	{
		service = _service;
	}

	@Override
	public void run() {
		service.engine.restoreState();
	}

}
