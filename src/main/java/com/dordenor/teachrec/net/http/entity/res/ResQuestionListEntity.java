package com.dordenor.teachrec.net.http.entity.res;

import com.dordenor.teachrec.net.comm.ResultEntity;

/**
 * Reply to a request for the answers of a question.
 */

public class ResQuestionListEntity extends ResultEntity {
}
