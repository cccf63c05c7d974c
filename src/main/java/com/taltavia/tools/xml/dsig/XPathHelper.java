package com.taltavia.tools.xml.dsig;

import java.util.Vector;

import javax.xml.transform.TransformerException;

import org.apache.xml.utils.PrefixResolverDefault;
import org.apache.xpath.XPathAPI;
import org.apache.xpath.XPathContext;
import org.apache.xpath.objects.XObject;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class XPathHelper {

    // Пул для получения контекстов
    private static Vector pool = new Vector();

    // Максимальный размер пула
    private static int maxPoolSize = 10;

    /**
     * getMaxPoolSize
     *
     * @return int
     */
    public static int getMaxPoolSize() {
        return maxPoolSize;
    }

    /**
     * setMaxPoolSize
     *
     * @param aMaxPoolSize int
     */
    public static void setMaxPoolSize(int aMaxPoolSize) {
        maxPoolSize = aMaxPoolSize;
    }

    /**
     * getContextFromPool
     *
     * @return XPathContext
     */
    public XPathContext getContextFromPool() {
        synchronized (pool) {

            if (pool.isEmpty()) {
                return new XPathContext();
            } else {
                XPathContext xp = (XPathContext) pool.elementAt(0);
                xp.reset();
                pool.removeElementAt(0);
                return xp;
            }

        }
    }

    /**
     * putContextToPool
     *
     * @param xp XPathContext
     */
    public void putContextToPool(XPathContext xp) {
        synchronized (pool) {
            if (pool.size() >= maxPoolSize) return;

            pool.addElement(xp);

        }
    }

    /**
     * hasPath
     *
     * @param node Node
     * @param path String
     * @return boolean
     * @throws TransformerException
     */
    public boolean hasPath(Node node, String path) throws TransformerException {
        if (path == null) return true; // если путь не определен, условие считается выполненным
        if (node == null) return false; // если узел не определен, то у него не может быть дочерних

        // Префиксы разрешаются относительно элемента документа.
        PrefixResolverDefault prefixResolver = new PrefixResolverDefault(node.getNodeType() != Node.DOCUMENT_NODE? node : ((Document) node).getDocumentElement());

        XObject xo = XPathAPI.eval(node, path, prefixResolver);
        return xo.bool();
    }


    /**
     * Возвращает объект, указанный путем. Контекст - указанный узел.
     * Если путь или узел не заданы, возвращается null.
     *
     * @param node Node
     * @param path String
     * @return XObject
     * @throws TransformerException
     */
    public XObject getObject(Node node, String path) throws TransformerException {
        if (path == null) return null; // если путь не определен, объекта нет
        if (node == null) return null; // если узел не определен, то у него не может быть дочерних

        // Префиксы разрешаются относительно элемента документа.
        PrefixResolverDefault prefixResolver = new PrefixResolverDefault(node.getNodeType() != Node.DOCUMENT_NODE? node : ((Document) node).getDocumentElement());

        return XPathAPI.eval(node, path, prefixResolver);
    }

}
