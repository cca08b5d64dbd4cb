-- run by H2 on every connection (INIT=RUNSCRIPT in sys_datasourceUrl)
create table if not exists t_eds_params (
  param_id int primary key,
  param_name varchar,
  param_alias varchar,
  param_desc varchar,
  param_type int,
  value_type int,
  param_exp varchar,
  param_lifecycle int,
  domain_id int,
  param_script varchar,
  param_json varchar
);

create table if not exists t_res (
  res_id int primary key,
  res_order int,
  res_fatherid int,
  res_type int,
  res_name varchar,
  res_alias varchar,
  res_des varchar,
  res_path varchar,
  res_server_path varchar,
  res_haspostil varchar,
  res_isabsolute int,
  res_isleaf int,
  res_ismenu int,
  res_creator varchar,
  res_isencodepath int,
  res_appointresid int,
  res_gradepath varchar,
  res_isinherit varchar,
  sys_statu int,
  res_hasarg int,
  res_showleaf int,
  res_openwith int,
  res_urltarget varchar,
  res_createdate varchar,
  res_modifyuser varchar,
  res_modifydate varchar,
  res_domain_id int,
  res_json varchar
);

create table if not exists rt_userres (
  user_id varchar,
  res_id int,
  privtype int,
  noprivtype int,
  sys_statu int
);

create table if not exists t_config (
  conf_name varchar primary key,
  conf_value varchar
);

-- resource-centre root, the system domain and the global domain, when missing
insert into t_res(res_id, res_fatherid, res_type, res_name, res_alias, res_gradepath)
  select * from (values
    (10000, 0, 256, '资源中心', null, null),
    (6503, 10000, 19, 'sys', '系统域', '10000'),
    (6504, 10000, 19, 'global', '全局域', '10000')) seed(id, father, type, name, alias, gradepath)
  where not exists (select 1 from t_res where res_id = seed.id);
