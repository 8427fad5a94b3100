/*
 * Serves user avatars as decoded bitmaps, keeping a memory map keyed by uid in front of stored
 * image bytes. getBitmap checks the map, then the store, and when neither has the image asks the
 * attached loader to fetch it and returns null; the loader later saves bytes through addBitmap.
 * Most methods are synchronized on the instance, so calls from the loader thread and from other
 * callers run one at a time.
 */
package com.dalmelia.app;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.dalmelia.entity.User;
import com.dalmelia.sql.AvatarSqlManager;
import com.simplesoft.util.BitmapCache;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class AvatarManager {
	private AvatarSqlManager avatarSqlManager;
	/**
	 * Decoded bitmaps by uid; an entry may hold a recycled bitmap, which getBitmap replaces by
	 * decoding again.
	 */
	private Map<String,Bitmap> bitmaps;
	private AsyncLoaderImage loader;
	
	public AvatarManager(AvatarSqlManager avatarSqlManager,AsyncLoaderImage loader) {
		this.avatarSqlManager = avatarSqlManager;
		bitmaps = new HashMap<String,Bitmap>();
		this.loader = loader;
		if(loader!=null){
			// Links back so the loader can check and store images through this manager.
			loader.setAvatarManager(this);
		}
	}
	
	public void freeSql(){
		avatarSqlManager.clearAllAvatar();
	}
	
	public void setLoader(AsyncLoaderImage loader){
		this.loader = loader;
		if(loader!=null){
			loader.setAvatarManager(this);
		}
	}
	
	/**
	 * Checks only the stored bytes, not the bitmap map.
	 */
	public synchronized boolean contains(String uid) {
		return avatarSqlManager.contains(uid);
	}

	/**
	 * Only persists the bytes; the bitmap is decoded on the next getBitmap call that misses the
	 * map.
	 */
	public synchronized void addBitmap(String uid, byte[] image) {
		if(image != null){
			avatarSqlManager.addAvatar(uid, image);
		}
	}

	public synchronized Bitmap getBitmap(User user){
		
		if(user == null) return null;
		Bitmap bitmap = this.bitmaps.get(user.getUid());
		if(bitmap != null){
			// Se foi liberado, descarrega do banco
			if(bitmap.isRecycled()){
				// A recycled entry is reloaded from the store without asking the loader; if the
				// bytes are gone, the stale entry stays and null is returned.
				byte[] image = avatarSqlManager.getAvatar(user.getUid());	
				if(image == null){
					return null;
				} else {
					bitmap = BitmapFactory.decodeByteArray(image, 0, image.length);
					bitmaps.put(user.getUid(), bitmap);
					BitmapCache.register(bitmap);
				}
			}
		} else {
			byte[] image = avatarSqlManager.getAvatar(user.getUid());
			if(image == null){
				if(loader != null){
					// Missing everywhere: queue a fetch and return null, so callers get the bitmap
					// on a later call once the loader has stored it.
					loader.load(user.getUid());
				}
				return null;
			} else {
				bitmap = BitmapFactory.decodeByteArray(image, 0, image.length);
				bitmaps.put(user.getUid(), bitmap);
				BitmapCache.register(bitmap);
			}
		}
		return bitmap;
	}

	public synchronized void release(User user){
		Bitmap bitmap = this.bitmaps.get(user.getUid());
		if(bitmap != null){
			if(!bitmap.isRecycled()){
				bitmap.recycle();
			}
			// Dropping the entry makes the next getBitmap decode from the store again.
			bitmaps.remove(user.getUid());
		}

	}
	
	public synchronized void release(){
		// Recycles every cached bitmap before clearing the map, so callers must not keep using
		// bitmaps they obtained earlier.
		Set<String> keys = bitmaps.keySet();

		for (String k : keys) {
			Bitmap bm = bitmaps.get(k);
			if(bm != null){
				bm.recycle();
			}
		}
		
		bitmaps.clear();
		
		System.gc();
	}

}
