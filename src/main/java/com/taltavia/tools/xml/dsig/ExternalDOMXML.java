package com.taltavia.tools.xml.dsig;

import com.taltavia.tools.Base64;
import com.taltavia.tools.xml.dsig.transform.W3CCanonicalizer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * ExternalDOMXML
 */

public class ExternalDOMXML extends ObjectReference
{
    Document resource;

    Element objectElement;

    /**
     *  @param xmlDoc
     * @param uri уникальный URI объекта в соответствии в XML-DSIG
     */
    public ExternalDOMXML(Document xmlDoc, String uri)
    {
        super(uri);
        this.resource = xmlDoc;
    }

    public Element createObjectReferenceElement(Document factory)
            throws TransformException
    {
        // Transform, Digest
        TransformObject to = new TransformObject(resource.getDocumentElement());

        // Выполнить трансформации, трансформации должны выполняется в
        // порядке добавления их в TransformList
        if (transforms != null)
        {
            for (int i = 0; i < transforms.size(); i++)
            {
                Transform trans = (Transform) transforms.elementAt(i);
                trans.transform(to);
            }
        }

        byte[] data = to.getOctets();
        // Если трансформации не проводились, идёт дополнительное
        // канонизация объекта.
        if (data == null)
        {
            // Для объекта НЕ задано ни одной Transform !

            // Ставим по умолчанию каноническое преобразование.
            Transform trans = new W3CCanonicalizer();
            addTransform(trans);
            trans.transform(to);
            data = to.getOctets();
        }

        // Initialize Object Reference Element
        Element or = super.createObjectReferenceElement(factory);
        or.setAttribute("URI", uri);

        // Создание элемента <DigestValue> В результате получается, что-то
        // вроде:
        //    <DigestValue Encoding="http://www.w3.org/2000/01/xmldsig/base64">
        //           ffc3H5a5ja97/X17q67Qg3NssFM=
        //    </DigestValue>
        Element digestValue = factory.createElement("DigestValue");
        digestValue.setAttribute("Encoding",
                "http://www.w3.org/2000/01/xmldsig/base64");

        // Вычисление дайджеста (DigestValue), для данного контекстного
        // объекта.
        digester.reset();
        digester.write(data);
        byte[] digest = digester.getDigest();

        // set Digest value
        digestValue.appendChild(factory.createTextNode("\n        "
                + Base64.encode(digest) + "\n      "));

        // set reference element on DigestValue
        or.appendChild(digestValue);
        or.appendChild(factory.createTextNode("\n    "));

        return or;
    }

    /**
     * Не поддерживается: всегда выбрасывает RuntimeException.
     */
    protected void writeObject(java.io.Writer writer) throws java.io.IOException
    {
        throw new RuntimeException("Internal Error");
    }

    public static String classVersion()
    {
        return "$Id: ExternalDOMXML.java,v 1.2 2008/09/03 09:27:22 budnikov Exp $";
    }
}
