package com.talrifen;

import java.util.List;

/**
 * Checks the resources of a bootstrap against the installed ArchiveInfo.xml and fetches them.
 * The sync methods add the outdated resources to the given list and return it.
 */
public interface TalrifenUpdateHandler {

	public void setTimeout(int timeout);

	/** Reads the bootstrap at the given URL. */
	public List<TalrifenUpdateResource> sync(String url, List<TalrifenUpdateResource> newResourceList) throws TalrifenUpdateException;

	/** Reads a bootstrap file on this device. */
	public List<TalrifenUpdateResource> syncFromLocal(String filePath, List<TalrifenUpdateResource> newResourceList) throws TalrifenUpdateException;

	/** Reads the bootstrap bundled in the assets' archive folder. */
	public List<TalrifenUpdateResource> syncFromAsset(String filePath, List<TalrifenUpdateResource> newResourceList) throws TalrifenUpdateException;

	/** Downloads the resource into targetDir; true when it was fetched. */
	public boolean download(TalrifenUpdateResource resource, String targetDir) throws TalrifenUpdateException;

	/** Called once a resource has been installed. */
	public void success(TalrifenUpdateResource resource) throws TalrifenUpdateException;
}
