/*
 * Loads one image for a gallery item: it fetches the file over the network or reuses a cached
 * copy, reads the image's dimensions and type, decodes a downsampled bitmap, and stores it in the
 * memory and disk caches. handle does the work and keeps the decoded bitmap in mImage; after
 * dispatch reports success to the sink, update puts it into the destination view through
 * loadIntoView. ContentData cd carries the URL, size, cache flags and error state shared by every
 * step, and readFromCache fills in the size before handle computes the sample size from it. A
 * request whose destination is gone may still download to fill the disk cache, but skips decoding.
 */
package com.ixsatec.android.pok.network.requests;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.GradientDrawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.widget.ImageView;

import com.ixsatec.android.pok.R;
import com.ixsatec.android.pok.model.ContentData;
import com.ixsatec.android.pok.model.GalleryItemTag;
import com.ixsatec.android.pok.network.RequestSink;
import com.ixsatec.android.pok.util.Cache;
import com.ixsatec.android.pok.util.L;
import com.ixsatec.android.pok.util.Utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class ImageRequest extends BaseLoadingRequest implements Parcelable {
    private final static String TAG = "ImageRequest";

    /**
     * Decoded bitmap, null until handle succeeds; it is also what the parcel carries and what
     * isNull checks.
     */
    private Bitmap mImage;

    /**
     * Chooses center-crop display in loadIntoView and, in handle, the smaller of the two scale
     * ratios; the target sizes are what the bitmap is scaled toward.
     */
    private boolean mCrop;
    private float mTargetHeight;
    private float mTargetWidth;

	public ImageRequest(ContentData data, GalleryItemTag dest, boolean crop, int targetHeight, int targetWidth) {
        super(dest, data);

        L.d(TAG, "Constructor: " + cd.getUrl());

        this.mCrop = crop;
		this.mTargetHeight = targetHeight;
		this.mTargetWidth = targetWidth;

        // Recording the URL as the tag's requested one lets loadIntoView tell whether the view
        // already shows it.
        GalleryItemTag item = mDest.get();
        if(item != null) {
            item.requested = cd.getUrl();
        }
	}

    @Override
	public void handle()  {

        boolean metadataDownloaded = false;

        if(!isCanceled()) {

            // Local files and items already marked as cached skip the metadata lookup.
            if(!cd.isLocal() && !cd.fromCache) {
                metadataDownloaded = loadCachedMetadata( cd);
            }

            if(!isCanceled() ) {

                // With no destination left, known metadata is enough: the entry is refreshed in
                // the disk cache and nothing is fetched or decoded.
                if(mDest.get() == null) {
                    if(metadataDownloaded && !cd.isLocal()) {
                        Cache.getInstance().addToDiskCache(cd, true);
                        return;
                    }
                }
                else if (!goodTag()) {
                    // When goodTag fails for a live destination the work stops before any
                    // download.
                    return;
                }

                InputStream onDisk = readFromCache();

                if (!isCanceled()) {
                    if(onDisk != null && goodTag()) {
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        float bestHeight = cd.height;
                        float bestWidth = cd.width;

                        // With a 2000x1000 image and a 400x400 target, crop takes min(5, 2.5) =
                        // 2.5, rounded to 3, so the smaller side still covers the target; fit
                        // below takes max = 5, so the whole image fits inside it.
                        if(mCrop) {
                            options.inSampleSize = Math.round(Math.min(bestHeight/mTargetHeight, bestWidth/mTargetWidth));
                        }
                        else {
                            options.inSampleSize = Math.round(Math.max(bestHeight / mTargetHeight, bestWidth / mTargetWidth));
                        }

                        // Odd sample sizes above 1 are raised to the next even number: 3 becomes 4
                        // and 5 becomes 6; 0 and 1 stay as they are.
                        if(options.inSampleSize > 1) {
                            options.inSampleSize += (options.inSampleSize % 2);
                        }

                        options.inJustDecodeBounds = false;
                        options.inPurgeable = true;

                        boolean outOfMemory = false;
                        Bitmap outBitmap = null;

                        try {
                            outBitmap = BitmapFactory.decodeStream(onDisk, null, options);
                        }
                        catch(OutOfMemoryError oom) {
                            outOfMemory = true;
                            L.d(TAG, "OOM " + cd.height + "x" + cd.width + " / " +options.inSampleSize);
                        }

                        // A null bitmap without OOM means the file cannot be decoded: the item is
                        // flagged as an error and its file deleted, so it is no longer cached. After
                        // OOM the file is kept and cached, and error stays false.
                        if(outBitmap == null) {
                            cd.error = !outOfMemory;
                            cd.fromCache = outOfMemory;
                            if(!outOfMemory) {
                                File bad = cd.getDataFile();
                                if(bad.exists()) {
                                    bad.delete();
                                }
                            }
                        }
                        else {
                            mImage = outBitmap;

                            // Only remote items go to the disk cache; every decoded bitmap goes to
                            // the memory cache under its URL.
                            if(!cd.isLocal())
                                Cache.getInstance().addToDiskCache(cd, false);
                            Cache.getInstance().addToMemCache(cd.getUrl(), mImage);
                        }
                    }
                    else if(mDest.get() == null && onDisk != null ) {
                        if(!cd.isLocal()) {
                            Cache.getInstance().addToDiskCache(cd, true);
                        }
                    }
                }

                // Closed here on every path, decoded, canceled or not.
                if(onDisk != null) {
                    try {
                        onDisk.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
		}
	}

    /**
     * Returns an open stream on the item's data file, or null when canceled or when any step
     * fails, in which case the item's whole cache folder is deleted. A file already marked cached
     * and non-empty is opened at once; otherwise a remote file is downloaded first, and then its
     * bounds are read to fill in height, width and the animated flag before a fresh stream is
     * opened for handle to decode.
     */
    private InputStream readFromCache() {
        InputStream onDisk = null;
        File finalFile = cd.getDataFile();

        if(cd.fromCache && finalFile.exists() && finalFile.length() > 0) {
            try {
                return new FileInputStream(finalFile);
            }
            catch (Exception e) {
                // A file that cannot be opened is discarded and the full path below runs instead.
                finalFile.delete();
                cd.fromCache = false;
            }
        }

        cd.getCacheDir().mkdir();
        try {
            if(!cd.isLocal()) {
                finalFile.getParentFile().mkdirs();

                if(goodTag()) {
                    // -1 is sent before the connection opens, when no byte count is known yet.
                    notifyProgress(-1.0f);
                }

                URL u = new URL(cd.getUrl());
                L.d(TAG, "Fetching: " + u.toString());

                URLConnection uc = u.openConnection();
                int contentLength = uc.getContentLength();
                // Both streams are closed when the copy ends, a failed read or write included.
                try (InputStream input = new BufferedInputStream(uc.getInputStream());
                     FileOutputStream output = new FileOutputStream(finalFile)) {

                    byte data[] = new byte[BUF_SIZE];
                    int downloaded = 0;
                    int count;

                    while ((count = input.read(data, 0, BUF_SIZE)) != -1 && !isCanceled()) {
                        output.write(data, 0, count);
                        downloaded += count;
                        if(goodTag()) {
                            // Progress is the fraction of the server's content length copied so
                            // far: 512 of 2048 bytes gives 0.25.
                            notifyProgress((float) downloaded / contentLength);
                        }
                    }
                }
            }

            // A cancel during the copy stops here, before the file is measured or marked cached.
            if(isCanceled()) {
                return null;
            }

            BitmapFactory.Options options = new BitmapFactory.Options();
            InputStream fis = new FileInputStream(finalFile);

            // The bounds-only decode reads size and MIME type without allocating pixels and
            // consumes its stream, so handle decodes from a second one opened below.
            options.inJustDecodeBounds = true;
            options.inSampleSize = 1;
            BitmapFactory.decodeStream(fis, null, options);
            fis.close();

            cd.height = options.outHeight;
            cd.width = options.outWidth;
            cd.timestamp = System.currentTimeMillis();
            cd.fromCache = true;
            // Only GIFs are flagged, which makes update show the play indicator.
            cd.possiblyAnimated = "image/gif".equals(options.outMimeType);

            if(!cd.isLocal())
                saveCachedMetadata(cd);

            onDisk = new FileInputStream(finalFile);

        }
        catch (Exception e) {
            // delete the whole cache folder of this item
            Utils.deleteDir(cd.getCacheDir());
            cd.fromCache = false;
        }
        return onDisk;
    }

    /**
     * Shows the bitmap, or the error image when mImage is null, only while goodTag holds for the
     * destination.
     */
    public void update() {
        if(goodTag()) {
            loadIntoView(mDest.get(), mImage, mCrop);
            if(cd.possiblyAnimated)
                mDest.get().play.setVisibility(View.VISIBLE);
        }
    }

	@Override
	public void dispatch(RequestSink sink) {
        if (!isCanceled()) {
            sink.onRequestSuccess(this);
        }
	}
	
	/**
	 * Leaves the view alone when it already shows the requested URL, unless it still holds a
	 * GradientDrawable. A null bitmap shows the error image and resets loaded to empty, so a later
	 * call for the same URL tries again. tag.requested must be non-null.
	 */
	public static void loadIntoView(GalleryItemTag tag, Bitmap bitmap, boolean crop) {

        if(!tag.requested.equals(tag.loaded) || tag.image.getDrawable() instanceof GradientDrawable) {

            if(bitmap != null) {
                tag.progress.setVisibility(View.GONE);
                tag.image.setImageBitmap(bitmap);
                tag.image.setScaleType(crop ? ImageView.ScaleType.CENTER_CROP : ImageView.ScaleType.FIT_CENTER);
                tag.loaded = tag.requested;
            }
            else {
                tag.progress.setVisibility(View.GONE);
                tag.image.setImageResource(R.drawable.x);
                tag.loaded = "";
            }
        }
    }
	
    public static final Parcelable.Creator<ImageRequest> CREATOR
            = new Parcelable.Creator<ImageRequest>() {
        public ImageRequest createFromParcel(Parcel in) {
            return new ImageRequest(in);
        }

        public ImageRequest[] newArray(int size) {
            return new ImageRequest[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int i) {
        // Content data is written before the bitmap, the order the private constructor reads them
        // in; destination, crop and target sizes are not written.
        dest.writeParcelable(cd, 0);
        dest.writeParcelable(mImage, 0);
    }

    private ImageRequest(Parcel in) {
        cd = in.readParcelable(null);
        mImage = in.readParcelable(null);
    }

    @Override
    public String toString() {
        return cd.key;
    }

    public boolean isNull() {
        return mImage == null;
    }

    /**
     * Takes the destination and sizing of another request with the same key while keeping this
     * one's content data and bitmap; the argument must be an ImageRequest or the cast throws.
     */
    @Override
    public void apply(Request request) {
        ImageRequest ir = (ImageRequest) request;
        this.mDest = ir.mDest;
        this.mCrop = ir.mCrop;
        this.mTargetHeight = ir.mTargetHeight;
        this.mTargetWidth = ir.mTargetWidth;
    }

    @Override
    public boolean canBeApplied() {
        return mDest.get() != null;
    }

    @Override
    public String hash() {
        return cd.key;
    }

    /**
     * Equal when the other request's hash matches this content's key, the same value hash returns.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof ImageRequest && ((ImageRequest) o).hash().equals(cd.key);
    }
}
