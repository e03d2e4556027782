package com.dordenor.teachrec.net.http.entity.res;

import com.dordenor.teachrec.net.comm.ResultEntity;

/**
 * Reply to a request for a survey.
 */

public class ResGetSurveyEntity extends ResultEntity {
}
