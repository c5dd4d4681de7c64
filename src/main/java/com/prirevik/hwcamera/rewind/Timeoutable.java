/*
 * Contract for a view that hides itself after a settable delay.
 */
package com.prirevik.hwcamera.rewind;

public interface Timeoutable {
	
	public void setTimeout(long msec);
	public void scheduleTimeout();
	public void cancelPendingTimeout();
	
	public boolean isBusy();

}
