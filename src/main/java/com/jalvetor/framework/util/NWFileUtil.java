/*
 * Static file helpers for directories, text files, copies, bitmaps and installing an APK from the
 * app's assets. Many methods catch and print their own exceptions and signal failure only as
 * false, 0, an empty string or not at all. Several release streams through closeQuietly, and
 * DeleteFile and DeleteAllFiles are instance methods.
 */
package com.jalvetor.framework.util;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import com.jalvetor.framework.log4j.NWLog;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;

/**
 * 
 * 화일 관련 유틸 
 */
public class NWFileUtil {
	
	/**
	 * mkdirs also creates any missing parents; its boolean result is not checked.
	 */
	public static void makeDirectory(String filePath) {

		File f = new File(filePath);

		if (!f.exists()) {
			f.mkdirs();
		}
	}
	
	public static boolean checkDBFile(String filePath) {

		File f = new File(filePath);
		return f.exists();
	}
	
	/**
	 * Deletes only the direct entries of path and keeps the directory itself. A subdirectory that
	 * still has contents stays, because File.delete cannot remove a non-empty directory, and
	 * errors are swallowed.
	 */
	public static void removeDirectory(String path) {
		try {
			NWLog.d("폴더삭제 : " + path);
			String[] files = new File(path).list();
			if (files != null) {
				for (int i = 0; i < files.length; i++) {
					String filename = files[i];
					File f = new File(path, filename);
					if (f.exists()) {
						f.delete();
					}
				}
			}
		} catch (Exception e) {
		}
	}

	public static void removeFile(String path) {
		try {
			NWLog.d("폴더삭제 : " + path);
			File f = new File(path);
			if (f.exists()) {
				f.delete();
			}
		} catch (Exception e) {
		}
	}
	
	/**
	 * Copies the asset into the app's private files under the same name, then opens it as an APK
	 * through an ACTION_VIEW intent on its file URI. The activity is finished only when finishOk
	 * is true, and any failure is printed.
	 */
	public static void asset_Apk_Install(Activity activity , String fileName, boolean finishOk) {   
		NWLog.d("zxing" , "설치파일 : "+fileName);
	    try{                
	        InputStream inputstream = activity.getAssets().open(fileName);
	        FileOutputStream fileoutputstream = null;
	        try {
	        fileoutputstream = activity.openFileOutput(fileName, 3);
	     
	        byte[] buffer = new byte[1024];                 
	        int i;                 
	        while ((i = inputstream.read(buffer)) != -1) {                     
	            fileoutputstream.write(buffer,0,i);                 
	        }                 
	        // The explicit close runs before the file is handed on; the closeQuietly calls in
	        // finally cover the exception path.
	        fileoutputstream.close();
	        } finally {
	        	closeQuietly(fileoutputstream);
	        	closeQuietly(inputstream);
	        }
	        
	        File filePath = activity.getFileStreamPath(fileName);
	        Uri uri = Uri.fromFile(filePath);
	        
	        Intent install = new Intent(Intent.ACTION_VIEW);
	        install.setDataAndType(uri, "application/vnd.android.package-archive");
	        activity.startActivity(install);
	        
	        if(finishOk) {
	        	activity.finish();
	        }
	        NWLog.d("zxing" , "설치완료 : ");
	    }catch(Exception e){
	        e.printStackTrace();             
	    }
	}
	
	/**
	 * 파일 저장
	 * @param path 경로
	 * @param filename 파일명
	 * @param content 내용
	 * @param mode 이어쓰기 여부
	 * @return 저장 성공 여부
	 */
	public static boolean WriteFileStream(String path, String filename,
			String content, boolean mode) {
		// mode true appends to an existing file and false overwrites it. Returns true once write
		// and flush succeed; a failure in close is only printed.
		File file = new File(path, filename);

		// 파일이 없으면 생성
		if(!file.exists()) {
			try {
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		FileWriter writer = null; 

		try {
			writer = new FileWriter(file, mode);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}

		BufferedWriter writer_file = new BufferedWriter(writer);

		try {
			writer_file.write(content);
			writer_file.flush();
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			try {
				writer_file.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return true;
	}

	/**
	 * 파일 첫 줄 읽기
	 * @param path 경로
	 * @param filename 파일명
	 * @return 읽은 값
	 */
	public static String ReadFileStream(String path, String filename) {
		// Returns only the first line. It gives "" when the file is missing or cannot be opened,
		// and null when the file is empty, since readLine returns null at end of stream.
		File file = new File(path, filename);

		if(!file.exists()) 
			return "";

		FileReader reader = null;

		try {
			reader = new FileReader(file);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return "";
		}

		BufferedReader reader_file = new BufferedReader(reader);

		try {
			return reader_file.readLine();
		} catch (IOException e) {
			e.printStackTrace();
			return "";
		}finally {
			try {
				reader_file.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns false both when the file is absent and when delete fails.
	 */
	public boolean DeleteFile(String path, String filename) {
		File file = new File(path, filename);
		if(file.exists()) { // 파일이 있으면 삭제
			return file.delete();
		}
		return false;
	}

	/**
	 * Deletes the direct children of path and stops at the first failure, returning false with
	 * earlier files already gone. A missing path or an empty directory counts as success, and the
	 * directory itself is kept.
	 */
	public boolean DeleteAllFiles(String path) {
		File file = new File(path);
		if(!file.exists()) { // 폴더 존재 확인
			return true;
		}
		File[] files = new File(path).listFiles();
		boolean val = true;
		if(files != null && files.length > 0) {
			for(int i = 0; i < files.length; i++) {
				if(!files[i].delete()){ // 하나라도 삭제 실패하면 false
					return false;
				} 
			}
			return true;
		}
		return val; 
	}
	
	public static String getFileName(String pathname) {

		// Takes the part after the last '/'. If the last dot sits before that slash it belongs to
		// a directory, so the name is returned whole: "/x/photo.jpg" gives "photo.jpg", and
		// "/a/b.c/readme" gives "readme".
		int slash = pathname.lastIndexOf("/");
		int dot = pathname.lastIndexOf(".");
		int lenth = pathname.length();

		if (dot <= slash) {
			return pathname.substring(slash + 1);
		}
		String filename = pathname.substring(slash + 1, dot);
		String ext = pathname.substring(dot + 1, lenth);
		filename = filename + "." + ext;

		return filename;
	}
	
	public static String getFileExt(String pathname) {
		String ext = null;
		
		// Without a dot, lastIndexOf gives -1 and the whole string is returned; "a.tar.gz" gives
		// "gz".
		int dot = pathname.lastIndexOf(".");
		int lenth = pathname.length();
		
		ext = pathname.substring(dot + 1, lenth);
		
		return ext;
	}
	
	/**
	 * Writes the bitmap as JPEG at quality 100, replacing any existing file; errors are printed,
	 * not reported.
	 */
	public static void SaveBitmapToFileCache(Bitmap bitmap, String strFilePath) {

		File fileCacheItem = new File(strFilePath);
		OutputStream out = null;

		try {
			fileCacheItem.createNewFile();
			out = new FileOutputStream(fileCacheItem);

			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (out != null) {
					out.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}
	
	/**
	 * Copies in 1 KB chunks. Returns false for a null or missing source or any I/O error, and the
	 * finally block closes the streams again to cover the exception path.
	 */
	public static boolean copyFile(File originalFile, String fileName) {
		if(originalFile == null) return false;
		
		if(originalFile.exists()) {
			FileInputStream fis = null;
			FileOutputStream newfos = null;
			try {
				fis = new FileInputStream(originalFile);
				newfos = new FileOutputStream(fileName);
				int readcount = 0;
				byte[] buffer = new byte[1024];
				
				while((readcount = fis.read(buffer, 0, 1024)) != -1) {
					newfos.write(buffer, 0, readcount);
				}
				
				newfos.close();
				fis.close();
				
			}catch(Exception e) {
				e.printStackTrace();
				return false;
			} finally {
				closeQuietly(newfos);
				closeQuietly(fis);
			}
			return true;
		}else {
			return false;
		}
	}
	
	public static boolean copyFile(String oldPath, String newPath) {
	    boolean result = false;
	    
	    FileInputStream inputStream = null;
	    FileOutputStream outputStream = null;
	    
	    try {
	        inputStream = new FileInputStream(oldPath);
	        outputStream = new FileOutputStream(newPath);
	    } catch (FileNotFoundException e) {
	        e.printStackTrace();
	    }
	    
	    // If either open failed, the stream that did open is closed and nothing is copied; when
	    // the source cannot be opened, the destination is never created.
	    if (inputStream == null || outputStream == null) {
	        closeQuietly(inputStream);
	        closeQuietly(outputStream);
	        return false;
	    }
	    
	    FileChannel fcin = inputStream.getChannel();
	    FileChannel fcout = outputStream.getChannel();
	    
	    // Copies from position 0 for the source's size in one transferTo call; result becomes true
	    // only after the transfer and every close succeed.
	    try {
	        fcin.transferTo(0, fcin.size(), fcout);
	        fcout.close();
	        fcin.close();
	        outputStream.close();
	        inputStream.close();
	        
	        result = true;
	    }catch (IOException e) {
	        e.printStackTrace();
	    } finally {
	        closeQuietly(fcout);
	        closeQuietly(fcin);
	        closeQuietly(outputStream);
	        closeQuietly(inputStream);
	    }
	    
	    return result;
	}
	
	/**
	 *  디렉터리 삭제 
	 */
	public static int deleteDir(String dirPath) {
		// Recurses into subdirectories first so each is empty before its own delete. Returns 1
		// whenever the directory existed, even if some deletes failed. Returns 0 if it was absent
		// or an exception occurred, as with a plain file path, whose null listFiles makes the loop
		// throw.
		int result = 0;
		try {
			File imgFileDir = new File(dirPath);
			if (imgFileDir.exists()) {
				File subfiles[] = imgFileDir.listFiles();
				for (File f : subfiles) {
					if (f.isDirectory()) {
						deleteDir(f.getAbsolutePath());
					} else {
						f.delete();
					}
				}
				imgFileDir.delete();
				result = 1;
			}
		} catch (Exception e) {
			e.printStackTrace();
			result = 0;
		}
		
		return result;
	}

	/**
	 * Null is ignored, and an IOException from close is printed instead of thrown.
	 */
	public static void closeQuietly(Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
