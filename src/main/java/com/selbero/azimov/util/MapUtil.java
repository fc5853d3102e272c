package com.selbero.azimov.util;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Environment;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.selbero.azimov.Places_GMap_Activity;
import com.selbero.azimov.R;
import com.selbero.azimov.Settings;
import com.selbero.azimov.model.Model;
import com.selbero.azimov.model.PersistentStorage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

/**
 * Static helpers for map marker images, the overlay zip copied from assets to external storage,
 * and the user's saved pins.
 */
public class MapUtil {

	public static final String TAG = "MapUtil";
	
	// Config elements
	public static final String assetsOverlayExtension = ".mp3";
	/**
	 * Computed once when the class loads and ends with a separator, so file names can be appended
	 * directly.
	 */
	public static final String osmdroidFolder = Environment.getExternalStorageDirectory().toString() + File.separator + "osmdroid" + File.separator;
	
	/**
	 * Resizes the marker image
	 * 
	 * @param context
	 * @param image
	 * @return
	 */
	public static Bitmap prepareDrawableMapMarker(Context context, Bitmap image){
		// w and h
		int w = image.getWidth();
		int h = image.getHeight();

		// Scaling by the longest side keeps the aspect ratio; with a target of 40, an 80x40 image
		// gets scale 0.5 and becomes 40x20.
		int max = Math.max(w, h);

		//scale the longest side to the marker size derived from 40
		float scale = (float) Util.pixelToDp(context, 40) / max;


		// only scale if scale is something other than 0
		if(scale != 0){

			//create a matrix for the manipulation
			Matrix matrix = new Matrix();
			// resize the bit map
			matrix.postScale(scale, scale);

			// recreate the new Bitmap
			image = Bitmap.createBitmap(image, 0, 0, w, h, matrix, true);
		}
		// When scale is 0 the input bitmap is returned as it came in.
		return image;
	}

	/*
	 * MAP OVERLAY 
	 */
	public static final HashMap<Integer,File> mapOverlayList = new HashMap<Integer,File>();

	/**
	 * determine the map overlay filename
	 * 
	 * @return 	String		the filename of the overlay
	 */
	public static String getOsmdroidFileName() {
		String pid = Model.CONTEXT.getString(R.string.pid);
		// The overlay zip is named after the pid string resource, inside the osmdroid folder.
		String map_file = osmdroidFolder + pid + ".zip";
		return map_file;
	}
	/**
	 * determine the map overlay filename
	 * 
	 * @return 	String		the filename of the overlay
	 */
	public static String getOverlayFileName() {
		// The "overlay_file_name" setting wins; the pid from Model is the fallback.
		return Settings.getString("overlay_file_name", Model.getPid(Model.CONTEXT));
	}
	
    /**
     * returns true if all files are initialized and readable
     * 
     * @return Boolean 
     */
	public static boolean isMapOverlayReady(){
		// An empty list counts as ready; any null or empty file makes it false, while an exception
		// is only logged.
		boolean ready = true;
		for(File f : mapOverlayList.values()){
			try {
				if(f == null || f.length() <= 0){
					ready = false;
				}
			}
			catch(Exception e){
				Logger.e("isMapOverlayReady",e.toString());
			}
		}
		return ready;
	}
	
	/**
	 * if the file size on sdcard and on assets are different,
	 * then return true,
	 * and we will proceed to copy the new map over
	 * 
	 * @param file_sdcard
	 * @return
	 */
	public static boolean isFileSizeDifferent(File file_sdcard, long assetsLength) {
		long sdcardLength;
		boolean isMapOverlayUpdatedOnAssets = false;
		try {
			// A missing file always counts as different, so the first run copies it. An exception
			// returns false, so nothing is copied.
			if (file_sdcard.exists()) {
				sdcardLength = file_sdcard.length();
				if ( assetsLength != sdcardLength) {
					isMapOverlayUpdatedOnAssets = true;
					
				}
			} else {
				isMapOverlayUpdatedOnAssets = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isMapOverlayUpdatedOnAssets;
	}
	
	/**
	 * Initialize the map overlay,
	 * find any overlay file in assets folder
	 * matching the overlay name and extension,
	 * and copy it as a zip file to the sdcard
	 */
	public static void initMapOverlay(Context context) {
		// This name is both the asset prefix to match and the name of the zip written out.
		String map_file = getOverlayFileName();
		AssetManager assetManager = context.getAssets();
		String[] list = null;
		try {
			list = assetManager.list("");
		} catch (IOException e) {
			e.printStackTrace();
		}
		InputStream in;
		FileOutputStream out;
		
		//now scan through all dir of asset, looking for files that we want
		//to copy over to sdcard
		for (String filename : list) {
			// Every matching asset is written to the same target zip.
			if (filename.startsWith(map_file) && filename.endsWith(assetsOverlayExtension)) {
				File file = new File(osmdroidFolder + map_file + ".zip");
				
				// get the correct length from asset_manager
				
				long length = -1;
				
				try {
					AssetFileDescriptor afd = assetManager.openFd(filename);
					// If openFd throws, length stays -1, which no existing file length equals, so
					// the asset is copied anyway.
					length = afd.getLength();
					afd.close();
					
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				
                // check whether it is mounted or not
				String state = Environment.getExternalStorageState();
				// The copy is only tried while external storage is mounted.
				if (Environment.MEDIA_MOUNTED.equals(state)) {
					if(isFileSizeDifferent(file, length)) {
						in = null;
						out = null;
						try { // fill up the full map now
							in = assetManager.open(filename);
							// Creates the osmdroid folder first, or opening the output stream
							// would fail.
							file.getParentFile().mkdirs();
							// false overwrites the old zip instead of appending to it.
							out = new FileOutputStream(file, false);
							DataUtil.streamFromStream(out, in);
							in.close();
							out.flush();
							out.close();
							Log.i(TAG,
								"New Map Overlay initialised");
						} catch (IOException e) {
							e.printStackTrace();
						} catch (Exception e) {
							e.printStackTrace();
						} finally {
							try { if (in != null) in.close(); } catch (IOException e) { e.printStackTrace(); }
							try { if (out != null) out.close(); } catch (IOException e) { e.printStackTrace(); }
						}					}
				}
			}
		}
	}
	
	/**
	 * Saves a my pin.
	 * 
	 * @param pinName
	 * @return
	 */
	public static long saveMyPin(Context context, String pinName, LatLng pinLatLon, String category){
		// Each call opens and closes its own storage.
		PersistentStorage storage = new PersistentStorage();
		storage.open(context);
		// Coordinates are stored as their decimal string form.
		String lat = String.valueOf(pinLatLon.latitude);
		String lng = String.valueOf(pinLatLon.longitude);
		long id = storage.addUserLocation(pinName, lat, lng, category);
		storage.close();		
		return id;
	}

	/**
	 * Erases a my pin
	 * 
	 * @param pinID
	 */
	public static void eraseMyPin(Context context, long pinID){
		PersistentStorage storage = new PersistentStorage();
		storage.open(context);
		storage.removeUserLocation(pinID);
		storage.close();
		
	}

	
	/**
	 * The activity class can be swapped by the "class_places_gmap_activity" setting.
	 */
	public static Class getPlacesGMapActivity() {
		return Util.getClassFromSettings("class_places_gmap_activity",Places_GMap_Activity.class);
	}
	
	
}
