-- User settings (UserSetFormDAOImpl, UserSetGlobalDAOImpl).
-- One named setting of a user for a form key; data sets use empty form keys.
CREATE TABLE IF NOT EXISTS user_set_form (
	set_type VARCHAR(20) NOT NULL,
	form_id VARCHAR(100) NOT NULL,
	data_source_id VARCHAR(100) NOT NULL,
	menu_item_id VARCHAR(100) NOT NULL,
	user_id VARCHAR(100) NOT NULL,
	set_name VARCHAR(200) NOT NULL,
	set_value LONGTEXT,
	PRIMARY KEY (set_type, form_id, data_source_id, menu_item_id, user_id, set_name)
);

-- A user's default setting for a form key: the setting owner_id saved as set_name.
CREATE TABLE IF NOT EXISTS user_set_form_default (
	set_type VARCHAR(20) NOT NULL,
	form_id VARCHAR(100) NOT NULL,
	data_source_id VARCHAR(100) NOT NULL,
	menu_item_id VARCHAR(100) NOT NULL,
	user_id VARCHAR(100) NOT NULL,
	owner_id VARCHAR(100) NOT NULL,
	set_name VARCHAR(200) NOT NULL,
	PRIMARY KEY (set_type, form_id, data_source_id, menu_item_id, user_id)
);

-- One global options document per user.
CREATE TABLE IF NOT EXISTS user_set_global (
	user_id VARCHAR(100) NOT NULL,
	content LONGTEXT,
	PRIMARY KEY (user_id)
);
