package cft.isd.sksj.xml.transform;

import cft.isd.sksj.base.SKSJException;
import cft.isd.sksj.base.SKSJLogger;
import cft.isd.sksj.xml.signature.FileManagerClient;
import cft.isd.sksj.xml.signature.XmlSignatureWorker;
import cft.isd.tools.resources.ResourceResolver;

import com.taltavia.tools.utils.IOUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

public class SksjXslStorage {

  /**
   * Подкаталог для хранения шаблонов в storage
   */
  private static final String XSL_SUB_DIR = "templates";
  
  /**
   * Наименование файла свойств с параметрами для шаблонов
   */
  private final static String XSL_RESOURCE = "/ru/cft/web/xmlsig/xsl/document-xsl.properties";
  
  /**
   * Маска для обработки записей в файле свойств
   */
  private final static String XSL_PROPERTY_MASK = "xsl";

  public final static String FTC_XSL_WORKER = "-----BEGIN CERTIFICATE-----\n" +
      "MIIC9TCCAl6gAwIBAgICNYUwDQYJKoZIhvcNAQEFBQAwTTELMAkGA1UEBhMCUlUx" +
      "KTAnBgNVBAoTIENlbnRlciBvZiBGaW5hbmNpYWwgVGVjaG5vbG9naWVzMRMwEQYD" +
      "VQQDEwpDbGFzcyAzIENBMB4XDTA5MDMyNjA5NDY0MVoXDTI4MDMyMTA5NDY0MVow" +
      "WDELMAkGA1UEBhMCUlUxFDASBgNVBAcTC05vdm9zaWJpcnNrMQwwCgYDVQQKEwND" +
      "RlQxDDAKBgNVBAsTA0NGVDEXMBUGA1UEAxMORlRDIFhTTCB3b3JrZXIwgZ8wDQYJ" +
      "KoZIhvcNAQEBBQADgY0AMIGJAoGBAMpp2X0O8XBZp+7NsyFPOnXdTLqVe2kXLo+O" +
      "pbQsfIMy9peCWp6ZWfOfhJTKz9vtQpQa4pY43WyRntYIyi9XDIaisNj895pu4acb" +
      "kYIyWP3xV9LfzIJ0US8Lcia1MBVN+GBU/urSBNI79vD0POT1xdqIkx5bYyepQQi6" +
      "+unqlrCXAgMBAAGjgdgwgdUwCQYDVR0TBAIwADARBglghkgBhvhCAQEEBAMCBaAw" +
      "CwYDVR0PBAQDAgXgMCgGCWCGSAGG+EIBDQQbFhlGVEMgR2VuZXJhdGVkIENlcnRp" +
      "ZmljYXRlMB0GA1UdDgQWBBR36Tfs/0seVVheruWL7pp1q0DiRzBfBgNVHSMEWDBW" +
      "oVGkTzBNMQswCQYDVQQGEwJSVTEpMCcGA1UEChMgQ2VudGVyIG9mIEZpbmFuY2lh" +
      "bCBUZWNobm9sb2dpZXMxEzARBgNVBAMTClByaW1hcnkgQ0GCAQMwDQYJKoZIhvcN" +
      "AQEFBQADgYEAlqoK95XRg0kqRf+5vqROFIO4YNG59fd424YaJcDTNm/TCc81HRPp" +
      "th6+7mm3yJUuEsg7y+VhPEM8Dl5ECWxO06M6ep7KZBPbbE0vk/3cv7XnnoaVoGPW" +
      "yLc1xVq7w73vOz8BzOZQ4DSlQgG8iZaCdx4Mxs+D+PuCDWtRkXD02eQ=\n" +
      "-----END CERTIFICATE-----";

  protected static SKSJLogger logger = new SKSJLogger(SksjXslStorage.class);

  /**
   * Путь для хранения XSL шаблонов
   */
  protected static String xslStoragePath;
  
  private SksjXslStorage() {}
  
  public static void initialize(String baseDir) {
    xslStoragePath = Paths.get(baseDir, XSL_SUB_DIR).toString();
  }
  
  public static String getXslSubDirName() {
    return XSL_SUB_DIR;
  }
  
  public static String getPath() {
    return xslStoragePath;
  }
  
  /**
   * XSL шаблон по умолчанию из дистрибутива
   *
   * @return  поток для чтения XSL шаблона по умолчанию
   * @throws IOException 
   */
  public static InputStream getDefault() throws IOException {
    return ResourceResolver.getResourceAsStream(XSL_RESOURCE, XSL_PROPERTY_MASK);
  }

  /**
   * Проверка XSL файла на соответствие заданному хэшу и его наличие на сервере
   *
   * @param transformURI имя файла шаблона
   * @param hashAttr строка вида [хешАлгоритм=хешXSLфайла]
   * @return флаг наличия XSL файла на сервере
   */
  public static boolean checkXsl(String transformURI, String hashAttr) {
    try {
      URIBody bURI = URIBody.parseHash(hashAttr);
      bURI.fileName = transformURI;
      logInfo(bURI);
      checkLocalXSLFile(bURI);
    } catch (SKSJException | NullPointerException ex) {
      return false;
    }
    return true;
  }

  /**
   * Проверка подписи на xmls файле с XSL
   * 
   * @param findFileName
   * @param xslData
   * @throws SKSJException 
   */
  public static void storeXsl(String xslData, String findFileName) throws SKSJException {
    boolean res = XmlSignatureWorker.verifySignature(xslData, false, false);
    logger.info("xsl verify = [%s]", res);
  }

  /**
   * Загрузка потока для XSL документа из uri, с проверкой на хеш для локального файла
   *
   * @param uri строка вида [имяФайла?хешALgoritm=хешXSLфайла]
   * @return поток для чтения из указанного файла
   * @throws SKSJException
   */
  public static InputStream getStreamFromURI(String uri) throws SKSJException, IOException {
    logger.info("xsl store = [%s]", xslStoragePath);
    if (uri == null) {
      logger.debug("отображение по шаблону из дистрибутива");
      return getDefault();
    }
    URIBody bURI = URIBody.parseURI(uri);
    logInfo(bURI);
    if (bURI.isLocal) {
      return new FileInputStream(checkLocalXSLFile(bURI));
    } else { // для удаленного xsl сначала поищем его локально
      try {
        return new FileInputStream(checkLocalXSLFile(bURI));
      } catch (SKSJException ex) {
        // тогда попробуем скачать удаленный
        String xmls_uri = bURI.xslFile.substring(0, bURI.xslFile.length() - 3) + "xmls";
        String doc;
        logger.info("try to download [%s]", xmls_uri);
        doc = getStringFromUri(xmls_uri);
        boolean res = XmlSignatureWorker.verifySignature(doc, false, false);
        logger.info("xsl verify = [%s]", res);
        if (res) {
          return new FileInputStream(resolveInStorage(bURI.fileName).toFile());
        }
        throw new SKSJException.UnexpectedErrorException();
      }
    }
  }

  /**
   * Загрузка результата запроса по заданному urlString
   * 
   * @param urlString
   * @return строка загруженных данных
   * @throws UnexpectedErrorException 
   */
  private static String getStringFromUri(String urlString) throws SKSJException.UnexpectedErrorException {
    URL url;
    try {
      url = new URL(urlString);
      FileManagerClient fmc = new FileManagerClient();
      URLConnection con = fmc.openDownloadConnection(url);
      String str = IOUtils.toString(con.getInputStream());
      // нулевые символы заменяются пробелами
      str = str.replace('\u0000', ' ');
      logger.trace(str);
      return str;
    } catch (IOException e) {
      logger.error("Failed to download [%s]: %s", urlString, e.getMessage());
      throw new SKSJException.UnexpectedErrorException(e);
    }
  }

  private static void writeBytesToFile(byte[] bytes, Path destFile) throws SKSJException {
    try (InputStream is = new ByteArrayInputStream(bytes)) {
      Files.copy(is, destFile, StandardCopyOption.REPLACE_EXISTING);
    } catch (IOException e) {
      throw new SKSJException.AccessDeniedException(e);
    }
  }

  /**
   * Проверка XSL файла на соответствие заданному хэшу и его наличие на сервере
   *
   * @param bURI URI данные для проверки
   * @return найденный файл
   */
  private static File checkLocalXSLFile(URIBody bURI) throws SKSJException {
    Path localFile = resolveInStorage(bURI.fileName);
    File file = localFile.toFile();
    if (file.exists()) {
      logger.info("local xsl file [%s] was found", localFile);
      if (verifyHash(bURI.hashType, bURI.hash, file)) {
        return file;
      } else {
        throw new SKSJException.VerifyHashException(file.getName());
      }
    } else {
      logger.info("local xsl file [%s] was not found", localFile);
      throw new SKSJException.FileNotFoundException(file.getAbsolutePath());
    }
  }

  /**
   * Путь к файлу шаблона внутри каталога хранения шаблонов
   *
   * @param fileName имя файла шаблона
   * @return путь к файлу внутри каталога хранения
   */
  private static Path resolveInStorage(String fileName) throws SKSJException {
    Path base = Paths.get(xslStoragePath).toAbsolutePath().normalize();
    Path file = base.resolve(fileName).normalize();
    if (!file.startsWith(base)) {
      logger.error("xsl file [%s] is outside of [%s]", fileName, base);
      throw new SKSJException.FileNotFoundException(fileName);
    }
    return file;
  }

  /**
   * Сравнение хеша файл с переданным значением
   *
   * @param hashType имя алгоритма хеша для MessageDigest
   * @param hash значение хеша для проверки
   * @param file проверяемый файл
   * @return флаг корректности хеша
   */
  private static boolean verifyHash(String hashType, String hash, File file) {
    byte[] bytes;
    try {
      bytes = readFile(file);
    } catch (IOException ex) {
      logger.error("Ошибка открытия [%s]: %s", file.toString(), ex.getMessage());
      return false;
    }
    return verifyHash(hashType, hash, bytes);
  }

  /**
   * Сравнение хеша буфера с переданным значением
   *
   * @param hashType хэш (SHA-1)
   * @param hash искомое значение хеша
   * @param bytes буфер для вычисления значения хеша
   * @return true, если вычисленный хеш равен искомому
   */
  private static boolean verifyHash(String hashType, String hash, byte[] bytes) {
    if (hashType == null || hash == null || bytes == null) {
      logger.error("Some of the arguments is null");
      return false;
    }
    String _hash;
    try {
      MessageDigest md = MessageDigest.getInstance(hashType);
      md.update(bytes);
      byte[] digest = md.digest();
      _hash = Base64.getEncoder().encodeToString(digest);
    } catch (NoSuchAlgorithmException ex) {
      logger.error(ex.getMessage());
      return false;
    }
    if (hash.equals(_hash)) {
      logger.info("hash of local xsl=[%s] match with transmitted [%s]", _hash, hash);
      return true;
    } else {
      logger.error("hash of local xsl=[%s] don't match with transmitted=[%s]", _hash, hash);
      return false;
    }
  }

  /**
   * Вычисление массива байтов по имени файла
   *
   * @param file читаемый файл
   * @return массив байтов из файла
   * @throws IOException
   */
  private static byte[] readFile(File file) throws IOException {
    try (InputStream is = new FileInputStream(file)) {
      long length = file.length();
      byte[] bytes = new byte[(int) length];
      int offset = 0;
      int numRead;
      while (offset < bytes.length && (numRead = is.read(bytes, offset, bytes.length - offset)) >= 0) {
        offset += numRead;
      }
      if (offset < bytes.length) {
        throw new IOException("Could not completely read file " + file.getName());
      }
      return bytes;
    }
  }

  /**
   * запись информации по файлу в лог
   * 
   * @param bURI 
   */
  private static void logInfo(URIBody bURI) {
    if (logger.isDebugEnabled()) {
      logger.debug("xsl = [%s]", bURI.xslFile);
      logger.debug("%s hash = [%s]", bURI.hashType, bURI.hash);
      logger.debug("file name = [%s]", bURI.fileName);
      logger.debug("is local xsl ? [%s]", bURI.isLocal);
    }
  }

  
}
