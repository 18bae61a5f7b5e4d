package com.talrifen;

import java.util.EventObject;

/**
 * One step of an update: its stage, the resource it concerns (null for stages that cover all of
 * them) and the percent done of that stage.
 */
public class TalrifenUpdateStateEvent extends EventObject {

	public static enum StateType {
		SYNCHRONIZE, DOWNLOAD, DECOMPRESS, PROCESS
	}

	private final StateType type;
	private final TalrifenUpdateResource resource;
	private final int status;

	public TalrifenUpdateStateEvent(Object source, StateType type, TalrifenUpdateResource resource, int status) {
		super(source);
		this.type = type;
		this.resource = resource;
		this.status = status;
	}

	public StateType getType() {
		return type;
	}

	public TalrifenUpdateResource getResource() {
		return resource;
	}

	public int getStatus() {
		return status;
	}
}
