package com.qq.e.comm.plugin.adstatus;

/**
 * Chooses the flow's path and checks the activity against the known home page.
 */
final class GateEvaluator {
    private GateEvaluator() {
    }

    /** 1 when a home page is known, else 2. */
    static int pathOf(String home) {
        return home != null && home.length() > 0 ? 1 : 2;
    }

    /** On path 1 only the home page passes (0), any other activity gives 215; other paths pass. */
    static int evaluate(int path, String home, String activityName) {
        if (path != 1) {
            return 0;
        }
        return home != null && home.length() > 0 && home.equals(activityName) ? 0 : 215;
    }
}
