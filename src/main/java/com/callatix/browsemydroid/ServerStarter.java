package com.callatix.browsemydroid;

final class ServerStarter implements Runnable {
	
	final Servis service;
	private final BrowseServer server;

	ServerStarter (final Servis service, final BrowseServer server) {
		this.service = service;
		this.server = server;
	}	//	constructor
	
	@Override
	public final void run() {
		server.start2();
		server.acceptConnections();
	}	//	run() - additional thread for listening on network
}	//	subclass ServerStarter
