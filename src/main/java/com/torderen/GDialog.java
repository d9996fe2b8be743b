package com.torderen;

/**
 * An in-game dialog. At most one is shown at a time; back closes it first.
 */
public class GDialog {
    private static volatile GDialog shown;

    public static GDialog getShown() {
        return shown;
    }

    /** Closes this dialog. Returns false when it was not shown. */
    public boolean close() {
        if (shown != this) return false;
        shown = null;
        return true;
    }

    /** Back pressed while this dialog is shown: it closes. */
    public boolean handleBack(boolean force, boolean animate) {
        return close();
    }
}
