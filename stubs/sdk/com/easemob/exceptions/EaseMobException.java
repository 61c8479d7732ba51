/* Stand-in for the chat SDK's EaseMobException (the SDK and its service can't be had): thrown by
 * the stand-in chat manager when the chat relay refuses a call or cannot be reached. */
package com.easemob.exceptions;

public class EaseMobException extends Exception {

	private static final long serialVersionUID = 1L;

	public EaseMobException(String message) {
		super(message);
	}
}
