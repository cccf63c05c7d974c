/*
 * Drives the program's smart-card requests through Host.call, whose replies are JSON strings. A
 * request that opens a PIN dialog runs through open as a Future. The test fills that dialog by its
 * title with Ui.enter, answers message boxes with box, and then reads the reply with Ui.answer.
 * newCards restarts the program before each test and sets English, so titles and messages match
 * the strings here.
 */
package cft.isd.sksj.core;

import static cft.isd.sksj.host.Host.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import cft.isd.sksj.host.Host;
import cft.isd.sksj.host.TestCa;
import cft.isd.ui.view.impl.swing.Ui;

import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

/**
 * The smart card functions from JSON requests on the sks-layer's software cards, the PIN dialogs
 * answered from here. Each test starts the program anew, so its cards are new ones without codes.
 */
public class CardTest {

    /**
     * One PIN, one PUK and the title of the access dialog, reused across the tests.
     */
    private static final String PIN = "1234", PUK = "87654321", ACCESS = "Access to the smart card";

    /** A dialog left open holds the host: the test fails instead of waiting for ever. */
    @Rule
    public Timeout timeout = Timeout.seconds(60);

    @Before
    public void newCards() throws Exception {
        // Its reply is not checked, while destroy and init must each answer with an empty object.
        Host.call("resetError");
        assertEquals("{}", Host.call("destroy"));
        assertEquals("{}", Host.call("init"));
        assertEquals("{}", Host.call("setLanguage", "en"));
    }

    /**
     * The call runs through Ui.open, so the test thread stays free to answer the dialogs the call
     * opens.
     */
    private static Future<String> open(String method, Object... args) {
        return Ui.open(() -> Host.call(method, args));
    }

    /** Answers a message box and returns its text. */
    private static String box(String title, String button) throws Exception {
        Window w = Ui.window(title);
        // The text is read before the button is pressed.
        String text = Ui.text(w);
        Ui.press(w, button);
        return text;
    }

    /** The first accept of a new card sets its PIN and PUK. */
    private static void setCodes() throws Exception {
        Future<String> r = open("acceptCard");
        // Each enter passes the new code and its repetition.
        Ui.enter("Set the PIN code", PIN, PIN);
        Ui.enter("Set the PUK code", PUK, PUK);
        assertEquals("{}", Ui.answer(r));
    }

    @Test
    public void acceptCardAndItsCodeRules() throws Exception {
        Future<String> r = open("acceptCard");
        // After each error box the same dialog asks again, so the next enter goes to the same
        // title.
        Ui.enter("Set the PIN code", "", "");
        assertEquals("Enter the new PIN code", box("Error", "OK"));
        Ui.enter("Set the PIN code", PIN, "1235");
        assertEquals("The new code and its repetition do not match", box("Error", "OK"));
        // Nine characters, one more than the limit of 8.
        Ui.enter("Set the PIN code", "123456789", "123456789");
        assertEquals("The new PIN code can't be longer than 8 characters", box("Error", "OK"));
        Ui.enter("Set the PIN code", PIN, PIN);
        Ui.enter("Set the PUK code", PUK, PUK);
        assertEquals("{}", Ui.answer(r));
        // clean ends the card session: the next accept asks the PIN
        assertEquals("{}", Host.call("clean"));
        r = open("acceptCard");
        Ui.enter(ACCESS, "");
        assertEquals("Enter the PIN code", box("Error", "OK"));
        Ui.enter(ACCESS, PIN);
        assertEquals("{}", Ui.answer(r));
        Host.call("clean");
        r = open("acceptCard");
        // Cancelling the access dialog ends the call with code 1000.
        Ui.press(Ui.window(ACCESS), "Cancel");
        assertEquals("{\"code\":1000,\"text\":\"Operation cancelled by user\"}", Ui.answer(r));
    }

    @Test
    public void wrongPinsLockTheCardAndThePukUnblocksIt() throws Exception {
        setCodes();
        Host.call("clean");
        Future<String> r = open("acceptCard");
        // Three wrong PINs are tried. The first two each give a Retry box, with 2 and then 1
        // attempts left, and the third ends the call with an error reply holding 0.
        Ui.enter(ACCESS, "0000");
        assertEquals("Wrong code. Attempts left: 2", box("Smart card", "Retry"));
        Ui.enter(ACCESS, "0000");
        assertEquals("Wrong code. Attempts left: 1", box("Smart card", "Retry"));
        Ui.enter(ACCESS, "0000");
        assertTrue(Ui.answer(r).contains("Wrong code. Attempts left: 0"));
        r = open("acceptCard");
        // A blocked PIN is reported before any dialog asks for a code.
        assertEquals("The code is blocked", box("Smart card", "OK"));
        assertTrue(Ui.answer(r).contains("The code is blocked"));
        r = open("unblockPIN");
        // unblockPIN takes the PUK, then the new PIN twice; the new PIN 5555 then opens the card.
        Ui.enter("Unblock the PIN code", PUK, "5555", "5555");
        assertEquals("{}", Ui.answer(r));
        r = open("acceptCard");
        Ui.enter(ACCESS, "5555");
        assertEquals("{}", Ui.answer(r));
    }

    @Test
    public void changePinAndPuk() throws Exception {
        setCodes();
        // Argument 1 selects the PIN and 2 the PUK; 3 is refused at once, with no dialog.
        Future<String> r = open("changePIN", 1);
        Ui.enter("Change the PIN code", PIN, "4321", "4321");
        assertEquals("{}", Ui.answer(r));
        r = open("changePIN", 2);
        Ui.enter("Change the PUK code", "1111", "2222", "2222");
        // One wrong PUK leaves 9 attempts, and the next call with the right PUK still succeeds.
        assertTrue(Ui.answer(r).contains("Wrong code. Attempts left: 9"));
        r = open("changePIN", 2);
        Ui.enter("Change the PUK code", PUK, "2222", "2222");
        assertEquals("{}", Ui.answer(r));
        assertTrue(Host.call("changePIN", 3).contains("Unsupported pin number"));
        // the card checks the new codes
        Host.call("clean");
        r = open("acceptCard");
        Ui.enter(ACCESS, "4321");
        assertEquals("{}", Ui.answer(r));
        r = open("unblockPIN");
        // Unblocking takes the changed PUK 2222 and sets the PIN back to 1234, though the PIN was
        // not blocked.
        Ui.enter("Unblock the PIN code", "2222", PIN, PIN);
        assertEquals("{}", Ui.answer(r));
    }

    @Test
    public void cardTypeInfoAndChoiceOfCard() throws Exception {
        assertEquals("e-token GOST smart-card type", value(Host.call("getCardType")));
        List<String> serials = new ArrayList<>();
        // Serial numbers are pulled from the JSON with a regular expression over word characters;
        // two different cards are expected.
        Matcher m = Pattern.compile("\"serialNumber\":\"(\\w+)\"").matcher(Host.call("getCardsInfo"));
        while (m.find()) {
            serials.add(m.group(1));
        }
        assertEquals(2, serials.size());
        assertNotEquals(serials.get(0), serials.get(1));
        String info = Host.call("getCardInfo");
        // Before any choice is made, the first card, in reader 1, is the current one.
        assertTrue(info, info.contains(serials.get(0)) && info.contains("\"reader\":\"SKS soft token reader 1\""));
        // setCardByHandle takes a card type index and a serial number. An unknown serial such as
        // "00" is reported as "no card 5:00".
        assertEquals("{}", Host.call("setCardByHandle", 5, serials.get(1)));
        info = Host.call("getCardInfo");
        assertTrue(info, info.contains(serials.get(1)) && info.contains("\"cardTypeIndex\":5"));
        assertTrue(Host.call("setCardByHandle", 5, "00").contains("no card 5:00"));
    }

    @Test
    public void importKeyFromTheCardOfEitherProvider() throws Exception {
        setCodes();
        // Providers 0 and 8 put their certificates in the RSA and the GOST signing slots of the
        // same card, as the container list then shows.
        int[] providers = {0, 8};
        String[] certs = new String[2];
        for (int i = 0; i < 2; i++) {
            assertEquals("{\"result\":{\"type\":\"boolean\",\"value\":true}}", Host.call("setProvider", providers[i]));
            // The request from genRequestCert is issued by the test CA, and the certificate is
            // stored back with putCert.
            certs[i] = TestCa.b64(TestCa.issue(TestCa.request(value(Host.call("genRequestCert", 3, "CN=Card key " + i + ",C=RU", "")))));
            assertEquals("{\"result\":{\"type\":\"boolean\",\"value\":true}}", Host.call("putCert", 1, certs[i]));
        }
        String list = Host.call("getCardContainers");
        assertTrue(list, list.contains("\"rsaSignCert\":\"" + certs[0]) && list.contains("\"gostSignCert\":\"" + certs[1]));
        // clean ends the card session and forgets the key: importing it asks the PIN once
        Host.call("clean");
        for (int i = 0; i < 2; i++) {
            Host.call("setProvider", providers[i]);
            Future<String> r = open("importKey", 1);
            // Only the first import asks for the PIN, since the card session it opens also serves
            // the second provider.
            if (i == 0) {
                Ui.enter(ACCESS, PIN);
            }
            assertEquals("{\"result\":{\"type\":\"boolean\",\"value\":true}}", Ui.answer(r));
            assertEquals(certs[i], value(Host.call("getCert", 1)));
        }
    }

    @Test
    public void cardContainers() throws Exception {
        setCodes();
        Host.call("setProvider", 8);
        // The two requests create both GOST keys, in container 1 only.
        value(Host.call("genRequestCert", 3, "CN=Card sign,C=RU", ""));
        value(Host.call("genRequestCert", 2, "CN=Card crypt,C=RU", ""));
        String list = Host.call("getCardContainers");
        assertTrue(list, list.startsWith("{\"list\":[{\"type\":\"cardContainer\",\"id\":1,\"rsaSignKeyPresent\":false,\"rsaCryptKeyPresent\":false,"
                + "\"gostSignKeyPresent\":true,\"gostCryptKeyPresent\":true,") && !list.contains("\"id\":2"));
        assertEquals("{}", Host.call("setCardContainer", 1));
        assertTrue(Host.call("setCardContainer", 7).contains("no container 7"));
        // flags keep the keys of their bits: 4 the GOST signing key
        assertEquals("{}", Host.call("deleteCardContainer", 1, 4));
        list = Host.call("getCardContainers");
        assertTrue(list, list.contains("\"gostSignKeyPresent\":true,\"gostCryptKeyPresent\":false"));
        // Flags 0 keep no key, so the container disappears and the list is empty.
        assertEquals("{}", Host.call("deleteCardContainer", 1, 0));
        assertEquals("{\"list\":[]}", Host.call("getCardContainers"));
    }
}
