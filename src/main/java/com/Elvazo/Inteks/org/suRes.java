/*
 * Holds a command's stdout text and stderr text, both empty by default.
 */
package com.Elvazo.Inteks.org;

public class suRes
{
	public String Result = "";
	public String Error = "";
}
