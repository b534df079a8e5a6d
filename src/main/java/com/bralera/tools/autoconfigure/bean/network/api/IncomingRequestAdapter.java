package com.bralera.tools.autoconfigure.bean.network.api;

import org.apache.commons.lang3.math.NumberUtils;
import org.springframework.web.reactive.function.server.ServerRequest;

public class IncomingRequestAdapter implements IncomingApiRequest {
    private final ServerRequest serverRequest;

    public IncomingRequestAdapter(ServerRequest serverRequest) {
        this.serverRequest = serverRequest;
    }

    /**
     * Returns null when the "id" path variable is absent, not a whole number or outside the long
     * range, so callers must handle null.
     */
    public Long id(){
        String idValue = serverRequest.pathVariables().get("id");
        if (NumberUtils.isParsable(idValue)) {
            try {
                return Long.parseLong(idValue);
            } catch (NumberFormatException e) {
                return null;
            }
        } else {
            return null;
        }
    }

    @Override
    public boolean validate() {
        return id() != null;
    }
}
