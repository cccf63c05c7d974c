/*
 * Stand-in for the message exception of the Cryptix OpenPGP library, which no registry serves: the type only.
 */
package cryptix.message;

public class MessageException extends Exception {
    public MessageException(String message) {
        super(message);
    }
}
