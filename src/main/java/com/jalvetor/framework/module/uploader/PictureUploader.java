/*
 * Sends a local file and form fields to a URL as a multipart/form-data POST. uploadPicture and
 * sendMultipartUpload follow the same path: check that the file exists, open the connection, and
 * write fields through writeFormField and the file through writeFileField into the dataStream
 * field. Then they write the closing boundary and read the body with getResponse. uploadPicture
 * turns the outcome into a ReturnCode, while sendMultipartUpload returns the raw body or a
 * "code|message" string.
 */
package com.jalvetor.framework.module.uploader;

import android.util.Log;

import com.jalvetor.framework.log4j.NWLog;
import com.jalvetor.framework.util.NWFileUtil;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;

public class PictureUploader {
	private String CRLF = "\r\n";
	private String twoHyphens = "--";
	/**
	 * The same boundary goes into the Content-Type header and before every part, and the final
	 * marker adds two hyphens after it to end the body.
	 */
	private String boundary =  "*****b*o*u*n*d*a*r*y*****";
	/**
	 * Shared by the write helpers for the upload in progress and nulled once the body is closed,
	 * so two uploads running at once on one instance would write into the same stream.
	 */
	private DataOutputStream dataStream = null;
	
	/**
	 * uploadPicture only ever returns noPicture, unknown, http200, http400, http401 and http500;
	 * nothing in this class returns http403 or http404.
	 */
	public enum ReturnCode{
		noPicture             //사진없음
		,unknown              //알수없는 오유
		,http200              //성공(200)
		,http400              //서버연결딘후 400
		,http401              //서버접근거절(401)
		,http403              //접속거절(403)
		,http404              //페지를 발견할수 없음(404)
		,http500              //서버접속불능
	}
	
	/**
	 * Expects the keys url, file_path, upload_type, user_id and file_name. A missing url or
	 * file_path throws NullPointerException out of the method, because both are read before the
	 * try. A missing key read inside the try ends as unknown.
	 */
	public ReturnCode uploadPicture(HashMap<String,Object> param) {
		NWLog.d("uploader", "uploadPicture:"+param.toString());
		ReturnCode rc = null;
		String urlServer = param.get("url").toString();
		File uploadFile = new File(param.get("file_path").toString());

		if(uploadFile.exists() == true){
			FileInputStream fileInputStream = null;
			try {
				fileInputStream = new FileInputStream(uploadFile);
				URL connectUrl = new URL(urlServer+"?upload_type="+param.get("upload_type").toString());
				
				NWLog.d("uploader", "서버요청:"+urlServer+"?"+param.toString());
	
				// open connection 
				HttpURLConnection conn = (HttpURLConnection) connectUrl.openConnection();
				conn.setDoInput(true);
				conn.setDoOutput(true);
				conn.setUseCaches(false);
				conn.setRequestMethod("POST");
				conn.setRequestProperty("Connection", "Keep-Alive");
				conn.setRequestProperty("Content-Type", "multipart/form-data;boundary="+boundary);
		    	conn.connect();
	
				// write data
				dataStream = new DataOutputStream(conn.getOutputStream());
				
				writeFormField("user_id", param.get("user_id").toString());
				writeFormField("file_name", param.get("file_name").toString());
				writeFormField("upload_type", param.get("upload_type").toString());
		    	writeFileField("photo1", param.get("file_path").toString(), "image/jpg", fileInputStream);
		    	
				dataStream.writeBytes(this.twoHyphens + this.boundary + this.twoHyphens + this.CRLF);
	
				// close streams
				fileInputStream.close();
	
				dataStream.flush();
				dataStream.close();
				dataStream = null;
				// getResponse returns an empty string on any read error, and an empty body or one
				// without OK ends as http401.
				String result = getResponse(conn);
				Log.d("uploader", "***********전송완료***********"+result);
				
				//HTTP 코드체크
				conn.getResponseCode();
				// Success depends only on the body containing OK, not on the status code.
				if(result.matches("(?s).*OK.*") == true){
					rc = ReturnCode.http200;
				}else{
					rc = ReturnCode.http401;
				}
			} catch (MalformedURLException ex) {
				// MalformedURLException is a subclass of IOException, so it has to be caught first
				// to give http400 rather than http500.
				rc = ReturnCode.http400;
				Log.d("upload", "error: " + ex.getMessage(), ex);
			} catch (IOException ioe) {
				rc = ReturnCode.http500;
				Log.d("upload", "error: " + ioe.getMessage(), ioe);
			} catch (Exception x) {
				// Write failures in the helpers arrive here wrapped in RuntimeException, so a
				// broken stream while sending ends as unknown, not http500.
				rc = ReturnCode.unknown;
				Log.d("upload", "error: " + x.getMessage(), x);
			} finally {
				NWFileUtil.closeQuietly(fileInputStream);
			}
		}else{
			rc = ReturnCode.noPicture;
		}

		return rc;
	}

	/**
	 * Prints src encoded in one charset and decoded in another for every ordered pair of distinct
	 * names, which gives 6 × 5 = 30 lines.
	 */
	public static void charSet(String src) throws Exception
	{
		String[] charSets = { "euc-kr", "ksc5601", "iso-8859-1", "8859_1", "ascii", "UTF-8" };

		for (int x = 0; x < charSets.length; x++)
		{
			for (int y = 0; y < charSets.length; y++)
			{
				if (x != y)
					System.out.println(charSets[x] + " : " + charSets[y] + " :" + new String(src.getBytes(charSets[x]), charSets[y]));
			}
		}

		System.out.println("------------------------------------------");
	}
	public String sendMultipartUpload(HashMap<String, Object> req_param){
		String rtn = "";
		String urlServer = req_param.get("url").toString();
		
		File uploadFile = new File(req_param.get("file_path").toString());
		NWLog.d("uploader", "서버요청:"+req_param.get("file_path").toString());
		Log.d("uploader", "uploadFile.exists : " + uploadFile.exists());
		if(uploadFile.exists() == true){
			FileInputStream fileInputStream = null;
			try {
				fileInputStream = new FileInputStream(uploadFile);
				String strData = req_param.get("file_path").toString();
				
				// The path is encoded as KSC5601 bytes and decoded as euc-kr, then URL-encoded as
				// UTF-8 into org_fname; upload_type is appended without encoding.
				String orgName = new String(strData.getBytes("KSC5601"),"euc-kr");
				
				Log.d("uploader", "orgname"+orgName);
				String param = "?org_fname=" + URLEncoder.encode(orgName, "UTF-8")+"&upload_type="+req_param.get("upload_type").toString();
				URL connectUrl = new URL(urlServer+param);
				
				NWLog.d("upload", "서버요청:"+urlServer+"?"+req_param.toString());
	
				// open connection 
				HttpURLConnection conn = (HttpURLConnection) connectUrl.openConnection();
				conn.setDoInput(true);
				conn.setDoOutput(true);
				conn.setUseCaches(false);
				conn.setRequestMethod("POST");
				conn.setRequestProperty("Connection", "Keep-Alive");
				conn.setRequestProperty("Content-Type", "multipart/form-data;boundary="+boundary);
		    	conn.connect();
	
				// write data
				dataStream = new DataOutputStream(conn.getOutputStream());
				
				writeFormField("user_id", req_param.get("user_id").toString());
				writeFormField("upload_type", req_param.get("upload_type").toString());
		    	writeFileField("photo1", req_param.get("file_path").toString(), "image/jpg", fileInputStream);
		    	
				dataStream.writeBytes(this.twoHyphens + this.boundary + this.twoHyphens + this.CRLF);
	
				// close streams
				fileInputStream.close();
	
				dataStream.flush();
				dataStream.close();
				dataStream = null;
				rtn = getResponse(conn);
				Log.d("uploader", "***********전송완료***********"+rtn);
				
				//HTTP 코드체크
				conn.getResponseCode();
			} catch (MalformedURLException ex) {
				// Failures come back as a status prefix and the exception message, for example
				// "500|" followed by the message, so callers split on the bar.
				rtn = "400|"+ex.getMessage();
				Log.d("upload", "error: " + ex.getMessage(), ex);
			} catch (IOException ioe) {
				rtn = "500|"+ioe.getMessage();
				Log.d("upload", "error: " + ioe.getMessage(), ioe);
			} catch (Exception x) {
				rtn = "unknown|"+x.getMessage();
				Log.d("upload", "error: " + x.getMessage(), x);
				x.printStackTrace();
			} finally {
				NWFileUtil.closeQuietly(fileInputStream);
			}
		}else{
			rtn = "noPicture|";
		}
		return rtn;
	}
	
	// Reads the whole response body
	private String getResponse(HttpURLConnection con) {
		// Any error yields an empty string.
		try {
			DataInputStream dataInputStream = new DataInputStream(
					con.getInputStream());
			byte[] b = new byte[1024];
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			int readBytes = 0;
			// Reads up to 1024 bytes at a time until read reports no more data, and the body is
			// decoded with the platform default charset.
			while ((readBytes = dataInputStream.read(b, 0, 1024)) > 0) {
				body.write(b, 0, readBytes);
			}
			dataInputStream.close();

			// HTTP 코드체크
			con.getResponseCode();
			if (body.size() > 0)
				return new String(body.toByteArray());
			else
				return "";
		} catch (Exception x) {
			Log.d("upload", "AndroidUploader: " + x);
			return "";
		}
	}

	/**
	 * Reads one byte at a time and casts each to char, so a multi-byte character becomes several
	 * chars.
	 */
	private String getResponseOrig(HttpURLConnection urlConnection) {
		InputStream in = null;
		try {
			in = urlConnection.getInputStream();
			StringBuffer buffer = new StringBuffer();
			while (true) {
				int ch = in.read();
				if (ch == -1)
					break;
				buffer.append((char) ch);
			}
			return buffer.toString();
		} catch (Exception x) {
			Log.d("upload", "AndroidUploader: " + x);
			return "";
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception x) {
				}
			}
		}
	}

	private void writeFormField(String fieldName, String fieldValue) {

		try {  
			// Each part is a boundary line, a Content-Disposition header, a blank line, the value
			// and CRLF. writeBytes writes only the low byte of each char.
			dataStream.writeBytes(this.twoHyphens + this.boundary + this.CRLF);
			
			dataStream.writeBytes("Content-Disposition: form-data; name=\"" + fieldName + "\"" + this.CRLF);
			dataStream.writeBytes(this.CRLF);
			dataStream.writeBytes(fieldValue);
			dataStream.writeBytes(this.CRLF);
		} catch (Exception ex) {
			Log.d("upload", "AndroidUploader.writeFormField: " + ex.getMessage());
			throw new RuntimeException(ex);
		}

	}

	private void writeFileField(String fieldName, String fileName, String type, FileInputStream fileInputStream) {

		try {

			// opening boundary line
			dataStream.writeBytes(this.twoHyphens + this.boundary + this.CRLF);

			// Re-decoding the euc-kr bytes as ISO-8859-1 makes each char equal one byte, so
			// writeBytes sends the euc-kr bytes of the path unchanged.
			dataStream.writeBytes("Content-Disposition: form-data; name=\"" + fieldName + "\";filename=\""
					+ new String(fileName.getBytes("euc-kr"),"ISO-8859-1") + "\"" + this.CRLF);

			dataStream.writeBytes("Content-Type: " + type + this.CRLF);
			dataStream.writeBytes(this.CRLF);

			int maxBufferSize = 1024;
			// create a buffer of maximum size
			int bytesAvailable = fileInputStream.available();
			int bufferSize = Math.min(bytesAvailable, maxBufferSize);
			byte[] buffer = new byte[bufferSize];

			// read file and write it into form...
			int bytesRead = fileInputStream.read(buffer, 0, bufferSize);
			while (bytesRead > 0) {
				dataStream.write(buffer, 0, bufferSize);
				bytesAvailable = fileInputStream.available();
				bufferSize = Math.min(bytesAvailable, maxBufferSize);
				bytesRead = fileInputStream.read(buffer, 0, bufferSize);
			}

			// closing CRLF
			dataStream.writeBytes(CRLF);
		} catch (Exception ex) {
			Log.d("upload", "AndroidUploader.writeFormField: got: " + ex.getMessage());
			throw new RuntimeException(ex);
		}
	}

	// for test
	public static void main(String[] args) {
		if (args.length >= 0) {
			HashMap<String,Object> param = new HashMap<String,Object>();
			param.put("user_id", "testid");
			PictureUploader uploader = new PictureUploader();
			String fileName = args[0];
			uploader.uploadPicture(param);
		}
	}
}
