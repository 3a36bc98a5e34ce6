// Stand-in for the support library's ActionBar, passed to the framework ActionBar. a() and b() are
// calls whose meaning the app's code does not show; they change nothing.
package android.support.v7.app;

public class ActionBar {
    private final android.app.ActionBar actionBar;

    ActionBar(android.app.ActionBar actionBar) {
        this.actionBar = actionBar;
    }

    public void a() {
    }

    public void b() {
    }

    /** Shows Up. */
    public void a(boolean enabled) {
        actionBar.setDisplayHomeAsUpEnabled(enabled);
    }

    /** Shows the title. */
    public void b(boolean enabled) {
        actionBar.setDisplayShowTitleEnabled(enabled);
    }

    /** Shows the custom view. */
    public void c(boolean enabled) {
        actionBar.setDisplayShowCustomEnabled(enabled);
    }

    /** Sets the title. */
    public void a(int titleResId) {
        actionBar.setTitle(titleResId);
    }
}
