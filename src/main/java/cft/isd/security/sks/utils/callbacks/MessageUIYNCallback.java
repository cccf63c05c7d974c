/*
 * Carries a message box request to a callback handler and the button the handler picks back to the
 * caller. The constructor fixes the title, text, button set and icon. The handler then stores its
 * answer with setSelection, and the caller reads it with getSelection.
 */
package cft.isd.security.sks.utils.callbacks;

import javax.security.auth.callback.Callback;

/**
 * A callback that used to display Message with textual label and buttons: YES, NO and some others. 
 * It also contains answers codes.
 * 
 */
public class MessageUIYNCallback implements Callback {

	public static final int MB_OK = 0;
	public static final int MB_RETRY_CANCEL = 5;

	public static final int MB_ICON_NO = 0;
	public static final int MB_ICON_EXCLAMATION = 0x00000030;

	public static final int ID_ERR = 0;
	public static final int ID_OK = 1;
	public static final int ID_CANCEL = 2;
	public static final int ID_RETRY = 4;

	private String title;
	private String message;
	private int optionType;
	private int messageType;

	/**
	 * Stays 0, which equals ID_ERR, until a handler calls setSelection, so reading it from a
	 * callback no handler answered yields ID_ERR.
	 */
	private int selection;

	/**
	 * The title is not checked and may be null. The message must be non-empty, and the option and
	 * message types must each be one of their two listed constants; for example, passing
	 * MB_ICON_EXCLAMATION as optionType throws.
	 */
	public MessageUIYNCallback(String title, String message, int optionType, int messageType) {
		if (message == null || message.length() == 0) {
			throw new IllegalArgumentException("Message must be not null and not empty");
		}
		if (!(optionType == MB_OK || optionType == MB_RETRY_CANCEL)) {
			throw new IllegalArgumentException("Illegal option type, " + optionType);
		}
		if (!(messageType == MB_ICON_NO || messageType == MB_ICON_EXCLAMATION)) {
			throw new IllegalArgumentException("Illegal message type, " + messageType);
		}
		this.title = title;
		this.message = message;
		this.optionType = optionType;
		this.messageType = messageType;
	}

	public String getTitle() {
		return title;
	}

	public String getMessage() {
		return message;
	}

	public int getOptionType() {
		return optionType;
	}

	public int getMessageType() {
		return messageType;
	}

	public void setSelection(int selection) {
		this.selection = selection;
	}

	public int getSelection() {
		return selection;
	}
}
