/*
 * Returns a constant empty string from getUniqueID for every caller.
 */
package com.peltaren.android.hs3;

public class UniqueID {
	public String getUniqueID() {
		return "";
	}
}
