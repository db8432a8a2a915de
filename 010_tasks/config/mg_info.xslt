<?xml version="1.0" encoding="UTF-8"?>
<!-- A module group's site.xml as the JSON that "modulegroup info" and "repository info" show. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="text"/>
  <xsl:template match="/">
    <xsl:text>{"maven":[</xsl:text>
    <xsl:for-each select="//resolvers/zeroibiblioresolver">
      <xsl:if test="position() &gt; 1">,</xsl:if>{"name":"<xsl:value-of select="@name"/>","host":"<xsl:value-of select="@root"/>"}</xsl:for-each>
    <xsl:text>],"zero":[</xsl:text>
    <xsl:for-each select="//resolvers/zerourlresolver | //resolvers/filesystem">
      <xsl:if test="position() &gt; 1">,</xsl:if>{"name":"<xsl:value-of select="@name"/>","host":"<xsl:value-of select="ivy/@pattern"/>"}</xsl:for-each>
    <xsl:text>],"chain":[</xsl:text>
    <xsl:for-each select="//resolvers/chain">
      <xsl:if test="position() &gt; 1">,</xsl:if>{"<xsl:value-of select="@name"/>":[<xsl:for-each select="resolver"><xsl:if test="position() &gt; 1">,</xsl:if>"<xsl:value-of select="@ref"/>"</xsl:for-each>]}</xsl:for-each>
    <xsl:text>]}</xsl:text>
  </xsl:template>
</xsl:stylesheet>
