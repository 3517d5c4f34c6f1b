/*
 * Receiver of raw message bytes that can also release its resources.
 */
package shu.gear.applauncher;

public interface MessageHandler {

	void onMessage(byte[] data);

	void dispose();
}
