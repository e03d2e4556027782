package com.dordenor.teachrec.net.http.entity.res;

import com.dordenor.teachrec.net.comm.ResultEntity;

/**
 * Reply to a new survey.
 */

public class ResNewSurveyEntity extends ResultEntity {
}
