package com.elmerel.common.modules;

/**
 * Has no state. Its methods never return normally.
 */
public class UnsupportedStub
{
	// Always throws a NullPointerException.
	public void execute() {
		throw null;
	}

	// Unsupported too: fails the same way as execute().
	public void close() {
		execute();
	}
}
