/*
 * Client-side configuration that adds nothing to its parent and only forwards the makeDefault flag
 * to the parent constructor.
 */
package com.elnerio.common.client.ecomm.beans.client.beans;

import com.elnerio.common.client.ecomm.beans.addpaymentmethod.beans.AbstractConfiguration;

public class ClientConfiguration extends AbstractConfiguration {

    public ClientConfiguration(){}

    public ClientConfiguration(boolean makeDefault) {
        super(makeDefault);
    }
}
