/*
 * Declares the two calls a host activity answers for its fragments: going back and setting the
 * title.
 */
package com.lanmetra.util;

/**
 * What a host activity offers its fragments.
 */
public interface ActivityController
{
	void goBack();

	void setTitle(String title);
}
