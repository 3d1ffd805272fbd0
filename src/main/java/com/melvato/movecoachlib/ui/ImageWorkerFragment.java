package com.melvato.movecoachlib.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;

import com.drew.imaging.ImageMetadataReader;
import com.drew.imaging.ImageProcessingException;
import com.drew.metadata.Metadata;
import com.drew.metadata.MetadataException;
import com.drew.metadata.exif.ExifDirectoryBase;
import com.drew.metadata.exif.ExifIFD0Directory;
import com.melvato.movecoachlib.App;
import com.melvato.movecoachlib.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Retained fragment that decodes, resizes or rotates an image from a Uri on the AsyncTask thread
 * pool and stores it as a JPEG in internal storage. The stored path goes to a callback on the main
 * thread.
 */
public class ImageWorkerFragment extends Fragment {

    private static final String                  TAG      = "ImageWorkerFragment";

    /**
     * Callback for when the image work is done.
     */
    public abstract static class OnImageWorkerFinished {

        /**
         * This method is called when the image work is done.
         *
         * @param imagePath Path to the stored image file, or null on failure.
         */
        public abstract void onFinished (String imagePath);

    }

    /**
     * Helper class to hold information about the image work we want to do.
     */
    private static class ImageWorkerInfo {

        /**
         * Image manipulation requested by the user.
         */
        enum Type {
            /**
             * Scale shrinks the image to fit within width x height, keeping its aspect ratio and
             * never enlarging it, then applies EXIF rotation.
             */
            Scale,
            /**
             * Thumbnail is cropped around the centre to exactly width x height by ThumbnailUtils,
             * and gets no EXIF rotation.
             */
            Thumbnail,
            /**
             * Nothing decodes at full size and applies only EXIF rotation. Width and height are
             * ignored.
             */
            Nothing
        }

        public Uri                                              mUri            = null;
        public String                                           mFilename       = null;
        public int                                              mWidth          = 0;
        public int                                              mHeight         = 0;
        public Type                                             mType           = Type.Thumbnail;
        public String                                           mImagePath      = null;

        public ImageWorkerFragment.OnImageWorkerFinished mCallback;

        private static final AtomicInteger sNameCounter = new AtomicInteger();

        //
        //Constructor
        //

        ImageWorkerInfo (Uri uri, String filename, int width, int height, ImageWorkerFragment.OnImageWorkerFinished callback, ImageWorkerInfo.Type type) {
            mUri = uri;
            // A counter keeps unnamed images started in the same millisecond on separate names.
            mFilename = filename == null ? "IMG_" + String.valueOf(System.currentTimeMillis()) + "_" + sNameCounter.getAndIncrement() : filename;
            mWidth = width;
            mHeight = height;
            mCallback = callback;
            mType = type;
        }

    }

    /**
     * Helper AsyncTask to fetch and process an image in the background.
     */
    public static class ImageWorkerTask extends AsyncTask<ImageWorkerInfo, Void, ImageWorkerInfo> {

        private static final String TAG = "ImageWorkerTask";

        private final WeakReference<ImageWorkerFragment> mFragmentReference;

        public ImageWorkerTask (ImageWorkerFragment fragment) {

            super();

            // Use a WeakReference to ensure the fragment can be garbage collected
            mFragmentReference = new WeakReference<>(fragment);
        }

        //
        //AsyncTask
        //

        @Override
        protected ImageWorkerInfo doInBackground (ImageWorkerInfo... params) {
            Bitmap bmp = null;
            // With no parameters, info is null and nothing is decoded.
            ImageWorkerInfo info = params.length > 0 ? params[0] : null;

            if (info == null) {
                info = null;
            } else {
                if (info.mType == ImageWorkerInfo.Type.Nothing) {
                    bmp = decodeSampledBitmap(info.mUri);
                } else {
                    bmp = decodeSampledBitmap(info.mUri, info.mWidth, info.mHeight);
                }

                if (bmp != null) {
                    if (info.mType == ImageWorkerInfo.Type.Scale) {
                        //Calculate the dimensions of the scaled size of the image
                        double widthRatio = info.mWidth / (double) bmp.getWidth();
                        double heightRatio = info.mHeight / (double) bmp.getHeight();
                        // The smaller ratio makes the tighter side fit. Example: a 4000x3000 image
                        // with limits 1000x1000 is sampled to 2000x1500, the ratio is min(0.5,
                        // 0.667) = 0.5, and the result is 1000x750.
                        double ratio = Math.min(widthRatio, heightRatio);

                        // A ratio of 1 or more means the sampled image already fits, so it is
                        // never scaled up.
                        if (ratio < 1) {
                            int width = (int) Math.round(bmp.getWidth() * ratio);
                            int height = (int) Math.round(bmp.getHeight() * ratio);

                            // The filter flag is false, so no bilinear filtering is applied.
                            bmp = Bitmap.createScaledBitmap(bmp, width, height, false);
                        }

                        // Rotation comes after scaling, so the limits apply to the unrotated
                        // image. With limits 1000x500 and orientation 6, the result can be 500
                        // wide and 1000 high.
                        bmp = rotateBitmap(bmp, getOrientationFromExif(info.mUri));

                    } else if (info.mType == ImageWorkerInfo.Type.Thumbnail) {
                        bmp = ThumbnailUtils.extractThumbnail(bmp, info.mWidth, info.mHeight);
                    } else if (info.mType == ImageWorkerInfo.Type.Nothing) {
                        // rotateBitmap returns null on OutOfMemoryError. storeImage then fails
                        // inside its try and gives a null path.
                        bmp = rotateBitmap(bmp, getOrientationFromExif(info.mUri));
                    }

                    // Every type gets the "_scaled" suffix and JPEG at quality 100 in internal
                    // storage. A filename "photo" becomes "photo_scaled.jpg", and an existing file
                    // of that name is replaced.
                    info.mImagePath = storeImage(bmp, info.mFilename + "_scaled", Bitmap.CompressFormat.JPEG, 100, false);

                } else {
                    Log.e(TAG, "Error decoding bitmap");
                }
            }

            // On a decode or store failure, info is still returned with mImagePath left null.
            return info;
        }

        @Override
        protected void onPostExecute (ImageWorkerInfo info) {
            // Runs on the main thread. It is not called if the task was cancelled.
            if (info.mCallback != null) {
                info.mCallback.onFinished(info.mImagePath);
            }
        }

    }

    //
    //Public
    //

    /**
     * Launch thumbnail creation in background thread.
     *
     * @param uri Location of the image on the device.
     * @param filename Name of the file to use.
     * @param width Width of the thumbnail.
     * @param height Height of the thumbnail.
     * @param callback Object to call when the fetch is done.
     *
     * @return A reference to task that was started.
     */
    public ImageWorkerTask thumbnail (Uri uri, String filename, int width, int height, ImageWorkerFragment.OnImageWorkerFinished callback) {
        ImageWorkerTask task = new ImageWorkerTask(this);
        ImageWorkerInfo info = new ImageWorkerInfo(uri, filename, width, height, callback, ImageWorkerInfo.Type.Thumbnail);

        // The thread pool lets several image tasks run in parallel instead of one after another.
        // executeOnExecutor returns this same task.
        return (ImageWorkerTask) task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, info);
    }

    /**
     * Launch a scaling in background thread.
     *
     * @param uri Location of the image on the device.
     * @param filename Name of the file to use.
     * @param width Maximum width of the scaled image.
     * @param height Maximum height of the scaled image.
     * @param callback Object to call when the fetch is done.
     *
     * @return A reference to task that was started.
     */
    public ImageWorkerTask scale (Uri uri, String filename, int width, int height, ImageWorkerFragment.OnImageWorkerFinished callback) {
        ImageWorkerTask task = new ImageWorkerTask(this);
        ImageWorkerInfo info = new ImageWorkerInfo(uri, filename, width, height, callback, ImageWorkerInfo.Type.Scale);

        return (ImageWorkerTask) task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, info);
    }

    /**
     * Save the image, rotated by its exif orientation, without scaling it.
     *
     * @param uri Location of the image on the device.
     * @param filename Name of the file to use.
     * @param callback Object to call when the fetch is done.
     *
     * @return A reference to task that was started.
     */
    public ImageWorkerTask saveWithoutScale (Uri uri, String filename, ImageWorkerFragment.OnImageWorkerFinished callback) {
        ImageWorkerTask task = new ImageWorkerTask(this);
        // Width and height of 0 are not used by the Nothing type.
        ImageWorkerInfo info = new ImageWorkerInfo(uri, filename, 0, 0, callback, ImageWorkerInfo.Type.Nothing);

        return (ImageWorkerTask) task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, info);
    }

    //
    //Fragment Lifecycle
    //

    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keep fragment on screen rotation
        setRetainInstance(true);
    }

    //
    //Public Static
    //

    /**
     * Decode and sample down a bitmap from a stream to the requested width and height.
     *
     * @param uri The stream to read in as a Bitmap.
     * @param reqWidth The requested width of the resulting bitmap.
     * @param reqHeight The requested height of the resulting bitmap.
     *
     * @return A new bitmap that is sampled down to close to the requested dimensions.
     */
    public static Bitmap decodeSampledBitmap (Uri uri, int reqWidth, int reqHeight) {
        Bitmap bmp = null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        InputStream stream = null;

        try {
            stream = App.getContext().getContentResolver().openInputStream(uri); // Get the source image's dimensions

            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(stream, null, options);
            stream.close();

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

            // Decode bitmap with inSampleSize set
            stream = App.getContext().getContentResolver().openInputStream(uri);
            // The bounds pass consumed the first stream, so a second stream was opened for this
            // pass, which decodes the pixels.
            options.inJustDecodeBounds = false;
            bmp = BitmapFactory.decodeStream(stream, null, options);
            stream.close();

        } catch (Exception e) {
            // Any failure, including an unreadable Uri, makes this return null.
            Log.e(TAG, "Error decoding stream: " + e.getMessage());
        }

        return(bmp);
    }

    /**
     * Decode a bitmap from a stream at its own dimensions.
     *
     * @param uri The stream to read in as a Bitmap.
     *
     * @return A new bitmap, or null if decoding failed.
     */
    public static Bitmap decodeSampledBitmap (Uri uri) {
        Bitmap bmp = null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        InputStream stream = null;

        try {
            stream = App.getContext().getContentResolver().openInputStream(uri);   // Get the source image's dimensions

            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(stream, null, options);
            stream.close();

            // Sample size for the image's own dimensions, so no down-sampling takes place.
            options.inSampleSize = calculateInSampleSize(options, options.outWidth, options.outHeight);

            // Decode bitmap with inSampleSize set
            stream = App.getContext().getContentResolver().openInputStream(uri);
            options.inJustDecodeBounds = false;
            bmp = BitmapFactory.decodeStream(stream, null, options);
            stream.close();

        } catch (Exception e) {
            Log.e(TAG, "Error decoding stream: " + e.getMessage());
        }

        return(bmp);
    }

    /**
     * Calculate an inSampleSize for use in a {@link BitmapFactory.Options} object when decoding
     * bitmaps using the decode* methods from {@link BitmapFactory}. This implementation calculates
     * the largest inSampleSize value that is a power of 2 and keeps both half the height and half
     * the width, divided by it, larger than the requested height and width.
     *
     * @param options An options object with out* params already populated (run through a decode*
     *            method with inJustDecodeBounds==true
     * @param reqWidth The requested width of the resulting bitmap
     * @param reqHeight The requested height of the resulting bitmap
     * @return The value to be used for inSampleSize
     */
    public static int calculateInSampleSize (BitmapFactory.Options options, int reqWidth, int reqHeight) {

        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // The value stays a power of 2. Example: 4000x3000 with a 500x500 request gives halves
            // 2000x1500; the size goes 1, 2, 4 and stops at 4 because 1500/4 = 375 is not above
            // 500. The decoded image is 1000x750.
            while ((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    /**
     * A utility function for saving a bitmap out to a file.
     *
     * @param bmp The bitmap to save to a file.
     * @param filename A user-supplied name of the bitmap data.
     * @param compressFormat The compression algorithm to use.
     * @param quality Quality of the compression.
     * @param external Whether to store file in external storage.
     *
     * @return The absolute path to the bitmap file on the device.
     */
    public static String storeImage (Bitmap bmp, String filename, Bitmap.CompressFormat compressFormat, int quality, boolean external) {
        String path = null;
        File saveDir =  null;
        FileOutputStream fos = null;

        try {
            //Figure out what file extension to append
            String ext = "";

            // Any format other than PNG gets the .jpg extension.
            if (compressFormat == Bitmap.CompressFormat.PNG) {
                ext = ".png";
            } else {
                ext = ".jpg";
            }

            //Get save path
            filename = filename + ext;

            // External storage is used only when asked for and mounted. Otherwise the file goes to
            // app-private internal storage, where an existing file of the same name is
            // overwritten.
            if( external && Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                saveDir = App.getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
                fos = new FileOutputStream(new File(saveDir, filename)); //Creates/opens a file for writing
            } else {
                saveDir = App.getContext().getFilesDir();
                fos = App.getContext().openFileOutput(filename, Context.MODE_PRIVATE); //Creates/opens a file for writing
            }

            //Write image to the file
            BufferedOutputStream bos = new BufferedOutputStream(fos);
            bmp.compress(compressFormat, quality, bos);

            //Clean up
            bos.flush();
            bos.close();
            fos.close();

            //Get path to the file
            path = saveDir.toURI().getPath() + filename;

        } catch (Exception e) {
            Log.e(TAG, "Error writing bitmap to file: " + e.getMessage());
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException ignored) {
                }
                new File(saveDir, filename).delete();
            }
        }

        // Null on any failure, including a null bitmap. Otherwise it is the directory URI's path,
        // which File.toURI ends with a slash, followed by the filename.
        return(path);
    }

    /**
     * Correctly rotate source bitmap for all orientations.
     *
     * @param source Bitmap to be rotated.
     * @param orientation Orientation compared to top-left origin.
     * @return Correctly rotated bitmap.
     */
    public static Bitmap rotateBitmap(Bitmap source, int orientation) {
        Bitmap bmRotated = null;
        Matrix matrix = new Matrix();

        // Values 1 to 8 are EXIF orientations. The 0 that getOrientationFromExif returns on
        // errors, and any other value, leave the bitmap unchanged.
        switch (orientation) {
            case 1: //1: 0th row is at the top, and 0th column is on the left  (normal)
                return source;
            case 2: //2: 0th row is at the top, and 0th column is on the right (Mirror horizontal)
                matrix.setScale(-1, 1);
                break;
            case 3: //3: 0th row is at the bottom, and 0th column is on the right  (Rotate 180)
                matrix.setRotate(180);
                break;
            case 4: //4: 0th row is at the bottom, and 0th column is on the left (Mirror vertical)
                matrix.setRotate(180);
                matrix.postScale(-1, 1);
                break;
            case 5: //5: 0th row is on the left, and 0th column is at the top (Mirror horizontal and rotate 90 counterclockwise)
                matrix.setRotate(90);
                matrix.postScale(-1, 1);
                break;
            case 6: //6: 0th row is on the right, and 0th column is at the top (Rotate 90)
                matrix.setRotate(90);
                break;
            case 7: //7: 0th row is on the right, and 0th column is at the bottom (Mirror horizontal and rotate 270 counterclockwise)
                matrix.setRotate(-90);
                matrix.postScale(-1, 1);
                break;
            case 8: //8: 0th row is on the left, and 0th column is at the bottom (Rotate 270)
                matrix.setRotate(-90);
                break;
            default:
                return source;
        }

        try {
            bmRotated = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
            // Only reached when a new bitmap was made. After this, the caller must use the
            // returned bitmap and not the source.
            source.recycle();
            return bmRotated;

        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            // The source is not recycled on this path, and null is returned.
            return null;
        }
    }

    /**
     * Get the orientation of the file from the Exif.
     *
     * @param imageUri Location of the image file to read exif from.
     * @return The exif orientation data.
     */
    public static int getOrientationFromExif (Uri imageUri) {
        InputStream iStream = null;
        Metadata metadata;
        ExifDirectoryBase directory;

        try {
            iStream = App.getContext().getContentResolver().openInputStream(imageUri);
            metadata = ImageMetadataReader.readMetadata(iStream);
            directory = metadata.getFirstDirectoryOfType(ExifIFD0Directory.class);

            // No IFD0 directory counts as normal orientation 1. A missing orientation tag throws
            // MetadataException and falls through to 0.
            if (directory == null)
                return 1;
            else
                return directory.getInt(ExifIFD0Directory.TAG_ORIENTATION);

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (ImageProcessingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (MetadataException e) {
            e.printStackTrace();
        } finally {
            if (iStream != null) {
                try {
                    iStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return 0;
    }

}
