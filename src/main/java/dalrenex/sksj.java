package dalrenex;

import cft.isd.security.sks.SKS;
import cft.isd.security.sks.cert.CertificatesStoreManager;
import cft.isd.security.sks.consts.SKS_CARD_PROD_TYPE;
import cft.isd.security.sks.utils.callbacks.MessageUIYNCallback;
import cft.isd.security.sks.utils.callbacks.PinCodeCallback;

import java.io.ByteArrayOutputStream;
import java.util.List;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;

/**
 * Static entry points. Each gui_ method fills a PinCodeCallback through the SKS callback handler,
 * copies the results into caller buffers as zero-terminated bytes, then clears the pins in the
 * callback.
 */
public final class sksj {

    // FORBIDDEN TO CREATE INSTANCE
    private sksj() {
    }

    /**
     * @return ROOT and CA certificates.
     */
    public static byte[][] get_ca_cers() {
        List<byte[]> certificates = CertificatesStoreManager.getROOT();
        // The CA entries are appended to the list getROOT returns, so that list must accept
        // additions.
        certificates.addAll(CertificatesStoreManager.getCA());
        return certificates.toArray(new byte[0][]);
    }

    /**
     * @return ROOT and CA certificates concatenated into one byte array, or an empty array on error
     */
    public static byte[] get_root_cers() {
        // Any failure returns an empty array, never partial data.
        try (ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {
            List<byte[]> rootCerts = CertificatesStoreManager.getROOT();
            writeToBAOS(rootCerts, outputStream);
            List<byte[]> caCerts = CertificatesStoreManager.getCA();
            writeToBAOS(caCerts, outputStream);
            return outputStream.toByteArray();
        } catch (Exception ignore) {
            return new byte[0];
        }
    }

    private static void writeToBAOS(List<byte[]> bytesList, ByteArrayOutputStream outputStream) {
        // Certificates are concatenated with no separator. An entry that fails to write is
        // skipped.
        for (byte[] bytes : bytesList) {
            try {
                outputStream.write(bytes);
            } catch (Exception ignore) {
            }
        }
    }


    /**
     * Shows a message box through the SKS callback handler.
     *
     * @param lpText    - the message to be displayed
     * @param lpCaption - the dialog box title.
     * @param uType     - the contents and behavior of the dialog box: the low 4 bits select the buttons,
     *                  the next 4 bits select the icon.
     *                  <p>
     *                  Buttons: <code>MB_OK</code> == <code>0</code>, <code>MB_OKCANCEL</code> == <code>0x00000001</code>,
     *                  <code>MB_YESNO</code> == <code>0x00000004</code>, <code>MB_RETRYCANCEL</code> == <code>0x00000005</code>.
     *                  <p>
     *                  Icons: <code>MB_ICONQUESTION</code> == <code>0x00000020</code>, <code>MB_ICONWARNING</code> == <code>0x00000030</code>,
     *                  <code>MB_ICONINFORMATION</code> == <code>0x00000040</code>.
     * @return the selected button, or <code>0</code> on error
     */
    public static int MessageBox(String lpText, String lpCaption, int uType) {
        // Example: 0x24 gives optionType 0x04 and messageType 0x20. Bits above 0xFF are dropped.
        int optionType = uType & 0x0F;
        int messageType = uType & 0xF0;
        CallbackHandler handler = SKS.getCallbackHandler();
        try {
            MessageUIYNCallback mc = new MessageUIYNCallback(lpCaption, lpText, optionType, messageType);
            handler.handle(new Callback[]{mc});
            return mc.getSelection();
        } catch (Throwable t) {
            // Any Throwable, including a missing handler, is reported as 0.
            return 0;
        }
    }

    /**
     * Requests a new initial code from the user.
     * <p>
     * If <code>pin_number</code> is <code>PIN_NUMBER.PUK_CODE</code> the PUK code is requested, otherwise the PIN code.
     *
     * @param pin_number - code number
     * @param retries    - retries left
     * @param pin_value  - buffer for the zero-terminated new code
     * @throws Throwable
     */
    public static void gui_accept_initial_pin(int pin_number, int retries, byte[] pin_value) throws Throwable {
        // Any number other than PUK_CODE asks for the PIN. Only the new code is copied back.
        int codeType = pin_number == PIN_NUMBER.PUK_CODE ? PinCodeCallback.PUK_CODE : PinCodeCallback.PIN_CODE;
        PinCodeCallback pc = new PinCodeCallback(PinCodeCallback.INITIALIZE, retries, PinCodeCallback.UNUSED_CODE, codeType);
        CallbackHandler handler = SKS.getCallbackHandler();
        handler.handle(new Callback[]{pc});
        convertToAcceptCode(pc.getNewPin(), pin_value);
        pc.clearPins();
    }

    /**
     * Requests the current code from the user.
     *
     * @param pin_number - code number
     * @param retries    - retries left for this code
     * @param reason     - the reason why an access to the card is requested
     * @param pin        - buffer for the zero-terminated code
     * @throws Throwable
     */
    public static void gui_accept_pin(int pin_number, int retries, String reason, byte[] pin) throws Throwable {
        // Any number other than USER_CODE asks for the PIN.
        int codeType = pin_number == PIN_NUMBER.USER_CODE ? PinCodeCallback.USER_CODE : PinCodeCallback.PIN_CODE;
        PinCodeCallback pc = new PinCodeCallback(reason, PinCodeCallback.ACCEPT, retries, codeType, PinCodeCallback.UNUSED_CODE);
        CallbackHandler handler = SKS.getCallbackHandler();
        handler.handle(new Callback[]{pc});
        convertToAcceptCode(pc.getPin(), pin);
        pc.clearPins();
    }

    /**
     * Requests the unlock code and, if <code>admin_code</code> can hold one, a new code.
     *
     * @param card_type  - card type
     * @param retries    - retries left for the code
     * @param user_code  - buffer for the zero-terminated unlock code
     * @param admin_code - buffer for the zero-terminated new code
     * @throws Throwable
     */
    public static void gui_unlock_pin(int card_type, int retries, byte[] user_code, byte[] admin_code) throws Throwable {
        boolean isRuToken = isRuToken(card_type);
        // An admin_code of length 1 holds only the terminator, so only the unlock code is asked
        // for (UNLOCK). A longer buffer also asks for a new code (UNLOCK_WITH_INIT).
        int operation = admin_code.length > 1 ? PinCodeCallback.UNLOCK_WITH_INIT : PinCodeCallback.UNLOCK;
        int acceptCodeType = isRuToken ? PinCodeCallback.ADMIN_CODE : PinCodeCallback.PUK_CODE;
        int initialCodeType = isRuToken ? PinCodeCallback.USER_CODE : PinCodeCallback.PIN_CODE;
        PinCodeCallback pc = new PinCodeCallback(operation, retries, acceptCodeType, initialCodeType);
        CallbackHandler handler = SKS.getCallbackHandler();
        handler.handle(new Callback[]{pc});
        convertToAcceptCode(pc.getPin(), user_code);
        convertToAcceptCode(pc.getNewPin(), admin_code);
        pc.clearPins();
    }

    /**
     * Requests the current code and a new code for changing a code.
     *
     * @param card_type  - card type and access permissions
     * @param pin_number - number of the code to change
     * @param retries    - retries left for this code
     * @param pin        - buffer for the zero-terminated current code
     * @param pin_new    - buffer for the zero-terminated new code
     * @throws Throwable
     */
    public static void gui_change_pin(int card_type, int pin_number, int retries, byte[] pin, byte[] pin_new) throws Throwable {
        boolean isRuToken = isRuToken(card_type);
        boolean isAdmin = isAdmin(card_type);
        // Example: PUK_CODE on a ruToken gives ADMIN_CODE and ADMIN_CODE; PIN_CODE with admin
        // rights on another card gives ADMIN_CODE and PIN_CODE.
        int acceptCodeType = PIN_NUMBER.PUK_CODE == pin_number
                ? (isRuToken ? PinCodeCallback.ADMIN_CODE : PinCodeCallback.PUK_CODE)
                : (isAdmin ? PinCodeCallback.ADMIN_CODE : PinCodeCallback.PIN_CODE);
        int initialCodeType = PIN_NUMBER.PIN_CODE == pin_number
                ? (isRuToken ? PinCodeCallback.USER_CODE : PinCodeCallback.PIN_CODE)
                : (isRuToken ? PinCodeCallback.ADMIN_CODE : PinCodeCallback.PUK_CODE);
        PinCodeCallback pc = new PinCodeCallback(PinCodeCallback.CHANGE, retries, acceptCodeType, initialCodeType);
        CallbackHandler handler = SKS.getCallbackHandler();
        handler.handle(new Callback[]{pc});
        convertToAcceptCode(pc.getPin(), pin);
        convertToAcceptCode(pc.getNewPin(), pin_new);
        pc.clearPins();
    }

    /**
     * At most length-1 entries are copied and a terminator is always written, so acceptCode needs
     * at least one element. Buffer length 5 and code "123456" give "1234\0". A null value gives an
     * empty string.
     */
    private static void convertToAcceptCode(char[] value, byte[] acceptCode) {
        if (value == null) {
            acceptCode[0] = 0;
            return;
        }
        int N = Math.min(acceptCode.length - 1, value.length);
        for (int i = 0; i < N; i++) {
            acceptCode[i] = new String(value).getBytes()[i];
        }
        acceptCode[N] = 0;
    }

    private static boolean isRuToken(int card_type) {
        // The low byte of card_type holds the product type, e.g. 0x0105 gives 0x05.
        int sks_card_prod_type = card_type & 0x0000FF;
        return (SKS_CARD_PROD_TYPE.CARD_TYPE_ETOKEN_RUTOKEN.getTypeId() == sks_card_prod_type);
    }

    private static boolean isAdmin(int card_type) {
        // The second byte holds the access permissions; any nonzero value counts as admin, e.g.
        // 0x0105 is admin.
        int sks_card_access_permissions = card_type & 0x00FF00;
        return (0 != sks_card_access_permissions);
    }

}
