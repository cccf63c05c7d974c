package cft.isd.sksj.xml.signature;

/**
 * Signature formats: the old SKSB format of the application module, and the standard XML-DSig
 * format.
 */
public enum XML_FORMAT {

    OLD_SKSB(0),
    XSTANDARD(1);

    private final int id;

    XML_FORMAT(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }
}
