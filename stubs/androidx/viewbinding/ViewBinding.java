// Stand-in for androidx.viewbinding's ViewBinding (served only as an AAR): the called member.
package androidx.viewbinding;

import android.view.View;

import androidx.annotation.NonNull;

public interface ViewBinding {
    @NonNull
    View getRoot();
}
