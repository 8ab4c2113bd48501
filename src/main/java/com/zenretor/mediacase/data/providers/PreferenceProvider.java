/*
 * Stores typed app settings in a private SharedPreferences file, keying each value by the name of
 * its PreferenceType. setPreference and getPreference pick string, boolean or int storage for each
 * type, both under this object's lock. A context may be missing at construction, so getPref
 * retries on each use; until one exists, writes are dropped and reads give defaults of null, true
 * or 0.
 */
package com.zenretor.mediacase.data.providers;

import android.content.Context;
import android.content.SharedPreferences;

import com.zenretor.mediacase.data.Configuration;

public class PreferenceProvider {

	/**
	 * Set by the constructor, or later by getPref once a current context exists.
	 */
	SharedPreferences pref = null;

	public PreferenceProvider() {
		if (Configuration.getCurrentContext() != null) {
			pref = Configuration.getCurrentContext().getSharedPreferences(
					"smartmediacontrol", Context.MODE_PRIVATE);
		}
	}

	protected SharedPreferences getPref() {
		if (pref == null && Configuration.getCurrentContext() != null) {
			pref = Configuration.getCurrentContext().getSharedPreferences(
					"smartmediacontrol", Context.MODE_PRIVATE);
		}

		return pref;
	}

	/**
	 * pVal must be a Boolean for FIRSTTIMER, an Integer for the four int types and a String for
	 * the rest, or the cast throws ClassCastException; a null Boolean or Integer fails when
	 * unboxed. A null type matches no branch and is ignored, and a new constant needs a branch
	 * here and in getPreference.
	 */
	public void setPreference(final PreferenceType pType, Object pVal) {
		synchronized (this) {	
			if (pType == PreferenceType.TMDBBASEURL) {
				setString(pType, (String) pVal);
			} else if (pType == PreferenceType.TMDBPOSTERSIZES) {
				setString(pType, (String) pVal);
			} else if (pType == PreferenceType.WATCHEDFOLDERSDLNA) {
				setString(pType, (String) pVal);
			} else if (pType == PreferenceType.WATCHEDFOLDERSDRIVE) {
				setString(pType, (String) pVal);
			} else if (pType == PreferenceType.GOOGLEDRIVEACCOUNT) {
				setString(pType, (String) pVal);
			} else if (pType == PreferenceType.LCE) {
				setString(pType, (String) pVal);
			} else if (pType == PreferenceType.FIRSTTIMER) {
				setBoolean(pType, (Boolean) pVal);
			} else if (pType == PreferenceType.PARENTALCONTROL) {
				setString(pType, (String) pVal);
			} else if (pType == PreferenceType.PARENTALCONTROLACCESS) {
				setString(pType, (String) pVal);
			} else if (pType == PreferenceType.WATCHED) {
				setString(pType, (String) pVal);
			} else if (pType == PreferenceType.NEWTERMSANDPRIVACY) {
				setInt(pType, (Integer) pVal);
			} else if (pType == PreferenceType.FIRSTTIMEBROWSEDLNA) {
				setInt(pType, (Integer) pVal);
			} else if (pType == PreferenceType.FIRSTTIMEBROWSEDRIVE) {
				setInt(pType, (Integer) pVal);
			} else if (pType == PreferenceType.FIRSTTIMEAPP) {
				setInt(pType, (Integer) pVal);
			} else if (pType == PreferenceType.LASTUSEDRENDERER) {
				setString(pType, (String) pVal);
			}
		}
	}

	/**
	 * Returns a String, a Boolean or a boxed Integer matching the types in setPreference, so
	 * callers cast the result to that same type.
	 */
	public Object getPreference(final PreferenceType pType) {
		Object ret = null;
		synchronized (this) {
			if (pType == PreferenceType.TMDBBASEURL) {
				ret = getString(pType);
			} else if (pType == PreferenceType.TMDBPOSTERSIZES) {
				ret = getString(pType);
			} else if (pType == PreferenceType.WATCHEDFOLDERSDLNA) {
				ret = getString(pType);
			} else if (pType == PreferenceType.WATCHEDFOLDERSDRIVE) {
				ret = getString(pType);
			} else if (pType == PreferenceType.GOOGLEDRIVEACCOUNT) {
				ret = getString(pType);
			} else if (pType == PreferenceType.LCE) {
				ret = getString(pType);
			} else if (pType == PreferenceType.FIRSTTIMER) {
				ret = getBoolean(pType);
			} else if (pType == PreferenceType.PARENTALCONTROL) {
				ret = getString(pType);
			} else if (pType == PreferenceType.PARENTALCONTROLACCESS) {
				ret = getString(pType);
			} else if (pType == PreferenceType.WATCHED) {
				ret = getString(pType);
			} else if (pType == PreferenceType.NEWTERMSANDPRIVACY) {
				ret = getInt(pType);
			} else if (pType == PreferenceType.FIRSTTIMEBROWSEDLNA) {
				ret = getInt(pType);
			} else if (pType == PreferenceType.FIRSTTIMEBROWSEDRIVE) {
				ret = getInt(pType);
			} else if (pType == PreferenceType.FIRSTTIMEAPP) {
				ret = getInt(pType);
			} else if (pType == PreferenceType.LASTUSEDRENDERER) {
				ret = getString(pType);
			}
		}
		return ret;
	}

	private String getString(final PreferenceType pType) {
		String val = null;
		if (getPref() != null) {
			// The key is the constant name, so renaming a constant leaves its stored value unread.
			val = getPref().getString(pType.toString(), null);
		}
		return val;
	}

	private void setString(final PreferenceType pType, final String val) {
		if (getPref() != null) {
			SharedPreferences.Editor editor = getPref().edit();
			// commit writes to storage before returning, so the call blocks the calling thread.
			editor.putString(pType.toString(), val).commit();
		}
	}

	private Boolean getBoolean(final PreferenceType pType) {
		// The default true means FIRSTTIMER reads true until false is stored.
		Boolean val = true;
		if (getPref() != null) {
			val = getPref().getBoolean(pType.toString(), true);
		}
		return val;
	}

	private void setBoolean(final PreferenceType pType, final Boolean val) {
		if (getPref() != null) {
			SharedPreferences.Editor editor = getPref().edit();
			editor.putBoolean(pType.toString(), val).commit();
		}
	}

	private int getInt(final PreferenceType pType) {
		// Int types that were never stored read 0.
		int val = 0;
		if (getPref() != null) {
			val = getPref().getInt(pType.toString(), 0);
		}
		return val;
	}

	private void setInt(final PreferenceType pType, final int val) {
		if (getPref() != null) {
			SharedPreferences.Editor editor = getPref().edit();
			editor.putInt(pType.toString(), val).commit();
		}
	}
	
	/**
	 * Each constant name is the stored key, so the order here does not affect stored values.
	 */
	public enum PreferenceType {
		FIRSTTIMER, TMDBBASEURL, TMDBPOSTERSIZES, WATCHEDFOLDERSDLNA, WATCHED, WATCHEDFOLDERSDRIVE, GOOGLEDRIVEACCOUNT, PARENTALCONTROL, 
		PARENTALCONTROLACCESS, LCE, NEWTERMSANDPRIVACY, FIRSTTIMEBROWSEDRIVE, FIRSTTIMEBROWSEDLNA, FIRSTTIMEAPP, LASTUSEDRENDERER;
	}
	
}
