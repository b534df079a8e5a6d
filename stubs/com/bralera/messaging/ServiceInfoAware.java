// Stand-in for the maker's messaging library (com.bralera.messaging): only the members this library calls.
package com.bralera.messaging;

import com.bralera.jwt.payload.dto.ServiceInfo;

/**
 * A payload addressed to the service it names.
 */
public interface ServiceInfoAware {

    ServiceInfo serviceInfo();
}
