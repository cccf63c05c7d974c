package cft.isd.security.sks.utils.callbacks;

import cft.isd.security.sks.utils.callbacks.ifaces.SkippedCallback;

import javax.security.auth.callback.Callback;

/**
 * Callback used to display a message informing that key had been generated and asks to save it.
 * Could be processed by a GUI window.
 * 
 */
public class GenKeySkippedCallback implements SkippedCallback, Callback {

	public static final int FILE_SYSTEM_CONTAINER = 1;
	public static final int SMART_CARD_CONTAINER = 2;

	private String prompt;
	private int container;
	/**
	 * This stays false until a handler calls setSkipped.
	 */
	private boolean skipped;

	public GenKeySkippedCallback(String prompt, int container) {
		// container must be FILE_SYSTEM_CONTAINER or SMART_CARD_CONTAINER, and the prompt must be
		// non-empty. Otherwise an exception with no message is thrown.
		if (prompt == null || prompt.length() == 0 || container < 1 || container > 2) {
			throw new IllegalArgumentException();
		}
		this.prompt = prompt;
		this.container = container;
	}

	public String getPrompt() {
		return prompt;
	}

	public int getContainer() {
		return container;
	}

	public void setSkipped(boolean value) {
		skipped = value;
	}

	@Override
	public boolean isSkipped() {
		return skipped;
	}
}
