/*
 * Carries transform input or output either as raw bytes or as a DOM element, tagged by `type`.
 * Each `set` method switches the type and nulls the other form, so only one form is held at a
 * time. `getDOM` and `getSAX` convert on request: bytes are parsed into a new `Document` on each
 * call, while an element is returned as it is. SAX events are available only from bytes, through a
 * `NamespaceAdapter` over an IBM `SAXParser`, with `errorHandler` attached when set.
 */
package com.taltavia.tools.xml.dsig;

import com.taltavia.tools.utils.XmlUtils;
import com.taltavia.tools.xml.sax.NamespaceAdapter;
import com.taltavia.tools.xml.sax.SAXEventProducer;
import com.ibm.xml.parsers.SAXParser;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Parser;
import org.xml.sax.SAXException;

/**
 * <p>Класс {@code TransformObject} используется для передачи данных на канонизацию и
 * принятия канонизованных данных. Содержит информацию как о форме представления
 * данных, так и самих данных.
 * </p>
 */
public class TransformObject {

    /** Тип - набор байт. */
    public static final int T_OCTET = 0;
    /** Тип - DOM дерево. */
    public static final int T_DOM   = 1;
    /** Тип - SAX. */
    public static final int T_SAX   = 2;

    /**
     * Only `T_OCTET` and `T_DOM` are assigned by the setters shown.
     */
    int type;
    byte[] octets;
    Element element;

    /**
     * Package-visible; when non-null it is passed to the adapter built in `getSAX`.
     */
    ErrorHandler errorHandler;
    public TransformObject(byte[] octets) {
        set(octets);
    }
    /**
     * Clearing `element` keeps `getDOM` from returning an element left over from an earlier
     * `set(Element)`.
     */
    public void set(byte[] octets) {
        type = T_OCTET;
        this.octets = octets;
        element = null;
    }

    /**
     * Возвращает данные в виде массива байтов.
     *
     * @return представление данных в виде массива байтов.
     */
    public byte[] getOctets() {
        // Returns null after `set(Element)`, because no DOM-to-bytes conversion exists here.
        return octets;
    }

    public TransformObject(Element element) {
        set(element);
    }

    public void set(Element element) {
        type = T_DOM;
        this.element = element;
        octets = null;
    }

    public int getType() {
        return type;
    }

    /**
     * `ParserConfigurationException` is rewrapped as `SAXException` so that every parse failure
     * leaves through `TransformException.create`. A null result becomes "No document.".
     */
    protected Document createDOM(byte[] octets) throws TransformException {
        Document document;
        try {
            // !!!! SAXException not extends IOException !!!!
            try {
                DocumentBuilder builder = XmlUtils.getBuilder();
                document = builder.parse(new InputSource(new ByteArrayInputStream(octets)));
            } catch (ParserConfigurationException e) {
                e.printStackTrace();
                throw new SAXException(e.getMessage());
            }
        } catch (IOException e) {
            throw TransformException.create(e);
        } catch (SAXException e) {
            throw TransformException.create(e);
        }
        if (document == null) {
            throw new TransformException("No document.");
        }
        return document;
    }

    protected Parser createSAXParser() {
        return new SAXParser();
    }

    /**
     * Only byte input is supported. DOM input throws with the numeric type, for example "Not
     * support this conversion: 1 -> SAX". The adapter returned holds an input source over the
     * current bytes.
     */
    public SAXEventProducer getSAX() throws TransformException {
        switch (type) {
            case T_OCTET:
                NamespaceAdapter nsadapter = new NamespaceAdapter(createSAXParser());
                if (errorHandler != null) {
                    nsadapter.setErrorHandler(errorHandler);
                }
                nsadapter.setInputSource(new InputSource(new ByteArrayInputStream(octets)));
                return nsadapter;

            default:
                throw new TransformException("Not support this conversion: " + type + " -> SAX");
        }
    }

    /**
     * Bytes are parsed again on every call, so two calls give two distinct `Document`s; for
     * `T_DOM` the same element is returned each time.
     */
    public Node getDOM() throws TransformException {
        switch (type) {
            case T_OCTET:
                return createDOM(octets);

            case T_DOM:
                return element;
            default:
                throw new TransformException("Not support this conversion: " + type + " -> DOM");
        }
    }
}
