/*
 * Checked exception that carries only a message.
 */
package com.peltaren.android.hs3;

public class CommandException extends Exception {

	static final long serialVersionUID = 0l;
	public CommandException(String message) {
		super(message);
	}
	
}
