/*
 * Carries a PIN request to a callback handler and the entered values back to the caller. The
 * constructor fixes the operation, the attempt count and which kinds of code are asked for. The
 * handler stores the entered and new values through setPin and setNewPin, and the caller reads
 * copies of them and can overwrite the stored arrays with clearPins.
 */
package cft.isd.security.sks.utils.callbacks;

import javax.security.auth.callback.Callback;

/**
 * Asks of password user name, accepts new and repeated values for updating;
 * answers card password or indicates that operation is aborted
 * 
 */
public class PinCodeCallback implements Callback {
	
	public static final int INITIALIZE = 0;
	public static final int ACCEPT = 1;
	public static final int CHANGE = 2;
	public static final int UNLOCK = 3;
	public static final int UNLOCK_WITH_INIT = 4;

	public static final int UNUSED_CODE = 0;
	public static final int PIN_CODE = 1;
	public static final int PUK_CODE = 2;
	public static final int USER_CODE = 3;
	public static final int ADMIN_CODE = 4;

	private String prompt;
	private int operationType;
	/**
	 * Not range-checked; any int is accepted and returned as given.
	 */
	private int attempts;
	private char[] inputPin;
	private char[] newPin;
	private int pinCode;
	private int newPinCode;


	/**
	 * Delegates with a null prompt, so getPrompt returns null for callbacks built this way.
	 */
	public PinCodeCallback(int operationType, int attempts, int pinCode, int newPinCode) {
		this(null, operationType, attempts, pinCode, newPinCode);
	}

	public PinCodeCallback(String prompt, int operationType, int attempts, int pinCode, int newPinCode) {
		// The operation must lie in INITIALIZE..UNLOCK_WITH_INIT (0..4), and both code kinds must
		// lie in UNUSED_CODE..ADMIN_CODE (0..4); for example, operationType 5 throws.
		if ((operationType < INITIALIZE || operationType > UNLOCK_WITH_INIT) 
				|| (pinCode < UNUSED_CODE || pinCode > ADMIN_CODE)
				|| (newPinCode < UNUSED_CODE || newPinCode > ADMIN_CODE)) {
			throw new IllegalArgumentException();
		}
		this.prompt = prompt;
		this.operationType = operationType;
		this.attempts = attempts;
		this.pinCode = pinCode;
		this.newPinCode = newPinCode;
	}

	public String getPrompt() {
		return prompt;
	}

	public int getOperationType() {
		return operationType;
	}

	public int getAttempts() {
		return attempts;
	}

	public int getPinCode() {
		return pinCode;
	}

	public int getNewPinCode() {
		return newPinCode;
	}

	/**
	 * Keeps a copy, so later edits to the caller's array do not reach the stored PIN, and
	 * clearPins never touches the caller's array.
	 */
	public void setPin(char[] pin) {
		inputPin = (pin == null) ? null: pin.clone();
	}

	public char[] getPin() {
		return (inputPin == null) ? null: inputPin.clone();
	}

	public void setNewPin(char[] pin) {
		newPin = (pin == null) ? null: pin.clone();
	}

	public char[] getNewPin() {
		return (newPin == null) ? null: newPin.clone();
	}

	/**
	 * Fills the stored arrays with spaces but keeps them, so getPin afterwards returns a
	 * space-filled array of the same length, not null. Copies handed out earlier by the getters
	 * are left as they were.
	 */
	public void clearPins() {
		if (inputPin != null) {
			for (int i = 0; i < inputPin.length; i++) {
				inputPin[i] = ' ';
			}
		}
		if (newPin != null) {
			for (int i = 0; i < newPin.length; i++) {
				newPin[i] = ' ';
			}
		}
	}
}
