/*
 * Limits a value to the range a to b; if a exceeds b, the result is a.
 */
package com.cylafen.tilecollapse;

public class Utils {
	
	public int clamp (int x, int a, int b)
	{
		int y = x;
		if (y > b) y = b;
		if (y < a) y = a;
		return y;
	}

	public float clampF (float x, float a, float b)
	{
		float y = x;
		if (y > b) y = b;
		if (y < a) y = a;
		return y;
	}

}
