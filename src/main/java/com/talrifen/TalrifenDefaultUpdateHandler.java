/*
 * Works out which update resources need fetching and downloads them. Each sync variant first reads
 * the previous archive info from local storage, if present. It then loads a new definition from a
 * URL, a local file, or the bundled bootstrap asset, and registers it with the resource manager.
 * Next it matches resources for the current OS and device type by file name and appends new or
 * outdated ones to the caller's list. Every sync fires a SYNCHRONIZE event at 0 before the work
 * and at 100 in its finally block, so 100 is reported even on failure; download retries
 * download_internal, which streams one resource into a directory with DOWNLOAD progress events.
 */
package com.talrifen;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.Build;

import com.talrifen.util.Constant;
import com.talrifen.util.FileUtils;
import com.talrifen.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONException;
import org.xml.sax.SAXException;

public class TalrifenDefaultUpdateHandler implements TalrifenUpdateHandler {

	private static final String LOG_TAG = "TalrifenDefaultUpdateHandler";
	
	/**
	 * Connection and read timeout for sync, in seconds; it is multiplied by 1000 for the
	 * connection, while downloads use the resource's own OS timeout instead.
	 */
	protected int timeout = 30;
	protected TalrifenTypeDefinition currentTypeDefinition;
	protected TalrifenTypeDefinition newTypeDefinition;
	
	@Override
	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}
	
	/**
	 * Compares dot-separated versions component by component as integers, treating any non-numeric
	 * part as 0. For example "1.2" vs "1.10" gives 2 < 10 and returns true. A null current version
	 * always counts as outdated, while a null new version against a non-null current one never
	 * does.
	 */
	protected boolean isOutdated(String currentVersion, String newVersion) {
		if (currentVersion == null) {
			return true;
		} else if (newVersion == null) {
			return false;
		}
		
		String[] cArray = currentVersion.split("\\.");
		String[] nArray = newVersion.split("\\.");
		
		// i and j advance together, so after the loop i is the first index of the new version with
		// no counterpart in the current one.
		int i=0, j=0;
		for (; i < cArray.length && j < nArray.length; i++, j++) {
			String c = cArray[i].toString();
			String n = nArray[j].toString();

			int cNum = 0, nNum = 0; 
			try {
				cNum = Integer.parseInt(c);
			} catch (NumberFormatException e) {}
			try {
				nNum = Integer.parseInt(n);
			} catch (NumberFormatException e) {}
			
			if (nNum > cNum) {
				return true;
			} else if (nNum < cNum) {
				return false;
			}
		}
		
		// Only extra components on the new side matter: "1.2" vs "1.2.0" returns false, "1.2" vs
		// "1.2.1" returns true, and extra current components such as "1.2.1" vs "1.2" are ignored
		// and give false.
		if (nArray.length > cArray.length) {
			for (; i < nArray.length; i++) {
				String value = nArray[i].toString();
				
				int valueNum = 0;
				try {
					valueNum = Integer.parseInt(value);
				} catch (NumberFormatException e) {}
				
				if (valueNum > 0) {
					return true;
				}
			}
		}
		
		return false;
	}
	
	@Override
	public List<TalrifenUpdateResource> sync(String url, List<TalrifenUpdateResource> newResourceList) throws
			TalrifenUpdateException {
		TalrifenTypeDefinition oldTD = new TalrifenTypeDefinition();
		TalrifenTypeDefinition newTD = new TalrifenTypeDefinition();
		
		HttpURLConnection conn = null;
		try {
			TalrifenUpdateManager.getInstance().fireUpdateState(new TalrifenUpdateStateEvent(this,
					TalrifenUpdateStateEvent.StateType.SYNCHRONIZE, null, 0));
			
			TalrifenResourceManager resourceManager = Talrifen.getInstance().getResourceManager();
			
			// 기존 archive.info 에서 기존 정보 읽기 
			if (resourceManager.existArchiveInfo()) {
				oldTD.load(new File(resourceManager.getArchiveInfoPath()));
			}
			
			// The previous definition's timeout overrides the field before connecting, and it
			// stays in the field for later calls on this handler.
			if (oldTD.getUpdateItem() != null) {
				setTimeout(oldTD.getUpdateItem().getTimeout());
			}
			
			// url 로부터 archive.info 다운로드 받아 읽기
			URL _url = new URL(url);
			conn = (HttpURLConnection)_url.openConnection();
			conn.setConnectTimeout(timeout * 1000);
			conn.setReadTimeout(timeout * 1000);
			conn.connect();
			// The remote archive info is parsed straight from the response stream; parse failures
			// surface as SAXException or ParserConfigurationException and are wrapped below.
			newTD.load(conn.getInputStream());
			conn.disconnect();
			
			// The new definition is registered before any comparison, so it remains set even if
			// the comparison step later throws.
			resourceManager.setTypeDefinition(newTD);
			
			// 기존 리소스 목록 생성
			List<TalrifenUpdateResource> oldResourceList = new ArrayList<TalrifenUpdateResource>();
			if (oldTD.getUpdateItem() != null) {
				oldResourceList = oldTD.getUpdateItem().lookup(TalrifenUpdateManager.getInstance().getOsType(),
						TalrifenUpdateManager.getInstance().getDeviceType(), oldResourceList);
			}
		
			// 신규 다운로드 받을 리소스 목록 생성
			List<TalrifenUpdateResource> newResList = new ArrayList<TalrifenUpdateResource>();
		
			if (newTD.getUpdateItem() != null) {
				newResList = newTD.getUpdateItem().lookup(TalrifenUpdateManager.getInstance().getOsType(),
						TalrifenUpdateManager.getInstance().getDeviceType(), newResList);
			}
	
			// Matching is by exact file name with a linear scan of the old list, and the first old
			// entry with that name wins.
			for (int j = 0; j < newResList.size(); j++) {
				TalrifenUpdateResource n = newResList.get(j);
				TalrifenUpdateResource o = null;
				for (int k = 0; k < oldResourceList.size(); k++) {
					if (n.getFile().equals(oldResourceList.get(k).getFile())) {
						o = oldResourceList.get(k);
						
						Log.i(LOG_TAG, oldResourceList.get(k).getFile() + " currentVersion = " + o.getVersion() + " newVersion = " + n.getVersion());
						break;
					}
				}
				// A resource unknown to the old definition is always queued; a known one is queued
				// only when isOutdated says its version moved forward.
				if (o == null) {
					// Results are appended to the caller's list, which is also the returned
					// object, so entries already in it are kept.
					newResourceList.add(n);
				} else if (isOutdated(o.getVersion(), n.getVersion())) {
					newResourceList.add(n);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			throw new TalrifenUpdateException(e);
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
			throw new TalrifenUpdateException(e);
		} catch (SAXException e) {
			e.printStackTrace();
			throw new TalrifenUpdateException(e);
		} finally {
			// Disconnect is repeated here so the connection is released when connect or parsing
			// throws before the earlier disconnect runs.
			if (conn != null) {
				conn.disconnect();
			}
			
			TalrifenUpdateManager.getInstance().fireUpdateState(new TalrifenUpdateStateEvent(this,
					TalrifenUpdateStateEvent.StateType.SYNCHRONIZE, null, 100));
		}
		
		return newResourceList;
	}
	
	@Override
	public List<TalrifenUpdateResource> syncFromLocal(String filePath, List<TalrifenUpdateResource> newResourceList) throws
			TalrifenUpdateException {
		// Same flow as sync, but the new definition is read from a file path, so no connection or
		// timeout applies.
		TalrifenTypeDefinition oldTD = new TalrifenTypeDefinition();
		TalrifenTypeDefinition newTD = new TalrifenTypeDefinition();

		try {
			TalrifenUpdateManager.getInstance().fireUpdateState(new TalrifenUpdateStateEvent(this,
					TalrifenUpdateStateEvent.StateType.SYNCHRONIZE, null, 0));

			TalrifenResourceManager resourceManager = Talrifen.getInstance().getResourceManager();

			// 기존 archive.info 에서 기존 정보 읽기 
			if (resourceManager.existArchiveInfo()) {
				oldTD.load(new File(resourceManager.getArchiveInfoPath()));
			}

			newTD.load(new File(filePath));

			resourceManager.setTypeDefinition(newTD);

			// 기존 리소스 목록 생성
			List<TalrifenUpdateResource> oldResourceList = new ArrayList<TalrifenUpdateResource>();
			if (oldTD.getUpdateItem() != null) {
				oldResourceList = oldTD.getUpdateItem().lookup(TalrifenUpdateManager.getInstance().getOsType(),
						TalrifenUpdateManager.getInstance().getDeviceType(), oldResourceList);
			}

			// 신규 다운로드 받을 리소스 목록 생성
			List<TalrifenUpdateResource> newResList = new ArrayList<TalrifenUpdateResource>();

			if (newTD.getUpdateItem() != null) {
				newResList = newTD.getUpdateItem().lookup(TalrifenUpdateManager.getInstance().getOsType(),
						TalrifenUpdateManager.getInstance().getDeviceType(), newResList);
			}

			for (int j = 0; j < newResList.size(); j++) {
				TalrifenUpdateResource n = newResList.get(j);
				TalrifenUpdateResource o = null;
				for (int k = 0; k < oldResourceList.size(); k++) {
					if (n.getFile().equals(oldResourceList.get(k).getFile())) {
						o = oldResourceList.get(k);

						Log.i(LOG_TAG, oldResourceList.get(k).getFile() + " currentVersion = " + o.getVersion() + " newVersion = " + n.getVersion());
						break;
					}
				}

				if (o == null) {
					newResourceList.add(n);
				} else if (isOutdated(o.getVersion(), n.getVersion())) {
					newResourceList.add(n);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			throw new TalrifenUpdateException(e);
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
			throw new TalrifenUpdateException(e);
		} catch (SAXException e) {
			e.printStackTrace();
			throw new TalrifenUpdateException(e);
		} finally {
			TalrifenUpdateManager.getInstance().fireUpdateState(new TalrifenUpdateStateEvent(this,
					TalrifenUpdateStateEvent.StateType.SYNCHRONIZE, null, 100));
		}

		return newResourceList;
	}
	
	@Override
	public List<TalrifenUpdateResource> syncFromAsset(String filePath, List<TalrifenUpdateResource> newResourceList) throws
			TalrifenUpdateException {
		TalrifenTypeDefinition oldTD = new TalrifenTypeDefinition();
		TalrifenTypeDefinition newTD = new TalrifenTypeDefinition();
		
		try {
			TalrifenUpdateManager.getInstance().fireUpdateState(new TalrifenUpdateStateEvent(this,
					TalrifenUpdateStateEvent.StateType.SYNCHRONIZE, null, 0));
			
			TalrifenResourceManager resourceManager = Talrifen.getInstance().getResourceManager();
			
			// 기존 archive.info 에서 기존 정보 읽기 
			if (resourceManager.existArchiveInfo()) {
				oldTD.load(new File(resourceManager.getArchiveInfoPath()));
			}
			
			/*
			 * bootstrap 파일을 asset 의 archive 폴더로부터 읽고 임시파일로도 저장
			 */
			AssetManager assets = resourceManager.getAssetManager();
			InputStream stream = assets.open("archive/" + Constant.BOOTSTRAP_ANDROID_FILENAME);
			
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			FileOutputStream output = null;
			try {
			
			// 임시파일 생성 - bootstrap 정보 저장
			File dir = new File(resourceManager.getLocalProjectPath());
			if (!dir.exists()) {
				TalrifenUtils.createDirectory(dir);
			}
			
			File file = new File(dir, Constant.BOOTSTRAP_TEMPORARY_FILENAME);
			file.createNewFile();
			output = new FileOutputStream(file);
			
			byte[] buffer = new byte[8192];
	        // Each chunk read is written to both the in-memory buffer and the temporary file in
	        // one pass.
	        for (int length; (length = stream.read(buffer)) != -1; ) {
	        	out.write(buffer, 0, length);
	        	output.write(buffer, 0, length);
	        }
	        output.flush();
			} finally {
				if (output != null) {
					output.close();
				}
				stream.close();
			}
	        
	        // The bootstrap is decoded as UTF-8 and parsed by fromBootstrap, whose JSONException
	        // is wrapped below.
	        newTD.fromBootstrap(new String(out.toByteArray(), "utf-8"));
	        resourceManager.setTypeDefinition(newTD);
	        
			// 기존 리소스 목록 생성
			List<TalrifenUpdateResource> oldResourceList = new ArrayList<TalrifenUpdateResource>();
			if (oldTD.getUpdateItem() != null) {
				oldResourceList = oldTD.getUpdateItem().lookup(TalrifenUpdateManager.getInstance().getOsType(),
						TalrifenUpdateManager.getInstance().getDeviceType(), oldResourceList);
			}
		
			// 다운로드 받을 리소스 목록 생성
			List<TalrifenUpdateResource> newResList = new ArrayList<TalrifenUpdateResource>();
		
			if (newTD.getUpdateItem() != null) {
				newResList = newTD.getUpdateItem().lookup(TalrifenUpdateManager.getInstance().getOsType(),
						TalrifenUpdateManager.getInstance().getDeviceType(), newResList);
			}
			
			// A bootstrap without an update item is rejected, because the update type read next is
			// required for the decisions in the loop.
			if (newTD.getUpdateItem() == null) {
				throw new IOException("Missing update item in " + Constant.BOOTSTRAP_ANDROID_FILENAME);
			}
			String updatetype = newTD.getUpdateItem().getUpdatetype();
			Log.d("NexacroDefaultHandler2", "syncFromAsset :: _updatetype=" + updatetype);
	
			for (int j = 0; j < newResList.size(); j++) {
				TalrifenUpdateResource n = newResList.get(j);
				TalrifenUpdateResource o = null;
				for (int k = 0; k < oldResourceList.size(); k++) {
					if (n.getFile().equals(oldResourceList.get(k).getFile())) {
						o = oldResourceList.get(k);
						
						Log.i(LOG_TAG, oldResourceList.get(k).getFile() + " currentVersion = " + o.getVersion() + " newVersion = " + n.getVersion());
						break;
					}
				}
				
				// Engine resources are compared against the installed app's versionName rather
				// than the old archive info. If there is no context, the version stays "", which
				// parses as 0, so a new version such as "1.0" is outdated and gets queued.
				if (n.isEngine()) {
					String version = "";
					
					Context ctx = Talrifen.getInstance().getContext();
					if (ctx != null) {
						String packageName = ctx.getPackageName();
						PackageInfo info = ctx.getPackageManager().getPackageInfo(packageName, 0);
						version = info.versionName;
					}
					
					Log.d(LOG_TAG, "pkg.Version=" + version+ ", newRes.Version=" +n.getVersion());
					
					if (isOutdated(version, n.getVersion())) {
						newResourceList.add(n);
					}
				} else if (o != null || updatetype.equals("server")){
					if (!updatetype.equals("server")) {
						if (isOutdated(o.getVersion(), n.getVersion())) {
							newResourceList.add(n);
						}
					}
				} else {
					newResourceList.add(n);
				}
			}
			
			// The update type is recorded on the manager only after every resource has been
			// classified without error.
			TalrifenUpdateManager.getInstance().setUpdateType(updatetype);
		} catch (IOException | SAXException | ParserConfigurationException e) {
			e.printStackTrace();
			throw new TalrifenUpdateException(e);
		} catch (JSONException e) {
			e.printStackTrace();
			throw new TalrifenUpdateException(e);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			throw new TalrifenUpdateException(e);
		} finally {
			TalrifenUpdateManager.getInstance().fireUpdateState(new TalrifenUpdateStateEvent(this,
					TalrifenUpdateStateEvent.StateType.SYNCHRONIZE, null, 100));
		}
		
		return newResourceList;
	}

	@Override
	public boolean download(TalrifenUpdateResource resource, String targetDir) throws TalrifenUpdateException {
		// A positive retry count allows retry + 1 attempts; for example, retry 2 means three
		// tries. The first success is returned, and only the last attempt's exception is rethrown.
		int retry = resource.getUpdateOS().getRetry();
		if (retry > 0) {
			for (int i = 0; i < retry + 1; i++) {
				try {
					return download_internal(resource, targetDir);
				} catch (TalrifenUpdateException e) {
					if (i == retry) {
						throw e;
					}
				}
			}
		} else {
			return download_internal(resource, targetDir); 
		}
		
		return false;
	}
	
	/**
	 * Opens an HTTP or HTTPS GET and streams the body into targetDir/resource file, firing
	 * DOWNLOAD progress events. It returns true only when the byte count matches the expected
	 * length; any failure is wrapped in TalrifenUpdateException so that download can retry it.
	 */
	private boolean download_internal(TalrifenUpdateResource resource, String targetDir) throws
			TalrifenUpdateException {
		HttpURLConnection conn = null;
		HttpsURLConnection httpsconn = null;
		InputStream input = null;
		
		try {
			TalrifenUpdateManager.getInstance().fireUpdateState(new TalrifenUpdateStateEvent(this,
					TalrifenUpdateStateEvent.StateType.DOWNLOAD, resource, 0));
			
			URL url = new URL(resource.getURL());

			int fileSize = 0;
			if("https".equals(url.getProtocol())) {
				//HTTPS 조건 추가
				httpsconn = (HttpsURLConnection) url.openConnection();
				httpsconn.setRequestMethod("GET");
				httpsconn.setConnectTimeout(resource.getUpdateOS().getTimeout() * 1000);
				httpsconn.setReadTimeout(resource.getUpdateOS().getTimeout() * 1000);
				
				// On API levels 16 to 22 an SSLContext for TLSv1.2 is installed. Initialising it
				// with nulls uses the default key managers, trust managers and random source.
				if(Build.VERSION.SDK_INT <= 22 && Build.VERSION.SDK_INT >= 16) {
					SSLContext sc = SSLContext.getInstance("TLSv1.2");
					sc.init(null, null, null);
					httpsconn.setSSLSocketFactory(sc.getSocketFactory());
					
				}
				httpsconn.connect();
				
				input = httpsconn.getInputStream();
				// getContentLength returns -1 when the length is unknown, which leaves threshold
				// at 0 and switches to the count-based progress below.
				fileSize = httpsconn.getContentLength();
				httpsconn.getHeaderFields();
			} else {
				conn = (HttpURLConnection)url.openConnection();
				conn.setRequestMethod("GET");
				conn.setConnectTimeout(resource.getUpdateOS().getTimeout() * 1000);
				conn.setReadTimeout(resource.getUpdateOS().getTimeout() * 1000);
				conn.connect();
				
				input = conn.getInputStream();
				fileSize = conn.getContentLength();
				conn.getHeaderFields();
			}
			
			int percent;
			long dp = 0;
			
			long threshold = 0;
			
			// The threshold is the byte step between progress events. For example, 80,000 bytes
			// gives 40,000, so two steps, and 300,000 gives 60,000. For 1,000,000 bytes the
			// integer divisor is 1,000,000 / 102,400 = 9, giving about 111,111 per step.
			if (fileSize > 0) {
				if (fileSize < 100000) {
					// 0.1Mb 미만일 경우
					threshold = Math.round(fileSize / 2.0);
				} else if (fileSize >= 100000 && fileSize < 500000) {
					// 0.1Mb 이상 ~ 0.5Mb 미만일 경우
					threshold = Math.round(fileSize / 5.0);
				} else if (fileSize >= 500000 && fileSize < 1000000) {
					// 0.5Mb 이상 ~ 1Mb 미만일 경우
					threshold = Math.round(fileSize / 10.0);
				} else {
					threshold = Math.round(((double) fileSize / (fileSize / (100*1024))));
				}
			}
			
			byte[] buffer = new byte[8192];
			int len = 0;
			
			File targetFile = null;
			RandomAccessFile fos = null;
			long size = 0;
			try {
				TalrifenUtils.createDirectory(targetDir, true);
				targetFile = new File(targetDir, resource.getFile());
				// Resolving targetDir/"." and the target canonically rejects resource names such
				// as "../x" that would land outside the target directory.
				if (!isInsideDirectory(new File(targetDir, "."), targetFile)) {
					throw new IOException("Invalid resource file: " + resource.getFile());
				}
				// Any previous copy is removed so stale trailing bytes from a longer old file
				// cannot remain after the write.
				TalrifenUtils.removeFile(targetFile);
				
				fos = new RandomAccessFile(targetFile, "rw");
				fos.seek(0L);
				
				percent = 0;
				int thCount = 0;
				
				while ((len = input.read(buffer)) != -1) {
					size += len;
					fos.write(buffer, 0, len);

					if (threshold > 0) {
						// threshold 단위에 도달했을 때 fireUpdateState()
						if (size / threshold > thCount) {
							++thCount;
							// Percent is computed against the Content-Length; for example, 60,000
							// of 300,000 bytes gives 20.
							percent = (int)(size * 100 / fileSize);
							TalrifenUpdateManager.getInstance().fireUpdateState(new TalrifenUpdateStateEvent(this,
									TalrifenUpdateStateEvent.StateType.DOWNLOAD, resource, percent));
						}
					} else {
						// fileSize가 0이면 업데이트 진행률을 계산할 수 없으므로 읽은 횟수로 이벤트 전송
						if (size > dp) {
							dp++;
							TalrifenUpdateManager.getInstance().fireUpdateState(new TalrifenUpdateStateEvent(this,
									TalrifenUpdateStateEvent.StateType.DOWNLOAD, resource, (int)dp));
						}
						// Tracking size in fileSize makes the later integrity check pass whenever
						// the length was unknown.
						fileSize = (int) size;
					}
				}
				
				// 업데이트 진행률이 100%로 도달하지 않았다면 강제로 100%로 설정
				if (percent < 100) {
					TalrifenUpdateManager.getInstance().fireUpdateState(new TalrifenUpdateStateEvent(this,
							TalrifenUpdateStateEvent.StateType.DOWNLOAD, resource, 100));
				}
				
				fos.close();
				
				// 파일 무결성 여부(파일 다운 성공 여부)
				boolean infegrity = (fileSize == size) ? true : false;
				if (infegrity) Log.d("LO", "완료파일 : " + targetFile.getName());
				if (!infegrity) throw new IOException("Incomplete download: " + targetFile.getName());
			} finally {
				// closeQuietly covers the exception paths; on success fos was already closed
				// above.
				FileUtils.closeQuietly(fos);
				FileUtils.closeQuietly(input);
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
			throw new TalrifenUpdateException(e);
		} catch (SocketTimeoutException e) {
			e.printStackTrace();
			throw new TalrifenUpdateException(e);
		} catch (IOException e) {
			e.printStackTrace();
			throw new TalrifenUpdateException(e);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			throw new TalrifenUpdateException(e);
		} catch (KeyManagementException e) {
			e.printStackTrace();
			throw new TalrifenUpdateException(e);
		} finally {
			// Only the connection that was actually opened is disconnected; each URL opens one of
			// the two.
			if (httpsconn == null) {
				if (conn != null) {
					conn.disconnect();
				}
			} else {
				httpsconn.disconnect();
			}
		}
		
		return true;
	}

	/**
	 * Canonical paths resolve "." and ".." segments before comparing. Appending the separator
	 * keeps "/a/bc" from being accepted as inside "/a/b".
	 */
	private static boolean isInsideDirectory(File dir, File file) throws IOException {
		String base = dir.getCanonicalPath();
		String path = file.getCanonicalPath();
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return path.startsWith(prefix);
	}

	/**
	 * Called after a resource is handled; this handler leaves it empty, so subclasses can add
	 * post-download work.
	 */
	@Override
	public void success(TalrifenUpdateResource resource) throws TalrifenUpdateException {
	}

} // End class
