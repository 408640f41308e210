package com.apptimize;

/**
 * A resource that a change requests, stamped with the test it belongs to.
 */
public class Request {
    private Long createdAt;

    public void setCreatedAt(Long createdAt) {
        this.createdAt = createdAt;
    }
}
