package photo;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import java.io.File;

/**
 * Where photos taken during a trip are stored, named by the time they were taken.
 */
public class PhotoFiles {

    /** The file for a photo taken at the given time; its folder is created when missing. */
    public static File photoFile(long time) {
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "MilesCalls");
        // The result of mkdirs is not checked. It also returns false when the folder already
        // exists.
        dir.mkdirs();
        return new File(dir, "IMG_" + time + ".jpg");
    }

    /** Decodes the photo taken at that time, sampled down to about the given size; null if it can't be read. */
    public static Bitmap decodeScaled(long time, int width, int height) {
        String path = photoFile(time).getAbsolutePath();
        BitmapFactory.Options options = new BitmapFactory.Options();
        // This first pass reads only the image's size, without allocating pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sampleSize = 1;
        // The sample size doubles while the halved image still covers the target. For a 4000x3000
        // photo and a 1000x750 target it reaches 4, and the decoded result is 1000x750.
        while (options.outWidth / (sampleSize * 2) >= width && options.outHeight / (sampleSize * 2) >= height) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeFile(path, options);
    }
}
