/*
 * Collects the inputs for a PGP operation: key bundles for signing, encrypting, decrypting and
 * verifying, their passphrases, the data as bytes, a stream or detached bytes, literal-message
 * attributes, and armor and compression flags. Every field is set and read through plain accessors
 * with no checks between them, so which ones must be filled depends on the caller. Both
 * constructors start the attribute map as an empty HashMap, and PgpExtMailBean.getPGPBean fills
 * the sign bundle, sign passphrase, main bundle, data and compression flag.
 */
package com.taltavia.tools.beans.security;

import cryptix.pki.KeyBundle;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Bean for transfer PGP operation parameters.
 */
public class PGPBean {
    private char[] signKeyBundlePasswd;
    private KeyBundle  signKeyBundle;
    private KeyBundle keyBundle;
    private char[] decryptKeyBundlePasswd;
    private KeyBundle  decryptKeyBundle;
    private KeyBundle  verifyKeyBundle;
    /**
     * Input can be supplied as a stream here or as bytes in data; nothing in this class requires
     * one or forbids both.
     */
    private InputStream inputData;
    private byte[] data;
    private byte[] detachedData;
    private Map literalMessageAttributes;
    private boolean armorMessage = false;                        //armor message (base64 encoding)
    private boolean compressed = false;

    public PGPBean () {
        setLiteralMessageAttributes(new HashMap(10));
    }

    public PGPBean(KeyBundle keyBundle, byte[] data) {
        setKeyBundle(keyBundle);
        setData(data);
        setLiteralMessageAttributes(new HashMap(10));
    }

    /**
     * Prints only the main key bundle, the data and the attributes, leaving all passphrases out;
     * the data is decoded with the platform default charset, and a bean whose data was never set
     * throws NullPointerException here.
     */
    public String toString() {
        return "keyBundle= " + keyBundle + ";\n" +
               "data=" + new String(data) + ";\n" +
               "literalMessageAttributes=" + literalMessageAttributes + ";\n";
    }

    public static String classVersion() {
        return "$Id: PGPBean.java,v 1.5 2009/09/08 04:15:51 bjones Exp $";
    }

    public KeyBundle getKeyBundle() {
        return keyBundle;
    }

    public void setKeyBundle(KeyBundle keyBundle) {
        this.keyBundle = keyBundle;
    }

    public byte[] getData() {
        return data;
    }

    /**
     * Keeps the caller's array itself, so later changes to it show through getData.
     */
    public void setData(byte[] data) {
        this.data = data;
    }

    public Map getLiteralMessageAttributes() {
        return literalMessageAttributes;
    }

    /**
     * Replacing the map with null makes getLiteralMessageAttributes return null.
     */
    public void setLiteralMessageAttributes(Map literalMessageAttributes) {
        this.literalMessageAttributes = literalMessageAttributes;
    }

    public boolean isArmorMessage() {
        return armorMessage;
    }

    public void setArmorMessage(boolean armorMessage) {
        this.armorMessage = armorMessage;
    }

    public KeyBundle getSignKeyBundle() {
        return signKeyBundle;
    }

    public void setSignKeyBundle(KeyBundle signKeyBundle) {
        this.signKeyBundle = signKeyBundle;
    }


    public char[] getSignKeyBundlePasswd() {
        return signKeyBundlePasswd;
    }

    public void setSignKeyBundlePasswd(char[] signKeyBundlePasswd) {
        this.signKeyBundlePasswd = signKeyBundlePasswd;
    }

    public char[] getDecryptKeyBundlePasswd() {
        return decryptKeyBundlePasswd;
    }

    public void setDecryptKeyBundlePasswd(char[] decryptKeyBundlePasswd) {
        this.decryptKeyBundlePasswd = decryptKeyBundlePasswd;
    }

    public KeyBundle getDecryptKeyBundle() {
        return decryptKeyBundle;
    }

    public void setDecryptKeyBundle(KeyBundle decryptKeyBundle) {
        this.decryptKeyBundle = decryptKeyBundle;
    }

    public KeyBundle getVerifyKeyBundle() {
        return verifyKeyBundle;
    }

    public void setVerifyKeyBundle(KeyBundle verifyKeyBundle) {
        this.verifyKeyBundle = verifyKeyBundle;
    }

    public InputStream getInputData() {
        return inputData;
    }

    public void setInputData(InputStream inputData) {
        this.inputData = inputData;
    }

    public byte[] getDetachedData() {
        return detachedData;
    }

    public void setDetachedData(byte[] detachedData) {
        this.detachedData = detachedData;
    }

    public boolean isCompressed() {
        return compressed;
    }

    public void setCompressed(boolean compressed) {
        this.compressed = compressed;
    }
}
