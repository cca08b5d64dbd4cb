/*
 * Stores named report parameters and macros in the t_eds_params table, groups them into parameter
 * domains kept as type-19 rows of t_res, and evaluates them into report-engine Contexts.
 * Evaluation runs in three stages. Session attributes are copied in as sys#name values, then
 * global-domain values are taken from CacheManager per user or computed by calcParam, then the
 * report's own domain values are added. After that, getAllParams rewrites each report expression
 * from @{domain.param} to @domain#param so Expression can read those ctx entries. The static
 * global name and the per-thread paramStack are shared by every caller. A Context must be filled
 * by initContext or initContextForSchedule before any expression that references domain values is
 * calculated.
 */
package com.ixrotor.eds.params;

import com.runqian.mis2.access.UserInfo;
import com.runqian.mis2.sysmanage.resmanage.persistence.ResDao;
import com.runqian.mis2.util.DBAccess;
import com.runqian.report4.model.ReportDefine;
import com.runqian.report4.model.expression.Expression;
import com.runqian.report4.model.expression.Variant2;
import com.runqian.report4.usermodel.Context;
import com.runqian.report4.usermodel.Macro;
import com.runqian.report4.usermodel.MacroMetaData;
import com.runqian.report4.usermodel.Param;
import com.runqian.report4.usermodel.ParamMetaData;
import com.runqian.report4.usermodel.ReportGroup;
import com.runqian.report4.util.ReportUtils;
import com.ixrotor.common.log.GEZLoggerManager;
import com.ixrotor.eds.common.util.ParameterUtilWithBase64;
import com.ixrotor.eds.params.clac.ParamClac;
import com.ixrotor.eds.params.clac.ParamExpClac;
import com.ixrotor.eds.params.clac.ParamNormalClac;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class ParamUtils {

  /**
   * Holds the "domain#name" references that calcExpForSchedule is currently computing on this
   * thread. A reference that is already on the list means the parameters refer to each other in a
   * cycle. Each entry is removed in a finally block once its nested computation returns, so the
   * list is empty again between top-level calls.
   */
  public static ThreadLocal<List<String>> paramStack = ThreadLocal.withInitial(ArrayList::new);// 每个线程各自的计算栈

  /**
   * Serves as the CacheManager domain key and the ctx prefix for global parameters.
   * calcGlobalDisLogin and calcGlobalDisForSchedule overwrite it with the res_name stored for
   * GLOBAL_RESID, so every thread sees whichever value was set last. Before the first such call it
   * holds "global".
   */
  public static String global = "global";

  /**
   * When the domain name equals this value, calcParam and calcParamForSchedule read the parameter
   * from the session or the sessionInfo map instead of from t_eds_params.
   */
  public static String system = "sys";

  /**
   * 获取全局域下所有参数的缓存值
   * 
   * @param userId
   * @return
   * @throws Exception
   */
  public static Map getGlobalParamMap(String userId) throws Exception {
    // Only reads the cache and computes nothing. The keys are the names listed under GLOBAL_RESID,
    // and the lookup uses the current static global name, so values exist only after calcGlobalDis
    // has run for this user. Uncached names map to null.
    Map resultMap = new HashMap();
    // getParamByDomainId always returns [domain name, parameter names, descriptions]. Index 1 is
    // the list of names.
    List<Object> domainInfo = getParamByDomainId(ParamConst.GLOBAL_RESID);
    List names = (List) domainInfo.get(1);
    Iterator iter = names.iterator();
    while (iter.hasNext()) {
      String paramName = (String) iter.next();
      Object value = CacheManager.get(global, paramName, userId);
      resultMap.put(paramName, value);
    }
    return resultMap;
  }

  /**
   * Returns a new Context that holds only this report's own parameter and macro values. The ctx
   * argument is filled with sys, global and domain values and is used as the evaluation context.
   * Returns null when the resource row is missing or is itself a domain (type 19).
   */
  public static Context getReportContext(String resID, Context ctx) throws Exception {
    List<EDSParam> reportParams = new ArrayList<EDSParam>();
    Context result = new Context();
    result.setHttpSession(ctx.getHttpSession());
    int domain_id = 0;
    DBAccess dba = null;
    try {
      dba = new DBAccess();
      // The single resID value is bound to both queries. The first query matches it as res_id. The
      // second matches it as domain_id, because a report's own settings are stored with domain_id
      // equal to the report's res_id, as reportParamsToDB writes them.
      List<Object> idParams = new ArrayList<Object>();
      idParams.add(resID);
      // 先找到这张报表的域
      String sql = "select res_type,res_domain_id from t_res where res_id=?";
      ResultSet rs = dba.executeQuery(sql, idParams);
      // The default of 19 makes a missing t_res row take the same null return as a domain row.
      int res_type = 19;
      if (rs.next()) {
        res_type = rs.getInt("res_type");
        domain_id = rs.getInt("res_domain_id");
      }
      rs.close();
      if (res_type == 19) {
        return null;
      }
      // 从t_eds_params中找出这张报表已经设置的参数值
      String sqlParams = "select * from t_eds_params where domain_id = ?";
      ResultSet rs2 = dba.executeQuery(sqlParams, idParams);
      while (rs2.next()) {
        EDSParam ep = new EDSParam();
        ep.setName(rs2.getString("param_name"));
        ep.setParamType(rs2.getInt("param_type"));// 比如参数为0，宏为1
        ep.setValueType(rs2.getInt("value_type"));
        ep.setValue(rs2.getString("param_exp"));
        reportParams.add(ep);
      }
      rs2.close();
    } catch (Exception ex) {
      ex.printStackTrace();
    } finally {
      if (dba != null)
        dba.close();
    }

    // ctx must hold the sys#, global# and domain# values before the loop, because the rewritten
    // expressions look them up by those keys.
    ctx = initContext(domain_id, ctx);
    Iterator<EDSParam> iter = reportParams.iterator();
    while (iter.hasNext()) {
      EDSParam ep = iter.next();
      String name = ep.getName();
      String exp = ep.getValue();
      int expType = ep.getParamType();
      // Index 0 is the expression with every @{domain.param} replaced by @domain#param. For
      // example, "=@{g.a}+1" becomes "=@g#a+1" when domain g resolves to res_name g.
      List<Object> list = getAllParams(exp);
      exp = (String) list.get(0);

      if (exp == null || "".equals(exp)) {
        continue;
      }
      // An expression with no '@' that does not start with '=' is stored as the literal string, so
      // "abc" stays "abc". "=1+2" has its '=' stripped and is calculated as "1+2". An expression
      // containing '@' is always calculated. Rows whose type is neither param nor macro are
      // ignored.
      if (exp.indexOf("@") == -1 && !"=".equals(exp.substring(0, 1))) // 表达式不需要计算
      {
        if (expType == ParamConst.PARAMTYPE_PARAM) {
          result.setParamValue(name, exp);
        } else if (expType == ParamConst.PARAMTYPE_MACRO) {
          result.setMacroValue(name, exp);
        }
        continue;
      } else if ("=".equals(exp.substring(0, 1)))
        exp = exp.substring(1, exp.length());
      Expression expCalc = new Expression(ctx, exp);
      // This call is outside any try block, so one expression that fails to calculate aborts the
      // whole method with its exception.
      Object value = expCalc.calculate(ctx, false);
      if (expType == ParamConst.PARAMTYPE_PARAM) {
        result.setParamValue(name, value);
      } else if (expType == ParamConst.PARAMTYPE_MACRO) {
        // Macro values are always stored as strings, while parameter values keep the type the
        // expression produced.
        result.setMacroValue(name, Variant2.toString(value));
      }
    }
    return result;
  }

  /**
   * Adds sys#, global# and domain# values to ctx and returns that same object. The session must be
   * present. If it has no sys_UserInfo attribute, ctx is returned unchanged, and the three kinds
   * of values are never added.
   */
  public static Context initContext(int domain_id, Context ctx) throws Exception {
    HttpSession session = ctx.getHttpSession();
    UserInfo ui = (UserInfo) session.getAttribute("sys_UserInfo"); // 加入用户信息
    if (ui == null) {
      return ctx;
    }
    String userId = ui.getUserId();

    // Copies every session attribute as a string under "sys#<attribute name>". An int[] is
    // flattened to a comma list, for example {1,2,3} gives "[1, 2, 3]" and then "1, 2, 3". An
    // attribute that fails to convert is skipped silently.
    Enumeration sysnames = session.getAttributeNames();
    while (sysnames.hasMoreElements()) {
      String ne = (String) sysnames.nextElement();
      String value = "";// 参数值
      try {
        Object obj = session.getAttribute(ne);
        if (obj instanceof int[]) {
          value = Arrays.toString((int[]) obj);
          value = value.substring(1, value.length() - 1);
        } else
          value = Variant2.toString(session.getAttribute(ne));
        ctx.setParamValue("sys#" + ne, value);
      } catch (Exception ex) {
      }
    }

    // 缓存全局参数
    calcGlobalDis(ctx);

    List<Object> domainInfo = getParamByDomainId(domain_id);
    String domain_name = (String) domainInfo.get(0);
    List<String> names = (List<String>) domainInfo.get(1);
    Iterator<String> iter = names.iterator();
    while (iter.hasNext()) {
      String name = iter.next();
      // The cache is keyed by domain name, parameter name and user. A computed value of null looks
      // uncached, so such a parameter is recomputed on every call.
      Object value = CacheManager.get(domain_name, name, userId);
      if (value == null) {
        value = calcParam(domain_name, name, ctx);
        CacheManager.put(domain_name, name, value, userId); // 缓存参数
      }
      // The ctx key "<domain name>#<param name>" matches the text after '@' in the references that
      // getAllParams produces.
      ctx.setParamValue(domain_name + "#" + name, value);
    }
    return ctx;
  }

  /**
   * Returns a fixed-position list: the domain's res_name (an empty string if it is not found), the
   * parameter names, and the descriptions, with the last two in the same row order. It never
   * returns null, even when the database cannot be reached, so the get(0) and get(1) casts in
   * callers hold.
   */
  public static List<Object> getParamByDomainId(int domain_id) {
    DBAccess dba = null;
    List<Object> result = new ArrayList<Object>();
    List<String> names = new ArrayList<String>();
    List<String> descs = new ArrayList<String>();
    String domain_name = "";
    try {
      // t_eds_params找到这个域下边的所有参数名
      String sql = "select param_name,param_desc from t_eds_params where domain_id = ?";
      List<Object> params = new ArrayList<Object>();
      // The same one-element list is bound to both queries: as domain_id in t_eds_params and as
      // res_id in t_res.
      params.add(Integer.valueOf(domain_id));
      dba = new DBAccess();
      ResultSet rs = dba.executeQuery(sql, params);
      while (rs.next()) {
        names.add(rs.getString("param_name"));
        descs.add(rs.getString("param_desc"));
      }
      rs.close();

      // 然后根据domainId找到这个参数域的域名
      String sqlFind = "select res_name from t_res where res_id=?";
      ResultSet rsFind = dba.executeQuery(sqlFind, params);

      if (rsFind.next()) {
        domain_name = rsFind.getString("res_name");
      }
      rsFind.close();
    } catch (Exception ex) {
      // Every failure is logged with the same informational message about running without a
      // database connection, whatever its actual cause, and the lists read so far are still
      // returned.
      GEZLoggerManager.log("PARAMMANAGER", GEZLoggerManager.LOGLEVEL_INFO, "当前为裸用模式，没有配置数据库连接");
    } finally {
      if (dba != null) {
        dba.close();
      }
    }
    result.add(domain_name);
    result.add(names);
    result.add(descs);
    return result;
  }

  /**
   * 根据参数的计算类型计算参数值
   * 
   * @param domain_name
   * @param paramName
   * @param ctx
   * @return
   */
  public static Object calcParam(String domain_name, String paramName, Context ctx) throws Exception {
    // A sys-domain parameter is read from the session attribute of the same name and converted the
    // same way initContext converts attributes. Conversion errors leave "". Without a session, the
    // code falls through to the table lookup below.
    if (system.equals(domain_name)) {// 如果是系统参数，从session中取值
      HttpSession session = ctx.getHttpSession();
      String value = "";
      if (session != null) {
        try {
          Object obj = session.getAttribute(paramName);
          if (obj instanceof int[]) {
            value = Arrays.toString((int[]) obj);
            value = value.substring(1, value.length() - 1);
          } else
            value = Variant2.toString(obj);
        } catch (Exception ex) {
        }
        return value;
      }
    }

    DBAccess dba = null;
    int value_type = ParamConst.VALUETYPE_NORMAL;
    String param_exp = "";
    try {
      dba = new DBAccess();

      // Turns the domain name back into its res_id. If no row matches, the id stays 0.
      String findDomain = "select res_id from t_res where res_name=?";
      List<Object> param1 = new ArrayList<Object>();
      param1.add(domain_name);
      ResultSet rsFind = dba.executeQuery(findDomain, param1);
      int domain_id = 0;// 参数域的id
      if (rsFind.next()) {
        domain_id = rsFind.getInt("res_id");
      }
      rsFind.close();

      // Matches the parameter in its own domain or in domain -1, and only the first returned row
      // is read. If no row matches or the query fails, value_type stays NORMAL and param_exp stays
      // "", so ParamNormalClac receives an empty expression.
      String sql = "select value_type,param_exp from t_eds_params where param_name = ? and (domain_id=? or domain_id=?)";
      List<Object> params = new ArrayList<Object>();
      params.add(paramName);
      params.add(Integer.valueOf(domain_id));
      params.add(Integer.valueOf(-1));
      ResultSet rs = dba.executeQuery(sql, params);
      if (rs.next()) {
        value_type = rs.getInt("value_type");
        param_exp = rs.getString("param_exp");
      }
      rs.close();
    } catch (Exception ex) {
      ex.printStackTrace();
    } finally {
      if (dba != null) {
        dba.close();
      }
    }

    Object result = null;
    ParamClac pc = null;
    // Picks the computation strategy from value_type. For CUSTOM, param_exp holds a class name
    // that is loaded with this class's loader without initialising it. The class must implement
    // ParamClac and is built through its no-argument constructor. Any other value_type throws.
    switch (value_type) {
      case ParamConst.VALUETYPE_NORMAL:
        pc = new ParamNormalClac();
        break;
      case ParamConst.VALUETYPE_EXP:
        pc = new ParamExpClac();
        break;
      case ParamConst.VALUETYPE_CUSTOM:
        Class<?> clacClass = Class.forName(param_exp, false, ParamUtils.class.getClassLoader());
        if (!ParamClac.class.isAssignableFrom(clacClass)) {
          throw new Exception("无效的参数计算类：" + param_exp);
        }
        pc = (ParamClac) clacClass.newInstance();
        break;
      default:
        throw new Exception("无效的参数值类型");
    }

    // A failure inside the strategy is printed and null is returned. Callers then cache that null
    // under the parameter.
    try {
      result = pc.calcParam(domain_name, paramName, param_exp, ctx);
    } catch (Exception e) {
      e.printStackTrace();
    }

    return result;
  }

  private static String replaceAllText(String str, String src, String target) {
    int index1 = -1;
    while ((index1 = str.indexOf(src, index1 + 1)) != -1) {
      int len = src.length();
      String left = str.substring(0, index1);
      String right = str.substring(index1 + len);
      str = left + target + right;
    }
    return str;
  }

  /**
   * 根据参数域id获取参数域
   * 
   * @param domain_id
   * @return
   */
  public static District genDomainById(int domain_id) throws Exception {
    // Returns null when the row is missing or a query fails. For -1 it returns a blank District
    // with no parameter list, and the finally block still closes the connection that was opened
    // before that early return.
    DBAccess dba = null;
    District dis = null;
    try {
      dba = new DBAccess();

      if (domain_id == -1) {
        dis = new District();
        dis.setDisId(-1);
        dis.setDesc("");
        dis.setDisAlias("");
        dis.setName("");
        return dis;
      }

      List<Object> params = new ArrayList<Object>();
      params.add(Integer.valueOf(domain_id));

      String sql = "select res_name,res_alias,res_des from t_res where res_id=?";
      ResultSet rs1 = dba.executeQuery(sql, params);
      if (rs1.next()) {
        dis = new District();
        dis.setDesc(rs1.getString("res_des"));
        dis.setDisAlias(rs1.getString("res_alias"));
        dis.setName(rs1.getString("res_name"));
        dis.setDisId(domain_id);
      }
      rs1.close();

      // Each EDSParam loaded here points back to the same District and carries its id, so the
      // domain and its parameters refer to each other.
      if (dis != null) {
        // 如果域不为空，就找到这个域下边的所有参数
        String findParams = "select param_id,param_name,param_alias,param_desc,param_type,value_type,param_exp,param_lifecycle,param_script from t_eds_params where domain_id=?";
        ResultSet rs2 = dba.executeQuery(findParams, params);
        List<EDSParam> edsparams = new ArrayList<EDSParam>();
        while (rs2.next()) {
          EDSParam ep = new EDSParam();
          ep.setAlias(rs2.getString("param_alias"));
          ep.setDesc(rs2.getString("param_desc"));
          ep.setDis(dis);
          ep.setDomainID(dis.getDisId());
          ep.setExpireTime(rs2.getInt("param_lifecycle"));
          ep.setParamID(rs2.getInt("param_id"));
          ep.setName(rs2.getString("param_name"));
          ep.setParamType(rs2.getInt("param_type"));
          ep.setValue(rs2.getString("param_exp"));
          ep.setValueType(rs2.getInt("value_type"));
          ep.setParamScript(rs2.getString("param_script"));
          edsparams.add(ep);
        }
        dis.setParams(edsparams);
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    } finally {
      if (dba != null) {
        dba.close();
      }
    }
    return dis;
  }

  /**
   * 根据参数ID获取参数
   * 
   * @param param_id
   * @return
   * @throws Exception
   */
  public static EDSParam getParamById(int param_id) throws Exception {
    // For -1 it returns a blank template for a new parameter: plain parameter type, NORMAL value
    // type, lifecycle -1, and empty text fields. For an id with no row it returns null.
    DBAccess dba = null;
    EDSParam result = null;
    try {
      dba = new DBAccess();
      if (param_id == -1) {
        result = new EDSParam();
        result.setAlias("");
        result.setDesc("");
        result.setExpireTime(-1L);
        result.setParamID(-1);
        result.setParamType(ParamConst.PARAMTYPE_PARAM);
        result.setValue("");
        result.setName("");
        result.setParamJson("");
        result.setValueType(ParamConst.VALUETYPE_NORMAL);
        result.setParamScript("");
        return result;
      }
      List<Object> params = new ArrayList<Object>();
      params.add(Integer.valueOf(param_id));
      String sql = "select domain_id,param_name,param_alias,param_desc,param_type,value_type,param_exp,param_lifecycle,param_script,param_json from t_eds_params where param_id=?";
      ResultSet rs1 = dba.executeQuery(sql, params);
      if (rs1.next()) {
        result = new EDSParam();
        result.setAlias(rs1.getString("param_alias"));
        result.setDesc(rs1.getString("param_desc"));
        result.setExpireTime(rs1.getInt("param_lifecycle"));
        result.setParamID(param_id);
        result.setDomainID(rs1.getInt("domain_id"));
        result.setName(rs1.getString("param_name"));
        result.setParamType(rs1.getInt("param_type"));
        result.setValue(rs1.getString("param_exp"));
        result.setValueType(rs1.getInt("value_type"));
        result.setParamScript(rs1.getString("param_script"));
        result.setParamJson(rs1.getString("param_json"));
      }
      rs1.close();
    } catch (Exception ex) {
      ex.printStackTrace();
    } finally {
      if (dba != null) {
        dba.close();
      }
    }
    return result;
  }

  /**
   * 根据参数ID批量删除参数
   * 
   * @param params
   * @return
   */
  public static boolean delParamsByIDs(String params) {
    DBAccess dba = null;
    try {
      // Takes comma-separated ids and skips "-1" and empty pieces. For example, "3,,-1,7" deletes
      // ids 3 and 7 only.
      String arr[] = params.split(",");
      dba = new DBAccess();
      // All deletes share one transaction. Any failure rolls back every delete and returns false.
      dba.startTransaction();

      String sql = "delete from t_eds_params where param_id = ?";
      for (int i = 0; i < arr.length; i++) {
        String paramId = arr[i];
        if (!"-1".equals(paramId) && paramId != null && !"".equals(paramId)) {
          List<Object> list = new ArrayList<Object>();
          list.add(paramId);
          dba.executeUpdate(sql, list);
        }
      }
      dba.commit();
      dba.endTransaction();
    } catch (Exception ex) {
      ex.printStackTrace();
      if (dba != null)
        dba.rollback();// 如果出现了异常就事务回滚
      return false;
    } finally {
      if (dba != null) {
        dba.close();
      }
    }
    return true;
  }

  /**
   * 根据参数名称删除参数
   * 
   * @param paramName
   */
  public static boolean delParamsByName(String paramName) {
    DBAccess dba = null;
    try {
      dba = new DBAccess();
      String sql = "delete from t_eds_params where param_name = ?";
      // Deletes the name in every domain, because no domain_id is given. A null or empty name
      // deletes nothing and still returns true.
      if (paramName != null && !"".equals(paramName)) {
        List<Object> list = new ArrayList<Object>();
        list.add(paramName);
        dba.executeUpdate(sql, list);
      }
    } catch (Exception ex) {
      ex.printStackTrace();
      if (dba != null)
        dba.rollback();
      return false;
    } finally {
      if (dba != null) {
        dba.close();
      }
    }
    return true;
  }

  /**
   * 增加、更改一个参数，通过request对象获取参数
   * 
   * @param req
   * @throws Exception
   */
  public static int addParam(HttpServletRequest req) throws Exception {
    // The fields are read through ParameterUtilWithBase64.
    int param_id = ParameterUtilWithBase64.getInt(req, "param_id");
    int param_type = ParameterUtilWithBase64.getInt(req, "param_type");
    String param_name = ParameterUtilWithBase64.getString(req, "param_name");
    String param_alias = ParameterUtilWithBase64.getString(req, "param_alias");
    String param_desc = ParameterUtilWithBase64.getString(req, "param_desc");
    int value_type = ParameterUtilWithBase64.getInt(req, "value_type");
    String param_exp = ParameterUtilWithBase64.getString(req, "param_exp");
    int domain_id = ParameterUtilWithBase64.getInt(req, "domain_id");
    String param_script = ParameterUtilWithBase64.getString(req, "param_script");
    // -1 flags a new parameter with no domain. This is distinct from 0, which the core addParam
    // returns for a name clash or a failure.
    if (param_id == -1 && domain_id == -1) {
      return -1;// 表示新增一个在非全局域的错误的参数，域ID为-1
    }
    return addParam(param_id, param_type, param_name, param_alias, param_desc, value_type, param_exp, domain_id, param_script);
  }

  /**
   * 增加、更改一个参数
   * 
   * @param ep
   * @return
   */
  public static int addParam(EDSParam ep) {
    // Delegates to the nine-argument overload. The EDSParam's JSON is not passed, so that overload
    // leaves param_json unset on insert and unchanged on update.
    return addParam(ep.getParamID(), ep.getParamType(), ep.getName(), ep.getAlias(), ep.getDesc(), ep.getValueType(), ep.getValue(), ep.getDomainID(), ep.getParamScript());
  }

  /**
   * 增加、更改一个参数
   * 
   * @param param_id
   * @param param_type
   * @param param_name
   * @param param_alias
   * @param param_desc
   * @param value_type
   * @param param_exp
   * @param domain_id
   * @param param_script
   * @return
   */
  public static int addParam(int param_id,
          int param_type,
          String param_name,
          String param_alias,
          String param_desc,
          int value_type,
          String param_exp,
          int domain_id,
          String param_script) {
    // Inserts the parameter when param_id is -1 and updates it otherwise. Returns the parameter id
    // on success, and 0 when the name or alias is already used in the same domain or when any step
    // fails. param_lifecycle is always written as -1.
    DBAccess dba = null;
    try {
      dba = new DBAccess();
      String seqCheck = "";
      // On update, the row being edited is excluded from the clash check. For example, re-saving
      // parameter 12 with its own name does not count as a duplicate.
      if (param_id == -1)
        seqCheck = "select param_id from t_eds_params where (param_name=? or param_alias=?) and domain_id=?";
      else
        seqCheck = "select param_id from t_eds_params where (param_name=? or param_alias=?) and domain_id=? and param_id<>" + param_id;
      List<Object> listCheck = new ArrayList<Object>();
      listCheck.add(param_name);
      listCheck.add(param_alias);
      listCheck.add(Integer.valueOf(domain_id));
      // A parameter clashes when another row in the same domain has its name or its alias equal to
      // either of the given values.
      ResultSet rsCheck = dba.executeQuery(seqCheck, listCheck);
      boolean result = false;
      if (rsCheck.next())
        result = true;

      rsCheck.close();
      if (result)
        return 0;

      if (param_id == -1)// 新参数，要先生成id
      {// 生成新的编号
        // Reserves one new id from the sequence named "t_eds_params.param_id" and parses the first
        // element returned.
        String ids[] = dba.getSeq("t_eds_params.param_id", 1, dba);
        param_id = Integer.parseInt(ids[0]);
        String sql = "insert into t_eds_params(param_id,param_name,param_alias,param_desc,param_type,value_type,param_exp,param_lifecycle,domain_id,param_script) values(?,?,?,?,?,?,?,?,?,?)";
        List<Object> list = new ArrayList<Object>();
        list.add(Integer.valueOf(param_id));
        list.add(param_name);
        list.add(param_alias);
        list.add(param_desc);
        list.add(Integer.valueOf(param_type));
        list.add(Integer.valueOf(value_type));
        list.add(param_exp);
        list.add(Integer.valueOf(-1));// 永远不过期
        list.add(Integer.valueOf(domain_id));
        list.add(param_script);
        dba.executeUpdate(sql, list);
        return param_id;
      } else// 原来就有的参数，直接更新
      {
        String sql = "update t_eds_params set param_name=?,param_alias=?,param_desc=?,param_type=?,value_type=?,param_exp=?,param_lifecycle=?,domain_id=?,param_script=? where param_id=?";
        List<Object> list = new ArrayList<Object>();
        list.add(param_name);
        list.add(param_alias);
        list.add(param_desc);
        list.add(Integer.valueOf(param_type));
        list.add(Integer.valueOf(value_type));
        list.add(param_exp);
        list.add(Integer.valueOf(-1));// 永远不过期
        list.add(Integer.valueOf(domain_id));
        list.add(param_script);
        list.add(Integer.valueOf(param_id));
        dba.executeUpdate(sql, list);
        return param_id;
      }
    } catch (Exception ex) {
      ex.printStackTrace();
      return 0;
    } finally {
      if (dba != null) {
        dba.close();
      }
    }
  }

  /**
   * 增加、更改一个参数
   * 
   * @param param_id
   * @param param_type
   * @param param_name
   * @param param_alias
   * @param param_desc
   * @param value_type
   * @param param_exp
   * @param domain_id
   * @param param_script
   * @param param_json
   * @return
   */
  public static int addParam(int param_id,
          int param_type,
          String param_name,
          String param_alias,
          String param_desc,
          int value_type,
          String param_exp,
          int domain_id,
          String param_script,
          String param_json) {
    // Same as the nine-argument overload, but it also writes param_json. Its clash check adds the
    // alias condition only when an alias is given, so a parameter without an alias can clash only
    // by name.
    DBAccess dba = null;
    try {
      dba = new DBAccess();
      String seqCheck = "";
      // The alias condition and the alias value in listCheck are added under the same test. They
      // must stay paired, or the number of placeholders and the number of bound values would
      // differ.
      String checkCon = "param_name=?";
      if (!"".equals(param_alias) && param_alias != null)
        checkCon = "(param_name=? or param_alias=?)";
      if (param_id == -1)
        seqCheck = "select param_id from t_eds_params where " + checkCon + " and domain_id=?";
      else
        seqCheck = "select param_id from t_eds_params where " + checkCon + " and domain_id=? and param_id<>" + param_id;
      List<Object> listCheck = new ArrayList<Object>();
      listCheck.add(param_name);
      if (!"".equals(param_alias) && param_alias != null)
        listCheck.add(param_alias);
      listCheck.add(Integer.valueOf(domain_id));
      ResultSet rsCheck = dba.executeQuery(seqCheck, listCheck);
      boolean result = false;
      if (rsCheck.next())
        result = true;

      rsCheck.close();
      if (result)
        return 0;

      if (param_id == -1)// 新参数，要先生成id
      {// 生成新的编号
        String ids[] = dba.getSeq("t_eds_params.param_id", 1, dba);
        param_id = Integer.parseInt(ids[0]);
        String sql = "insert into t_eds_params(param_id,param_name,param_alias,param_desc,param_type,value_type,param_exp,param_lifecycle,domain_id,param_script,param_json) values(?,?,?,?,?,?,?,?,?,?,?)";
        List<Object> list = new ArrayList<Object>();
        list.add(Integer.valueOf(param_id));
        list.add(param_name);
        list.add(param_alias);
        list.add(param_desc);
        list.add(Integer.valueOf(param_type));
        list.add(Integer.valueOf(value_type));
        list.add(param_exp);
        list.add(Integer.valueOf(-1));// 永远不过期
        list.add(Integer.valueOf(domain_id));
        list.add(param_script);
        list.add(param_json);
        dba.executeUpdate(sql, list);
        return param_id;
      } else// 原来就有的参数，直接更新
      {
        String sql = "update t_eds_params set param_name=?,param_alias=?,param_desc=?,param_type=?,value_type=?,param_exp=?,param_lifecycle=?,domain_id=?,param_script=?,param_json=? where param_id=?";
        List<Object> list = new ArrayList<Object>();
        list.add(param_name);
        list.add(param_alias);
        list.add(param_desc);
        list.add(Integer.valueOf(param_type));
        list.add(Integer.valueOf(value_type));
        list.add(param_exp);
        list.add(Integer.valueOf(-1));// 永远不过期
        list.add(Integer.valueOf(domain_id));
        list.add(param_script);
        list.add(param_json);
        list.add(Integer.valueOf(param_id));
        dba.executeUpdate(sql, list);
        return param_id;
      }
    } catch (Exception ex) {
      ex.printStackTrace();
      return 0;
    } finally {
      if (dba != null) {
        dba.close();
      }
    }
  }

  /**
   * 增加参数域
   * 
   * @param req
   * @return
   * @throws Exception
   */
  public static int addDomain(HttpServletRequest req) throws Exception {
    // Creates or renames a parameter domain (a type-19 t_res row) under the folder dic_id. Returns
    // the domain id, or -1 when a sibling domain already has the name or alias, or on any database
    // failure.
    int dic_id = ParameterUtilWithBase64.getInt(req, "dic_id");
    int domain_id = ParameterUtilWithBase64.getInt(req, "domain_id");
    String domain_name = ParameterUtilWithBase64.getString(req, "domain_name");
    String domain_alias = ParameterUtilWithBase64.getString(req, "domain_alias");
    String domain_desc = ParameterUtilWithBase64.getString(req, "domain_desc");

    UserInfo ui = (UserInfo) req.getSession().getAttribute("sys_UserInfo");
    // A missing user in the session stops the call before any database work starts.
    if (ui == null)
      throw new RuntimeException("访问超时");
    DBAccess dba = null;
    try {
      dba = new DBAccess();

      String seqCheck = "";
      // Uniqueness is checked only among type-19 rows with the same parent. When editing, the
      // domain's own row is left out of the check.
      if (domain_id == -1)
        seqCheck = "SELECT res_id FROM T_Res WHERE (Res_Name=? OR res_alias=?) AND Res_FatherID=" + dic_id + " AND res_type=19";
      else
        seqCheck = "SELECT res_id FROM T_Res WHERE (Res_Name=? OR res_alias=?) AND Res_FatherID=" + dic_id + " AND res_type=19 AND res_id<>" + domain_id;
      List<Object> params = new ArrayList<Object>();
      params.add(domain_name);
      params.add(domain_alias);

      ResultSet rs = dba.executeQuery(seqCheck, params);
      boolean result = false;
      if (rs.next())
        result = true;

      rs.close();
      if (result)
        return -1;

      if (domain_id == -1) {
        // 获得自动id
        String resId = dba.getSeq("T_Res.Res_ID", 1, dba)[0];
        domain_id = Integer.parseInt(resId);
        String sql = "INSERT INTO T_Res(Res_ID,Res_Order,Res_FatherID,Res_Type,Res_Name,res_alias,Res_Des,Res_Path,Res_Creator,res_isinherit,sys_statu,Res_gradepath,res_createdate,res_modifydate) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
        List<Object> lists = new ArrayList<Object>();
        lists.add(Integer.valueOf(domain_id));
        lists.add(Integer.valueOf(0));// res_order
        lists.add(Integer.valueOf(dic_id));// fatherid
        lists.add(Integer.valueOf(19));// restype
        lists.add(domain_name);
        lists.add(domain_alias);
        lists.add(domain_desc);
        lists.add("/eds/params/newDomain.jsp?domain_id=" + resId);// path
        lists.add(ui.getUserId());
        lists.add(Integer.valueOf(1));// isinherit
        lists.add(Integer.valueOf(1));// sys_statu
        ResDao rd = new ResDao();
        // The grade path is derived from the parent dic_id through ResDao on the same connection.
        lists.add(rd.getResGradePath(dic_id, dba));// gradepath
        // Creation and modification dates are the same timestamp string.
        String nowDate = DateUtil.getSystemTimeNow(null);
        lists.add(nowDate);// createdate
        lists.add(nowDate);// modifydate
        dba.executeUpdate(sql, lists);
        return domain_id;
      } else {
        // An update changes only the name, alias, description and modification date. The parent
        // and path stay as they are.
        String sql = "update T_Res set Res_Name=?,res_alias=?,Res_Des=?,res_modifydate=? where res_id=?";
        List<Object> lists = new ArrayList<Object>();
        lists.add(domain_name);
        lists.add(domain_alias);
        lists.add(domain_desc);
        String nowDate = DateUtil.getSystemTimeNow(null);
        lists.add(nowDate);
        lists.add(Integer.valueOf(domain_id));
        dba.executeUpdate(sql, lists);
        return domain_id;
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    } finally {
      if (dba != null) {
        dba.close();
      }
    }
    return -1;
  }

  /**
   * 获取一个报表对象
   * 
   * @param resid
   * @return RBPRes
   */
  public static RBPRes getResById(int resid) throws Exception {
    // Builds an RBPRes from the t_res row, or returns null when no row exists. If the query fails,
    // whatever was built so far is returned without parameters or domain.
    DBAccess dba = null;
    RBPRes res = null;
    try {
      dba = new DBAccess();
      String sql = "select * from t_res where res_id=" + resid;
      ResultSet rs = dba.executeQuery(sql);
      if (rs.next()) {
        res = new RBPRes();
        res.setIsmenu(rs.getInt("res_ismenu"));
        res.setRes_alias(rs.getString("res_alias"));
        res.setRes_appointresid(rs.getInt("res_appointresid"));
        res.setRes_createdate(rs.getString("res_createdate"));
        res.setRes_desc(rs.getString("res_des"));
        res.setRes_fatherid(rs.getInt("res_fatherid"));
        res.setRes_gradepath(rs.getString("res_gradepath"));
        res.setRes_hasarg(rs.getInt("res_hasarg"));
        res.setRes_hasPostil(rs.getString("res_haspostil"));
        res.setRes_id(resid);
        res.setRes_isabsolute(rs.getInt("res_isabsolute"));
        res.setRes_isencodepath(rs.getInt("res_isencodepath"));
        res.setRes_isinherit(rs.getString("res_isinherit"));
        res.setRes_isleaf(rs.getInt("res_isleaf"));
        res.setRes_modifydate(rs.getString("res_modifydate"));
        res.setRes_modifyuser(rs.getString("res_modifyuser"));
        res.setRes_name(rs.getString("res_name"));
        res.setRes_openwith(rs.getInt("res_openwith"));
        res.setRes_order(rs.getInt("res_order"));
        res.setRes_path(rs.getString("res_path"));
        res.setRes_showleaf(rs.getInt("res_showleaf"));
        res.setRes_type(rs.getInt("res_type"));
        res.setRes_urltarget(rs.getString("res_urltarget"));
        res.setSys_statu(rs.getInt("sys_statu"));
        District dis = new District();
        dis.setDisId(rs.getInt("res_domain_id"));
        res.setRes_domain(dis);
      }
      rs.close();
    } catch (Exception ex) {
      ex.printStackTrace();
      return res;
    } finally {
      if (dba != null)
        dba.close();
    }
    // Parameters come from the report file itself, not from t_eds_params.
    if (res != null) {
      List<EDSParam> reportParams = getReportParams(res);
      res.setParams(reportParams);

      // 绑定一个参数域
      District domain = res.getRes_domain();
      int id = domain.getDisId();
      // The domain read from the row carries only its id. An id above 0 is replaced by the full
      // District, and genDomainById returns null when the row is missing. Id 0 or below keeps the
      // id-only District.
      if (id > 0) {
        try {
          res.setRes_domain(genDomainById(id));
        } catch (Exception e) {
          e.printStackTrace();
        }// 根据该域id获取一个参数域
      }

    }
    return res;
  }

  /**
   * Reads the report file that PathUtil resolves for this resource. Types 32 and 64 are read as
   * report groups and all others as single reports. Only parameters are collected, not macros.
   * Read errors propagate to the caller.
   */
  public static List<EDSParam> getReportParams(RBPRes res) throws Exception {
    List<EDSParam> results = new ArrayList<EDSParam>();
    String raqABS = PathUtil.getRaqByRes(res);

    ParamMetaData pmd = null;
    if (res.getRes_type() != 32 && res.getRes_type() != 64) {
      ReportDefine rd = (ReportDefine) ReportUtils.read(raqABS);
      pmd = rd.getParamMetaData();
    } else {
      ReportGroup rd = ReportUtils.readReportGroup(raqABS);
      pmd = rd.getParamMetaData();
    }
    if (pmd != null) {
      int count = pmd.getParamCount();
      if (count > 0) {
        District dis = new District();
        // The District's id is the report's own res_id, mirroring how report-level settings are
        // stored with domain_id equal to res_id.
        dis.setDisId(res.getRes_id());

        for (int i = 0; i < count; i++) {
          Param param = pmd.getParam(i);
          EDSParam ep = new EDSParam();
          // Each entry is an unsaved parameter (id -1) whose file value is treated as an
          // expression.
          ep.setParamID(-1);
          ep.setAlias("");
          ep.setDesc(ep.getDesc());
          ep.setDis(dis);
          ep.setExpireTime(-1L);
          ep.setName(param.getParamName());
          ep.setParamType(ParamConst.PARAMTYPE_PARAM);
          ep.setValue(param.getValue());
          ep.setValueType(ParamConst.VALUETYPE_EXP);
          results.add(ep);
        }
      }
    }

    return results;
  }

  public static boolean domainToReport(int resid, int domain_id) {
    DBAccess dba = null;
    try {
      dba = new DBAccess();
      // Links the report to a domain by its id. The report's settings remain under its own res_id.
      String sql = "update t_res set res_domain_id = " + domain_id + " where res_id=" + resid;
      dba.executeUpdate(sql);
      return true;
    } catch (Exception ex) {
      ex.printStackTrace();
      return false;
    } finally {
      if (dba != null)
        dba.close();
    }
  }

  /**
   * Maps parameter name to raw expression for rows stored under this resource id. A name that
   * occurs twice keeps the row read last, and a query failure returns the entries read so far.
   */
  public static Map<String, String> getAllParam(String resId) {
    Map<String, String> paramMap = new HashMap<String, String>();
    DBAccess dba = null;
    String paramName = null;
    String paramExp = null;
    try {
      dba = new DBAccess();
      String sql = "select param_name,param_exp from t_eds_params where domain_id = ?";
      List<Object> paramList = new ArrayList<Object>();
      paramList.add(resId);
      ResultSet rs = dba.executeQuery(sql, paramList);
      while (rs.next()) {
        paramName = rs.getString("param_name");
        paramExp = rs.getString("param_exp");
        paramMap.put(paramName, paramExp);
      }
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      if (dba != null)
        dba.close();
    }
    return paramMap;
  }

  /**
   * Runs the five-argument upsert inside its own transaction and returns the flag from that
   * upsert. If starting, committing or ending the transaction throws, the exception is printed and
   * the flag as set so far is returned.
   */
  public static boolean reportParamsToDB(int resid, String paramName, String paramExp, String paramType) throws Exception {
    boolean flag = false;
    DBAccess dba = null;
    try {
      dba = new DBAccess();
      dba.startTransaction();
      flag = reportParamsToDB(dba, resid, paramName, paramExp, paramType);
      dba.commit();
      dba.endTransaction();
    } catch (Exception ex) {
      ex.printStackTrace();

    } finally {
      if (dba != null) {
        dba.close();

      }
    }

    return flag;
  }

  /**
   * Upserts one setting keyed by (domain_id = resid, param_name). A found param_id above 0 updates
   * only the expression and type. Otherwise a new row is inserted with an id from the sequence.
   * The caller owns the connection and the transaction. Failures return false instead of throwing.
   */
  public static boolean reportParamsToDB(DBAccess dba, int resid, String paramName, String paramExp, String paramType) throws Exception {
    try {
      // 先检查参数名称是否存在
      String findSql = "select param_id from t_eds_params where domain_id = " + resid + " AND param_name =?";
      List<Object> params2 = new ArrayList<Object>();
      params2.add(paramName);
      ResultSet rs = dba.executeQuery(findSql, params2);
      int pi = 0;
      if (rs.next()) {
        pi = rs.getInt("param_id");
      }
      rs.close();
      if (pi > 0) {
        List<Object> params = new ArrayList<Object>();
        String updateSql = "update t_eds_params set param_exp =? , param_type =?  where param_id=?";
        params.add(paramExp);
        params.add(paramType);
        params.add(Integer.valueOf(pi));
        dba.executeUpdate(updateSql, params);
      } else {
        String arr[] = dba.getSeq("t_eds_params.param_id", 1);
        int param_id = Integer.parseInt(arr[0]);
        String insertSql = "insert into t_eds_params(param_id,param_name,param_exp,param_type,domain_id) values(?,?,?,?,?)";
        List<Object> params = new ArrayList<Object>();
        params.add(Integer.valueOf(param_id));
        params.add(paramName);
        params.add(paramExp);
        params.add(paramType);
        params.add(Integer.valueOf(resid));
        dba.executeUpdate(insertSql, params);
      }
      return true;
    } catch (Exception ex) {
      ex.printStackTrace();
      return false;
    }
  }

  /**
   * Same upsert as the five-argument overload, but it also writes param_desc on both the update
   * and the insert path.
   */
  public static boolean reportParamsToDB(DBAccess dba, int resid, String paramName, String paramExp, String paramType, String paramDesc) throws Exception {
    try {
      // 先检查参数名称是否存在
      String findSql = "select param_id from t_eds_params where domain_id = " + resid + " AND param_name =?";
      List<Object> params2 = new ArrayList<Object>();
      params2.add(paramName);
      ResultSet rs = dba.executeQuery(findSql, params2);
      int pi = 0;
      if (rs.next()) {
        pi = rs.getInt("param_id");
      }
      rs.close();
      if (pi > 0) {
        List<Object> params = new ArrayList<Object>();
        String updateSql = "update t_eds_params set param_exp =? , param_type =? , param_desc=? where param_id=?";
        params.add(paramExp);
        params.add(paramType);
        params.add(paramDesc);
        params.add(Integer.valueOf(pi));
        dba.executeUpdate(updateSql, params);
      } else {
        String arr[] = dba.getSeq("t_eds_params.param_id", 1);
        int param_id = Integer.parseInt(arr[0]);
        String insertSql = "insert into t_eds_params(param_id,param_name,param_exp,param_type,domain_id,param_desc) values(?,?,?,?,?,?)";
        List<Object> params = new ArrayList<Object>();
        params.add(Integer.valueOf(param_id));
        params.add(paramName);
        params.add(paramExp);
        params.add(paramType);
        params.add(Integer.valueOf(resid));
        params.add(paramDesc);
        dba.executeUpdate(insertSql, params);
      }
      return true;
    } catch (Exception ex) {
      ex.printStackTrace();
      return false;
    }
  }

  /**
   * Rewrites a report group file in place. It sets the value of the first parameter and of the
   * first macro whose name equals paramName, so a parameter and a macro that share the name are
   * both changed. It then writes the whole group back to the same path.
   */
  private static void updateReportGroupParam(String paramName, String paramExp, String reportPath) throws Exception {
    ParamMetaData pmd = null;
    MacroMetaData mcd = null;
    ReportGroup rd = ReportUtils.readReportGroup(reportPath);
    pmd = rd.getParamMetaData();
    mcd = rd.getMacroMetaData();
    if (pmd != null) {
      int count = pmd.getParamCount();
      for (int i = 0; i < count; i++) {
        Param param = pmd.getParam(i);
        String name = param.getParamName();
        if (name.equals(paramName)) {
          param.setValue(paramExp);
          break;
        }
      }
    }
    if (mcd != null) {
      int mcount = mcd.getMacroCount();
      for (int i = 0; i < mcount; i++) {
        Macro mac = mcd.getMacro(i);
        String name = mac.getMacroName();
        if (name.equals(paramName)) {
          mac.setMacroValue(paramExp);
          break;
        }
      }
    }
    rd.setParamMetaData(pmd);
    rd.setMacroMetaData(mcd);
    ReportGroup.write(reportPath, rd);
  }

  /**
   * Same rewrite for a single report file, except that only parameters and macros whose type reads
   * as "0" are candidates for the name match.
   */
  private static void updateReportParam(String paramName, String paramExp, String reportPath) throws Exception {
    ParamMetaData pmd = null;
    MacroMetaData mcd = null;
    ReportDefine rd = (ReportDefine) ReportUtils.read(reportPath);
    pmd = rd.getParamMetaData();
    mcd = rd.getMacroMetaData();
    if (pmd != null) {
      int count = pmd.getParamCount();
      for (int i = 0; i < count; i++) {
        Param param = pmd.getParam(i);
        String paramType = String.valueOf(param.getParamType());
        if ("0".equals(paramType)) {
          String name = param.getParamName();
          if (name.equals(paramName)) {
            param.setValue(paramExp);
            break;
          }
        }
      }
    }
    if (mcd != null) {
      int mcount = mcd.getMacroCount();
      for (int i = 0; i < mcount; i++) {
        Macro mac = mcd.getMacro(i);
        String macroType = String.valueOf(mac.getType());
        if ("0".equals(macroType)) {
          String name = mac.getMacroName();
          if (name.equals(paramName)) {
            mac.setMacroValue(paramExp);
            break;
          }
        }
      }
    }
    rd.setParamMetaData(pmd);
    rd.setMacroMetaData(mcd);
    ReportUtils.write(reportPath, rd);
  }

  public static boolean reportParamsToDB(HttpServletRequest req) throws Exception {
    String paramExp = ParameterUtilWithBase64.getString(req, "paramExp");
    String paramName = ParameterUtilWithBase64.getString(req, "paramName");
    String paramType = ParameterUtilWithBase64.getString(req, "paramType");
    // resid is read as a plain request parameter, not through the Base64 helper. A missing or
    // non-numeric value throws NumberFormatException before any database work.
    int resid = Integer.parseInt(req.getParameter("resid"));
    return reportParamsToDB(resid, paramName, paramExp, paramType);

  }

  public static Map getDomainList() {
    DBAccess dba = null;
    ResultSet rs = null;
    // LinkedHashMap keeps the query's row order. Each entry maps the res_id string to the alias,
    // and the global and sys domains are left out.
    Map domainMap = new LinkedHashMap();
    try {
      dba = new DBAccess();
      String sql = "select res_id,res_name,res_alias from t_res where res_type=19 and res_id not in(" + ParamConst.GLOBAL_RESID + "," + ParamConst.SYS_RESID + ")";
      rs = dba.executeQuery(sql);
      while (rs.next()) {
        domainMap.put(rs.getString("res_id"), rs.getString("res_alias"));
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    } finally {
      if (dba != null)
        dba.close();
    }
    return domainMap;
  }

  /**
   * Reports success as a boolean and swallows the exception. It neither commits nor rolls back,
   * because the caller's transaction decides that.
   */
  public boolean setResParam(DBAccess dba, String resId, String params) {
    boolean setFlag = false;
    try {
      saveResParams(resId, params, dba);
      setFlag = true;
    } catch (Exception e) {
      e.printStackTrace();
    }
    return setFlag;

  }

  public boolean setResParam(String resId, String params) {
    boolean setFlag = false;
    DBAccess dba = null;
    try {
      dba = new DBAccess();
      // The delete and the inserts must succeed together, so the transaction is committed only
      // when saveResParams returned normally.
      dba.startTransaction();// 先删后插，失败时回滚
      setFlag = setResParam(dba, resId, params);
      if (setFlag)
        dba.commit();
      else
        dba.rollback();
      dba.endTransaction();
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      if (dba != null)
        dba.close();
    }
    return setFlag;
  }

  /**
   * Replaces every stored setting for resId with the pairs in params. For example, "a=1&b=x=y"
   * stores a as "1" and b as "x=y", because the split limit of 2 keeps later '=' signs in the
   * value. A piece without '=', including an empty params string, throws
   * ArrayIndexOutOfBoundsException, which setResParam turns into false.
   */
  private void saveResParams(String resId, String params, DBAccess dba) throws Exception {
    if (hasResParams(resId, dba)) {
      deleteResParams(resId, dba);
      // 删除全部参数
    }
    String[] paramArray = params.split("&");
    for (String param : paramArray) {
      String[] nameValue = param.split("=", 2);
      insertResParam(resId, nameValue[0], nameValue[1], dba);
    }
  }

  /**
   * True when at least one row is stored under this resource id.
   */
  private boolean hasResParams(String resId, DBAccess dba) throws Exception {
    boolean isExist = false;
    ResultSet rs = null;
    String sql = "select param_id from t_eds_params where  domain_id=?";
    List<Object> list = new ArrayList<Object>();
    list.add(resId);
    rs = dba.executeQuery(sql, list);
    if (rs.next()) {
      isExist = true;
    }
    return isExist;
  }

  private void deleteResParams(String resId, DBAccess dba) throws Exception {
    String sql = "delete from t_eds_params where domain_id = ?";
    List<Object> list = new ArrayList<Object>();
    list.add(resId);
    dba.executeUpdate(sql, list);
  }

  /**
   * Writes only the id, name, expression and domain. The other columns are left to the table's
   * defaults.
   */
  private void insertResParam(String resId, String paramName, String paramExp, DBAccess dba) throws Exception {
    String[] ids = dba.getSeq("t_eds_params.param_id", 1, dba);
    int param_id = Integer.parseInt(ids[0]);
    String sql = "insert into t_eds_params(param_id,param_name,param_exp,domain_id) values(?,?,?,?)";
    List<Object> list = new ArrayList<Object>();
    list.add(Integer.valueOf(param_id));
    list.add(paramName);
    list.add(paramExp);
    list.add(resId);
    dba.executeUpdate(sql, list);
  }

  /**
   * Uses the caller's connection and leaves closing it to the caller. A name that occurs twice
   * keeps the row read last.
   */
  public static Map<String, String> getResParams(String resId, DBAccess dba) throws Exception {
    Map<String, String> allParams = new HashMap<String, String>();
    String sql = "select param_name,param_exp from t_eds_params where domain_id=?";
    ResultSet rs = null;
    List<String> list = new ArrayList<String>();
    list.add(resId);
    rs = dba.executeQuery(sql, list);
    while (rs.next()) {
      allParams.put(rs.getString("param_name"), rs.getString("param_exp"));
    }
    return allParams;
  }

  /**
   * Same evaluation as getReportContext, but the sessionInfo map supplies the values a session
   * would, and userId keys the cache, so it works without a logged-in request. Unlike
   * getReportContext, ctx is filled only when the report has stored settings. Otherwise an empty
   * result is returned.
   */
  public static Context getScheduleContext(int resID, Context ctx, Map sessionInfo, String userId) throws Exception {
    List<EDSParam> reportParams = new ArrayList<EDSParam>();
    Context result = new Context();
    result.setHttpSession(ctx.getHttpSession());
    int domain_id = 0;
    DBAccess dba = null;
    try {
      dba = new DBAccess();
      // 先找到这张报表的域
      String sql = "select res_type,res_domain_id from t_res where res_id=" + resID;
      ResultSet rs = dba.executeQuery(sql);
      int res_type = 19;
      if (rs.next()) {
        res_type = rs.getInt("res_type");
        domain_id = rs.getInt("res_domain_id");
      }
      rs.close();
      if (res_type == 19) {
        return null;
      }
      // 从t_eds_params中找出这张报表已经设置的参数值
      String sqlParams = "select * from t_eds_params where domain_id = " + resID;
      ResultSet rs2 = dba.executeQuery(sqlParams);
      while (rs2.next()) {
        EDSParam ep = new EDSParam();
        ep.setName(rs2.getString("param_name"));
        ep.setParamType(rs2.getInt("param_type"));// 比如参数为0，宏为1
        ep.setValueType(rs2.getInt("value_type"));
        ep.setValue(rs2.getString("param_exp"));
        reportParams.add(ep);
      }
      rs2.close();

    } catch (Exception ex) {
      ex.printStackTrace();
    } finally {
      if (dba != null)
        dba.close();
    }

    if (reportParams.size() > 0) {
      // Global values are taken from the cache when present, because calcGlobalDisForSchedule is
      // called here with isLogin false.
      ctx = initContextForSchedule(domain_id, ctx, sessionInfo, userId);
      Iterator<EDSParam> iter = reportParams.iterator();
      while (iter.hasNext()) {
        EDSParam ep = iter.next();
        String name = ep.getName();
        String exp = ep.getValue();
        int expType = ep.getParamType();
        // Rewrites @{domain.param} references to @domain#param so Expression can find the ctx
        // entries filled above.
        List<Object> list = getAllParams(exp);
        exp = (String) list.get(0);

        if (exp == null || "".equals(exp)) {
          continue;
        }
        // The literal or calculate decision follows the same rule as in getReportContext: no '@'
        // and no leading '=' means the text is stored as it is.
        if (exp.indexOf("@") == -1 && !"=".equals(exp.substring(0, 1))) // 表达式不需要计算
        {
          if (expType == ParamConst.PARAMTYPE_PARAM) {
            result.setParamValue(name, exp);
          } else if (expType == ParamConst.PARAMTYPE_MACRO) {
            result.setMacroValue(name, exp);
          }
          continue;
        } else if ("=".equals(exp.substring(0, 1)))
          exp = exp.substring(1, exp.length());
        Expression expCalc = new Expression(ctx, exp);
        Object value = expCalc.calculate(ctx, false);
        if (expType == ParamConst.PARAMTYPE_PARAM) {
          result.setParamValue(name, value);
        } else if (expType == ParamConst.PARAMTYPE_MACRO) {
          result.setMacroValue(name, Variant2.toString(value));
        }

      }
    }
    return result;
  }

  /**
   * Mirrors initContext, but copies sessionInfo entries as sys#key strings. Every key must be a
   * String, or the cast throws before the try block is reached. No user check is made.
   */
  private static Context initContextForSchedule(int domain_id, Context ctx, Map sessionInfo, String userId) throws Exception {

    Iterator iter1 = sessionInfo.entrySet().iterator();
    while (iter1.hasNext()) {
      Map.Entry entry = (Map.Entry) iter1.next();
      String ne = (String) entry.getKey();
      String value = "";// 参数值
      try {
        Object obj = entry.getValue();
        if (obj instanceof int[]) {
          value = Arrays.toString((int[]) obj);
          value = value.substring(1, value.length() - 1);
        } else
          value = Variant2.toString(entry.getValue());
        ctx.setParamValue("sys#" + ne, value);
      } catch (Exception ex) {
      }
    }

    // 缓存全局参数
    calcGlobalDisForSchedule(ctx, false, sessionInfo, userId);

    List<Object> domainInfo = getParamByDomainId(domain_id);
    String domain_name = (String) domainInfo.get(0);
    List<String> names = (List<String>) domainInfo.get(1);
    Iterator<String> iter = names.iterator();
    while (iter.hasNext()) {
      String name = iter.next();
      Object value = CacheManager.get(domain_name, name, userId);

      if (value == null) {
        value = calcParam(domain_name, name, ctx);
        CacheManager.put(domain_name, name, value, userId); // 缓存参数
      }
      ctx.setParamValue(domain_name + "#" + name, value);
    }
    return ctx;
  }

  /**
   * With isLogin true, the user's cached entries are cleared and every global parameter is
   * recomputed. With false, cached values are reused. Either way, each value ends up in ctx under
   * "<global name>#<name>".
   */
  public static void calcGlobalDisForSchedule(Context ctx, boolean isLogin, Map sessionInfo, String userId) throws Exception {
    if (isLogin) {
      CacheManager.deleteUserDomain(userId);
    }
    List<Object> domainInfo = getParamByDomainId(ParamConst.GLOBAL_RESID);
    // Updates the shared static name that every other global lookup in this class uses.
    global = (String) domainInfo.get(0);
    List<String> namesGlobal = (List<String>) domainInfo.get(1);
    Iterator<String> iter = namesGlobal.iterator();
    while (iter.hasNext()) {
      String name = iter.next();
      Object value = CacheManager.get(global, name, userId);

      if (value == null || isLogin) {
        value = calcParamForSchedule(global, name, sessionInfo, ctx);
        CacheManager.put(global, name, value, userId); // 缓存参数
      }
      ctx.setParamValue(global + "#" + name, value);
    }

  }

  /**
   * sys-domain values come from sessionInfo. Other parameters are looked up only in their exact
   * domain, without the domain -1 match that calcParam uses. NORMAL returns param_exp unchanged,
   * SQL returns null, and EXP is evaluated through calcExpForSchedule. Every other type, custom
   * classes included, throws.
   */
  public static Object calcParamForSchedule(String domain_name, String paramName, Map sessionInfo, Context ctx) throws Exception {
    if (system.equals(domain_name)) {
      String value = "";
      try {
        Object obj = sessionInfo.get(paramName);
        if (obj instanceof int[]) {
          value = Arrays.toString((int[]) obj);
          value = value.substring(1, value.length() - 1);
        } else
          value = Variant2.toString(obj);
      } catch (Exception ex) {
      }
      return value;
    }
    DBAccess dba = null;
    int value_type = ParamConst.VALUETYPE_NORMAL;
    String param_exp = "";
    try {
      dba = new DBAccess();

      String findDomain = "select res_id from t_res where res_name=?";
      List<Object> param1 = new ArrayList<Object>();
      param1.add(domain_name);
      ResultSet rsFind = dba.executeQuery(findDomain, param1);
      int domain_id = 0;
      if (rsFind.next()) {
        domain_id = rsFind.getInt("res_id");
      }
      rsFind.close();

      String sql = "select value_type,param_exp from t_eds_params where param_name = ? and domain_id=?";
      List<Object> params = new ArrayList<Object>();
      params.add(paramName);
      params.add(Integer.valueOf(domain_id));
      ResultSet rs = dba.executeQuery(sql, params);
      if (rs.next()) {
        value_type = rs.getInt("value_type");
        param_exp = rs.getString("param_exp");
      }
      rs.close();
    } catch (Exception ex) {
      ex.printStackTrace();
    } finally {
      if (dba != null)
        dba.close();
    }
    Object result = null;
    switch (value_type) {
      case ParamConst.VALUETYPE_NORMAL:
        result = param_exp;
        break;
      case ParamConst.VALUETYPE_SQL:
        break;
      case ParamConst.VALUETYPE_EXP:
        result = calcExpForSchedule(domain_name, param_exp, sessionInfo, ctx);
        break;
      default:
        throw new Exception("无效的参数值类型");
    }
    return result;
  }

  public static Object calcExpForSchedule(String domainMust, String exp, Map sessionInfo, Context ctx) throws Exception {
    List<Object> list = getAllParams(exp);
    exp = (String) list.get(0);
    List<String> listNow = (List<String>) list.get(1);
    Iterator<String> iter = listNow.iterator();
    while (iter.hasNext()) {
      String value = iter.next();
      // Drops the leading '@', so value is the "domain#name" key. The domain is the text before
      // the first '#'.
      value = value.substring(1);
      String domainName = value.substring(0, value.indexOf("#"));
      if (!domainMust.equals(domainName) && !global.equals(domainName) && !system.equals(domainName)) {
        throw new Exception("引用了其他域的参数，无法计算");
      }
      String paramName = value.substring(value.indexOf("#") + 1);

      // A value already in ctx, from initContextForSchedule or from an earlier reference, is
      // reused without a lookup.
      Object paramValue = ctx.getParamValue(value);

      if (paramValue != null)
        continue;
      // For example, with a = "@{d.b}" and b = "@{d.a}", computing a pushes d#b, then b pushes
      // d#a, and a's reference to d#b is then found on the stack. The stack is replaced with a
      // fresh list before throwing, so this thread starts empty next time.
      if (paramStack.get().indexOf(value) != -1) {
        paramStack.set(new ArrayList<String>());
        throw new Exception("参数存在循环引用，无法计算");
      } else
        paramStack.get().add(value);

      Object result;
      try {
        result = calcParamForSchedule(domainName, paramName, sessionInfo, ctx);
      } finally {
        paramStack.get().remove(value);
      }
      ctx.setParamValue(value, result);

    }

    Expression expression = new Expression(ctx, exp);
    return expression.calculate(ctx, false);
  }

  public static void main(String[] args) throws Exception {

    Context ctx = new Context();
    ctx.setParamValue("角色#小角色", 2);
    Expression expression = new Expression(ctx, "@角色#小角色");

  }

  /**
   * Builds a fresh Context from the request's session and forces a recompute of the global domain.
   * The session must hold sys_UserInfo, or getUserId fails on null.
   */
  public static Context refreashParam(HttpServletRequest request) throws Exception {
    Context ctx = new Context();
    ctx.setHttpSession(request.getSession());
    HttpSession session = ctx.getHttpSession();
    UserInfo ui = (UserInfo) session.getAttribute("sys_UserInfo"); // 加入用户信息
    String userId = ui.getUserId();

    Enumeration sysnames = session.getAttributeNames();
    while (sysnames.hasMoreElements()) {
      String ne = (String) sysnames.nextElement();
      String value = "";// 参数值
      try {
        Object obj = session.getAttribute(ne);
        if (obj instanceof int[]) {
          value = Arrays.toString((int[]) obj);
          value = value.substring(1, value.length() - 1);
        } else
          value = Variant2.toString(session.getAttribute(ne));
        ctx.setParamValue("sys#" + ne, value);

      } catch (Exception ex) {
      }
    }

    // 缓存全局参数
    calcGlobalDisLogin(ctx, true);

    // Loads the parameters stored under domain id 0. A value found in the cache is reused, and a
    // missing one is computed and cached.
    List<Object> domainInfo = getParamByDomainId(0);
    String domain_name = (String) domainInfo.get(0);
    List<String> names = (List<String>) domainInfo.get(1);
    Iterator<String> iter = names.iterator();
    while (iter.hasNext()) {
      String name = iter.next();
      Object value = CacheManager.get(domain_name, name, userId);
      if (value == null) {
        value = calcParam(domain_name, name, ctx);
        CacheManager.put(domain_name, name, value, userId); // 缓存参数
      }
      ctx.setParamValue(domain_name + "#" + name, value);
    }
    return ctx;
  }

  /**
   * The non-login form: cached global values are reused and only missing ones are computed.
   */
  public static void calcGlobalDis(Context ctx) throws Exception { // 缓存全局参数
    calcGlobalDisLogin(ctx, false);
  }

  /**
   * Needs a session holding sys_UserInfo. After the globals, it copies every entry cached under
   * domain "sys" and user "login" into this user's cache. Those entries exist only once
   * calcSystemLogin has run and the sys domain's res_name is "sys". A failure in that copy is
   * printed and otherwise ignored.
   */
  public static void calcGlobalDisLogin(Context ctx, boolean isLogin) throws Exception {
    HttpSession session = ctx.getHttpSession();
    UserInfo ui = (UserInfo) session.getAttribute("sys_UserInfo"); // 加入用户信息
    String userId = ui.getUserId();
    if (isLogin) {
      CacheManager.deleteUserDomain(userId);
    }
    List<Object> domainInfo = getParamByDomainId(ParamConst.GLOBAL_RESID);
    global = (String) domainInfo.get(0);
    List<String> namesGlobal = (List<String>) domainInfo.get(1);
    Iterator<String> iter = namesGlobal.iterator();
    while (iter.hasNext()) {
      String name = iter.next();
      Object value = CacheManager.get(global, name, userId);

      // On login every global parameter is recomputed even when a cached value exists, so values
      // derived from the previous session are replaced.
      if (value == null || isLogin) {
        value = calcParam(global, name, ctx);
        CacheManager.put(global, name, value, userId); // 缓存参数

      }
      ctx.setParamValue(global + "#" + name, value);
    }

    try {
      List<CacheEntry> loginEntries = CacheManager.getEntries("sys", "login");
      for (CacheEntry ce : loginEntries) {
        CacheManager.put(ce.getDomain(), ce.getName(), ce.getValue(), userId);
      }

    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public static void calcSystemLogin(Context ctx) throws Exception {
    // The fixed user key "login" holds one shared copy of the sys-domain values.
    // calcGlobalDisLogin later copies those values to each user.
    String userId = "login";
    try {
      // Clears the previous shared copy first, so every sys parameter is computed afresh below.
      CacheManager.deleteUserDomain(userId);

      List<Object> domainInfo = getParamByDomainId(ParamConst.SYS_RESID);
      String sys = (String) domainInfo.get(0);
      List<String> namesSys = (List<String>) domainInfo.get(1);

      Iterator<String> iter = namesSys.iterator();
      while (iter.hasNext()) {
        String name = iter.next();
        Object value = CacheManager.get(sys, name, userId);
        if (value == null) {
          value = calcParam(sys, name, ctx);
          CacheManager.put(sys, name, value, userId); // 缓存参数
        }
        ctx.setParamValue(sys + "#" + name, value);
      }
    } catch (Exception e) {
      // Any failure, not only a missing connection, is logged with the same informational message
      // and leaves ctx partly filled.
      GEZLoggerManager.log("PARAMMANAGER", GEZLoggerManager.LOGLEVEL_INFO, "当前为裸用模式，没有配置数据库连接");
    }
  }

  /**
   * 解析表达式中的参数引用，返回[替换后的表达式, 参数引用列表]
   * 
   * @param exp
   * @return
   */
  public static List<Object> getAllParams(String exp) {

    // Scans exp once. A '@' starts collecting characters, and the next '}' ends the reference. The
    // collected text plus "}" is resolved and replaced throughout the copy. For example,
    // "@{g.a}+1" collects "@{g.a", and at '}' it replaces "@{g.a}" with "@g#a". Returns [rewritten
    // expression, references in order found, repeats included]. A null exp is treated as "", and a
    // '@' with no later '}' is left as it is.
    String stack = "";
    List<Object> result = new ArrayList<Object>();
    List<String> allParams = new ArrayList<String>();
    int i = 0;
    if (exp == null)
      exp = "";
    int count = exp.length();
    String state = "nopush";
    String expCopy = exp;
    for (; i < count; i++) {
      char charNow = exp.charAt(i);
      if ('@' == charNow) {
        state = "push";
      } else if ('}' == charNow) {
        state = "nopush";
      }
      if ("push".equals(state)) {
        stack = stack + charNow;
      } else if ("nopush".equals(state) && !"".equals(stack)) {
        String paramName = stack + "}";
        String paramRef = resolveParamRef(paramName);
        expCopy = replaceAllText(expCopy, paramName, paramRef);
        allParams.add(paramRef);
        stack = "";
      }
    }
    result.add(expCopy);
    result.add(allParams);
    return result;
  }

  private static String resolveParamRef(String exp) {
    String result = "";
    int left = exp.indexOf("@{");
    int center = exp.indexOf(".");
    int right = exp.lastIndexOf("}");
    String domainName = exp.substring(left + 2, center);
    String paramName = exp.substring(center + 1, right);
    String[] arr = resolveDomainName(domainName);
    // The domain id found here limits the parameter-name lookup to that domain. For an unknown
    // domain it is 0.
    int domainID = Integer.parseInt(arr[0]);
    domainName = arr[1];
    paramName = resolveParamName(paramName, domainID);
    result = "@" + domainName + "#" + paramName;// @{参数域.参数名}
    return result;
  }

  /**
   * Returns the stored param_name whose name or alias equals paramName in that domain. With no
   * match or on error, the input is returned unchanged.
   */
  private static String resolveParamName(String paramName, int domain_id) {
    String real = paramName;
    String sql = "select param_name from t_eds_params where (param_name =? or param_alias =?) and domain_id=?";
    DBAccess dba = null;
    try {
      dba = new DBAccess();
      List params = new ArrayList();
      params.add(paramName);
      params.add(paramName);
      params.add(Integer.valueOf(domain_id));
      ResultSet rs = dba.executeQuery(sql, params);
      if (rs.next())
        real = rs.getString("param_name");
      rs.close();
    } catch (Exception ex) {
      ex.printStackTrace();
    } finally {
      if (dba != null)
        dba.close();
    }
    return real;
  }

  /**
   * Returns {res_id as a string, res_name} of the first type-19 row whose name or alias matches.
   * When none is found, it returns {"0", the given name}.
   */
  private static String[] resolveDomainName(String domainName) {
    String real[] = {"0", domainName};
    String sql = "select res_id,res_name from t_res where (res_name =? or res_alias =?) and res_type=19";
    DBAccess dba = null;
    try {
      dba = new DBAccess();
      List params = new ArrayList();
      params.add(domainName);
      params.add(domainName);
      ResultSet rs = dba.executeQuery(sql, params);
      if (rs.next()) {
        real[0] = "" + rs.getInt("res_id");
        real[1] = rs.getString("res_name");
      }
      rs.close();
    } catch (Exception ex) {
      ex.printStackTrace();
    } finally {
      if (dba != null)
        dba.close();
    }
    return real;
  }

  /**
   * 检查参数名是否已被其他参数使用
   * 
   * @param paramId
   * @param paramName
   * @return
   * @throws Exception
   */
  public static boolean checekParamName(String paramId, String paramName) throws Exception {
    // Returns true when a parameter with this name exists in any domain and the first such row
    // read has a different id from paramId. paramId must be numeric, or parseInt throws before the
    // query runs.
    boolean isRename = false;
    int param_id = Integer.parseInt(paramId);
    DBAccess dba = null;
    try {
      dba = new DBAccess();
      String sql = "select param_id from t_eds_params where param_name=?";
      List<Object> listCheck = new ArrayList<Object>();
      listCheck.add(paramName);
      ResultSet rsCheck = dba.executeQuery(sql, listCheck);
      if (rsCheck.next()) {
        int rs_param_id = rsCheck.getInt("param_id");
        if (param_id != rs_param_id) {
          isRename = true;
        }
      }
      rsCheck.close();
    } catch (Exception ex) {
      ex.printStackTrace();
    } finally {
      if (dba != null)
        dba.close();
    }
    return isRename;
  }
}
