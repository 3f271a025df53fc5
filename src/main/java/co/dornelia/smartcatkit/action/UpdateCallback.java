package co.dornelia.smartcatkit.action;

/**
 * Progress callback for a firmware upgrade, called in the order start, progress steps, finish.
 */
public interface UpdateCallback {

	/**
	 * Start upgrade
	 */
	void updateStart();

	/**
	 * Update progress
	 *
	 * @param progress Upgrade progress
	 */
	void updateProgress(float progress);

	/**
	 * End upgrade
	 */
	void updateFinish();
}
