/*
 * Orders file rows by size, smallest first; loadFiles uses it to sort the files within each
 * folder.
 */
package com.torlatra.torrent.prof;

import java.util.Comparator;

class FileInfoComparator implements Comparator{

	final FilesTabAdapter adapter;
	
	FileInfoComparator(FilesTabAdapter adapter){
		this.adapter = adapter;
	}
	
	@Override
	public int compare(Object lhs, Object rhs) {
		return compareBySize( (FileInfoPackEx)lhs, (FileInfoPackEx)rhs );
	}

	public int compareBySize(FileInfoPackEx lhs, FileInfoPackEx rhs){
		if (lhs.getSize() == rhs.getSize())
			return 0;
		// Returns only -1, 0 or 1.
		return (lhs.getSize() > rhs.getSize() ) ? 1 : -1;
	}

}
