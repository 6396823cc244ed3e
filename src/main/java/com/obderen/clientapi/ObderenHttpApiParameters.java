/*
 * Collects ordered name/value pairs and renders them either as a UTF-8 query string prefixed with
 * "?" or as a form-encoded POST entity. append merges another set into this one, adding only pairs
 * not already present.
 */
package com.obderen.clientapi;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

public class ObderenHttpApiParameters {
	/**
	 * Insertion order is the order in the encoded output; addNameValuePair accepts repeated names.
	 */
	final List nameValuePairs; 
	
	public ObderenHttpApiParameters() {
		nameValuePairs = new ArrayList(1);
	}

	public void addNameValuePair(String name, String value) {
		nameValuePairs.add(new BasicNameValuePair(name, value));
	}
	
	String getEncodedParameters() {
		return "?" + URLEncodedUtils.format(nameValuePairs, "utf-8");
	}

	void append(ObderenHttpApiParameters toAppend) {
		if( toAppend == null ){
			return;
		}
		
		List<NameValuePair> valuesToAppend = toAppend.nameValuePairs;
		for( NameValuePair pair : valuesToAppend ){
			// contains compares both name and value. With siteId=7 already present, an incoming
			// siteId=7 is skipped, but siteId=8 is added beside it.
			if( ! nameValuePairs.contains(pair) ){
				nameValuePairs.add(pair);
			}
		}
	}

	public HttpEntity getEncodedEntity() throws UnsupportedEncodingException {
		// No charset is given here, so the entity uses the library default rather than the UTF-8
		// used for the query string.
		return new UrlEncodedFormEntity(nameValuePairs);
	}

	@Override
	public String toString() {
		return getEncodedParameters();
	}
}
