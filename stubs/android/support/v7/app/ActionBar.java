/*
 * Stand-in for the support library's android.support.v7.app.ActionBar, under the short member names
 * the app calls, handed on to the framework android.app.ActionBar.
 */
package android.support.v7.app;

public class ActionBar {
    private final android.app.ActionBar actionBar;

    ActionBar(android.app.ActionBar actionBar) {
        this.actionBar = actionBar;
    }

    /** No caller shows this member's work: it does nothing. */
    public void a() {
    }

    /** No caller shows this member's work: it does nothing. */
    public void b() {
    }

    public void a(int titleId) {
        actionBar.setTitle(titleId);
    }

    /** Shows the up arrow. */
    public void a(boolean enabled) {
        actionBar.setDisplayHomeAsUpEnabled(enabled);
    }

    /** Shows the title. */
    public void b(boolean enabled) {
        actionBar.setDisplayShowTitleEnabled(enabled);
    }

    /** Shows the logo in place of the icon. */
    public void c(boolean enabled) {
        actionBar.setDisplayUseLogoEnabled(enabled);
    }
}
