/*
 * Caches decoded bitmaps in an in-memory LRU map measured in bytes, and also on disk in
 * per-image-type subfolders of the cache directory. getCachedImage checks memory first, then disk
 * through getFileImage. writeCachedImage copies a stream to disk through writeFileImage, then
 * decodes it. Both disk paths pass through decodeBitmap and calculateInSampleSize so large files
 * are subsampled toward a container size. The map is only touched inside blocks synchronized on
 * it, while file writes and disk decodes synchronize on the provider instance. The remaining
 * helpers build collage, grayscale, masked and downscaled bitmaps; the collages are stored in
 * memory under the same name-plus-ordinal keys that getCachedImage reads.
 */
package com.zenretor.mediacase.data.providers;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Build;
import android.support.v4.util.LruCache;

import com.zenretor.mediacase.data.Configuration;
import com.zenretor.mediacase.data.DataAccess;
import com.zenretor.mediacase.lib.Size;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Provides a caching mechanism for images. Caches images to memory and to the cache directory.
 */
@SuppressLint("NewApi")
public class ImageCacheProvider {
	
	public enum CacheTime
	{
		DAY,
		TWODAYS,
		WEEK,
		TWOWEEKS,
		MONTH
	}
	
	/**
	 * Capacity and entry sizes are both in bytes, because sizeOf reports pixel bytes rather than
	 * an entry count. Every access goes through a block synchronized on this object.
	 */
	private LruCache<String,Bitmap> mMemoryCache = null;

	
	public ImageCacheProvider(Context context)
	{
		// Falls back to 16 MB when the activity service lookup throws, so the cache still gets a
		// usable budget.
		int memClass = 16;
		try{
			memClass = ((ActivityManager)context.getSystemService(
		            Context.ACTIVITY_SERVICE)).getMemoryClass();
		}catch (Exception e) {
		}
		// A quarter of the app's memory class, in bytes. For example, a memory class of 64 gives
		// 1024 * 1024 * 64 / 4 = 16777216 bytes.
		final int cacheSize = 1024 * 1024 * memClass / 4;
	    mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
	        @Override
			protected int sizeOf(String key, Bitmap bitmap) {
	        	int s = 1;
	        	// getByteCount exists only from API 12; older devices compute row bytes times
	        	// height. For example, a 100x100 ARGB_8888 bitmap counts as 400 * 100 = 40000
	        	// bytes either way.
	        	if(Build.VERSION.SDK_INT >= 12)	            		
            		s = bitmap.getByteCount();
	        	else
	        		s = (bitmap.getRowBytes() * bitmap.getHeight());
	        	return s;
	        }
	    };
	}
	
	public void clearCache()
	{
		mMemoryCache.evictAll();
	}
	
	public Bitmap getCachedImage(Context context,String fileName,String hash,CacheTime cType,DataAccess.IMAGETYPE imgType,Size containerSize)
	{
		// The key is the file name with the type ordinal appended, e.g. "photo.jpg" with ordinal 2
		// gives "photo.jpg2". The same file can therefore be cached once per image type, and the
		// collage methods store under this same format.
		String key = fileName + String.valueOf(imgType.ordinal());
		Bitmap b = getMemBitmap(key);
		if(b == null)
		{
			// A miss falls through to disk; a null result means the file is absent, the external
			// cache is unavailable, or an argument is empty.
			b = getFileImage(context,fileName,hash,containerSize,cType,imgType,key);
			if(b != null)
				putMemBitmap(key,b);
		}
		return b;
	}
		
	/**
	 * Probes whether hash can be created as a file name in the "a" cache directory. If it can,
	 * the probe file is deleted and hash is used. If hash already exists, it is used directly.
	 * Otherwise, or on any exception, fileName is used without its last extension, so "photo.jpg"
	 * becomes "photo".
	 */
	public String getCamouflagedFileName(Context context,String fileName,String hash)
	{
		try{
			String resultFileName = fileName;
			File cacheDir = context.getExternalCacheDir();
			if(cacheDir == null)
				cacheDir = context.getCacheDir();
			// The probe folder is named "a" and lives in the external cache, or in the internal
			// cache when no external one is mounted.
			File thisCacheDir = new File(cacheDir.getPath(),String.valueOf("a"));
			// If a plain file occupies the folder's path, it is removed so mkdir can create the
			// directory.
			if((!thisCacheDir.isDirectory()) || thisCacheDir.isFile()){
				thisCacheDir.delete();
				thisCacheDir.mkdir();
			}
			File imgFile = new File(thisCacheDir.getPath(), hash);
			if(!imgFile.exists()){
				if(!imgFile.createNewFile())
				{
					if(fileName.contains("."))
						resultFileName = fileName.substring(0, fileName.lastIndexOf('.'));
				}else{
					resultFileName = hash;
					imgFile.delete();
				}
			}else
				resultFileName = hash;
			return resultFileName;
		}catch (Exception e) {
			if(fileName.contains("."))
				return fileName.substring(0, fileName.lastIndexOf('.'));
			else
				return fileName;
		}
	}
	
	public void putMemCacheImage(Bitmap b,String fileName,int source)
	{
		// The key format matches getCachedImage when source equals the image type's ordinal, which
		// lets callers seed entries that getCachedImage will later hit.
		String key = fileName + String.valueOf(source);
		putMemBitmap(key,b);
	}
	
	public Bitmap getMemCachedImage(String fileName,Size containerSize,int source)
	{
		String key = fileName + String.valueOf(source);
		return getMemBitmap(key);
	}
	
	public void removeCachedImage(String fileName,int source)
	{
		String key = fileName + String.valueOf(source);
		removeMemBitmap(key);
	}
	
	public Bitmap getMemCachedImage(Resources res,int resID)
	{
		// Resource bitmaps are keyed by the bare resource id as a string, with no type suffix.
		String key = String.valueOf(resID);
		Bitmap b = getMemBitmap(key);
		if(b == null)
		{
			b = BitmapFactory.decodeResource(res, resID);
			if(b != null)
				putMemBitmap(key,b);
		}
		return b;
	}
	
	public Bitmap getMemCachedImage(int resID)
	{
		String key = String.valueOf(resID);
		return getMemBitmap(key);
	}
	
	public void putMemCachedImage(Resources res,int resID)
	{
		String key = String.valueOf(resID);
		Bitmap b = BitmapFactory.decodeResource(res, resID);
		if(b != null)
			putMemBitmap(key,b);
	}
	
	public Bitmap writeCachedImage(Context context,InputStream inputStream,String fileName,String hash,CacheTime cType,DataAccess.IMAGETYPE imgType,Size containerSize)
	{
		// The memory key is built from the caller's original name before it is replaced by the
		// disk name. As a result, memory lookups stay consistent with getCachedImage while the
		// file on disk uses the probed name.
		String key = fileName + String.valueOf(imgType.ordinal());
		// On a memory hit the input stream is not read at all, so the caller must still close it.
		Bitmap b = getMemBitmap(key);
		if(b == null)
		{
			fileName = getCamouflagedFileName(context, fileName, hash);
			b = writeFileImage(context,inputStream,fileName,containerSize,cType,imgType);
			if(b != null)
				putMemBitmap(key,b);
		}
		return b;
	}
	
	public Bitmap getImageFromStream(InputStream inputStream)
	{		
		return BitmapFactory.decodeStream(inputStream);	
	}
	
	public String getFBProfilePicPath(Context context,InputStream iStream)
	{
		String path = null;
		Bitmap b = null;
		try
		{
			// If the stream does not decode, b is null and compress throws. The catch then returns
			// the still-null path.
			b = BitmapFactory.decodeStream(iStream);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			
			//Buffer the bitmap
			if(b.compress(Bitmap.CompressFormat.JPEG, 100, bytes))
			{			    
				File cacheDir = context.getCacheDir();
				if(cacheDir != null)
				{
					// Every call reuses the single file TMP/tmp.jpg in the internal cache, so a
					// later call overwrites the image behind a previously returned path.
					File thisCacheDir = new File(cacheDir.getPath(),"TMP");
					if(!thisCacheDir.isDirectory())
						thisCacheDir.mkdir();
					File imgFile = new File(thisCacheDir.getPath(), "tmp.jpg");
					// Serializes the delete-and-rewrite of the shared temp file with
					// downScaleImage, which writes the same file.
					synchronized(this)
					{
						if(imgFile.exists())
							imgFile.delete();				
						try{
							imgFile.createNewFile();			
							FileOutputStream f = new FileOutputStream(imgFile);
							f.write(bytes.toByteArray());
							f.close();
							path = thisCacheDir.getPath()+ File.separator +"tmp.jpg";
						}catch (Exception e) {
						}
					}
				}					
			}
		}catch(Exception e)
		{
			return path;
		}
		try
		{
			b.recycle();
		}catch (Exception e) {
		}
		return path;
	}
	
	public String downScaleImage(Context context,String filePath,int orientation,int maxHeight,int maxWidth)
	{
		String path = filePath;
		BitmapFactory.Options o = new BitmapFactory.Options();		
		o.inJustDecodeBounds = true;
		// A bounds-only pass fills outWidth and outHeight without allocating pixels.
		BitmapFactory.decodeFile(filePath, o);
				
		int rotatedWidth=o.outWidth, rotatedHeight=o.outHeight;
		int reqHeight = maxHeight, reqWidth = maxWidth;
		// For quarter-turn rotations both the image dimensions and the limits are swapped, so the
		// fit test compares the rotated shape. For example, a 4000x3000 file at 90 degrees with
		// maxHeight 800 and maxWidth 600 is tested as 3000 wide against 800 and 4000 high against
		// 600.
		if(orientation == 90 || orientation == 270)
		{
			rotatedWidth = o.outHeight;
			rotatedHeight = o.outWidth;
			reqHeight = maxWidth;
			reqWidth = maxHeight;
		}
		// Images already within the limits are left untouched, and the caller gets its own path
		// back.
		if(rotatedHeight <= reqHeight && rotatedWidth <= reqWidth)
		{
			return path;
		}
		// Continuing the example above: hf = 4000/600 = 6.67 and wf = 3000/800 = 3.75, both above
		// 1, so the sample size is ceil(3.75) = 4.
		int sampleSize = calculateInSampleSize(rotatedWidth, rotatedHeight, reqWidth, reqHeight);				
		
		if(sampleSize == 1)
			BitmapFactory.decodeFile(filePath);
		else
		{
			o.inJustDecodeBounds = false;
			o.inSampleSize = sampleSize;
			Bitmap b = BitmapFactory.decodeFile(filePath, o);
						
			// The decoded pixels are turned by the given degrees into a new bitmap, and the
			// unrotated one is recycled to release its memory early.
			if(orientation > 0)
			{
				Matrix matrix = new Matrix();
	
				matrix.postRotate(orientation);
				Bitmap b1 = b;
				
				b = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), matrix, true);
				try{
					b1.recycle();
				}catch (Exception e) {
				}
			}
			//Buffer the bitmap
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			
			// Re-encodes at JPEG quality 70 into the shared TMP/tmp.jpg. If compression or the
			// write fails, path keeps the original file path.
			if(b.compress(Bitmap.CompressFormat.JPEG, 70, bytes))
			{			    
				File cacheDir = context.getCacheDir();
				if(cacheDir != null)
				{
					File thisCacheDir = new File(cacheDir.getPath(),"TMP");
					if(!thisCacheDir.isDirectory())
						thisCacheDir.mkdirs();
					File imgFile = new File(thisCacheDir.getPath(), "tmp.jpg");
					synchronized(this)
					{
						if(imgFile.exists())
							imgFile.delete();				
						try{
							imgFile.createNewFile();			
							FileOutputStream f = new FileOutputStream(imgFile);
							f.write(bytes.toByteArray());
							f.close();
							//Point the path to the buffered bitmap in the cache directory
							path = thisCacheDir.getPath()+ File.separator +"tmp.jpg";
						}catch (Exception e) {
						}
					}
				}				
			}
			try{
				b.recycle();
			}catch (Exception e) {
			}						
		}
		return path;
	}
	
	public void removeAllFromCache()
	{
		//Clear mem	
		synchronized(mMemoryCache)
		{
			mMemoryCache.evictAll();
		}
	}
	
	/**
	 * Returns the input as-is when it is null; otherwise it returns a new mutable ARGB_8888 copy,
	 * leaving the original unchanged.
	 */
	public Bitmap convertColorIntoBlackAndWhiteImage( Bitmap originalBitmap ) { 
	    if(originalBitmap != null) {
		    ColorMatrix colorMatrix = new ColorMatrix();
		    colorMatrix.setSaturation(0f);
		    ColorMatrixColorFilter colorMatrixFilter = new ColorMatrixColorFilter(colorMatrix);
	    
		    Bitmap blackAndWhiteBitmap = originalBitmap.copy(Bitmap.Config.ARGB_8888, true);
	    
		    Paint paint = new Paint();
		    paint.setColorFilter(colorMatrixFilter);
	    
		    Canvas canvas = new Canvas(blackAndWhiteBitmap);
		    // The copy is drawn onto itself through a zero-saturation matrix, which replaces each
		    // pixel's colour with its grey value.
		    canvas.drawBitmap(blackAndWhiteBitmap, 0, 0, paint);
	    
		    return blackAndWhiteBitmap;
	    }
	    return originalBitmap;
	}
	
	public Bitmap convertFourImagesToOne(String name, Size size, DataAccess.IMAGETYPE imgType, Bitmap b1, Bitmap b2, Bitmap b3, Bitmap b4)
	{
		// Each of the four tiles is scaled to half the target width while keeping its aspect
		// ratio, then drawn at the top-left of a half-by-half cell. Taller images lose their
		// bottom, and shorter ones leave the rest of the cell empty. For example, with size
		// 400x400 and an 800x600 b1, the scaled image is 200x150 in a 200x200 cell.
		float factor = (float)b1.getWidth()/(float)b1.getHeight();
		int width = size.getWidth() / 2;
    	int height = (int)((float)width/factor);
    	
    	Paint paint = new Paint();
    	Bitmap b1_r = Bitmap.createScaledBitmap(b1, width, height, true);
    	Bitmap b1_cut_r = Bitmap.createBitmap(size.getWidth() / 2,size.getHeight() / 2, b1_r.getConfig());
    	Canvas canvas = new Canvas(b1_cut_r);
    	canvas.drawBitmap(b1_r, 0.0f, 0.0f, paint);
    	
    	factor = (float)b2.getWidth()/(float)b2.getHeight();
    	height = (int)((float)width/factor);
    	Bitmap b2_r = Bitmap.createScaledBitmap(b2, width, height, true);
    	Bitmap b2_cut_r = Bitmap.createBitmap(size.getWidth() / 2,size.getHeight() / 2, b2_r.getConfig());
    	Canvas canvas2 = new Canvas(b2_cut_r);
    	canvas2.drawBitmap(b2_r, 0.0f, 0.0f, paint);
    	
    	factor = (float)b3.getWidth()/(float)b3.getHeight();
    	height = (int)((float)width/factor);
    	Bitmap b3_r = Bitmap.createScaledBitmap(b3, width, height, true);
    	Bitmap b3_cut_r = Bitmap.createBitmap(size.getWidth() / 2,size.getHeight() / 2, b3_r.getConfig());
    	Canvas canvas3 = new Canvas(b3_cut_r);
    	canvas3.drawBitmap(b3_r, 0.0f, 0.0f, paint);
    	
    	factor = (float)b4.getWidth()/(float)b4.getHeight();
    	height = (int)((float)width/factor);
    	Bitmap b4_r = Bitmap.createScaledBitmap(b4, width, height, true);
    	Bitmap b4_cut_r = Bitmap.createBitmap(size.getWidth() / 2,size.getHeight() / 2, b4_r.getConfig());
    	Canvas canvas4 = new Canvas(b4_cut_r);
    	canvas4.drawBitmap(b4_r, 0.0f, 0.0f, paint);
    	

    	Configuration.getCurrentContext().getResources().getDisplayMetrics();
		
    	
    	Bitmap b = Bitmap.createBitmap(size.getWidth(), size.getHeight(), b1_cut_r.getConfig());
		Canvas c = new Canvas(b);
		// Cells are placed in reading order: b1 top-left, b2 top-right, b3 bottom-left, b4
		// bottom-right.
		c.drawBitmap(b1_cut_r,0.0f,0.0f,paint);    		
		c.drawBitmap(b2_cut_r,b1_cut_r.getWidth(),0.0f,paint);
		c.drawBitmap(b3_cut_r,0.0f,b1_cut_r.getHeight(),paint);
		c.drawBitmap(b4_cut_r,width ,b1_cut_r.getHeight(),paint);
		
		// Stored under name plus type ordinal, so a later getCachedImage with the same name and
		// type returns this collage without touching disk.
		if(b != null)
			putMemCacheImage(b, name, imgType.ordinal());
		
		return b;
	}
	
	public Bitmap convertThreeImagesToOne(String name,Size size,DataAccess.IMAGETYPE imgType, Bitmap b1, Bitmap b2, Bitmap b3)
	{
		// b1 fills a full-width top half; b2 and b3 are scaled to half width and share the bottom
		// half, left and right.
		float factor = (float)b1.getWidth()/(float)b1.getHeight();		
    	int height = (int)((float)size.getWidth()/factor);
    	
    	Bitmap b1_r = Bitmap.createScaledBitmap(b1, size.getWidth(), height, true);
    	Bitmap b1_cut_r = Bitmap.createBitmap(size.getWidth(),size.getHeight() / 2, b1_r.getConfig());
    	Canvas canvas = new Canvas(b1_cut_r);
    	Paint paint = new Paint();
    	canvas.drawBitmap(b1_r, 0.0f, 0.0f, paint);
    	
    	factor = (float)b2.getWidth()/(float)b2.getHeight();
    	int width = size.getWidth() / 2;
    	height = (int)((float)width/factor);
    	Bitmap b2_r = Bitmap.createScaledBitmap(b2, width, height, true);
    	Bitmap b2_cut_r = Bitmap.createBitmap(size.getWidth() / 2,size.getHeight() / 2, b2_r.getConfig());
    	Canvas canvas2 = new Canvas(b2_cut_r);
    	canvas2.drawBitmap(b2_r, 0.0f, 0.0f, paint);
    	
    	factor = (float)b3.getWidth()/(float)b3.getHeight();
    	height = (int)((float)width/factor);
    	Bitmap b3_r = Bitmap.createScaledBitmap(b3, width, height, true);
    	Bitmap b3_cut_r = Bitmap.createBitmap(size.getWidth() / 2,size.getHeight() / 2, b3_r.getConfig());
    	Canvas canvas3 = new Canvas(b3_cut_r);
    	canvas3.drawBitmap(b3_r, 0.0f, 0.0f, paint);
    	
    	
    	Bitmap b = Bitmap.createBitmap(size.getWidth(), size.getHeight(), b1_cut_r.getConfig());
		Canvas c = new Canvas(b);
		c.drawBitmap(b1_cut_r,0.0f,0.0f,paint);
		c.drawBitmap(b2_cut_r,0.0f,b1_cut_r.getHeight(),paint);
		c.drawBitmap(b3_cut_r,width ,b1_cut_r.getHeight(),paint);
		

		if(b != null)
			putMemCacheImage(b, name, imgType.ordinal());
		
		return b;
	}
	
	public Bitmap convertTwoImagesToOne(String name,Size size,DataAccess.IMAGETYPE imgType,Bitmap b1, Bitmap b2)
	{
		// Both images are scaled to the full width and stacked in two half-height bands, each
		// cropped or padded at its bottom.
		float factor = (float)b1.getWidth()/(float)b1.getHeight();		
    	int height = (int)((float)size.getWidth()/factor);
    	
    	Bitmap b1_r = Bitmap.createScaledBitmap(b1, size.getWidth(), height, true);
    	Bitmap b1_cut_r = Bitmap.createBitmap(size.getWidth(),size.getHeight() / 2, b1_r.getConfig());
    	Canvas canvas = new Canvas(b1_cut_r);
    	Paint paint = new Paint();
    	canvas.drawBitmap(b1_r, 0.0f, 0.0f, paint);
    	
    	factor = (float)b2.getWidth()/(float)b2.getHeight();
    	int width = size.getWidth();
    	height = (int)((float)width/factor);
    	Bitmap b2_r = Bitmap.createScaledBitmap(b2, width, height, true);
    	Bitmap b2_cut_r = Bitmap.createBitmap(size.getWidth(),size.getHeight() / 2, b2_r.getConfig());
    	Canvas canvas2 = new Canvas(b2_cut_r);
    	canvas2.drawBitmap(b2_r, 0.0f, 0.0f, paint);
    
    	Bitmap b = Bitmap.createBitmap(size.getWidth(), size.getHeight(), b1_cut_r.getConfig());
		Canvas c = new Canvas(b);
		c.drawBitmap(b1_cut_r,0.0f,0.0f,paint);
		c.drawBitmap(b2_cut_r,0.0f,b1_cut_r.getHeight(),paint);
		
		if(b != null)
			putMemCacheImage(b, name, imgType.ordinal());
		
		return b;
	}
	
	public Bitmap convertOneImageToOne(String name,Size size,DataAccess.IMAGETYPE imgType,Bitmap b1)
	{
		// The image is scaled to the full width and cropped or padded at the bottom to the
		// requested height.
		float factor = (float)b1.getWidth()/(float)b1.getHeight();		
    	int height = (int)((float)size.getWidth()/factor);
    	
    	Bitmap b1_r = Bitmap.createScaledBitmap(b1, size.getWidth(), height, true);
    	Bitmap b1_cut_r = Bitmap.createBitmap(size.getWidth(),size.getHeight(), b1_r.getConfig());
    	Canvas canvas = new Canvas(b1_cut_r);
    	Paint paint = new Paint();
    	canvas.drawBitmap(b1_r, 0.0f, 0.0f, paint);   
    	
    	Bitmap b = Bitmap.createBitmap(size.getWidth(), size.getHeight(), b1_cut_r.getConfig());
		Canvas c = new Canvas(b);
		c.drawBitmap(b1_cut_r,0.0f,0.0f,paint);
		
		if(b != null)
			putMemCacheImage(b, name, imgType.ordinal());
		
		return b;
	}
	
	private Bitmap getFileImage(Context context,String fileName,String hash,Size containerSize,CacheTime cType,DataAccess.IMAGETYPE imgType,String key)
	{
		Bitmap b = null;
		// Both a non-empty name and a non-empty hash are required; otherwise the lookup returns
		// null without touching disk.
		if((fileName != null) && (fileName.length() != 0) && (hash != null) && (hash.length() > 0)){
			// Only the external cache is searched. writeFileImage deletes its folder when it had
			// to fall back to the internal cache, so no file would be found there anyway.
			File cacheDir = context.getExternalCacheDir();
			try{
				if(cacheDir != null)
				{
					// The folder name "__" plus the type ordinal keeps each image type in its own
					// subfolder, matching writeFileImage.
					File thisCacheDir = new File(cacheDir.getPath(),"__" + String.valueOf(imgType.ordinal()));
					if(!thisCacheDir.isDirectory()){
						thisCacheDir.mkdir();
					}
					// Resolves the disk name the same way writeCachedImage did when writing, so
					// reader and writer agree on the file.
					fileName = getCamouflagedFileName(context, fileName, hash);
					File imgFile = new File(thisCacheDir.getPath(), fileName);					
					if (imgFile != null) {		
						if(imgFile.exists()){
							synchronized(this)
							{
								b = decodeBitmap(imgFile,containerSize);
								if(b == null){
									//Undecodable file: cache a blank placeholder and drop the file
									b = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
									// The placeholder is cached under the real key and the file is
									// removed. Later memory lookups therefore return the blank
									// bitmap until it is evicted, instead of retrying the decode.
									putMemBitmap(key,b);
									imgFile.delete();
								}
							}							
						}
					}
				}
			}catch(Exception e)
			{
			}
		}
		return b;		
	}
	
	private Bitmap writeFileImage(Context context,InputStream inputStream,String fileName,Size containerSize,CacheTime cType,DataAccess.IMAGETYPE imgType)
	{
		Bitmap b = null;
		boolean isFileTemp = false;
		File imgFile = null;
		File thisCacheDir = null;
		File cacheDir = null;
		OutputStream oStream = null;	
		InputStream iStream = inputStream;
		try {				
			int bytesRead = -1;
			byte[] imgData = new byte[512];			
			cacheDir = context.getExternalCacheDir();
			// Without external storage the internal cache is used only as scratch space;
			// isFileTemp marks the folder for deletion after decoding.
			if(cacheDir == null){
				cacheDir = context.getCacheDir();
				isFileTemp = true;
			}
			
			thisCacheDir = new File(cacheDir.getPath(),"__" + String.valueOf(imgType.ordinal()));
			// Clears any plain file sitting at the folder's path so mkdir can create the
			// directory.
			if((!thisCacheDir.isDirectory()) || thisCacheDir.isFile()){
				thisCacheDir.delete();
				thisCacheDir.mkdir();
			}
			imgFile = new File(thisCacheDir.getPath(), fileName);					
			// Holding the instance lock keeps a concurrent getFileImage from decoding a
			// half-written file.
			synchronized(this)
			{
				if(imgFile.exists())
					imgFile.delete();
				oStream = new FileOutputStream(imgFile);
				
				// Copies in 512-byte chunks until read returns 0 or -1. This method never closes
				// the input stream, so the caller keeps ownership of it.
				while((bytesRead = iStream.read(imgData)) > 0)
					oStream.write(imgData,0,bytesRead);
				imgFile.createNewFile();

				// The file is decoded while the output stream is still open. FileOutputStream has
				// no buffer, so the written bytes are already in the file at this point.
				b = decodeBitmap(imgFile,containerSize);
				
				if(isFileTemp){
					// In the internal-cache fallback the returned bitmap is the only copy, because
					// the folder and file are removed here.
					deleteDirectory(thisCacheDir);
				}
			}
		}catch (Exception e) {
			// Any failure is swallowed and b stays null unless decoding had already finished, so
			// callers cannot tell a failed write from an undecodable image.
			e.toString();
		}finally {			
			if (oStream != null) {
				try {
					oStream.close();
				} catch (Exception e) {
 
				}
			}
		}
		return b;
	}
	
	private void deleteDirectory(File dir)
	{
		// Deletes only the direct children and then the folder. A non-empty nested subfolder makes
		// its own delete fail, which in turn leaves dir in place.
		if(dir.isDirectory())
		{
			File [] files = dir.listFiles();
			if(files != null)
			{
				for(int i = 0 ; i < files.length ; i++){
					try{
						files[i].delete();
					}
					catch (Exception e) {
					}
				}
			}
			try{
				dir.delete();
			}
			catch (Exception e) {
			}
		}
	}
	
	private Bitmap getMemBitmap(String key)
	{
		synchronized(mMemoryCache)
		{
			return mMemoryCache.get(key);
		}
	}
	
	private void putMemBitmap(String key, Bitmap b)
	{
		synchronized(mMemoryCache)
		{
			mMemoryCache.put(key,b);
		}
	}
	
	private void removeMemBitmap(String key)
	{
		synchronized(mMemoryCache)
		{
			mMemoryCache.remove(key);
		}
	}
	
	private Bitmap decodeBitmap(File imgFile,Size containerSize)
	{
		Bitmap b = null;
		InputStream iStream = null;
		InputStream inputStream = null;
		try 
		{
			// Two streams are opened on the same file because the bounds pass consumes iStream,
			// and inputStream must start at the first byte for the real decode.
			inputStream = new FileInputStream(imgFile);
			if(containerSize == null)
			{
				// A null container size means decode at full resolution.
				b = BitmapFactory.decodeStream(inputStream);
			}
			else
			{
				iStream = new FileInputStream(imgFile);
				BitmapFactory.Options o = new BitmapFactory.Options();
				o.inJustDecodeBounds = true;
				BitmapFactory.decodeStream(iStream, null,o);
				
				if(containerSize.getHeight() == 0)
				{
					//No height given: derive it from the image's aspect ratio
					float factor = (float)o.outWidth/o.outHeight;
					// This writes into the caller's Size object, so the derived height persists
					// after the call. For example, width 300 and a 1200x800 image give factor 1.5
					// and height 200.
					containerSize.setHeight((int)((float)containerSize.getWidth()/factor));
				}
				
				// Images that already fit the container decode at full size with no subsampling.
				if((containerSize.getHeight() >= o.outHeight) && (containerSize.getWidth() >= o.outWidth))
					b = BitmapFactory.decodeStream(inputStream);
				else
				{
					// Continuing the example above: 1200x800 into 300x200 gives hf = 800/200 = 4
					// and wf = 1200/300 = 4, so the image is decoded with inSampleSize 4.
					int sampleSize = calculateInSampleSize(o.outWidth, o.outHeight, containerSize.getWidth(), containerSize.getHeight());				
					if(sampleSize == 1)
						b = BitmapFactory.decodeStream(inputStream);
					else
					{
						o.inJustDecodeBounds = false;
						o.inSampleSize = sampleSize;
						b = BitmapFactory.decodeStream(inputStream,null,o);
					}
				}					
			}
		}catch(Exception ex)
		{
			// Any exception yields whatever b holds, which is null unless the final decode had
			// already returned. The finally block still closes both streams.
			return b;
		}
		finally
		{
			try
			{
				if(iStream != null)
					iStream.close();
			}catch(Exception ex)
			{
				
			}
			
			try
			{
				if(inputStream != null)
					inputStream.close();
			}catch(Exception ex)
			{
				
			}
		}
		return b;
	}
	
	private int calculateInSampleSize(
            int originalWidth, int originalHeight, int requestedWidth, int requestedHeight) {
		
        int inSampleSize = 1;
        // Each ratio stays 1 unless the original exceeds the request on that axis, so both values
        // are at least 1 for positive requests.
        float hf = 1,wf = 1;
        if (originalHeight > requestedHeight) {
        	hf = (float)originalHeight / (float)requestedHeight;
        }
        if (originalWidth > requestedWidth) {
        	wf = (float)originalWidth / (float)requestedWidth;
        }
        // When both axes are too large, the smaller ratio is used, rounded up. For example,
        // 1200x800 into 500x300 gives wf = 2.4 and hf = 2.67, so the sample size is 3.
        if(hf > 1 && wf > 1)
        	inSampleSize = (int) Math.ceil(Math.min(hf, wf));
        else if(hf < 1 && wf < 1)
        	inSampleSize = (int) Math.ceil(Math.max(hf, wf));
        else if(hf < 1 && wf > 1)
        	inSampleSize = (int) Math.ceil(hf);
        else
        	inSampleSize = (int) Math.ceil(Math.max(hf, wf));
        return inSampleSize;
    }
	
	public Bitmap getMaskedBitmap(Bitmap original, Bitmap mask, Size picSize)
	{
		Bitmap result = null;
		try{	
			// With no picture size, the mask's own dimensions are used as the target.
			if(picSize == null)
				picSize = new Size(mask.getWidth(),mask.getHeight());
			///adjust the mask size
			double factor = (double)mask.getHeight()/(double)mask.getWidth();
			Bitmap resizedMask = null;
			if(mask.getHeight() > mask.getWidth())
				resizedMask = Bitmap.createScaledBitmap(mask, picSize.getWidth(), (int)((double)picSize.getWidth() * factor),true);
			else
				resizedMask = Bitmap.createScaledBitmap(mask, (int)((double)picSize.getHeight() / factor), picSize.getHeight(),true);
			int maxSide = resizedMask.getHeight() < resizedMask.getWidth() ? resizedMask.getWidth() : resizedMask.getHeight();
			factor = (double)original.getHeight()/(double)original.getWidth();
			// The original is scaled so its shorter side equals the mask's longer side. Continuing
			// the example, an 800x600 original becomes 400x300.
			int nH = maxSide ;
			int nW = maxSide;
			if(original.getHeight() > original.getWidth())
				nH = (int)(((double)nW) * factor);
			else
				nW = (int)(((double)nH) / factor);
			Bitmap resizedOriginal = Bitmap.createScaledBitmap(original, nW, nH,true);
			Bitmap scaledOriginal = null;
			if(resizedOriginal.getWidth() >= resizedOriginal.getHeight()){
				// A centred square is cut from the scaled original, e.g. 300x300 starting at x =
				// 200 - 150 = 50.
				scaledOriginal = Bitmap.createBitmap(resizedOriginal, resizedOriginal.getWidth() / 2 - resizedOriginal.getHeight() / 2, 0,resizedOriginal.getHeight(), resizedOriginal.getHeight());
			} else{
				scaledOriginal = Bitmap.createBitmap(resizedOriginal, 0, resizedOriginal.getHeight() / 2 - resizedOriginal.getWidth() / 2,resizedOriginal.getWidth(), resizedOriginal.getWidth());
			}
			result = Bitmap.createBitmap(resizedMask.getWidth(), resizedMask.getHeight(), Bitmap.Config.ARGB_8888);
	        Canvas mCanvas = new Canvas(result);
	        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	        // DST_IN keeps the already-drawn photo only where the mask has alpha, multiplying each
	        // pixel's alpha by the mask's.
	        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
	        mCanvas.drawBitmap(scaledOriginal, 0, 0, null);
	        mCanvas.drawBitmap(resizedMask, 0, 0, paint);
	        paint.setXfermode(null);
		}catch(Exception ex)
		{
    	}             			
		// Null when any step throws, such as a null original or mask.
		return result;
	}

}
