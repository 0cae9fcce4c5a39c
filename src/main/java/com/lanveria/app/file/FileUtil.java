/*
 * Deletes a path only when it is an existing regular file, and returns true in that case.
 */
package com.lanveria.app.file;

import java.io.File;

public class FileUtil {
	
	public boolean deleteFile(String strFile){
		File file = new File(strFile);
		boolean result = false;
		if(file.isFile() && file.exists()){
			file.delete();
			result = true;
		}
		return result;
	}
}
