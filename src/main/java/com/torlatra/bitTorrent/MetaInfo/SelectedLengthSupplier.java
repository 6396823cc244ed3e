/*
 * Supplies the total byte length of the owner's selected files on demand, and returns 0 when the
 * owner is not active.
 */
package com.torlatra.bitTorrent.MetaInfo;

import com.torlatra.atorrent.utils.ValueSupplier;

class SelectedLengthSupplier implements ValueSupplier{

	final InfoDictionary owner;
	
	SelectedLengthSupplier(InfoDictionary owner)
	{
		this.owner = owner;
	}
	@Override
	public Object get() {
		return computeSelectedLength();
	}
	
	/**
	 * Rereads each file's selected flag on every call, so later calls to setSelected change the
	 * result.
	 */
	public Long computeSelectedLength()
	{
		long length = 0;			
		if(owner.getActive())
		{
			for(int i = 0 ; i < owner.files.length ; i++)
				if(owner.getFile(i).getSelected())
					length += owner.getFile(i).getLength();
		}
		return length;
	}

}
