/*
 * Server-side configuration that adds nothing to its parent and only forwards the makeDefault flag
 * to the parent constructor.
 */
package com.elnerio.common.client.ecomm.beans.addpaymentmethod.beans.server;

import com.elnerio.common.client.ecomm.beans.addpaymentmethod.beans.AbstractConfiguration;

public class ServerConfiguration extends AbstractConfiguration {

    public ServerConfiguration(){}

    public ServerConfiguration(boolean makeDefault) {
        super(makeDefault);
    }
}
