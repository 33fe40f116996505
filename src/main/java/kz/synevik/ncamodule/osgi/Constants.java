/*
 * Holds shared colours for buttons and labels and the fixed Russian-language texts for the signing
 * dialog, the storage type choice, the device choice and the password prompt, as public static
 * constants.
 */
package kz.synevik.ncamodule.osgi;

import java.awt.Color;

public class Constants {

	/**
	 * The colour fields are static finals, so every user shares one instance of each; the RGB
	 * values here are the only place they are defined.
	 */
	public static final Color BUTTON_BACKGROUND_COLOR = new Color(58, 103, 127);
	public static final Color BUTTON_FOREGROUND_COLOR = Color.WHITE;
	public static final Color LABEL_FOREGROUND_COLOR = new Color(90, 90, 90);

	public static final String UI_CANCEL_BUTTON_TEXT = "Отмена";
	public static final String UI_SIGN_TITLE_TEXT = "Подписание";
	public static final String UI_SIGN_BUTTON_TEXT = "Подписать";
	public static final String UI_SIGN_DATA_LABEL_TEXT = "Подпись данных";
	public static final String UI_STORAGE_TYPE_LABEL_TEXT = "Тип хранилища:";
	public static final String UI_CHOOSE_TOKEN_TITLE_TEXT = "Выбор устройства";
	public static final String UI_CHOOSE_TOKEN_LABEL_TEXT = "Выберите устройство:";

	public static final String UI_ENTER_PASSWORD_OF_STORAGE_LABEL_TEXT = "Введите пароль на хранилище ключей:";

}
