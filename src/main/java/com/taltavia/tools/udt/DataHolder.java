package com.taltavia.tools.udt;

import com.taltavia.tools.xdr.XdrArrayEncodingStream;

import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;
import java.text.ParseException;
import java.util.Date;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

import org.acplt.oncrpc.OncRpcException;
import org.acplt.oncrpc.XdrAble;
import org.acplt.oncrpc.XdrBufferDecodingStream;
import org.acplt.oncrpc.XdrDecodingStream;
import org.acplt.oncrpc.XdrEncodingStream;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 *  Template of data holder object with input and output by DOM, also usable with XDR encoding and decoding.
 *  Supported methods return primitives, BigDecimal, String, Date and arrays of the supported types. Values can be
 *  stored either in child elements or in attributes (see setAttributeEncoding). Init/Free/Clean maintain
 *  reference information kept for the database connection.
 */
public abstract class DataHolder implements Constants, XdrAble
{

  /** Map of attributes. */
  protected static Map attr = new Hashtable();

  /** The System logger. */
  protected final Logger syslog = Logger.getLogger(getClass());

  /** Reference info */
  protected Vector refs = new Vector(0);

  /** switch between Element or Attribute in (protected Element toXML(Document factory)) */
  private boolean attrEncoding = false;

  /** database UDT */
  protected String sql_type;

  private String userPrefix;

  /**
   * Transient, so Java serialization leaves the connection out. In this class it is set only by
   * init and cleared by clean.
   */
  protected transient Connection connection;

  //==========================================================
  // constructors
  //==========================================================

  /**
   *  Construct default object
   */
  public DataHolder()
  {
    // do nothing
  }

  /**
   * Creates a <code>DataHolder</code> reading its value from an XDR stream.
   *
   * @param xdr XDR stream to read from.
   *
   * @exception OncRpcException if an ONC/RPC error occurs.
   * @exception IOException if an I/O error occurs.
   */
  public DataHolder(final XdrDecodingStream xdr)
    throws OncRpcException, IOException
  {
    // xdrDecode is the subclass override and runs before the subclass's own field initializers, so
    // fields that have initializers are reset to them afterwards. Without an override it throws
    // UnsupportedOperationException.
    xdrDecode(xdr);
  }

  /**
   * Creates a <code>DataHolder</code> reading its value from XDR raw data.
   *
   * @param xdr raw XDR data to read from.
   *
   * @exception OncRpcException if an ONC/RPC error occurs.
   * @exception IOException if an I/O error occurs.
   */
  public DataHolder(final byte[] xdr)
    throws OncRpcException, IOException
  {
    final XdrBufferDecodingStream stream = new XdrBufferDecodingStream(xdr);
    // beginDecoding has to come before xdrDecode reads the buffer, and endDecoding after it.
    stream.beginDecoding();
    xdrDecode(stream);
    stream.endDecoding();
  }

  /**
   * Encode DataHolder to Xdr coding.
   *
   * @return byte array contain Xdr coding.
   * @exception OncRpcException on general error.
   */
  public byte[] xdrEncode(final String host, final int port)
    throws OncRpcException, IOException
  {
    final XdrArrayEncodingStream xdrStream = new XdrArrayEncodingStream(1024);
    // The host is resolved here; an unknown name throws UnknownHostException, which is an
    // IOException.
    xdrStream.beginEncoding(InetAddress.getByName(host), port);
    xdrEncode(xdrStream);
    xdrStream.endEncoding();
    xdrStream.close();
    return xdrStream.getXdrData();
  }

  /**
   * Serializing templates must implement this method.
   *
   * @param xdr XDR stream to write to.
   * @exception OncRpcException if an ONC/RPC error occurs.
   * @exception IOException if an I/O error occurs.
   */
  public void xdrEncode(final XdrEncodingStream xdr)
    throws OncRpcException, IOException
  {
    throw new UnsupportedOperationException("Must be implemented in child classes");
  }

  /**
   * Serializing templates must implement this method.
   *
   * @param xdr XDR stream to read from.
   * @exception OncRpcException if an ONC/RPC error occurs.
   * @exception IOException if an I/O error occurs.
   */
  public void xdrDecode(final XdrDecodingStream xdr)
    throws OncRpcException, IOException
  {
    throw new UnsupportedOperationException("Must be implemented in child classes");
  }

  /**
   *  Inialization of internal fields.
   */
  public void init(Connection connection)
  {
    // Replaces any references held before without running their calls.
    this.connection = connection;
    this.refs = new Vector(0);
  }

  /**
   *  Free internal fields.
   */
  public void free(Connection connection)
  {
    int i = 0;
    // The loop always takes entry 0 and removes it, so i stays 0 and the loop runs until refs is
    // empty. Each entry is a call string run with this object bound as a STRUCT to parameter 1, on
    // the connection passed in rather than the stored one.
    while (refs != null && i < refs.size()) {
      CallableStatement cstmt = null;
      try {
        cstmt = connection.prepareCall((String) refs.remove(0));
        cstmt.setObject(1, this, Types.STRUCT);
        cstmt.execute();
      }
      catch (SQLException ex) {
        syslog.error("free:", ex);
      }
      finally {
        if (cstmt != null) {
          try {
            cstmt.close();
          }
          catch (SQLException ex) {
            syslog.error("free:", ex);
          }
        }
      }
    }
    // After free, refs is null, so a second free does nothing and init must run before references
    // are collected again.
    this.refs = null;
  }

  /**
   *  Clean internal fields.
   */
  public void clean()
  {
    // Unlike free, this drops references without running their calls.
    this.refs = null;
    this.connection = null;
  }

  /**
   * @param userPrefix
   */
  public void setUserPrefix(String userPrefix)
  {
    this.userPrefix = userPrefix;
  }

  public String getUserPrefix()
  {
    return userPrefix;
  }

  /**
   * Ignored; the SQL type name is taken from sql_type.
   */
  public void setSQLTypeName(String sql_name)
  {
      /* default do nothing */
  }

  /**
   * Returns sql_type without its package part, prefixed with the user prefix if one is set.
   */
  public String getSQLTypeName()
  {
    // Only a dot after the first character counts as a package separator; a name starting with a
    // dot is kept whole. Everything up to the first dot is dropped, e.g. "PKG.T_ITEM" with prefix
    // "USR" gives "USR.T_ITEM", and without a prefix "T_ITEM". A null sql_type throws
    // NullPointerException.
    if (sql_type.indexOf(".") > 0) {
      if ((userPrefix!=null) && (userPrefix.length() != 0)) {
        // The stripped name is stored back in sql_type, so the next call starts from it: "A.B.T"
        // returns "B.T" on the first call and "T" on the one after.
        sql_type = sql_type.substring((sql_type.indexOf(".") + 1)); //remove package if exist
        return userPrefix + "." + sql_type; //add user prefix
      }
      else {
        sql_type = sql_type.substring((sql_type.indexOf(".") + 1)); //remove package if exist
        return sql_type;
      }
    }
    else {
      if ((userPrefix!=null) && (userPrefix.length() != 0)) {
        return userPrefix + "." + sql_type; //add user prefix
      }
      else {
        return sql_type;
      }
    }
  }

//==========================================================
// protected methods: toXML, XDR encode, decode, creators
//==========================================================

  /**
   *  Control Element or Attribute in toXML
   */
  protected void setAttributeEncoding(boolean f)
  {
    attrEncoding = f;
  }

  /**
   *  Control Element or Attribute in toXML
   */
  protected boolean getAttributeEncoding()
  {
    return attrEncoding;
  }

  /**
   *  Get string element data from XML Element block.
   */
  protected String getString(Element data, String name)
  {
    // In attribute mode a missing attribute gives null; getAttribute alone would return an empty
    // string for it.
    if (attrEncoding == false)
      return DOMUtil.getValue(data, name);
    else
      return (data.hasAttribute(name) ? data.getAttribute(name) : null);
  }


  /**
   *  Get BigDecimal element data from XML Element block.
   */
  protected BigDecimal getBigDecimal(Element data, String name)
  {
    String s;
    if (attrEncoding == false)
      s = DOMUtil.getValue(data, name);
    else
      s = (data.hasAttribute(name) ? data.getAttribute(name) : null);
    // Only null counts as missing here; empty text reaches the BigDecimal constructor, whose
    // NumberFormatException is logged and rethrown.
    if (s != null) {
      try {
        return new BigDecimal(s);
      }
      catch (NumberFormatException ex) {
        syslog.error("getElementBigDecimal:Invalid BigDecimal value '"
                     + s + "' in <" + name + ">");
        throw ex;
      }
    }
    else {
      return null;
    }
  }

  /**
   *  Get Float element data from XML Element block.
   */
  protected Float getFloat(Element data, String name)
  {
    String s;
    if (attrEncoding == false)
      s = DOMUtil.getValue(data, name);
    else
      s = (data.hasAttribute(name) ? data.getAttribute(name) : null);
    // Empty text is treated like a missing value and gives null.
    if ((s != null) && (!"".equals(s))) {
      try {
        return new Float(s);
      }
      catch (NumberFormatException ex) {
        syslog.error("getElementFloat:Invalid Float value '" + s +
                             "' in <" + name + ">");
        throw ex;
      }
    }
    else {
      return null;
    }
  }

  /**
   *  Get double element data from XML Element block.
   */
  protected double getDouble(Element data, String name)
  {
    String s;
    if (attrEncoding == false)
      s = DOMUtil.getValue(data, name);
    else
      s = (data.hasAttribute(name) ? data.getAttribute(name) : null);
    if ((s != null) && (!"".equals(s))) {
      try {
        return Double.parseDouble(s);
      }
      catch (NumberFormatException ex) {
        syslog.error("getInt:Invalid double value '" + s + "' in <" + name + ">");
        throw ex;
      }
    }
    else {
      // NaN stands for an absent or empty value; the double writers skip NaN, so it is not written
      // back.
      return Double.NaN;
    }
  }

  /**
   *  Get long element data from XML Element block.
   */
  protected long getLong(Element data, String name)
  {
    String s;
    if (attrEncoding == false)
      s = DOMUtil.getValue(data, name);
    else
      s = (data.hasAttribute(name) ? data.getAttribute(name) : null);
    if ((s != null) && (!"".equals(s))) {
      try {
        return Long.parseLong(s);
      }
      catch (NumberFormatException ex) {
        syslog.error("getInt:Invalid long value '" + s + "' in <" + name + ">");
        throw ex;
      }
    }
    else {
      // This value marks an absent or empty long; the long writers skip it, so a missing value
      // stays missing after a read and a write. A real value equal to it is never written either.
      return -2147483606L;
    }
  }

  /**
   *  Get integer element data from XML Element block.
   */
  protected int getInt(Element data, String name)
  {
    String s;
    if (attrEncoding == false)
      s = DOMUtil.getValue(data, name);
    else
      s = (data.hasAttribute(name) ? data.getAttribute(name) : null);
    if ((s != null) && (!"".equals(s))) {
      try {
        return Integer.parseInt(s);
      }
      catch (NumberFormatException ex) {
        syslog.error("getInt:Invalid integer value '" + s + "' in <" + name + ">");
        throw ex;
      }
    }
    else {
      // Same marker as getLong; the int writers skip it in the same way.
      return -2147483606;
    }
  }

  /**
   *  Get String aray element data from XML Element block.
   */
  protected String[] getStringArray(Element data, String tagName)
  {
    String[] arr = null;
    if (syslog.isDebugEnabled())
      syslog.debug("getStringArray <- tag=" + tagName + ", data=" + DOMUtil.toString(data));

    if ((data == null) || (tagName == null)) {
      throw new IllegalArgumentException("DataHolder::getStringArray data="
          + data + ", tag=" + tagName);
    }

    NodeList l = DOMUtil.getChildElementsByTagName(data, tagName);
    // With no matching children the result is null, not an empty array. In attribute mode each
    // child element carries its value in an attribute with the same name as the tag, the layout
    // appendAttributeChild writes for arrays.
    if (l.getLength() != 0) {
      arr = new String[l.getLength()];
      for (int i = 0; i < l.getLength(); i++) {
        if (attrEncoding == false)
          arr[i] = DOMUtil.getStringValue((Element) l.item(i));
        else {
          final Element elem = (Element) l.item(i);
          arr[i] = elem.hasAttribute(tagName) ? elem.getAttribute(tagName) : null;
        }
      }
    }
    return arr;
  }

  /**
   *  Get BigDecimal array element data from XML Element block.
   */
  protected BigDecimal[] getBigDecimalArray(Element data, String tagName)
    throws SAXException
  {
    BigDecimal[] arr = null;
    if (syslog.isDebugEnabled())
      syslog.debug("getBigDecimalArray <- tag=" + tagName + ", data="
          + DOMUtil.toString(data));

    if ((data == null) || (tagName == null)) {
      throw new IllegalArgumentException("DataHolder::getBigDecimalArray data="
          + data + ", tag=" + tagName);
    }

    NodeList l = DOMUtil.getChildElementsByTagName(data, tagName);
    if (l.getLength() != 0) {
      arr = new BigDecimal[l.getLength()];
      for (int i = 0; i < l.getLength(); i++) {
        try {
          String s;
          if (attrEncoding == false)
            s = DOMUtil.getStringValue((Element) l.item(i));
          else {
            final Element elem = (Element) l.item(i);
            s = elem.hasAttribute(tagName) ? elem.getAttribute(tagName) : null;
          }
          arr[i] = new BigDecimal(s);
        }
        catch (NumberFormatException ex) {
          throw new SAXException("DataHolder::getBigDecimalArray:" + ex);
        }
      }
    }
    return arr;
  }

  /**
   *  Get Date array element data from XML Element block.
   */
  protected Date[] getDateArray(Element data, String tagName)
    throws SAXException
  {
    Date[] arr = null;
    if (syslog.isDebugEnabled())
      syslog.debug("getDateArray <- tag=" + tagName + ", data="
          + DOMUtil.toString(data));

    if ((data == null) || (tagName == null)) {
      throw new IllegalArgumentException("DataHolder::getDateArray data="
          + data + ", tag=" + tagName);
    }

    NodeList l = DOMUtil.getChildElementsByTagName(data, tagName);
    if (l.getLength() != 0) {
      arr = new Date[l.getLength()];
      for (int i = 0; i < l.getLength(); i++) {
        try {
          String s;
          if (attrEncoding == false)
            s = DOMUtil.getStringValue((Element) l.item(i));
          else {
            final Element elem = (Element) l.item(i);
            s = elem.hasAttribute(tagName) ? elem.getAttribute(tagName) : null;
          }
          syslog.debug("try convert long " + s + " to Date");
          arr[i] = Utils.parseDate(s);
        }
        catch (NumberFormatException ex) {
          throw new SAXException("DataHolder::getDateArray:" + ex);
        }
        catch (ParseException ex) {
          throw new SAXException("DataHolder::getDateArray:" + ex);
        }
      }
    }
    return arr;
  }

  /**
   *  Get DateOnly array element data from XML Element block.
   */
  protected DateOnly[] getDateOnlyArray(Element data, String tagName)
    throws SAXException
  {
    DateOnly[] arr = null;
    if (syslog.isDebugEnabled())
      syslog.debug("getDateOnlyArray <- tag=" + tagName + ", data="
          + DOMUtil.toString(data));

    if ((data == null) || (tagName == null)) {
      throw new IllegalArgumentException("DataHolder::getDateOnlyArray data="
          + data + ", tag=" + tagName);
    }

    NodeList l = DOMUtil.getChildElementsByTagName(data, tagName);
    if (l.getLength() != 0) {
      arr = new DateOnly[l.getLength()];
      for (int i = 0; i < l.getLength(); i++) {
        try {
          String s;
          if (attrEncoding == false)
            s = DOMUtil.getStringValue((Element) l.item(i));
          else {
            final Element elem = (Element) l.item(i);
            s = elem.hasAttribute(tagName) ? elem.getAttribute(tagName) : null;
          }
          syslog.debug("try convert long " + s + " to DateOnly");
          arr[i] = Utils.parseDateOnly(s);
        }
        catch (NumberFormatException ex) {
          throw new SAXException("DataHolder::getDateOnlyArray:" + ex);
        }
        catch (ParseException ex) {
          throw new SAXException("DataHolder::getDateOnlyArray:" + ex);
        }
      }
    }
    return arr;
  }

  /**
   *  Get Float array element data from XML Element block.
   */
  protected Float[] getFloatArray(Element data, String tagName)
    throws SAXException
  {
    Float[] arr = null;
    if (syslog.isDebugEnabled())
      syslog.debug("getFloatArray <- tag=" + tagName + ", data="
          + DOMUtil.toString(data));

    if ((data == null) || (tagName == null)) {
      throw new IllegalArgumentException("DataHolder::getFloatArray data="
          + data + ", tag=" + tagName);
    }

    NodeList l = DOMUtil.getChildElementsByTagName(data, tagName);
    if (l.getLength() != 0) {
      arr = new Float[l.getLength()];
      for (int i = 0; i < l.getLength(); i++) {
        try {
          String s;
          if (attrEncoding == false)
            s = DOMUtil.getStringValue((Element) l.item(i));
          else {
            final Element elem = (Element) l.item(i);
            s = elem.hasAttribute(tagName) ? elem.getAttribute(tagName) : null;
          }
          arr[i] = new Float(s);
        }
        catch (NumberFormatException ex) {
          throw new SAXException("DataHolder::getFloatArray:" + ex);
        }
      }
    }
    return arr;
  }

  /**
   *  Get integer array element data from XML Element block.
   */
  protected int[] getIntArray(Element data, String tagName)
    throws SAXException
  {
    int[] arr = null;
    if (syslog.isDebugEnabled())
      syslog.debug("getIntArray <- tag=" + tagName + ", data="
          + DOMUtil.toString(data));

    if ((data == null) || (tagName == null)) {
      throw new IllegalArgumentException("DataHolder::getIntArray data="
          + data + ", tag=" + tagName);
    }

    NodeList l = DOMUtil.getChildElementsByTagName(data, tagName);
    if (l.getLength() != 0) {
      arr = new int[l.getLength()];
      for (int i = 0; i < l.getLength(); i++) {
        try {
          String s;
          if (attrEncoding == false)
            s = DOMUtil.getStringValue((Element) l.item(i));
          else {
            final Element elem = (Element) l.item(i);
            s = elem.hasAttribute(tagName) ? elem.getAttribute(tagName) : null;
          }
          // A missing attribute gives null here, and Integer.parseInt(null) throws
          // NumberFormatException, which becomes a SAXException.
          arr[i] = Integer.parseInt(s);
        }
        catch (NumberFormatException ex) {
          throw new SAXException("DataHolder::getIntArray:" + ex);
        }
      }
    }
    return arr;
  }

  /**
   *  Get Date element data from XML Element block.
   */
  protected Date getDate(Element data, String tagName)
    throws SAXException
  {
    String d = null;
    try {
      if (attrEncoding == false)
        d = DOMUtil.getValue(data, tagName);
      else
        d = (data.hasAttribute(tagName) ? data.getAttribute(tagName) : null);
      return Utils.parseDate(d, syslog);
    }
    catch (ParseException ex) {
      throw new SAXException("DataHolder::getDate:Invalid date format (" + d
          + ") in " + tagName);
    }
  }

  /**
   *  Get DateOnly element data from XML Element block.
   */
  protected DateOnly getDateOnly(Element data, String tagName)
    throws SAXException
  {
    String d = null;
    try {
      if (attrEncoding == false)
        d = DOMUtil.getValue(data, tagName);
      else
        d = (data.hasAttribute(tagName) ? data.getAttribute(tagName) : null);
      return Utils.parseDateOnly(d);
    }
    catch (ParseException ex) {
      throw new SAXException("DataHolder::getDateOnly:Invalid date format ("
          + d + ") in " + tagName);
    }
  }

  /**
   *  Get DataHolder element data from XML Element block.
   */
  protected DataHolder getDataHolder(Element data, String tagName, Class clazz)
  {
    if (syslog.isDebugEnabled())
      syslog.debug("getDataHolder <- tag=" + tagName + ", class=" + clazz + ", data="
          + DOMUtil.toString(data));

    DataHolder[] result = getDataHolderArray(data, tagName, clazz);
    // Only the first matching child is used; null comes back when there is none or when
    // construction failed.
    return (result == null ? null : result[0]);
  }

  public Connection getConnection()
  {
    return connection;
  }

  public void setConnection(Connection conn) {
  }

  /**
   *  Get array of DataHolder elements data from XML Element block.
   */
  protected DataHolder[] getDataHolderArray(Element data, String tagName, Class clazz)
  {
    if (syslog.isDebugEnabled())
      syslog.debug("getDataHolderArray <- tag=" + tagName + ", class=" + clazz + ", data="
          + DOMUtil.toString(data));

    DataHolder[] result = null;


    NodeList l = DOMUtil.getChildElementsByTagName(data, tagName);
    if (l.getLength() != 0) {
      try {
        // The array is created with the runtime type of clazz, so clazz must be a DataHolder
        // subclass for the cast to succeed. Each instance is built through a public constructor
        // that takes an Element.
        result = (DataHolder[]) Array.newInstance(clazz, l.getLength());

        // each element is built through the class's (Element) constructor
        for (int i = 0; i < l.getLength(); i++) {
          Class[] classArray = { Element.class };
          Object[] objArray = { (Element) l.item(i) };
          result[i] = (DataHolder) (clazz.getConstructor(classArray).
                                    newInstance(objArray));
        }
      }
      catch (NoSuchMethodException e) {
        // Any reflective failure discards the whole array and returns null, so callers cannot tell
        // it apart from a block with no matching children.
        syslog.error("getDataHolderArray:No matching method: ", e);
        return null;
      }
      catch (SecurityException e) {
        syslog.error("getDataHolderArray:Access to info denied: ", e);
        return null;
      }
      catch (IllegalAccessException e) {
        syslog.error("getDataHolderArray:Can't access constructor: ", e);
        return null;
      }
      catch (IllegalArgumentException e) {
        syslog.error("getDataHolderArray:Bad parameters for constructor: ", e);
        return null;
      }
      catch (InstantiationException e) {
        syslog.error("getDataHolderArray:Can't instantiate absract class: ", e);
        return null;
      }
      catch (InvocationTargetException e) {
        syslog.error("getDataHolderArray:Constructor exception:", e);
        // The cause is read reflectively and any failure while doing so is ignored, so logging the
        // cause never changes the null result.
        try{
          Class cl = e.getClass();
          Method m = cl.getMethod("getCause", null);
          String msg = String.valueOf(m.invoke(e, null));
          syslog.error("getDataHolderArray:Caused by:" + msg);
        }catch(Exception ex1){}
        return null;
      }
    }
    return result;
  } //getDataHolderArray


  /**
   *  Needed for recursive toXML method.
   */
  public abstract Element toXML(Document doc, String tagName);

  /**
   *  Needed for recursive toXML method.
   */
  public abstract Element toXML(Document doc);


  /**
   *  Add any type of data as XML element to DOM tree
   */
  protected void appendXMLChild(Element root, Object data, String tagName)
  {
    if (attrEncoding == false)
      appendElementChild(root, data, tagName);
    else
      appendAttributeChild(root, data, tagName);
  }

  /**
   *  Add any type of data as XML element to DOM tree
   */
  protected void appendElementChild(Element root, Object data, String tagName)
  {
    if ((root == null) || (data == null)) {
      return;
    }
    Document factory = root.getOwnerDocument();

    // order of the instanceof checks matters (DateOnly before Date)
    if (data instanceof String) {
      Element e = factory.createElement(tagName);
      e.appendChild(factory.createTextNode((String) data));
      root.appendChild(e);
    }
    else if (data instanceof DateOnly) {
      Element e = factory.createElement(tagName);
      e.appendChild(factory.createTextNode(Utils.formatDateOnly(
          (DateOnly) data)));
      root.appendChild(e);
    }
    else if (data instanceof Date) {
      Element e = factory.createElement(tagName);
      e.appendChild(factory.createTextNode(Utils.formatDate((Date) data,
          syslog)));
      root.appendChild(e);
    }
    else if (data instanceof DataHolder) {
      root.appendChild(((DataHolder) data).toXML(factory, tagName));
    }
    else if (data instanceof String[]) {
      for (int i = 0; i < ((String[]) data).length; i++) {
        appendXMLChild(root, ((String[]) data)[i], tagName);
      }
    }
    else if (data instanceof DataHolder[]) {
      for (int i = 0; i < ((DataHolder[]) data).length; i++) {
        appendXMLChild(root, ((DataHolder[]) data)[i], tagName);
      }
    }
    else if (data instanceof DateOnly[]) {
      for (int i = 0; i < ((Date[]) data).length; i++) {
        appendXMLChild(root, ((DateOnly[]) data)[i], tagName);
      }
    }
    else if (data instanceof Date[]) {
      for (int i = 0; i < ((Date[]) data).length; i++) {
        appendXMLChild(root, ((Date[]) data)[i], tagName);
      }
    }
    else if (data instanceof Float) {
      // Unboxed so the float writer can skip NaN.
      appendXMLChild(root, ((Float) data).floatValue(), tagName);
    }
    else if (data instanceof Float[]) {
      for (int i = 0; i < ((Float[]) data).length; i++) {
        appendXMLChild(root, ((Float[]) data)[i].floatValue(), tagName);
      }
    }
    else if (data instanceof BigDecimal) {
      // Only the integer part is written: 12.75 becomes "12". Values beyond the long range keep
      // only their low 64 bits.
      appendXMLChild(root, ((BigDecimal) data).longValue(), tagName);
    }
    else if (data instanceof BigDecimal[]) {
      for (int i = 0; i < ((BigDecimal[]) data).length; i++) {
        appendXMLChild(root, ((BigDecimal[]) data)[i].longValue(), tagName);
      }
    }
    else if (data instanceof int[]) {
      // Each entry goes through the int writer, so entries equal to the absent marker are dropped
      // and later entries move up one position when read back.
      for (int i = 0; i < ((int[]) data).length; i++) {
        appendXMLChild(root, ((int[]) data)[i], tagName);
      }
    }
    else if (data instanceof double[]) {
      // Likewise, NaN entries are dropped and later entries move up.
      for (int i = 0; i < ((double[]) data).length; i++) {
        appendXMLChild(root, ((double[]) data)[i], tagName);
      }
    }
    else {
      throw new IllegalArgumentException("DataHolder::appendElementChild:Not supported type:"
          + data);
    }
  }

  /**
   *  Add any type of data as XML attribute to DOM tree
   */
  protected void appendAttributeChild(Element root, Object data,
                                      String attrName)
  {
    if ((root == null) || (data == null)) {
      return;
    }
    Document factory = root.getOwnerDocument();

    if (data instanceof String) {
      // Scalars become attributes on root; setting the same name again replaces the earlier value.
      root.setAttribute(attrName, (String) data);
    }
    else if (data instanceof Date) {
      String s = (data instanceof DateOnly) ? Utils.formatDateOnly((DateOnly) data)
                                            : Utils.formatDate((Date) data, syslog);
      root.setAttribute(attrName, s);
    }
    else if (data instanceof DataHolder) {
      // A nested holder is still written as a child element, even in attribute mode.
      root.appendChild(((DataHolder) data).toXML(factory, attrName));
    } else if (data instanceof String[]) {
      // Each array entry becomes its own child element named attrName that carries the value in an
      // attribute of the same name; a single attribute on root could hold only one value.
      for (int i = 0; i < ((String[]) data).length; i++) {
        final Element e = factory.createElement(attrName);
        appendAttributeChild(e, ((String[]) data)[i], attrName);
        root.appendChild(e);
      }
    }
    else if (data instanceof DataHolder[]) {
      for (int i = 0; i < ((DataHolder[]) data).length; i++) {
        // With attribute mode on, appendXMLChild sends each entry back here, into the DataHolder
        // branch.
        appendXMLChild(root, ((DataHolder[]) data)[i], attrName);
      }
    }
    else if (data instanceof Date[]) {
      for (int i = 0; i < ((Date[]) data).length; i++) {
        final Element e = factory.createElement(attrName);
        appendAttributeChild(e, ((Date[]) data)[i], attrName);
        root.appendChild(e);
      }
    }
    else if (data instanceof Float) {
      appendAttributeChild(root, ((Float) data).floatValue(), attrName);
    }
    else if (data instanceof Float[]) {
      for (int i = 0; i < ((Float[]) data).length; i++) {
        final Element e = factory.createElement(attrName);
        appendAttributeChild(e, ((Float[]) data)[i].floatValue(), attrName);
        root.appendChild(e);
      }
    }
    else if (data instanceof BigDecimal) {
      appendAttributeChild(root, ((BigDecimal) data).longValue(), attrName);
    }
    else if (data instanceof BigDecimal[]) {
      for (int i = 0; i < ((BigDecimal[]) data).length; i++) {
        final Element e = factory.createElement(attrName);
        appendAttributeChild(e, ((BigDecimal[]) data)[i].longValue(), attrName);
        root.appendChild(e);
      }
    }
    else if (data instanceof int[]) {
      for (int i = 0; i < ((int[]) data).length; i++) {
        final Element e = factory.createElement(attrName);
        appendAttributeChild(e, ((int[]) data)[i], attrName);
        root.appendChild(e);
      }
    }
    else if (data instanceof double[]) {
      for (int i = 0; i < ((double[]) data).length; i++) {
        final Element e = factory.createElement(attrName);
        appendAttributeChild(e, ((double[]) data)[i], attrName);
        root.appendChild(e);
      }
    }
    else {
      throw new IllegalArgumentException("DataHolder::appendAttributeChild:Not supported type:"
          + data);
    }
  }

  /**
   *  Add any type of data as XML element to DOM tree
   */
  protected void appendXMLChild(Element root, long data, String tagName)
  {
    if (attrEncoding == false)
      appendElementChild(root, data, tagName);
    else
      appendAttributeChild(root, data, tagName);
  }

  /**
   *  Add long as XML element to DOM tree
   */
  protected void appendElementChild(Element root, long data, String tagName)
  {
    if ((root == null) || data == -2147483606L) {
      return;
    }

    Document factory = root.getOwnerDocument();
    Element e = factory.createElement(tagName);
    e.appendChild(factory.createTextNode("" + data));
    root.appendChild(e);
  }

  /**
   *  Add long as XML attribute to DOM tree
   */
  protected void appendAttributeChild(Element root, long data, String attrName)
  {
    if ((root == null) || data == -2147483606L) {
      return;
    }
    root.setAttribute(attrName, ("" + data));
  }

  /**
   *  Add any type of data as XML element to DOM tree
   */
  protected void appendXMLChild(Element root, int data, String tagName)
  {
    if (attrEncoding == false)
      appendElementChild(root, data, tagName);
    else
      appendAttributeChild(root, data, tagName);
  }

  /**
   *  Add integer as XML element to DOM tree
   */
  protected void appendElementChild(Element root, int data, String tagName)
  {
    if ((root == null) || data == -2147483606) {
      return;
    }

    Document factory = root.getOwnerDocument();
    Element e = factory.createElement(tagName);
    e.appendChild(factory.createTextNode("" + data));
    root.appendChild(e);
  }

  /**
   *  Add integer as XML attribute to DOM tree
   */
  protected void appendAttributeChild(Element root, int data, String attrName)
  {
    if ((root == null) || data == -2147483606) {
      return;
    }
    root.setAttribute(attrName, ("" + data));
  }

  /**
   *  Add any type of data as XML element to DOM tree
   */
  protected void appendXMLChild(Element root, float data, String tagName)
  {
    if (attrEncoding == false)
      appendElementChild(root, data, tagName);
    else
      appendAttributeChild(root, data, tagName);
  }

  /**
   *  Add float as XML element to DOM tree
   */
  protected void appendElementChild(Element root, float data, String tagName)
  {
    if ((root == null) || Float.isNaN(data)) {
      return;
    }

    Document factory = root.getOwnerDocument();
    Element e = factory.createElement(tagName);
    e.appendChild(factory.createTextNode("" + data));
    root.appendChild(e);
  }

  /**
   *  Add float as XML attribute to DOM tree
   */
  protected void appendAttributeChild(Element root, float data, String attrName)
  {
    if ((root == null) || Float.isNaN(data)) {
      return;
    }
    root.setAttribute(attrName, ("" + data));
  }

  /**
   *  Add any type of data as XML element to DOM tree
   */
  protected void appendXMLChild(Element root, double data, String tagName)
  {
    if (attrEncoding == false)
      appendElementChild(root, data, tagName);
    else
      appendAttributeChild(root, data, tagName);
  }

  /**
   *  Add double as XML element to DOM tree
   */
  protected void appendElementChild(Element root, double data, String tagName)
  {
    if ((root == null) || Double.isNaN(data)) {
      return;
    }

    Document factory = root.getOwnerDocument();
    Element e = factory.createElement(tagName);
    e.appendChild(factory.createTextNode("" + data));
    root.appendChild(e);
  }

  /**
   *  Add double as XML attribute to DOM tree
   */
  protected void appendAttributeChild(Element root, double data,
                                      String attrName)
  {
    if ((root == null) || Double.isNaN(data)) {
      return;
    }
    root.setAttribute(attrName, ("" + data));
  }

  /**
   * CVS Version.
   *
   * @return that string with CVS version.
   */
  static public String classVersion()
  {
    return "$Id: DataHolder.java,v 1.30 2010/04/20 08:32:47 jdoe Exp $";
  }

//==========================================================
// inner classes
//==========================================================

  /**
   *  Holder that produces no XML representation.
   */
  public static class DateTimeHolder
    extends DataHolder
  {

    /**
     * Instances have no XML form; both toXML methods return null.
     */
    public Element toXML(Document data, String tagName)
    {
     return null;
    }

    public Element toXML(Document data)
    {
     return null;
    }
  }

}
