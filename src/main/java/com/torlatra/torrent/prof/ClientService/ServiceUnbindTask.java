package com.torlatra.torrent.prof.ClientService;

import java.util.TimerTask;

class ServiceUnbindTask extends TimerTask{

	final TorrentService service;
	
	ServiceUnbindTask(TorrentService _service)
	{
		service = _service;
	}

	@Override
	public void run() {
		// Runs on the Timer's thread, not the main thread.
		service.engine.restoreState();
	}

}
