package com.talrifen;

import com.talrifen.util.Constant;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * One file of an OS entry: its type (Engine, File, Module, Theme, Resource ...), its file name
 * under the entry's URL, where it goes under the local project path and its version.
 */
public class TalrifenUpdateResource {

	private final String type;
	private final String file;
	private final TalrifenUpdateOS updateOS;
	private String targetPath = "";
	private String version;
	private boolean failpass;

	private TalrifenUpdateResource(String type, String file, TalrifenUpdateOS updateOS) {
		this.type = type;
		this.file = file;
		this.updateOS = updateOS;
	}

	/** Creates a resource and adds it to the OS entry. */
	public static TalrifenUpdateResource newInstance(String type, String file, TalrifenUpdateOS updateOS) {
		TalrifenUpdateResource resource = new TalrifenUpdateResource(type, file, updateOS);
		updateOS.addResource(resource);
		return resource;
	}

	public String getType() {
		return type;
	}

	public String getFile() {
		return file;
	}

	/** The file's name without its folders and extension, e.g. "theme" for "theme.zip". */
	public String getFilename() {
		String name = file.substring(file.lastIndexOf('/') + 1);
		int dot = name.lastIndexOf('.');
		return dot > 0 ? name.substring(0, dot) : name;
	}

	public TalrifenUpdateOS getUpdateOS() {
		return updateOS;
	}

	/**
	 * The file under its OS entry's URL. A relative URL ("./update/...") is taken from the folder
	 * of the bootstrap URL.
	 */
	public String getURL() {
		String base = updateOS.getURL();
		String url = (base == null || base.length() == 0) ? file : (base.endsWith("/") ? base + file : base + "/" + file);

		TalrifenResourceManager resourceManager = TalrifenResourceManager.getInstance();
		if (resourceManager != null && resourceManager.getBootstrapURL() != null) {
			try {
				url = new URL(new URL(resourceManager.getBootstrapURL()), url).toString();
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
		}
		return url;
	}

	public String getTargetPath() {
		return targetPath;
	}

	public void setTargetPath(String targetPath) {
		this.targetPath = targetPath;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public boolean isFailpass() {
		return failpass;
	}

	public void setFailpass(boolean failpass) {
		this.failpass = failpass;
	}

	public boolean isEngine() {
		return Constant.ENGINE.equalsIgnoreCase(type);
	}

	/** A zip file, unpacked under the target path when installed. */
	public boolean isArchived() {
		return file.toLowerCase().endsWith(".zip");
	}

	public boolean isTheme() {
		return Constant.THEME.equalsIgnoreCase(type);
	}

	public boolean isTypeResource() {
		return Constant.TYPE_RESOURCE.equalsIgnoreCase(type);
	}
}
