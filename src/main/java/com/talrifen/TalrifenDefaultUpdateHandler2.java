/*
 * Works out which update resources need downloading by comparing the resource list from the stored
 * archive info with the one in a bootstrap description. sync fetches the bootstrap over HTTP or
 * HTTPS, keeps a temporary copy in the project folder, parses it and installs it as the resource
 * manager's type definition. It then matches remote entries to local ones by file name and appends
 * the ones to fetch to the caller's list. syncFromLocal does the same from a file path, without
 * the timeout, update-type or engine-version rules. Both fire a SYNCHRONIZE event at 0 on entry
 * and at 100 from finally, so listeners see completion even when the method throws.
 */
package com.talrifen;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.talrifen.util.Constant;
import com.talrifen.util.FileUtils;
import com.talrifen.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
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

public class TalrifenDefaultUpdateHandler2 extends  TalrifenDefaultUpdateHandler {
	private static final String LOG_TAG = "NexacroDefaultUpdateHandler2";

	/**
	 * Appends to the caller's list and returns that same list, keeping anything already in it;
	 * parser, network, package lookup and TLS setup failures all leave as TalrifenUpdateException.
	 */
	@Override
	public List<TalrifenUpdateResource> sync(String u, List<TalrifenUpdateResource> result) throws TalrifenUpdateException {

		TalrifenTypeDefinition local = new TalrifenTypeDefinition();
		TalrifenTypeDefinition remote = new TalrifenTypeDefinition();
		HttpURLConnection connection = null;
		HttpsURLConnection httpsConnection = null;
		InputStream is = null;
		FileOutputStream fos = null;

		try {

			TalrifenUpdateManager.getInstance().fireUpdateState(
					new TalrifenUpdateStateEvent(
							TalrifenDefaultUpdateHandler2.this,
							TalrifenUpdateStateEvent.StateType.SYNCHRONIZE, null,
							0));

			TalrifenResourceManager manager = Talrifen.getInstance().getResourceManager();

			// With no archive info, local stays empty, so local_res stays empty and every
			// non-engine remote resource counts as new unless the update type is "server".
			if (manager.existArchiveInfo()) {
				local.load(new File(manager.getArchiveInfoPath()));
			}

			// The timeout comes from the previous archive, and a "common" OS entry's timeout wins
			// over the item-level one; with no local update item the inherited timeout is left
			// unchanged.
			if(local.getUpdateItem() != null) {

				if(local.getUpdateItem().getUpdateOSs().containsKey("common")) {
					setTimeout(local.getUpdateItem().getUpdateOSs().get("common").getTimeout());
				} else {
					setTimeout(local.getUpdateItem().getTimeout());
				}
			}

			// sync <bootstrap.xml>
			URL url = new URL(u);

			if ("https".equals(url.getProtocol())) {
				httpsConnection = (HttpsURLConnection) url.openConnection();
			} else {
				connection = (HttpURLConnection) url.openConnection();
			}

			if (connection != null) {
				// timeout is in seconds, so 30 becomes 30000 ms for both the connect and the read
				// limit.
				connection.setConnectTimeout(timeout * 1000);
				connection.setReadTimeout(timeout * 1000);
				connection.connect();

				is = connection.getInputStream();
				// The body goes both to memory, which is what gets parsed as UTF-8, and to the
				// temporary bootstrap file on disk.
				ByteArrayOutputStream os = new ByteArrayOutputStream();

				String path = manager.getLocalProjectPath();
				File folder = new File(path);

				if (folder.exists() == false) {
					TalrifenUtils.createDirectory(folder);
				}

				File file = new File(folder, Constant.BOOTSTRAP_TEMPORARY_FILENAME);
				// createNewFile does nothing if the file already exists, and FileOutputStream then
				// truncates it, so an earlier temporary bootstrap is overwritten.
				file.createNewFile();

				fos = new FileOutputStream(file);
				byte[] buffer = new byte[8 * 1024];
				int len = -1;

				while ((len = is.read(buffer)) != -1) {
					os.write(buffer, 0, len);
					fos.write(buffer, 0, len);
				}
				fos.flush();
				fos.close();

				// Parsing starts only after the whole body has been read, so a partial download
				// surfaces as a read IOException rather than a half-parsed definition.
				remote.fromBootstrap(new String(os.toByteArray(), "utf-8"));
				connection.disconnect();
			} else if (httpsConnection != null) {

				// TLS 1.2 has to be enabled explicitly on API 16 to 22
				if (Build.VERSION.SDK_INT <= 22) {
					if (Build.VERSION.SDK_INT >= 16) {
						// Passing nulls to init makes the context use the default key managers,
						// trust managers and random source, so only the protocol version changes.
						SSLContext context = SSLContext.getInstance("TLSv1.2");
						context.init(null, null, null);
						httpsConnection.setSSLSocketFactory(context.getSocketFactory());
					}
				}

				httpsConnection.setConnectTimeout(timeout * 1000);
				httpsConnection.setReadTimeout(timeout * 1000);
				httpsConnection.connect();

				is = httpsConnection.getInputStream();
				ByteArrayOutputStream os = new ByteArrayOutputStream();

				String path = manager.getLocalProjectPath();
				File folder = new File(path);

				if (folder.exists() == false) {
					TalrifenUtils.createDirectory(folder);
				}

				File file = new File(folder, Constant.BOOTSTRAP_TEMPORARY_FILENAME);
				file.createNewFile();

				fos = new FileOutputStream(file);
				byte[] buffer = new byte[8 * 1024];
				int len = -1;

				while ((len = is.read(buffer)) != -1) {
					os.write(buffer, 0, len);
					fos.write(buffer, 0, len);
				}
				fos.flush();
				fos.close();

				remote.fromBootstrap(new String(os.toByteArray(), "utf-8"));
				httpsConnection.disconnect();
			}

			// The remote definition is installed before the update item is checked, so the manager
			// keeps it even if the missing-item error below is thrown.
			manager.setTypeDefinition(remote);

			List<TalrifenUpdateResource> local_res = new ArrayList<TalrifenUpdateResource>();

			if (local.getUpdateItem() != null) {
				// lookup narrows the item to the update manager's OS and device type; its return
				// value replaces the empty list passed in.
				local_res = local.getUpdateItem().lookup(TalrifenUpdateManager.getInstance().getOsType(), TalrifenUpdateManager.getInstance().getDeviceType(), local_res);
			}

			List<TalrifenUpdateResource> remote_res = new ArrayList<TalrifenUpdateResource>();

			if (remote.getUpdateItem() != null) {
				remote_res = remote.getUpdateItem().lookup(TalrifenUpdateManager.getInstance().getOsType(), TalrifenUpdateManager.getInstance().getDeviceType(), remote_res);
			}

			String _updatetype = null;
			if (remote.getUpdateItem() == null) {
				// Raised as IOException so that the shared handler below wraps it in
				// TalrifenUpdateException like the other failures.
				throw new IOException("update item not found in bootstrap");
			}
			_updatetype = remote.getUpdateItem().getUpdatetype();
			Log.d("NexacroDefaultHandler2", "sync :: _updatetype="
					+ _updatetype);
			// Each remote resource is paired with the first local entry whose file name is equal;
			// later local duplicates are ignored.
			for (int i = 0; i < remote_res.size(); i++) {
				TalrifenUpdateResource newRes = remote_res.get(i);
				TalrifenUpdateResource oldRes = null;
				for (int j = 0; j < local_res.size(); j++) {

					if (newRes.getFile().equals(local_res.get(j).getFile())) {
						oldRes = local_res.get(j);

						Log.i(LOG_TAG, local_res.get(j).getFile()
								+ " currentVersion = "
								+ oldRes.getVersion() + " newVersion = "
								+ newRes.getVersion()
						);
						break;
					}
				}

				// Engine resources are compared with the installed app's versionName, not with the
				// archive; with no context the current version stays "" and is still passed to
				// isOutdated.
				boolean is_engine = newRes.isEngine();
				if(is_engine)
				{
					/* Use the Engine Version Check */
					String pkg_version = "";
					Context ctx = Talrifen.getInstance().getContext();
					if (ctx != null) {
						String pkg_name = ctx.getPackageName();
						PackageManager pkg_manager = ctx.getPackageManager();
						PackageInfo pkg_info = pkg_manager.getPackageInfo(pkg_name, 0);
						pkg_version = pkg_info.versionName;
					}
					Log.d(LOG_TAG, "pkg.Version="+pkg_version+", newRes.Version="+newRes.getVersion());
					if (isOutdated(pkg_version, newRes.getVersion())) {
						result.add(newRes);
					}
				}
				else
				{
					// An update type of "server" suppresses every non-engine resource. Otherwise a
					// file missing locally is always added, and a known one only when
					// isOutdated(old, new) says so.
					if (oldRes == null && !_updatetype .equals("server")) {
						result.add(newRes);
					} else {
						if (!_updatetype .equals("server") && isOutdated(oldRes.getVersion(), newRes.getVersion()))
							result.add(newRes);
					}
				}

			}

			// The update type is recorded only when the whole comparison succeeds; an exception
			// leaves the manager's previous value in place.
			TalrifenUpdateManager.getInstance().setUpdateType(_updatetype);

		} catch (IOException e) {
			e.printStackTrace();
			throw new TalrifenUpdateException(e);
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
			throw new TalrifenUpdateException(e);
		} catch (SAXException e) {
			e.printStackTrace();
			throw new TalrifenUpdateException(e);
		} catch (JSONException e) {
			e.printStackTrace();
			throw new TalrifenUpdateException(e);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			throw new TalrifenUpdateException(e);
		}catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			throw new TalrifenUpdateException(e);
		}catch (KeyManagementException e) {
			e.printStackTrace();
			throw new TalrifenUpdateException(e);
		} finally {
			// Streams are closed quietly and whichever connection was opened is disconnected,
			// which is a second close or disconnect after a successful download.
			FileUtils.closeQuietly(fos);
			FileUtils.closeQuietly(is);
			if (connection != null) {
				connection.disconnect();
			} else if (httpsConnection != null) {
				httpsConnection.disconnect();
			}

			TalrifenUpdateManager.getInstance().fireUpdateState(
					new TalrifenUpdateStateEvent(
							TalrifenDefaultUpdateHandler2.this,
							TalrifenUpdateStateEvent.StateType.SYNCHRONIZE, null,
							100));
		}
		return result;
	}

	/**
	 * Skips the timeout setup, the update type and the engine check, so engine resources are
	 * judged against the archive like any other file.
	 */
	@Override
	public List<TalrifenUpdateResource> syncFromLocal(String u, List<TalrifenUpdateResource> result) throws TalrifenUpdateException {

		TalrifenTypeDefinition local = new TalrifenTypeDefinition();
		TalrifenTypeDefinition remote = new TalrifenTypeDefinition();

		try {

			TalrifenUpdateManager.getInstance().fireUpdateState(
					new TalrifenUpdateStateEvent(
							TalrifenDefaultUpdateHandler2.this,
							TalrifenUpdateStateEvent.StateType.SYNCHRONIZE, null,
							0));

			TalrifenResourceManager manager = Talrifen.getInstance().getResourceManager();

			if (manager.existArchiveInfo()) {
				local.load(new File(manager.getArchiveInfoPath()));
			}

			// Here u is a local file path, not a URL.
			remote.fromBootstrap(new File(u));

			// Installed before the lookups, so it stays set even if the comparison below fails.
			manager.setTypeDefinition(remote);

			List<TalrifenUpdateResource> local_res = new ArrayList<TalrifenUpdateResource>();
			if (local.getUpdateItem() != null) {
				local_res = local.getUpdateItem().lookup(TalrifenUpdateManager.getInstance().getOsType(), TalrifenUpdateManager.getInstance().getDeviceType(), local_res);
			}

			List<TalrifenUpdateResource> remote_res = new ArrayList<TalrifenUpdateResource>();
			if (remote.getUpdateItem() != null) {
				remote_res = remote.getUpdateItem().lookup(TalrifenUpdateManager.getInstance().getOsType(), TalrifenUpdateManager.getInstance().getDeviceType(), remote_res);
			}

			for (int i = 0; i < remote_res.size(); i++) {
				TalrifenUpdateResource newRes = remote_res.get(i);
				TalrifenUpdateResource oldRes = null;
				for (int j = 0; j < local_res.size(); j++) {
					if (newRes.getFile().equals(local_res.get(j).getFile())) {
						oldRes = local_res.get(j);

						Log.i(LOG_TAG, local_res.get(j).getFile()
								+ " currentVersion = "
								+ oldRes.getVersion() + " newVersion = "
								+ newRes.getVersion()
						);

						break;
					}
				}

				// A resource with no local match is always added; otherwise it is added only when
				// isOutdated reports the local version as older.
				if (oldRes == null) {
					result.add(newRes);
				} else {
					if (isOutdated(oldRes.getVersion(), newRes.getVersion()))
						result.add(newRes);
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
		} catch (JSONException e) {
			e.printStackTrace();
			throw new TalrifenUpdateException(e);
		} finally {

			// No connection or stream is held here, so finally only reports completion, on success
			// and on failure alike.
			TalrifenUpdateManager.getInstance().fireUpdateState(
					new TalrifenUpdateStateEvent(
							TalrifenDefaultUpdateHandler2.this,
							TalrifenUpdateStateEvent.StateType.SYNCHRONIZE, null,
							100));
		}

		return result;
	}
}
