/*
 * Keeps one count per download category and writes them into each spinner row's part_quantity text
 * whenever a row is rendered. Setters ignore negative values, and decrements stop at 0. The
 * selected position set through setSelected decides which closed-spinner row shows its selector
 * image.
 */
package com.torlatra.torrent.prof;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Spinner adapter over fixed labels. Positions 0 to 5 show all, stopped, finished, seeding,
 * downloads and paused beside the label.
 */
public class TabCountAdapter extends ArrayAdapter
{
	/**
	 * Returns the label string, cast through getItemName, rather than the base adapter's plain
	 * object.
	 */
	@Override
	public Object getItem(int pos) {
		return getItemName(pos);
	}


	private int all = 0;
	private int stopped = 0;
	private int seeding = 0;
	private int finished = 0;
	private int downloads = 0;
	private int paused = 0;
	private int selected = 0;

	public TabCountAdapter(Context context, int resource,
			int textViewResourceId, String[] objects) {
		super(context, resource, textViewResourceId, objects);
	}

	public String getItemName(int position) {
		return (String) super.getItem(position);
	}

	/**
	 * Counts are written on every call because the base adapter may return a recycled row showing
	 * older numbers.
	 */
	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		View view = super.getDropDownView(position, convertView, parent);
		return setCountText(view, position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);
		// A horizontal padding of 5 px is applied again on every bind, since the row may come from
		// a different inflation.
		view.findViewById(R.id.spinnerLayout).setPadding(5, 0, 5, 0);

		TextView partQuantity = (TextView)view.findViewById(R.id.part_quantity);

		// Only some layouts contain the selector image, so it is checked for first. The row at the
		// selected position shows it, and other rows hide it with INVISIBLE, which keeps its
		// space.
		boolean hasSelector = view.findViewById(R.id.selector) != null;
		if(hasSelector) {
			ImageView selector = (ImageView)view.findViewById(R.id.selector);
			
			if(position == selected) {
				selector.setVisibility(View.VISIBLE);
			} else {
				selector.setVisibility(View.INVISIBLE);
			}
		}

		// The closed spinner shows stopped over all for position 0, e.g. 3/10. Positions above
		// 5 leave the count text as inflated.
		switch(position) {
		case 0:
			partQuantity.setText(String.valueOf(stopped) + "/"
					+ String.valueOf(all));
			break;
		case 1:
			partQuantity.setText(String.valueOf(stopped));
			break;
		case 2:
			partQuantity.setText(String.valueOf(finished));
			Log.i("list_count","getView = " + partQuantity.getText().toString());
			break;
		case 3:
			partQuantity.setText(String.valueOf(seeding));
			break;
		case 4:
			partQuantity.setText(String.valueOf(downloads));
			break;
		case 5:
			partQuantity.setText(String.valueOf(paused));
			break;
		}

		return view;
	}

	/**
	 * Fills the count for drop-down rows, where position 0 shows the all alone, e.g. 10.
	 */
	public View setCountText(View view, int position) {

		TextView partQuantity = (TextView)view.findViewById(R.id.part_quantity);
		switch(position) {
		case 0:
			partQuantity.setText(String.valueOf(all));
			break;
		case 1:
			partQuantity.setText(String.valueOf(stopped));
			break;
		case 2:
			partQuantity.setText(String.valueOf(finished));
			break;
		case 3:
			partQuantity.setText(String.valueOf(seeding));
			break;
		case 4:
			partQuantity.setText(String.valueOf(downloads));
			break;
		case 5:
			partQuantity.setText(String.valueOf(paused));
			break;
		}

		return view;
	}

	/**
	 * A negative value is ignored and the previous count stays, e.g. setAllCount(-1) after 10
	 * leaves 10; the other setters work the same way.
	 */
	public void setAllCount(int all) {
		if(all >= 0) {
			this.all = all;
		}
	}

	public void setStoppedCount(int stopped) {
		if(stopped >= 0) {
			this.stopped = stopped;
		}
	}

	public void setSeedingCount(int seeding) {
		if(seeding >= 0) {
			this.seeding = seeding;
		}
	}

	/**
	 * Stops at 0: with all at 0, a call leaves it at 0. The other decrements have the same floor.
	 */
	public void decrementAll() {
		if(this.all  >= 1 ) {
			this.all --;
		}
	}

	/**
	 * Increments have no upper bound check.
	 */
	public void incrementAll() {
		this.all ++;
	}

	public void decrementStopped() {
		if(this.stopped  >= 1 ) {
			this.stopped --;
		}
	}

	public void incrementStopped() {
		this.stopped ++;
	}

	public void decrementSeeding() {
		if(this.seeding >= 1 ) {
			this.seeding --;
		}
	}

	public void incrementSeeding() {
		this.seeding ++;
	}

	public void decrementFinished() {
		if(this.finished  >= 1 ) {
			this.finished--;
			Log.i("list_count","seed -- = " + finished);
		}
	}

	public void incrementFinished() {
		this.finished ++;
		Log.i("list_count","seed ++ = " + finished);
	}

	public void decrementDownloads() {
		if(this.downloads >= 1 ) {
			this.downloads--;
		}
	}

	public void incrementDownloads() {
		this.downloads ++;
	}

	public void decrementPaused() {
		if(this.paused  >= 1 ) {
			this.paused--;
		}
	}

	public void incrementPaused() {
		this.paused ++;
	}

	public void setDownloadsCount(int downloads) {
		if(downloads >= 0) {
			this.downloads = downloads;
		}
	}

	public void setPausedCount(int paused) {
		if(paused >= 0) {
			this.paused = paused;
		}
	}

	/**
	 * Not range-checked; a position that matches no row leaves every selector hidden.
	 */
	public void setSelected(int position) {
		this.selected = position;
	}

	public int getSelected() {
		return this.selected;
	}



}
