/*
 * Server reply holding the SubjectEntity list under the JSON key list. The list is null when the
 * field is absent.
 */
package com.dordenor.teachrec.net.http.entity.res;

import com.dordenor.teachrec.net.comm.ResultEntity;

import java.util.List;

/**
 * The subjects of a group.
 */

public class ResSubjectListEntity extends ResultEntity {

    private List<SubjectEntity> list;

    public List<SubjectEntity> getList() {
        return list;
    }

    public void setList(List<SubjectEntity> list) {
        this.list = list;
    }
}
