/*
 * Keeps one content string per user in user_set_global: save upserts it through UserSetSQL.update,
 * and load returns it, or null.
 */
package dravedor.erp.gotmodel.userset.global;

import dravedor.erp.gotmodel.userset.UserSetSQL;

import java.util.List;

/**
 * UserSetGlobalDAO on the table user_set_global (sql/usersettings.sql), in the current data area.
 */
public class UserSetGlobalDAOImpl implements UserSetGlobalDAO {

	/**
	 * 保存用户的全局设置，存在时替换
	 */
	public void save(String userId, String content) {
		UserSetSQL.update("insert into user_set_global (user_id, content) values (?, ?)"
				+ " on duplicate key update content = values(content)", userId, content);
	}

	public String load(String userId) {
		List<?> contents = UserSetSQL.list("select content from user_set_global where user_id = ?", userId);
		// Null when the user has never saved global settings.
		return contents.isEmpty() ? null : (String) contents.get(0);
	}
}
