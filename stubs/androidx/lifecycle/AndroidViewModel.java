// Stand-in for androidx.lifecycle's AndroidViewModel (lifecycle-viewmodel is an AAR): the called constructor.
package androidx.lifecycle;

import android.app.Application;

public class AndroidViewModel {
    public AndroidViewModel(Application application) {
    }
}
