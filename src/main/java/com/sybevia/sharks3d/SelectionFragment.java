/*
 * Abstract fragment that shows one row per item, each with image, name and a block for the
 * product's store state: purchase, download, update or no connection. Subclasses supply the
 * adapter, the selected position and what happens on selection. onCreateView asks the adapter to
 * build one row per item, scrolls to the selected row after a short delay, and registers with
 * Store until onDestroyView. Store callbacks map a product ID to a row position and rebuild that
 * row through updateItem. Row buttons call back into the fragment, which forwards purchase, pause
 * and resume requests to Store by the item's IAID.
 */
package com.sybevia.sharks3d;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.widget.NestedScrollView;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Locale;

//-------------------------------------------------------------------------------------------------
abstract public class SelectionFragment extends Fragment implements Store.StoreListener
{
	//---------------------------------------------------------------------------------------------

	protected LinearLayout mLayout;
	/**
	 * Built once per fragment instance by createAdapter, which must assign this field;
	 * onCreateView uses it right after that call.
	 */
	protected SelectionAdapter mAdapter;

	//---------------------------------------------------------------------------------------------

	abstract void createAdapter();
	/**
	 * Called when a row is clicked and Store reports its product as available.
	 */
	abstract void OnItemSelected(int itemNumber);
	/**
	 * Used for the initial scroll and the row highlight; the delayed scroll dereferences the
	 * holder at this position, so it must be within the item range.
	 */
	abstract int GetSelectedItemPosition();

	//---------------------------------------------------------------------------------------------

	void StopDownload(int position)
	{
		// getItem returns null for a position outside the item range, so such a request is
		// ignored; the two methods below follow the same rule.
		Item item = mAdapter.getItem(position);
		if (item != null)
			Store.getInstance().stopDownload(item.getIAID());
	}

	//---------------------------------------------------------------------------------------------

	void ResumeDownload(int position)
	{
		Item item = mAdapter.getItem(position);
		if (item != null)
			Store.getInstance().resumeDownload(item.getIAID());
	}

	//---------------------------------------------------------------------------------------------

	void BuyProduct(int position)
	{
		Item item = mAdapter.getItem(position);
		if (item != null)
			Store.getInstance().buyProduct(item.getIAID());
	}

	//---------------------------------------------------------------------------------------------

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	//---------------------------------------------------------------------------------------------

	private NestedScrollView findTopmostScrollView(NestedScrollView scrollView)
	{
		// Walks up the parent chain and returns the first NestedScrollView found, which is the
		// nearest one; with no such ancestor the given view itself is returned.
		ViewParent p = scrollView.getParent();
		while (p != null)
		{
			if (p instanceof NestedScrollView)
				return (NestedScrollView)p;

			p = p.getParent();
		}

		return scrollView;
	}

	//---------------------------------------------------------------------------------------------

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater,
							 ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_selection, container, false);

		// The adapter outlives view recreation, so it is created only on the first call; its
		// holder array is refilled by createView on every call.
		if (mAdapter == null)
			createAdapter();

		mLayout = view.findViewById(R.id.selectionLayout);

		// createView stores each holder at its index and fills it, so all holders exist before the
		// delayed scroll reads one.
		for (int i = 0; i < mAdapter.getCount(); ++i)
		{
			SelectionAdapter.SelectionViewHolder holder = mAdapter.createView(i, mLayout);
			mLayout.addView(holder.view);
		}

		final NestedScrollView scrollView = view.findViewById(R.id.selectionScrollView);
		// The 100 ms delay lets the rows be laid out first; before layout getTop would still be 0.
		scrollView.postDelayed(new Runnable()
		{
			public void run()
			{
				int position = GetSelectedItemPosition();

				View itemView = mAdapter.getViewHolder(position).view;
				int scrollY = itemView.getTop();

				NestedScrollView topmostScrollView = findTopmostScrollView(scrollView);
				topmostScrollView.scrollTo(0, scrollY);
			}
		}, 100);

		// Paired with removeListener in onDestroyView, so callbacks stop once the rows no longer
		// exist.
		Store.getInstance().addListener(this);

		return view;
	}

	//---------------------------------------------------------------------------------------------

	@Override
	public void onDestroyView()
	{
		Store.getInstance().removeListener(this);
		super.onDestroyView();
	}

	//---------------------------------------------------------------------------------------------

	@Override
	public void onProductStateChanged(Store.Product product)
	{
		// Products that are not among this adapter's items give -1 and are ignored.
		int position = mAdapter.getItemPosition(product.getID());

		if (position < 0)
			return;

		mAdapter.notifyItemChanged(position);
	}

	//---------------------------------------------------------------------------------------------

	@Override
	public void onDownloadProgressChanged(Store.Product product)
	{
		int position = mAdapter.getItemPosition(product.getID());

		if (position < 0)
			return;

		mAdapter.notifyItemChanged(position);
	}

	//---------------------------------------------------------------------------------------------

	static class Item
	{
		String mName;
		String mIAID;
		int mImageID;
		/**
		 * Not set by the constructor; it must be assigned before getNameID or toString, and
		 * receives the item name and a suffix as its two arguments.
		 */
		String mStringIDFormat;

		Item(String name, String IAID, int imageResID)
		{
			mName = name;
			mIAID = IAID;
			mImageID = imageResID;
		}

		private int getStringID(String suffix)
		{
			Context context = SharksApplication.getContext();
			String packageName = context.getPackageName();
			Resources res = context.getResources();

			// For a format of "%s_%s", name "tiger" and suffix "name", this looks up the string
			// resource named "tiger_name"; getIdentifier gives 0 when no such resource exists.
			String idString = String.format(mStringIDFormat, mName, suffix);
			return res.getIdentifier(idString, "string", packageName);
		}

		String getIAID()
		{
			return mIAID;
		}

		int getImageID()
		{
			return mImageID;
		}

		int getNameID()
		{
			return getStringID("name");
		}

		@Override
		public @NonNull
		String toString()
		{
			Context context = SharksApplication.getContext();
			Resources res = context.getResources();
			return String.format("Item[%s]", res.getString(getStringID("name")));
		}
	}

	//---------------------------------------------------------------------------------------------

	class SelectionAdapter
	{
		//----------------------------------------------------------------------------------------------

		private Item[] mItems;
		private int mLayoutID;
		/**
		 * Parallel to mItems; an entry stays null until createView fills that position.
		 */
		private SelectionViewHolder[] mViewHolders;

		//----------------------------------------------------------------------------------------------

		class SelectionViewHolder implements View.OnClickListener
		{
			/**
			 * The download button switches between this listener and the next one in updateInfo,
			 * depending on whether the download is running.
			 */
			View.OnClickListener pauseButtonListener;
			View.OnClickListener resumeButtonListener;

			View view;
			ImageView imageView;

			TextView nameTextView;
			TextView priceTextView;
			TextView sizeTextView;

			View purchaseBlock;
			Button purchaseButton;
			ProgressBar purchaseProgressBar;

			View downloadBlock;
			TextView downloadTextView;
			ProgressBar downloadProgressBar;
			Button downloadButton;

			View updateBlock;
			TextView updateVersion;
			TextView updateSize;
			Button updateButton;
			View updateWarning;

			View noInternetBlock;

			/**
			 * Index into both adapter arrays, fixed when the row is created.
			 */
			int position;

			/**
			 * Speed tracking for the download text; lastUpdateTime 0 means no sample yet and is
			 * reset whenever the product leaves the downloading state.
			 */
			long downloadStartTime;
			long lastUpdateTime;
			int lastDownloadedLength;
			float downloadAverageSpeed;

			//----------------------------------------------------------------------------------------------

			SelectionViewHolder(View view, int position)
			{
				this.view = view;
				this.position = position;
				// A click anywhere on the row goes to onClick below, separate from the buttons
				// inside it.
				this.view.setOnClickListener(this);

				imageView = view.findViewById(R.id.selectionCellImage);

				nameTextView = view.findViewById(R.id.selectionCellName);

				purchaseBlock = view.findViewById(R.id.inappPurchaseBlock);
				updateBlock = view.findViewById(R.id.inappUpdateBlock);
				downloadBlock = view.findViewById(R.id.inappDownloadBlock);
				noInternetBlock = view.findViewById(R.id.inappNoInternetBlock);

				priceTextView = view.findViewById(R.id.inappPrice);
				sizeTextView = view.findViewById(R.id.inappSize);

				purchaseButton = view.findViewById(R.id.inappPurchaseButton);
				purchaseProgressBar = view.findViewById(R.id.inappPurchaseProgressBar);

				downloadTextView = view.findViewById(R.id.inappDownloadText);
				downloadProgressBar = view.findViewById(R.id.inappDownloadProgressBar);
				downloadButton = view.findViewById(R.id.inappDownloadButton);

				updateVersion = view.findViewById(R.id.inappUpdateVersion);
				updateSize = view.findViewById(R.id.inappUpdateSize);
				updateButton = view.findViewById(R.id.inappUpdateButton);
				updateWarning = view.findViewById(R.id.inappUpdateWarning);

				setupButtonActions();
			}

			//----------------------------------------------------------------------------------------------

			private void setupButtonActions()
			{
				purchaseButton.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// The button stays hidden behind the progress bar until the next
						// updateInfo call restores it.
						purchaseButton.setVisibility(View.INVISIBLE);
						purchaseProgressBar.setVisibility(View.VISIBLE);

						BuyProduct(position);
					}
				});

				pauseButtonListener = new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// Disabled against repeated taps until the next refresh, where updateInfo
						// enables it again; the update button below follows the same pattern.
						downloadButton.setEnabled(false);

						StopDownload(position);
					}
				};

				resumeButtonListener = new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						downloadButton.setEnabled(false);

						ResumeDownload(position);
					}
				};

				updateButton.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						updateButton.setEnabled(false);

						ResumeDownload(position);
					}
				});
			}

			//----------------------------------------------------------------------------------------------

			@Override
			public void onClick(View view)
			{
				Item item = getItem(position);

				// Rows whose product Store does not report as available ignore the click.
				if (Store.getInstance().isProductAvailable(item.getIAID()))
					OnItemSelected(position);
			}
		}

		//----------------------------------------------------------------------------------------------

		SelectionAdapter(Item[] items, int layoutResourceID)
		{
			mItems = items;
			mLayoutID = layoutResourceID;
			// One holder slot per item.
			mViewHolders = new SelectionViewHolder[mItems.length];
		}

		//----------------------------------------------------------------------------------------------

		private String getSizeString(int length)
		{
			Resources res = getResources();

			// Decimal megabytes: 2,500,000 bytes gives 2.5; Locale.US keeps a dot as the decimal
			// separator.
			float length_mb = (float) length / 1000000.0f;
			String sizeFormat = res.getString(R.string.inapp_download_size_format);

			return String.format(Locale.US, sizeFormat, length_mb);
		}

		//----------------------------------------------------------------------------------------------

		private String getTimeString(int seconds)
		{
			Resources res = getResources();

			String hourString = null;
			String minuteString;
			String secondString;

			// For 3725 seconds: 1 hour, 2 minutes, 5 seconds; with hours present the result shows
			// only hours and minutes. For 125 seconds it shows 2 minutes and 5 seconds. Minutes
			// always appear, even when zero.
			int hours = seconds / 3600;
			int minutes = (seconds % 3600) / 60;
			int secs = (seconds % 60);

			if (hours == 1)
				hourString = res.getString(R.string.inapp_hour);
			else if (hours > 1)
				hourString = String.format(res.getString(R.string.inapp_hours), hours);

			if (minutes == 1)
				minuteString = res.getString(R.string.inapp_minute);
			else
				minuteString = String.format(res.getString(R.string.inapp_minutes), minutes);

			if (secs == 1)
				secondString = res.getString(R.string.inapp_second);
			else
				secondString = String.format(res.getString(R.string.inapp_seconds), secs);

			String result;

			if (hourString != null)
				result = String.format("%s %s", hourString, minuteString);
			else
				result = String.format("%s %s", minuteString, secondString);

			return result;
		}

		//----------------------------------------------------------------------------------------------

		private void updateTexts(@NonNull SelectionViewHolder holder, @NonNull Store.Product product)
		{
			holder.priceTextView.setText(product.getPrice());
			holder.sizeTextView.setText(getSizeString(product.getSize()));

			if (product.updateAvailable())
			{
				String updateVersionString = String.format(Locale.US,
						getResources().getString(R.string.inapp_update_version), product.getUpdateVersion());
				SpannableString updateVersionSpannable = new SpannableString(updateVersionString);
				// The bold span runs up to the first colon, so the formatted string needs a colon.
				updateVersionSpannable.setSpan(new StyleSpan(Typeface.BOLD), 0, updateVersionString.indexOf(':'), 0);

				String updateSizeString = String.format(Locale.US,
						getResources().getString(R.string.inapp_update_size), getSizeString(product.getSize()));
				SpannableString updateSizeSpannable = new SpannableString(updateSizeString);
				updateSizeSpannable.setSpan(new StyleSpan(Typeface.BOLD), 0, updateSizeString.indexOf(':'), 0);

				holder.updateVersion.setText(updateVersionSpannable);
				holder.updateSize.setText(updateSizeSpannable);
			}
		}

		//----------------------------------------------------------------------------------------------

		private void updateDownloadProgress(@NonNull SelectionViewHolder holder, @NonNull Store.Product product)
		{
			Store.DownloadState downloadState = product.getDownloadState();
			holder.downloadProgressBar.setProgress(downloadState.progress);

			long currentTime = System.currentTimeMillis();
			long deltaTime = currentTime - holder.lastUpdateTime;

			final long UPDATE_TIME = 1000; // in milliseconds
			final long OUTDATED_TIME = 5000;

			// The first call after a reset only records a baseline and leaves the text alone.
			if (holder.lastUpdateTime == 0)
			{
				holder.downloadStartTime = currentTime;
				holder.lastUpdateTime = currentTime;
				holder.lastDownloadedLength = downloadState.downloaded;
				holder.downloadAverageSpeed = 0;
			}
			else if (deltaTime >= UPDATE_TIME)
			{
				// Negative deltas are clamped to 0, so a lower downloaded count cannot produce a
				// negative speed.
				int deltaLength = downloadState.downloaded - holder.lastDownloadedLength;
				if (deltaLength < 0) deltaLength = 0;

				int remainingLength = downloadState.length - downloadState.downloaded;
				if (remainingLength < 0) remainingLength = 0;

				// Bytes per second: 500,000 bytes over 1,250 ms gives 400,000.
				float downloadSpeed = (float) deltaLength * 1000.0f / (float) deltaTime;
				// Moving average that gives the newest sample 10% weight, starting from 0, so
				// early estimates run low.
				holder.downloadAverageSpeed = 0.90f * holder.downloadAverageSpeed + 0.10f * downloadSpeed;

				// With an average of 0 the division gives infinity, which Math.round turns into
				// Integer.MAX_VALUE. If nothing remains as well, the result is NaN, which
				// Math.round turns into 0.
				int remainingTimeSeconds = Math.round((float) remainingLength / holder.downloadAverageSpeed);
				// Anything up to 60 seconds is shown as less than a minute.
				String timeStr = remainingTimeSeconds > 60 ? getTimeString(remainingTimeSeconds) :
						getResources().getString(R.string.inapp_less_than_a_minute);

				String downloadedSize = getSizeString(downloadState.downloaded);
				String totalSize = getSizeString(downloadState.length);

				String text;

				// For the first 5 seconds of a download the "calculating" text is shown while the
				// average settles.
				if (currentTime - holder.downloadStartTime > OUTDATED_TIME)
				{
					String format = getResources().getString(R.string.inapp_download_status_format);
					text = String.format(Locale.US, format, downloadedSize, totalSize, timeStr);
				}
				else
				{
					text = getResources().getString(R.string.inapp_calculating);
				}

				holder.downloadTextView.setText(text);

				// The baseline moves only when a refresh happened, so each speed sample spans at
				// least one second.
				holder.lastUpdateTime = currentTime;
				holder.lastDownloadedLength = downloadState.downloaded;
			}
		}

		//----------------------------------------------------------------------------------------------

		private void updateInfo(@NonNull SelectionViewHolder holder, @NonNull Store.Product product)
		{
			Store.ProductState prodState = product.getState();

			// A row still in the no-connection state asks Store to retry on every refresh.
			if (prodState == Store.ProductState.NO_INTERNET)
				Store.getInstance().retryGetInAppInfo();

			holder.purchaseBlock.setVisibility(prodState == Store.ProductState.NOT_PURCHASED ?
					View.VISIBLE : View.GONE);

			holder.downloadBlock.setVisibility(prodState == Store.ProductState.DOWNLOADING ?
					View.VISIBLE : View.GONE);

			holder.noInternetBlock.setVisibility(prodState == Store.ProductState.NO_INTERNET ?
					View.VISIBLE : View.GONE);

			// Undoes the purchase click's swap of button and progress bar on every refresh.
			holder.purchaseButton.setEnabled(true);
			holder.purchaseButton.setVisibility(View.VISIBLE);
			holder.purchaseProgressBar.setVisibility(View.GONE);

			final boolean hasUpdate = prodState == Store.ProductState.UPDATE_AVAILABLE
					|| prodState == Store.ProductState.UPDATE_REQUIRED;
			final boolean incompatible = prodState == Store.ProductState.INCOMPATIBLE;

			// An incompatible product shows the update block and button, plus the warning.
			holder.updateBlock.setVisibility(hasUpdate || incompatible ? View.VISIBLE : View.GONE);
			holder.updateButton.setVisibility(hasUpdate || incompatible ? View.VISIBLE : View.GONE);
			holder.updateWarning.setVisibility(incompatible ? View.VISIBLE : View.GONE);

			holder.updateVersion.setVisibility(hasUpdate || incompatible ? View.VISIBLE : View.INVISIBLE);
			holder.updateSize.setVisibility(hasUpdate || incompatible ? View.VISIBLE : View.INVISIBLE);

			if (prodState == Store.ProductState.DOWNLOADING)
			{
				// download state 1 means the download is running
				boolean active = product.getDownloadState().state == 1;

				updateDownloadProgress(holder, product);

				holder.downloadButton.setEnabled(true);
				// The single button pauses a running download and resumes a stopped one.
				holder.downloadButton.setOnClickListener(active ? holder.pauseButtonListener : holder.resumeButtonListener);
				holder.downloadButton.setText(active ? R.string.inapp_pause : R.string.inapp_resume);

				if (!active)
					holder.downloadTextView.setText(R.string.inapp_paused);
			}
			else
			{
				// Clearing the timer makes the next download start from a fresh baseline.
				holder.lastUpdateTime = 0;
			}

			holder.updateButton.setEnabled(true);
		}

		//----------------------------------------------------------------------------------------------

		int getCount()
		{
			return mItems.length;
		}

		//----------------------------------------------------------------------------------------------

		Item getItem(int position)
		{
			Item result = null;
			if (position >= 0 && position < mItems.length)
				result = mItems[position];
			return result;
		}

		//----------------------------------------------------------------------------------------------

		int getItemPosition(String itemIAID)
		{
			for (int i = 0; i < mItems.length; ++i)
			{
				// The first item with a matching IAID wins; -1 means none matched.
				if (mItems[i].getIAID().equals(itemIAID))
					return i;
			}

			return -1;
		}

		//----------------------------------------------------------------------------------------------

		SelectionViewHolder getViewHolder(int position)
		{
			SelectionViewHolder result = null;
			if (position >= 0 && position < mViewHolders.length)
				result = mViewHolders[position];
			return result;
		}

		//----------------------------------------------------------------------------------------------

		SelectionViewHolder createView(int position, ViewGroup parent)
		{
			Context context = parent.getContext();
			LayoutInflater inflater = LayoutInflater.from(context);

			View view = inflater.inflate(mLayoutID, parent, false);

			SelectionViewHolder holder = new SelectionViewHolder(view, position);
			// Stored before updateItem, which reads the holder back through getViewHolder.
			mViewHolders[position] = holder;

			updateItem(position);

			return holder;
		}

		//----------------------------------------------------------------------------------------------

		void updateItem(int position)
		{
			Item item = getItem(position);
			SelectionViewHolder holder = getViewHolder(position);

			// With no product yet, every state block stays hidden and only the image and name are
			// shown.
			Store.Product product = Store.getInstance().getProduct(item.getIAID());

			holder.imageView.setImageResource(item.getImageID());
			holder.nameTextView.setText(item.getNameID());

			// All blocks are hidden first, so updateInfo only has to show the one matching the
			// state.
			holder.purchaseBlock.setVisibility(View.GONE);
			holder.updateBlock.setVisibility(View.GONE);
			holder.downloadBlock.setVisibility(View.GONE);
			holder.noInternetBlock.setVisibility(View.GONE);

			if (product != null)
			{
				updateTexts(holder, product);
				updateInfo(holder, product);
			}

			// The selected row gets the selected state and textColor; the others use blueColor.
			boolean selected = position == GetSelectedItemPosition();
			holder.view.setSelected(selected);

			int textColor = getResources().getColor(selected ? R.color.textColor : R.color.blueColor);
			holder.nameTextView.setTextColor(textColor);
		}

		//----------------------------------------------------------------------------------------------

		void notifyItemChanged(int position)
		{
			updateItem(position);
		}

		//----------------------------------------------------------------------------------------------

		void notifyDataSetChanged()
		{
			// Rebuilds every row in order.
			int count = getCount();

			for (int i = 0; i < count; ++i)
				notifyItemChanged(i);
		}

		//----------------------------------------------------------------------------------------------
	}

	//---------------------------------------------------------------------------------------------
}

//-------------------------------------------------------------------------------------------------
