/*
 * Bean carrying only the name of a group to create, with no checks on it.
 */
package com.dordenor.teachrec.net.http.entity.req;

/**
 * New group request body.
 */

public class ReqNewGroupEntity {

    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
