<xsl:package name="http://example.com/main" version="3.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:use-package name="http://example.com/library" package-version="1.0">
    <xsl:accept component="function" names="*" visibility="public"/>
    <xsl:override/>
  </xsl:use-package>
  <xsl:use-package package-version="2.0"/>
  <xsl:expose component="template" names="*" visibility="public"/>
  <xsl:template name="main">
    <xsl:stream href="examples/order.xml">read as a stream</xsl:stream>
  </xsl:template>
</xsl:package>
