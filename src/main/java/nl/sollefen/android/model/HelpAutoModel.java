/*
 * Base for REST-synced models: it appends device_id and a hashed security_key to every sync URL,
 * and reads a POST response's id from the text after its first colon.
 */
package nl.sollefen.android.model;

import me.nortavel.rad.smodel.SModel;
import me.nortavel.rad.smodel.util.Util;

public class HelpAutoModel extends SModel{
	@Override
	public String getSyncUrl(int _syncMethod) {
		String result = super.getSyncUrl(_syncMethod);
		
		String hashTarget = "SALT_PREFIX_PLACEHOLDER" + Util.getDeviceID() + "SALT_SUFFIX_PLACEHOLDER";
				
		return result + "?device_id="+Util.getDeviceID()+"&security_key="+Util.hashString(hashTarget);
	}

	@Override
	protected long readIdFromPost(String _resultSource) {
		// With no colon, indexOf gives -1, so the whole response is parsed.
		String idString = _resultSource.substring(_resultSource.indexOf(":")+1);
		long result = Long.parseLong(idString);
		return result; 
	}
}
