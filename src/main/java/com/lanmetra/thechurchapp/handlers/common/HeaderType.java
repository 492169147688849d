/*
 * Three header choices for a table row; NONE shows no header.
 */
package com.lanmetra.thechurchapp.handlers.common;

/**
 * The section header a table row gets: its position number, its date, or none.
 */
public enum HeaderType
{
	POSITION,
	DATE,
	NONE
}
