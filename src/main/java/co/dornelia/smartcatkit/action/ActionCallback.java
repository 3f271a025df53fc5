/*
 * Listener notified when a device action starts and when it finishes.
 */
package co.dornelia.smartcatkit.action;

public interface ActionCallback {

	void onActionStart();

	void onActionFinish();
}
