/*
 * Inserts three videos owned by users 5, -1 and 7, and checks that getVideoByUserId(5) returns the
 * one owned by 5 together with the one whose owner is -1, leaving out user 7's.
 */
package com.dordenor.teachrec.data;

import com.dordenor.teachrec.ui.MainApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class DatabaseOperTest {

    @Test
    public void userFilterKeepsTheUsersAndUnownedVideos() {
        DatabaseOper db = MainApplication.getInstance().getDataOper();
        long[] owners = {5, -1, 7};
        for (int i = 0; i < owners.length; i++) {
            Video video = new Video();
            video.setUserId(owners[i]);
            video.setTitle("v" + owners[i]);
            // Distinct create times 1000, 1001 and 1002; the expected list puts v-1 (1001) ahead
            // of v5 (1000).
            video.setCreateTime(1000 + i);
            db.insertVideo(video);
        }
        List<String> titles = new ArrayList<>();
        for (Video video : db.getVideoByUserId(5)) {
            titles.add(video.getTitle());
        }
        assertEquals("[v-1, v5]", titles.toString());
    }
}
