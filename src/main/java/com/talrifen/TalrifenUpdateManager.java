/*
 * Keeps one shared manager that brings an app's local project files up to date from a server, from
 * packaged assets, or from a local folder. sync() clears the list of outdated resources and has
 * the update handler refill it on a background task, reporting the outcome through the registered
 * callback; download(), install() or update() then walk that same list, placing engine files,
 * unpacking zip archives with extract2 or extract3, or fetching single files into place. Each of
 * those passes ends by promoting the bootstrap file and rewriting the JavaScript file list, the
 * resource record and ArchiveInfo.xml, sending progress events to listeners. The update type
 * string and the first-run flags, set by the caller, steer which source is used at each stage.
 */
package com.talrifen;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.talrifen.util.Constant;
import com.talrifen.util.FileUtils;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONException;
import org.xml.sax.SAXException;

public class TalrifenUpdateManager {

	static private final String LOG_TAG = "TalrifenUpdateManager";
	
	/**
	 * The single shared manager, created on the first call to createInstance or
	 * getInstance(Context); until then getInstance() returns null. Both creating methods lock the
	 * class object, so only one instance can be built.
	 */
	private static TalrifenUpdateManager INSTANCE = null;
	
	/**
	 * Always the application context, because both factories pass getApplicationContext, so the
	 * shared instance never holds on to an Activity.
	 */
	private Context				  context;
	
	/**
	 * Source of every path used here, of the type definition that is written back as
	 * ArchiveInfo.xml, and of the asset manager for packaged archives. It is taken from Talrifen
	 * at construction, so Talrifen must already be set up.
	 */
	private TalrifenResourceManager resourceManager;
	/**
	 * Does the actual sync and per-item download work; its download returns whether an item
	 * arrived, and its success is called for each item after the item is handled.
	 */
	private TalrifenUpdateHandler   updateHandler;

	/**
	 * Wrapped in a synchronized list, and add, remove and fire also lock the manager, so listener
	 * changes never interleave with a notification from another thread.
	 */
	private List<TalrifenUpdateStateListener> updateStateListeners;
	
	/**
	 * Filled by the update handler during sync, which receives this list as its output argument,
	 * and read by download, install, update and updateFromLocal. The getter hands out this same
	 * list object.
	 */
	private List<TalrifenUpdateResource>	 	 outdatedResources;
	
	/**
	 * Refreshed only by getResources, from the update item's autoupdate value; "auto" in any
	 * letter case gives true.
	 */
	private	boolean autoUpdate = true;
	/**
	 * Set by the caller; install, the sync task and update read it to prefer the packaged asset
	 * archive on a first run.
	 */
	private	boolean	firstExe = false;
	/**
	 * When set and an asset archive exists, sync asks the assets first and falls back to the
	 * server, recording which one answered in updatedType.
	 */
	private boolean firstExe_updateEngine = false;
	private String errorMsg = null;
	private String confirmationMessage = null;
	/**
	 * For example "Android 9"; together with deviceType it is the key passed to lookup to pick the
	 * resources meant for this platform and device model.
	 */
	private String osType = "Android " + Build.VERSION.RELEASE;
	private String deviceType = Build.MODEL;
    /**
     * Compared against "update", "local" and "server" by sync and update; download prefers the
     * update type from the type definition when that has an update item.
     */
    private String updateType = "update";
    /**
     * Written by the sync task to show whether the list came from the assets or the server; update
     * reads it so that asset-sourced archives are unpacked from the assets instead of being
     * downloaded.
     */
    private UpdatedType updatedType;
    /**
     * Called from onPostExecute after every sync, so it has to be set before sync() is called.
     */
    private OnCheckUpdateResourceFromServerCb syncCallback;
	
    public void setOnCheckUpdateServerCb(OnCheckUpdateResourceFromServerCb cb){
    	syncCallback = cb;
    }
    
    public static enum UpdatedType{
    	Asset,Server
    }
	
	/**
	 * Receives true when the sync produced a list, even an empty one, and false when none came
	 * back.
	 */
	interface OnCheckUpdateResourceFromServerCb{
		public void onCheckUpdateResourceFromServer(boolean isSuccess);
	}
	
	/**
	 * The default handler and the empty lists are made here; callers normally go through the
	 * static factories, which pass the application context.
	 */
	protected TalrifenUpdateManager(Context context) {
		
		this.context           = context;
		this.resourceManager   = Talrifen.getInstance().getResourceManager();
		
		this.updateHandler     = new TalrifenDefaultUpdateHandler2();
		this.updateStateListeners = Collections.synchronizedList(new ArrayList<TalrifenUpdateStateListener>());
		
		this.outdatedResources = new ArrayList<TalrifenUpdateResource>();
	}
	
	/**
	 * The first call creates the instance; the context given to any later call is ignored and the
	 * existing instance is returned.
	 */
	static public synchronized TalrifenUpdateManager createInstance(Context context) {
		
		if (INSTANCE == null) {
			INSTANCE = new TalrifenUpdateManager(context.getApplicationContext());
		}
		
		return INSTANCE;
	}
	
	static synchronized public TalrifenUpdateManager getInstance() {
		return INSTANCE;
	}
	
	/**
	 * Behaves like createInstance; a static synchronized method also locks the class object, so
	 * both share one lock.
	 */
	public static TalrifenUpdateManager getInstance(Context context) {
		
		synchronized(TalrifenUpdateManager.class) {
			
			if (INSTANCE == null) {
				INSTANCE = new TalrifenUpdateManager(context.getApplicationContext());
			}
		}
		
		return INSTANCE;
	}
	
	// 이전 TALRIFEN 디렉토리가 있으면 로컬 프로젝트 경로로 심볼릭 링크를 만든다.
	private void migrate() {
		
		// Older installs kept their files in a "TALRIFEN" directory under the app's files
		// directory.
		String target = TalrifenUtils.completePath(context.getFilesDir().getAbsolutePath(), "TALRIFEN");
		File targetDir = new File(target);
		
		if (!targetDir.exists() || !targetDir.isDirectory()) {
			return;
		}
		
		String symbolic = resourceManager.getLocalProjectPath();
		
		// If anything already occupies the project path, nothing is linked, so existing project
		// content is never replaced and repeated calls do nothing.
		if (new File(symbolic).exists()) {
			return;
		}
		
		// A failure is only logged; callers go on and work with whatever is at the project path.
		try {
			FileUtils.createSymbolicLink(symbolic, target);
		} catch (IOException e) {
			Log.e(LOG_TAG, "migration failed.", e);
			e.printStackTrace();
		}
	}
	
	/**
	 * The new manager is used by every later call, including the path lookups inside download,
	 * update and the extract methods.
	 */
	public void setResourceManager(TalrifenResourceManager resourceManager) {
		this.resourceManager = resourceManager;
	}
	
	public TalrifenResourceManager getResourceManager() {
		return this.resourceManager;
	}
	
	public TalrifenUpdateHandler getUpdateHandler() {
		return updateHandler;
	}
	
	public String getOsType(){
    	return osType;
    }
    
    public String getDeviceType(){
    	return deviceType;
    }

	public boolean isAutoUpdate() {
		return this.autoUpdate;
	}
	
	public void setAutoUpdate(boolean autoUpdate){
		this.autoUpdate = autoUpdate;
	}
	
	public void setUpdateType(String type){
		this.updateType = type;
	}
	
	public String getUpdateType(){
		return this.updateType;
	}
	
	public void setUpdateHandler(TalrifenUpdateHandler updateHandler) {
		this.updateHandler = updateHandler;
	}
	
	public boolean isFirstExe() {
		return firstExe;
	}

	public void setFirstExe(boolean firstExe) {
		this.firstExe = firstExe;
	}

	public boolean isFirstExe_updateEngine() {
		return firstExe_updateEngine;
	}

	public void setFirstExe_updateEngine(boolean firstExe_updateEngine) {
		this.firstExe_updateEngine = firstExe_updateEngine;
	}

	public String getErrorMsg() {
		return errorMsg;
	}

	public void setErrorMsg(String errorMsg) {
		this.errorMsg = errorMsg;
	}
	
	public UpdatedType getUpdatedType(){
		return this.updatedType;
	}
	
	public void setUpdatedType(UpdatedType type){
		this.updatedType = type;
	}
	
	public void setConfirmationMessage(String confirmationMessage) {
		this.confirmationMessage = confirmationMessage;
	}

	public String getConfirmationMessage() {
		return confirmationMessage;
	}
	
	/**
	 * Reads the archive info file from disk on each call and returns the resources matching osType
	 * and deviceType. A parse or read failure yields an empty list, but a file without an update
	 * item yields null, so callers must handle both.
	 */
	public List<TalrifenUpdateResource> getResources() {

		List<TalrifenUpdateResource>	resources;
		
		resources = new ArrayList<TalrifenUpdateResource>();

		TalrifenTypeDefinition typeDefinition = new TalrifenTypeDefinition();
		
		try {
			typeDefinition.load(new File(resourceManager.getArchiveInfoPath()));
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
			return resources;
		} catch (SAXException e) {
			e.printStackTrace();
			return resources;
		} catch (IOException e) {
			e.printStackTrace();
			return resources;
		}

		TalrifenUpdateItem item = typeDefinition.getUpdateItem();
		
		if(item == null){
			return null;
		}else{
			resources = item.lookup(osType, deviceType, resources);
			// Side effect: the autoUpdate flag follows the item's setting each time this runs.
			setAutoUpdate(item.getAutoupdate().equalsIgnoreCase("auto")? true : false);
		}

		return resources;
	}
	
	/**
	 * Returns the live list that sync fills, so changes made through it are seen by the update
	 * passes.
	 */
	public List<TalrifenUpdateResource> getOutdatedResources() {
		return this.outdatedResources;
	}
	
	public List<TalrifenUpdateStateListener> getUpdateStateListeners() {
		return this.updateStateListeners;
	}
	
	synchronized public void addUpdateStateListener(TalrifenUpdateStateListener listener) {
		this.updateStateListeners.add(listener);
	}
	
	synchronized public void removeUpdateStateListener(TalrifenUpdateStateListener listener) {
		this.updateStateListeners.remove(listener);
	}
	
	/**
	 * Listeners run on the calling thread in the order they were added, and a listener added twice
	 * is called twice. Since download and update are also synchronized, their events are delivered
	 * while the manager lock is held.
	 */
	synchronized public void fireUpdateState(TalrifenUpdateStateEvent event) {
		
		for (int i = 0; i < this.updateStateListeners.size(); i++) {
			this.updateStateListeners.get(i).update(event);
		}
	}
	
	// Download
	synchronized public void download() throws TalrifenUpdateException {
		
		File										archive;
		
		TalrifenResourceManager 						resourceManager;
		TalrifenResourceManager.Resource 			resource;
		TalrifenUpdateResource						engineResource;
		
		resourceManager = this.resourceManager;

		// The project directory receives single files and unpacked archives, tmpPath holds
		// downloaded archives until they are unpacked, and engine files go to the external cache
		// directory.
		String resourcePath									= resourceManager.getLocalProjectPath();
		String tmpPath										= resourceManager.getTmpPath();
		String	enginePath									= resourceManager.getContext().getExternalCacheDir().getAbsolutePath();
		
		// Runs before the resource record is read, so that an older install's files are reachable
		// through the link.
		migrate();
		archive = new File(resourcePath, Constant.RESOURCE_INFO_FILE);
		
		// An unreadable record is replaced by a fresh one from newResource; the update still goes
		// ahead and the record written at the end starts from that new one.
		if (archive.exists()) {
			
			try {
				resource = resourceManager.parseResource(archive);
			}
			catch (Exception e) {
				
				e.printStackTrace();
				resource = resourceManager.newResource();
			}
		}
		else {
			resource = resourceManager.newResource();
		}
		
		// Stays null unless an engine download succeeds; it decides both whether the runtime
		// engine is replaced and whether the finally block cleans up.
		engineResource = null;
		
		try {
			
			TalrifenTypeDefinition		typeDefinition;
			TalrifenUpdateItem			updateItem;
			TalrifenUpdateResource		resourceInfo;
			String 						updateType;
			
			typeDefinition 				= resourceManager.getTypeDefinition();
			updateItem 					= typeDefinition.getUpdateItem();
			// The manager's update type is only the default; the type definition's update item
			// overrides it when present.
			updateType 					= getUpdateType();

			if (updateItem != null) {
				updateType = updateItem.getUpdatetype();
			}

			for (int i = 0; i < this.outdatedResources.size(); i++) {
				
				resourceInfo = this.outdatedResources.get(i);
				
				// An engine item is only downloaded here; if several succeed, the last one is
				// handed to the updater activity at the end.
				if (resourceInfo.isEngine()) {
					
					// 런타임 파일을 다운로드한다.
					
					if (this.updateHandler.download(resourceInfo, enginePath)) {
						
						engineResource = resourceInfo;
					}
				}
				else if (resourceInfo.isArchived() && !updateType.equals("server")) {
					
					// 업데이트 파일을 다운로드한다.
					
					if (this.updateHandler.download(resourceInfo, tmpPath)) {
						// Each downloaded archive is unpacked from tmpPath right away; an unpack
						// failure stops the whole pass with a TalrifenUpdateException, and the
						// finally block still clears tmpPath.
						try {
							extract2(resource, resourceInfo, tmpPath);
						} catch (Exception e) {
							e.printStackTrace();
							
							throw new TalrifenUpdateException(e);
						}
					}
				}
				else {
					// Non-archived items are downloaded straight to their target path. An archived
					// item under the "server" type also lands here and is skipped; for example, a
					// zip listed while updateType is "server" is neither downloaded nor unpacked.
					if (!updateType.equals("server")) {
						
						this.updateHandler.download(resourceInfo, TalrifenUtils.completePath(resourcePath, resourceInfo.getTargetPath()));
					}
				}
				
				// Reported for every item, including skipped ones and downloads that returned
				// false.
				this.updateHandler.success(resourceInfo);
			}
			
			// These steps run only after the loop, because the record and file list they write are
			// filled by the extract calls above. Progress goes 0, 10, 30, 60, 100.
			try {
				
				fireUpdateState(new TalrifenUpdateStateEvent(this, TalrifenUpdateStateEvent.StateType.PROCESS, null, 0));
				{
					// A bootstrap fetched during sync waits under a temporary name and is promoted
					// here; the rename result is not checked, so if it fails both files stay as
					// they were.
					File fBootstrapTmp = new File(resourceManager.getLocalProjectPath(), Constant.BOOTSTRAP_TEMPORARY_FILENAME);
					if( fBootstrapTmp.exists()) {
						fBootstrapTmp.renameTo(new File(resourceManager.getLocalProjectPath(), Constant.BOOTSTRAP_FILENAME));
					}
				}
				
				fireUpdateState(new TalrifenUpdateStateEvent(this, TalrifenUpdateStateEvent.StateType.PROCESS, null, 10));
				{
					// Builds the JavaScript file list from the updated record before the record
					// itself is saved.
					archive = new File(resourcePath, Constant.ARCHIVEFILES_JAVASCRIPT_FILE);
					resource.buildJavaScript2(archive);
				}
				
				fireUpdateState(new TalrifenUpdateStateEvent(this, TalrifenUpdateStateEvent.StateType.PROCESS, null, 30));
				{
					archive = new File(resourcePath, Constant.RESOURCE_INFO_FILE);
					resource.writeTo(archive);
				}
				
				fireUpdateState(new TalrifenUpdateStateEvent(this, TalrifenUpdateStateEvent.StateType.PROCESS, null, 60));
				{
					// Saves the resource manager's current type definition, so the next
					// getResources call reads the newest update item.
					archive = new File(resourceManager.getLocalProjectPath(), "ArchiveInfo.xml");
					resourceManager.getTypeDefinition().writeTo(archive);
				}
				fireUpdateState(new TalrifenUpdateStateEvent(this, TalrifenUpdateStateEvent.StateType.PROCESS, null, 100));
				
				// Cleanup runs here, before control passes to the updater activity, because the
				// finally block skips it once an engine was downloaded.
				if (engineResource != null) {
				
					TalrifenUtils.removeFile(tmpPath);

					TalrifenUtils.changeFilePermission(resourcePath);
					
					// Hands the downloaded engine file and the folder holding it to the updater
					// activity.
					Talrifen.getInstance().getMainApplication().getUpdatorActivity().updateRuntimeEngine(enginePath, engineResource.getFile());
				}
			} catch (IOException e) {
				e.printStackTrace();
				
				throw new TalrifenUpdateException(e);
			}
		}
		finally {
			// Runs on success and on any exception, but only when no engine was downloaded; if a
			// later step throws after an engine download, tmpPath is left as it is.
			if (engineResource == null) {
				
				TalrifenUtils.removeFile(tmpPath);

				TalrifenUtils.changeFilePermission(resourcePath);
			}
		}
	}
	
	// Install from local archive or assets.
	synchronized public void install() throws TalrifenUpdateException {
		
		File										archive;
		
		TalrifenResourceManager 						resourceManager;
		TalrifenResourceManager.Resource 			resource;
		TalrifenUpdateResource						engineResource;
		
		resourceManager = this.resourceManager;

		String resourcePath									= resourceManager.getLocalProjectPath();
		String tmpPath										= resourceManager.getTmpPath();
		String	enginePath									= resourceManager.getContext().getExternalCacheDir().getAbsolutePath();
		
		// 처음 실행이면서 에셋 아카이브가 없을 경우는 download를 수행한다.
		if(isFirstExe() && !resourceManager.isExistArchive()){
			// download() locks the same object, which is allowed because Java monitors are
			// reentrant; it consumes the list from the last sync just as a direct call would.
			download();
		}else{
			// From here the pass matches download, except that archives are unpacked straight from
			// the packaged assets and the update type comes only from the manager.
			migrate();
			archive = new File(resourcePath, Constant.RESOURCE_INFO_FILE);
			
			if (archive.exists()) {
				
				try {
					resource = resourceManager.parseResource(archive);
				}
				catch (Exception e) {
					
					e.printStackTrace();
					resource = resourceManager.newResource();
				}
			}
			else {
				resource = resourceManager.newResource();
			}
			
			engineResource = null;
			
			try {
				String 						updateType;
				// The manager's setting is used as is; the type definition's update item is not
				// consulted in this pass.
				updateType 					= getUpdateType();
	
				for (int i = 0; i < this.outdatedResources.size(); i++) {
					
					TalrifenUpdateResource resourceInfo = this.outdatedResources.get(i);
					
					if (resourceInfo.isEngine()) {
						
						// 런타임 파일을 다운로드한다.
						
						if (this.updateHandler.download(resourceInfo, enginePath)) {
							
							engineResource = resourceInfo;
						}
					}
					else if (resourceInfo.isArchived() && !updateType.equals("server")) {
						
						// 아카이브 파일을 설치한다.
						try {
							// Archives are not downloaded here; extract3 reads the file of the
							// same name from the assets archive folder.
							extract3(resource, resourceInfo);
						} catch (Exception e) {
							e.printStackTrace();
							
							throw new TalrifenUpdateException(e);
						}
					}
					else {
						if (!updateType.equals("server")) {
							
							this.updateHandler.download(resourceInfo, TalrifenUtils.completePath(resourcePath, resourceInfo.getTargetPath()));
						}
					}
					
					// Marked as handled even when it was skipped because the type is "server".
					this.updateHandler.success(resourceInfo);
				}
				
				try {
					
					// Same closing sequence and progress values as download: bootstrap, JavaScript
					// list, record, ArchiveInfo.xml.
					fireUpdateState(new TalrifenUpdateStateEvent(this, TalrifenUpdateStateEvent.StateType.PROCESS, null, 0));
					{
						File fBootstrapTmp = new File(resourceManager.getLocalProjectPath(), Constant.BOOTSTRAP_TEMPORARY_FILENAME);
						if( fBootstrapTmp.exists()) {
							fBootstrapTmp.renameTo(new File(resourceManager.getLocalProjectPath(), Constant.BOOTSTRAP_FILENAME));
						}
					}
					
					fireUpdateState(new TalrifenUpdateStateEvent(this, TalrifenUpdateStateEvent.StateType.PROCESS, null, 10));
					{
						archive = new File(resourcePath, Constant.ARCHIVEFILES_JAVASCRIPT_FILE);
						resource.buildJavaScript2(archive);
					}
					
					fireUpdateState(new TalrifenUpdateStateEvent(this, TalrifenUpdateStateEvent.StateType.PROCESS, null, 30));
					{
						archive = new File(resourcePath, Constant.RESOURCE_INFO_FILE);
						resource.writeTo(archive);
					}
					
					fireUpdateState(new TalrifenUpdateStateEvent(this, TalrifenUpdateStateEvent.StateType.PROCESS, null, 60));
					{
						archive = new File(resourceManager.getLocalProjectPath(), "ArchiveInfo.xml");
						resourceManager.getTypeDefinition().writeTo(archive);
					}
					fireUpdateState(new TalrifenUpdateStateEvent(this, TalrifenUpdateStateEvent.StateType.PROCESS, null, 100));
					
					// As in download, cleanup must happen before the engine handoff because the
					// finally block below skips it.
					if (engineResource != null) {
					
						TalrifenUtils.removeFile(tmpPath);
	
						TalrifenUtils.changeFilePermission(resourcePath);
						
						Talrifen.getInstance().getMainApplication().getUpdatorActivity().updateRuntimeEngine(enginePath, engineResource.getFile());
					}
				} catch (IOException e) {
					e.printStackTrace();
					
					throw new TalrifenUpdateException(e);
				}
			}
			finally {
				if (engineResource == null) {
					
					TalrifenUtils.removeFile(tmpPath);
	
					TalrifenUtils.changeFilePermission(resourcePath);
				}
			}
		}				
	}

	/**
	 * Returns as soon as the background task starts, and the lock is released before the handler
	 * runs, so callers must wait for the callback before calling update, install or download.
	 * AsyncTask.execute is meant to be called on the main thread.
	 */
	synchronized public void sync() throws TalrifenUpdateException{
		// Cleared first, so items from an earlier sync are never processed again.
		this.outdatedResources.clear();
		
		migrate();
		
		new SyncTask().execute();
	}
	
	/**
	 * Picks the sync source from the bootstrap URL, the update type and the first-run flags in the
	 * background, then reports on the main thread.
	 */
	private class SyncTask extends AsyncTask<Void, Void, List<TalrifenUpdateResource>>{

		@Override
		protected List<TalrifenUpdateResource> doInBackground(Void... params) {
			TalrifenResourceManager 		resourceManager;
			List<TalrifenUpdateResource> result = null;
			try {
				resourceManager = TalrifenUpdateManager.this.resourceManager;
				// Without a bootstrap URL the older update URL is synced, whatever the update
				// type.
				String bootstrapJsonURL = resourceManager.getBootstrapURL();
			
				if (bootstrapJsonURL == null) {
					result = TalrifenUpdateManager.this.updateHandler.sync(resourceManager.getUpdateURL(), outdatedResources);
				}
				else {
					// For "update": a first run with an asset archive reads the assets; an
					// engine-update first run with an asset archive reads the assets and falls
					// back to the server if they list nothing; anything else asks the server.
					// "local" reads the assets only when the archive exists, and any other type
					// leaves result null.
					String updateType = getUpdateType();
					
					if(updateType.equalsIgnoreCase("update")){
						if(isFirstExe() && resourceManager.isExistArchive()){
							result = TalrifenUpdateManager.this.updateHandler.syncFromAsset(bootstrapJsonURL, outdatedResources);		
						}
						else if(isFirstExe_updateEngine() && resourceManager.isExistArchive()){
							result = TalrifenUpdateManager.this.updateHandler.syncFromAsset(bootstrapJsonURL, outdatedResources);	
							setUpdatedType(UpdatedType.Asset);
							// An empty list from the assets means they hold nothing newer, so the
							// server is asked with the same output list and updatedType becomes
							// Server.
							if(result.size() == 0){
								result = TalrifenUpdateManager.this.updateHandler.sync(bootstrapJsonURL, outdatedResources);
								setUpdatedType(UpdatedType.Server);
							}
						}
						else{
							result = TalrifenUpdateManager.this.updateHandler.sync(bootstrapJsonURL, outdatedResources);			
						}
					}
					else if(updateType.equalsIgnoreCase("local")){
						if(resourceManager.isExistArchive()){
							setUpdatedType(UpdatedType.Asset);
							result = TalrifenUpdateManager.this.updateHandler.syncFromAsset(bootstrapJsonURL, outdatedResources);
						}
					}
					else if(updateType.equalsIgnoreCase("server")){
						result = TalrifenUpdateManager.this.updateHandler.sync(bootstrapJsonURL, outdatedResources);
					}	
				}
				
				return result;
			} catch (TalrifenUpdateException e) {
				// On a handler error the trace is printed and whatever result was set before is
				// returned, usually null, which the callback reports as false.
				e.printStackTrace();
			}
			
			return result;
		}
		
		/**
		 * Runs on the main thread. A non-null result promotes the temporary bootstrap and reports
		 * true; a null result reports false.
		 */
		@Override
		protected void onPostExecute(List<TalrifenUpdateResource> result) {
			
			if(result != null){
				File fBootstrapTmp = new File(resourceManager.getLocalProjectPath(), Constant.BOOTSTRAP_TEMPORARY_FILENAME);
				if( fBootstrapTmp.exists()) {
					fBootstrapTmp.renameTo(new File(resourceManager.getLocalProjectPath(), Constant.BOOTSTRAP_FILENAME));
				}
			}
			
			if(result != null && getUpdateType().equals("server")){
				syncCallback.onCheckUpdateResourceFromServer(true);
			}
			else if(result != null && result.size() >= 0){
				syncCallback.onCheckUpdateResourceFromServer(true);
			}
			else{
				syncCallback.onCheckUpdateResourceFromServer(false);
			}
		}
	}
	
	/**
	 * Same overall pass as download, but the update type comes only from the manager and each
	 * archive's source follows the choice made in sync. It ends with the same record rewrite and
	 * engine handoff.
	 */
	synchronized public void update() throws TalrifenUpdateException {
		
		File										archive;
		
		TalrifenResourceManager 						resourceManager;
		TalrifenResourceManager.Resource 			resource;
		TalrifenUpdateResource						engineResource;
		
		resourceManager = this.resourceManager;

		String resourcePath									= resourceManager.getLocalProjectPath();
		String tmpPath										= resourceManager.getTmpPath();
		String	enginePath									= resourceManager.getContext().getExternalCacheDir().getAbsolutePath();
	
		migrate();
		archive = new File(resourcePath, Constant.RESOURCE_INFO_FILE);
		
		if (archive.exists()) {
			
			try {
				resource = resourceManager.parseResource(archive);
			}
			catch (Exception e) {
				
				e.printStackTrace();
				resource = resourceManager.newResource();
			}
		}
		else {
			resource = resourceManager.newResource();
		}
		
		engineResource = null;
		
		try {
			
			TalrifenTypeDefinition		typeDefinition;
			TalrifenUpdateItem			updateItem;
			TalrifenUpdateResource		resourceInfo;
			String 						updateType;
			
			typeDefinition 				= resourceManager.getTypeDefinition();
			updateItem 					= typeDefinition.getUpdateItem();
			updateType 					= getUpdateType();

			Log.d(LOG_TAG, "update :: updateType=" + updateType + ", getUpdateType()=" + getUpdateType());

			for (int i = 0; i < this.outdatedResources.size(); i++) {
				
				resourceInfo = this.outdatedResources.get(i);
				
				if (resourceInfo.isEngine()) {
					
					// 런타임 파일을 다운로드한다.
					
					if (this.updateHandler.download(resourceInfo, enginePath)) {
						
						engineResource = resourceInfo;
					}
				}
				else if (resourceInfo.isArchived() && updateType.equals("update")) {
					
					// 업데이트 파일을 다운로드한다.
					if(isFirstExe() && resourceManager.isExistArchive()){
						try {
							extract3(resource, resourceInfo);
						} catch (Exception e) {
							e.printStackTrace();
							throw new TalrifenUpdateException(e);
						}
					}
					else if(isFirstExe_updateEngine() && getUpdatedType() == UpdatedType.Asset && resourceManager.isExistArchive()){
						try {
							extract3(resource, resourceInfo);
						} catch (Exception e) {
							e.printStackTrace();
							throw new TalrifenUpdateException(e);
						}
					}
					else{
						// A download that returns false skips the unpack, but the item is still
						// passed to success below.
						if (this.updateHandler.download(resourceInfo, tmpPath)) {
							try {
								extract2(resource, resourceInfo, tmpPath);
							} catch (Exception e) {
								e.printStackTrace();
								throw new TalrifenUpdateException(e);
							}
						}
					}
				}
				else if (resourceInfo.isArchived() && updateType.equals("local")) {
					
					if(resourceManager.isExistArchive()){
						try {
							extract3(resource, resourceInfo);
						} catch (Exception e) {
							e.printStackTrace();
							throw new TalrifenUpdateException(e);
						}
					}
				}
				

				else {
					// Plain files under any type except "server" are downloaded straight into
					// place; archived items under "server" also reach this branch and are skipped.
					if (!updateType.equals("server")) {
						
						this.updateHandler.download(resourceInfo, TalrifenUtils.completePath(resourcePath, resourceInfo.getTargetPath()));
					}
				}
				
				this.updateHandler.success(resourceInfo);
			}
			
			// Same closing sequence and progress values as download.
			try {
				
				fireUpdateState(new TalrifenUpdateStateEvent(this, TalrifenUpdateStateEvent.StateType.PROCESS, null, 0));
				{
					File fBootstrapTmp = new File(resourceManager.getLocalProjectPath(), Constant.BOOTSTRAP_TEMPORARY_FILENAME);
					if( fBootstrapTmp.exists()) {
						fBootstrapTmp.renameTo(new File(resourceManager.getLocalProjectPath(), Constant.BOOTSTRAP_FILENAME));
					}
				}
				
				fireUpdateState(new TalrifenUpdateStateEvent(this, TalrifenUpdateStateEvent.StateType.PROCESS, null, 10));
				{
					archive = new File(resourcePath, Constant.ARCHIVEFILES_JAVASCRIPT_FILE);
					resource.buildJavaScript2(archive);
				}
				
				fireUpdateState(new TalrifenUpdateStateEvent(this, TalrifenUpdateStateEvent.StateType.PROCESS, null, 30));
				{
					archive = new File(resourcePath, Constant.RESOURCE_INFO_FILE);
					resource.writeTo(archive);
				}
				
				fireUpdateState(new TalrifenUpdateStateEvent(this, TalrifenUpdateStateEvent.StateType.PROCESS, null, 60));
				{
					archive = new File(resourceManager.getLocalProjectPath(), "ArchiveInfo.xml");
					resourceManager.getTypeDefinition().writeTo(archive);
				}
				fireUpdateState(new TalrifenUpdateStateEvent(this, TalrifenUpdateStateEvent.StateType.PROCESS, null, 100));
				
				if (engineResource != null) {
				
					TalrifenUtils.removeFile(tmpPath);

					TalrifenUtils.changeFilePermission(resourcePath);
					
					Talrifen.getInstance().getMainApplication().getUpdatorActivity().updateRuntimeEngine(enginePath, engineResource.getFile());
				}
			} catch (IOException e) {
				e.printStackTrace();
				
				throw new TalrifenUpdateException(e);
			}
		}
		finally {
			// As in download, cleanup here only happens when no engine was handed off.
			if (engineResource == null) {
				
				TalrifenUtils.removeFile(tmpPath);

				TalrifenUtils.changeFilePermission(resourcePath);
			}
		}
	}
	
	/**
	 * Installs files already present in src, guided by the given bootstrap file. With bHandler
	 * true the handler's syncFromLocal fills the list, which is not cleared first; otherwise the
	 * list is rebuilt from the bootstrap's update item. Archives are unpacked and other files
	 * moved out of src, then the record files are rewritten as in the other passes.
	 */
	synchronized public void updateFromLocal(String src, String bootstrapFile, boolean bHandler) throws TalrifenUpdateException {
		TalrifenResourceManager 				resourceManager;
		TalrifenResourceManager.Resource 	resource;
		
		resourceManager = this.resourceManager;
		
		String	resourcePath	= resourceManager.getLocalProjectPath();
		String tmpPath			= resourceManager.getTmpPath();
		
		migrate();
		
		File archive = new File(resourcePath, Constant.RESOURCE_INFO_FILE);
		if(archive.exists()){
			try{
				resource = resourceManager.parseResource(archive);
			}catch (Exception e){
				e.printStackTrace();
				resource = resourceManager.newResource();
			}
		}else{
			resource = resourceManager.newResource();
		}
		
		if(bHandler){
			this.updateHandler.syncFromLocal(bootstrapFile, outdatedResources);
		}else{
			this.outdatedResources.clear();
			
			TalrifenTypeDefinition typeDefinition;
			TalrifenUpdateItem updateItem;
			TalrifenUpdateResource resource2;
			
			typeDefinition = new TalrifenTypeDefinition();
			
			try{
				// JSON or read errors abort before anything is written, wrapped in
				// TalrifenUpdateException.
				typeDefinition.fromBootstrap(new File(bootstrapFile));
			}
			catch(JSONException e){
				e.printStackTrace();
				throw new TalrifenUpdateException(e);
			}
			catch(IOException e){
				e.printStackTrace();
				throw new TalrifenUpdateException(e);
			}
			
			List<TalrifenUpdateResource>	resources;
			
			resources = new ArrayList<TalrifenUpdateResource>();
			
			updateItem = typeDefinition.getUpdateItem();
			
			// With no update item the method returns before the try block, so nothing is written
			// and src is not removed.
			if(updateItem == null){
				return; 
			}
			
			resources = updateItem.lookup(osType, deviceType, resources);

			for (int i = 0; i < resources.size(); i++) {
				resource2 = resources.get(i);
				
				// Only resources whose file is in src are kept; for example, a listed "app.zip"
				// counts only if src/app.zip exists, and missing files are dropped without error.
				File file2 = new File(src, resource2.getFile());
				
				if(file2.exists()){
					this.outdatedResources.add(resource2);
				}
				
			}		
			
		}		
		
		try{
			TalrifenUpdateResource resourceInfo;
			
			for(int i=0;i<this.outdatedResources.size();i++){
				resourceInfo = this.outdatedResources.get(i);
				
				try{
					if(resourceInfo.isArchived()){
						// Archives are unpacked straight from src, so no temporary copy is made;
						// any failure stops the pass.
						extract2(resource, resourceInfo, src);
					}else{
						copy(resource, resourceInfo, src);
					}
				}catch(Exception e){
					e.printStackTrace();
					throw new TalrifenUpdateException(e);
				}
				
				this.updateHandler.success(resourceInfo);
			}
			
			try{
				fireUpdateState(new TalrifenUpdateStateEvent(this, TalrifenUpdateStateEvent.StateType.PROCESS, null, 0));
				{
					// Here the given bootstrap file itself, not a temporary one, is moved into the
					// project under the final bootstrap name; the rename result is not checked.
					File fBootstrapTmp = new File(bootstrapFile);
					if(fBootstrapTmp.exists()){
						fBootstrapTmp.renameTo(new File(resourceManager.getLocalProjectPath(), Constant.BOOTSTRAP_FILENAME));
					}
				}
				
				fireUpdateState(new TalrifenUpdateStateEvent(this, TalrifenUpdateStateEvent.StateType.PROCESS, null, 10));
				{
					archive = new File(resourcePath, Constant.ARCHIVEFILES_JAVASCRIPT_FILE);
					resource.buildJavaScript2(archive);
				}
				
				fireUpdateState(new TalrifenUpdateStateEvent(this, TalrifenUpdateStateEvent.StateType.PROCESS, null, 30));
				{
					archive = new File(resourcePath, Constant.RESOURCE_INFO_FILE);
					resource.writeTo(archive);
				}
				
				fireUpdateState(new TalrifenUpdateStateEvent(this, TalrifenUpdateStateEvent.StateType.PROCESS, null, 60));
				{
					archive = new File(resourceManager.getLocalProjectPath(), "ArchiveInfo.xml");
					// Writes the resource manager's type definition, not the one parsed from the
					// bootstrap above.
					resourceManager.getTypeDefinition().writeTo(archive);
				}
				
				fireUpdateState(new TalrifenUpdateStateEvent(this, TalrifenUpdateStateEvent.StateType.PROCESS, null, 100));
			}catch (IOException e){
				e.printStackTrace();
				throw new TalrifenUpdateException(e);
			}
		}
		finally{
			// Once the try is entered, src is removed whether the pass succeeded or failed, so the
			// caller's source folder does not remain.
			TalrifenUtils.removeFile(src);

			TalrifenUtils.changeFilePermission(resourcePath);
		}
	}
	
	/**
	 * Places one non-archived resource under the project: the target is the resource's target
	 * path, plus its filename for theme items, joined to the project path with completePath. The
	 * directory is created and its permissions set before the file arrives.
	 */
	private void copy(TalrifenResourceManager.Resource resource, TalrifenUpdateResource resourceInfo, String src)
			throws FileNotFoundException, IOException {

					TalrifenResourceManager 				resourceManager;
					String								rootPath;
					String								targetPath;
					
					resourceManager = this.resourceManager;
					
					rootPath   		= resourceManager.getLocalProjectPath();
					resourceManager.getTmpPath();
					
					if (resourceInfo.isTheme()) {
						
						targetPath = TalrifenUtils.completePath(rootPath, TalrifenUtils.completePath(resourceInfo.getTargetPath(), resourceInfo.getFilename()));
					}
					else {
						
						// 디렉토리를 설정한다.
						
						targetPath = TalrifenUtils.completePath(rootPath, resourceInfo.getTargetPath());
					}
					
					// Created first because renameTo fails and FileOutputStream throws when the
					// parent directory is missing.
					TalrifenUtils.createDirectory(targetPath);
					
					TalrifenUtils.changeFilePermission(targetPath);
	
					// 파일을 대상 경로로 이동한다.
					
					File copyFile;
					File toFile;
					
					copyFile = new File(src, resourceInfo.getFile());
					
					// A file missing from src is passed over without error.
					if(copyFile.exists()){
						toFile	 = new File(targetPath, resourceInfo.getFile());
						// A rename is tried first, which moves the file when both paths are on the
						// same filesystem; if it fails, the bytes are copied and the source stays
						// for the caller's cleanup.
						if(!copyFile.renameTo(toFile)){
							// The nested finally blocks close the output and then the input even
							// when the copy throws.
							InputStream copyIn = new FileInputStream(copyFile);
							try {
								OutputStream copyOut = new FileOutputStream(toFile);
								try {
									Talrifen.copyFile(copyIn, copyOut);
								} finally {
									copyOut.close();
								}
							} finally {
								copyIn.close();
							}
						}
					}
				}

	/**
	 * Unpacks one zip file from src by streaming it with ZipInputStream, doing the path check
	 * inline and sending no progress events. Entry names are resolved under the target path, and
	 * two kinds of entries also update the resource record.
	 */
	private void extract(TalrifenResourceManager.Resource resource, TalrifenUpdateResource resourceInfo, String src)
		throws FileNotFoundException, IOException {

		TalrifenResourceManager 				resourceManager;
		String			rootPath;
		String			targetPath;
		
		resourceManager = this.resourceManager;
		
			rootPath   		= resourceManager.getLocalProjectPath();
			resourceManager.getTmpPath();
			
			if (resourceInfo.isTheme()) {
				
				targetPath = TalrifenUtils.completePath(rootPath, TalrifenUtils.completePath(resourceInfo.getTargetPath(), resourceInfo.getFilename()));
			}
			else {
				
				// 디렉토리를 설정한다.
				
				targetPath = TalrifenUtils.completePath(rootPath, resourceInfo.getTargetPath());
			}
			
			TalrifenUtils.createDirectory(targetPath);
			
			TalrifenUtils.changeFilePermission(targetPath);

			// 다운로드 아카이브 파일을 압축 해제한다.
			
			ZipInputStream in = null;
			
			try {
				in = new ZipInputStream(new FileInputStream(new File(src, resourceInfo.getFile())));
				
				for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
					
					String 		 name;
					
					File 		 output;
					FileOutputStream out = null;
					
					try {
						name   = entry.getName();
						output = new File(targetPath, name);
						
						// Canonical paths resolve ".." and links. Example with target /p/www:
						// entry "img/a.png" gives /p/www/img/a.png and passes; "../b" gives /p/b
						// and is rejected, which ends the whole unpack.
						String targetCanonicalPath = new File(targetPath).getCanonicalPath();
						String outputCanonicalPath = output.getCanonicalPath();
						
						if (!outputCanonicalPath.equals(targetCanonicalPath)
								&& !outputCanonicalPath.startsWith(targetCanonicalPath + File.separator)) {
							throw new IOException("Zip entry is outside of the target directory: " + name);
						}
						
						if (entry.isDirectory()) {
							
							TalrifenUtils.createDirectory(output, true);
						}
						else {
							// Parent directories are created because an archive may list a file
							// before its directory, or leave the directory entry out.
							TalrifenUtils.createDirectory(output.getParentFile(), true);
							
							out = new FileOutputStream(output);
							
							int c;
							byte[] buffer = new byte[8192];
							
		                    // read returns -1 at the end of the current entry, not of the archive,
		                    // so each pass of this loop writes exactly one entry.
		                    while ( (c = in.read(buffer)) != -1) {
		                        out.write(buffer,0,c);
		                    }

		                    out.flush();
		                    out.close();
		                    
		                    // Entries whose name contains the theme resource marker are recorded
		                    // with their size; an include list file is instead handed to
		                    // appendAppFilesFromTextFile. Both run after the file is closed, so
		                    // its length and content are complete.
		                    if (resourceInfo.isTypeResource() && name.contains(Constant.THEME_RESOURCE)) {
		                    	
		                    	resource.newThemeResourceFile(resourceInfo.getFile(), name, output.length());
		                    }
		                    else if (output.getName().equalsIgnoreCase(Constant.INCLUDE_LIST_FILE)) {
		                    	
		                    	resource.appendAppFilesFromTextFile(resourceInfo.getFile(), output);
		                    }
						}
					}
					finally {
						// Runs again after the normal close to cover the case where writing threw
						// before reaching it.
						if (out != null) {
							out.flush();
							out.close();
						}
					}
				}
			}
			finally {
				if (in != null) {
					in.closeEntry();
					in.close();
				}
			}
	}
	
	/**
	 * Unpacks one zip file from src with ZipFile, which knows the entry count up front, so
	 * decompression progress can be reported in percent. Every entry passes ensureZipPathSafety
	 * before anything is written for it.
	 */
	private void extract2(TalrifenResourceManager.Resource resource, TalrifenUpdateResource resourceInfo, String src)
			throws FileNotFoundException, IOException {

					TalrifenResourceManager 	resourceManager;
					String					rootPath;
					String					targetPath;
					
					resourceManager = this.resourceManager;
					
					rootPath   		= resourceManager.getLocalProjectPath();
					resourceManager.getTmpPath();
					
					if (resourceInfo.isTheme()) {
						targetPath = TalrifenUtils.completePath(rootPath, TalrifenUtils.completePath(resourceInfo.getTargetPath(), resourceInfo.getFilename()));
					}
					else {
						
						// 디렉토리를 설정한다.
						
						targetPath = TalrifenUtils.completePath(rootPath, resourceInfo.getTargetPath());
					}
					
					TalrifenUtils.createDirectory(targetPath);
					
					TalrifenUtils.changeFilePermission(targetPath);
					
					java.util.zip.ZipFile zipFile = null;
					
					try {
						zipFile = new java.util.zip.ZipFile(new File(src, resourceInfo.getFile()));
						
						int stateRate = 0;
						int nCount = zipFile.size();

						// stateRate is how many entries pass between progress events, scaled by
						// archive size. Example: 37 entries fall in the under-50 band and
						// round(7.4) gives 7, so events fire at entries 0, 7, 14, 21, 28 and 35.
						if(nCount < 10){
							stateRate = Math.round(nCount/2.0f);
						}else if(nCount < 50){
							stateRate = Math.round(nCount/5.0f);
						}else if(nCount < 100){
							stateRate = Math.round(nCount/10.0f);
						}else{
							stateRate = Math.round(nCount/20.0f);
						}
						
						fireUpdateState(new TalrifenUpdateStateEvent(this, TalrifenUpdateStateEvent.StateType.DECOMPRESS, resourceInfo, 0));
						
						int nIndex = 0;
						int nRate  = 0;
						for (Enumeration<? extends java.util.zip.ZipEntry> e = zipFile.entries(); e.hasMoreElements(); nIndex++) {
						      java.util.zip.ZipEntry entry = e.nextElement();                      
						    
						      File output = new File(targetPath, entry.getName());

						      // A rejected entry throws, which the catch below turns into an
						      // IOException, ending the whole unpack.
						      ensureZipPathSafety(output, targetPath);
						      
						      if (!entry.isDirectory()) {
						    	 TalrifenUtils.createDirectory(output.getParentFile(), true);
						    	  
						         InputStream inputStream = null;
						         OutputStream outputStream = null;

						         try {
						            outputStream = new BufferedOutputStream(new FileOutputStream(output), 8192);
						        	inputStream = zipFile.getInputStream(entry);

						            int len = 0;
						            byte[] buffer = new byte[8192];

						            while( (len = inputStream.read(buffer)) != -1){
						            	outputStream.write(buffer,0,len);
						            }
						         }
						         finally{
						        	if (inputStream != null) {
						        		inputStream.close();
						        		inputStream = null;
						        	}
						        	
						        	if (outputStream != null) {
						        		outputStream.flush();
						        		outputStream.close();
						        		 
						        		outputStream = null;
						        	}
	
						         } 
						         
						         // Same record updates as the streaming unpack: theme resources
						         // are recorded with their size, and an include list file is
						         // handed to appendAppFilesFromTextFile.
						         if(resourceInfo.isTypeResource() && entry.getName().contains(Constant.THEME_RESOURCE)) {
									resource.newThemeResourceFile(resourceInfo.getFile(), entry.getName(), output.length());
								}
						         else if(output.getName().equalsIgnoreCase(Constant.INCLUDE_LIST_FILE)){
						        	 resource.appendAppFilesFromTextFile(resourceInfo.getFile(), output);
						         }
						    		 
						         
						         
						    } else {
								//Zip Entry가 디렉토리인 경우
						    	TalrifenUtils.createDirectory(output, true);
						    }
						      
						   
						    // With zero entries the loop body never runs, so stateRate is never
						    // used as a divisor in that case.
						    float fProgress =0;	
						    if(nIndex%stateRate == 0){
							    // The integer division happens before the value is stored as a
							    // float. Example: entry 35 of 37 gives 3500 / 37 = 94.
							    fProgress = (100*nIndex)  / nCount;
								nRate = Math.round(fProgress);
							
								// nIndex stops at nCount - 1, so the last percent sent here is
								// always below 100 and the final 100 event after the loop closes
								// the archive.
								fireUpdateState(new TalrifenUpdateStateEvent(this, TalrifenUpdateStateEvent.StateType.DECOMPRESS, resourceInfo, nRate));
						    }
						}
						
						// 업데이트 완료 처리.
						if(nRate < 100)
							fireUpdateState(new TalrifenUpdateStateEvent(this, TalrifenUpdateStateEvent.StateType.DECOMPRESS, resourceInfo, 100));
						}
				catch(Exception e) {
					e.printStackTrace();
					throw new IOException(e);
				}
				finally {
					if (zipFile != null) {
						zipFile.close();
						zipFile = null;
					}
				}
			}
	
	/**
	 * Unpacks one archive bundled in the app's assets, opened from the assets archive folder under
	 * the resource's file name, into the same target layout as the other unpack methods.
	 */
	private void extract3(TalrifenResourceManager.Resource resource, TalrifenUpdateResource resourceInfo)
			throws FileNotFoundException, IOException {
		
		TalrifenResourceManager 				resourceManager;
		String								rootPath;
		String								targetPath;

		resourceManager = this.resourceManager;
		
		rootPath   		= resourceManager.getLocalProjectPath();
		resourceManager.getTmpPath();
		
		AssetManager assets = null;
		assets  = resourceManager.getAssetManager();
		
		if (resourceInfo.isTheme()) {
			
			targetPath = TalrifenUtils.completePath(rootPath, TalrifenUtils.completePath(resourceInfo.getTargetPath(), resourceInfo.getFilename()));
		}
		else {
			
			// 디렉토리를 설정한다.
			
			targetPath = TalrifenUtils.completePath(rootPath, resourceInfo.getTargetPath());
		}
		
		TalrifenUtils.createDirectory(targetPath);
		
		TalrifenUtils.changeFilePermission(targetPath);

		// 에셋 아카이브 파일을 압축 해제한다.
		
		ZipInputStream in = null;
		
		try {
			in = new ZipInputStream(assets.open(Constant.ASSETS_ARCHIVE_DIRNAME + "/" + resourceInfo.getFile())); 
			
			// ZipInputStream cannot count entries ahead, so only 0 and 100 are reported for this
			// archive.
			fireUpdateState(new TalrifenUpdateStateEvent(this, TalrifenUpdateStateEvent.StateType.DECOMPRESS, resourceInfo, 0));
			
			while(true) {
				ZipEntry entry = in.getNextEntry();
				if( entry == null)
					break;
				
				String 		 name;
				
				File 		 output;
				FileOutputStream out = null;
				
				try {
					name   = entry.getName();
					output = new File(targetPath, name);

					// A rejected entry throws before its file or directory is created.
					ensureZipPathSafety(output, targetPath);
					
					if (entry.isDirectory()) {
						
						TalrifenUtils.createDirectory(output, true);
					}
					else {
						TalrifenUtils.createDirectory(output.getParentFile(), true);
						
						out = new FileOutputStream(output);
						
						int c;
						byte[] buffer = new byte[8192];
						
	                    while ( (c = in.read(buffer)) != -1) {
	                        out.write(buffer,0,c);
	                    }

	                    out.flush();
	                    out.close();
	                    
	                    if (resourceInfo.isTypeResource() && name.contains(Constant.THEME_RESOURCE)) {
	                    	
	                    	resource.newThemeResourceFile(resourceInfo.getFile(), name, output.length());
	                    }
	                    else if (output.getName().equalsIgnoreCase(Constant.INCLUDE_LIST_FILE)) {
	                    	
	                    	resource.appendAppFilesFromTextFile(resourceInfo.getFile(), output);
	                    }
					}
				}
				finally {
					if (out != null) {
						out.flush();
						out.close();
						
						out = null;
					}
				}
			}
			
			fireUpdateState(new TalrifenUpdateStateEvent(this, TalrifenUpdateStateEvent.StateType.DECOMPRESS, resourceInfo, 100));			
		}catch(Exception e){
			e.printStackTrace();
			throw new IOException(e);
		}
		finally {
			if (in != null) {
				in.closeEntry();
				in.close();
			}
		}
	}
	
	/**
	 * Rewrites a text file by way of a sibling temporary file named with a leading "~", so
	 * start.html is written as ~start.html. Empty lines are dropped and every occurrence of the
	 * local path mark becomes "./".
	 */
	private void modifyStartupFile(File backup) throws IOException {
		
		File 			tmp;
		
		BufferedReader 	reader;
		PrintWriter    	writer;
		
		tmp = new File(backup.getParent(), "~"+ backup.getName());
		
		reader = null;
		writer = null;

		try {
			reader = new BufferedReader(new InputStreamReader(new FileInputStream(backup)), 8192);
			writer = new PrintWriter(new BufferedWriter(new OutputStreamWriter(new FileOutputStream(tmp))));
			
			for (String line = reader.readLine(); line != null; line = reader.readLine()) {
				
				if (line != null && line.length() > 0) {
					
					if (line.indexOf(Constant.LOCAL_PATH_MARK) >= 0) {
						
						// replaceAll treats the mark as a regular expression, so any regex
						// characters in it take their special meaning.
						line = line.replaceAll(Constant.LOCAL_PATH_MARK, "./");
					}
					
					writer.println(line);
				}
			}
		}
		finally {
			if (reader != null) {
				
				reader.close();
			}
			
			if (writer != null) {
				
				writer.flush();
				writer.close();
			}
		}
		
		// The original is deleted only after the temporary file is fully written and closed, so an
		// exception while writing leaves it untouched; the rename result is not checked.
		TalrifenUtils.removeFile(backup);
		
		tmp.renameTo(backup);
	}
	
	/**
	 * Throws when outputFile resolves outside destDirectory; it may equal the directory or lie
	 * below it. Appending the separator before the prefix test keeps /data/out2/x from passing as
	 * inside /data/out.
	 */
	private void ensureZipPathSafety(final File outputFile, final String destDirectory) throws Exception {
        String destDirCanonicalPath = (new File(destDirectory)).getCanonicalPath();
        String outputFileCanonicalPath = outputFile.getCanonicalPath();

        if (!outputFileCanonicalPath.equals(destDirCanonicalPath)
                && !outputFileCanonicalPath.startsWith(destDirCanonicalPath + File.separator)) {
            throw new Exception(String.format("Found Zip Path Traversal Vulnerability with %s", outputFileCanonicalPath));
        }
    }
}
