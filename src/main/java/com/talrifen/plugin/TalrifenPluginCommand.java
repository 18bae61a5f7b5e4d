package com.talrifen.plugin;

import org.json.JSONObject;

/**
 * One call of a plugin method, queued by TalrifenPluginManager and run on its worker thread.
 */
public class TalrifenPluginCommand {
	private TalrifenPlugin plugin;
	private String action;
	private JSONObject parameters;

	public TalrifenPluginCommand(TalrifenPlugin plugin, String action, JSONObject parameters) {
		this.plugin = plugin;
		this.action = action;
		this.parameters = parameters;
	}

	public void execute() {
		plugin.execute(action, parameters);
	}

	/**
	 * Drops the references once the command has run, so a finished command holds nothing.
	 */
	public void release() {
		plugin = null;
		action = null;
		parameters = null;
	}
}
