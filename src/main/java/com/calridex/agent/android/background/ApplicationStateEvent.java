package com.calridex.agent.android.background;

import java.util.EventObject;

/**
 * Event to signify a change in the application state.
 */
public class ApplicationStateEvent extends EventObject {
    /**
     * EventObject is Serializable, so this pins the serialized form's version.
     */
    private static final long serialVersionUID = 1L;

    public ApplicationStateEvent(Object source) {
        super(source);
    }
}
