/*
 * Declares a MyBatis mapper interface, registered as a Spring repository, whose methods hand their
 * arguments to mapped statements under the @Param names sql, map, data, values, cond and list.
 * Most methods pair a String-to-String map with a data or condition map, and the int results come
 * straight back from the mapped statements.
 */
package cn.ps1.aolai.dao;

import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface AolaiDao {
	
	@Deprecated
	void create(Map<String,String> map);
	
	@Deprecated
	void drop(Map<String,String> map);
	
	@Deprecated
	void alter(Map<String,String> map);
	
	/**
	 * The whole statement arrives as one String bound under the name sql.
	 */
	@Deprecated
	List<Map<String,String>> query(@Param("sql") String sql);
	
	int addOne(@Param("map") Map<String,String> map, @Param("data") Map<String,Object> data);
	
	int batchAdd(@Param("map") Map<String,String> map, @Param("data") Map<String,Object> data, @Param("list") List<Map<String,Object>> list);
	
	int delete(@Param("map") Map<String,String> map, @Param("cond") Map<String,Object> cond);
	
	/**
	 * The second argument is bound as values, not data, so statements must refer to it by that
	 * name.
	 */
	int update(@Param("map") Map<String,String> map, @Param("values") Map<String,Object> data, @Param("cond") Map<String,Object> cond);
	
	List<Map<String,String>> findList(@Param("map") Map<String,String> map, @Param("cond") Map<String,Object> cond);
	
	Map<String,String> findOne(@Param("map") Map<String,String> map, @Param("cond") Map<String,Object> cond);
	
	int exists(@Param("map") Map<String,String> map, @Param("cond") Map<String,Object> cond);
	
	List<Map<String,String>> getMetaTable();
	/**
	 * Unlike the other lookups, the conditions here are a String array rather than a map.
	 */
	List<Map<String,String>> getMetaInfo(@Param("map") Map<String,String> map, @Param("cond") String[] cond);
	
	@Deprecated
	List<Map<String,String>> getMenuRole(Map<String,Object> para);
	
	@Deprecated
	List<Map<String,String>> getActionRole(Map<String,Object> para);
	
	String getMaxCode(@Param("map") Map<String,String> map, @Param("cond") Map<String,Object> cond);
	
}
