/*
 * Stand-in for the message factory of the Cryptix OpenPGP library, which no registry serves:
 * reads the OpenPGP key rings of a stream, armored or binary, with BouncyCastle.
 */
package cryptix.message;

import cryptix.pki.KeyBundle;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;

import org.bouncycastle.openpgp.PGPKeyRing;
import org.bouncycastle.openpgp.PGPUtil;
import org.bouncycastle.openpgp.bc.BcPGPObjectFactory;

public class MessageFactory {

    private MessageFactory() {
    }

    public static MessageFactory getInstance(String format) throws MessageException {
        if (!"OpenPGP".equals(format))
            throw new MessageException("Unsupported format: " + format);
        return new MessageFactory();
    }

    /** A KeyBundleMessage for each key ring of the stream. */
    public Collection generateMessages(InputStream in) throws MessageException, IOException {
        Collection result = new ArrayList();
        BcPGPObjectFactory factory = new BcPGPObjectFactory(PGPUtil.getDecoderStream(in));
        for (Object o; (o = factory.nextObject()) != null;) {
            if (!(o instanceof PGPKeyRing))
                throw new MessageException("Not a key ring: " + o.getClass().getName());
            result.add(new KeyBundleMessage(new KeyBundle((PGPKeyRing) o)));
        }
        return result;
    }
}
