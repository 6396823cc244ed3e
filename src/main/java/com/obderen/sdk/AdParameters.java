package com.obderen.sdk;

import android.net.Uri;

import com.obderen.clientapi.ObderenHttpApiParameters;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds two string-to-string maps. OBDEREN entries are sent as separate request pairs, and USER
 * entries are packed into one query string.
 */
public class AdParameters {
	private static final String TAG = "obderen.AdParameters";

	protected HashMap obderenParameters = new HashMap();
	protected HashMap userParameters = new HashMap();

	public enum AdParametersType {
		OBDEREN, USER,
	}

	public AdParameters() {
		ObderenLogger.v(TAG, "Created blank adParameters");
	}

	/**
	 * Each JSON argument is parsed on its own. Malformed OBDEREN JSON leaves that map empty while
	 * the USER map is still filled, and vice versa.
	 */
	public AdParameters(String jsonObderenParameters, String jsonUserParameters) {
		super();
		ObderenLogger.v(TAG, "Created adParameters with "+jsonObderenParameters+" and "+jsonUserParameters);
		try {
			JSONObject obj = new JSONObject(jsonObderenParameters);
			HashMap hm = new HashMap();
			Iterator keys = obj.keys();
			while(keys.hasNext()) {
				String key = (String)keys.next();
				hm.put(key,obj.getString(key));
			}
			setObderenParameters(hm);
		} catch (JSONException e) {
			ObderenLogger.v(TAG, "Error creating ObderenParams from JSON: "+e.getMessage());
		}

		try {
			JSONObject obj = new JSONObject(jsonUserParameters);
			HashMap hm = new HashMap();
			Iterator keys = obj.keys();
			while(keys.hasNext()) {
				String key = (String)keys.next();
				hm.put(key,obj.getString(key));
			}
			setUserParameters(hm);

		} catch (JSONException e) {
			ObderenLogger.v(TAG, "Error creating UserParams from JSON: "+e.getMessage());
		}
	}

	public HashMap getObderenParameters() {
		return obderenParameters;
	}
	/**
	 * Builds a form-style query from the user map, each key and value escaped. For example,
	 * {"age":"30","g":"m"} gives "age=30&g=m". Pair order follows HashMap iteration and is not fixed.
	 */
	public String getUserParametersString() {
		Uri.Builder ub = new Uri.Builder();
		for(Object key : userParameters.keySet()) {
			String value = (String)userParameters.get(key);
			ub.appendQueryParameter((String)key,value);
		}
		return ub.build().getEncodedQuery();
	}

	public String getObderenParametersString() {
		return "";
	}

	public HashMap getUserParameters() {
		return userParameters;
	}

	public void setObderenParameters(HashMap parameters) {
		setParameters(AdParametersType.OBDEREN, parameters);
	}
	public void setUserParameters(HashMap parameters) {
		setParameters(AdParametersType.USER, parameters);
	}

	/**
	 * Replaces rather than merges. The old entries are cleared and the given map's entries are
	 * copied in, so later edits to the caller's map do not show here.
	 */
	private void setParameters(AdParametersType parameterType, HashMap parameters) {
		switch (parameterType) {
		case OBDEREN:
			obderenParameters.clear();
			obderenParameters.putAll(parameters);
			break;
		case USER:
			userParameters.clear();
			userParameters.putAll(parameters);
			break;
		default:
			break;
		}	
	}

	/**
	 * Keys and values in both maps must be Strings, or the casts below throw ClassCastException.
	 * The user map becomes a single "optionalParams" pair, and empty maps add nothing.
	 */
	public void copyTo(ObderenHttpApiParameters params) {
		if(userParameters != null && userParameters.size() > 0) {
			params.addNameValuePair("optionalParams", getUserParametersString());
		}
		if(obderenParameters != null && obderenParameters.size() > 0) {
			for(Object name : obderenParameters.keySet()) {
				Object value = obderenParameters.get(name);
				params.addNameValuePair((String)name, (String)value);
			}
		}
	}

	public void clear() {
		obderenParameters.clear();
		userParameters.clear();
	}
}
