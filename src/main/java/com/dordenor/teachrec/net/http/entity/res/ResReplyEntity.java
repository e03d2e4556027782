package com.dordenor.teachrec.net.http.entity.res;

import com.dordenor.teachrec.net.comm.ResultEntity;

/**
 * Reply to a new reply.
 */

public class ResReplyEntity extends ResultEntity {
}
