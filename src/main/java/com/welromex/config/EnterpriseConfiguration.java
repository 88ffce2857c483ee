package com.welromex.config;

import com.welromex.ee.update.PendingUpdateListImpl;
import com.welromex.ee.update.XQueryParserEE;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.PendingUpdateList;
import net.sf.saxon.query.XQueryParser;

/**
 * The configuration of the enterprise edition: the class the host creates. Its factory methods create
 * the enterprise classes in place of the host's defaults. The licence answers stay those of the host.
 */
public class EnterpriseConfiguration extends Configuration {

    public EnterpriseConfiguration() {
    }

    /**
     * Make a pending update list, for the updates of XQuery Update
     */
    @Override
    public PendingUpdateList newPendingUpdateList() {
        return new PendingUpdateListImpl();
    }

    /**
     * Make a parser for XQuery ("XQ"), accepting the XQuery Update syntax when updating is true
     *
     * @param language        "XQ" for XQuery, otherwise the host's parser is used
     * @param updating        true if the update syntax is accepted
     * @param languageVersion 10, 30 or 31
     */
    @Override
    public XQueryParser newExpressionParser(String language, boolean updating, int languageVersion) {
        if ("XQ".equals(language)) {
            return new XQueryParserEE(languageVersion == 10 ? "1.0" : languageVersion == 30 ? "3.0" : "3.1", updating);
        }
        return super.newExpressionParser(language, updating, languageVersion);
    }
}
