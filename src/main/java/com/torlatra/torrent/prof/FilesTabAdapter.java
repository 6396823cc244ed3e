/*
 * Shows a download's files as an indented tree in a flat list. loadFiles turns the flat file stack
 * into a header row for each parent folder, followed by that folder's files sorted by size, with
 * files that have no parent last. applyCheckState pushes a checkbox change down to child rows and
 * up to ancestor folders, and sends the client service a message for each incomplete file it
 * touches. getView draws a row from its level, its selection and the current DownloadInfo, which
 * setDownloadInfo replaces on each refresh. While notifyLocked is set, as the drag controller does
 * when a drag starts, redraw requests are dropped.
 */
package com.torlatra.torrent.prof;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mobeta.android.dslv.DragSortListView;
import com.torlatra.atorrent.utils.ServiceBinder;
import com.torlatra.bitTorrent.DownloadInfo;
import com.torlatra.bitTorrent.DownloadInfo.FileInfoPack;
import com.torlatra.bitTorrent.DownloadInfo.FileInfoStack;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

class FilesTabAdapter extends ArrayAdapter<FileInfoPackEx> {
	
	final Context context;

	/**
	 * Each file row's fileIndex is a position in this object's file stack, so a replacement must
	 * list the same files in the same order.
	 */
	DownloadInfo downloadInfo;
	
	boolean notifyLocked = false;
	
	public FilesTabAdapter(Context context, int textViewResourceId,
			ArrayList<FileInfoPackEx> objects, boolean difficultyMode, DownloadInfo downloadInfo) {
		super(context, textViewResourceId, objects);

		this.context = context;
		
		this.downloadInfo = downloadInfo;
		
	}	
	
	/**
	 * A null stack leaves the rows as they are. Otherwise the rows are rebuilt from scratch, and
	 * each file lands in exactly one group, since its parent is either null or in the folder list.
	 */
	public void loadFiles(FileInfoStack files){
		if (files != null){
			clear();
			
			ArrayList<String> folders = new ArrayList<String>();		
			for (int i=0; i < files.getCount(); i++){
				String folder = new File(files.getPack(i).getPath()).getParent();
				if (folder != null && !folders.contains(folder))
					folders.add(folder);
			}			
			
			// A parent path sorts before any longer path it prefixes, so the level loop below need
			// only look at earlier entries.
			Collections.sort(folders); // нужно для понимания вложенности
			folders.add(null); // добавляем папку для откровенно файлов без папок
			
			for (int i=0; i < folders.size(); i++){
				String folder = folders.get(i);
				int level = 0;
				// The null entry gets no header, so files without a parent stay at level 0.
				if ( folder != null && !folder.equals("")){					
					// заголовок папки с пометкой уровня вложенности
					String title = folder;
					// Every earlier folder that holds this one adds one level, and the title
					// becomes the rest after its path. Example: with "a" and "a/b", "a/b" gets
					// level 1 and title "b"; "ab" stays at level 0.
					for (int j=0; j < i; j++){
						if (folder.indexOf(folders.get(j) + File.separator) == 0){
							// Matches come shortest first, so the last one, the nearest ancestor,
							// sets the title: with "a", "a/b" and "a/b/c", "a/b/c" gets level 2
							// and title "c".
							title = folder.substring(folders.get(j).length() + 1);
							level++;
						}
					}
					
					// fileIndex -1 marks a header row; the files under it are drawn one level
					// deeper.
					this.add(new FileInfoPackEx(new FileInfoPack(folder, -1L, true), title, level, -1));
					level++;
				}
				ArrayList<FileInfoPackEx> items = new ArrayList<FileInfoPackEx>();
				for (int j=0; j < files.getCount(); j++){
					FileInfoPack pack = new FileInfoPack(files.getPack(j)); //TODO оптимизировать
					File file = new File(pack.getPath());
					String filefolder = file.getParent();
					boolean equals = false;
					if (folder == null)
						equals = (filefolder == null);
					else if (filefolder != null && filefolder.equals(folder))
						equals = true;
					if (equals){
						String title = file.getName();
						// j is the file's position in the stack, later used for size, progress,
						// completion and service messages.
						items.add(new FileInfoPackEx(pack, title, level, j));
					}
				}
				// сортировка по размеру
				Collections.sort(items, new FileInfoComparator(FilesTabAdapter.this));
				
				// добавляем в общий список
				for (int j=0; j < items.size(); j++){					
					this.add(items.get(j));
				}
			}
			// снимаем флаг с папки, если есть хотя бы один потомок без флага
			for(int i=0; i<this.getCount(); i++){
				if (getItem(i).isFolder()){
					boolean allChecked = true;
					for (int j=0; j<this.getCount(); j++){
						if (!getItem(j).isSelected() && !getItem(j).isFolder()) {
							if (getItem(j).getPath().indexOf(getItem(i).getPath() + File.separator) == 0 ){
								allChecked = false;
								break;
							}
						}
					}
					if (!allChecked)
						getItem(i).setSelected(false);
				}
			}
		}	
	}	
	
	// установка флага с учетом наследования и генерацией события
	void applyCheckState(FileInfoPackEx item, boolean checked, boolean ignoreParent, boolean parentClick){
		item.setSelected(checked);
		// Complete files and folder rows only change their row flag here; no message is sent for
		// them.
		if (!item.isFolder() && !isComplete(item.fileIndex)){		
			// 16 — команда смены флага загрузки файла
			Message msg = Message.obtain(null, 16, downloadInfo.getInfoId(), item.fileIndex);
			msg.getData().putBoolean("download", checked);			
			// Needs MainView.instance to be set when the box is clicked.
			MainView.instance.clientService.send(msg);
			
			//помечаем возможно еще не загруженное, но выбранное пользователем, чтобы статус
			// был согласованным пока оно не попало в периодичный список обновлений
			downloadInfo.getFiles().getPack(item.fileIndex).setSelected(checked);
			notifyDataSetChanged();
		}
		if (item.isFolder()) {
			// Children are matched by exact parent path, so only direct rows recurse; subfolder
			// rows then recurse themselves, reaching the whole subtree.
			for (int i=0; i < getCount(); i++){					
				FileInfoPackEx child = getItem(i);
				if (item.getPath().equals(new File(child.getPath()).getParent())){
					applyCheckState(child, checked, true, parentClick);
				}
			}				
		}
		if (!ignoreParent){
			// согласуем флаги папок-предков
			if (!checked){
				for(int i=0; i<this.getCount(); i++){
					if (getItem(i).isFolder() && item.getPath().indexOf(getItem(i).getPath() + File.separator) == 0 ){
						getItem(i).setSelected(false);
					}
				}
			} else {
				// Checking marks an ancestor folder only when none of its direct children is left
				// unselected. The deepest folders come first, so a re-checked subfolder counts
				// for the folders above it.
				for(int i=this.getCount()-1; i>=0; i--){
					if (getItem(i).isFolder() && item.getPath().indexOf(getItem(i).getPath() + File.separator) == 0 ){
						boolean allChecked = true;
						for(int j=0; j<this.getCount(); j++){
							// Folder rows count too, so a still-unchecked subfolder keeps its
							// parent unchecked.
							if (!getItem(j).isSelected()) {
								if (new File(getItem(j).getPath()).getParent() != null && new File(getItem(j).getPath()).getParent().equals(getItem(i).getPath())
								){
									allChecked = false;
									break;
								}
							}
						}
						if (allChecked)
							getItem(i).setSelected(true);
					}
				}
			}
		}
		notifyDataSetChanged();
	}
	
	/**
	 * Reuses convertView when given; a recycled row keeps the state of the item it showed before,
	 * so its views are set again for every item, not only on inflation.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {		
		View row = convertView;
		
		FileInfoPackEx item = getItem(position);
		
		if (row == null)
		{
			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			row = inflater.inflate(R.layout.file_info_item, null);			
		}
		if (item != null)
		{
			int level = item.level;
			
			TextView titleText = (TextView)row.findViewById(R.id.filename);		
			titleText.setText(item.name);
			titleText.setTypeface( item.isFolder() ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
			// Folders, selected files and complete files use the theme's main_text_color, or black
			// if it does not resolve; only unselected incomplete files turn gray.
			if ((item.isFolder() || item.isSelected() || isComplete(item.fileIndex)))
				titleText.setTextColor(context.getTheme().obtainStyledAttributes(new int[] { R.attr.main_text_color }).getColor(0, Color.BLACK));
			else
				titleText.setTextColor(Color.GRAY);
			
			ProgressBar progress = (ProgressBar)row.findViewById(R.id.file_progress);
		
			View dragHandle = row.findViewById(R.id.drag_handle);
			
			TextView sizeText = (TextView)row.findViewById(R.id.size);
			if (item.isFolder()){
				sizeText.setVisibility(View.GONE);
				progress.setVisibility(View.GONE);
				dragHandle.setVisibility(View.GONE);
			} else {
				sizeText.setVisibility(View.VISIBLE);
				sizeText.setText(sizeText(item.fileIndex, item.isSelected() ? 1 : 0) );
				progress.setVisibility(View.VISIBLE);
				progress.setProgress(downloadInfo.getFileProgress(item.fileIndex));
				dragHandle.setVisibility(View.VISIBLE);
			}
			
			// Indent is level times a third of the icon's intrinsic width: a 48-pixel icon gives
			// 16 pixels per level, so level 2 gets a 32-pixel spacer.
			int imageWidth = row.getResources().getDrawable(R.drawable.ic_menu_exit).getIntrinsicWidth() / 3;
			LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(level * imageWidth, imageWidth);
			((LinearLayout)row.findViewById(R.id.space)).setLayoutParams(lParams);
			
			ImageView icon = (ImageView)row.findViewById(R.id.icon);
			
			CheckBox fCheckBox = (CheckBox)row.findViewById(R.id.checkbox);
			fCheckBox.setChecked(item.isSelected());					
			fCheckBox.setTag(item.getPath());
			// Complete files swap the checkbox for the icon and cannot be toggled; folder rows
			// always keep a checkbox.
			if (!item.isFolder() && isComplete(item.fileIndex)){
				fCheckBox.setVisibility(View.GONE);
				icon.setVisibility(View.VISIBLE);				
			}
			else{
				final FileInfoPackEx fitem = item;
				// The listener is set again on every bind, so a recycled checkbox acts on the item
				// now shown; v is already toggled when onClick runs.
				fCheckBox.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						applyCheckState(fitem, ((CheckBox)v).isChecked(), false, true);
					}
				});
				fCheckBox.setVisibility(View.VISIBLE);
				icon.setVisibility(View.GONE);
				if (item.isSelected())
					fCheckBox.setChecked(true);
				else
					fCheckBox.setChecked(false);
			}
			
			// Progress reads 0 for any row whose checkbox is unchecked, whether it is shown or
			// hidden.
			if (!fCheckBox.isChecked())
				progress.setProgress(0);
				
			// The streaming button is handled only from API 14 up; below that its view is left as
			// inflated.
			if (Build.VERSION.SDK_INT > 13){
				ImageView playStream = (ImageView)row.findViewById(R.id.file_play_stream);
				if (ServiceBinder.isStreamable(item.getPath()))
				{
					playStream.setVisibility(View.VISIBLE);
					
					// The tag holds the file's path on the storage, and it is read back by
					// playStreamClickListener.
					playStream.setTag(getFilePath(item.fileIndex));
					playStream.setOnClickListener(playStreamClickListener);
				}
				else
				{
					playStream.setVisibility(View.GONE);
				}
			}
		}
		
		return row;
	}

	/**
	 * Only zero versus non-zero matters: 0 gives the file's size, anything else the downloaded and
	 * total size (DownloadInfo.getFileSizeProgressText gives that text).
	 */
	private String sizeText(int pos, int selected){
		if (selected == 0){
			return downloadInfo.getFileSizeText(pos);
		}
		return downloadInfo.getFileSizeProgressText(pos);
	}
	
	/**
	 * Rows are built only while the list is empty, so later calls just redraw with the new
	 * progress and keep the current rows and their order.
	 */
	public void setDownloadInfo(DownloadInfo downloadInfo){
		this.downloadInfo = downloadInfo;
		if (getCount() == 0){
			loadFiles(downloadInfo.getFiles());
		}
		notifyDataSetChanged();
	}
	
	/**
	 * One listener serves every row; it reads the path from the clicked view's tag and stores it
	 * in ServiceBinder.streamPath before starting the stream.
	 */
	private OnClickListener playStreamClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			ServiceBinder.streamPath = v.getTag().toString();
			ServiceBinder.startStream(context, v.getTag().toString());
		}
	};
	
	public String getFilePath(int pos){
		// Joins the two parts by plain concatenation, with no separator added between them.
		return downloadInfo.getSavePath() + downloadInfo.getFiles().getPack(pos).getPath();
	}
	
	public boolean isComplete(int pos){
		return downloadInfo.isFileComplete(pos);
	}
	
	public com.mobeta.android.dslv.DragSortController createDragController(DragSortListView list){
		// The list has no drag-start callback: the float view is made when a drag starts, and the
		// rows stop redrawing from then until the drop.
		com.mobeta.android.dslv.DragSortController controller = new com.mobeta.android.dslv.DragSortController(list) {
			@Override
			public View onCreateFloatView(int position) {
				setNotifyLocked(true);
				return super.onCreateFloatView(position);
			}
		};
		// Dragging starts on touch-down on the handle view, which is hidden on folder rows, so
		// only file rows can be dragged; removal is off and reordering is on.
		controller.setDragHandleId(R.id.drag_handle);
		controller.setRemoveEnabled(false);
		controller.setSortEnabled(true);
		controller.setDragInitMode(com.mobeta.android.dslv.DragSortController.ON_DOWN);
		controller.setBackgroundColor(Color.GRAY);
		return controller;
	}
	
	public boolean isNotifyLocked(){
		return this.notifyLocked;
	}

	public void setNotifyLocked(boolean locked){
		this.notifyLocked = locked;
	}

	@Override
	public void notifyDataSetChanged() {
		if (!isNotifyLocked()){
			super.notifyDataSetChanged();
		}
	}

	DownloadInfo getDownloadInfo(){
		return downloadInfo;
	}
}
