/*
 * Stand-in for the code protector's runtime, not the real thing. The protected method bodies are
 * hidden and are not rebuilt here: every call returns Java's default value.
 */
package yaq;

public final class pro {
    private pro() {
    }

    public static void getVresult(int id, int kind, Object... args) {
    }

    public static boolean getZresult(int id, int kind, Object... args) {
        return false;
    }

    public static int getIresult(int id, int kind, Object... args) {
        return 0;
    }

    public static Object getobjresult(int id, int kind, Object... args) {
        return null;
    }
}
