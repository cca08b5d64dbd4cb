package com.fendavik.initializers;

import com.fendavik.exception.FendavikException;
import com.fendavik.resource.service.ParamResourceService;
import com.runqian.mis2.access.UserInfo;
import com.runqian.mis2.configmanager.utils.UserUtils;
import com.runqian.mis2.util.DBAccess;
import com.runqian.mis2.util.ReadConfInfo;
import com.ixrotor.common.log.GEZLoggerManager;
import com.ixrotor.fendavik.res.ResourceDAO;
import com.ixrotor.mis2.resourcetree.ResourceCacheOperator;
import com.ixrotor.mis2.resourcetree.ResourceInfo;
import com.ixrotor.ngr.data.IOManagerUtils;
import com.ixrotor.utils.FendavikConfig;
import com.ixrotor.utils.IDataWriter;

import java.io.OutputStream;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;

import org.json.JSONObject;

/**
 * Runs once at startup. If no variable root is recorded in config, it creates one and turns every
 * row of t_eds_params into a variable resource under it. A recorded root means the conversion is
 * skipped for good.
 */
public class ParamManagerInitializer implements IInitializer {

	public static final String MODULE_NAME="PARAMMANAGER";

	@Override
	public void init(ServletContext servletContext) throws ServletException {
		GEZLoggerManager.log(MODULE_NAME, GEZLoggerManager.LOGLEVEL_INFO, "启动初始化程序：" + this.getClass().getName());
		String dataSource=ReadConfInfo.getPropery("sys_datasourceName");
		// The "alone_model" data source has no resource tree to migrate into, so nothing is
		// created.
		if("alone_model".equals(dataSource)){
			GEZLoggerManager.log(MODULE_NAME, GEZLoggerManager.LOGLEVEL_INFO, "裸用环境不进行变量根目录的初始化");
			return;
		}
		StringBuffer logs=new StringBuffer();
		String username="root";
		DBAccess dba=null;
		ResultSet rs=null;
		try{
			FendavikConfig fendavikConfig=new FendavikConfig();
			String param_root=fendavikConfig.getConfig("param_root");
			dba=new DBAccess();
			// An empty value, null, or the literal text "null" all count as unset.
			if(param_root==null||"".equals(param_root)||"null".equals(param_root)){
				param_root=createRootResource(username, dba);//生成变量根节点
			}else{
				// 已有变量根节点，无须创建
				return; 
			}
			UserInfo ui=new UserInfo(username,dba);
			ResourceInfo ri=getResourceInfo(Integer.parseInt(param_root), dba);
			// Children get the root's grade path with the root id appended. For example, a root
			// 10235 stored with grade path "10000" gives children "10000,10235".
			String gradePath=ri.getResGradePath().equals(param_root)?param_root:ri.getResGradePath()+","+param_root;
			String fatherId=param_root;
			String sql="select * from t_eds_params";
			rs=dba.executeQuery(sql);
			// Each row becomes one resource of type 10027 under the root. The source row's
			// param_id is kept in resJson to link the two.
			while (rs.next()) {
				ParamResourceService service=new ParamResourceService();
				Map<String,Object> params=new HashMap<String,Object>();
				SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				Date date=new Date(System.currentTimeMillis());
				String currentDate=sdf.format(date);
				String paramDesc=rs.getString("param_desc");
				JSONObject resJson=new JSONObject();
				resJson.put("param_id", rs.getString("param_id"));
				params.put("sys_UserInfo", ui);
				params.put("sys_Orgs_For_Cached_Resource", UserUtils.getOrgListForResourceTree(username,dba));
				params.put("sys_Roles_For_Cached_Resource",UserUtils.getRoleListForResourceTree(username,dba));
				params.put("type", "10027");
				params.put("name", rs.getString("param_name"));
				params.put("fatherId", fatherId);
				params.put("order", "1");
				params.put("inherited", "1");
				params.put("gradePath", gradePath);
				// A null description is stored as an empty string.
				params.put("description", paramDesc!=null&&!"".equals(paramDesc)?paramDesc:"");
				params.put("createDate", currentDate);
				params.put("creator", ui.getUserId());
				params.put("resJson", resJson.toString());
				service.add(params);
				logs.append("变量"+rs.getString("param_name")+"升级为变量资源"+rs.getString("param_name")+"，存于【资源中心 > 变量管理根目录】目录下;");
			}
			fendavikConfig.setConfig("param_root", param_root);//升级完成后才记下根节点，失败时下次启动重新升级
			// The log file and the show-log flag are only written when at least one row was
			// converted.
			if(!"".equals(logs.toString())){
				writeLogFile(logs.toString());
				fendavikConfig.setConfig("conf_ShowResourceUpdateLog", "true");				
			}
		}catch(Exception e){
			// Failures are swallowed so startup goes on. param_root stays unrecorded, so the next
			// startup tries again.
			e.printStackTrace();
		}finally{
			if(dba!=null)
				dba.close();
		}
	}

	/**
	 * Returns the id of the root named resName under parent 10000, creating it if absent. Reusing
	 * an existing root by name keeps repeated startups from adding a second root.
	 */
	private String createRootResource(String username,DBAccess dba) throws Exception{
		GEZLoggerManager.log(MODULE_NAME, GEZLoggerManager.LOGLEVEL_INFO, "新增变量管理根目录："+this.getClass().getName());
		SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date date=new Date(System.currentTimeMillis());
		String nowDate=sdf.format(date);
		int fatherId=10000;
		String gradePath="10000";
		String inheritVal="1";
		String res_showleaf="1";
		int order=1;
		String resName="变量管理资源默认根目录";
		String resDesc="导入已有资源时由系统自动生成";
		String exsitSql="select res_id from t_res where res_fatherid="+fatherId+" and res_name='"+resName+"'";
		String resID="";
		try {
			ResultSet rs=dba.executeQuery(exsitSql);
			if(rs.next()){
				resID=String.valueOf(rs.getInt("res_id"));
			}else{
				resID= String.valueOf(ResourceDAO.getResourceID());
					String sql="insert into t_res(Res_ID,Res_Order,Res_FatherID,Res_Type,Res_Name,Res_Des,Res_IsLeaf,Res_Creator,res_gradepath,sys_statu,res_isinherit,res_showleaf,res_createdate,res_modifydate) values("+resID+","+order+","+fatherId+",256,?,?,0,'"+username+"','"+gradePath+"',1,'"+inheritVal+"',"+res_showleaf+",'"+nowDate+"','"+nowDate+"')";
					List<String> params=new ArrayList<String>();
					params.add(resName.trim());
					params.add(resDesc);
					// The resource row and the root user's privilege row are committed together,
					// so neither exists without the other.
					dba.startTransaction();
					dba.executeUpdate(sql,params);
					sql="insert into rt_userres(User_ID,Res_ID,privType,noPrivType,sys_statu) values('"+username+"',"+resID+",31,0,1)";
					dba.executeUpdate(sql);
					dba.commit();
					dba.endTransaction();
					// The cache is only updated after the commit succeeds, so it never holds an
					// uncommitted root.
					ResourceCacheOperator operator=new ResourceCacheOperator();
					ResourceInfo rti=new ResourceInfo();
					rti.setResId(Integer.parseInt(resID));
					rti.setResOrder(order);
					rti.setResFatherId(fatherId);
					rti.setResType(256);
					rti.setResName(resName.trim());
					rti.setResCreator(username);
					rti.setResDes(resDesc);
					rti.setResGradePath(gradePath);
					rti.setResIsInherit(inheritVal);
					rti.setResCreateDate(nowDate);
					rti.setResModifyDate(nowDate);
					operator.addResource(rti);
			}
		}catch(Exception e){
			e.printStackTrace();
			// Rolls back, then rethrows so init stops before any child resource is added.
			dba.rollback();
			throw e;
		}
		return resID;
	}

	/**
	 * Fills only id, name and grade path. If no row matches, the returned object has none of them
	 * set.
	 */
	private ResourceInfo getResourceInfo(int resId,DBAccess dba) throws SQLException{
		ResourceInfo resourceInfo = new ResourceInfo();
		List<Integer> params=new ArrayList<Integer>();
		String sql="select res_id,res_fatherid,res_type,res_name,res_path,res_server_path,res_gradepath from t_res where res_id=?";
		params.add(resId);
		ResultSet rs=dba.executeQuery(sql, params);
		if(rs.next()) {
			resourceInfo.setResId(resId);
			resourceInfo.setResName(rs.getString("res_name"));
			resourceInfo.setResGradePath(rs.getString("res_gradepath"));
		}
		return resourceInfo;
	}

	/**
	 * A failed write is only logged. A failed close is raised as FendavikException.
	 */
	private void writeLogFile(String logs) throws FendavikException{
		IDataWriter writer = null;
		OutputStream out = null;
		String filePath="/mis2/params/log/paramManager.txt";
		try {
			writer = IOManagerUtils.getWriter();//获取写入流
			out = writer.getOutputStream(filePath);
			out.write(logs.getBytes("UTF-8"));
		}catch(Exception e){
			GEZLoggerManager.log(MODULE_NAME, GEZLoggerManager.LOGLEVEL_INFO, "变量资源日志生成失败："+this.getClass().getName());
		}finally {
			if (out != null) {
				try {
					out.close();
				}catch (Exception e){
					throw new FendavikException(MODULE_NAME,GEZLoggerManager.LOGLEVEL_ERROR,"关闭字符输出流失败",e,"{}");
				}
			}
		}
	}
	/**
	 * Empty descriptions fall back to a default text. Create and modify dates share one timestamp.
	 */
	private void fillResourceParams(Map<String,Object> params,String resType,String resName,String desc,String resJson){
		SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date date=new Date(System.currentTimeMillis());
		String currentDate=sdf.format(date);
		params.put("type", resType);
		params.put("name", resName);
		params.put("description", desc!=null&&!"".equals(desc)?desc:"变量管理导入的资源");
		params.put("createDate", currentDate);
		params.put("modifyDate", currentDate);
		params.put("resJson", resJson);
	}

	@Override
	public void execute() throws FendavikException {
		GEZLoggerManager.log(MODULE_NAME, GEZLoggerManager.LOGLEVEL_DEBUG, "定时执行："+this.getClass());
	}

	@Override
	public void destory() throws FendavikException {
		GEZLoggerManager.log(MODULE_NAME, GEZLoggerManager.LOGLEVEL_INFO, "销毁："+this.getClass());
	}

}
