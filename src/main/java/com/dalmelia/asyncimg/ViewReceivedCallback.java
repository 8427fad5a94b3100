package com.dalmelia.asyncimg;

/**
 * The interface of the receiver of the runnable handler for the view.
 */
public interface ViewReceivedCallback {

	/**
	 * Receives the runnable handler for the view.
	 * 
	 * @param displayer
	 */
	void onDisplayerReceived(Displayer displayer);

	/**
	 * Receives the runnable handler that releases the image resources.
	 * 
	 * @param releaser
	 */
	void onReleaseDisplayer(ImageReleaser releaser);

}
