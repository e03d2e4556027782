/*
 * Server reply holding a list of GroupEntity under the JSON key list. The list is null when the
 * field is absent.
 */
package com.dordenor.teachrec.net.http.entity.res;

import com.dordenor.teachrec.net.comm.ResultEntity;

import java.util.List;

/**
 * The groups of the logged-in user.
 */

public class ResGroupListEntity extends ResultEntity {

    private List<GroupEntity> list;

    public List<GroupEntity> getList() {
        return list;
    }

    public void setList(List<GroupEntity> list) {
        this.list = list;
    }
}
