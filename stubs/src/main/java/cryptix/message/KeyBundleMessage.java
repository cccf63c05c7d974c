/*
 * Stand-in for the key bundle message of the Cryptix OpenPGP library, which no registry serves:
 * one key ring read by MessageFactory.
 */
package cryptix.message;

import cryptix.pki.KeyBundle;

public class KeyBundleMessage {
    private final KeyBundle bundle;

    public KeyBundleMessage(KeyBundle bundle) {
        this.bundle = bundle;
    }

    public KeyBundle getKeyBundle() {
        return bundle;
    }
}
