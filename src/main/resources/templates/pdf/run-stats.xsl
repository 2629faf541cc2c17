<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:fo="http://www.w3.org/1999/XSL/Format">
	<xsl:output method="xml" indent="yes"/>

	<xsl:template match="/runStats">
		<fo:root>
			<fo:layout-master-set>
				<fo:simple-page-master master-name="page" page-height="29.7cm" page-width="21cm" margin="2cm">
					<fo:region-body/>
				</fo:simple-page-master>
			</fo:layout-master-set>
			<fo:page-sequence master-reference="page">
				<fo:flow flow-name="xsl-region-body" font-family="Helvetica" font-size="10pt">
					<fo:block font-size="16pt" font-weight="bold" space-after="12pt">Run cost report</fo:block>
					<fo:table table-layout="fixed" width="100%">
						<fo:table-column column-width="60%"/>
						<fo:table-column column-width="40%"/>
						<fo:table-body>
							<xsl:call-template name="row"><xsl:with-param name="label">Records</xsl:with-param><xsl:with-param name="value" select="count"/></xsl:call-template>
							<xsl:call-template name="row"><xsl:with-param name="label">Liability</xsl:with-param><xsl:with-param name="value" select="liability"/></xsl:call-template>
							<xsl:call-template name="row"><xsl:with-param name="label">Reward</xsl:with-param><xsl:with-param name="value" select="reward"/></xsl:call-template>
							<xsl:call-template name="row"><xsl:with-param name="label">Bonus</xsl:with-param><xsl:with-param name="value" select="bonus"/></xsl:call-template>
						</fo:table-body>
					</fo:table>
				</fo:flow>
			</fo:page-sequence>
		</fo:root>
	</xsl:template>

	<xsl:template name="row">
		<xsl:param name="label"/>
		<xsl:param name="value"/>
		<fo:table-row>
			<fo:table-cell padding="2pt" border-bottom="0.5pt solid #cccccc"><fo:block><xsl:value-of select="$label"/></fo:block></fo:table-cell>
			<fo:table-cell padding="2pt" border-bottom="0.5pt solid #cccccc"><fo:block text-align="end"><xsl:value-of select="$value"/></fo:block></fo:table-cell>
		</fo:table-row>
	</xsl:template>
</xsl:stylesheet>
