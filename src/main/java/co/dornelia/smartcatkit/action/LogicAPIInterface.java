package co.dornelia.smartcatkit.action;

import co.dornelia.smartcatkit.model.CMDParams;

/**
 * Commands and live sensor readings for the mobile terminal, backed by messages sent through the
 * shared MessageClient.
 */
public interface LogicAPIInterface {

	/**
	 * Set the mobile terminal moving
	 *
	 * @param callback         Movement completion status callback
	 * @param enumDisplacement Displacement direction enum
	 */
	void cmdSetDisplacement(ActionCallback callback, CMDParams.Displacement enumDisplacement);

	/**
	 * Set the mobile terminal to play music
	 *
	 * @param callback Callback of completion status while playing
	 * @param musicID  Selected melody ID
	 */
	void cmdSetStartPlayMusic(ActionCallback callback, byte musicID);

	/**
	 * Set mobile terminal to stop music
	 */
	void cmdSetStopPlayMusic();

	/**
	 * Set the volume of the mobile terminal
	 *
	 * @param volume Volume level
	 */
	void cmdSetMusicVolume(byte volume);

	/**
	 * Update cat firmware
	 *
	 * @param filePath Absolute path of the selected firmware
	 * @param version  SystemVersion
	 * @param callback Update progress callback
	 */
	void updateFirmwareWithFileUrl(String filePath, CMDParams.SystemVersion version, UpdateCallback callback);

	/**
	 * Cat firmware upgrade
	 *
	 * @param firmwareData Updated data
	 * @param version      SystemVersion
	 * @param callback     Update progress callback
	 */
	void updateFirmwareWithData(byte[] firmwareData, CMDParams.SystemVersion version, UpdateCallback callback);

	/**
	 * Mobile terminal BLE pairing successful prompt tone
	 */
	void playBLEConnectedMusic();

	/**
	 * The mobile terminal enters the standby state to play the melody
	 */
	void playEnterStandbyMusic();

	/**
	 * Enter standby mode
	 */
	void enterStandbyMode();

	/**
	 * Enter remote control mode
	 */
	void enterRemoteControlMode();

	/**
	 * Enter program mode
	 */
	void enterProgramMode();

	/**
	 * Enter RFID mode
	 */
	void enterRFIDMode();

	/**
	 * Get mobile power status
	 */
	CMDParams.SystemEnergy getSystemEnergy();

	/**
	 * Live Infrared
	 */
	CMDParams.InfraredStatus getInfraredStatus();

	/**
	 * Live Ultrasound
	 */
	CMDParams.UltraSonic getSonic();

	/**
	 * Live Photosensitive
	 */
	CMDParams.PhotoSensitive getPhotoSensitive();

	/**
	 * Live RFID
	 */
	CMDParams.RFIDSN getRfidsn();
}
