/*
 * Sends HTTP requests and splits URL query strings into name/value pairs. httpGet, both httpPost
 * overloads and httpRequestGet go through Apache HttpClient, while httpReqRes and HttpFileUpload
 * open an HttpURLConnection directly. Each method reports failure in its own way: httpGet and
 * httpReqRes return text starting with "ERROR", httpRequestGet returns null, the httpPost
 * overloads rethrow, and HttpFileUpload only logs. splitURL, splitParameter and splitParameterHm
 * cut the URL at '?' and split the query on '&' and '=' without URL-decoding anything. The methods
 * share no state, and none of them reads TAG.
 */
package com.jalvetor.framework.util;

import com.jalvetor.framework.log4j.NWLog;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class NWNetUtil {

	/**
	 * Public and non-final, so any caller can reassign it; the methods below log under literal
	 * tags instead.
	 */
	public static String TAG = "http";

	/**
	 * Passes an empty log message, so the debug line reads "HttpUtil/httpGet :  | " followed by
	 * the URL.
	 */
	public static StringBuffer httpGet(String url) {
		return httpGet(url, "");
	}

	/**
	 * Never throws. A 200 response yields the body with "\n" after every line, and any other
	 * status yields "ERROR" plus the code (e.g. "ERROR404"). Any exception yields "ERRORConnection
	 * failed; " plus its message, so callers must test for the "ERROR" prefix.
	 */
	public static StringBuffer httpGet(String url, String logMsg) {
		NWLog.d("HttpUtil/httpGet : " + logMsg + " | " + url);
		StringBuffer result = null;
		try {

			// Only spaces become %20; any other character that URI rejects throws
			// URISyntaxException, which the catch turns into an error result.
			URI uri = new URI(url.replaceAll(" ", "%20"));

			// Create an HTTP Client object
			HttpClient httpClient = new DefaultHttpClient();
			// Perform a GET request
			HttpGet httpGet = new HttpGet(uri);
			result = new StringBuffer();

			HttpResponse response = httpClient.execute(httpGet);
			if (response.getStatusLine().getStatusCode() == 200) {
				HttpEntity entity = response.getEntity();
				// A 200 response without an entity returns an empty buffer rather than an error
				// marker.
				if (entity != null) {
					//Read the contents of an entity and return it as a String.
					InputStream instream = entity.getContent();
					// it's http body
					String buffer = "";
					buffer = convertStreamToString(instream);
					result.append(buffer);
					// convertStreamToString already closed this stream in its finally block, so
					// this is a second close.
					instream.close();
				}
			} else {
				result.append("ERROR");
				result.append(response.getStatusLine().getStatusCode());
				return result;
			}
		} catch (Exception e) {
			// result is still null when building the URI or the request failed before the buffer
			// was created.
			if (result == null) {
				result = new StringBuffer();
			}
			result.append("ERROR").append(
					"Connection failed; " + e.getMessage());
			e.printStackTrace();
			return result;
		}
		return result;

	}

	/**
	 * 
	 * @param stream
	 * @return String converted from InputStream
	 */
	private static String convertStreamToString(InputStream stream) {

		// No charset is given, so the platform default charset decodes the bytes.
		BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
		StringBuilder sb = new StringBuilder();

		String line = null;

		try {
			// readLine strips "\n", "\r" or "\r\n" and a "\n" is re-added, so "a\r\nb" becomes
			// "a\nb\n", with a trailing newline even if the body had none.
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
		} catch (IOException e) {
			// A read failure is only printed; the text read up to that point is returned as if
			// complete.
			e.printStackTrace();
		} finally {
			try {
				stream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return sb.toString();
	}


	
	/**
	 * Sends param as the request body with the given method and returns the response lines, each
	 * followed by "\n". Any exception returns "ERROR". That includes a status of 400 or above, for
	 * which HttpURLConnection.getInputStream throws an IOException.
	 */
	public static String httpReqRes(String URL, String param,String method) {
		StringBuilder output = new StringBuilder();
		HttpURLConnection connection = null;
		
	    try
	    {
	
	        URL url = new URL(URL);             
	        connection =
	            (HttpURLConnection)url.openConnection();
	        connection.setDefaultUseCaches(false);
	        connection.setDoInput(true);        
	        connection.setDoOutput(true);
	        connection.setRequestMethod(method);
	        // The body is declared form-encoded but written as given, so callers must URL-encode
	        // names and values themselves, e.g. "a=1&b=x%20y".
	        connection.setRequestProperty("content-type", "application/x-www-form-urlencoded");
	        
	        // URL and param are joined with no separator in this log line.
	        NWLog.d("httpReqRes REQ: "+URL+param);
	        OutputStreamWriter wr = new OutputStreamWriter(connection.getOutputStream(),"UTF-8");
	        
	        
	        
	        PrintWriter writer = new PrintWriter(wr);
            writer.write(param);
            writer.flush();
            // Closing the writer closes the connection's output stream, finishing the body before
            // the response is read below.
            writer.close();
	        
            // 서버로부터 받는 값
            InputStreamReader isr = new InputStreamReader(connection.getInputStream(),"UTF-8");
            BufferedReader reader = new BufferedReader(isr);      

            String line = null; 
                    
            while ((line = reader.readLine()) != null) { 
                output.append(line+"\n"); 
            } 
            
            reader.close();
	    }
	    catch(Exception e) {
	        e.printStackTrace();
	        return "ERROR";
	    }
	    finally {
	        // Runs on both the normal and the "ERROR" return path.
	        if (connection != null) {
	            connection.disconnect();
	        }
	    }
	    
	    return output.toString();

	}
	
	/**
	 * Returns the text before the first '?'. String.split drops trailing empty strings, so "h?"
	 * gives "h" and "?a=1" gives "". A lone "?" splits to an empty array and is returned
	 * unchanged.
	 */
	public static String splitURL(String URL){
	  	
            String splitURL = null;
            
	        String[] split_url = URL.split("\\?");
	        
	        if(split_url.length>0){
	        	splitURL = split_url[0];
	        }else{
	        	splitURL = URL;	        	
	        }	 	        
		        
		        return splitURL;
	}
	
	/**
	 * Each '&'-separated segment after the first '?' becomes one pair, kept in order with
	 * duplicates. Traced for "h?a=1&b=&=2&c=x=y&", this gives (a,1), (b,""), ("",2) and ("",""),
	 * the last because three parts go to the final branch. The trailing '&' adds nothing because
	 * split drops the trailing empty string.
	 */
	public static ArrayList<NameValuePair> splitParameter(String URL){
		
		ArrayList<NameValuePair> params;
		params = new ArrayList<NameValuePair>();
		String name = null;
		String value = null;
	
        String[] splitURL = URL.split("\\?");
        
        // Skips a URL with no '?'. "h?" passes the length check and yields one pair ("","")
        // because "".split returns one empty string.
        if(splitURL.length>0 && URL.length()>splitURL[0].length()){
        	
        	String url = splitURL[0];
        	// Everything after the first '?' is kept, so a later '?' stays inside a value, unlike
        	// splitParameterHm.
        	String parsedURL = URL.substring(splitURL[0].length()+1, URL.length());
        	String[] split_params = parsedURL.split("\\&");
        	
        	for(int i = 0; i<split_params.length; i++){
        		
        		String[] split_param =split_params[i].split("\\=");

        		if(split_param.length==2){
        			
        			name = "";
        			value = "";
        			
                	// Elements returned by split are never null, so these checks always pass.
                	if (split_param[0] != null) { name = split_param[0]; }
    				if (split_param[1] != null) { value = split_param[1]; }
    				
    				params.add(new BasicNameValuePair(name, value));
    				
    			}else if(split_param.length==1){
    				
    				name = "";
    				value = "";
            		
    				if (split_param[0] != null) { name = split_param[0]; }
    				
    				params.add(new BasicNameValuePair(name, value));
    			}else{
    				
    				name = "";
    				value = "";
    				
    				params.add(new BasicNameValuePair(name, value));
    			}
        	}
        } 	        
	        
	return params;
	
	}
	
	/**
	 * Splits the query as splitParameter does, but into a map, so a repeated name keeps only its
	 * last value and order is lost. Parsing happens only when the split at '?' gives exactly two
	 * parts. "h?a=1?b=2" gives three and "h?" gives one, so both return an empty map.
	 */
	public static HashMap<String,Object> splitParameterHm(String URL){
			
		HashMap<String,Object> hMapRtnData = new HashMap<String, Object>();
		
		String name = null;
		String value = null;
	
        String[] splitURL = URL.split("\\?");
        
        if(splitURL.length==2){
        	
        	String url = splitURL[0];
        	String[] split_params = splitURL[1].split("\\&");

        	for(int i = 0; i<split_params.length; i++){
        		
        		String[] split_param =split_params[i].split("\\=");

        		if(split_param.length==2){
        			
        			name = "";
            		value = "";
        			
                	if (split_param[0] != null) { name = split_param[0]; }
    				if (split_param[1] != null) { value = split_param[1]; }
    				
    				hMapRtnData.put(name, value);			
    			}
    			else if(split_param.length==1){
    				
    				name = "";
            		value = "";
            		
    				if (split_param[0] != null) { name = split_param[0]; }
    				
    				hMapRtnData.put(name, value);			
    			}
    			else{
    				
    				name = "";
    				value = "";
    				
    				hMapRtnData.put(name, value);
    			}
        	}
        } 	        
      
	return hMapRtnData;
	
	}	
	
	// POST
	public static InputStream httpPost(String hostUrl,
			ArrayList<NameValuePair> param) throws Exception {
		
		// Posts param as a UTF-8 form entity with a 5000 ms connect timeout and a 15000 ms socket
		// timeout. It returns the entity's content stream for the caller to read and close. The
		// status code is not checked, and a response without an entity throws NullPointerException
		// at getContent; every exception is rethrown.
		HttpClient httpClient = new DefaultHttpClient();
		
		try {
			
			// The list's toString prints each pair as name=value inside brackets, e.g. "[a=1,
			// b=2]", so values appear in the log.
			NWLog.d("http", "httpPost : " + hostUrl + "?" + param.toString());
			
			HttpParams httpParams = httpClient.getParams();
			HttpConnectionParams.setConnectionTimeout(httpParams, 5000);
			HttpConnectionParams.setSoTimeout(httpParams, 15000);
			
			// Create an HTTP Client object
			HttpPost httpPost = new HttpPost(hostUrl);
			// POST data added
			httpPost.setEntity(new UrlEncodedFormEntity(param, "UTF-8"));

			HttpResponse response = httpClient.execute(httpPost);

			HttpEntity entity = response.getEntity();
			InputStream instream = entity.getContent();

			return instream;
		} catch (Exception e) {
			throw e;
		}
	}

	// GET
	public static InputStream httpRequestGet(String hostUrl) {
		
		// Sets no timeouts here and returns the entity's content stream without checking the
		// status. Any exception, including the NullPointerException from a missing entity, is
		// printed and null is returned.
		HttpClient httpClient = new DefaultHttpClient();		
		
		try {
			
			NWLog.d("http", "httpGet : " + hostUrl); 
			
			HttpGet get = new HttpGet(hostUrl);					// request get
			HttpResponse response = httpClient.execute(get);	// set response
			HttpEntity entity = response.getEntity();
			InputStream instream = entity.getContent();
			
			return instream;
			
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		
	}
	
    
    /**
     * For an ArrayList argument Java picks the more specific overload above, so this one is
     * reached only through a List-typed reference or another List type. It reads the whole entity
     * into a StringBuffer using HTTP/1.1 and 10000 ms connect and socket timeouts. It ignores the
     * status code, and it logs then rethrows any exception.
     */
    public static StringBuffer httpPost(String HOST_URL, List<NameValuePair> postParams) throws Exception  {
    	
    	StringBuffer sb = new StringBuffer();
    	
    	try{   	        
    
    		HttpClient client = new DefaultHttpClient();
    		
	        HttpPost post = new HttpPost(HOST_URL);
	        post.setHeader("Connection", "Keep-Alive");
	        post.setHeader("Accept-Charset", "UTF-8");		// UTF-8
	        post.setEntity(new UrlEncodedFormEntity(postParams, "UTF-8")); 
	        
	        HttpParams httpParams = client.getParams();
	        httpParams.setParameter("http.protocol.version", HttpVersion.HTTP_1_1);
	        HttpConnectionParams.setConnectionTimeout(httpParams, 10000);      
	        HttpConnectionParams.setSoTimeout(httpParams, 10000); 	        
	        
	        HttpResponse response = client.execute(post);
	        HttpEntity entity = response.getEntity();
            
            if (entity != null) {
            	sb.append(EntityUtils.toString(entity));           
            }        
            
            // The full response body goes to the debug log.
            NWLog.d("RESPONSE : ["+sb+"]");
            NWLog.d("timeout","ok");
            
    	} catch(Exception e){
    		
    		NWLog.d("timeout1","" + e.getMessage());
    		e.printStackTrace();
    		throw e;
    	}  
    	
    	return sb;
                   
    }
	
	/**
	 * Instance method, so it needs an NWNetUtil object. Uploads the file as a single multipart
	 * part named "uploadedfile" whose filename is the full path given. The server's reply is only
	 * logged, and exceptions are logged and not rethrown.
	 */
	public void HttpFileUpload(String urlString, String params, String fileName) {
		FileInputStream mFileInputStream = null;
		try {

			mFileInputStream = new FileInputStream(fileName);
			URL connectUrl = new URL(urlString);
			NWLog.d("upload", "mFileInputStream  is " + mFileInputStream);

			// open connection
			HttpURLConnection conn = (HttpURLConnection) connectUrl.openConnection();
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");

			conn.setRequestProperty("Connection", "Keep-Alive");
			// The "*****" boundary here must match the "--*****" delimiter line and the closing
			// "--*****--" written below.
			conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + "*****");

			DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
			dos.writeBytes("--" + "*****" + "\r\n");
			dos.writeBytes("Content-Disposition: form-data; name=\"uploadedfile\";filename=\""
					+ fileName + "\"\r\n");
			dos.writeBytes("\r\n");
			int bytesAvailable = mFileInputStream.available();
			int maxBufferSize = 1024;
			// Chunk size is min(available(), 1024) and the buffer keeps its first size. Traced for
			// a 2500-byte file fully available: reads of 1024, 1024 and 452 bytes, then
			// available() is 0, a zero-length read returns 0 and the loop ends.
			int bufferSize = Math.min(bytesAvailable, maxBufferSize);

			byte[] buffer = new byte[bufferSize];
			int bytesRead = mFileInputStream.read(buffer, 0, bufferSize);

			NWLog.d("upload", "image byte is " + bytesRead);

			// read image
			while (bytesRead > 0) {
				dos.write(buffer, 0, bufferSize);
				bytesAvailable = mFileInputStream.available();
				bufferSize = Math.min(bytesAvailable, maxBufferSize);
				bytesRead = mFileInputStream.read(buffer, 0, bufferSize);
			}

			dos.writeBytes("\r\n");
			dos.writeBytes("--" + "*****" + "--" + "\r\n");
			NWLog.d("upload", "File is written");
			mFileInputStream.close();
			dos.flush();

			// getInputStream sends the request and waits for the reply; each byte is cast to one
			// char, so multi-byte UTF-8 text is not decoded.
			InputStream is = conn.getInputStream();
			StringBuffer b = new StringBuffer();
			for (int ch = 0; (ch = is.read()) != -1;) {
				b.append((char) ch);
			}
			is.close();
			NWLog.d("upload", "result = " + b.toString());
			dos.close();

		} catch (Exception e) {
			NWLog.d("upload", "exception " + e.getMessage());
		} finally {
			// The stream is passed to NWFileUtil.closeQuietly on every path, including after an
			// exception thrown before the explicit close.
			NWFileUtil.closeQuietly(mFileInputStream);
		}	

	}

}
