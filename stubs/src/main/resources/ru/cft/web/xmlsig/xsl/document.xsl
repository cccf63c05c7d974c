<?xml version="1.0" encoding="UTF-8"?>
<!-- Stand-in for the maker's separate ru.cft.web.xmlsig library's default template: shows any
     document as a table of its elements, their attributes and text. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html" encoding="UTF-8"/>
  <xsl:template match="/">
    <html><body><table border="1" cellspacing="0" cellpadding="3"><xsl:apply-templates select="*"/></table></body></html>
  </xsl:template>
  <xsl:template match="*">
    <tr>
      <td><xsl:value-of select="local-name()"/></td>
      <td>
        <xsl:for-each select="@*"><xsl:value-of select="local-name()"/>: <xsl:value-of select="."/><br/></xsl:for-each>
        <xsl:value-of select="normalize-space(text())"/>
      </td>
    </tr>
    <xsl:apply-templates select="*"/>
  </xsl:template>
</xsl:stylesheet>
