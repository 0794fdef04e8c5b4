/*
 * App-wide registry of bitmaps keyed by id; Hashtable synchronizes each call and rejects null keys
 * or values.
 */
package com.selbenia.bb.utils;

import android.graphics.Bitmap;

import java.util.Hashtable;
import java.util.Map;

public class PhotoBitmapFactory {
		private static Map<String,Bitmap> map=new Hashtable<String,Bitmap>();
		public static void put(String uniqueIdentify,Bitmap bitmap){
			map.put(uniqueIdentify, bitmap);
		}
		
		public static Bitmap get(String uniqueIdentify){
			return map.get(uniqueIdentify);
		}
		
		public static void remove(String uniqueIdentify){
			// The bitmap is recycled before removal, so any holder must stop drawing it.
			if(map.get(uniqueIdentify)!=null){
				map.get(uniqueIdentify).recycle();
				map.remove(uniqueIdentify);
			}
			
		}
		
		public static void popAll(){
			// Drops all references without recycling and then asks for garbage collection.
			map.clear();
			System.gc();
		}
}
