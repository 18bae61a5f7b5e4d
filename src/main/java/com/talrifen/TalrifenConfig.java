/*
 * Loads application, notification, updater, push-server and log settings from an XML document into
 * five mutable sub-config objects that start with built-in defaults. Each load overload calls the
 * parse overload for the same argument type. The four SAX routes wrap a TalrifenConfigHandler in a
 * TalrifenConfigDefaultHandler, and the XmlResourceParser route walks pull events and calls that
 * same handler directly. The handler applies section tags only after it has seen the opening
 * config tag, and it writes each section's attributes into the sub-config objects held by this
 * instance. Because those objects are reused, loading twice layers the second document over the
 * first instead of starting again from defaults.
 */
package com.talrifen;

import android.content.res.XmlResourceParser;

import com.talrifen.notification.DefaultHandler;
import com.talrifen.notification.TalrifenNotificationHandler;
import com.talrifen.util.Constant;
import com.talrifen.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.ext.DefaultHandler2;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Owns one instance of each section config. The getters return those same objects, so callers and
 * the parser share and mutate them.
 */
public class TalrifenConfig {
	protected static final String LOG_TAG = "TalrifenConfig";
	/**
	 * One factory per config object. Each SAX parse call asks it for a fresh SAXParser, so no
	 * parser state carries over between loads.
	 */
	private SAXParserFactory parserFactory = SAXParserFactory.newInstance();
	private ApplicationConfig applicationConfig = new ApplicationConfig();	
	private NotificationConfig notificationConfig = new NotificationConfig();
	private UpdatorConfig updatorConfig = new UpdatorConfig();
	private PushServerConfig pushServerConfig = new PushServerConfig();
	private LogConfig logConfig = new LogConfig();
	
	
	/**
	 * Integer codes stored by ApplicationConfig. The string overload of setDialogPosition maps
	 * top, center and bottom onto them.
	 */
	public static final int APPLICATION_DIALOGPOSITION_TOP = 0;
	public static final int APPLICATION_DIALOGPOSITION_CENTER = 1;
	public static final int APPLICATION_DIALOGPOSITION_BOTTOM = 2;
	
	public static final int APPLICATION_THEME_NONE = 0;
	public static final int APPLICATION_THEME_DARK = 1;
	public static final int APPLICATION_THEME_LIGHT = 2;
	
	/**
	 * DEFAULT and BASIC share the value 0, so getStyle cannot tell which of the two names was
	 * configured. OLD, 100, is the initial style.
	 */
	public static final int APPLICATION_STYLE_DEFAULT = 0;
	public static final int APPLICATION_STYLE_BASIC = 0;
	public static final int APPLICATION_STYLE_OLD = 100;
	
	/**
	 * Settings from the application tag. It is an inner, non-static class, so it exists only
	 * through an enclosing TalrifenConfig, which creates one in its field initializer.
	 */
	public class ApplicationConfig {
		protected int dialogPosition = APPLICATION_DIALOGPOSITION_CENTER;
		protected int theme = APPLICATION_THEME_NONE;
		protected int style = APPLICATION_STYLE_OLD;		
		protected boolean quiet = false;
		protected boolean filelogging = false;
		protected String loglevel = "debug";
		protected String tracemode = "none";
		protected int traceduration = -1;

		public int getDialogPosition() {
			return dialogPosition;
		}

		public void setDialogPosition(int dialogPosition) {
			this.dialogPosition = dialogPosition;
		}
		
		/**
		 * Matching is case-insensitive. A null or unrecognized string leaves the current position
		 * unchanged; for example "Middle" keeps CENTER.
		 */
		public void setDialogPosition(String dialogPosition) {
			if(dialogPosition == null) return;
			
			if(dialogPosition.equalsIgnoreCase("top")) {
				setDialogPosition(APPLICATION_DIALOGPOSITION_TOP);
			} else if(dialogPosition.equalsIgnoreCase("center")) {
				setDialogPosition(APPLICATION_DIALOGPOSITION_CENTER);
			} else if(dialogPosition.equalsIgnoreCase("bottom")) {
				setDialogPosition(APPLICATION_DIALOGPOSITION_BOTTOM);
			}
		}

		public int getTheme() {
			return theme;
		}

		public void setTheme(int theme) {
			this.theme = theme;
		}
		
		/**
		 * Unlike the position and style setters, any non-null value other than dark or light
		 * resets the theme to NONE; for example "blue" stores 0.
		 */
		public void setTheme(String theme) {
			if(theme == null) return;
			
			if(theme.equalsIgnoreCase("dark")) {
				setTheme(APPLICATION_THEME_DARK);
			} else if(theme.equalsIgnoreCase("light")) {
				setTheme(APPLICATION_THEME_LIGHT);
			} else {
				setTheme(APPLICATION_THEME_NONE);
			}
		}	
		
		
		public int getStyle() {
			return style;
		}

		public void setStyle(int style) {
			this.style = style;
		}

		/**
		 * Unrecognized names are ignored and the previous style is kept. Both "default" and
		 * "basic" store 0.
		 */
		public void setStyle(String style) {
			if(style == null) return;
		
			if(style.equalsIgnoreCase("default")) {
				setStyle(APPLICATION_STYLE_DEFAULT);
			} else if(style.equalsIgnoreCase("basic")) {
				setStyle(APPLICATION_STYLE_BASIC);
			} else if(style.equalsIgnoreCase("old")) {
				setStyle(APPLICATION_STYLE_OLD);
			}
		}
		
		public boolean isQuiet() {
			return quiet;
		}

		public void setQuiet(boolean quiet) {
			this.quiet = quiet;
		}

		public boolean isFileLogging() {
			return filelogging;
		}

		public void setFileLogging(boolean filelogging) {
			this.filelogging = filelogging;
		}

		public String getLoglevel() {
			return loglevel;
		}

		public void setLoglevel(String loglevel) {
			this.loglevel = loglevel;
		}

		public String getTracemode() {
			return tracemode;
		}

		public void setTracemode(String tracemode) {
			this.tracemode = tracemode;
		}

		public int getTraceduration() {
			return traceduration;
		}

		public void setTraceduration(int traceduration) {
			this.traceduration = traceduration;
		}

	}
	
	
	
	/**
	 * Settings from the notification tag. The handler starts as a DefaultHandler, so getHandler
	 * returns non-null unless setHandler is given null.
	 */
	public class NotificationConfig {
		protected boolean enable = false;
		
		@Deprecated
		protected String projectId;
		
		@Deprecated
		protected String projectNumber;
		
		@Deprecated
		protected String apiKey;
		
		protected TalrifenNotificationHandler handler = new DefaultHandler();

		public boolean isEnable() {
			return enable;
		}

		public void setEnable(boolean enable) {
			this.enable = enable;
		}

		public String getProjectId() {
			return projectId;
		}

		public void setProjectId(String projectId) {
			this.projectId = projectId;
		}

		public String getProjectNumber() {
			return projectNumber;
		}

		public void setProjectNumber(String projectNumber) {
			this.projectNumber = projectNumber;
		}

		public String getApiKey() {
			return apiKey;
		}

		public void setApiKey(String apiKey) {
			this.apiKey = apiKey;
		}

		public TalrifenNotificationHandler getHandler() {
			return handler;
		}

		public void setHandler(TalrifenNotificationHandler handler) {
			this.handler = handler;
		}
	}

	/**
	 * Settings from the updator tag. The parser can only turn force, restart, quiet and errormsg
	 * on and cancelable off, so these defaults are what is used when an attribute is absent or
	 * holds any other word.
	 */
	public class UpdatorConfig {
		protected boolean force = false;
		protected boolean cancelable = true;
		protected boolean restart = false;
		protected boolean quiet = false;
		protected boolean errormsg = false;
		
		public boolean isForce() {
			return force;
		}
		public void setForce(boolean force) {
			this.force = force;
		}
		public boolean isCancelable() {
			return cancelable;
		}
		public void setCancelable(boolean cancelable) {
			this.cancelable = cancelable;
		}
		public boolean isRestart() {
			return restart;
		}
		public void setRestart(boolean restart) {
			this.restart = restart;
		}
		public boolean isQuiet() {
			return quiet;
		}
		public void setQuiet(boolean quiet) {
			this.quiet = quiet;
		}
		public boolean isErrormsg() {
			return errormsg;
		}
		public void setErrormsg(boolean errormsg) {
			this.errormsg = errormsg;
		}
	}
	
	/**
	 * Settings from the push-server tag. Port stays -1 and host stays null unless the document
	 * supplies them.
	 */
	public class PushServerConfig {
		protected String host;
		protected int port = -1;
		protected int timeout = 30;		
		protected boolean requestMissingMessage = true;
		protected String senderId = null;
		
		public String getHost() {
			return host;
		}
		public void setHost(String host) {
			this.host = host;
		}
		public int getPort() {
			return port;
		}
		public void setPort(int port) {
			this.port = port;
		}
		public int getTimeout() {
			return timeout;
		}
		public void setTimeout(int timeout) {
			this.timeout = timeout;
		}
		public boolean isRequestMissingMessage() {
			return requestMissingMessage;
		}
		public void setRequestMissingMessage(boolean requestMissingMessage) {
			this.requestMissingMessage = requestMissingMessage;
		}
		public String getSenderId() {
			return senderId;
		}
		/**
		 * Only ids longer than one character are stored. Null, empty or one-character input leaves
		 * the previous id in place.
		 */
		public void setSenderId(String senderId) {
			if(senderId != null) {
				if(senderId.length() > 1) {
					// a leading '@' is stripped from the sender id
					if(senderId.charAt(0) == '@') {
						// For example "@ab" is stored as "ab". A bare "@" never reaches this line
						// because its length is 1.
						this.senderId = senderId.substring(1);
					} else {
						this.senderId = senderId;
					}
				}
			}	
		}
	}

	/**
	 * Settings from the log tag. The file path stays null unless it is configured.
	 */
	public class LogConfig {
		protected String filepath = null;
		protected int    filesize = 408960;
		protected int    filecount = 5;
		
		public String getFilepath() {
			return filepath;
		}
		public void setFilepath(String filepath) {
			this.filepath = filepath;
		}		
		public int getFilesize() {
			return filesize;
		}
		public void setFilesize(int filesize) {
			this.filesize = filesize;
		}
		public int getFilecount() {
			return filecount;
		}
		public void setFilecount(int filecount) {
			this.filecount = filecount;
		}
	}
	
	public ApplicationConfig getApplicationConfig() {
		return applicationConfig;
	}	
	
	public NotificationConfig getNotificationConfig() {
		return notificationConfig;
	}
	
	public UpdatorConfig getUpdatorConfig() {
		return updatorConfig;
	}	
	
	public PushServerConfig getPushServerConfig() {
		return pushServerConfig;
	}
	
	public LogConfig getLogConfig() {
		return logConfig;
	}

	/**
	 * Shortcut for the notification section's enable flag, which stays false until a notification
	 * tag sets enable to true.
	 */
	public boolean enableNotification() {
		return notificationConfig.isEnable();
	}
	
	/**
	 * Returns a DefaultHandler unless a handler attribute named a class that was loaded and
	 * instantiated.
	 */
	public TalrifenNotificationHandler getNotificationHandler() {
		return notificationConfig.getHandler();
	}
	
	
	/**
	 * Each SAX overload builds a new SAXParser and a new TalrifenConfigDefaultHandler bound to
	 * this config, so the section flags start cleared on every call. Parser and I/O errors
	 * propagate to the caller.
	 */
	protected void parse(File file) throws ParserConfigurationException, SAXException, IOException {
		SAXParser parser = parserFactory.newSAXParser();
		parser.parse(file, new TalrifenConfigDefaultHandler(this));
	}
	
	protected void parse(InputSource is) throws ParserConfigurationException, SAXException, IOException {
		SAXParser parser = parserFactory.newSAXParser();
		parser.parse(is, new TalrifenConfigDefaultHandler(this));
	}
	
	protected void parse(InputStream is) throws ParserConfigurationException, SAXException, IOException {
		SAXParser parser = parserFactory.newSAXParser();
		parser.parse(is, new TalrifenConfigDefaultHandler(this));
	}
	
	protected void parse(String path) throws ParserConfigurationException, SAXException, IOException {
		SAXParser parser = parserFactory.newSAXParser();
		parser.parse(path, new TalrifenConfigDefaultHandler(this));
	}
	
	/**
	 * Drives a pull parser by hand, turning its events into the same startTag and endTag calls
	 * that the SAX adapter makes. It reads the current event before advancing, so a parser still
	 * positioned at START_DOCUMENT gets startDocument, which clears the section flags.
	 */
	protected void parse(XmlResourceParser parser) throws XmlPullParserException, IOException {
		TalrifenConfigHandler handler = new TalrifenConfigHandler(this);
		
		// END_DOCUMENT is the only exit from this loop. Exceptions from next() propagate to the
		// caller.
		while(true) {
			switch (parser.getEventType()) {
			case XmlResourceParser.START_DOCUMENT:
				handler.startDocument();
				break;
			case XmlResourceParser.END_DOCUMENT:
				handler.endDocument();				
				return;				
			case XmlResourceParser.START_TAG:
				String name = parser.getName();
				// Attributes are copied into a fresh name-to-value map, as on the SAX path, so
				// startTag receives the same shape from both sources.
				Map<String, String> map = new HashMap<String, String>();
				for(int i = 0; i < parser.getAttributeCount(); i++) {
					map.put(parser.getAttributeName(i), parser.getAttributeValue(i));
				}
				handler.startTag(name, map);
				break;
			case XmlResourceParser.END_TAG:
				handler.endTag(parser.getName());
				break;
			// Text content and every other event type are ignored, because all settings come from
			// attributes.
			case XmlResourceParser.TEXT:
			default:
				break;
			}
			// The parser advances only after the current event is handled. END_DOCUMENT returns
			// before this line, so next() is never called past the end.
			parser.next();
		}		
	}
	
	/**
	 * The public entry points each forward to the protected parse overload with the same argument
	 * type.
	 */
	public void load(File file) throws ParserConfigurationException, SAXException, IOException {
		parse(file);
	}
	
	public void load(InputSource is) throws ParserConfigurationException, SAXException, IOException {
		parse(is);
	}
	
	public void load(InputStream is) throws ParserConfigurationException, SAXException, IOException {
		parse(is);
	}
	
	public void load(String path) throws ParserConfigurationException, SAXException, IOException {
		parse(path);
	}

	/**
	 * The Android resource route throws XmlPullParserException instead of SAX errors, since it
	 * never uses a SAXParser.
	 */
	public void load(XmlResourceParser parser) throws XmlPullParserException, IOException {
		parse(parser);
	}

	
	/**
	 * Writes only the notification section. Enable and the handler's class name are always
	 * printed, while the project id, project number and api key appear only when non-null. The
	 * handler must be non-null, since getClass is called on it.
	 */
	protected void print(PrintStream stream) {
		stream.println("=== Talrifen Config");
		stream.println("notification enable = " + notificationConfig.isEnable());
		if(notificationConfig.getProjectId() != null) {
			stream.println("notification project-id = \"" + notificationConfig.getProjectId() + "\"");
		}
		if(notificationConfig.getProjectNumber() != null) {
			stream.println("notification project-number = \"" + notificationConfig.getProjectNumber() + "\"");
		}
		if(notificationConfig.getApiKey() != null) {
			stream.println("notification api-key = \"" + notificationConfig.getApiKey() + "\"");
		}
		stream.println("notification handler = " + notificationConfig.getHandler().getClass().getName());
	}
	
	
	
	
	/**
	 * Feeds SAX callbacks into TalrifenConfigHandler, so SAX input and XmlResourceParser input go
	 * through the same tag logic.
	 */
	protected class TalrifenConfigDefaultHandler extends DefaultHandler2 {
		/**
		 * Kept only for getConfig; all updates go through the wrapped handler.
		 */
		private TalrifenConfig config;
		private TalrifenConfigHandler handler;
		
		/**
		 * Creates its own TalrifenConfigHandler, so each SAX parse run has separate section flags.
		 */
		public TalrifenConfigDefaultHandler(TalrifenConfig config) {
			this.config = config;
			this.handler = new TalrifenConfigHandler(config);
		}
		
		public TalrifenConfig getConfig() {
			return config;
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
		public void endElement(String uri, String localName, String name) throws SAXException {			
			// Passes the qualified name, the same name that startElement passes to startTag.
			handler.endTag(name);
		}

		@Override
		public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {			
			// Builds the same map as the pull-parser path, keyed by qualified attribute name, with
			// each value looked up by that name.
			Map<String, String> map = new HashMap<String, String>();
			for(int i = 0; i < attributes.getLength(); i++) {
				String attrname = attributes.getQName(i);
				map.put(attrname, attributes.getValue(attrname));
			}
			
			handler.startTag(name, map);
		}
	}
	
	
	/**
	 * State machine shared by both parse routes. Section tags are recognized only while
	 * startedConfig is true. Each section has its own flag, so an opening tag is acted on once
	 * until its closing tag clears the flag; a second opening tag of the same section while it is
	 * open is ignored.
	 */
	protected class TalrifenConfigHandler {
		private TalrifenConfig config;
		
		private boolean startedConfig;
		private boolean startedApplication;
		private boolean startedNotification;
		private boolean startedUpdator;
		private boolean startedPushServer;
		private boolean startedLog;

		public TalrifenConfigHandler(TalrifenConfig config) {
			this.config = config;
		}
		
		public TalrifenConfig getConfig() {
			return config;
		}
		
		/**
		 * Clears every flag, so the handler starts outside any config element.
		 */
		public void startDocument() {
			startedConfig = false;
			startedApplication = false;
			startedNotification = false;
			startedUpdator = false;
			startedPushServer = false;
			startedLog = false;
		}
		
		public void endDocument() {
			// empty
		}
		
		/**
		 * Closes the open section whose name matches, compared case-insensitively. The config tag
		 * is closed only when no section branch matched. Closing tags seen outside config are
		 * ignored.
		 */
		public void endTag(String name) {
			if(startedConfig) {
				if(startedApplication && name.compareToIgnoreCase(Constant.APPLICATION) == 0) {
					startedApplication = false;
					return;
				} else if(startedNotification && name.compareToIgnoreCase(Constant.NOTIFICATION) == 0) {
					startedNotification = false;
					return;
				} else if(startedUpdator && name.compareToIgnoreCase(Constant.UPDATOR) == 0) {
					startedUpdator = false;
					return;
				} else if(startedPushServer && name.compareToIgnoreCase(Constant.XPUSH_SERVER) == 0) {
					startedPushServer = false;
					return;
				} else if(startedLog && name.compareToIgnoreCase(Constant.LOG) == 0) {
					startedLog = false;
					return;
				}
			}
			// Closing config does not clear section flags left open. That causes no effect,
			// because startTag ignores sections while startedConfig is false.
			if(startedConfig && name.compareToIgnoreCase(Constant.CONFIG) == 0) {
				startedConfig = false;
				return;
			}
			
		}	
		
		/**
		 * Applies a section's attributes when its opening tag appears inside config, and opens
		 * config when the config tag is seen outside it. The flags are independent, so for example
		 * an updator tag nested inside an application tag is still applied. Unknown tags are
		 * ignored.
		 */
		public void startTag(String name, Map<String, String> attrs) {
			if(startedConfig) {
				// Each attribute is applied only when present, so a missing one keeps the value
				// already in the config, whether that is the default or a value from an earlier
				// load.
				if(!startedApplication && name.compareToIgnoreCase(Constant.APPLICATION) == 0) {
					startedApplication = true;
					
					String dialogPosition = attrs.get(Constant.DIALOG_POSITION);
					String theme = attrs.get(Constant.THEME_LOWERCASE);
					String style = attrs.get(Constant.STYLE);
					String quiet = attrs.get(Constant.QUIET);
					String filelogging = attrs.get(Constant.FILE_LOGGING);
					String loglevel = attrs.get(Constant.LOGLEVEL);
					String tracemode = attrs.get(Constant.TRACEMODE);
					String traceduration = attrs.get(Constant.TRACEDURATION);
					
					if(dialogPosition != null) {
						getConfig().getApplicationConfig().setDialogPosition(dialogPosition);
					}
					if(theme != null) {
						getConfig().getApplicationConfig().setTheme(theme);
					}
					if(style != null) {
						getConfig().getApplicationConfig().setStyle(style);
					}
					// Only the word true, in any case, changes quiet; "false" or "yes" leave it as
					// it was.
					if(quiet != null) {
						if(quiet.equalsIgnoreCase(Constant.TRUE)) {
							getConfig().getApplicationConfig().setQuiet(true);
						}
					}
					if(filelogging != null) {
						if(filelogging.equalsIgnoreCase(Constant.TRUE)) {
							getConfig().getApplicationConfig().setFileLogging(true);
						}
					}
					if(loglevel != null) {
						getConfig().getApplicationConfig().setLoglevel(loglevel);
					}
					if(tracemode != null) {
						getConfig().getApplicationConfig().setTracemode(tracemode);
					}
					// A non-numeric value such as "10s" makes parseInt throw. The stack trace is
					// printed and the previous duration is kept.
					if(traceduration != null) {
						try {
							getConfig().getApplicationConfig().setTraceduration(Integer.parseInt(traceduration));
						} catch(NumberFormatException e) {
							e.printStackTrace();
						}
					}
					return;
				} else if(!startedNotification && name.compareToIgnoreCase(Constant.NOTIFICATION) == 0) {
					startedNotification = true;
					
					String enable = attrs.get(Constant.ENABLE);
					String projectId = attrs.get(Constant.PROJECT_ID);
					String projectNumber = attrs.get(Constant.PROJECT_NUMBER);
					String apiKey = attrs.get(Constant.API_KEY);
					String handler = attrs.get(Constant.HANDLER);
					
					if(enable != null) {
						if(enable.equalsIgnoreCase(Constant.TRUE)) {
							getConfig().getNotificationConfig().setEnable(true);
						}
					}
					if(projectId != null) {
						getConfig().getNotificationConfig().setProjectId(projectId);
					}
					if(projectNumber != null) {
						getConfig().getNotificationConfig().setProjectNumber(projectNumber);
					}
					if(apiKey != null) {
						getConfig().getNotificationConfig().setApiKey(apiKey);
					}
					if(handler != null) {
						// instantiate the configured handler class through its no-arg constructor
						try {
							// The class is loaded through TalrifenResourceManager's class loader,
							// so it must be visible to that loader. If the class is missing, it is
							// logged and the current handler, initially DefaultHandler, is kept.
							Class<?> handlerClass = TalrifenResourceManager.class.getClassLoader().loadClass(handler);			
							// loadClass either returns a class or throws, so here the instance is
							// created through the public no-argument constructor. Any reflective
							// failure is printed and the previous handler stays in place.
							if(handlerClass != null) {
								try {
									Constructor<?> constructor;										
									constructor = handlerClass.getConstructor();
									getConfig().getNotificationConfig().setHandler((TalrifenNotificationHandler) constructor.newInstance());

								} catch (NoSuchMethodException e) {									
									e.printStackTrace();
								} catch (IllegalArgumentException e) {
									e.printStackTrace();
								} catch (InstantiationException e) {
									e.printStackTrace();
								} catch (IllegalAccessException e) {
									e.printStackTrace();
								} catch (InvocationTargetException e) {
									e.printStackTrace();
								}
							}							
						} catch(ClassNotFoundException e) {							
							// A missing class is both printed and logged under LOG_TAG, while the
							// reflective failures above are only printed.
							e.printStackTrace();
							
							Log.e(LOG_TAG, "NotificationHandler class not found", e);						
						}
					}
					return;					
				} else if(!startedUpdator && name.compareToIgnoreCase(Constant.UPDATOR) == 0) {
					startedUpdator = true;
					
					String force = attrs.get(Constant.FORCE);
					String cancelable = attrs.get(Constant.CANCELABLE);
					String restart = attrs.get(Constant.RESTART);
					String quiet = attrs.get(Constant.QUIET);
					String errormsg = attrs.get(Constant.ERRORMSG);
					
					if(force != null) {
						if(force.equalsIgnoreCase(Constant.TRUE)) {
							getConfig().getUpdatorConfig().setForce(true);
						}
					}
					// Cancelable defaults to true, so only the word false has an effect.
					if(cancelable != null) {
						if(cancelable.equalsIgnoreCase(Constant.FALSE)) {
							getConfig().getUpdatorConfig().setCancelable(false);
						}								
					}
					if(restart != null) {
						if(restart.equalsIgnoreCase(Constant.TRUE)) {
							getConfig().getUpdatorConfig().setRestart(true);
						}
					}
					if(quiet != null) {
						if(quiet.equalsIgnoreCase(Constant.TRUE)) {
							getConfig().getUpdatorConfig().setQuiet(true);
						}
					}
					if(errormsg != null) {
						if(errormsg.equalsIgnoreCase(Constant.TRUE)) {
							getConfig().getUpdatorConfig().setErrormsg(true);
						}
					}					
					return;					
				} else if(!startedPushServer && name.compareToIgnoreCase(Constant.XPUSH_SERVER) == 0) {
					startedPushServer = true;
					
					String port = attrs.get(Constant.PORT);
					String timeout = attrs.get(Constant.TIMEOUT);					
					String requestMissingMessage = attrs.get(Constant.REQUEST_MISSING_MESSAGE);				
					String senderId = attrs.get(Constant.SENDER_ID);				
					String host = attrs.get(Constant.HOST);
					
					if(host != null) {
						getConfig().getPushServerConfig().setHost(host);
					}
					if(port != null) {
						try {
							getConfig().getPushServerConfig().setPort(Integer.parseInt(port));
						} catch(NumberFormatException e) {
							e.printStackTrace();
						}
					}					
					if(timeout != null) {
						try {
							getConfig().getPushServerConfig().setTimeout(Integer.parseInt(timeout));
						} catch(NumberFormatException e) {
							e.printStackTrace();
						}
					}		
					// requestMissingMessage defaults to true, so only the word false changes it.
					if(requestMissingMessage != null) {
						if(requestMissingMessage.equalsIgnoreCase(Constant.FALSE)) {
							getConfig().getPushServerConfig().setRequestMissingMessage(false);
						}
					}
					// The value goes through setSenderId, which strips a leading @ and drops ids
					// of one character or fewer.
					if(senderId != null) {
						getConfig().getPushServerConfig().setSenderId(senderId);
					}					
					return;					
				} else if(!startedLog && name.compareToIgnoreCase(Constant.LOG) == 0) {
					startedLog = true;
					
					String filepath = attrs.get(Constant.FILEPATH);
					String filesize = attrs.get(Constant.FILESIZE);
					String filecount = attrs.get(Constant.FILECOUNT);
										
					if(filepath != null) {
						getConfig().getLogConfig().setFilepath(filepath);
					}
					// Filesize and filecount follow the same rule as port and timeout: an
					// unparseable number is printed and the current value is kept.
					if(filesize != null) {
						try {
							getConfig().getLogConfig().setFilesize(Integer.parseInt(filesize));
						} catch(NumberFormatException e) {
							e.printStackTrace();
						}
					}					
					if(filecount != null) {
						try {
							getConfig().getLogConfig().setFilecount(Integer.parseInt(filecount));
						} catch(NumberFormatException e) {
							e.printStackTrace();
						}
					}
					return;					
				}
			}
			
			// Config is opened only when it is not already open. Each matched section branch above
			// returns before reaching this check.
			if(!startedConfig && name.compareToIgnoreCase(Constant.CONFIG) == 0) {
				startedConfig = true;
				return;
			}			
		}
		
	}
	
	/**
	 * Standalone check that loads the XML from a path relative to the working directory and prints
	 * the notification settings. Any parse error ends main with that exception.
	 */
	public static void main(String[] args) throws ParserConfigurationException, SAXException, IOException {
		TalrifenConfig config = new TalrifenConfig();
		config.load(new File("./res/xml/talrifen_config.xml"));
		config.print(System.out);
	}
}
