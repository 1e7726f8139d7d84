/*
 * Base for sharing an image through a chooser. The first action given to Utils.runWithProgress
 * deletes cached files that end in the subclass suffix, asks the subclass for a share intent and
 * wraps it in a chooser. The second action opens that chooser, or shows an error toast when
 * building it failed. Subclasses supply only the suffix and the intent.
 */
package com.fennetia.milescalls;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

abstract class ImageSharer {
	private void deleteCachedFiles(Context context) {
		final File cacheDir = getCacheDirectory(context);
		// Only files ending in the subclass suffix are removed, so other files in the cache
		// directory stay.
		File[] files = cacheDir.listFiles(new FilenameFilter() {
			
			@Override
			public boolean accept(File dir, String filename) {
				return filename.endsWith(getFileSuffix());
			}
		});
		
		// listFiles returns null when the directory can't be listed, and a failed delete is only
		// logged, so sharing still goes ahead.
		if(files != null) {
			for (File file : files) {
				if(!file.delete()) {
					Log.d("Operation result", "Deletion of file= ["+file.getAbsolutePath()+"] unsuccessful");
				}
			}
		}
	}
	
	abstract String getFileSuffix();
	
	File getCacheDirectory(Context context) {
		return context.getCacheDir();
	}
	
	abstract Intent createShareIntent() throws PackageManager.NameNotFoundException,
		IOException, InvalidKeyException, NoSuchAlgorithmException;
	
	void share(final Context context) {
		// A one-element array lets both anonymous actions share the result, and null marks
		// failure.
		final Intent[] chooser = new Intent[1];
		
		Utils.runWithProgress(context, new Utils.Action() {
			
			@Override
			public void invoke() {
				try {
					deleteCachedFiles(context);
					
					Intent intent = createShareIntent();
					
					chooser[0] = Intent.createChooser(intent, context.getString(R.string.shareTrackImg));
				}catch(Exception e) {
					chooser[0] = null;
				}
			}
		}, new Utils.Action() {
			
			@Override
			public void invoke() {
				if(chooser[0] != null) {
					context.startActivity(chooser[0]);
				}else {
					Toast.makeText(context, context.getString(R.string.someErrorOccured) +
							". "+
		            		context.getString(R.string.probableCause),
		            		Toast.LENGTH_LONG).show();
				}
			}
		});
	}
}
