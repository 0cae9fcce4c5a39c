/*
 * Extracts a zip archive into the folder that holds it, and packs a single file into a new zip.
 * Unzip streams entries through a ZipInputStream into the archive's directory and recreates
 * subfolders as needed. zipFile writes one entry named after the source file.
 */
package com.lanveria.app.file;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class ZipUtil {
	private static final String TAG = "ZipUtil";
	
	public boolean Unzip(String strZipFile){
		boolean isSucc = false;
        FileInputStream fis = null;
        ZipInputStream zis = null;
        // The target directory is everything up to the last '/', so a bare name like "u.zip" with
        // no slash returns false at once.
        int locat = strZipFile.lastIndexOf("/");
                        
        if ( -1 == locat ){
        	return isSucc;
        }
       
        //生成解压后的文件目录
        String newDirectoryPath = strZipFile.substring(0,locat)+"/";
        
        try {
            fis = new FileInputStream(strZipFile);
            ZipEntry entry = null;
            zis = new ZipInputStream(new BufferedInputStream(fis));
            // This canonical path, with a trailing separator added, is the prefix that every
            // extracted file's path must start with.
            String canonicalDir = new File(newDirectoryPath).getCanonicalPath() + File.separator;
            isSucc = true;
            while ((entry = zis.getNextEntry()) != null) {
                                byte[] buffer = new byte[4096]; //每次读取出来的长度
                                int readLen = 0; //每次读取文件的长度
                                String fileName = entry.getName();//压缩文件中的文件名
                
                                //将ZIP目录+压缩递归名得到绝对目录
                File file = null;
                file = new File(newDirectoryPath + fileName); //根据目录+zipEntry的名来构建文件
                
                // Directory entries are skipped; their folders are created when a file inside them
                // is written.
                if (entry.isDirectory()) {//枚举压缩实体，如果是目录，则继续递归文件列表
                    continue;
                }
                
                // Rejects an entry whose resolved path leaves the target directory. For an archive
                // at /data/g/u.zip, "res/a.png" resolves to /data/g/res/a.png and passes, while
                // "../x" resolves to /data/x and makes Unzip return false. Files already written
                // stay on disk.
                if (!file.getCanonicalPath().startsWith(canonicalDir)) {
                    zis.close();
                    return false;
                }
                
                //如果指定文件的目录不存在，则创建之。
                File fileParent = new File(file.getParent());
                if (!fileParent.exists()) {
                    fileParent.mkdirs();
                }
                
                FileOutputStream fos = null;
                BufferedOutputStream bos = null;
                
                fos = new FileOutputStream(file);
                bos = new BufferedOutputStream(fos, 4096);
                try{
                	// zis.read stops at the end of the current entry, not the end of the archive,
                	// so each file receives only its own bytes.
                	while ((readLen = zis.read(buffer, 0, 4096)) != -1)//读取zip文件
                	{
                		bos.write(buffer, 0, readLen);
                	}
                }catch (FileNotFoundException e) {	
					bos.close();
					return false;
				} catch (IOException e) {
					bos.close();
					return false;
				}
                bos.flush();
                bos.close();
            }
            zis.close();
        } catch (FileNotFoundException e) {
			return false;
		} catch (IOException e) {
			return false;
		} finally {
			try {
				if (zis != null) {
					zis.close();
				}
			} catch (IOException e) {
			}
		}
        return isSucc;
	}
	
	/**
	 * Returns strzipName on success, and null if either file cannot be opened or any read or write
	 * fails.
	 */
	public String zipFile(String strFile, String strzipName){
		File file = new File(strFile);
		String result = null;
		try {
			FileInputStream fis = new FileInputStream(file);
			BufferedInputStream bis = new BufferedInputStream(fis);
			byte buf[] = new byte[1024];
			FileOutputStream out = new FileOutputStream(strzipName);
			BufferedOutputStream bos = new BufferedOutputStream(out);
			ZipOutputStream zos = new ZipOutputStream(bos);
			ZipEntry zipEntry = new ZipEntry(file.getName());
			zos.putNextEntry(zipEntry);
			int len = 0;
			while((len = bis.read(buf)) != -1){
				zos.write(buf, 0, len);
				zos.flush();
			}
				
			bis.close();
			zos.close();
			result = strzipName;
		} catch (FileNotFoundException e) {
			
		} catch (IOException e) {
			
		}
		
		return result;
	}
}
