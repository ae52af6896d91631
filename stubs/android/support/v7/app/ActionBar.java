// Stand-in for the support library's ActionBar: only the members this app calls (kept under
// their obfuscated letters), wrapping android.app.ActionBar. The tree shows only what a(boolean),
// b(boolean) and a(CharSequence) must do; a(), b() and c(boolean) have no visible effect.
package android.support.v7.app;

public class ActionBar {

    private final android.app.ActionBar bar;

    ActionBar(android.app.ActionBar bar) {
        this.bar = bar;
    }

    /** No visible effect. */
    public void a() {
    }

    /** No visible effect. */
    public void b() {
    }

    /** No visible effect. */
    public void c(boolean value) {
    }

    /** Shows or hides the Up arrow. */
    public void a(boolean showHomeAsUp) {
        bar.setDisplayHomeAsUpEnabled(showHomeAsUp);
    }

    /** Shows or hides the title. */
    public void b(boolean showTitle) {
        bar.setDisplayShowTitleEnabled(showTitle);
    }

    /** Sets the title. */
    public void a(CharSequence title) {
        bar.setTitle(title);
    }
}
