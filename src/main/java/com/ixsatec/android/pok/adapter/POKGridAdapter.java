/*
 * Supplies square tiles for a GridView from a PagingDataLoader, using a video layout or an image
 * layout for each item. On the first getView call, the tile size and column count are worked out
 * from the grid's own size and a column-count preference, then kept in desiredWidth until
 * resetSize clears it. Each tile's GalleryItemTag records the bound position and URL. Images come
 * from the memory cache or are queued as ImageRequests on the adapter's RequestSink; videos load
 * from an existing data file or through a background VideoRequest. Clicks on a video view come
 * back to this adapter, which reports them as item clicks on the grid.
 */
package com.ixsatec.android.pok.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;

import com.ixsatec.android.pok.Constants;
import com.ixsatec.android.pok.Constants.TitleState;
import com.ixsatec.android.pok.POKApp;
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

/**
 * Adapter for the Grid view.
 */
public class POKGridAdapter extends BaseAdapter implements View.OnClickListener {

	private static final String TAG = "POKAdapter";

	/**
	 * Zero means the tile size is not known yet, and every getView call retries setupDimensions
	 * while it stays zero.
	 */
	public int desiredWidth;
	/**
	 * Always set equal to desiredWidth, so tiles are square.
	 */
	public int desiredHeight = 0;

	private PagingDataLoader loader;
	private MyRequestSink sink;
	private LayoutInflater inflater;
	private View.OnClickListener subClickyListener;
	private TitleState currentTitleState;

	/**
	 * Set by setupDimensions before any tile is built; onClick uses it to reach the grid.
	 */
	private WeakReference<GridView> parent;

	public POKGridAdapter(Context context, PagingDataLoader loader, View.OnClickListener clickListener) {
		this.loader = loader;

		sink = new MyRequestSink();
		sink.register();

		subClickyListener = clickListener;
		inflater = (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * Zeroing the width makes the next getView call rerun setupDimensions, which recomputes the
	 * columns and the tile size.
	 */
	public void resetSize() {
		desiredWidth = 0;
	}
	
	private void setupDimensions(GridView parent) {
		// Cached bitmaps were requested at the old tile size, so they are dropped before the size
		// changes.
		Cache.getInstance().clearMem();

		this.parent = new WeakReference<GridView>(parent);

		int height = parent.getHeight();
		int width = parent.getWidth();

		int desiredColumns = Utils.getIntPreference(POKApp.getInstance(), Constants.prefGridCols, Constants.prefGridColsDefault);

		// The rough width comes from the shorter side. For example, 1080x1920 with 3 columns gives
		// 1080 / 3 = 360.
		int roughTileWidth = Math.min(width, height) / desiredColumns;
		// Before its first layout the grid has no size, so the width stays zero and getView
		// builds no tile until a later call.
		if (roughTileWidth == 0) {
			return;
		}

		// In landscape, more columns fit. For example, 1920x1080 with 3 columns gives 360 wide, so
		// 1920 / 360 = 5 columns.
		int actualColumns = width / roughTileWidth;

		parent.setNumColumns(actualColumns);

		// Takes 5 pixels per column out of the width before the leftover space is shared out.
		width -= actualColumns * 5;

		// Portrait example: 1080 - 15 = 1065, then 360 + (1065 - 1080) / 3 = 355. Landscape
		// example: 1920 - 25 = 1895, then 360 + (1895 - 1800) / 5 = 379.
		desiredHeight = desiredWidth = roughTileWidth + (width - roughTileWidth * actualColumns) / actualColumns;

		// Rebuilds the visible tiles now that a size exists.
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return loader.size();
	}

	@Override
	public Object getItem(int position) {
		return loader.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		// One type for video tiles (1) and one for image tiles (0), matching getItemViewType.
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		return loader.get(position).isVideo() ? 1 : 0;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}
	
	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
		if (desiredWidth == 0) {
			setupDimensions((GridView) parent);
		}
		if (desiredWidth == 0) {
			return null;
		}

		ContentData cd = loader.get(position);

		// True when the recycled view is a video tile. The two builders inflate a fresh view when
		// its kind does not match the item.
		boolean incomingVideo = convertView != null && convertView.getTag() != null &&
				((GalleryItemTag)convertView.getTag()).video != null;
		
		if (cd.isVideo()) {
			convertView = getVideoView(cd, convertView, position, incomingVideo, parent);
		} else {
			convertView = getNonVideoView(cd, convertView, position, incomingVideo, parent);
		}
		
		loader.itemWasDisplayed(position);

		return convertView;
	}
	
	private View getVideoView(ContentData cd, View convertView, int position, boolean incomingVideo, ViewGroup parent) {
		// Reuses the recycled view only when it is already a video tile with a tag.
		if (convertView == null || !incomingVideo || convertView.getTag() == null) {
			convertView = inflater.inflate(R.layout.gallery_item_video, parent, false);
			
			GalleryItemTag pt = new GalleryItemTag(convertView);
			convertView.setTag(pt);

			convertView.findViewById(R.id.gallery_album_expand).setOnClickListener(subClickyListener);
			convertView.findViewById(R.id.gallery_play).setOnClickListener(subClickyListener);

			pt.crop = true;
			// Clicks on the video view go to this adapter's onClick instead of the outside
			// listener.
			pt.video.setOnClickListener(this);
			pt.video.intercept = true;
			
			// The size is applied only when the view is inflated, so a recycled view keeps the
			// size it was created with.
			convertView.setLayoutParams(new AbsListView.LayoutParams(desiredWidth, desiredHeight));
		}
		
		GalleryItemTag pt = (GalleryItemTag) convertView.getTag();

		pt.video.setTag(position); // Position passed on as an item click in onClick
		// The pos and requested fields describe the item now bound to this recycled view and
		// replace the values from its earlier use.
		pt.pos = position;
		pt.requested = cd.getUrl();
		pt.title.setText(Html.fromHtml(cd.title));
		pt.subreddit.setText(cd.subreddit);

		pt.plus.setVisibility(cd.isAlbum() ? View.VISIBLE : View.GONE);
		pt.plus.setTag(position); // Set tag for click of plus

		pt.play.setVisibility(View.GONE);

		// The subreddit shows only in the Subreddit state, and the title in Subreddit or Normal. A
		// null state, as before setTitleState is first called, hides both.
		pt.subreddit.setVisibility(currentTitleState == TitleState.Subreddit ? View.VISIBLE : View.GONE);
		pt.title.setVisibility(currentTitleState == TitleState.Subreddit || currentTitleState == TitleState.Normal ? View.VISIBLE : View.GONE);

		pt.progress.setVisibility(View.GONE);

		// A video whose data file already exists is shown directly; otherwise it is fetched by a
		// background request.
		if (cd.dataFileExists()) {
			VideoRequest.loadIntoView(pt, cd);
		} else {
			sink.addBackgroundRequest(new VideoRequest(cd, pt));
		}
		
		return convertView;
	}
	
	private View getNonVideoView(ContentData cd, View convertView, int position, boolean incomingVideo, ViewGroup parent) {
		if (convertView == null || incomingVideo || convertView.getTag() == null) {
			convertView = inflater.inflate(R.layout.grid_item, parent, false);
			convertView.setTag(new GalleryItemTag(convertView));

			convertView.findViewById(R.id.gallery_album_expand).setOnClickListener(subClickyListener);
			convertView.findViewById(R.id.gallery_play).setOnClickListener(subClickyListener);

			convertView.setLayoutParams(new AbsListView.LayoutParams(desiredWidth, desiredHeight));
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

		pt.subreddit.setVisibility(currentTitleState == TitleState.Subreddit ? View.VISIBLE : View.GONE);
		pt.title.setVisibility(currentTitleState == TitleState.Subreddit || currentTitleState == TitleState.Normal ? View.VISIBLE : View.GONE);

		pt.progress.setVisibility(View.GONE);

		// A memory-cache hit, looked up by URL, is shown at once without a request.
		Bitmap bitmap = Cache.getInstance().getMemory(cd.getUrl());
		if (bitmap != null) {
			ImageRequest.loadIntoView(pt, bitmap, true);
		} else {
			// Items marked with an error show a fixed image and queue no request.
			if (cd.error) {
				pt.image.setImageResource(R.drawable.x);
			} else {
				// Images are requested at 1.5 times the tile size, for example 355 becomes 532.
				// Height is passed before width.
				double multiple = 1.5;
				sink.addRequest(new ImageRequest(cd, pt, true, (int) (desiredHeight * multiple), (int) (desiredWidth * multiple)));

				// The placeholder stays until the queued request completes.
				pt.image.setImageResource(R.drawable.menu_button_dark);
			}
		}
		
		return convertView;
	}

	/**
	 * Redraws every tile so the new visibility rules apply.
	 */
	public void setTitleState(TitleState titleState) {
		currentTitleState = titleState;
		
		notifyDataSetChanged();
	}
	
	/**
	 * Both success callbacks call update on the finished request.
	 */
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

	@Override
	public void onClick(View view) {
		// Uses the position stored in the video view's tag by getVideoView, with an id of 0.
		parent.get().performItemClick(view, (Integer)view.getTag(), 0);
	}
}
