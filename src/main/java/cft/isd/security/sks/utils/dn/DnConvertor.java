package cft.isd.security.sks.utils.dn;

import cft.isd.tools.utils.StringUtils;

import java.util.HashMap;
import java.util.Map;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1String;

/**
 * Converts a DN as the JDK prints it into the style Internet Explorer shows: the attribute names
 * of the Windows certificate dialog, and the values of attributes the JDK knows only by OID (given
 * as "#" and the hex of their DER encoding) as text.
 */
public final class DnConvertor {

	private static final Map<String, String> IE_NAMES = new HashMap<>();

	static {
		IE_NAMES.put("EMAILADDRESS", "E");
		IE_NAMES.put("OID.1.2.840.113549.1.9.1", "E");
		IE_NAMES.put("ST", "S");
		IE_NAMES.put("SURNAME", "SN");
		IE_NAMES.put("OID.2.5.4.4", "SN");
		IE_NAMES.put("GIVENNAME", "G");
		IE_NAMES.put("OID.2.5.4.42", "G");
		IE_NAMES.put("OID.2.5.4.12", "T");
		IE_NAMES.put("OID.2.5.4.9", "STREET");
		IE_NAMES.put("OID.1.2.643.3.131.1.1", "ИНН");
		IE_NAMES.put("OID.1.2.643.100.1", "ОГРН");
		IE_NAMES.put("OID.1.2.643.100.3", "СНИЛС");
		IE_NAMES.put("OID.1.2.643.100.4", "ИННЮЛ");
		IE_NAMES.put("OID.1.2.643.100.5", "ОГРНИП");
	}

	private DnConvertor() {
	}

	/**
	 * Example: "OID.1.2.643.3.131.1.1=#120c303037373037303833383933, EMAILADDRESS=a@b.ru, CN=A"
	 * gives "ИНН=007707083893, E=a@b.ru, CN=A". Null gives null.
	 */
	public static String toIE(String dn) {
		if (dn == null) {
			return null;
		}
		StringBuilder res = new StringBuilder();
		boolean quoted = false;
		int start = 0;
		for (int i = 0; i <= dn.length(); i++) {
			char c = i < dn.length() ? dn.charAt(i) : ',';
			if (c == '\\') {
				i++;
			} else if (c == '"') {
				quoted = !quoted;
			} else if (!quoted && (c == ',' || c == '+')) {
				// Each name=value pair is converted; the separator is kept, with one space after it.
				res.append(convertAVA(dn.substring(start, i).trim()));
				if (i < dn.length()) {
					res.append(c).append(' ');
				}
				start = i + 1;
			}
		}
		return res.toString();
	}

	private static String convertAVA(String ava) {
		int i = ava.indexOf('=');
		if (i < 0) {
			return ava;
		}
		String type = ava.substring(0, i).trim();
		String name = IE_NAMES.get(type.toUpperCase());
		return (name == null ? type : name) + "=" + decode(ava.substring(i + 1).trim());
	}

	private static String decode(String value) {
		if (value.startsWith("#")) {
			try {
				ASN1Primitive p = ASN1Primitive.fromByteArray(StringUtils.hexStringToByteArray(value.substring(1)));
				if (p instanceof ASN1String) {
					return ((ASN1String) p).getString();
				}
			} catch (Exception ignore) {
				// not a DER string: the value is shown as given
			}
		}
		return value;
	}
}
