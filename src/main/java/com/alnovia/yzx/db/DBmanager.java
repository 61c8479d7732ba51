package com.alnovia.yzx.db;

import com.alnovia.yzx.MyApplication;
import com.alnovia.yzx.entity.OrderMessageTitle;
import com.alnovia.yzx.entity.UserInfo;
import com.alnovia.yzx.tools.Tools;

import java.util.List;

import org.kymjs.kjframe.KJDB;
import org.kymjs.kjframe.database.DaoConfig;
import org.kymjs.kjframe.database.utils.TableInfo;

public class DBmanager {
	private static DBmanager instance;
	private DBmanager(){}
	
	public static DBmanager getInstance(){
		if (instance==null) {
			instance = new DBmanager();
		}
		return instance;
	}
	
	
	
	private KJDB db;
	private String mobile;
	/**
	 * Each user gets a separate database file named from their mobile, e.g. mobile "123" opens
	 * "db_123.db". With no user or mobile, the name falls back to "db_000000001.db". If the mobile
	 * differs from the cached one, the handle is dropped and reopened.
	 */
	private KJDB setDB(){
		UserInfo user = MyApplication.myapp.getUserInfo();
		String now_mobile = "000000001";
		if (user!=null&&user.getMobile()!=null) {
			now_mobile = user.getMobile();
		}
		if (mobile!=null&&!mobile.equals(now_mobile)) {
			db = null;
		}
		mobile = now_mobile;
		if (db==null) {
			DaoConfig dc = new DaoConfig();
			dc.setContext(MyApplication.myapp);
			dc.setDbName("db_"+now_mobile+".db");
			dc.setDbVersion(1);
			dc.setDebug(false);
			db = KJDB.create(dc, "yzx");
		}
		return db;
		
	}
	/**
	 * Tries an insert first. Any exception from save falls back to update, so an existing row is
	 * overwritten.
	 */
	public void saveOrUpdate (Object o){
		try {
			setDB().save(o);
		} catch (Exception e) {
			setDB().update(o);
		}
		
		
	}
	/**
	 * @param clz 整个表
	 */
	public <T> List<T> getAll(Class<T> clz){
		return setDB().findAll(clz);
	}
	public void delete(String mobile,Class<?> clz){
		setDB().deleteById(clz, mobile);
	}
	public void delete(Long id,Class<?> clz){
		setDB().deleteById(clz, id);
	}
	
	public Object getOne(String mobile,Class<?> clz){
		return setDB().findById(mobile, clz);
	}
	public boolean isHas(String mobile,Class<?> clz){
		Object o= setDB().findById(mobile, clz);
		return o!=null;
	}
	public Object getOneByWhere(Class<?> clz,String where){
		List<?> list = setDB().findAllByWhere(clz, where);
		// Returns the first match, or null when nothing matches.
		return Tools.isEmptyList(list)?null:list.get(0);
		
	}
	public void deleteByWhere(Class<?> clz,String where){
		setDB().deleteByWhere(clz, where);
		
	}
	public void clear(Class<?> clz){
		// " 1=1 " matches every row. This empties the table, but only in the current user's
		// database file.
		setDB().deleteByWhere(clz, " 1=1 ");
	}
	public <T> List<T> getByWhere(Class<T> clz,String where){
		return setDB().findAllByWhere(clz, where);
		
	}
	public void setAllSeen_OrderMessage() {
		String tableName = TableInfo.get(OrderMessageTitle.class).getTableName();
		// Marks every order message title as seen in one statement.
		setDB().findDbModelBySQL("update "+tableName+" set hasSeen = '1'");
	}
}
