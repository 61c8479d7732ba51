/*
 * Single-method callback whose untyped argument each receiver casts to whatever its sender passes.
 */
package com.alnovia.yzx.itf;

public interface ObjectRunnable {

	public void run(Object obj);

}
