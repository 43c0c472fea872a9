/*
 * Keeps decoded bitmaps in memory under string keys, through one shared instance that fronts two
 * tiers: a 4 MiB LruCache of strong references, sized by bitmap bytes, and a static access-ordered
 * map of at most 40 soft references. putBitmap writes only to the strong tier. getBitmap checks
 * the strong tier under its lock, then falls back to the soft map and drops entries whose bitmap
 * has been reclaimed.
 */
package com.bellero.costco.pic;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

import java.lang.ref.SoftReference;
import java.util.LinkedHashMap;
import java.util.Map;

public class MemoryCache {
    private static final int SOFT_CACHE_CAPACITY = 40;
    private static final int hardCachedSize = 1024 * 1024 *4;  
    /**
     * clearMemoryCache nulls this, so the next getInstance builds a fresh instance with an empty
     * strong cache; the static soft map is not reset by that.
     */
    static MemoryCache memoryCache =null;  
   
    /**
     * The third constructor argument true makes the map access-ordered, so a get moves an entry to
     * the tail; removeEldestEntry then evicts the least recently used entry once a put pushes the
     * size to 41.
     */
    private static final LinkedHashMap<String, SoftReference<Bitmap>> sSoftBitmapCache =  
            new LinkedHashMap<String, SoftReference<Bitmap>>(  
                    SOFT_CACHE_CAPACITY, 0.75f, true) {  
        private static final long serialVersionUID = 1L;  
  
        @Override  
        public SoftReference<Bitmap> put(String key, SoftReference<Bitmap> value) {  
            return super.put(key, value);  
        }  
  
        @Override  
        protected boolean removeEldestEntry(Map.Entry<String, SoftReference<Bitmap>> eldest) {  
            if (size() > SOFT_CACHE_CAPACITY) {  
                return true;  
            }  
            return false;  
        }  
    };  
  
    /**
     * The 4 MiB budget is measured in the units sizeOf returns, so the limit is a byte count
     * rather than an entry count.
     */
    private final LruCache<String, Bitmap> sHardBitmapCache =  
            new LruCache<String, Bitmap>(
            		hardCachedSize) {  
  
		@Override  
        public int sizeOf(String key, Bitmap value) {  
            // For example, a 100x100 ARGB_8888 bitmap has 400 row bytes, so 400 * 100 = 40,000
            // bytes, and about 104 of them fit in 4,194,304 bytes.
            return value.getRowBytes() * value.getHeight();  
        }  
  
        @Override  
        protected void entryRemoved(boolean evicted, String key, Bitmap oldValue, Bitmap newValue) {  
        }  
        
    };  
    
    public static MemoryCache getInstance()
    {
    	if(memoryCache == null)
    		memoryCache = new MemoryCache();
    	return memoryCache;
    }
    public static void clearMemoryCache()
    {
    	memoryCache = null;
    }
    public boolean putBitmap(String key, Bitmap bitmap) 
    {
        // LruCache refuses null values, so a null bitmap returns false and stores nothing.
        if (bitmap != null) 
        {
            //在LruCache中，存放的value必须同时为非空；
            synchronized (sHardBitmapCache) 
            {
                sHardBitmapCache.put(key, bitmap);
            }
        }
        else
        	return false;
		return true;
    }  
  
    public Bitmap getBitmap(String key) 
    {  
       
        synchronized (sHardBitmapCache) 
        {  
            Bitmap bitmap = sHardBitmapCache.get(key);  
            if (bitmap != null) 
            {  
                return bitmap;  
            }  
        }  
  
        // A soft entry can exist while its bitmap was already collected, so both the reference and
        // its referent are checked.
        SoftReference<Bitmap> bitmapReference = sSoftBitmapCache.get(key);  
        if (bitmapReference != null) 
        {  
            final Bitmap bitmap = bitmapReference.get();  
            if (bitmap != null) 
            {  
              
                return bitmap;  
            } 
            else 
            {  
                // Removes a key whose bitmap is gone, so later lookups skip the dead reference.
                sSoftBitmapCache.remove(key);  
            }  
        }  
  
        return null;  
    }  
}
