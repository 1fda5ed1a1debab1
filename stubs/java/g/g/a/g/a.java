// Stand-in for the click listener of an unidentified dialog library (obfuscated name g.g.a.g.a, real name
// unknown, so the name is kept): only what this app calls; not the vendor's code.
package g.g.a.g;

import g.g.a.d_2;

public interface a {

    /** A button of the dialog was pressed (the dialog is already dismissed). */
    void a(d_2 dialog);
}
