/*
 * Names the two outcomes of a request and makes a Response for each.
 */
package com.fenvaza.mallcomm.api.result;

public enum ResultCode {
    Success,
    Unknown;

    public Response toResponse() {
        return new Response(this);
    }
}
