/*
 * Mutable holder for a signer's issuer, subject and operator ID plus one boolean flag, with
 * getters, setters and a `toString` that prints all four.
 */
package com.taltavia.tools.xml.dsig;

/**
 * Сведения о подписанте: издатель и субъект сертификата, идентификатор оператора.
 */
public class X509Signer {

    private String issuer;
    private String subject;
    private String operatorId;
    /**
     * Starts false; no constructor sets it, so only `setMeaning` changes it.
     */
    private boolean isMeaning = false;

    public String getOperatorId() {
        return operatorId;
    }

    public void setOperatorId(String operatorId) {
        this.operatorId = operatorId;
    }

    public boolean getMeaning() {
        return isMeaning;
    }

    public void setMeaning(boolean meaning) {
        isMeaning = meaning;
    }

    public X509Signer() {
    }
    
    public X509Signer(String issuer, String subject, String operatorId) {
        this.issuer = issuer;
        this.subject = subject;
        this.operatorId = operatorId;
    }

    /**
     * `operatorId` stays null with this constructor.
     */
    public X509Signer(String issuer, String subject) {
        this.issuer = issuer;
        this.subject = subject;
    }

    public String getIssuer() {
        return issuer;
    }

    public void setIssuer(String aIssuer) {
        issuer = aIssuer;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String aSubject) {
        subject = aSubject;
    }

    /**
     * Null fields print as "null", for example
     * "X509Signer{issuer=CN=A,subject=CN=B,operatorId=null,isMeaning=false}".
     */
    public String toString() {
        final StringBuffer buf = new StringBuffer();
        buf.append("X509Signer");
        buf.append("{issuer=").append(this.issuer);
        buf.append(",subject=").append(this.subject);
        buf.append(",operatorId=").append(this.operatorId);
        buf.append(",isMeaning=").append(this.isMeaning);
        buf.append('}');
        return buf.toString();
    }

}
