package com.talrifen;

import java.util.ArrayList;
import java.util.List;

/**
 * An OS entry of an update item ("common", "all" or a named OS): where its resources are and how
 * long and how often to try for them.
 */
public class TalrifenUpdateOS {

	private final String type;
	private final TalrifenUpdateItem updateItem;
	private String url;
	private int timeout;
	private int retry;
	private String engineURL;
	private String engineSetupKey;
	private String engineVersion;

	private final List<TalrifenUpdateResource> resources = new ArrayList<TalrifenUpdateResource>();

	private TalrifenUpdateOS(String type, TalrifenUpdateItem updateItem) {
		this.type = type;
		this.updateItem = updateItem;
		// without values of its own the entry keeps the item's timeout and retry
		this.timeout = updateItem.getTimeout();
		this.retry = updateItem.getRetry();
	}

	/** Creates an OS entry and adds it to the item under its type. */
	public static TalrifenUpdateOS newInstance(String type, TalrifenUpdateItem updateItem) {
		TalrifenUpdateOS updateOS = new TalrifenUpdateOS(type, updateItem);
		updateItem.addUpdateOS(updateOS);
		return updateOS;
	}

	void addResource(TalrifenUpdateResource resource) {
		resources.add(resource);
	}

	public String getType() {
		return type;
	}

	public List<TalrifenUpdateResource> getResources() {
		return resources;
	}

	/** The entry's own URL, or the item's when it has none. */
	public String getURL() {
		return url != null ? url : updateItem.getURL();
	}

	String getOwnURL() {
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

	public String getEngineURL() {
		return engineURL;
	}

	public void setEngineURL(String engineURL) {
		this.engineURL = engineURL;
	}

	public String getEngineSetupKey() {
		return engineSetupKey;
	}

	public void setEngineSetupKey(String engineSetupKey) {
		this.engineSetupKey = engineSetupKey;
	}

	public String getEngineVersion() {
		return engineVersion;
	}

	public void setEngineVersion(String engineVersion) {
		this.engineVersion = engineVersion;
	}
}
