package com.welromex.config;

import net.sf.saxon.Configuration;

/**
 * The configuration of the enterprise edition: the class the host creates. Its factory methods create
 * the enterprise classes in place of the host's defaults. The licence answers stay those of the host.
 */
public class EnterpriseConfiguration extends Configuration {

    public EnterpriseConfiguration() {
    }
}
