/*
 * Fills the details tab for the download held by DownloadTabsFragment.current: size, progress,
 * downloaded and uploaded bytes, share ratio, speeds, ETA, hash, and the sequential and queue
 * toggles. Once the activity exists, bindDetails reads the DownloadInfo, writes starting values,
 * wires the toggles and hash buttons, and asks the client service for a fresh status. Between
 * onStart and onStop this fragment is set as the service's details listener, and the public show
 * methods write into the views. Every show method except showSpeeds calls getView without a null
 * check, so they need the layout to exist.
 */
package com.torlatra.torrent.prof;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.torlatra.atorrent.utils.FileSize;
import com.torlatra.bitTorrent.DownloadInfo;

public class DownloadOverviewFragment extends Fragment implements DetailsUpdateListener
{
	DownloadInfo info;
	private int torrentId;

	public int getTorrentId() {
		return torrentId;
	}

	public void onDestroy() {
		super.onDestroy();
	}

	private void bindDetails() {
		// With no current tabs fragment nothing is bound and the inflated layout keeps its
		// defaults.
		if (DownloadTabsFragment.current != null) {
			info = DownloadTabsFragment.current.getInfo();
			torrentId = info.getInfoId();
			View view = getView();
			((TextView) view.findViewById(R.id.download_details_size))
					.setText(FileSize.fromBytes(info.getTotalSize(), 3)
							.format());
			CheckBox sequentialCheckBox = (CheckBox) view
			.findViewById(R.id.sequentialCheckBox);
			// The stored value is applied before the listener is attached, so loading it does not
			// send a change back to the service; the queue box below follows the same order.
			sequentialCheckBox.setChecked(info.isSequential());
			sequentialCheckBox
					.setOnCheckedChangeListener(new SequentialCheckListener(
							this));
			CheckBox queueFilesCheckBox = (CheckBox) view
			.findViewById(R.id.queueCheckBox);
			queueFilesCheckBox.setChecked(info.isQueueFiles());
			queueFilesCheckBox
					.setOnCheckedChangeListener(new QueueCheckListener(this));
			// The hash text and its search and copy buttons are set up only when the info has a
			// hash.
			if (info.getHash() != null) {
				String hash = info.getHash();
				((TextView) view.findViewById(R.id.download_details_hashcode))
						.setText(hash);
				((ImageView) view
						.findViewById(R.id.search_hashcode_button))
						.setOnClickListener(new HashSearchClickListener(this, hash));
				((ImageView) view
						.findViewById(R.id.copy_hashcode_button))
						.setOnClickListener(new CopyHashClickListener(this, hash));
			}
			// Seeds, peers and speeds start at zero until status arrives. showInfo runs last, so
			// the uploaded value it writes replaces the one set just before it.
			showSeedsAndPeers(0, 0, -1);
			showUploaded(info.getCompletedCount());
			showSpeeds(0L, 0L);
			showInfo(info);

			// The status request is sent only when a MainView instance exists.
			if (MainView.instance != null) {
				MainView.instance.clientService.requestDownloadStatus(torrentId);
			}
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	protected static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

	/**
	 * When MainView.themeMode is 1 the dark layout is used; any other value uses the regular one.
	 * Inflating with a null parent means the container's layout params are not applied.
	 */
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		if (MainView.themeMode == 1) {
			return inflater.inflate(
					R.layout.download_tab_details_dark, null);
		} else {
			return inflater.inflate(R.layout.download_tab_details,
					null);
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Paired with the reset to null in onStop.
		MainView.instance.clientService.setDetailsListener(this);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Binding waits until here because bindDetails needs getView() to return the inflated
		// layout.
		bindDetails();
	}

	public void onStop() {
		MainView.instance.clientService
		.setDetailsListener(null);
		super.onStop();
	}
	
	/**
	 * The progress is shown as a whole percent, e.g. 42 becomes "42%".
	 */
	public void showProgress(long bytesDone, int progress) {
		((TextView) getView().findViewById(R.id.download_details_completed)).setText(progress + "%");
		((TextView) getView().findViewById(R.id.download_details_downloaded))
				.setText(FileSize.fromBytes(bytesDone, 3).format());
	}
	
	public void showUploaded(long bytesUploaded) {
		((TextView) getView().findViewById(R.id.download_details_uploaded))
				.setText(FileSize.fromBytes(bytesUploaded, 3).format());
	}
	
	/**
	 * The ratio is uploaded bytes divided by done bytes, rounded to three decimals: 1500 over 1000
	 * gives 1.5. When nothing has been uploaded, "0" is shown without dividing.
	 */
	public void showShareRatio(long bytesUploaded, long bytesDone) {
		if (bytesUploaded > 0L) {
			double ratio = (double) bytesUploaded / bytesDone;
			ratio = Math.round(ratio * 1000.0D) / 1000.0D;
			((TextView) getView().findViewById(R.id.download_details_ratio))
					.setText(ratio + "");
		} else {
			((TextView) getView().findViewById(R.id.download_details_ratio))
					.setText("0");
		}
	}
	
	/**
	 * Rewrites each field that comes from one DownloadInfo. The ETA shows "-" while isEnabled is
	 * true and the info's own ETA text otherwise.
	 */
	public void showInfo(DownloadInfo info) {
		showProgress(info.getBytesDone(), info.getProgress());
		showPeers(info.getDownloadLimit(), info.getUploadLimit());
		showSeeds(info.getDownloadRate(), info.getUploadRate());
		showUploaded(info.getBytesUploaded());
		showShareRatio(info.getBytesUploaded(), info.getBytesDone());
		((TextView) getView().findViewById(R.id.download_details_eta))
				.setText(info.isEnabled() ? "-"
						: info.getEtaText(getActivity()));
	}
	
	private void showSeeds(int seeds, int totalSeeds) {
		((TextView) getView().findViewById(R.id.download_details_seeds)).setText(
				String.valueOf(seeds) + "/" + String.valueOf(totalSeeds));
	}

	private void showPeers(int peers, int totalPeers) {
		((TextView) getView().findViewById(R.id.download_details_peers)).setText(
				String.valueOf(peers) + "/" + String.valueOf(totalPeers));
	}
	
	public void showSeedsAndPeers(int seeds, int totalSeeds, int totalPeers) {
		((TextView) getView().findViewById(R.id.download_details_seeds)).setText(String.valueOf(seeds));
		((TextView) getView().findViewById(R.id.download_details_peers)).setText(String.valueOf(totalSeeds));
	}

	public void onProgressChanged(int progress) {

	}

	/**
	 * Returns early without a view, so calls that arrive before or after the layout exists do
	 * nothing.
	 */
	public void showSpeeds(long downRate, long upRate) {
		if(getView() == null) {
			return;
		}
		// A nonzero global download maximum caps the shown down rate: with a cap of 500000 and a
		// rate of 800000, 500000 is shown. A cap of 0 applies no limit.
		if(MainView.getGlobalMaxDownload() != 0 && MainView.getGlobalMaxDownload() < downRate) {
			downRate = MainView.getGlobalMaxDownload();
		}

		((TextView) getView().findViewById(R.id.download_details_down_speed)).setText(
				FileSize.fromBytes(downRate, 3).format() + "/S");
		((TextView) getView().findViewById(R.id.download_details_up_speed)).setText(
				FileSize.fromBytes(upRate, 3).format() + "/S");
	}

}
