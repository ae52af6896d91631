// Stand-in for the support library's ActionBar: only the members this app calls, wrapping
// android.app.ActionBar. a(), b() and c(boolean) keep their obfuscated letters: the tree does not
// show which members they are, and they have no visible effect.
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
    public void setDisplayHomeAsUpEnabled(boolean showHomeAsUp) {
        bar.setDisplayHomeAsUpEnabled(showHomeAsUp);
    }

    /** Shows or hides the title. */
    public void setDisplayShowTitleEnabled(boolean showTitle) {
        bar.setDisplayShowTitleEnabled(showTitle);
    }

    /** Sets the title. */
    public void setTitle(CharSequence title) {
        bar.setTitle(title);
    }
}
