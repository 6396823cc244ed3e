/*
 * Holds one user-data value, set either directly or through a label registered with addMapping,
 * and records whether it is valid. setValue and setValueUnknown both re-run validate after
 * changing state.
 */
package com.obderen.clientapi;

import java.util.HashMap;
import java.util.Map;

/**
 * A value counts as valid when it is non-null or marked unknown.
 * Initially it is unset, which is invalid.
 */

public class UserDataProp {
	boolean unknown;
	boolean valid;
	Object value;
	Map map = new HashMap();
	
	public void setValue(Object propValue) {
		value = propValue;
		validate();
	}
	
	public void setValueFromString(String selectedStr) {
		// A label with no mapping sets the value to null, which is invalid unless the value is
		// also marked unknown.
		if( map.containsKey(selectedStr) ){
			setValue(map.get(selectedStr));
		} else {
			setValue(null);
		}
	}
	
	public Object getValue() {
		return value;
	}
	
	public boolean isNullValue(){
		return value == null;
	}
	
	public void setValueUnknown(boolean unknown){
		this.unknown = unknown;
		validate();
	}

	public boolean isUnknownValue(){
		return unknown;
	}

	protected void validate() {
		setIsValidValue(!isNullValue() || isUnknownValue());		
	}

	protected void setIsValidValue(boolean valid) {
		this.valid = valid;
	}
	
	public boolean isValidValue(){
		return valid;
	}
	
	public void addMapping(String label, Object value){
		// Null labels are ignored; registering the same label again replaces the earlier value.
		if( label != null ){
			map.put(label, value);
		}
	}
}
