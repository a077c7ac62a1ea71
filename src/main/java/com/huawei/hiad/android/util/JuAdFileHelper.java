/*
 * Loads nine-patch images from the app's assets and wraps them as NinePatchDrawable objects. Both
 * overloads open the asset through the context's AssetManager and decode it with BitmapFactory.
 * They build a drawable only when the decoded bitmap carries a valid nine-patch chunk, and return
 * null in every other case. The second overload first lists the given asset folder and opens the
 * file only if its name appears there, joining folder and name with File.separator.
 */
package com.huawei.hiad.android.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.NinePatch;
import android.graphics.Rect;
import android.graphics.drawable.NinePatchDrawable;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class JuAdFileHelper
{
	
	/**
	 * Returns null when the context, its AssetManager or the name is missing, when opening or
	 * decoding throws (caught below), or when the bitmap has no nine-patch chunk; the stream is
	 * closed in finally on every path.
	 */
	public final static NinePatchDrawable getImageFromAssetFile(
			Context mContext, String fileName) {
		NinePatchDrawable image = null;

		if (mContext == null || mContext.getAssets() == null
				|| TextUtils.isEmpty(fileName)) {
			return image;
		}

		AssetManager mAssetManager = mContext.getAssets();

		InputStream is = null;
		try {
			is = mAssetManager.open(fileName);
			Bitmap tempImage = BitmapFactory.decodeStream(is);
			byte[] chunk = tempImage.getNinePatchChunk();

			// A chunk that is not a nine-patch chunk leaves image null rather than producing a
			// drawable without stretch regions.
			if (NinePatch.isNinePatchChunk(chunk))
				image = new NinePatchDrawable(tempImage, chunk,
						new Rect(), null);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (is != null)
					is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return image;
	}

	public final static NinePatchDrawable getImageFromAssetFile(
			Context mContext, String path, String fileName) {
		NinePatchDrawable image = null;

		if (mContext == null || mContext.getAssets() == null
				|| TextUtils.isEmpty(fileName)) {
			return image;
		}
		// A null folder is treated as the assets root, so the listing is of "" and the bare file
		// name is opened.
		if (path == null) {
			path = "";
		}

		AssetManager mAssetManager = mContext.getAssets();
		String[] files = null;

		try {
			files = mAssetManager.list(path);
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Only an exact name match in the folder listing is opened, so an absent file returns null
		// without an open attempt; the loop stops after the first match.
		for (String name : files) {
			if (name.equals(fileName)) {
				InputStream is = null;
				try {
					is = mAssetManager.open(path.length() == 0 ? fileName
							: path + File.separator + fileName);
					Bitmap tempImage = BitmapFactory.decodeStream(is);
					byte[] chunk = tempImage.getNinePatchChunk();

					if (NinePatch.isNinePatchChunk(chunk))
						image = new NinePatchDrawable(tempImage,
								chunk, new Rect(), null);
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					try {
						if (is != null)
							is.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				break;
			}
		}
		return image;
	}

}
