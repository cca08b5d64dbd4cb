/*
 * Supplies an IDataWriter that opens a file under the app directory and creates any missing parent
 * directories; an existing file is truncated, and the caller closes the stream.
 */
package com.ixrotor.ngr.data;

import com.ixrotor.schedule.utils.PathUtils;
import com.ixrotor.utils.IDataWriter;

import java.io.File;
import java.io.FileOutputStream;

public class IOManagerUtils {

	/** 写入应用目录下的文件，自动创建上级目录 */
	public static IDataWriter getWriter() {
		return path -> {
			File file = new File(PathUtils.getAppRealPath(), path);
			file.getParentFile().mkdirs();
			return new FileOutputStream(file);
		};
	}
}
