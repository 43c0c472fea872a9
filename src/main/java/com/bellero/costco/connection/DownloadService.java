/*
 * Queues ConnectionEvent requests like the connection service, but on a separate pool of three
 * threads, so events added here wait only behind each other.
 */
package com.bellero.costco.connection;

import com.bellero.costco.event.ConnectionEvent;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class DownloadService {
	private static final int MAX_CONNECTION = 3;	
	private Executor mDownloadPool;
	private static DownloadService mDownloadService;
	
	
	public DownloadService(){
		mDownloadPool = Executors.newFixedThreadPool(MAX_CONNECTION);
		// The constructor stores itself in the static field, which is why getInstance can ignore
		// the result of new.
		mDownloadService = this;
	}
	
	public static DownloadService getInstance(){
		if(mDownloadService == null){
			new DownloadService();
		}
		return mDownloadService;
	}
	
	public void addAction(ConnectionEvent event){
		mDownloadPool.execute(new Thread(new Runnable(){
			@Override
			public void run() {
				event.post();
			}
		}));
	}
}
