/*
 * Runs XSLUtils methods as Xalan extension functions inside an in-memory stylesheet and compares
 * the whole text output in one assertion. It then checks JSWiki markup conversion and a
 * MoneyFormat round trip from the dotted form to the dashed and spaced form.
 */
package com.taltavia.bankplus;

import static org.junit.Assert.assertEquals;

import com.taltavia.bankplus.model.MoneyFormat;
import com.taltavia.bankplus.web.util.JSWiki;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.xalan.processor.TransformerFactoryImpl;
import org.junit.Test;

/** bankplus: XSLUtils as XSLT extension functions, JSWiki, money format. */
public class BankplusTest {

    @Test
    public void xslUtilsInATransform() throws Exception {
        String xsl = "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\""
                + " xmlns:u=\"xalan://com.taltavia.bankplus.utilites.XSLUtils\">"
                + "<xsl:output method=\"text\"/><xsl:template match=\"/doc\">"
                + "<xsl:value-of select=\"u:formatNumberSpace(string(sum))\"/>|<xsl:value-of select=\"u:breakLines(string(note))\"/>"
                + "|<xsl:value-of select=\"u:formatMoney(sum/text())\"/>|<xsl:value-of select=\"u:printSaldo(saldo[1], acc)\"/>"
                + "|<xsl:value-of select=\"u:printSaldoF(saldo[1], acc)\"/>|<xsl:value-of select=\"u:printSaldo(saldo[2], acc)\"/>"
                + "</xsl:template></xsl:stylesheet>";
        StringWriter out = new StringWriter();
        new TransformerFactoryImpl().newTransformer(new StreamSource(new StringReader(xsl))).transform(
                new StreamSource(new StringReader("<doc><sum currency=\"RUB\">1234567,5</sum><note>a\nb</note>"
                        + "<saldo type=\"active\">7777.00</saldo><saldo type=\"passive\" value=\"5.00\"/><acc type=\"passive\"/></doc>")),
                new StreamResult(out));
        // The expected text is written with non-breaking spaces but they become plain spaces
        // before the comparison, so the transform must emit plain spaces. Its six fields, split by
        // |, follow the six value-of calls in order: for example, sum 1234567,5 gives 1 234
        // 567,50, and with the currency attribute it gives 1234567,50 RUB.
        assertEquals("1\u00a0234\u00a0567,50|a<br/>b|1234567,50 RUB|(Актив)7777.00|(Актив)7\u00a0777,00|5.00".replace('\u00a0', ' '), out.toString());
    }

    @Test
    public void wikiAndMoney() {
        // The stars become strong tags and the less-than sign inside them is expected escaped;
        // trim makes the check ignore surrounding whitespace.
        assertEquals("<strong>a &lt; b</strong>", JSWiki.jswiki2html("*a < b*").trim());
        // DOTTED parses 1234567.5, and DASHED_SPACED prints it with spaced thousands and a dash
        // before two fraction digits, giving 1 234 567-50.
        assertEquals("1 234 567-50", MoneyFormat.DASHED_SPACED.format(MoneyFormat.DOTTED.parse("1234567.5")));
    }
}
