package com.melvarex.mozzo;

/** Thrown when the storage has less free space than a file about to be written needs. */
public class MozzoNotEnoughSpaceException extends Exception {

	private static final long serialVersionUID = 1L;

	public MozzoNotEnoughSpaceException(String message) {
		super(message);
	}
}
