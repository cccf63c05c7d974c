/*
 * Applies an XSL template to an XML string and returns the output as text.
 * SksjXslStorage.getStreamFromURI supplies the template stream; with a null URI it falls back to
 * the bundled default template. Try-with-resources closes that stream after the transform. IO and
 * transform failures are wrapped in SKSJException.TransformerException, while SKSJException from
 * the lookup passes through unchanged.
 */
package cft.isd.sksj.xml.transform;

import cft.isd.sksj.base.SKSJException;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.XMLConstants;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

public class TransformerXML {

  private TransformerXML() {}
  
  /**
   * Преобразует входной XML документ согласно XSL шаблону, указанному в ссылке
   *
   * @param document - XML документ для преобразования
   * @param xsl_uri - ссылка на XSL файл
   * @return результат преобразования
   * @throws cft.isd.sksj.base.SKSJException
   */
  public static String transformByXSL(String document, String xsl_uri) throws SKSJException {
    try (InputStream xsl = SksjXslStorage.getStreamFromURI(xsl_uri)) {
      // A null template stream is rejected as an option error before any transformer is built.
      if(xsl == null){
          throw new SKSJException.IncorrectOptionException("Поток для чтения из файла шаблона не может быть пустым");
      }
      StringWriter stringWriter = new StringWriter();
      StreamResult streamResult = new StreamResult(stringWriter);
      StreamSource xmlSource = new StreamSource(new StringReader(document));
      Source xsltSource = new StreamSource(xsl);

      // newDefaultInstance takes the platform's built-in implementation and does not use the
      // configured factory lookup.
      TransformerFactory tranFact = TransformerFactory.newDefaultInstance();
      // запрет загрузки внешних DTD
      tranFact.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
      Transformer tran = tranFact.newTransformer(xsltSource);
      tran.transform(xmlSource, streamResult);
      // The whole result is kept in memory and returned as one string.
      return stringWriter.getBuffer().toString();
    } catch (IOException | TransformerException ex) { 
      throw new SKSJException.TransformerException(ex);
    }  
  }

}
