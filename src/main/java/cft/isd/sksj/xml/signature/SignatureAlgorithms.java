package cft.isd.sksj.xml.signature;

import cft.isd.security.sks.ProviderFactory;
import cft.isd.security.sks.SKS;
import cft.isd.security.sks.consts.SKS_PROVIDER;
import cft.isd.security.sks.provider.SKSProvider;

import java.security.Provider;
import java.security.Security;
import java.util.HashMap;
import java.util.Map;

/**
 * Which SKS provider signs and verifies by an XML-DSig signature method.
 */
public final class SignatureAlgorithms {

    private static final Map<String, String> jcaNames = new HashMap<String, String>() {{
        put("http://www.w3.org/2000/01/xmldsig/rsa-sha1", "SHA1withRSA");
        put("http://www.w3.org/2000/09/xmldsig#rsa-sha1", "SHA1withRSA");
        put("http://www.w3.org/2001/04/xmldsig-more#gostr34102001-gostr3411", "GOST3411withGOST3410EL");
        put("http://www.w3.org/2001/04/xmldsig-more#gostr34102012-gostr34112012-256", "GOST3411_2012_256withGOST3410_2012_256");
        put("http://www.w3.org/2001/04/xmldsig-more#gostr34102012-gostr34112012-512", "GOST3411_2012_512withGOST3410_2012_512");
    }};

    private SignatureAlgorithms() {
    }

    /**
     * The current provider when it has the method's algorithm, else the first installed provider
     * that has it; null for an unknown method or when none has it.
     */
    public static SKS_PROVIDER selectAppropriateProvider(String sigMethodURI) {
        String algorithm = jcaNames.get(sigMethodURI);
        if (algorithm == null) {
            return null;
        }
        SKSProvider current = SKS.getCurrentProvider();
        if (current != null && current.getService("Signature", algorithm) != null) {
            return current.getSKSInfo();
        }
        for (SKS_PROVIDER p : ProviderFactory.getInstallProvidersList()) {
            Provider provider = Security.getProvider(p.getName());
            if (provider != null && provider.getService("Signature", algorithm) != null) {
                return p;
            }
        }
        return null;
    }
}
