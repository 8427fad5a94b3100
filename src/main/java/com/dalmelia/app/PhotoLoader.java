/*
 * Background thread that downloads avatars for uids queued by AvatarManager, stores them and
 * announces each one through HandlerManager. load deduplicates requests, and run takes them one at
 * a time, retrying failures until the thread is interrupted.
 */
package com.dalmelia.app;

import android.os.Bundle;

import com.dalmelia.facebook.FacebookFunction;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class PhotoLoader extends Thread implements AsyncLoaderImage{
	private Queue<String> queue;
	/**
	 * Uids queued or being loaded; an entry is removed only after a successful load, so repeated
	 * load calls in the meantime are ignored.
	 */
	private Map<String,String> userInQueue;
	private HandlerManager handlerManager;
	private AvatarManager avatarManager;
	
	public PhotoLoader(HandlerManager handlerManager){
		this.handlerManager = handlerManager;
		queue = new Queue<String>();
		userInQueue = Collections.synchronizedMap(new HashMap<String,String>());
	}
	
	@Override
	public void setAvatarManager(AvatarManager avatarManager) {
		this.avatarManager = avatarManager;
	}

	@Override
	public void load(String uid) {
		if(!userInQueue.containsKey(uid)){
			userInQueue.put(uid,uid);
			queue.push(uid);
		}
	}
		
	@Override
	public void run() {
		String uid;
		try{
			while(true){
				uid = queue.pop();
				
				try {
					loadAvatar(uid);
					userInQueue.remove(uid);
					// Short pause between downloads.
					Thread.sleep(50);
				} catch (InterruptedException e) {
					throw e;
				} catch (Throwable e) {
					e.printStackTrace();
					// tenta de novo mais tarde
					queue.push(uid);
					Thread.sleep(50);
				}
			}
		} catch (InterruptedException e) {
			// thread interrompida: encerra o carregamento
		}
	}
	
	public void loadAvatar(String uid) throws Exception{
		if(avatarManager == null){
			throw new Exception("AvatarManager Not Set");
		}
		
		// Skips the download when bytes are already stored; null bytes from getIcon are dropped by
		// addBitmap.
		if(!avatarManager.contains(uid)){
			byte[] bytes = FacebookFunction.getIcon(uid);
			avatarManager.addBitmap(uid, bytes);
		}
		
		Bundle bundle = new Bundle();
		bundle.putString("photo", "");
		bundle.putString("user", uid);
		// Sent even when nothing was stored, wrapped under the UPDATE_USER key.
		handlerManager.notifyHandler(HandlerManager.UPDATE_USER, bundle);
	}

}
