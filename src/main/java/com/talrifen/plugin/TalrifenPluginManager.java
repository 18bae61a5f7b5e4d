/*
 * Keeps a process-wide registry that maps plugin names to plugin classes, creates plugin objects
 * and views from it by reflection, and runs plugin commands on a background worker thread. The
 * single instance built by createInstance first registers a fixed list of built-in classes. It
 * then reads an optional "plugins" XML resource whose entries go through PluginConfigHandler, so
 * an XML entry with an existing key replaces the built-in one. Created objects and views stay in
 * two synchronized maps until they are removed or released. Commands pass through a shared queue
 * to PluginWorker, and callbacks go back through PluginCallback to the owning application.
 */
package com.talrifen.plugin;

import android.app.Activity;
import android.content.Context;
import android.content.res.XmlResourceParser;

import com.talrifen.Talrifen;
import com.talrifen.TalrifenApplication;
import com.talrifen.util.Constant;
import com.talrifen.util.Log;
import com.talrifen.util.ThreadUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.json.JSONObject;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.ext.DefaultHandler2;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class TalrifenPluginManager {
	private static final String LOG_TAG = "TalrifenPluginManager";
	/**
	 * Set once by createInstance and never cleared, so getInstance returns null until
	 * createInstance has run.
	 */
	private static TalrifenPluginManager INSTANCE;

	/**
	 * Holds the application context rather than an Activity, so the singleton does not keep a
	 * screen alive.
	 */
	private Context context;

	/**
	 * Pairs a name with a plugin class. The registry key can differ from the name stored here, as
	 * with key "Vibrator" and name "Vibrate", and every lookup in this class goes by the key.
	 */
	protected class PluginConfig {
		private String name;

		private Class<? extends TalrifenIPlugin> pluginClass;

		protected PluginConfig(String name, Class<? extends TalrifenIPlugin> pluginClass) {
			this.name = name;
			this.pluginClass = pluginClass;
		}

		public String getName() {
			return name;
		}

		public Class<? extends TalrifenIPlugin> getPluginClass() {
			return pluginClass;
		}
	}

	/**
	 * State machine shared by the SAX adapter and the pull-parser loop. A plugin element is
	 * registered only while a plugin-config element is open and no other plugin element is open,
	 * so plugin elements outside the config element, or nested inside another plugin element, are
	 * ignored. Tag names compare case-insensitively, while attribute keys must match exactly.
	 */
	protected class PluginConfigHandler {
		/**
		 * Same map as the manager's registry, so entries land there directly, and a repeated name
		 * overwrites the earlier class.
		 */
		private Map<String, PluginConfig> pluginConfigs;

		private boolean startedPluginConfig;

		private boolean startedPlugin;

		public PluginConfigHandler(Map<String, PluginConfig> pluginConfigs) {
			this.pluginConfigs = pluginConfigs;
		}

		public Map<String, PluginConfig> getPluginConfigs() {
			return pluginConfigs;
		}

		/**
		 * Resets both flags so a handler that is given another document starts outside any
		 * element.
		 */
		public void startDocument() {
			startedPluginConfig = false;
			startedPlugin = false;
		}

		public void endDocument() {
		}

		/**
		 * A plugin end tag clears startedPlugin only while inside a config element. A config end
		 * tag clears startedPluginConfig but leaves startedPlugin as it was.
		 */
		public void endTag(String name) {
			if (startedPluginConfig && startedPlugin && name.compareToIgnoreCase(Constant.PLUGIN) == 0) {
				startedPlugin = false;
			}
			else if (startedPluginConfig && name.compareToIgnoreCase(Constant.PLUGIN_CONFIG) == 0) {
				startedPluginConfig = false;
			}
		}

		public void startTag(String name, Map<String, String> attributes) {
			if (startedPluginConfig && !startedPlugin && name.compareToIgnoreCase(Constant.PLUGIN) == 0) {
				startedPlugin = true;

				// A missing name attribute stores the class under a null key, which the HashMap
				// accepts.
				String pluginName = attributes.get(Constant.NAME);
				String pluginClassName = attributes.get(Constant.CLASS);
				String view = attributes.get(Constant.VIEW);
				boolean isView = view != null && view.equalsIgnoreCase(Constant.TRUE);

				try {
					Class<? extends TalrifenIPlugin> pluginClass;

					// Loaded with this class's own class loader. The cast is unchecked, so a class
					// that is not a TalrifenIPlugin is still stored and only fails later, when a
					// factory method casts it.
					pluginClass = (Class<? extends TalrifenIPlugin>) TalrifenPluginManager.class.getClassLoader().loadClass(pluginClassName);
					if (pluginClass != null) {
						pluginConfigs.put(pluginName, new PluginConfig(pluginName, pluginClass));
					}
				}
				catch (ClassNotFoundException e) {
					// A class that cannot be found is logged and skipped, and the rest of the
					// document is still read.
					e.printStackTrace();
					Log.e(LOG_TAG, "Plugin class not found", e);
				}
			}
			else if (!startedPluginConfig && name.compareToIgnoreCase(Constant.PLUGIN_CONFIG) == 0) {
				// Opening the config element switches on registration for the plugin elements
				// inside it.
				startedPluginConfig = true;
			}
		}
	}

	/**
	 * Adapts SAX callbacks to PluginConfigHandler, so File, InputSource, InputStream and URI
	 * sources follow the same rules as the Android resource path.
	 */
	protected class PluginConfigDefaultHandler extends DefaultHandler2 {
		private Map<String, PluginConfig> pluginConfigs;

		private PluginConfigHandler handler;

		public PluginConfigDefaultHandler(Map<String, PluginConfig> pluginConfigs) {
			this.pluginConfigs = pluginConfigs;
			handler = new PluginConfigHandler(pluginConfigs);
		}

		public Map<String, PluginConfig> getPluginConfigs() {
			return pluginConfigs;
		}

		@Override
		public void endDocument() throws SAXException {
			handler.endDocument();
		}

		@Override
		public void startDocument() throws SAXException {
			handler.startDocument();
		}

		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException {
			handler.endTag(qName);
		}

		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
			// Attributes are copied into a map keyed by qualified name, and the element's
			// qualified name is passed on, so any namespace prefix is part of both.
			Map<String, String> map = new HashMap<String, String>();
			String name;

			for (int i = 0; i < attributes.getLength(); i++) {
				name = attributes.getQName(i);
				map.put(name, attributes.getValue(name));
			}

			handler.startTag(qName, map);
		}
	}

	/**
	 * Consumes the manager's command queue. Commands run one at a time in queue order, and each
	 * one is executed and then released on this thread.
	 */
	protected class PluginWorker extends Thread {
		private TalrifenPluginManager pluginManager;
		private BlockingQueue<TalrifenPluginCommand> queue;
		private boolean ended;
		/**
		 * Poll wait in seconds, which bounds how long an idle thread takes to notice end().
		 */
		private int timeout = 3;

		public PluginWorker(TalrifenPluginManager pluginManager) {
			this.pluginManager = pluginManager;
			queue = pluginManager.getQueue();
			ended = false;
		}

		@Override
		public void run() {
			try {
				while (!ended) {
					TalrifenPluginCommand command;

					// A timed poll rather than take lets the loop re-check ended at least every
					// three seconds, and a null result only means nothing arrived in that time.
					// For example, end() called during an idle wait lets the thread leave within 3
					// s.
					command = queue.poll(timeout, TimeUnit.SECONDS);
					if (command != null) {
						// A runtime exception thrown here is not caught in this loop and ends the
						// thread. The next execute call then starts a new worker, because
						// startWorker finds this one no longer alive.
						command.execute();
						command.release();
					}
				}
			}
			catch (InterruptedException e) {
				// Interruption stops the loop, and any commands still queued stay there for the
				// next worker.
				ended = true;
				e.printStackTrace();
			}
		}

		public void end() {
			// Only sets the flag. The thread finishes its current poll or command before it leaves
			// run.
			ended = true;
		}
	}

	/**
	 * Carries one plugin event, made of a callback name and parameter string, back to the plugin's
	 * application.
	 */
	protected class PluginCallback implements Runnable {
		private TalrifenPlugin plugin;
		private String callbackName;
		private String parameters;

		public PluginCallback(TalrifenPlugin plugin, String callbackName, String parameters) {
			this.plugin = plugin;
			this.callbackName = callbackName;
			this.parameters = parameters;
		}

		/**
		 * Clears both strings after delivery, so running the same instance again would send a null
		 * callback name and null parameters.
		 */
		public void release() {
			callbackName = "";
			callbackName = null;
			parameters = "";
			parameters = null;
		}

		public String getCallbackName() {
			return callbackName;
		}

		public void setCallbackName(String callbackName) {
			this.callbackName = callbackName;
		}

		public String getParameters() {
			return parameters;
		}

		public void setParameters(String parameters) {
			this.parameters = parameters;
		}

		public TalrifenPlugin getPlugin() {
			return plugin;
		}

		public void setPlugin(TalrifenPlugin plugin) {
			this.plugin = plugin;
		}

		@Override
		public void run() {
			// The plugin's object id tells the application which object the event belongs to.
			plugin.getApplication().sendDeviceEvent(plugin.getObjectId(), callbackName, parameters);
			release();
		}

		protected void callback() {
			// Hands this runnable to ThreadUtils.runOnUiThread. The event is sent, and the fields
			// are cleared, when run() executes there.
			ThreadUtils.runOnUiThread(this);
		}
	}

	/**
	 * One factory serves every SAX parse overload, and each call makes a new parser from it.
	 */
	private SAXParserFactory parserFactory = SAXParserFactory.newInstance();

	/**
	 * The key is the name that newPluginObject, newPluginView and containsPlugin look up. This is
	 * a plain HashMap, read and written under the manager lock by those methods and by
	 * addPluginConfig.
	 */
	private Map<String, PluginConfig> pluginConfigs;
	private PluginWorker worker;
	private BlockingQueue<TalrifenPluginCommand> queue;

	/**
	 * Live plugin objects, keyed by the tagName they were created with.
	 */
	private Map<String, TalrifenPlugin> objects;
	/**
	 * Live views, keyed by object id, which is a random UUID when the caller gives none.
	 */
	private Map<String, TalrifenPluginView> viewObjects;

	/**
	 * Builds the singleton lazily under the class lock, so concurrent first calls still create
	 * only one manager. Later calls ignore their context and return the existing instance.
	 */
	public synchronized static TalrifenPluginManager createInstance(Context context) {
		if (INSTANCE == null) {
			INSTANCE = new TalrifenPluginManager(context.getApplicationContext());
		}

		return INSTANCE;
	}

	public synchronized static TalrifenPluginManager getInstance() {
		return INSTANCE;
	}

	/**
	 * Order matters here. The queue must exist before startWorker runs, because PluginWorker reads
	 * it in its constructor. Built-in classes come next, and the XML resource comes last so its
	 * entries can override them.
	 */
	private TalrifenPluginManager(Context context) {
		this.context = context;
		pluginConfigs = new HashMap<String, PluginConfig>();
		objects = Collections.synchronizedMap(new HashMap<String, TalrifenPlugin>());
		viewObjects = Collections.synchronizedMap(new HashMap<String, TalrifenPluginView>());
		queue = new LinkedBlockingQueue<TalrifenPluginCommand>();

		startWorker();

		// Each built-in class is loaded in its own try block, so one missing class does not stop
		// the others. The same class can sit under two keys, as AudioHandler does for Sound and
		// AudioRecorder.
		Class<? extends TalrifenIPlugin> pluginClass;

		pluginClass = null;
		ClassLoader loader = TalrifenPluginManager.class.getClassLoader();
		try {
			pluginClass = (Class<? extends TalrifenIPlugin>) loader.loadClass("com.talrifen.deviceAPI.Call");
			if (pluginClass != null) {
				pluginConfigs.put("Call", new PluginConfig("Call", pluginClass));
			}
		}
		catch (ClassNotFoundException e) {
			e.printStackTrace();
			Log.e(LOG_TAG, "TalrifenPluginManager error", e);
		}

		try {
			pluginClass = (Class<? extends TalrifenIPlugin>) loader.loadClass("com.talrifen.deviceAPI.Browser");
			if (pluginClass != null) {
				pluginConfigs.put("Browser", new PluginConfig("Browser", pluginClass));
			}
		}
		catch (ClassNotFoundException e) {
			e.printStackTrace();
			Log.e(LOG_TAG, "TalrifenPluginManager error", e);
		}

		try {
			pluginClass = (Class<? extends TalrifenIPlugin>) loader.loadClass("com.talrifen.deviceAPI.Vibrate");
			if (pluginClass != null) {
				pluginConfigs.put("Vibrator", new PluginConfig("Vibrate", pluginClass));
			}
		}
		catch (ClassNotFoundException e) {
			e.printStackTrace();
			Log.e(LOG_TAG, "TalrifenPluginManager error", e);
		}

		try {
			pluginClass = (Class<? extends TalrifenIPlugin>) loader.loadClass("com.talrifen.deviceAPI.AccelListener");
			if (pluginClass != null) {
				pluginConfigs.put("Acceleration", new PluginConfig("AccelListener", pluginClass));
			}
		}
		catch (ClassNotFoundException e) {
			e.printStackTrace();
			Log.e(LOG_TAG, "TalrifenPluginManager error", e);
		}

		try {
			pluginClass = (Class<? extends TalrifenIPlugin>) loader.loadClass("com.talrifen.deviceAPI.NetworkCheck");
			if (pluginClass != null) {
				pluginConfigs.put("Network", new PluginConfig("NetworkCheck", pluginClass));
			}
		}
		catch (ClassNotFoundException e) {
			e.printStackTrace();
			Log.e(LOG_TAG, "TalrifenPluginManager error", e);
		}

		try {
			pluginClass = (Class<? extends TalrifenIPlugin>) loader.loadClass("com.talrifen.deviceAPI.GeoListener");
			if (pluginClass != null) {
				pluginConfigs.put("Geolocation", new PluginConfig("GeoListener", pluginClass));
			}
		}
		catch (ClassNotFoundException e) {
			e.printStackTrace();
			Log.e(LOG_TAG, "TalrifenPluginManager error", e);
		}

		try {
			pluginClass = (Class<? extends TalrifenIPlugin>) loader.loadClass("com.talrifen.deviceAPI.FileDialog");
			if (pluginClass != null) {
				pluginConfigs.put("FileDialog", new PluginConfig("FileDialog", pluginClass));
			}
		}
		catch (ClassNotFoundException e) {
			e.printStackTrace();
			Log.e(LOG_TAG, "TalrifenPluginManager error", e);
		}

		try {
			pluginClass = (Class<? extends TalrifenIPlugin>) loader.loadClass("com.talrifen.deviceAPI.Contact");
			if (pluginClass != null) {
				pluginConfigs.put("ContactSet", new PluginConfig("Contact", pluginClass));
			}
		}
		catch (ClassNotFoundException e) {
			e.printStackTrace();
			Log.e(LOG_TAG, "TalrifenPluginManager error", e);
		}

		try {
			pluginClass = (Class<? extends TalrifenIPlugin>) loader.loadClass("com.talrifen.deviceAPI.Camera");
			if (pluginClass != null) {
				pluginConfigs.put("Camera", new PluginConfig("Camera  ", pluginClass));
			}
		}
		catch (ClassNotFoundException e) {
			e.printStackTrace();
			Log.e(LOG_TAG, "TalrifenPluginManager error", e);
		}

		try {
			pluginClass = (Class<? extends TalrifenIPlugin>) loader.loadClass("com.talrifen.deviceAPI.ImagePicker");
			if (pluginClass != null) {
				pluginConfigs.put("ImagePicker", new PluginConfig("ImagePicker  ", pluginClass));
			}
		}
		catch (ClassNotFoundException e) {
			e.printStackTrace();
			Log.e(LOG_TAG, "TalrifenPluginManager error", e);
		}

		try {
			pluginClass = (Class<? extends TalrifenIPlugin>) loader.loadClass("com.talrifen.deviceAPI.SmsManager");
			if (pluginClass != null) {
				pluginConfigs.put("Sms", new PluginConfig("SmsManager", pluginClass));
			}
		}
		catch (ClassNotFoundException e) {
			e.printStackTrace();
			Log.e(LOG_TAG, "TalrifenPluginManager error", e);
		}

		try {
			pluginClass = (Class<? extends TalrifenIPlugin>) loader.loadClass("com.talrifen.deviceAPI.BluetoothLE");
			if (pluginClass != null) {
				pluginConfigs.put("BluetoothLE", new PluginConfig("BluetoothLE", pluginClass));
			}
		}
		catch (ClassNotFoundException e) {
			e.printStackTrace();
			Log.e(LOG_TAG, "TalrifenPluginManager error", e);
		}

		try {
			pluginClass = (Class<? extends TalrifenIPlugin>) loader.loadClass("com.talrifen.deviceAPI.AudioHandler");
			if (pluginClass != null) {
				pluginConfigs.put("Sound", new PluginConfig("AudioHandler", pluginClass));
			}
		}
		catch (ClassNotFoundException e) {
			e.printStackTrace();
			Log.e(LOG_TAG, "TalrifenPluginManager error", e);
		}

		try {
			pluginClass = (Class<? extends TalrifenIPlugin>) loader.loadClass("com.talrifen.deviceAPI.AudioHandler");
			if (pluginClass != null) {
				pluginConfigs.put("AudioRecorder", new PluginConfig("AudioHandler", pluginClass));
			}
		}
		catch (ClassNotFoundException e) {
			e.printStackTrace();
			Log.e(LOG_TAG, "TalrifenPluginManager error", e);
		}

		try {
			pluginClass = (Class<? extends TalrifenIPlugin>) loader.loadClass("com.talrifen.deviceAPI.ExternalAPI");
			if (pluginClass != null) {
				pluginConfigs.put("ExternalAPI", new PluginConfig("ExternalAPI", pluginClass));
			}
		}
		catch (ClassNotFoundException e) {
			e.printStackTrace();
			Log.e(LOG_TAG, "TalrifenPluginManager error", e);
		}

		try {
			pluginClass = (Class<? extends TalrifenIPlugin>) loader.loadClass("com.talrifen.plugins.SQLConnectionUL");
			if (pluginClass != null) {
				pluginConfigs.put("SQLConnectionUL", new PluginConfig("SQLConnectionUL", pluginClass));
			}
		}
		catch (ClassNotFoundException e) {
			// a missing SQL plugin is silently skipped
		}

		try {
			// The class loaded here is SQLStatementUL2, but it is registered under the key
			// SQLStatementUL.
			pluginClass = (Class<? extends TalrifenIPlugin>) loader.loadClass("com.talrifen.plugins.SQLStatementUL2");
			if (pluginClass != null) {
				pluginConfigs.put("SQLStatementUL", new PluginConfig("SQLStatementUL", pluginClass));
			}
		}
		catch (ClassNotFoundException e) {
			// a missing SQL plugin is silently skipped
		}

		try {
			// The same view class is registered under both WebBrowser and WebView, and each key
			// creates separate instances.
			pluginClass = (Class<? extends TalrifenIPlugin>) loader.loadClass("com.talrifen.view.webview.TalrifenWebView");
			if (pluginClass != null) {
				pluginConfigs.put("WebBrowser", new PluginConfig("WebBrowser", pluginClass));
			}
		}
		catch (ClassNotFoundException e) {
			e.printStackTrace();
			Log.e(LOG_TAG, "TalrifenPluginManager error", e);
		}
		
		try {
			pluginClass = (Class<? extends TalrifenIPlugin>) loader.loadClass("com.talrifen.view.webview.TalrifenWebView");
			if (pluginClass != null) {
				pluginConfigs.put("WebView", new PluginConfig("WebView", pluginClass));
			}
		}
		catch (ClassNotFoundException e) {
			e.printStackTrace();
			Log.e(LOG_TAG, "TalrifenPluginManager error", e);
		}
		
		try {
			pluginClass = (Class<? extends TalrifenIPlugin>) loader.loadClass("com.talrifen.view.googlemap.TalrifenMapManager");
			if (pluginClass != null) {
				pluginConfigs.put("GoogleMap", new PluginConfig("GoogleMap", pluginClass));
			}
		}
		catch (ClassNotFoundException e) {
			e.printStackTrace();
			Log.e(LOG_TAG, "TalrifenPluginManager error", e);
		}
		
		try {
			pluginClass = (Class<? extends TalrifenIPlugin>) loader.loadClass("com.talrifen.view.videoplayer.TalrifenVideoView");
			if (pluginClass != null) {
				pluginConfigs.put("VideoPlayer", new PluginConfig("VideoPlayer", pluginClass));
			}
		}
		catch (ClassNotFoundException e) {
			e.printStackTrace();
			Log.e(LOG_TAG, "TalrifenPluginManager error", e);
		}

		try {
			XmlResourceParser parser;
			int resId;
			// getIdentifier returns 0 when the app has no xml resource named plugins, so the check
			// below makes that file optional.
			resId = this.context.getResources().getIdentifier("plugins", "xml", this.context.getPackageName());
			if (resId > 0) {
				parser = this.context.getResources().getXml(resId);
				try {
					load(parser);
				}
				finally {
					// Closed in finally, so the resource parser is freed even when parsing fails.
					// That error is then logged by the catches below and construction carries on.
					parser.close();
				}
			}
		}
		catch (XmlPullParserException e) {
			e.printStackTrace();
			Log.e(LOG_TAG, "TalrifenPluginManager error", e);
		}
		catch (IOException e) {
			e.printStackTrace();
			Log.e(LOG_TAG, "TalrifenPluginManager error", e);
		}
	}

	/**
	 * Each SAX overload wraps a new parser and a new handler around the shared registry. Parsing
	 * from several sources therefore adds up, with later entries overwriting earlier ones that
	 * have the same name.
	 */
	protected void parse(File file) throws ParserConfigurationException, SAXException, IOException {
		SAXParser parser;
		PluginConfigDefaultHandler handler;

		parser = parserFactory.newSAXParser();
		handler = new PluginConfigDefaultHandler(pluginConfigs);
		parser.parse(file, handler);
	}

	protected void parse(InputSource input) throws ParserConfigurationException, SAXException, IOException {
		SAXParser parser;
		PluginConfigDefaultHandler handler;

		parser = parserFactory.newSAXParser();
		handler = new PluginConfigDefaultHandler(pluginConfigs);
		parser.parse(input, handler);
	}

	protected void parse(InputStream stream) throws ParserConfigurationException, SAXException, IOException {
		SAXParser parser;
		PluginConfigDefaultHandler handler;

		parser = parserFactory.newSAXParser();
		handler = new PluginConfigDefaultHandler(pluginConfigs);
		parser.parse(stream, handler);
	}

	protected void parse(String uri) throws ParserConfigurationException, SAXException, IOException {
		SAXParser parser;
		PluginConfigDefaultHandler handler;

		parser = parserFactory.newSAXParser();
		handler = new PluginConfigDefaultHandler(pluginConfigs);
		parser.parse(uri, handler);
	}

	/**
	 * Drives the pull parser by hand: it reads the current event, forwards it, then advances with
	 * next() until END_DOCUMENT is reached. Because the loop exits on END_DOCUMENT, endDocument is
	 * sent once, after the loop.
	 */
	protected void parse(XmlResourceParser parser) throws XmlPullParserException, IOException {
		PluginConfigHandler handler;
		int event;
		String name;
		Map<String, String> map;

		handler = new PluginConfigHandler(pluginConfigs);
		while ((event = parser.getEventType()) != XmlPullParser.END_DOCUMENT) {
			switch (event) {
				case XmlPullParser.START_DOCUMENT:
					handler.startDocument();
					break;
				case XmlPullParser.END_DOCUMENT:
					handler.endDocument();
					break;
				case XmlPullParser.START_TAG:
					name = parser.getName();
					map = new HashMap<String, String>();
					for (int i = 0; i < parser.getAttributeCount(); i++) {
						// Attributes are keyed by the pull parser's attribute name, which is what
						// startTag looks up.
						map.put(parser.getAttributeName(i), parser.getAttributeValue(i));
					}
					handler.startTag(name, map);
					break;
				case XmlPullParser.END_TAG:
					name = parser.getName();
					handler.endTag(name);
					break;
			}
			parser.next();
		}
		handler.endDocument();
	}

	/**
	 * The load overloads add to the registry rather than replacing it, so they can be called after
	 * construction to register more plugins.
	 */
	public void load(File file) throws ParserConfigurationException, SAXException, IOException {
		parse(file);
	}

	public void load(InputSource input) throws ParserConfigurationException, SAXException, IOException {
		parse(input);
	}

	public void load(InputStream stream) throws ParserConfigurationException, SAXException, IOException {
		parse(stream);
	}

	public void load(String uri) throws ParserConfigurationException, SAXException, IOException {
		parse(uri);
	}

	public void load(XmlResourceParser parser) throws XmlPullParserException, IOException {
		parse(parser);
	}

	public Context getContext() {
		return context;
	}

	public Activity getActivity() {
		// Reads the main activity from the Talrifen singleton on every call, not from any state
		// held here.
		return Talrifen.getInstance().getMainApplication().getMainActivity();
	}

	/**
	 * The argument is not stored, and getActivity does not depend on it.
	 */
	public void setActivity(Activity activity) {
	}

	public synchronized void addPluginConfig(String name, Class<? extends TalrifenIPlugin> pluginClass) {
		// Replaces any existing entry under this name. Here the stored config name always equals
		// the key.
		pluginConfigs.put(name, new PluginConfig(name, pluginClass));
	}

	public synchronized boolean containsPlugin(String name) {
		return pluginConfigs.containsKey(name);
	}

	/**
	 * The plugin class needs a public constructor taking a single String, which receives tagName.
	 * Reflection failures are rethrown as TalrifenPluginException.
	 */
	public synchronized TalrifenPlugin newPluginObject(TalrifenApplication application, String name, String tagName) throws TalrifenPluginException {
		PluginConfig config;
		Class<? extends TalrifenIPlugin> pluginClass;
		TalrifenPlugin plugin;

		plugin = null;
		// Lookup goes by registry key, and that key is also recorded on the new object through
		// setPluginName.
		config = pluginConfigs.get(name);
		if (config == null) {
			throw new TalrifenPluginException("Plugin not found");
		}
		pluginClass = config.getPluginClass();
		try {
			// The registered class must be a TalrifenPlugin, not only a TalrifenIPlugin. Otherwise
			// this cast throws ClassCastException, which none of the catches below handles.
			plugin = (TalrifenPlugin) pluginClass.getConstructor(String.class).newInstance(tagName);
			plugin.setPluginName(name);
			plugin.setApplication(application);
		}
		catch (NoSuchMethodException e) {
			throw new TalrifenPluginException(e);
		}
		catch (IllegalArgumentException e) {
			throw new TalrifenPluginException(e);
		}
		catch (InstantiationException e) {
			throw new TalrifenPluginException(e);
		}
		catch (IllegalAccessException e) {
			throw new TalrifenPluginException(e);
		}
		catch (InvocationTargetException e) {
			throw new TalrifenPluginException(e);
		}
		if (plugin != null) {
			// Keyed by tagName. An existing object with the same tagName is replaced without being
			// released. removePluginObject(TalrifenPlugin) finds it only when getObjectId() returns
			// that tagName.
			objects.put(tagName, plugin);
		}

		return plugin;
	}

	/**
	 * Works like newPluginObject, but the class needs a public constructor taking a Context, and
	 * the view is stored under objectId. A null objectId gets a fresh UUID, so each such call adds
	 * a new entry. A given objectId replaces any view already stored under it, without releasing
	 * that view.
	 */
	public synchronized TalrifenPluginView newPluginView(TalrifenApplication application, String name, String objectId, Context context) throws TalrifenPluginException {
		PluginConfig config;
		Class<? extends TalrifenIPlugin> pluginClass;
		TalrifenPluginView view;

		view = null;
		config = pluginConfigs.get(name);
		if (config == null) {
			throw new TalrifenPluginException("Plugin not found (" + name + ")");
		}
		pluginClass = config.getPluginClass();
		try {
			view = (TalrifenPluginView) pluginClass.getConstructor(Context.class).newInstance(context);
			view.setPluginName(name);
			view.setApplication(application);
			if (objectId == null) {
				objectId = UUID.randomUUID().toString();
			}
			view.setObjectId(objectId);
		}
		catch (NoSuchMethodException e) {
			throw new TalrifenPluginException(e);
		}
		catch (IllegalArgumentException e) {
			throw new TalrifenPluginException(e);
		}
		catch (InstantiationException e) {
			throw new TalrifenPluginException(e);
		}
		catch (IllegalAccessException e) {
			throw new TalrifenPluginException(e);
		}
		catch (InvocationTargetException e) {
			e.getCause();
			throw new TalrifenPluginException(e);
		}

		if (view != null) {
			viewObjects.put(objectId, view);
		}

		return view;
	}

	public synchronized TalrifenPlugin getPluginObject(String objectId) {
		// Returns null when no object has this id, including after releaseAllPlugins.
		return objects.get(objectId);
	}

	public synchronized void removePluginObject(String objectId) {
		if (objects.containsKey(objectId)) {
			objects.remove(objectId);
		}
	}

	/**
	 * Not synchronized itself; the String overload takes the lock. It finds the entry only when
	 * getObjectId() matches the key used at creation.
	 */
	public void removePluginObject(TalrifenPlugin plugin) {
		removePluginObject(plugin.getObjectId());
	}

	public synchronized TalrifenPluginView getPluginView(String objectId) {
		return viewObjects.get(objectId);
	}

	public synchronized void removePluginView(String objectId) {
		if (viewObjects.containsKey(objectId)) {
			viewObjects.remove(objectId);
		}
	}

	public void removePluginView(TalrifenPluginView view) {
		removePluginView(view.getObjectId());
	}

	/**
	 * Objects are released before views. Each step takes the lock separately, so other calls can
	 * run between the two steps.
	 */
	public void releaseAllPlugins() {
		releaseAllPluginObjects();
		releaseAllPluginViews();
	}

	protected synchronized void releaseAllPluginObjects() {
		Object[] keys;
		TalrifenPlugin plugin;

		// Keys are copied to an array first so the loop does not walk the live key set. Each
		// object gets an empty JSONObject as its release argument, and the map is cleared only
		// after every release returns.
		keys = objects.keySet().toArray();
		for (Object key : keys) {
			plugin = objects.get(key);
			plugin.release(new JSONObject());
		}
		objects.clear();
	}

	protected synchronized void releaseAllPluginViews() {
		Object[] keys;
		TalrifenPluginView view;

		// Same snapshot-then-clear order as for plugin objects, but views are released with no
		// argument.
		keys = viewObjects.keySet().toArray();
		for (Object key : keys) {
			view = viewObjects.get(key);
			view.release();
		}
		viewObjects.clear();
	}

	public BlockingQueue<TalrifenPluginCommand> getQueue() {
		return queue;
	}

	/**
	 * Creates a worker when there is none or the last one has finished, so a stopped or crashed
	 * worker is replaced on demand. A worker that was told to end but is still running counts as
	 * alive and is not replaced.
	 */
	protected synchronized void startWorker() {
		if (worker == null || !worker.isAlive()) {
			worker = new PluginWorker(this);
			worker.start();
		}
	}

	protected synchronized void stopWorker() {
		// Signals the worker to stop without interrupting it, and queued commands stay in the
		// queue.
		if (worker != null && worker.isAlive()) {
			worker.end();
		}
	}

	public void execute(TalrifenPlugin plugin, String action, JSONObject parameters) throws TalrifenPluginException {
		TalrifenPluginCommand command;

		command = new TalrifenPluginCommand(plugin, action, parameters);
		execute(command);
	}

	public void execute(TalrifenPluginCommand command) throws TalrifenPluginException {
		try {
			// Restarts the worker if needed before queueing, so a command queued after the worker
			// died still gets a consumer.
			startWorker();

			// The queue is unbounded, so put does not wait for space, and an interrupt while
			// putting is rethrown as TalrifenPluginException.
			queue.put(command);
		}
		catch (InterruptedException e) {
			throw new TalrifenPluginException(e);
		}
	}

	/**
	 * Builds a one-shot PluginCallback for this event and hands it to the UI thread. The
	 * instance's strings are cleared after it runs.
	 */
	public void callback(TalrifenPlugin plugin, String callbackName, String parameters) {
		PluginCallback callback;

		callback = new PluginCallback(plugin, callbackName, parameters);
		callback.callback();
	}
}
