package com.selbero.azimov.exceptions;

/**
 * A user account could not be changed.
 */
public class AccountException extends Exception {

	public AccountException(String message) {
		super(message);
	}

}
