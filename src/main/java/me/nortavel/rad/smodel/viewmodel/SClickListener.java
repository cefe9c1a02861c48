/*
 * Callback through which the list adapter reports the model of a tapped row.
 */
package me.nortavel.rad.smodel.viewmodel;

import me.nortavel.rad.smodel.SModel;

public interface SClickListener {
	
	public void onClick(SModel _sModel);
}
