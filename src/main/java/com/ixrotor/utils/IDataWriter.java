/*
 * Source of output streams by path; IOManagerUtils resolves the path under the app directory.
 */
package com.ixrotor.utils;

import java.io.IOException;
import java.io.OutputStream;

public interface IDataWriter {

	OutputStream getOutputStream(String path) throws IOException;
}
