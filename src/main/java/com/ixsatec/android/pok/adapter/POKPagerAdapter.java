/*
 * Builds full-page views for a ViewPager from a PagingDataLoader, using a video layout or a
 * zoomable image layout for each item. Removed pages go into one of two weakly held pools, one per
 * kind, and instantiateItem reuses them before it inflates a new view. The page size is read once
 * from the container and used as the decode size for image requests. Bitmaps in the memory cache
 * are shown at once; other items are loaded through ImageRequest or VideoRequest on a RequestSink,
 * whose success callbacks call update. Title and subreddit visibility follow the ShowGalleryTitles
 * preference.
 */
package com.ixsatec.android.pok.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.view.PagerAdapter;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ortiz.touch.TouchImageView;
import com.ixsatec.android.pok.R;
import com.ixsatec.android.pok.model.ContentData;
import com.ixsatec.android.pok.model.GalleryItemTag;
import com.ixsatec.android.pok.model.PagingDataLoader;
import com.ixsatec.android.pok.network.RequestSink;
import com.ixsatec.android.pok.network.requests.ImageRequest;
import com.ixsatec.android.pok.network.requests.VideoRequest;
import com.ixsatec.android.pok.util.Cache;
import com.ixsatec.android.pok.util.Utils;

import java.lang.ref.WeakReference;
import java.util.LinkedList;

public class POKPagerAdapter extends PagerAdapter {

	private static final String TAG = "POKPagerAdapter";

	public int desiredWidth;
	public int desiredHeight = 0;

	private PagingDataLoader loader;
	private MyRequestSink sink;
	private Context context;
	private LayoutInflater inflater;
	private View.OnClickListener subClickyListener;

	/**
	 * Pools of removed pages. They are held weakly, so a collected view yields null from get and a
	 * new one is inflated.
	 */
	private LinkedList<WeakReference<View>> oldVideoViews;
	private LinkedList<WeakReference<View>> oldPhotoViews;
	
	public POKPagerAdapter(Context context, PagingDataLoader loader, View.OnClickListener clickListener) {
		this.loader = loader;

		sink = new MyRequestSink();
		sink.register();

		this.context = context;
		subClickyListener = clickListener;

		oldVideoViews = new LinkedList<WeakReference<View>>();
		oldPhotoViews = new LinkedList<WeakReference<View>>();

		inflater = (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return loader.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object o) {
		// Each page object is the page view itself, as returned by instantiateItem.
		return view == o;
	}

	@Override
	public Object instantiateItem(ViewGroup container, final int position) {
		ContentData cd = loader.get(position);

		View convertView = null;
		
		// The page size is taken from the container once and is not recomputed afterwards. It is
		// the measured size, which the pager sets before it first builds pages, even ahead of its
		// first layout. The memory cache is cleared because it may hold bitmaps sized for other
		// views.
		if (desiredHeight == 0) {
			Cache.getInstance().clearMem();

			desiredHeight = container.getMeasuredHeight();
			desiredWidth = container.getMeasuredWidth();
		}
		// The container has not been measured yet, so no page is built.
		if (desiredHeight == 0) {
			return null;
		}
		
		if (cd.isVideo()) {
			// Pages are added to the end and popped from the front, so the oldest removed page is
			// reused first.
			if (oldVideoViews.size() > 0) {
				convertView = oldVideoViews.pop().get();
			}
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.gallery_item_video, container, false);
				GalleryItemTag pt = new GalleryItemTag(convertView);
				convertView.setTag(pt);

				convertView.findViewById(R.id.gallery_album_expand).setOnClickListener(subClickyListener);
				convertView.findViewById(R.id.gallery_play).setOnClickListener(subClickyListener);

				// The preference is read only when a view is inflated, so a reused page keeps the
				// setting it was created with.
				pt.subreddit.setVisibility(Utils.getBooleanPreference(context, "ShowGalleryTitles", false) ? View.VISIBLE : View.GONE);
				pt.title.setVisibility(Utils.getBooleanPreference(context, "ShowGalleryTitles", false) ? View.VISIBLE : View.GONE);

				// Pager videos are not cropped, unlike grid tiles.
				pt.crop = false;
			}

			GalleryItemTag pt = (GalleryItemTag) convertView.getTag();

			pt.pos = position;
			pt.requested = cd.getUrl();
			pt.title.setText(Html.fromHtml(cd.title));
			pt.subreddit.setText(cd.subreddit);

			pt.plus.setVisibility(cd.isAlbum() ? View.VISIBLE : View.GONE);
			pt.plus.setTag(position); // Set tag for click of plus

			pt.play.setVisibility(View.GONE);

			pt.progress.setVisibility(View.GONE);

			if (cd.dataFileExists()) {
				VideoRequest.loadIntoView(pt, cd);
			} else {
				sink.addBackgroundRequest(new VideoRequest(cd, pt));
			}
		} else {
			if (oldPhotoViews.size() > 0) {
				convertView = oldPhotoViews.pop().get();
			}
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.gallery_item, container, false);
				GalleryItemTag pt = new GalleryItemTag(convertView);
				convertView.setTag(pt);

				convertView.findViewById(R.id.gallery_album_expand).setOnClickListener(subClickyListener);
				convertView.findViewById(R.id.gallery_play).setOnClickListener(subClickyListener);

				// Taps on the image go to the outside listener; the grid adapter does not set
				// this.
				pt.image.setOnClickListener(subClickyListener);

				pt.subreddit.setVisibility(Utils.getBooleanPreference(context, "ShowGalleryTitles", false) ? View.VISIBLE : View.GONE);
				pt.title.setVisibility(Utils.getBooleanPreference(context, "ShowGalleryTitles", false) ? View.VISIBLE : View.GONE);
			}

			GalleryItemTag pt = (GalleryItemTag) convertView.getTag();

			pt.pos = position;
			pt.requested = cd.getUrl();
			pt.title.setText(Html.fromHtml(cd.title));
			pt.subreddit.setText(cd.subreddit);

			pt.plus.setVisibility(cd.isAlbum() ? View.VISIBLE : View.GONE);
			pt.plus.setTag(position); // Set tag for click of plus

			pt.play.setVisibility(cd.possiblyAnimated ? View.VISIBLE : View.GONE);
			pt.play.setTag(position); // Set tag for click of play

			pt.progress.setVisibility(View.GONE);

			// Cached bitmaps are looked up by URL and shown at once.
			Bitmap bitmap = Cache.getInstance().getMemory(cd.getUrl());
			if (bitmap != null) {
				ImageRequest.loadIntoView(pt, bitmap, false);
			} else {
				if (cd.error) {
					pt.image.setImageResource(R.drawable.x);
				} else {
					// Images are requested at the page's measured size, with no multiplier. Height
					// is passed before width.
					sink.addRequest(new ImageRequest(cd, pt, false, desiredHeight, desiredWidth));

					pt.image.setImageResource(R.drawable.menu_button_dark);
				}
			}
		}

		// The page is added to the container here and removed in destroyItem.
		container.addView(convertView);
		
		loader.itemWasDisplayed(position);

		return convertView;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
        // Removes the page, then prepares it for reuse: video pages stop playback and image pages
        // reset their zoom, so a reused page starts unzoomed.
        View removedView = (View) object;
        container.removeView(removedView);

		if (removedView != null) {
			GalleryItemTag tag = (GalleryItemTag) removedView.getTag();
			// Views without a GalleryItemTag are removed but not pooled.
			if (tag != null) {
				if (tag.video != null) {
					tag.video.stopPlayback();
					oldVideoViews.add(new WeakReference<View>(removedView));
				} else {
					// The image view of an image page is used as a TouchImageView so that its zoom
					// can be reset.
					TouchImageView tiv = (TouchImageView) tag.image;
					tiv.resetZoom();
					oldPhotoViews.add(new WeakReference<View>(removedView));
				}
			}
		}
	}

	private class MyRequestSink extends RequestSink {
		@Override
		public void onRequestSuccess(ImageRequest req) {
			req.update();
		}

		@Override
		public void onRequestSuccess(VideoRequest req) {
			req.update();
		}
	}
}
