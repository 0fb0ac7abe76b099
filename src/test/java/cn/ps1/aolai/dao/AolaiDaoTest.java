/*
 * Exercises AolaiDao against the CERT table, where the map passed first names the table and maps
 * logical field names to columns. rows walks through add, batch add, exists, find, update, list
 * and delete; codeAndMeta checks the largest code and the table and column metadata. Each test
 * first deletes the rows it uses, so reruns start from the same state.
 */
package cn.ps1.aolai.dao;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

import cn.ps1.aolai.service.SpringTest;

/**
 * 测试行用certState为7、8、9（及m-3），开始时先删除
 */
public class AolaiDaoTest extends SpringTest {

    @Autowired
    private AolaiDao dao;

    /**
     * The logical keys id, key and state map to the columns certId, certKey and certState.
     */
    private final Map<String,String> cert = map("table", "CERT", "id", "certId", "key", "certKey", "state", "certState");

    @Test
    public void rows() {
        dao.delete(cert, map("state", "8"));
        dao.delete(cert, map("state", "9"));
        assertEquals(1, dao.addOne(cert, map("id", "dao1", "key", "it's", "state", "8")));
        // Expects a count of 2 for the two rows inserted in one call.
        assertEquals(2, dao.batchAdd(cert, map("id", "", "state", ""),
                List.of(map("id", "dao2", "state", "8"), map("id", "dao3", "state", "8"))));
        // exists is expected to return a count, here 3 rows with state 8, not a flag.
        assertEquals(3, dao.exists(cert, map("state", "8")));
        assertEquals("it's", dao.findOne(cert, map("id", "dao1", "state", "8")).get("key"));
        assertEquals(1, dao.update(cert, map("state", "9", "key", "k2"), map("id", "dao2", "state", "8")));
        // Only dao2 now has state 9, and the found row holds exactly the three mapped fields under
        // their logical names.
        assertEquals(map("id", "dao2", "key", "k2", "state", "9"), dao.findOne(cert, map("state", "9")));
        List<Map<String,String>> list = dao.findList(cert, map("state", "8"));
        assertEquals(2, list.size());
        // Rows come back keyed by logical names, not by column names.
        assertEquals(new HashSet<String>(Arrays.asList("id", "key", "state")), list.get(0).keySet());
        assertEquals(1, dao.delete(cert, map("state", "9")));
        assertEquals(0, dao.exists(cert, map("id", "dao2")));
        assertEquals(2, dao.exists(cert, map("state", "8")));
    }

    @Test
    public void codeAndMeta() {
        Map<String,String> map = map("table", "CERT", "code", "certId", "state", "certState");
        dao.delete(map, map("state", "7"));
        dao.delete(map, map("code", "m-3"));
        dao.batchAdd(map, map("code", ""), List.of(map("code", "m-1"), map("code", "m-3"), map("code", "m-2")));
        dao.update(map, map("state", "7"), map("code", "m-1"));
        dao.update(map, map("state", "7"), map("code", "m-2"));
        // Of m-1 and m-2, both with state 7, the largest code is m-2; m-3 never gets state 7 and
        // is left out.
        assertEquals("m-2", dao.getMaxCode(map, map("state", "7")));
        assertTrue(dao.getMetaTable().stream().anyMatch(t -> "CERT".equals(t.get("name"))));
        // Without a column filter the metadata lists all three CERT columns; naming certKey
        // narrows it to that one.
        assertEquals(3, dao.getMetaInfo(map, null).size());
        List<Map<String,String>> cols = dao.getMetaInfo(map, new String[]{"certKey"});
        assertEquals(1, cols.size());
        assertEquals("varchar(64)", cols.get(0).get("type"));
    }

}
