<?xml version="1.0"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:output method="text"/>
    <xsl:param name="title"/>
    <xsl:template match="/items">
        <xsl:value-of select="concat($title, ' (', @kind, ')&#10;')"/>
        <xsl:for-each select="item">
            <xsl:value-of select="concat('- ', ., '&#10;')"/>
        </xsl:for-each>
    </xsl:template>
</xsl:stylesheet>
