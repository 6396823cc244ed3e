package com.torlatra.torrent.prof;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Spinner adapter over fixed labels. Positions 0 to 5 show total, completed, seeds, downloading,
 * peers and failed beside the label.
 */
public class DownloadsCallback extends ArrayAdapter
{
	/**
	 * Returns the label string, the same as getItemName.
	 */
	@Override
	public Object getItem(int pos) {
		return getItemName(pos);
	}


	/**
	 * Setters and decrements never take a counter below zero; increments have no upper bound.
	 */
	private int total = 0;
	private int completed = 0;
	private int downloading = 0;
	private int seeds = 0;
	private int peers = 0;
	private int failed = 0;
	private int selected = 0;

	public DownloadsCallback(Context context, int resource,
			int textViewResourceId, String[] objects) {
		super(context, resource, textViewResourceId, objects);
	}

	public String getItemName(int position) {
		return (String) super.getItem(position);
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		View view = super.getDropDownView(position, convertView, parent);
		return setCountText(view, position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);
		view.findViewById(R.id.spinnerLayout).setPadding(5, 0, 5, 0);

		TextView partQuantity = (TextView)view.findViewById(R.id.part_quantity);

		// Only some row layouts contain the selector. It is shown only on the selected position,
		// and INVISIBLE keeps its space in the other rows.
		boolean selector = view.findViewById(R.id.selector) != null;
		if(selector) {
			ImageView selector2 = (ImageView)view.findViewById(R.id.selector);
			
			if(position == selected) {
				selector2.setVisibility(View.VISIBLE);
			} else {
				selector2.setVisibility(View.INVISIBLE);
			}
		}

		// The closed spinner shows completed over total for position 0, e.g. 3/10. Positions above
		// 5 leave the count text as inflated.
		switch(position) {
		case 0:
			partQuantity.setText(String.valueOf(completed) + "/"
					+ String.valueOf(total));
			break;
		case 1:
			partQuantity.setText(String.valueOf(completed));
			break;
		case 2:
			partQuantity.setText(String.valueOf(seeds));
			Log.i("list_count","getView = " + partQuantity.getText().toString());
			break;
		case 3:
			partQuantity.setText(String.valueOf(downloading));
			break;
		case 4:
			partQuantity.setText(String.valueOf(peers));
			break;
		case 5:
			partQuantity.setText(String.valueOf(failed));
			break;
		}

		return view;
	}

	/**
	 * Fills the count for drop-down rows, where position 0 shows the total alone, e.g. 10.
	 */
	public View setCountText(View view, int position) {

		TextView partQuantity = (TextView)view.findViewById(R.id.part_quantity);
		switch(position) {
		case 0:
			partQuantity.setText(String.valueOf(total));
			break;
		case 1:
			partQuantity.setText(String.valueOf(completed));
			break;
		case 2:
			partQuantity.setText(String.valueOf(seeds));
			break;
		case 3:
			partQuantity.setText(String.valueOf(downloading));
			break;
		case 4:
			partQuantity.setText(String.valueOf(peers));
			break;
		case 5:
			partQuantity.setText(String.valueOf(failed));
			break;
		}

		return view;
	}

	public void setTotal(int total) {
		// A negative value is ignored and the previous count stays.
		if(total >= 0) {
			this.total = total;
		}
	}

	public void setCompleted(int completed) {
		if(completed >= 0) {
			this.completed = completed;
		}
	}

	public void setDownloading(int downloading) {
		if(downloading >= 0) {
			this.downloading = downloading;
		}
	}

	public void decrementTotal() {
		if(this.total  >= 1 ) {
			this.total --;
		}
	}

	public void incrementTotal() {
		this.total ++;
	}

	public void decrementCompleted() {
		if(this.completed  >= 1 ) {
			this.completed --;
		}
	}

	public void incrementCompleted() {
		this.completed ++;
	}

	public void decrementDownloading() {
		if(this.downloading >= 1 ) {
			this.downloading --;
		}
	}

	public void incrementDownloading() {
		this.downloading ++;
	}

	public void decrementSeeds() {
		if(this.seeds  >= 1 ) {
			this.seeds--;
			Log.i("list_count","seed -- = " + seeds);
		}
	}

	public void incrementSeeds() {
		this.seeds ++;
		Log.i("list_count","seed ++ = " + seeds);
	}

	public void decrementPeers() {
		if(this.peers >= 1 ) {
			this.peers--;
		}
	}

	public void incrementPeers() {
		this.peers ++;
	}

	public void decrementFailed() {
		if(this.failed  >= 1 ) {
			this.failed--;
		}
	}

	public void incrementFailed() {
		this.failed ++;
	}

	/**
	 * No range check; a value outside 0 to 5 leaves every selector hidden.
	 */
	public void setSelected(int i) {
		this.selected = i;
	}

	public int getSelected() {
		return this.selected;
	}



}
