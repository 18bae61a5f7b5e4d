package com.talrifen;

import com.talrifen.util.Constant;

import java.io.IOException;
import java.io.PrintStream;
import java.io.Writer;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The update entry of a type definition (the "Android" object of a bootstrap, the Item element of
 * ArchiveInfo.xml): where and how to update, and its OS entries by type.
 */
public class TalrifenUpdateItem {

	private String systemType;
	private String url;
	private int timeout = 30;
	private int retry = 0;
	private String autoupdate = "auto";
	private String engineURL;
	private String engineSetupKey;
	private String engineVersion;
	private String updatetype = "update";

	private final Map<String, TalrifenUpdateOS> updateOSs = new LinkedHashMap<String, TalrifenUpdateOS>();

	/** Creates an item and makes it the update item of the type definition. */
	public static TalrifenUpdateItem newInstance(TalrifenTypeDefinition typeDefinition) {
		TalrifenUpdateItem item = new TalrifenUpdateItem();
		typeDefinition.setUpdateItem(item);
		return item;
	}

	void addUpdateOS(TalrifenUpdateOS updateOS) {
		updateOSs.put(updateOS.getType(), updateOS);
	}

	public void setSystemType(String systemType) {
		this.systemType = systemType;
	}

	public String getURL() {
		return url;
	}

	public void setURL(String url) {
		this.url = url;
	}

	public int getTimeout() {
		return timeout;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	public int getRetry() {
		return retry;
	}

	public void setRetry(int retry) {
		this.retry = retry;
	}

	/** "auto" checks the bootstrap URL on every start. */
	public String getAutoupdate() {
		return autoupdate;
	}

	public void setAutoupdate(String autoupdate) {
		this.autoupdate = autoupdate;
	}

	public void setEngineURL(String engineURL) {
		this.engineURL = engineURL;
	}

	public void setEngineSetupKey(String engineSetupKey) {
		this.engineSetupKey = engineSetupKey;
	}

	public void setEngineVersion(String engineVersion) {
		this.engineVersion = engineVersion;
	}

	/** "update", "local" or "server". */
	public String getUpdatetype() {
		return updatetype;
	}

	public void setUpdatetype(String updatetype) {
		this.updatetype = updatetype;
	}

	/** OS entries by their type, "common" and "all" among them when the definition has them. */
	public Map<String, TalrifenUpdateOS> getUpdateOSs() {
		return updateOSs;
	}

	/**
	 * Adds to resources, in definition order, the resources of the OS entries that apply to this
	 * device: "common" and "all", and an entry named exactly as its OS or its model.
	 */
	public List<TalrifenUpdateResource> lookup(String osType, String deviceType, List<TalrifenUpdateResource> resources) {
		for (TalrifenUpdateOS updateOS : updateOSs.values()) {
			String type = updateOS.getType();
			if (type.equalsIgnoreCase(Constant.COMMON) || type.equalsIgnoreCase(Constant.ALL)
					|| type.equalsIgnoreCase(osType) || type.equalsIgnoreCase(deviceType)) {
				resources.addAll(updateOS.getResources());
			}
		}
		return resources;
	}

	/** Writes the Item element of ArchiveInfo.xml, in the form TalrifenTypeDefinition.load reads. */
	public void writeTo(Writer writer) throws IOException {
		writer.write("\t\t<" + Constant.ITEM);
		attribute(writer, Constant.SYSTEMTYPE, systemType);
		attribute(writer, Constant.URL, url);
		attribute(writer, Constant.TIMEOUT, String.valueOf(timeout));
		attribute(writer, Constant.RETRY, String.valueOf(retry));
		attribute(writer, Constant.AUTOUPDATE, autoupdate);
		attribute(writer, Constant.ENGINEURL, engineURL);
		attribute(writer, Constant.ENGINESETUPKEY, engineSetupKey);
		attribute(writer, Constant.ENGINEVERSION, engineVersion);
		attribute(writer, Constant.UPDATETYPE, updatetype);
		writer.write(">\n");

		for (TalrifenUpdateOS updateOS : updateOSs.values()) {
			writer.write("\t\t\t<" + Constant.OS);
			attribute(writer, Constant.TYPE, updateOS.getType());
			attribute(writer, Constant.URL, updateOS.getOwnURL());
			attribute(writer, Constant.TIMEOUT, String.valueOf(updateOS.getTimeout()));
			attribute(writer, Constant.RETRY, String.valueOf(updateOS.getRetry()));
			attribute(writer, Constant.ENGINEURL, updateOS.getEngineURL());
			attribute(writer, Constant.ENGINESETUPKEY, updateOS.getEngineSetupKey());
			attribute(writer, Constant.ENGINEVERSION, updateOS.getEngineVersion());
			writer.write(">\n");

			for (TalrifenUpdateResource resource : updateOS.getResources()) {
				writer.write("\t\t\t\t<" + Constant.RESOURCE);
				attribute(writer, Constant.TYPE, resource.getType());
				attribute(writer, Constant.FILE, resource.getFile());
				attribute(writer, Constant.TARGETPATH, resource.getTargetPath());
				attribute(writer, Constant.VERSION, resource.getVersion());
				attribute(writer, Constant.FAILPASS, String.valueOf(resource.isFailpass()));
				writer.write("/>\n");
			}

			writer.write("\t\t\t</" + Constant.OS + ">\n");
		}

		writer.write("\t\t</" + Constant.ITEM + ">\n");
	}

	private static void attribute(Writer writer, String name, String value) throws IOException {
		if (value == null) return;
		writer.write(" " + name + "=\"" + value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;") + "\"");
	}

	public void print(String indent, PrintStream out) {
		out.println(indent + "Item systemtype=" + systemType + " url=" + url + " timeout=" + timeout + " retry=" + retry
				+ " autoupdate=" + autoupdate + " updatetype=" + updatetype);
		for (TalrifenUpdateOS updateOS : updateOSs.values()) {
			out.println(indent + indent + "Os type=" + updateOS.getType() + " url=" + updateOS.getURL()
					+ " timeout=" + updateOS.getTimeout() + " retry=" + updateOS.getRetry());
			for (TalrifenUpdateResource resource : updateOS.getResources()) {
				out.println(indent + indent + indent + "Resource type=" + resource.getType() + " file=" + resource.getFile()
						+ " targetpath=" + resource.getTargetPath() + " version=" + resource.getVersion() + " failpass=" + resource.isFailpass());
			}
		}
	}
}
