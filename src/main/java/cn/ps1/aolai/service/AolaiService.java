/*
 * Reads the first matching row of a table through AolaiDao, selecting every column the DAO's
 * metadata lists, and marks a found row successful through UtilsService.
 */
package cn.ps1.aolai.service;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import cn.ps1.aolai.dao.AolaiDao;

/**
 * 通过AolaiDao读写数据表
 */
@Service
public class AolaiService {

    private static Logger LOG = LoggerFactory.getLogger(AolaiService.class);

    @Autowired
    private AolaiDao dao;
    @Autowired
    private UtilsService utils;

    /**
     * 按条件查询表中第一条记录，字段取自表的元数据；没有记录时返回空Map
     */
    public Map<String,String> findOne(String table, Map<String,Object> cond, String uri) {
        LOG.debug("-> findOne..." + uri + cond);
        Map<String,String> map = new HashMap<String,String>();
        map.put("table", table);
        // Every column is requested under its own name, next to the "table" entry already in the
        // map.
        for (Map<String,String> col : dao.getMetaInfo(map, null))
            map.put(col.get("name"), col.get("name"));
        Map<String,String> row = dao.findOne(map, cond);
        // No row gives an empty map without a status; a found row gets status "1" added in place.
        return row == null ? new HashMap<String,String>() : utils.success(row);
    }

}
