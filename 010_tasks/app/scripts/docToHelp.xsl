<?xml version="1.0" encoding="UTF-8"?>
<!-- "zero generate": an XHTML document as the lines GenerateHelp turns into help files. Each h1 or h2
     names a command ("create", "modulegroup list"); then p.shortdesc is its short line, p a paragraph,
     li a usage line, p.note a note and pre a code sample. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="text"/>
  <xsl:template match="/">
    <xsl:for-each select="//*[local-name()='h1' or local-name()='h2' or local-name()='li' or local-name()='pre'
                              or (local-name()='p' and not(ancestor::*[local-name()='li']))]">
      <xsl:choose>
        <xsl:when test="local-name()='h1' or local-name()='h2'">command.name=</xsl:when>
        <xsl:when test="local-name()='li'">full.x.li=</xsl:when>
        <xsl:when test="local-name()='pre'">full.x.p.codeSample=</xsl:when>
        <xsl:when test="contains(@class,'shortdesc')">full.x.p.shortdesc=</xsl:when>
        <xsl:when test="contains(@class,'note')">full.x.p.note=</xsl:when>
        <xsl:otherwise>full.x.p=</xsl:otherwise>
      </xsl:choose>
      <xsl:value-of select="normalize-space()"/>
      <xsl:text>&#10;</xsl:text>
    </xsl:for-each>
  </xsl:template>
</xsl:stylesheet>
