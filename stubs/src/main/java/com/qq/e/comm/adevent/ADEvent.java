/*
 * Stand-in for the ad SDK's event type, not the real thing: a type code and its parameters.
 */
package com.qq.e.comm.adevent;

public class ADEvent {
    private final int type;
    private final Object[] params;

    public ADEvent(int type, Object... params) {
        this.type = type;
        this.params = params;
    }

    public int getType() {
        return type;
    }

    /** The first parameter of that class, or null. */
    public <T> T getParam(Class<T> cls) {
        for (Object param : params) {
            if (cls.isInstance(param)) {
                return cls.cast(param);
            }
        }
        return null;
    }
}
