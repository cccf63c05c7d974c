/*
 * Keeps attachment bookkeeping for a signed message in Properties tables keyed by manifest URI:
 * files maps each key to a local file path, and originalName maps it to a display name. A third
 * table, uris, is only stored and returned. The tables are filled from an ExtInfo element or
 * string, or by addReference, which fetches a referenced resource, inflates it if asked, saves it
 * under the signature files directory and checks its digest against the reference. toString
 * renders the tables as ExtInfo/Attach/File XML and caches the element; each setter clears that
 * cache.
 */
package com.taltavia.tools.xml.dsig;

import com.taltavia.tools.Base64;
import com.taltavia.tools.config.MacroConfig;
import com.taltavia.tools.udt.DOMUtil;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Properties;

import org.apache.commons.codec.DecoderException;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * ExtInf
 *
 */

public class ExtInf
{
    /**
     * Owner of the element that toString builds; set only there.
     */
    private Document  doc    = null;

    // Таблица ссылок на файлы: file.txt-> trade-mod-tmp/tf7673.ltm
    private Properties files = new Properties();

    /**
     * The cached ExtInfo element, either the parsed input or the one toString built; while it is
     * non-null, toString returns it unchanged.
     */
    private Element extInfo = null;

    // Таблица ссылок на файлы: file.txt-> [URI]
    private Properties uris  = new Properties();

    // Таблица оригинальных имен, file.txt-> C:\Document and Settings\
    private Properties originalName = new Properties();

    private Logger syslog = Logger.getLogger(getClass());

    private final MacroConfig config;

    public ExtInf (MacroConfig config)
    {
        this.config = config;
        
    }

    /**
     * таблица ссылок на файлы берется из Element'a
     */
    public ExtInf (Element xmlExtInf, MacroConfig config)
    {
        this (config);
        // Input that is not an ExtInfo element with at least one Attach/File leaves the tables
        // empty and the cache unset.
        if (xmlExtInf == null)
            return;
        String nodeName = xmlExtInf.getNodeName();
        if (nodeName == null || nodeName.length() == 0)
            return;
        if (!nodeName.equals ("ExtInfo"))
            return;
        NodeList attaches = xmlExtInf.getElementsByTagName ("Attach");
        if (attaches.getLength() == 0)
            return;
        // Only the first Attach element is read; File elements inside later ones are ignored.
        NodeList fileList = ((Element) attaches.item (0)).getElementsByTagName ("File");
        if (fileList.getLength() == 0)
            return;
        for (int i = 0; i < fileList.getLength(); i++)
        {
            String link = com.taltavia.tools.udt.DOMUtil.getValue (
                (Element) fileList.item (i), "fileLink");
            String name = com.taltavia.tools.udt.DOMUtil.getValue (
                (Element) fileList.item (i), "originalName");
            String uri = com.taltavia.tools.udt.DOMUtil.getValue ((Element) fileList.item (i),
                                                             "manifestURI");

            // Entries without manifestURI are skipped. The key is URL-decoded, so "a%20b.txt" is
            // stored as "a b.txt".
            if (uri != null)
            {
                uri = java.net.URLDecoder.decode (uri);
                originalName.setProperty (uri, name == null ? "" : name);
                files.setProperty (uri, link);
            }
        }
        // The element is cached only after the whole loop, so toString echoes the input as given.
        extInfo = xmlExtInf;
    }

    /**
     * случай, когда для extInf передается в конструктор String содержимое externalInfo -
     * тегов
     */
    public ExtInf (String data, MacroConfig config) throws org.xml.sax.SAXException
    {
        // Defaults flag to true, so bare file names are placed under tmpFilesDir.
        this (data, config, true);
    }

    /**
     * случай, когда для extInf передается в конструктор String содержимое externalInfo -
     * тегов
     */
    public ExtInf (String data, MacroConfig config, boolean flag) throws org.xml.sax.SAXException
    {   
        this (config);
        
        if (syslog.isDebugEnabled())
            syslog.debug ("::ExtInf <- String data = " + data + ", flag = " + flag);
        
        // Null or empty text gives an empty instance without any parsing.
        if (data == null || data.length() == 0)
            return;
        Element xmlExtInf = null;
        try
        {
            javax.xml.parsers.DocumentBuilder builder = com.taltavia.tools.utils.XmlUtils
                .getBuilder();
            Document document =
                builder.parse
                (new org.xml.sax.InputSource
                 (new java.io.StringReader
                  (data)));
            xmlExtInf = document.getDocumentElement();
        }
        catch (Exception e)
        {
            syslog.error ("::ExtInf:" + e, e);
            // Any builder or parse failure is logged and rethrown as a SAXException carrying only
            // the message.
            throw new org.xml.sax.SAXException (e.getMessage());
        }
        if (xmlExtInf == null)
            return;
        String nodename = xmlExtInf.getNodeName();
        if (nodename == null || nodename.length() == 0)
            return;
        if (!nodename.equals ("ExtInfo"))
            return;
        NodeList attaches = xmlExtInf.getElementsByTagName ("Attach");
        if (attaches.getLength() == 0)
            return;
        NodeList fileList = ((Element) attaches.item (0)).getElementsByTagName ("File");
        if (fileList.getLength() == 0)
            return;

        String uri = null;
        
        for (int i = 0; i < fileList.getLength(); i++)
        {
            String link = com.taltavia.tools.udt.DOMUtil.getValue (
                (Element) fileList.item (i), "fileLink");
            
            if (syslog.isDebugEnabled())
                syslog.debug ("::ExtInf:link before=" + link);
            // With flag set, a link holding no path separator is taken as a name in tmpFilesDir:
            // with tmpFilesDir "/tmp" on Unix, "a.txt" becomes "/tmp/a.txt", while "x/a.txt" is
            // kept.
            if (flag)
            {
                if (link.indexOf (java.io.File.separator) == -1)
                    link = config.getProperty ("tmpFilesDir", ".") + java.io.File.separator + link;
            }
            if (syslog.isDebugEnabled())
                syslog.debug ("::ExtInf:link after = " + link);
            String name = com.taltavia.tools.udt.DOMUtil.getValue (
                (Element) fileList.item (i), "originalName");
             uri = com.taltavia.tools.udt.DOMUtil.getValue ((Element) fileList.item (i),
                                                             "manifestURI");
             // A File without manifestURI is keyed by its zero-based position, so the File at
             // index 1 is stored under "1". Here the key is not URL-decoded.
             uri = (uri== null) ? new StringBuffer().append("").append(i).toString() : uri;
            originalName.setProperty (uri, name == null ? "" : name);
            files.setProperty (uri, link);
        }
        extInfo = xmlExtInf;
    }

    /** 
     * дополняет таблицу ссылок.
     */     
    public void addReference (Element ref) throws java.security.SignatureException
    {
        try
        {
            String remoteURI = null;
            String localURI = null;
            String uri = ref.getAttribute ("URI");
            if (syslog.isDebugEnabled())
                syslog.debug ("::addReference <- URI = " + uri);

            // Разбор ссылки
            java.net.URL url = new java.net.URL (uri);
            // The URI must be an absolute URL; a malformed one throws an IOException that ends as
            // a SignatureException below.
            String query = url.getQuery();
            
            // A query marks a URI rewritten by a transformation. Its '&'-separated pairs are
            // loaded as Properties lines and decoded in the trnModUriCharset charset (default
            // Cp1251), so "?remoteURI=doc%2Fa.txt&localURI=a.txt" gives remoteURI "doc/a.txt".
            if (query != null)
            {
                // ссылка - модифицированная трансформацией
                query = query.replace ('&', '\n');
                java.util.Properties p = new java.util.Properties();
                p.load (new java.io.ByteArrayInputStream (query.getBytes()));

                org.apache.commons.codec.net.URLCodec codec = 
                    new org.apache.commons.codec.net.URLCodec();

                remoteURI = codec.decode (p.getProperty ("remoteURI", ""),
                                          config.getProperty ("trnModUriCharset", "Cp1251"));
                localURI = codec.decode (p.getProperty ("localURI", ""),
                                         config.getProperty ("trnModUriCharset", "Cp1251"));
            }
            else
            {
                // ссылка - не модифицированная
                remoteURI = java.net.URLEncoder.encode (uri);
                localURI = "";
            }
            
            if (syslog.isDebugEnabled())
                syslog.debug ("::addReference:localURI=" + localURI + ", " + "remoteURI=" + remoteURI);

            // Открываем соединение с трансформированным ресурсом
            java.io.InputStream is = url.openStream();
            // The stream is opened before any check and closed in this finally, whatever branch
            // runs.
            try
            {
            if (syslog.isDebugEnabled())
                syslog.debug (":addReference:conn.getInputStream() return " 
                              + is.getClass().getName() + " impl");

            // ---------------
            // проверяем, надо ли трансформировать входной поток
            // ---------------
            NodeList transcheck = ref.getElementsByTagName ("Transforms");
            if (syslog.isDebugEnabled())
                syslog.debug ("::addReference: Transforms count =" + 
                              transcheck.getLength());

            boolean needTransform = false;
            // Only the first Transform is checked and it must be the zlib identifier; any other
            // value aborts. Its presence turns on inflation of the fetched stream.
            NodeList trans = ref.getElementsByTagName ("Transforms");
            if (trans.getLength() != 0)
            {
                NodeList nl = ((Element) trans.item (0))
                    .getElementsByTagName ("Transform");
                if (nl.item (0) != null)
                {
                    String att = ((Element) nl.item (0)).getAttribute ("Algorithm");
                    if (!att.equals ("http://www.ftc.ru/xmldsig#zlib"))
                        throw new java.security.SignatureException ("Invalid transform:" + att);
                    needTransform = true;
                }
            }

            String method = null;
            // The first DigestMethod selects MD5 or SHA-1 by its URI; any other URI aborts with a
            // SignatureException.
            Element digMet = (Element) ref.getElementsByTagName ("DigestMethod").item (
                0);
            // Выбор метода для генерации дайджеста по алгоритму...
            if (digMet.getAttribute ("Algorithm").equals (
                "http://www.w3.org/2000/01/xmldsig/md5"))
                method = "MD5";
            else
            {
                if (digMet.getAttribute ("Algorithm").equals (
                    "http://www.w3.org/2000/01/xmldsig/sha1"))
                    method = "SHA";
                else
                    throw new java.security.SignatureException (
                        "Invalid DigestMethod: "
                        + digMet.getAttribute ("Algorithm"));
            }

            MessageDigest md = java.security.MessageDigest.getInstance (method);


            // The target directory is appModDir (else trnModDir, else ".") plus sigFilesDir, with
            // a trailing separator. For example, appModDir "mods" and sigFilesDir "sig" give
            // "mods/sig/".
            String localFilesDir = new StringBuffer()
                .append (config.getProperty ("appModDir", config.getProperty ("trnModDir", ".")))
                .append (java.io.File.separator)
                .append (config.getProperty ("sigFilesDir", "."))
                .append (java.io.File.separator)
                .toString ();

            // Rejects a remoteURI whose canonical path leaves that directory, as "../x" would,
            // before any file is read or written.
            if (!isInsideDir (new java.io.File (localFilesDir),
                              new java.io.File (localFilesDir + remoteURI)))
                throw new java.security.SignatureException ("Invalid reference URI: " + uri);

            // ---------------
            // трансформация входного потока (если нужно)
            // ---------------
            java.io.InputStream fis = is;         
            // When the file already exists it is hashed as stored and the fetched stream is not
            // read. Otherwise the directories are created, and the stream, inflated if needed, is
            // hashed and saved in one pass.
            if (new java.io.File (localFilesDir + remoteURI).exists ()) 
            {
                fis = new java.io.FileInputStream (localFilesDir + remoteURI);
                try
                {

                syslog.warn ("::addReference:File <" + localFilesDir +
                             remoteURI + "> already exist.");

                // Reads in 4096-byte chunks until read returns -1.
                byte [] buffer = new byte [4096];
                int i;
                while ((i = fis.read (buffer)) >= 0)
                    md.update (buffer, 0, i);
                }
                finally
                {
                    fis.close ();
                }

            }   
            else 
            {   
                // проверки и создания структуры каталогов для каталога sigFilesDir
                java.io.File pathDir = new java.io.File (localFilesDir + remoteURI).getParentFile ();
                // If the directories cannot be made, opening the output below throws, and that
                // IOException becomes a SignatureException.
                if (pathDir != null && !pathDir.exists ())
                    pathDir.mkdirs (); 
                
                java.io.FileOutputStream fwr = 
                    new java.io.FileOutputStream (localFilesDir + remoteURI);
                try
                {

                if (needTransform) 
                {
                    // The inflater wraps the fetched stream, so the digest and the saved file both
                    // cover the decompressed bytes.
                    fis = new java.util.zip.InflaterInputStream (is);
                }
                
                byte [] buffer = new byte [4096];
                int i;
                while ((i = fis.read (buffer)) >= 0) 
                {   
                    md.update (buffer, 0, i); 
                    fwr.write (buffer, 0, i);
                }
                }
                finally
                {
                    fwr.close ();
                }
            }                

            String dig = Base64.encode (md.digest());

            // The check is a substring search for the base64 digest in the serialized reference,
            // so whitespace around the DigestValue text does not matter.
            if (DOMUtil.toString (ref).indexOf (dig) < 0)
                throw new java.security.SignatureException (
                    "Counted digest for file is not equal digest in referense.");

            // The tables change only after the digest matches. files gets the saved path, and
            // originalName gets localURI, which is empty for URIs without a query.
            files.setProperty (uri, localFilesDir + remoteURI);
            originalName.setProperty (uri, localURI);
            }
            finally
            {
                is.close ();
            }
        }
        catch (NoSuchAlgorithmException e)
        {
            // A missing digest provider surfaces as an unchecked SecurityException, not a
            // SignatureException.
            throw new SecurityException ("Digest algorithm not available." +
                                         "Configure your system to support this algorithm."
                                         + e);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            throw new java.security.SignatureException ("Error while file uploding(for verifying)."
                                                        + e);
        }
        catch (DecoderException e)
        {
            e.printStackTrace();
            throw new java.security.SignatureException ("Error while file uploding(for verifying)."
                                                        + e);
        }
    }

    /**
     * Canonical paths resolve ".." segments. The separator appended to the base keeps "/a/sig"
     * from accepting "/a/sigX/f".
     */
    private static boolean isInsideDir (java.io.File base, java.io.File target) throws IOException
    {
        String basePath = base.getCanonicalPath();
        if (!basePath.endsWith (java.io.File.separator))
            basePath = basePath + java.io.File.separator;
        return target.getCanonicalPath().startsWith (basePath);
    }

    public String toString()
    {
        boolean add = false;
        
        // A fresh ExtInfo is built only when none is cached; the uris table is not written out.
        if (extInfo == null)
        {
            javax.xml.parsers.DocumentBuilder builder = null;
            try
            {
                builder = com.taltavia.tools.utils.XmlUtils.getBuilder();
            }
            catch (javax.xml.parsers.ParserConfigurationException e)
            {
                syslog.error ("::toString:" + e, e);
                return null;
            }
            doc = builder.newDocument();
            extInfo = doc.createElement ("ExtInfo");

            Element attach = doc.createElement ("Attach");

            // Properties enumeration order is undefined, so the order of File elements may differ
            // from insertion order.
            java.util.Enumeration e = files.propertyNames();

            while (e.hasMoreElements())
            {
                String uri = (String) e.nextElement();
                String orgName = originalName.getProperty (uri);
                String fileLink = files.getProperty (uri);

                Element locURI = doc.createElement ("fileLink");
                locURI.appendChild (doc.createTextNode (fileLink));

                Element remURI = doc.createElement ("originalName");
                remURI.appendChild (doc.createTextNode (orgName));

                Element xmlManifestURI = doc.createElement ("manifestURI");
                xmlManifestURI.appendChild (doc.createTextNode (uri));
                
                if (syslog.isDebugEnabled())
                    syslog.debug ("::toString:" +
                                  "fileLink = " + fileLink + ", " +
                                  "originalName = " + orgName + ", " +
                                  "manifestURI = " + uri);

                Element file = doc.createElement ("File");

                file.appendChild (locURI);
                file.appendChild (remURI);
                file.appendChild (xmlManifestURI);

                attach.appendChild (file);
                add = true;
            }

            // With no files the result is an ExtInfo element with no Attach child.
            if (add)
                extInfo.appendChild (attach);        
        }
        
        return DOMUtil.toString (extInfo);
    }

    public Properties getFileTable()
    {
        // The live table is returned, so a caller's edits change this instance without clearing
        // the cache.
        return files;
    }

    public Properties getURITable()
    {
        return uris;
    }

    public void setURITable (Properties uris)
    {
        // Replacing a table clears the cached element, so the next toString reflects the new
        // content.
        extInfo = null;
        this.uris = uris;
    }

    public void setFileTable (Properties files)
    {
        extInfo = null;
        this.files = files;
    }

    public Properties getOriginalNameTable()
    {
        return originalName;
    }

    public void setOriginalNameTable (Properties originalName)
    {
        extInfo = null;
        this.originalName = originalName;
    }

}
