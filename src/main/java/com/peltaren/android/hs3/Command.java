package com.peltaren.android.hs3;

/**
 * One entry of the InputHandler queue: a command name, its value and an error text.
 */
public class Command {

	private String cmd;
	private String value;
	private String error;

	public Command(String cmd, String value, String error) {
		this.cmd = cmd;
		this.value = value;
		this.error = error;
	}

	public String getCmd() {
		return cmd;
	}

	public String getValue() {
		return value;
	}

	public void setCmd(String cmd) {
		this.cmd = cmd;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public void setError(String error) {
		this.error = error;
	}
}
