package com.talrifen;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.XmlResourceParser;
import android.util.Log;

import com.talrifen.util.Constant;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.PushbackInputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.json.JSONException;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.ext.DefaultHandler2;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 애플리케이션의 설정정보(TalrifenConfig)와 애플리케이션이 사용한 자원정보(TalrifenTypeDefinition)를 관리한다.
 */
public class TalrifenResourceManager {


	private static TalrifenResourceManager INSTANCE;

	private static final String LOG_TAG = new String("NXResourceManager");

	private static final  String SHAREDPREFERENCES_ID = new String("Talrifen_SharedPreferences");
	private static final  String PROPERTY_STARTUP_URL = new String("startup_url");
	private static final  String PROPERTY_PROJECT_URL = new String("project_url");
	private static final  String PROPERTY_STARTUP_FILENAME = new String("startup_filename");
	private static final  String PROPERTY_UPDATE_URL = new String("update_url");
	private static final  String PROPERTY_BOOTSTRAP_URL = new String("bootstrap_url");


	/** Android Context */
	private Context				context;
	/** 자원 정보 */
	private TalrifenTypeDefinition	typeDefinition;
	/** 에러 정보 */
	private TalrifenErrorDefinition        errorDefine;


	/** 체크용으로, 시작 URL을 알고 있어야 한다. */
	private String				startupURL;
	/** Service 호출을 위한 기본 URL이다. */
	private String				projectURL;
	/** Startup xadl 파일명. 이때는 파일명을 알수 있어야 한다.  */
	private String				startupFilename;
	private String				updateURL;
	private String				bootstrapURL;

	private String				adlURL;
	private String				fdlURL;
	private String				contentsURL;
	private boolean				existArchive = false;

	private boolean				direct = false;
	private int					threadCount = 3;
	private String remoteProtocolAddress;
	private String breakOnStart;

	private String keyName;
	private String screenid;
	private boolean contentMode = false;


	private AssetManager assetManager;

	private String skiaBackendType;

	/**
	 * 저장된 설정정보와 asset, errordefine 리소스로부터 초기화한다.
	 * @param context Android Context
	 */
	public TalrifenResourceManager(Context context) {
		this.context			= context;
		this.typeDefinition		= new TalrifenTypeDefinition();
		this.errorDefine 		= new TalrifenErrorDefinition();

		SharedPreferences preferences = context.getSharedPreferences(SHAREDPREFERENCES_ID, Context.MODE_PRIVATE);

		// keyname을 설정한다.
		int labelRes = context.getApplicationInfo().labelRes;
		// A labelRes of 0 means the app has no label resource, so "default" is used. The key name
		// then sets every local path under getFilesDir().
		if (labelRes != 0) {
			this.setKeyName(context.getString(labelRes));
		} else {
			this.setKeyName("default");
		}


		// Application 실행시에 startup.json 또는 xadl 파일 URL을 알고 있어야 한다.
		this.startupURL			= preferences.getString(PROPERTY_STARTUP_URL,		null);

		// Application의 Service 호출 기본 URL을 알고 있어야 한다. -- 로컬 파일을 사용하는 경우 이값이 없을 수 있다.
		this.projectURL			= preferences.getString(PROPERTY_PROJECT_URL,		"");

		this.startupFilename	= preferences.getString(PROPERTY_STARTUP_FILENAME,	null);
		this.updateURL			= preferences.getString(PROPERTY_UPDATE_URL,		null);
		this.bootstrapURL		= preferences.getString(PROPERTY_BOOTSTRAP_URL,		null);

		try {
			if(context.getResources().getAssets() != null) {
				Log.d("TalrifenResourceManager", ">>>>>>>>>>>>>>> context.getResources().getAssets() != null ");
				AssetManager am = context.getResources().getAssets();
				setAssetManager(am);

				// Any file ending in ".json" in the archive asset directory marks an archive as
				// present. list may return an empty array.
				String names[] = am.list(Constant.ASSETS_ARCHIVE_DIRNAME);
				if (names != null) {
					for (String file_name : names) {
						if (file_name.endsWith(".json")) {
							setExistArchive(true);
							break;
						}
					}
				}
			}

			// A resource id of 0 means errordefine.xml is not packaged, and the error definition
			// then stays empty.
			int resId = context.getResources().getIdentifier("errordefine", "xml", context.getPackageName());
			if (resId > 0) {
				XmlResourceParser parser = context.getResources().getXml(resId);
				this.loadErrorDefine(parser);
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
			Log.e(LOG_TAG, "TalrifenResourceManager error", e);
		} catch (IOException e) {
			e.printStackTrace();
			Log.e(LOG_TAG, "TalrifenResourceManager error", e);
		}
	}

	public static synchronized TalrifenResourceManager createInstance(Context context) {
		if (INSTANCE == null) {
			// The application context is kept so the singleton does not hold an Activity. The
			// first caller creates the instance, and later contexts are ignored.
			INSTANCE = new TalrifenResourceManager(context.getApplicationContext());
		}
		return INSTANCE;
	}

	/**
	 * Returns null until createInstance or getInstance(Context) has run.
	 */
	public static synchronized TalrifenResourceManager getInstance() {
		return INSTANCE;
	}

	public static TalrifenResourceManager getInstance(Context context) {
		synchronized(TalrifenResourceManager.class) {
			if (INSTANCE == null) {
				INSTANCE = new TalrifenResourceManager(context.getApplicationContext());
			}
		}
		return INSTANCE;
	}

	/**
	 * Return this application' context
	 *
	 * @return android context
	 */
	public Context getContext() {
		return context;
	}

	/**
	 * Return {@linkplain TalrifenTypeDefinition}
	 *
	 * @return {@linkplain TalrifenTypeDefinition}
	 */
	public TalrifenTypeDefinition getTypeDefinition() {
		return typeDefinition;
	}

	public void setTypeDefinition(TalrifenTypeDefinition typeDefinition) {
		this.typeDefinition = typeDefinition;
	}

	public TalrifenErrorDefinition getErrorDefine() {
		return errorDefine;
	}

	public void setErrorDefine(TalrifenErrorDefinition errorDefine) {
		this.errorDefine = errorDefine;
	}

	/**
	 * @return {@linkplain TalrifenConfig}
	 */
	@Deprecated
	public TalrifenConfig getConfig()
	{
		return Talrifen.getInstance().getConfig();
	}

	@Deprecated
	public String getAppPath() {
		return Talrifen.getInstance().getAppPath();
	}

	@Deprecated
	public void setAppPath(String appPath) {
		Talrifen.getInstance().setAppPath(appPath);
	}

	@Deprecated
	public String getCachePath() {
		return Talrifen.getInstance().getCachePath();
	}

	@Deprecated
	public void setCachePath(String cachePath) {
		Talrifen.getInstance().setCachePath(cachePath);
	}

	@Deprecated
	public String getTmpPath() {
		return Talrifen.getInstance().getTmpPath();
	}

	@Deprecated
	public void setTmpPath(String tmpPath) {
		Talrifen.getInstance().setTmpPath(tmpPath);
	}

	public String getStartupFilename() {
		return startupFilename;
	}

	public void  setStartupFilename(String startupFilename) {
		this.startupFilename	= startupFilename;
		
		// A null clears the field for this run only. The stored value stays and is restored on the
		// next construction. The same holds for the other persisted setters.
		if (startupFilename != null) {
			storeStartupFilename(startupFilename);
		}
	}

	public String getKeyName() {
		return keyName;
	}

	/**
	 * keyname을 설정한다.
	 * buildValidKeyname method를 사용하여 valid한 key name으로 변환하므로,
	 * keyname은 애플리케이션의 label name과 차이가 있을수 있다.
	 * @param name
	 */
	public void setKeyName(String name) {
		 this.keyName = TalrifenUtils.buildValidKeyname(name);
	}

	@Deprecated
	public String getExternalStoragePath() {
		return Talrifen.getInstance().getExternalStoragePath();
	}

	/**
	 * Android의 로컬 path를 감안하여 framework 위치를 계산한다.
	 * @return		Android 애플리케이션의 로컬 path는 고려한 프레임워크 위치를 반환한다.
	 */
	public String getFrameworkPath() {
		// Gives <filesDir>/<keyName>/talrifen17lib/framework.
		return TalrifenUtils.completePath(TalrifenUtils.completePath(this.getLocalProjectPath(), "talrifen17lib"), "framework");
	}

	/**
	 * Android의 로컬 path를 감안하여 Startup xadl의 root를 계산한다.
	 *
	 * @return		Android 애플리케이션의 로컬 path는 고려한 startup xadl 위치를 반환한다.
	 */
	public String getStartupURL() {
		// A stored or set startupURL always wins over the local scan.
		if (this.startupURL != null) {
			return this.startupURL;
		}

		String prefix = this.getLocalProjectPath();

		// With no startup file name, the first "*.xadl.js" entry in the local project directory is
		// used. File.list gives no defined order, so with several matches the choice is not fixed.
		// The name found is kept in memory only, not persisted.
		if (this.startupFilename == null || this.startupFilename.length() <= 0) {
			File prefixFile = new File(prefix);
			String list[] = null;
			if (prefixFile.isDirectory()) {
				list = prefixFile.list(new FilenameFilter() {
					@Override
					public boolean accept(File dir, String filename) {
						// indexOf > 0 needs at least one character before ".xadl.js". It also
						// matches names that merely contain it, such as "a.xadl.js.bak".
						return  filename.indexOf(".xadl.js") > 0;
					}
				});
				
				if (list != null && list.length > 0) {
					this.startupFilename = list[0];
				}
			}
		}

		prefix = TalrifenUtils.completePath(
				TalrifenUtils.completePath(
						"file://", prefix) , this.startupFilename);

		return prefix;
	}

	public void setStartupURL(String startupURL) {
		this.startupURL	= startupURL;
		
		if (startupURL != null) {
			this.storeStartupURL(startupURL);
		}
	}

	/**
	 * Startup Archive에서 데이터를 로드하기 위한 Service URL을 반환한다.
	 *
	 * @return	Service URL
	 * @see #setProjectURL(String)
	 */
	public String getProjectURL() {
		return projectURL;
	}

	/**
	 * Startup Archive에서 데이터를 로드하기 위한 Service URL을 설정한다.
	 * 
	 * @param projectURL	Service URL
	 */
	public void setProjectURL(String projectURL) {
		this.projectURL = projectURL;
		
		if (projectURL != null) {
			this.storeProjectURL(projectURL);
		}
	}

	/**
	 * Update Service URL을 반환한다.
	 *
	 * @return	Update Service URL
	 * @see #setUpdateURL(String)
	 */
	public String getUpdateURL() {
		return updateURL;
	}

	/**
	 * Update Service URL을 설정한다.
	 *
	 * @param updateURL	Update Service URL
	 * @see #getUpdateURL()
	 */
	public void setUpdateURL(String updateURL) {
		this.updateURL = updateURL;
		
		if (updateURL != null) {
			this.storeUpdateURL(updateURL);
		}
	}

	/**
	 * Bootstrap URL을 반환한다.
	 *
	 * @return	Bootstrap URL
	 * @see #setBootstrapURL(String)
	 */
	public String getBootstrapURL() {
		return bootstrapURL;
	}

	/**
	 * Bootstrap URL을 설정한다. direct 모드로 동작하지 않는다.
	 *
	 * @param bootstrapURL	Bootstrap URL
	 * @see #setBootstrapURL(String, boolean)
	 */
	public void setBootstrapURL(String bootstrapURL) {
		this.setBootstrapURL(bootstrapURL, false);
	}

	/**
	 * Bootstrap URL을 설정한다.
	 *
	 * @param bootstrapURL	Bootstrap URL
	 * @param direct Bootstrap URL을 사용하여 직접 실행한다.
	 * @see #setBootstrapURL(String)
	 */
	public void setBootstrapURL(String bootstrapURL, boolean direct) {
		this.bootstrapURL = bootstrapURL;

		// contentsURL is derived only when it is still unset. It becomes everything before the
		// last '/', so "dir/sub/start.json" gives "dir/sub". No '/' after the first character
		// leaves it unset. bootstrapURL must be non-null on this path, because the null check
		// below only guards persistence.
		if(this.contentsURL == null || this.contentsURL.length() <= 0) {
			int idx = bootstrapURL.lastIndexOf('/');
			if(idx>0) {
				this.contentsURL = bootstrapURL.substring(0, idx);
			}
		}

		this.setDirect(direct);

		if (bootstrapURL != null) {
			this.storeBootstrapURL(bootstrapURL);
		}
	}

	/**
	 * ADL URL을 반환한다.
	 * @deprecated {@linkplain #getADL()}
	 * @return	ADL URL
	 */
	@Deprecated
	public String getAdlURL() {
		return getADL();
	}

	/**
	 * ADL URL을 설정한다.
	 * 
	 * @deprecated {@linkplain #setADL(String)}
	 * @param adlURL ADL URL
	 */
	@Deprecated
	public void setAdlURL(String adlURL) {
		setADL(adlURL);
	}

	public String getADL() {
		return adlURL;
	}

	public void setADL(String adlURL) {
		this.adlURL = adlURL;
	}

	/**
	 * direct 모드 여부를 반환한다.
	 * 
	 * <pre>
	 *   true 일 경우 로컬파일 대신 설정한 bootstrapURL을 직접 참조한다.
	 *   {@linkplain #getParameterString()}의 반환 데이터를 변경한다.
	 * </pre>
	 * @return	true 일 경우 direct 모드이다.
	 */
	public boolean isDirect() {
		return direct;
	}

	/**
	 * direct 모드를 설정한다.
	 *
	 * @param direct bootstrapURL의 데이터를 직접 사용한다.
	 */
	public void setDirect(boolean direct) {
		this.direct = direct;
	}

	/**
	 * Worker 쓰레드의 개수를 반환한다.
	 * @return 쓰레드 수
	 */
	public int getThreadCount() {
		return this.threadCount;
	}

	/**
	 * Worker 쓰레드의 개수를 설정한다.
	 * @param threadCount 쓰레드 수
	 */
	public void setThreadCount(int threadCount) {
		// Values outside 3 to 10 are ignored silently, and the count stays 3 unless a valid value
		// was set.
		if(threadCount>=3 && threadCount<=10) {
			this.threadCount = threadCount;
		}
	}

	/**
	 * 원격 프로토콜
	 * @return
	 */
	public String getRPP() {
		return remoteProtocolAddress;
	}

	/**
	 * 원격 프로토콜
	 * @param remoteProtocolAddress
	 */
	public void setRPP(String remoteProtocolAddress) {
		this.remoteProtocolAddress = remoteProtocolAddress;
	}

	/**
	 * 디버깅 브랙
	 * @param breakOnStart
	 */
	public void setBRK(String breakOnStart) {
		this.breakOnStart = breakOnStart;
	}

	/**
	 * 디버깅 브랙
	 * @return
	 */
	public String getBRK() {
		return breakOnStart;
	}

	/**
	 * contentMode
	 * @return
	 */
	public boolean isContentMode() {
		return contentMode;
	}

	/**
	 * contentMode
	 * @param contentMode
	 */
	public void setContentMode(boolean contentMode) {
		this.contentMode = contentMode;
	}


	/**
	 * frame resource url(xfdl url)
	 * @return
	 */
	@Deprecated
	public String getFdlURL() {
		return getFDL();
	}

	@Deprecated
	public void setFdlURL(String fdlURL) {
		setFDL(fdlURL);
	}


	public String getFDL() {
		return fdlURL;
	}

	public void setFDL(String fdlURL) {
		this.fdlURL = fdlURL;
	}

	public String getContentsURL() {
		return contentsURL;
	}

	public void setContentsURL(String contentsURL) {
		this.contentsURL = contentsURL;
	}

	/**
	 * archive 파일 존재여부
	 * @return
	 */
	public boolean isExistArchive() {
		return existArchive;
	}

	private void setExistArchive(boolean existArchive) {
		this.existArchive = existArchive;
	}

	/**
	 * set archive assetManager
	 */
	public void setAssetManager(AssetManager assetManager) {
		this.assetManager = assetManager;
	}

	/**
	 * get archive assetManager
	 * @return
	 */
	public AssetManager getAssetManager() {
		return assetManager;
	}

	/**
	 * ArchiveInfo의 경로를 생성해서 반환한다.
	 *
	 * @return	ArchiveInfo의 경로
	 */
	public String getArchiveInfoPath() {
		String path = this.getLocalProjectPath();
		path = TalrifenUtils.completePath(path, "ArchiveInfo.xml");
		return path;
	}

	/**
	 * ArchiveInfo가 존재하는 지를 반환한다.
	 *
	 * @return	true - ArchiveInfo파일이 존재한다.
	 */
	public boolean existArchiveInfo() {
		String path = getArchiveInfoPath();

		return new File(path).exists();
	}

	/**
	 * 엔진을 초기화 하기 위한 Parameter 문자열을 생성한다.
	 * {@linkplain #getParameterString(boolean)} 와 유사한 기능을 수행한다.
	 * 이때 {@linkplain #isDirect()} 가 true 일 경우 파라미터 구성이 달라진다.
	 *
	 * @see #getParameterString(boolean)
	 * @see #setDirect(boolean)
	 * @see #isDirect()
	 * @return	Parameter 문자열
	 */
	public String getParameterString() {
		// Direct mode passes bootstrapURL itself to -S. Otherwise the bootstrap file under the
		// local project path is used.
		return getParameterString(!direct);
	}

	/**
	 * SkiaBackendType Setter
	 *
	 * @param skiaBackendType
	 */
	public void setSkiaBackendType(String skiaBackendType) {
		this.skiaBackendType = skiaBackendType;
	}

	/**
	 * SkiaBackendType Getter
	 *
	 * @return skiaBackendType
	 */
	public String getSkiaBackendType() {
		return skiaBackendType;
	}

	/**
	 * 엔진을 초기화 하기 위한 Parameter 문자열을 생성한다.
	 *
	 * @param useLocalFile	로컬 파일사용 여부, true의 경우 {@linkplain #getLocalProjectPath}경로를 기점으로 bootstrap을  사용하기 위한 파라미터를 설정한다.
	 * @see #getParameterString() 
	 * @see #getLocalProjectPath()
	 * @return				Parameter 문자열
	 */
	public String getParameterString(boolean useLocalFile) {
		String parameterString = null;

		String strDefaultBoot = getLocalProjectPath();
		strDefaultBoot = TalrifenUtils.completePath(
				TalrifenUtils.completePath(
						"file://", strDefaultBoot) , Constant.BOOTSTRAP_FILENAME);


		// A non-empty bootstrapURL selects bootstrap mode (-S). Otherwise the framework path and
		// startup URL are passed (-FJ/-X). The optional flags below are added only in bootstrap
		// mode.
		if (bootstrapURL != null && !bootstrapURL.isEmpty()) {
			String strConventionalBoot = null;
			strConventionalBoot = strDefaultBoot;
			if (!useLocalFile) {
				strConventionalBoot = getBootstrapURL();
			}

			if(projectURL != null && !projectURL.isEmpty()) {
				// Example: keyName "MyApp", no projectURL and 3 threads give -K "MyApp" -S
				// "<boot>" -THR 3, with -PJ "<projectURL>" inserted before -THR when projectURL is
				// set.
				parameterString = String.format("-K \"%s\" -S \"%s\" -PJ \"%s\" -THR %d", getKeyName(), strConventionalBoot, getProjectURL(), getThreadCount());
			} else {
				parameterString = String.format("-K \"%s\" -S \"%s\" -THR %d", getKeyName(), strConventionalBoot, getThreadCount());
			}

	        if(getScreenid() != null && !getScreenid().isEmpty()) {
	        	// The screen id is appended without quotes, unlike -RPP and -brk.
	        	parameterString = parameterString.concat(" -SCR ").concat(getScreenid());
	        }

	        if(getRPP() != null && !getRPP().isEmpty()) {
	        	parameterString = parameterString.concat(" -RPP ").concat("\"").concat(getRPP()).concat("\"");
	        }

	        if(getBRK() != null && !getBRK().isEmpty()) {
	        	parameterString = parameterString.concat(" -brk ").concat("\"").concat(getBRK()).concat("\"");
	        }

			// -VQ is added only in content mode, so its value is always "true". It is paired with
			// -i and the FDL URL, and skipped when no FDL URL is set.
			if(isContentMode() && fdlURL!=null && !fdlURL.isEmpty()) {
				parameterString = parameterString.concat(" -VQ ").concat("\"").concat(isContentMode() + "").concat("\"")
						.concat(" -i ").concat("\"").concat(getFDL()).concat("\"");
			}

			if(getSkiaBackendType() != null && !getSkiaBackendType().isEmpty()) {
				// The backend type is appended without quotes.
				parameterString = parameterString.concat(" -SkiaBackendType ").concat(getSkiaBackendType());
			}
		} else if(projectURL != null && !projectURL.isEmpty()) {
			/* projectURL이 있는 경우 framework 경로, startupURL과 함께 projectURL을 전달한다. */
			parameterString = String.format("-K \"%s\" -FJ \"%s\" -X \"%s\" -PJ \"%s\" -THR %d", getKeyName(), getFrameworkPath(), getStartupURL(), getProjectURL(), getThreadCount());
		} else {
			/* projectURL이 없는 경우 framework 경로와 startupURL 정보만으로 초기화 한다.  */
			parameterString = String.format("-K \"%s\" -FJ \"%s\" -X \"%s\" -THR %d", getKeyName(), getFrameworkPath(), getStartupURL(), getThreadCount());
		}

		return parameterString;
	}

	/**
	 * 애플리케이션 경로를 반환한다.
	 *
	 * @return 애플리케이션의 경로
	 * @see #getLocalProjectPath()
	 */
	public String getUserAppPath() {
		return getLocalProjectPath();
	}

	/**
	 * 애플리케이션을 설치하는 root 경로를 반환한다.
	 *
	 * @return 애플리케이션을 설치하는 root 경로
	 * @see #getLocalProjectPath()
	 */
	public String getInstallRootPath() {
		return getLocalProjectPath();
	}

	/**
	 * 앱의 내부 파일 경로에 keyname을 포함한 경로를 반환한다.
	 *
	 * @return 로컬프로젝트 패스
	 */
	public String getLocalProjectPath() {
		// Result is <filesDir>/<keyName>, so changing the key name moves every derived path:
		// framework, ArchiveInfo and bootstrap.
		String localPath = this.context.getFilesDir().getAbsolutePath();
		localPath = TalrifenUtils.completePath(localPath, keyName);
		return localPath;
	}

	/**
	 * target sdk version을 획득하는 method.
	 *
	 * @return target sdk version
	 */
	@Deprecated
	public int getTargetSdkVersion() {
		return Talrifen.getInstance().getTargetSdkVersion();
	}

	@Deprecated
	public boolean isPhone() {
		return Talrifen.getInstance().isPhone();
	}

	/**
	 * 메뉴 버튼이 있는지 확인하는 method
	 *
	 * @return True/False
	 */
	@Deprecated
	protected boolean hasMenuButton() {
		return Talrifen.getInstance().hasMenuButton();
	}

	/**
	 * Screen Id
	 * @param screenid
	 */
	public void setScreenid(String screenid) {
		this.screenid = screenid;
	}

	/**
	 * Screen Id
	 * @return
	 */
	public String getScreenid() {
		return screenid;
	}

	/**
	 * ArchiveInfo.xml 파일로부터 데이터를 로드한다.
	 *
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 * @throws IOException
	 * @see TalrifenTypeDefinition#load(File)
	 */
	public void loadTypeDefinition() throws ParserConfigurationException, SAXException, IOException {
		typeDefinition.load(new File(this.getArchiveInfoPath()));
	}

	/**
	 * 지정한 파일로부터 데이터를 로드한다.
	 *
	 * @param file
	 *            지정한 파일
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 * @throws IOException
	 * @see TalrifenTypeDefinition#load(File)
	 */
	public void loadTypeDefinition(File file) throws ParserConfigurationException, SAXException, IOException {
		typeDefinition.load(file);
	}

	/**
	 * 지정한 입력으로부터 데이터를 로드한다.
	 *
	 * @param inputSource
	 *            지정한 입력
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 * @throws IOException
	 * @see TalrifenTypeDefinition#load(InputSource)
	 */
	public void loadTypeDefinition(InputSource inputSource) throws ParserConfigurationException, SAXException, IOException {
		typeDefinition.load(inputSource);
	}

	/**
	 * 지정한 스트림으로부터 데이터를 로드한다.
	 *
	 * @param is
	 *            지정한 스트림
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 * @throws IOException
	 * @see TalrifenTypeDefinition#load(InputStream)
	 */
	public void loadTypeDefinition(InputStream is) throws ParserConfigurationException, SAXException, IOException {
		typeDefinition.load(is);
	}

	/**
	 * 지정한 URI로부터 데이터를 로드한다.
	 *
	 * @param uri
	 *            지정한 URI
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 * @throws IOException
	 * @see TalrifenTypeDefinition#load(String)
	 */
	public void loadTypeDefinition(String uri) throws ParserConfigurationException, SAXException, IOException {
		typeDefinition.load(uri);
	}

	/**
	 * 지정한 Android의 Resource 데이터로부터 데이터를 로드한다.
	 *
	 * @param parser
	 *            Android의 Reousrce 파서
	 * @throws XmlPullParserException
	 * @throws IOException
	 * @see TalrifenTypeDefinition#load(XmlResourceParser)
	 */
	public void loadTypeDefinition(XmlResourceParser parser) throws XmlPullParserException, IOException {
		typeDefinition.load(parser);
	}

	/**
	 * Error 정의 파일즐 로드한다.
	 *
	 * @param file
	 * 			  errordefine.xml 파일
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 * @throws IOException
	 */
	public void loadErrorDefine(File file) throws ParserConfigurationException, SAXException, IOException {
		errorDefine.load(file);
	}

	/**
	 * 지정한 입력으로부터 데이터를 로드한다.
	 *
	 * @param inputSource
	 *            지정한 입력
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 * @throws IOException
	 * @see TalrifenErrorDefinition#load(InputSource)
	 */
	public void loadErrorDefine(InputSource inputSource) throws ParserConfigurationException, SAXException, IOException {
		errorDefine.load(inputSource);
	}

	/**
	 * 지정한 스트림으로부터 데이터를 로드한다.
	 *
	 * @param is
	 *            지정한 스트림
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 * @throws IOException
	 * @see TalrifenErrorDefinition#load(InputStream)
	 */
	public void loadErrorDefine(InputStream is) throws ParserConfigurationException, SAXException, IOException {
		errorDefine.load(is);
	}

	/**
	 * 지정한 URI로부터 데이터를 로드한다.
	 *
	 * @param uri
	 *            지정한 URI
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 * @throws IOException
	 * @see TalrifenErrorDefinition#load(String)
	 */
	public void loadErrorDefine(String uri) throws ParserConfigurationException, SAXException, IOException {
		errorDefine.load(uri);
	}

	/**
	 * 지정한 Android의 Resource 데이터로부터 데이터를 로드한다.
	 *
	 * @param parser
	 *            Android의 Reousrce 파서
	 * @throws XmlPullParserException
	 * @throws IOException
	 * @see TalrifenErrorDefinition#load(XmlResourceParser)
	 */
	public void loadErrorDefine(XmlResourceParser parser) throws XmlPullParserException, IOException {
		errorDefine.load(parser);
	}

	/**
	 * bootstrap 정보를 처리한다.
	 * typeDefinition.fromBootstrap은 JSON 파일을 로딩 후
	 * 이를 해석하여 Resource를 구성한다.
	 * direct가 true 이면 bootstrapURL을, false 이면
	 * local의 bootstrap 파일을 해석/처리한다.
	 *
	 * @throws JSONException
	 * @throws IOException
	 */
	public void fromBootstrap() throws JSONException, IOException {
		String strDefaultBoot = this.getLocalProjectPath();
		strDefaultBoot = TalrifenUtils.completePath(
				TalrifenUtils.completePath(
						"file://", strDefaultBoot) , Constant.BOOTSTRAP_FILENAME);

		// direct 모드에서는 설정한 bootstrapURL로부터 정보를 획득한다.
		if(isDirect()) {
			// new URL throws MalformedURLException, an IOException, when bootstrapURL is null or
			// malformed.
			URL bootstrapURL = new URL(getBootstrapURL());
			typeDefinition.fromBootstrap(bootstrapURL);
		} else {
			URL bootstrapURL = new URL(strDefaultBoot);
			typeDefinition.fromBootstrap(bootstrapURL);
		}
	}

	/**
	 * 지정한 URL로부터 Bootstrap 데이터를 로드한다.
	 *
	 * @param url
	 *            지정한 URL
	 * @param readTimeout
	 *            read time out (milli seconds)
	 * @throws JSONException
	 * @throws IOException
	 * @see TalrifenTypeDefinition#fromBootstrap(URL, int)
	 */
	public void fromBootstrap(URL url, int readTimeout) throws JSONException, IOException {
		typeDefinition.fromBootstrap(url, readTimeout);
	}

	/**
	 * 지정한 파일로부터 Bootstrap 데이터를 로드한다.
	 *
	 * @param file
	 *            지정한 파일
	 * @throws JSONException
	 * @throws IOException
	 * @see TalrifenTypeDefinition#fromBootstrap(File)
	 */
	public void fromBootstrap(File file) throws JSONException, IOException {
		typeDefinition.fromBootstrap(file);
	}

	/**
	 * 지정한 스트림으로 부터 Bootstrap 데이터를 로드한다.
	 *
	 * @param is
	 *            지정한 스트림
	 * @throws JSONException
	 * @throws IOException
	 * @see TalrifenTypeDefinition#fromBootstrap(InputStream)
	 */
	public void fromBootstrap(InputStream is) throws JSONException, IOException {
		typeDefinition.fromBootstrap(is);
	}

	/**
	 * 새로운 Android용 Resource 파일 정보를 생성한다.
	 *
	 * @see Resource
	 * @return Android용 Resource 파일 객체
	 */
	public Resource newResource() {
		Resource resource = new Resource();
		return resource;
	}

	/**
	 * 지정한 파일로부터 Android용 Resource 파일 정보를 생성한다.
	 *
	 * @param file
	 *            Android용 Resource 파일 명
	 * @return Android용 Resource 파일 객체
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 * @throws IOException
	 * @see Resource#parse(File)
	 */
	public Resource parseResource(File file) throws ParserConfigurationException, SAXException, IOException {
		Resource resource = new Resource();
		resource.parse(file);
		return resource;
	}

	private void storeStartupURL(String startupURL) {
		SharedPreferences.Editor editor = context.getSharedPreferences(SHAREDPREFERENCES_ID, Context.MODE_PRIVATE).edit();
		editor.putString(PROPERTY_STARTUP_URL, startupURL);
		// commit writes synchronously on the calling thread, so the value is stored before the
		// setter returns.
		editor.commit();
	}

	private void storeProjectURL(String projectURL) {
		SharedPreferences.Editor editor = context.getSharedPreferences(SHAREDPREFERENCES_ID, Context.MODE_PRIVATE).edit();
		editor.putString(PROPERTY_PROJECT_URL, projectURL);
		editor.commit();
	}

	private void storeStartupFilename(String startupFilename) {
		SharedPreferences.Editor editor = context.getSharedPreferences(SHAREDPREFERENCES_ID, Context.MODE_PRIVATE).edit();
		editor.putString(PROPERTY_STARTUP_FILENAME, startupFilename);
		editor.commit();
	}

	private void storeUpdateURL(String updateURL) {
		SharedPreferences.Editor editor = context.getSharedPreferences(SHAREDPREFERENCES_ID, Context.MODE_PRIVATE).edit();
		editor.putString(PROPERTY_UPDATE_URL, updateURL);
		editor.commit();
	}

	private void storeBootstrapURL(String bootstrapURL) {
		SharedPreferences.Editor editor = context.getSharedPreferences(SHAREDPREFERENCES_ID, Context.MODE_PRIVATE).edit();
		editor.putString(PROPERTY_BOOTSTRAP_URL, bootstrapURL);
		editor.commit();
	}


	/** Android 애플리케이션이 사용하는 자원정보를 표현한다. */
	public class Resource {

		private SAXParserFactory parserFactory;
		private Map<String, Map<String, ResourceFile>> appFiles;
		private Map<String, Map<String, ResourceFile>> themeFiles;
		private Map<String, Map<String, ResourceFile>> serviceFiles;

		public Resource() {
			parserFactory = SAXParserFactory.newInstance();
			appFiles = new HashMap<String, Map<String, ResourceFile>>();
			themeFiles = new HashMap<String, Map<String, ResourceFile>>();
			serviceFiles = new HashMap<String, Map<String, ResourceFile>>();
		}
		public ResourceFile newAppResourceFile(String archiveFileName, String path, String fileName) {
			if (archiveFileName == null || path == null || fileName == null) {
				return null;
			}

			// The extension must follow a dot after the first character, compared without case.
			// "main.xadl" and "Main.XADL" go to the xadl slot. Every other name, including one
			// with no dot or a leading-dot name, goes to the xfdl slot.
			int index = fileName.lastIndexOf(".");
			String postfix = null;
			if (index > 0) {
				postfix = fileName.substring(index + 1);
			}

			boolean isXadl = false;
			if (postfix != null && postfix.equalsIgnoreCase("xadl")) {
				isXadl = true;
			}

			// Whatever the extension, a name goes into exactly one of the two slots, and the other
			// slot is null.
			return isXadl ? newAppResourceFile(archiveFileName, path, fileName, null) : newAppResourceFile(archiveFileName, path, null, fileName);
		}
		/**
		 * 애플리케이션 자원 파일 정보를 생성한다.
		 *
		 * @param archiveFileName	아카이브 파일 명
		 * @param path			애플리케이션 자원 파일의 경로
		 * @param xadl			XADL 파일 정보
		 * @param xfdl			FDL 파일 정보
		 * @see ResourceFile
		 * @return 새롭게 생성한 애플리케이션 자원 파일 객체
		 */
		public ResourceFile newAppResourceFile(String archiveFileName, String path, String xadl, String xfdl) {
			// Returns null and records nothing when the archive name or path is null, or when
			// neither xadl nor xfdl is given.
			if (archiveFileName == null || path == null) {
				return null;
			}

			if (xadl == null && xfdl == null) {
				return null;
			}

			ResourceFile resourceFile = new ResourceFile(path);
			resourceFile.setXadl(xadl);
			resourceFile.setXfdl(xfdl);

			// Within one archive, a second entry with the same path replaces the first.
			Map<String, ResourceFile> map = appFiles.get(archiveFileName);
			// 맵에서 해당하는 archivefile 명으로 구조를 차곡 차곡 쌓는다.
			if (map != null) {
				map.put(path, resourceFile);
			} else {
				map = new HashMap<String, ResourceFile>();
				map.put(path, resourceFile);
				appFiles.put(archiveFileName, map);
			}



			// A second cache name is recorded only when all of this holds: the path has a '/'
			// after its first character, the FDL text has "::" after its first character, the
			// second path segment ends in ".js", the path project differs from the FDL project,
			// and the segment minus ".js" equals the FDL file name. Example: path
			// "prj1/form1.xfdl.js" with xfdl "svc::form1.xfdl" gives serviceXfdl
			// "prj1::form1.xfdl". Segments after the second one are ignored.
			if (path.indexOf("/") > 0 && xfdl != null && xfdl.indexOf("::") > 0) {
				String p[] = path.split("/");
				String x[] = xfdl.split("::");

				String prjName 		= p[0];
				String scriptFileName 		= p[1];
				String xfdlPrjName 	= x[0];
				String xfdlFileName = x[1];

				if (scriptFileName.length() > 3 && scriptFileName.substring(scriptFileName.length() - 3).equals(".js")) {
					if (!prjName.equals(xfdlPrjName)) {
						if (xfdlFileName.equals(scriptFileName.substring(0, scriptFileName.length() - 3))) {
							resourceFile.setServiceXfdl(prjName+"::"+xfdlFileName);

							// serviceFiles is filled only here, so entries loaded by the SAX
							// handler never appear in it.
							map = serviceFiles.get(archiveFileName);
							if(map != null) {
								map.put(path, resourceFile);
							} else {
								map = new HashMap<String, ResourceFile>();
								map.put(path, resourceFile);
								serviceFiles.put(archiveFileName, map);
							}
						}
					}
				}
			}

			return resourceFile;
		}

		/**
		 * 테마 자원 파일 정보를 생성한다.
		 *
		 * @param archiveFileName	아카이브 파일 명
		 * @param path			테마 자원 파일의 경로
		 * @param size			테마 자원 파일의 크기
		 * @see ResourceFile
		 * @return 새롭게 생성한 테마 자원 파일 객체
		 */
		public ResourceFile newThemeResourceFile(String archiveFileName, String path, long size) {
			if (archiveFileName == null || path == null) {
				return null;
			}

			// The theme name is the text between THEME_RESOURCE and the next '/', and the rest of
			// the path is the file name. If no '/' follows the theme name, endIndex is -1 and
			// substring throws.
			int startIndex = path.indexOf(Constant.THEME_RESOURCE);
			startIndex += Constant.THEME_RESOURCE.length();
			int endIndex = path.indexOf('/', startIndex);
			String themeName = path.substring(startIndex, endIndex);
			String fileName = path.substring(endIndex + 1);

			ResourceFile resourceFile = new ResourceFile(fileName);
			resourceFile.setSize(size);

			// themeFiles is keyed by the theme name taken from the path, not by archiveFileName.
			// archiveFileName is used here only in the null check.
			Map<String, ResourceFile> map = themeFiles.get(themeName);
			if (map != null) {
				map.put(fileName, resourceFile);
			} else {
				map = new HashMap<String, ResourceFile>();
				map.put(fileName, resourceFile);
				themeFiles.put(themeName, map);
			}

			return resourceFile;
		}

		/**
		 * 애플리케이션의 자원 파일 Map을 반환한다.<br>
		 * 즉, 셋팅된 archiveFileName을 기준을 Map에 각 areaivefile별로
		 * 자원정보를 ResourceFile로 담아 Map자료구조에 보관한다.<br>
		 * <br>
		 * Map 구조(1).<br>
		 * <pre>
		 * Map{
		 *   "Map-Key[String:archiveFileName]" : "Map[String:path-key][ResourceFile:xadl/fdl value]"
		 * }
		 * </pre>
		 * @return 애플리케이션의 자원 파일 Map
		 */
		public Map<String, Map<String, ResourceFile>> getAppFiles() {
			return appFiles;
		}

		public void setAppFiles(Map<String, Map<String, ResourceFile>> appFiles) {
			this.appFiles = appFiles;
		}

		/**
		 * 테마 자원 파일 Map을 반환한다.
		 *
		 * @return 애플리케이션의 테마 파일 Map
		 */
		public Map<String, Map<String, ResourceFile>> getThemeFiles() {
			return themeFiles;
		}

		public void setThemeFiles(Map<String, Map<String, ResourceFile>> themeFiles) {
			this.themeFiles = themeFiles;
		}

		public Map<String, Map<String, ResourceFile>> getServiceFiles()
		{
			return serviceFiles;
		}

		protected void parse(File file) throws ParserConfigurationException, SAXException, IOException {
			// Each call builds a new parser and handler, so the handler's state flags start clear
			// every time.
			SAXParser parser = parserFactory.newSAXParser();
			ResourceDefaultHandler dataHandler = new ResourceDefaultHandler(this);
			parser.parse(file, dataHandler);
		}

		protected void parse(InputSource inputSource) throws ParserConfigurationException, SAXException, IOException {
			SAXParser parser = parserFactory.newSAXParser();
			ResourceDefaultHandler dataHandler = new ResourceDefaultHandler(this);
			parser.parse(inputSource, dataHandler);
		}

		protected void parse(InputStream is) throws ParserConfigurationException, SAXException, IOException {
			SAXParser parser = parserFactory.newSAXParser();
			ResourceDefaultHandler dataHandler = new ResourceDefaultHandler(this);
			parser.parse(is, dataHandler);
		}

		protected void parse(String uri) throws ParserConfigurationException, SAXException, IOException {
			SAXParser parser = parserFactory.newSAXParser();
			ResourceDefaultHandler dataHandler = new ResourceDefaultHandler(this);
			parser.parse(uri, dataHandler);
		}

		/**
		 * 지정한 파일로부터 Resource 정보를 로드한다.
		 *
		 * @param file
		 *            지정한 파일
		 * @throws ParserConfigurationException
		 * @throws SAXException
		 * @throws IOException
		 */
		public void load(File file) throws ParserConfigurationException, SAXException, IOException {
			parse(file);
		}

		/**
		 * 지정한 입력으로부터 Resource 정보를 로드한다.
		 *
		 * @param inputSource
		 *            지정한 입력
		 * @throws ParserConfigurationException
		 * @throws SAXException
		 * @throws IOException
		 */
		public void load(InputSource inputSource) throws ParserConfigurationException, SAXException, IOException {
			parse(inputSource);
		}

		/**
		 * 지정한 스트림으로부터 Resource 정보를 로드한다.
		 *
		 * @param is
		 *            지정한 스트림
		 * @throws ParserConfigurationException
		 * @throws SAXException
		 * @throws IOException
		 */
		public void load(InputStream is) throws ParserConfigurationException, SAXException, IOException {
			parse(is);
		}

		/**
		 * 지정한 URL로부터 Resource 정보를 로드한다.
		 *
		 * @param uri
		 *            지정한 URL
		 * @throws ParserConfigurationException
		 * @throws SAXException
		 * @throws IOException
		 */
		public void load(String uri) throws ParserConfigurationException, SAXException, IOException {
			parse(uri);
		}

		/**
		 * This method loads text contained file. The file should contain a map.
		 * (.files with xml content is not supported)
		 * Map text format should follow the form talrifen resource name + comma(",") + path
		 *
		 * e.g.
		 * talrifen:::form1.xfdl, project1/form1.xfdl
		 *
		 * @param archiveFileName archive filename
		 * @param archiveInfoTxtFile text file name
		 * @throws IOException
		 */
		public void appendAppFilesFromTextFile(String archiveFileName, File archiveInfoTxtFile) throws IOException {

			PushbackInputStream pbin = null;
			BufferedReader reader = null;
			try {
				// A leading UTF-8 byte order mark (EF BB BF) is dropped. Any other first three
				// bytes are pushed back so the first line is read whole. The pushback buffer is
				// exactly three bytes, so one unread of all three fits.
				byte[] bom = new byte[3];
				pbin = new PushbackInputStream(new FileInputStream(archiveInfoTxtFile), bom.length);
				pbin.read(bom, 0, bom.length);
				if (!((bom[0] == (byte)0xEF)
						&& (bom[1] == (byte)0xBB)
						&& (bom[2] == (byte)0xBF))) {
					pbin.unread(bom, 0, bom.length);
				}
				reader = new BufferedReader(new InputStreamReader(pbin));

				String line;
				while ((line = reader.readLine()) != null) {
					if(line != null && line.length() > 0) {
						// A line counts only when it splits into exactly two fields: the talrifen
						// resource name, then the path. Example: "talrifen:::form1.xfdl,
						// project1/form1.xfdl" stores path "project1/form1.xfdl" with resource
						// "talrifen:::form1.xfdl". Lines with no comma or with extra commas are
						// skipped.
						String p[] = line.split(",");
						if(p.length != 2) {
							continue;
						}

						String path = p[1].trim();
						String talrifenResource = p[0].trim();
						newAppResourceFile(archiveFileName, path, talrifenResource);
					}
				}
			} finally {
				// Closing the reader also closes the pushback and file streams under it.
				if (reader != null) {
					reader.close();
				}
			}
		}

		/**
		 * 지정한 파일로 Resource 파일 정보를 쓴다.
		 *
		 * @param file
		 *            지정한 파일
		 * @throws IOException
		 */
		public void writeTo(File file) throws IOException {
			OutputStreamWriter osw = null;
			try {
				osw = new OutputStreamWriter(new FileOutputStream(file), "utf-8");
				osw.write("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
				osw.write("<resource>\n");
				// For each path the FDL is written when present, otherwise the ADL. Entries with
				// neither are left out.
				if (appFiles.size() > 0) {
					for (String archiveFileName : appFiles.keySet()) {
						Map<String, ResourceFile> map = appFiles.get(archiveFileName);
						osw.write("<app-files archive-filename=\"" + archiveFileName + "\">\n");
						for (String key : map.keySet()) {
							ResourceFile resourceFile = map.get(key);
							String xfdl = resourceFile.getXfdl();
							if (xfdl != null && xfdl.length() > 0) {
								osw.write("<file path=\"" + key + "\" xfdl=\"" + xfdl + "\"/>\n");
							} else {
								xfdl = resourceFile.getXadl();
								if (xfdl != null && xfdl.length() > 0) {
									osw.write("<file path=\"" + key + "\" xadl=\"" + xfdl + "\"/>\n");
								}
							}
						}
						osw.write("</app-files>\n");
					}
				}

				if (themeFiles.size() > 0) {
					for (String archiveFilName : themeFiles.keySet()) {
						Map<String, ResourceFile> map = themeFiles.get(archiveFilName);
						osw.write("<theme-files archive-filename=\"" + archiveFilName + "\">\n");
						for (String key : map.keySet()) {
							ResourceFile resourceFile = map.get(key);
							osw.write("<file path=\"" + key + "\" size=\"" + resourceFile.getSize() + "\"/>\n");
						}
						osw.write("</theme-files>\n");
					}
				}
				osw.write("</resource>\n");
			} finally {
				if (osw != null) {
					// The writer is flushed before closing so buffered output reaches the file.
					osw.flush();
					osw.close();
				}
			}
		}

		/**
		 * 웹에서 접근하는 JavaScript 파일을 생성한다.
		 *
		 * @param file
		 *            JavaScript 파일명
		 * @throws IOException
		 * @see #buildJavaScript2(File)
		 */
		public void buildJavaScript(File file) throws IOException {
			OutputStreamWriter osw = null;
			try {
				osw = new OutputStreamWriter(new FileOutputStream(file), "utf-8");
				osw.write("application.files = new Array();\n");
				osw.write("application.theme = new Array();\n");
			    // When a map is empty, its block is skipped and the empty Array assignment written
			    // above is the only one.
			    if (appFiles.size() > 0) {
			    	osw.write("application.files = {\n");
			        Iterator<String> iarchiveFileName = appFiles.keySet().iterator();
			        while (iarchiveFileName.hasNext()) {
			          String archiveFileName = iarchiveFileName.next();
			          Map<String,ResourceFile> map = appFiles.get(archiveFileName);
			          Iterator<String> key = map.keySet().iterator();
			          while(key.hasNext()) {
			         	 String path = key.next();
			         	 ResourceFile resourceFile = map.get(path);
			         	 String xfdlName = resourceFile.getTalrifenResourceName();
			         	 if(xfdlName != null && xfdlName.length() > 0) {
			         		 // A comma follows every entry except the last entry of the last
			         		 // archive, so the object literal has no trailing comma.
			         		 if (iarchiveFileName.hasNext() || key.hasNext()) {
			         			 osw.write("\"" + xfdlName + "\":\"" + path + "\",\n");
			         		 } else {
			         			 osw.write("\"" + xfdlName + "\":\"" + path + "\"\n");
			         		 }
			         	 }
			          }
			        }
			        osw.write("};\n");
			    }

			    if (themeFiles.size() > 0) {
			    	osw.write("application.theme = {\n");
			        Iterator<String> iarchiveFileName = themeFiles.keySet().iterator();
			        while (iarchiveFileName.hasNext()) {
				          String archiveFileName = iarchiveFileName.next();
				          Map<String,ResourceFile> map = themeFiles.get(archiveFileName);
				          Iterator<String> key = map.keySet().iterator();
				          while(key.hasNext()) {
				         	 String path = key.next();
				         	 ResourceFile resourceFile = map.get(path);
				         	 if (iarchiveFileName.hasNext() || key.hasNext()) {
						       	osw.write("\"" + path + "\":\"" + resourceFile.getSize() + "\",\n");
							  } else {
								osw.write("\"" + path + "\":\"" + resourceFile.getSize() + "\"\n");
							  }
				          }
			        }
			        osw.write("};\n");
			    }
			} finally {
				if (osw != null) {
					osw.flush();
					osw.close();
				}
			}
		}

		
		/**
		 * 웹에서 접근하는 JavaScript 파일을 생성한다. talrifen 전용
		 *
		 * @param file
		 *            JavaScript 파일명
		 * @throws IOException
		 */
		public void buildJavaScript2(File file) throws IOException {
			OutputStreamWriter osw = null;
			try {
				osw = new OutputStreamWriter(new FileOutputStream(file), "utf-8");
				osw.write("(function() {\n");
				osw.write("if (talrifen) {\n");
			    if (appFiles.size() > 0) {
			        Iterator<String> iarchiveFileName = appFiles.keySet().iterator();
			        while (iarchiveFileName.hasNext()) {
			          String archiveFileName = iarchiveFileName.next();
			          Map<String,ResourceFile> map = appFiles.get(archiveFileName);
			          Iterator<String> key = map.keySet().iterator();
			          while(key.hasNext()) {
			         	 String path = key.next();
			         	 ResourceFile resourceFile = map.get(path);
			         	 String xfdlName = resourceFile.getTalrifenResourceName();
			         	 if(xfdlName != null && xfdlName.length() > 0) { 
			         		 osw.write("\ttalrifen._addLocalCacheUrl(\"" + xfdlName + "\");\n");
			         	 }
			          }
			        }
			    }

			    if (serviceFiles.size() > 0) {
			    	Iterator<String> iarchiveFileName = serviceFiles.keySet().iterator();
				    while (iarchiveFileName.hasNext()) {
					      String archiveFileName = iarchiveFileName.next();
					      Map<String,ResourceFile> map = serviceFiles.get(archiveFileName);
					      Iterator<String> key = map.keySet().iterator();
					      while(key.hasNext()) {
					     	 String path = key.next();
					     	ResourceFile resourceFile = map.get(path);
					     	 String xfdlName = resourceFile.getServiceXfdl();
					     	 if(xfdlName != null && xfdlName.length() > 0) {
					     		osw.write("\ttalrifen._addLocalCacheUrl(\"" + xfdlName + "\");\n");
					     	 }
					      }
				    }
			    }

			    if (themeFiles.size() > 0) {
			        Iterator<String> iarchiveFileName = themeFiles.keySet().iterator();
				    while (iarchiveFileName.hasNext()) {
					      String archiveFileName = iarchiveFileName.next();
					      Map<String,ResourceFile> map = themeFiles.get(archiveFileName);
					      
					      // The key is cut at its first dot, so "blue.xtheme" is registered as
					      // "blue". A key whose only dot is at index 0 is kept whole.
					      int offset = archiveFileName.indexOf('.');
					      if(offset > 0) {
					    	  archiveFileName = archiveFileName.substring(0, archiveFileName.indexOf('.'));
					      }
					      osw.write("\ttalrifen._addLocalCacheUrl(\"" + archiveFileName + "\");\n");
					      
					      Iterator<String> key = map.keySet().iterator();
					      while(key.hasNext()) {
					    	 String path = key.next();
					     	 ResourceFile resourceFile = map.get(path);
					     	 String themePath = resourceFile.getPath();
					     	 if(themePath != null && themePath.length() > 0) {
					     		osw.write("\ttalrifen._addLocalCacheUrl(\"theme://" + themePath + "\");\n");
					     	 }
					      }
				    }
			    }
			    
			    // The wait image is registered on every run, even when all maps are empty.
			    osw.write("\ttalrifen._addLocalCacheUrl(\"./talrifen17lib/resources/images/waitimage.gif\");\n");
			    
				osw.write("}\n");
				osw.write("})();\n");
			} finally {
				if (osw != null) {
					osw.flush();
					osw.close();
				}
			}
		}
		
		/**
		 * 지정한 PrintStream으로 Resource 파일 정보를 쓴다.
		 *
		 * @param ps
		 *            지정한 PrintStream
		 */
		protected void print(PrintStream ps) {
			ps.println("=== Resource");
			if (appFiles.size() > 0) {
				ps.println("--- app files");
				for (String archiveFileName : appFiles.keySet()) {
					Map<String, ResourceFile> map = appFiles.get(archiveFileName);
					ps.println("   --- " + archiveFileName);
					for (String key : map.keySet()) {
					ps.println("   \"" + key + "\", \"" + map.get(key).getTalrifenResourceName() + "\"");
					}
				}
			}

			if (themeFiles.size() > 0) {
				ps.println("--- theme files");
				for (String archiveFileName : themeFiles.keySet()) {
					Map<String, ResourceFile> map = themeFiles.get(archiveFileName);
					ps.println("   --- " + archiveFileName);
					for (String key : map.keySet()) {
						ps.println("   \"" + key + "\" : " + map.get(key).getSize());
					}
				}
			}
		}

		protected class ResourceDefaultHandler extends DefaultHandler2 {
			private Resource resource;
			private boolean startedResource;
			private boolean startedAppFiles;
			private String archiveFileName;
			private boolean startedThemeFiles;
			private boolean startedFile;

			public ResourceDefaultHandler(Resource resource) {
				this.resource = resource;
			}

			public Resource getResource() {
				return this.resource;
			}

			@Override
			public void endDocument() throws SAXException {
			}

			@Override
			public void endElement(String uri, String localName, String qName) throws SAXException {
				if (startedResource) {
					if (startedAppFiles) {
						if (startedFile && qName.compareToIgnoreCase(Constant.FILE) == 0) {
							startedFile = false;
						} else if (qName.compareToIgnoreCase(Constant.APP_FILES) == 0) {
							// archiveFileName is cleared when the group closes, so files after the
							// group cannot attach to it.
							startedAppFiles = false;
							archiveFileName = null;
						}
					} else if (startedThemeFiles) {
						if (startedFile && qName.compareToIgnoreCase(Constant.FILE) == 0) {
							startedFile = false;
						} else if (qName.compareToIgnoreCase(Constant.THEME_FILES) == 0) {
							startedThemeFiles = false;
							archiveFileName = null;
						}
					} else {
						if (qName.compareToIgnoreCase(Constant.RESOURCE) == 0) {
							startedResource = true;
						}
					}
				}
			}

			@Override
			public void startDocument() throws SAXException {
				startedResource = false;
				startedAppFiles = false;
				startedThemeFiles = false;
				startedFile = false;
			}

			@Override
			public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
				// The handler tracks one level of nesting: resource, then app-files or
				// theme-files, then file. A file element is handled only inside a group, and only
				// one is open at a time.
				if (startedResource) {
					if (startedAppFiles) {
						if (!startedFile && qName.compareToIgnoreCase(Constant.FILE) == 0) {
							String path = attributes.getValue(Constant.PATH);
							String xfdl = attributes.getValue(Constant.XFDL);
							String xadl = attributes.getValue(Constant.XADL);

							// A file inside a group with no archive-filename attribute is dropped,
							// and startedFile stays false.
							if (archiveFileName == null || archiveFileName.length() <= 0) {
								return;
							}

							startedFile = true;
							ResourceFile resourceFile = new ResourceFile(path);
							if (xfdl != null && xfdl.length() > 0) {
								resourceFile.setXfdl(xfdl);
							}

							if (xadl != null && xadl.length() > 0) {
								resourceFile.setXadl(xadl);
							}

							// The group's map was created when the group started, so this put
							// succeeds whenever the group has a name.
							Map<String, ResourceFile> map = resource.getAppFiles().get(archiveFileName);
							if (map != null) {
								map.put(path, resourceFile);
							}
						}
					} else if (startedThemeFiles) {
						if (!startedFile && qName.compareToIgnoreCase(Constant.FILE) == 0) {
							String path = attributes.getValue(Constant.PATH);
							String size = attributes.getValue(Constant.SIZE);

							if (archiveFileName == null || archiveFileName.length() <= 0) {
								return;
							}

							startedFile = true;
							ResourceFile resourceFile = new ResourceFile(path);
							if (size != null && size.length() > 0) {
								// A size that is not a number throws NumberFormatException out of
								// parse.
								resourceFile.setSize(Long.parseLong(size));
							}

							Map<String, ResourceFile> map = resource.getThemeFiles().get(archiveFileName);
							if (map != null) {
								map.put(path, resourceFile);
							}
						}
					} else {
						if (!startedAppFiles && qName.compareToIgnoreCase(Constant.APP_FILES) == 0) {
							startedAppFiles = true;
							archiveFileName = attributes.getValue(Constant.ARCHIVE_FILENAME);
							// A later group with the same archive-filename replaces the earlier
							// group's map and its entries.
							resource.getAppFiles().put(archiveFileName, new HashMap<String, ResourceFile>());
						} else if (!startedThemeFiles && qName.compareToIgnoreCase(Constant.THEME_FILES) == 0) {
							startedThemeFiles = true;
							archiveFileName = attributes.getValue(Constant.ARCHIVE_FILENAME);
							resource.getThemeFiles().put(archiveFileName, new HashMap<String, ResourceFile>());
						}
					}
				} else {
					if (!startedResource && qName.compareToIgnoreCase(Constant.RESOURCE) == 0) {
						startedResource = true;
					}
				}
			}
		}
	}

	/** Resource앱의 리소스 정보 정보 */
	public class ResourceFile {
		private String path;
		private String xfdl;
		private String serviceXfdl;
		private String xadl;
		private long size;

		public ResourceFile(String path) {
			this.path = path;
		}

		/**
		 * 파일 경로를 반환한다.
		 *
		 * @return 파일 경로
		 */
		public String getPath() {
			return path;
		}

		/**
		 * 파일 경로를 설정한다.
		 *
		 * @param path
		 *            파일 경로
		 */
		public void setPath(String path) {
			this.path = path;
		}

		/**
		 * FDL 정보 ("프로젝트명::FDL명")를 반환한다.
		 *
		 * @return FDL 정보 ("프로젝트명::FDL명")
		 */
		public String getXfdl() {
			return xfdl;
		}

		/**
		 * FDL 정보("프로젝트명::FDL명")를 설정한다.
		 *
		 * @param xfdl
		 *            FDL 정보 ("프로젝트명::FDL명")
		 */
		public void setXfdl(String xfdl) {
			this.xfdl = xfdl;
		}

		/**
		 * XADL 정보("프로젝트명::XADL명")를 반환한다.
		 *
		 * @return XADL 정보("프로젝트명::XADL명")
		 */
		public String getXadl() {
			return xadl;
		}
		/**
		 * XADL 정보("프로젝트명::XADL명")를 설정한다.
		 *
		 * @param xadl
		 *            XADL 정보("프로젝트명::XADL명")
		 */
		public void setXadl(String xadl) {
			this.xadl = xadl;
		}

		/**
		 * 서비스명:파일명 형식을 설정한다.
		 *
		 * @param serviceXfdl xfdl정보
		 */
		public void setServiceXfdl(String serviceXfdl) {
			this.serviceXfdl = serviceXfdl;
		}

		/**
		 * 해당 서비스의 XFDL 이름을 가져온다.
		 *
		 * @return 서비스 xfdl 명
		 */
		public String getServiceXfdl() {
			return this.serviceXfdl;
		}

		/**
		 * 파일의 크기를 반환한다.
		 *
		 * @return 파일의 크기
		 */
		public long getSize() {
			return size;
		}
		/**
		 * 파일의 크기를 설정한다.
		 *
		 * @param size
		 *            파일의 크기
		 */
		public void setSize(long size) {
			this.size = size;
		}

		/**
		 * talrifen 리소스의 이름을 반환한다.
		 * xfdl 정보가 있으면 이를 반환하고 아니면 xadl 정보를 반환한다.
		 *
		 * @return talrifen 리소스 정보
		 *
		 */
		public String getTalrifenResourceName() {
			// The FDL name takes priority, and the ADL name is the fallback. The result is null
			// when neither is set.
			if (xfdl != null && xfdl.length() > 0) {
				return xfdl;
			} else {
				return xadl;
			}
		}
	}
}
