/*
 * Runs ConnectionEvent requests on a shared pool of five threads: getInstance creates the one
 * instance on first use, and addAction queues an event so its blocking post() runs on a pool
 * thread instead of the caller's.
 */
package com.bellero.costco.connection;

import com.bellero.costco.event.ConnectionEvent;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class ConnectionService {
	private static final int MAX_CONNECTION = 5;	
	private Executor mConnectionPool;
	private static ConnectionService mConnectionService;
	
	
	public ConnectionService(){
		mConnectionPool = Executors.newFixedThreadPool(MAX_CONNECTION);
		mConnectionService = this;
	}
	
	public static ConnectionService getInstance(){
		if(mConnectionService == null){
			new ConnectionService();
		}
		return mConnectionService;
	}
	
	public void addAction(ConnectionEvent event){
		mConnectionPool.execute(new Thread(new Runnable(){
			@Override
			public void run() {
				event.post();
			}
		}));
	}
}
