/*
 * Unchecked exception that stores the constructor's message in its own field and returns it from
 * getMessage, ignoring the superclass message.
 */
package com.miverex.finance.open.banking.consent.mgt.berlin.v100.mgt.exception;

@SuppressWarnings("serial")
public class TimestampInvalidException extends RuntimeException {

	private String message;

	public TimestampInvalidException (String msg)	{
	    message = msg;
	}

	@Override
	public String getMessage() {
	    return message;
	}
}
