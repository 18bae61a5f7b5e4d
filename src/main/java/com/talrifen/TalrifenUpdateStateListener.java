package com.talrifen;

import java.util.EventListener;

/**
 * Receives the progress of an update from TalrifenUpdateManager.fireUpdateState.
 */
public interface TalrifenUpdateStateListener extends EventListener {

	public void update(TalrifenUpdateStateEvent event);
}
