/*
 * Names the video table and its columns, and gives each column's position in a full-row query. The
 * INDEX values must match the column order of the CREATE TABLE statement, because rows are read by
 * position, e.g. INDEX_SPLIT_POS 9 is the tenth column created.
 */
package com.dordenor.teachrec.data;

public class DBConstants {
    static public interface VIDEO {
        String TABLE_NAME = "t_video";
        String COLUMN_ID = "_id";
        String COLUMN_USER_ID = "userId";
        String COLUMN_FILE_NAME = "fileName";
        String COLUMN_TITLE = "title";
        String COLUMN_SIZE = "size";
        String COLUMN_DURATION = "duration";
        String COLUMN_STATE = "state";
        String COLUMN_PREVIEW_IMG = "previewImg";
        String COLUMN_CREATE_TIME = "createTime";
        String COLUMN_SPLIT_POS = "splitPos";

        int INDEX_ID = 0;
        int INDEX_USER_ID = 1;
        int INDEX_FILE_NAME = 2;
        int INDEX_TITLE = 3;
        int INDEX_SIZE = 4;
        int INDEX_DURATION = 5;
        int INDEX_STATE = 6;
        int INDEX_PREVIEW_IMG = 7;
        int INDEX_CREATE_TIME = 8;
        int INDEX_SPLIT_POS = 9;
    }
}
