// Stand-in for androidx.viewbinding, which the registry doesn't serve: a binding's root view.
package androidx.viewbinding;

import android.view.View;

public interface ViewBinding {
    View getRoot();
}
