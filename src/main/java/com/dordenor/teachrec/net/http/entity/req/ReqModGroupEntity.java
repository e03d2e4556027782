/*
 * Bean naming a group to change by groupId and the new name to give it. Both values are sent
 * exactly as set.
 */
package com.dordenor.teachrec.net.http.entity.req;

/**
 * Modify group request body.
 */

public class ReqModGroupEntity {

    private long groupId;
    private String name;

    public long getGroupId() {
        return groupId;
    }

    public void setGroupId(long groupId) {
        this.groupId = groupId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
