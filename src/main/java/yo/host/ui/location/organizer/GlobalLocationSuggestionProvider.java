/*
 * Serves location search suggestions through the parent provider, except on TV devices, where
 * every query returns a null cursor and only the device flag is logged.
 */
package yo.host.ui.location.organizer;

import android.database.Cursor;
import android.net.Uri;

import lib.base.DeviceProfile;
import app.core.Log;

public class GlobalLocationSuggestionProvider extends LocationSuggestionProvider {

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		Log.info("GlobalLocationSuggestionProvider.query(), DeviceProfile.isTv=" + DeviceProfile.isTv);
		if (DeviceProfile.isTv) {
			return null;
		}

		return super.query(uri, projection, selection, selectionArgs, sortOrder);
	}
}
