/*
 * Loads, caches, resizes, flips, rotates and writes photo and avatar bitmaps under FileUtils
 * directories, and turns a bitmap into Base64 text. The static fields resources, screenWidth and
 * httpRequest are shared state that callers must set before the methods that read them run.
 * Placeholders are decoded from resources on first use and then reused. Avatars are looked up in
 * the memory cache first, then on disk, then over the network; a network result is saved to disk
 * and cached when it arrives. Most writers create their directory first and encode JPEG at quality
 * 100.
 */
package com.selbenia.bb.utils;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ThumbnailUtils;
import android.support.v4.util.LruCache;
import android.util.Base64;
import android.util.Log;

import com.android.volley.VolleyError;
import com.selbenia.bb.App;
import com.selbenia.bb.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageUtils {

	// 标准照片宽度
	public static final int STANDARD_PHOTO_WIDTH = 720;
	
	/**
	 * readAvatar sizes downloaded avatars to a seventh of this width, so it must be set before any
	 * avatar download completes.
	 */
	public static int screenWidth;
	
	/**
	 * Every placeholder decode reads from this, so it must be set before the first getter or
	 * readAvatar call.
	 */
	public static Resources resources;
	
	/**
	 * Only readAvatar uses this, to fetch avatars that are not on disk.
	 */
	public static HttpRequest httpRequest;

	private static String TAG = "ImageUtils";

	private static Bitmap nullMax, nullMin;
	private static Bitmap defaultAvatar;

	// 头像缓存
	private static LruCache<String, Bitmap> avatarCache;
	
	private static BitmapFactory.Options opt;
	
	static {
		// LruCache counts entries by default, so this holds at most ten avatars keyed by id and
		// evicts the least recently used one.
		avatarCache = new LruCache<String, Bitmap>(10);
		opt = new BitmapFactory.Options();
		// RGB_565 stores two bytes per pixel instead of four, which halves memory but drops alpha;
		// the placeholders, avatars and read all share these options.
		opt.inPreferredConfig = Bitmap.Config.RGB_565;
	}

	/**
	 * Decoded on the first call, then the same cached instance is returned each time.
	 */
	public static Bitmap getNullMax() {
		if (nullMax == null)
			nullMax = BitmapFactory.decodeResource(resources, R.drawable.null_min,opt);
		return nullMax;
	}

	public static Bitmap getNullMin() {
		if (nullMin == null)
			nullMin = BitmapFactory.decodeResource(resources, R.drawable.null_min , opt);
		return nullMin;
	}

	public static Bitmap getDefaultAvatar() {
		if (defaultAvatar == null)
			defaultAvatar = BitmapFactory.decodeResource(resources, R.drawable.avatar,opt);
		return defaultAvatar;
	}

	/**
	 * 保存拍摄内容
	 */
	public static void saveMax(Bitmap bm, String id) {
		File dir = new File(FileUtils.MAX_PATH);
		if (!dir.exists())
			dir.mkdirs();

		// The path is built by concatenation, so the file lands inside dir only if MAX_PATH ends
		// with a separator; an existing file for the id is overwritten.
		File file = new File(FileUtils.MAX_PATH + id);
		try {
			FileOutputStream fos = new FileOutputStream(file);
			bm.compress(Bitmap.CompressFormat.JPEG, 100, fos);
			fos.flush();
			fos.close();
		} catch (IOException e) {
			Log.d("ImageUtils2", e.getMessage());
		}
	}

	public static void saveMin(Bitmap bm, String id) {
		File dir = new File(FileUtils.MIN_PATH);
		if (!dir.exists())
			dir.mkdirs();

		File file = new File(FileUtils.MIN_PATH + id);
		try {
			FileOutputStream fos = new FileOutputStream(file);
			bm.compress(Bitmap.CompressFormat.JPEG, 100, fos);
			fos.flush();
			fos.close();
		} catch (IOException e) {
			Log.d("ImageUtils1", e.getMessage());
		}
	}

	// 读取用户头像
	public static Bitmap readAvatar(final String id, int flag) {
		Bitmap bitmap = avatarCache.get(id);
		if (bitmap == null) {
			File file = new File(FileUtils.AVATAR_PATH + id);
			if (file.exists()) {
				try {
					// On OutOfMemoryError the decode is abandoned and the default avatar is
					// returned instead.
					bitmap = BitmapFactory.decodeFile(FileUtils.AVATAR_PATH + id , opt);
					// A file that cannot be decoded gives the default avatar below.
					if (bitmap != null) {
						avatarCache.put(id, bitmap);
						return bitmap;
					}
				} catch (OutOfMemoryError e) {
					Log.d("bitmap", "内存不够了");
				}
			} else {
				// PathUtils.to needs at least eight hex characters at the start of the id; an id
				// starting "00001000" maps to /max/247/4096/ followed by the id.
				String url = App.IMAGE_HOST + "/max/" + PathUtils.to(id) + "/" + id;
				// The download is asynchronous, so this call still returns the default avatar; a
				// later call for the same id finds the image in the cache or on disk.
				httpRequest.loadImage(url, new ObjectListener<Bitmap>() {
					@Override
					public void onResponse(Bitmap bitmap) {
						// With screenWidth 1080, an image wider than 154 pixels is cropped and
						// scaled to 154×154.
						if (bitmap.getWidth() > screenWidth / 7)
							bitmap = ThumbnailUtils.extractThumbnail(
									bitmap, screenWidth / 7, screenWidth / 7);
						// saveAvatar evicts the id from the cache, so the put has to follow it or
						// the new bitmap would be dropped at once.
						saveAvatar(bitmap, id);
						avatarCache.put(id, bitmap);
					}

					@Override
					public void onErrorResponse(VolleyError error) {
						System.out.println("获取失败");
					}
				});
			}
			// Flag 1 or 2 replaces the shared defaultAvatar, which also changes what
			// getDefaultAvatar returns from then on; any other flag keeps the current default.
			if (flag == 1) {
				defaultAvatar = BitmapFactory.decodeResource(resources,R.mipmap.logo , opt);
			} else if (flag == 2) {
				defaultAvatar = BitmapFactory.decodeResource(resources,R.drawable.logo_init , opt);
			}
			bitmap = defaultAvatar;
		}
		return bitmap;
	}
	
	/**
	 * Overwrites the stored avatar and evicts the cached copy, so the next readAvatar decodes the
	 * new file instead of returning the old bitmap.
	 */
	public static void saveAvatar(Bitmap bitmap, String id) {
		File dir = new File(FileUtils.AVATAR_PATH);
		if (!dir.exists())
			dir.mkdirs();

		File file = new File(dir, id);
		try {
			FileOutputStream fos = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
			fos.flush();
			fos.close();
			avatarCache.remove(id);
		} catch (IOException e) {
			Log.d(TAG, e.getMessage());
		}
	}
	
	/**
	 * Writes to a temp subfolder but still evicts the cached avatar for id, so the next readAvatar
	 * reloads from the main avatar file or from the network.
	 */
	public static void saveTempAvatar(Bitmap bitmap, String id) {
		File dir = new File(FileUtils.AVATAR_PATH + "/temp");
		if (!dir.exists())
			dir.mkdirs();

		File file = new File(dir, id);
		try {
			FileOutputStream fos = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
			fos.flush();
			fos.close();
			avatarCache.remove(id);
		} catch (IOException e) {
			Log.d(TAG, e.getMessage());
		}
	}
	
	
	/**
	 * Returns null when no file exists, and the small placeholder when decoding fails or runs out
	 * of memory, so callers can tell a missing file from a bad one.
	 */
	public static Bitmap read(String path) {
		File file = new File(path);
		Bitmap bitmap = null;
		if (file.exists()) {
			try {
				bitmap = BitmapFactory.decodeFile(path , opt);
				if (bitmap == null) {
					Log.d("bitamp", "图片文件错误");
					bitmap = getNullMin();;
				} else {
					// Because of RGB_565, a 1000×1000 bitmap logs about 1953 KB of memory.
					Log.d("bitamp", "文件大小：" + file.length() / 1024 + "KB 占用内存："
							+ bitmap.getByteCount() / 1024 + "KB "
							+ bitmap.getWidth() + "," + bitmap.getHeight());
				}
			} catch (OutOfMemoryError e) {
				Log.d("bitamp", "内存不够了");
				bitmap = getNullMin();;
			}
		}
		return bitmap;
	}

	/**
	 * 生成不同分辨率的图
	 */
	public static void saveDraft(String id, Bitmap bitmap) {

		// Writes three JPEGs to DRAFT_PATH from one bitmap: id.raw at full size, id.max limited to
		// 720 and id.min at 128×128.
		File dir = new File(FileUtils.DRAFT_PATH);
		if (!dir.exists()) {
			dir.mkdirs();
		}

		try {
			FileOutputStream rawOutputStream = new FileOutputStream(FileUtils.DRAFT_PATH
					+ id + ".raw");
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, rawOutputStream);
			rawOutputStream.flush();
			rawOutputStream.close();

			FileOutputStream maxOutputStream = new FileOutputStream(FileUtils.DRAFT_PATH
					+ id + ".max");
			int width = bitmap.getWidth();
			// Only the width is tested, and the scale target is a 720×720 square: 1080×1920
			// becomes 720×720, while 600×2000 is stored unchanged.
			if (width > STANDARD_PHOTO_WIDTH) {
				Bitmap maxBitmap = Bitmap.createScaledBitmap(bitmap,
						STANDARD_PHOTO_WIDTH, STANDARD_PHOTO_WIDTH, true);
				maxBitmap.compress(Bitmap.CompressFormat.JPEG, 100,
						maxOutputStream);
			} else {
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, maxOutputStream);
			}
			maxOutputStream.flush();
			maxOutputStream.close();

			FileOutputStream minOutputStream = new FileOutputStream(FileUtils.DRAFT_PATH
					+ id + ".min");
			Bitmap minBitmap = Bitmap.createScaledBitmap(bitmap, 128, 128, true);
			minBitmap.compress(Bitmap.CompressFormat.JPEG, 100, minOutputStream);
			minOutputStream.flush();
			minOutputStream.close();
		} catch (IOException e) {
			Log.d("ImageUtils", e.getMessage());
		}
	}

	/**
	 * 压缩图片到指定大小
	 * 
	 * @param filename
	 *            文件路径
	 * @return 图片
	 */
	public static Bitmap loadResizedBitmap(String filename) {
		// The first pass reads only the dimensions, so no pixel memory is allocated until the
		// sample size is chosen.
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filename, o);
		float originalWidth = o.outWidth;
		float originalHeight = o.outHeight;
		float min = originalHeight > originalWidth ? originalWidth
				: originalHeight;
		// The sample size is the shorter side divided by 720, truncated, and at least 1; for
		// 3000×4000 it is 4, which decodes to 750×1000.
		int scale = (int) (min / STANDARD_PHOTO_WIDTH);
		if (scale <= 0)
			scale = 1;
		o.inJustDecodeBounds = false;
		o.inDither = false;
		o.inScaled = false;
		o.inSampleSize = scale;
		// Unlike the shared options, this decode keeps full ARGB_8888 colour with alpha.
		o.inPreferredConfig = Bitmap.Config.ARGB_8888;
		Bitmap bm = BitmapFactory.decodeFile(filename, o);
		// When both sides are over 720, the shorter side is scaled to 720: for 750×1000, be ≈
		// 1.042 and the result is 720×960.
		if (bm.getWidth() > STANDARD_PHOTO_WIDTH
				&& bm.getHeight() > STANDARD_PHOTO_WIDTH) {
			min = bm.getHeight() > bm.getWidth() ? bm.getWidth() : bm
					.getHeight();
			float be = 1.0f * min / STANDARD_PHOTO_WIDTH;
			bm = ThumbnailUtils.extractThumbnail(bm,
					(int) (bm.getWidth() / be), (int) (bm.getHeight() / be));
		}
		return bm;
	}

	/**
	 * 保存预处理图片
	 * 
	 * @param path
	 *            图片路径
	 * @param bm
	 *            被编辑的图片
	 */
	public static void savePreHandlePost(String path, Bitmap bm) {
		// Only TEMP_PATH is created; a path in any other missing directory raises
		// FileNotFoundException, which is printed and swallowed.
		File dir = new File(FileUtils.TEMP_PATH);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		try {
			FileOutputStream fos = new FileOutputStream(path);
			// PNG is lossless and ignores the quality value, so saving and reloading an edited
			// image adds no compression loss.
			bm.compress(Bitmap.CompressFormat.PNG, 100, fos);
			fos.flush();
			fos.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 读取预处理图片
	 * 
	 * @param path
	 *            图片路径
	 * @return bitmap
	 */
	public static Bitmap loadPreHandlePost(String path) {
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, o);
		o.inJustDecodeBounds = false;
		o.inDither = false;
		o.inScaled = false;
		o.inPreferredConfig = Bitmap.Config.ARGB_8888;
		// Decodes at full resolution with no sampling, using four bytes per pixel.
		Bitmap bm = BitmapFactory.decodeFile(path, o);
		return bm;
	}

	/**
	 * For 90 or 270 degrees the output width and height are swapped; filtering smooths the
	 * resampled pixels.
	 */
	public static Bitmap rotateBitmap(int orientationDegree, Bitmap bitmap) {
		Matrix m = new Matrix();
		m.postRotate(orientationDegree);
		Bitmap resizedBitmap = Bitmap.createBitmap(bitmap, 0, 0,
				bitmap.getWidth(), bitmap.getHeight(), m, true);
		// The input is recycled, so callers must use only the returned bitmap from here on.
		bitmap.recycle();
		return resizedBitmap;
	}

	// flag 0：水平翻转，1：垂直翻转
	public static Bitmap reverseBitmap(int flag, Bitmap bitmap) {
		// Flag 0 negates the x scale to mirror left to right, and flag 1 negates the y scale to
		// mirror top to bottom; only these two flags set a matrix.
		float[] floats = null;
		switch (flag) {
		case 0:
			floats = new float[] { -1f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 1f };
			break;
		case 1:
			floats = new float[] { 1f, 0f, 0f, 0f, -1f, 0f, 0f, 0f, 1f };
			break;
		}
		Matrix matrix = new Matrix();
		matrix.setValues(floats);
		Bitmap mbitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
				bitmap.getHeight(), matrix, true);
		// As in rotateBitmap, the input is recycled and only the returned bitmap stays usable.
		bitmap.recycle();
		return mbitmap;
	}
	
	
	/**
	 * Uses the same URL-safe Base64 alphabet that ObjectRequest uses to decode a "file" field;
	 * returns null if compressing or encoding throws.
	 */
	public static String bitmapToBase64(Bitmap bm) {  
        String result = null;  
        ByteArrayOutputStream baos = null;  
        try {  
            baos = new ByteArrayOutputStream();    
            bm.compress(Bitmap.CompressFormat.JPEG, 100, baos);    
      
            baos.flush();  
            baos.close();  
      
            byte[] bitmapBytes = baos.toByteArray();  
            // URL_SAFE on its own still wraps lines, so the result can contain newline characters.
            result = Base64.encodeToString(bitmapBytes,Base64.URL_SAFE);  
        } catch (Exception e) {  
            e.printStackTrace();  
        }  
        return result;   
	}  
}
