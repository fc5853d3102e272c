// Stand-in for the zxing scanner fragment library com.dalleren.android.zxingfragmentlib (not served
// by any registry). There is no camera here: decode(Bitmap) takes a picture, zxing core reads the
// barcode in it, and while scanning the result goes to the callback.
package com.dalleren.android.zxingfragmentlib;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

public class BarCodeScannerFragment extends Fragment {

	public interface IResultCallback {
		void result(Result lastResult);
	}

	private IResultCallback mCallBack;
	private boolean mScanning = true;

	public void setmCallBack(IResultCallback callBack) {
		mCallBack = callBack;
	}

	public void startScan() {
		mScanning = true;
	}

	public void stopScan() {
		mScanning = false;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Where the camera preview would be.
		return new FrameLayout(getActivity());
	}

	/**
	 * Reads a barcode from the picture. While scanning, a found code is handed to the callback.
	 *
	 * @return the code read, or null when the picture holds none
	 */
	public Result decode(Bitmap picture) {
		int width = picture.getWidth();
		int height = picture.getHeight();
		int[] pixels = new int[width * height];
		picture.getPixels(pixels, 0, width, 0, 0, width, height);
		Result result;
		try {
			result = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
					new RGBLuminanceSource(width, height, pixels))));
		} catch (NotFoundException e) {
			return null;
		}
		if (mScanning && mCallBack != null) {
			mCallBack.result(result);
		}
		return result;
	}
}
