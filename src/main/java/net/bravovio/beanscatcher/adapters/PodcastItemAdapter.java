/*
 * Binds a list of podcast episodes to RecyclerView rows showing title, description, date,
 * duration, thumbnail, a new badge, a playback position bar and a download button. The podcast
 * identifier from setPodcastIdentifier is shared by every row: it tells FileUtils where to look
 * for an episode's audio and is passed to DownloadService. Positions come from Preferences, keyed
 * by the episode id. The download button shows one of three states from the file checks, and
 * clicking it either starts a download or deletes the saved file.
 */
package net.bravovio.beanscatcher.adapters;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.webkit.URLUtil;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import net.bravovio.beanscatcher.Preferences;
import net.bravovio.beanscatcher.R;
import net.bravovio.beanscatcher.data.PodcastItem;
import net.bravovio.beanscatcher.services.DownloadService;
import net.bravovio.beanscatcher.utils.FileUtils;
import net.bravovio.beanscatcher.view.PositionBar;

public class PodcastItemAdapter extends RecyclerView.Adapter<PodcastItemAdapter.ViewHolder> {
	/**
	 * The caller's list itself, not a copy; the item count and binding follow its current
	 * contents.
	 */
	private ArrayList<PodcastItem> mPodcastItems;
	/**
	 * Optional; every use checks for null, so rows work without a listener.
	 */
	private OnItemClickedListener mOnItemClickedListener;
	private String mPodcastIdentifier;

	public PodcastItemAdapter(ArrayList<PodcastItem> podcastItems) {
		mPodcastItems = podcastItems;
	}

	/**
	 * onDownloadClicked fires before the adapter starts or deletes anything itself, and
	 * onItemClicked fires after the row's new badge is cleared.
	 */
	public interface OnItemClickedListener {
		void onItemClicked(PodcastItem item);
		void onDownloadClicked(PodcastItem item);
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_podcast, parent, false);
		return new ViewHolder(view);
	}

	@Override
	public void onBindViewHolder(final ViewHolder holder, int position) {
		final PodcastItem podcastItem = mPodcastItems.get(position);
		holder.mTextViewTitle.setText(podcastItem.title);
		holder.mTextViewDescription.setText(podcastItem.description);
		// Day without a leading zero, abbreviated month and four-digit year, in the device locale;
		// a new formatter is made for each bind.
		DateFormat simpleDateFormat = new SimpleDateFormat("d MMM yyyy", Locale.getDefault());
		holder.mTextViewDate.setText(simpleDateFormat.format(podcastItem.pubDate));
		holder.mTextViewDuration.setText(podcastItem.duration);

		// Takes the slot's size from the layout so Picasso scales the image to fit it.
		int height = holder.mImageViewImageThumbnail.getLayoutParams().height;
		int width = holder.mImageViewImageThumbnail.getLayoutParams().width;
		Picasso.with(holder.mImageViewImageThumbnail.getContext())
				.load(podcastItem.imageUrl)
				.resize(width, height)
				.into(holder.mImageViewImageThumbnail);

		// Both branches are needed because rows are recycled: a reused holder would otherwise keep
		// the badge state of the item it last showed.
		if (podcastItem.isNew) {
			holder.mImageViewNew.setVisibility(View.VISIBLE);
		} else {
			holder.mImageViewNew.setVisibility(View.GONE);
		}

		// The file name is guessed from the audio URL alone, with no content disposition or MIME
		// type, and the click handler makes the same guess so both look for the same file.
		String fileName = URLUtil.guessFileName(podcastItem.audioUrl, null, null);
		// A finished file, private or public, is checked first and wins over a cached one;
		// clearAnimation stops any spin left on a recycled row.
		if (FileUtils.isFileAvailable(holder.mImageViewDownload.getContext(), mPodcastIdentifier, fileName) || FileUtils.isPublicFileAvailable(holder.mImageViewDownload.getContext(), mPodcastIdentifier, fileName)) {
			holder.mImageViewDownload.setImageResource(R.drawable.ic_file_download_pink_24dp);
			holder.mImageViewDownload.clearAnimation();
		} else if (FileUtils.isCachedFileAvailable(holder.mImageViewDownload.getContext(), mPodcastIdentifier, fileName)) {
			holder.mImageViewDownload.setImageResource(R.drawable.ic_autorenew_pink_24dp);
			startRotationAnimation(holder.mImageViewDownload);
		} else {
			holder.mImageViewDownload.setImageResource(R.drawable.ic_file_download_grey_24dp);
			holder.mImageViewDownload.clearAnimation();
		}

		// With nothing stored, the bar gets a maximum of 100 and a position of 0.
		holder.mPositionBar.setMaxPosition(Preferences.getMaxPosition(holder.mPositionBar.getContext(), podcastItem.getId()));
		holder.mPositionBar.setPosition(Preferences.getPosition(holder.mPositionBar.getContext(), podcastItem.getId()));

		holder.mImageViewDownload.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The listener hears every click, before either branch below runs.
				if (mOnItemClickedListener != null) {
					mOnItemClickedListener.onDownloadClicked(podcastItem);
				}

				Context context = view.getContext();
				// File state is checked again here rather than reused from bind, since a download
				// may have finished or been deleted after the row was drawn.
				String fileName = URLUtil.guessFileName(podcastItem.audioUrl, null, null);
				if (!FileUtils.isFileAvailable(context, mPodcastIdentifier, fileName) && !FileUtils.isPublicFileAvailable(context, mPodcastIdentifier, fileName)) {
					// When external storage is not writable, no service starts and the icon is
					// left as it was.
					if (FileUtils.isExternalStorageWritable()) {
						Intent intentService = new Intent(context, DownloadService.class);
						intentService.putExtra(DownloadService.EXTRA_IDENTIFIER, mPodcastIdentifier);
						intentService.putExtra(DownloadService.EXTRA_NAME, podcastItem.parent.name);
						intentService.putExtra(DownloadService.EXTRA_TITLE, podcastItem.title);
						intentService.putExtra(DownloadService.EXTRA_URL, podcastItem.audioUrl);
						// The icon switches to spinning at once instead of waiting for the next
						// bind.
						context.startService(intentService);

						((ImageView) view).setImageResource(R.drawable.ic_autorenew_pink_24dp);
						startRotationAnimation(view);
					} else {
						Toast.makeText(context, R.string.external_storage_unavailable, Toast.LENGTH_SHORT).show();
					}
				} else {
					// Otherwise the file is deleted from both the private and public places; each
					// successful delete turns the icon grey, and if neither succeeds the icon
					// stays as it was.
					view.clearAnimation();
					if (FileUtils.deleteFile(context, mPodcastIdentifier, fileName)) {
						((ImageView) view).setImageResource(R.drawable.ic_file_download_grey_24dp);
					}
					if (FileUtils.deletePublicFile(context, mPodcastIdentifier, fileName)) {
						((ImageView) view).setImageResource(R.drawable.ic_file_download_grey_24dp);
					}
				}
			}
		});

		holder.mImageViewDescription.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showDescriptionDialog(holder.mImageViewDescription.getContext(), podcastItem.description);
			}
		});

		holder.mLinearLayoutContainer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Clearing isNew on the shared item object keeps the badge hidden on later binds;
				// hiding the view makes it disappear now.
				podcastItem.isNew = false;
				holder.mImageViewNew.setVisibility(View.GONE);

				if (mOnItemClickedListener != null) {
					mOnItemClickedListener.onItemClicked(podcastItem);
				}
			}
		});
	}

	/**
	 * Shows the full description with an OK button whose handler is empty, since AlertDialog
	 * buttons dismiss the dialog by themselves.
	 */
	private void showDescriptionDialog(Context context, String description) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(description).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// Do nothing
			}
		});

		final AlertDialog dialog = builder.create();
		dialog.show();
	}

	@Override
	public int getItemCount() {
		return mPodcastItems.size();
	}

	/**
	 * Looks up each child view once per inflated row, so binds reuse the references instead of
	 * calling findViewById.
	 */
	static class ViewHolder extends RecyclerView.ViewHolder {
		TextView mTextViewTitle;
		TextView mTextViewDescription;
		TextView mTextViewDate;
		TextView mTextViewDuration;
		ImageView mImageViewImageThumbnail;
		ImageView mImageViewDownload;
		ImageView mImageViewDescription;
		ImageView mImageViewNew;
		LinearLayout mLinearLayoutContainer;
		PositionBar mPositionBar;

		public ViewHolder(View view) {
			super(view);
			mTextViewTitle = (TextView) view.findViewById(R.id.textViewTitle);
			mTextViewDescription = (TextView) view.findViewById(R.id.textViewDescription);
			mTextViewDate = (TextView) view.findViewById(R.id.textViewDate);
			mTextViewDuration = (TextView) view.findViewById(R.id.textViewDuration);
			mImageViewImageThumbnail = (ImageView) view.findViewById(R.id.imageViewThumbnail);
			mImageViewDownload = (ImageView) view.findViewById(R.id.imageViewDownload);
			mImageViewDescription = (ImageView) view.findViewById(R.id.imageViewDescription);
			mImageViewNew = (ImageView) view.findViewById(R.id.imageViewNew);
			mLinearLayoutContainer = (LinearLayout) view.findViewById(R.id.linearLayoutContainer);
			mPositionBar = (PositionBar) view.findViewById(R.id.positionBar);
		}
	}

	public void setOnItemClickedListener(OnItemClickedListener onItemClickedListener) {
		mOnItemClickedListener = onItemClickedListener;
	}

	/**
	 * Read at every bind and click; rows bound before this call use the earlier value.
	 */
	public void setPodcastIdentifier(String podcastIdentifier) {
		mPodcastIdentifier = podcastIdentifier;
	}

	private void startRotationAnimation(View view) {
		// Pivots at the view's centre. One full turn takes 700 ms and repeats until the animation is
		// cleared.
		final RotateAnimation rotateAnimation = new RotateAnimation(0.0F, 360.0F, Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F);
		rotateAnimation.setInterpolator(new LinearInterpolator());
		rotateAnimation.setDuration(700L);
		rotateAnimation.setFillAfter(true);
		rotateAnimation.setRepeatCount(Animation.INFINITE);
		view.startAnimation(rotateAnimation);
	}
}
