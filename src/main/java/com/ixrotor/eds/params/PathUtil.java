/*
 * Turns a resource's path string into a file path under the application's mis2/reportcenter/res
 * folder. The file name is cut from just after a raq=, rpg= or arg= marker up to and including its
 * extension.
 */
package com.ixrotor.eds.params;

import com.runqian.report4.usermodel.Context;
import com.ixrotor.schedule.utils.PathUtils;

import java.net.URLDecoder;

/**
 * 根据类型获取资源 
 */
public class PathUtil {

	/*
	 * 目前对以下几种工程进行处理
	 * 即席表和查询卡片：_RAQ_TYPE	4
	 * Excel及导出报表 :_EXCEL_TYPE	8
	 * 图表展现 :_CHART_TYPE	16 
	 * 动态Grid :_GRID_TYPE	64,32  
	 * html单元格报表  :_HTML_TYPE	128
	 */
	public static String getRaqByRes(RBPRes res) throws Exception {
		String result = null;
		int type = res.getRes_type();
		String path = res.getRes_path();
		// Types 4, 8, 16 and 128 take the .raq name, and 32 and 64 take the .rpg name. Any other
		// type leaves result null, and URLDecoder.decode then throws a NullPointerException.
		switch (type) {
		case 4://即席表和rqg卡片
			result = buildRaqPath(path);
			break;
		case 8://Excel及导出报表
			result = buildRaqPath(path);
			break;
		case 16://图表展现
			result = buildRaqPath(path);
			break;
		case 32://动态grid
			result = buildRpgPath(path);
		case 64://网格式分析模板
			result = buildRpgPath(path);
			break;
		case 128://html单元格
			result = buildRaqPath(path);			
			break;
		default:
			break;
		}
		// Decoding runs after the parts are joined, so a "%20" or "+" in either the app path or
		// the file name becomes a space.
		return URLDecoder.decode(result, "UTF-8");
	}
	
	public static String getArgByRes(RBPRes res) throws Exception {
		String path = res.getRes_path();
		String result = buildArgPath(path);
		return URLDecoder.decode(result, "UTF-8");
	}
	private static String buildRaqPath(String path){
		
		String raqName = "";
		String pathApp = "";
		// A failure anywhere in this block is swallowed and leaves unassigned parts empty. A
		// failed substring therefore yields only the separator-joined mis2, reportcenter and res
		// folders with a trailing separator.
		try{
		int index1 = path.indexOf("raq=");
		//包括raq字符串
		int index2 = path.indexOf(".raq");
		raqName = path.substring(index1+4,index2+4);
		pathApp = PathUtils.getAppRealPath();
		}catch (Exception e) {
			
		}
		
		return pathApp + java.io.File.separator + "mis2" + java.io.File.separator + "reportcenter" + java.io.File.separator + "res" + java.io.File.separator + raqName;
	}
	//路径中没有arg=时返回空串
	private static String buildArgPath(String path){
		
		int index1 = path.indexOf("arg=");
		if(index1==-1){
			return "";
		}
		//包括raq字符串
		int index2 = path.lastIndexOf(".raq");
		String raqName = path.substring(index1 + 4,index2+4);
		
		String path1 = PathUtils.getAppRealPath();
		
		return path1 + java.io.File.separator + "mis2" + java.io.File.separator + "reportcenter" + java.io.File.separator + "res" + java.io.File.separator + raqName;
	}
	
	private static String buildRpgPath(String path){
		
		int index1 = path.indexOf("rpg=");
		//包括rpg字符串
		int index2 = path.indexOf(".rpg");
		// For "rpg=g.rpg", index1 is 0 and index2 is 5, so substring(4, 9) is "g.rpg". Unlike
		// buildRaqPath, failures here propagate to the caller.
		String raqName = path.substring(index1+4,index2+4);
		
		String path1 = PathUtils.getAppRealPath();
		
		return path1 + java.io.File.separator + "mis2" + java.io.File.separator + "reportcenter" + java.io.File.separator + "res" + java.io.File.separator + raqName;
	}
	
	public static void main(String[] args) {
		System.out.println(Context.getMainDir());
	}

	
}
