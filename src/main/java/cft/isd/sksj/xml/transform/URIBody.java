package cft.isd.sksj.xml.transform;

import cft.isd.sksj.base.SKSJException;
import cft.isd.tools.utils.StringUtils;

public class URIBody {
  //  имя файла и параметры для xsl для подготовки документа
  public String xslFile;
  //  имя файла
  public String fileName;
  // имя используемого для вычисления хеша алгоритма
  public String hashType;
  // значение хеша шаблона
  public String hash;
  // флаг локального обращения по URI
  public boolean isLocal = true;

  private URIBody() {
  }

  /**
   * Конструктор для URIBody, автоматически устанавливает флаг isLocal = true
   * @param hashType - имя используемого для вычисления хеша алгоритма
   * @param hash - значение хеша
   * @throws cft.isd.sksj.base.SKSJException
   */
  public URIBody(String hashType, String hash) throws SKSJException {
    this(null, null, hashType, hash, true);
  }

  /**
   * 
   * @param xslFile - имя файла и параметры для xsl для подготовки документа
   * @param fileName - имя файла
   * @param hashType - имя используемого для вычисления хеша алгоритма
   * @param hash - значение хеша шаблона
   * @param isLocal - флаг локального обращения по URI
   * @throws SKSJException 
   */
  public URIBody(String xslFile, String fileName, String hashType, String hash,
      boolean isLocal) throws SKSJException {
    // Every body built by the public constructors therefore carries a non-empty algorithm and
    // hash.
    if (hashType == null || hashType.equals("")) {
      throw new SKSJException.XMLParseException("Empty hash algorithm.");
    } else if (hash == null || hash.equals("")) {
      throw new SKSJException.XMLParseException("Empty hash value.");
    }
    this.xslFile = xslFile;
    this.fileName = fileName;
    this.hashType = hashType;
    this.hash = hash;
    this.isLocal = isLocal;
  }
  
  /**
   * Парсит URI для получения URIBody
   * @param uri - URI
   * @return - URIBody
   * @throws cft.isd.sksj.base.SKSJException
   */
  public static URIBody parseURI(String uri) throws SKSJException {
    if (uri == null) {
      // A null input bypasses the hash checks: all fields stay null and isLocal stays true.
      return new URIBody();
    }
    String hash = null;
    String hashType = null;
    String xslFile = null;
    String fileName = null;
    boolean isLocal = true;
    // "dir/a.xsl?SHA-1=q8==" gives two parts. With no '?' or more than one, the hash stays null
    // and the constructor throws.
    String[] args = uri.split("\\?");
    int N = args.length;
    switch (N) {
      case 2:
        String s = args[1];
        int index = s.indexOf("=");
        if (index == -1) {
          throw new SKSJException.XMLParseException("Empty hash value.");
        }
        // The split is at the first '=', so Base64 padding stays in the value: "SHA-1=q8==" gives
        // "SHA-1" and "q8==".
        hashType = s.substring(0, index);
        hash = s.substring(index + 1);
        // без break: имя файла разбирается и при наличии хеша
      case 1:
        xslFile = args[0];
        // Only a case-sensitive http: or https: prefix marks the template as remote.
        isLocal = !(xslFile.startsWith("http:") || xslFile.startsWith("https:"));
        index = StringUtils.fillBackSlash(xslFile).lastIndexOf("/");
        if (index == -1) {
          fileName = xslFile;
        } else {
          fileName = xslFile.substring(index + 1);
        }
        break;
    }
    return new URIBody(xslFile, fileName, hashType, hash, isLocal);
  }

  /**
   * Парсит строку hash для получения URIBody
   * @param hash - строка с информацией о хеше
   * @return - URIBody
   * @throws cft.isd.sksj.base.SKSJException
   */
  public static URIBody parseHash(String hash) throws SKSJException {
    if (hash == null) {
      return new URIBody();
    }
    int index = hash.indexOf("=");
    if (index == -1) {
      throw new SKSJException.XMLParseException("Empty hash value.");
    }
    // Split at the first '=' as in parseURI.
    String hashType = hash.substring(0, index);
    String hashVal = hash.substring(index + 1);
    return new URIBody(hashType, hashVal);
  }

}
