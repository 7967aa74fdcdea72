package com.elmerel.common.modules;

/**
 * Has no state. Its only method never returns normally.
 */
public class UnsupportedStub
{
	// Always throws a NullPointerException.
	public void execute() {
		throw null;
	}
}
