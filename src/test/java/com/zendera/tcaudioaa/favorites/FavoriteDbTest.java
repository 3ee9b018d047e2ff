/*
 * Checks that FavoriteDb rows whose paths contain apostrophes, which delimit SQL string literals,
 * are found, updated and deleted by path. Only the matching row may be affected. A second row with
 * a similar, quote-free path shows that update and delete leave other rows alone.
 */
package com.zendera.tcaudioaa.favorites;

import com.zendera.tcaudioaa.vo.AudioFileDetailsVo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FavoriteDbTest {

    @Test
    public void pathsWithQuotesAreQueriedUpdatedAndDeleted() {
        FavoriteDb db = new FavoriteDb(RuntimeEnvironment.getApplication());
        String path = "/music/It's/Rock'n'Roll.wav";
        // Album id 7 and tag 1 for the quoted path; the other row has tag 2 and a path with no
        // quotes.
        AudioFileDetailsVo vo = new AudioFileDetailsVo("Rock'n'Roll.wav", path, "/music/It's", 1, "", "", null, 0,
                "00:01", "x", "y", "", 7, 1L);
        AudioFileDetailsVo other = new AudioFileDetailsVo("Its.wav", "/music/Its.wav", "/music", 1, "", "", null, 0,
                "00:01", "x", "y", "", 0, 2L);
        assertTrue(db.insert(vo) > 0);
        assertTrue(db.insert(other) > 0);
        assertEquals(1, db.query("path", path).size());
        assertEquals("Rock'n'Roll.wav", db.query("path", path).get(0).getFileName());
        assertEquals(7, db.query("path", path).get(0).getAlbumId());

        vo.setTagNo(4L);
        // The update must report exactly one changed row.
        assertEquals(1, db.updateTagNo(vo));
        assertEquals(4L, db.query("path", path).get(0).getTagNo());
        // The other row keeps its tag 2.
        assertEquals(2L, db.query("path", "/music/Its.wav").get(0).getTagNo());

        db.deleteByPath(vo);
        assertEquals(0, db.query("path", path).size());
        // Only the quoted row is deleted.
        assertEquals(1, db.getAll().size());
    }
}
