package host;

import android.app.Activity;

/** The Flutter activity that the host example shows. */
public class HostActivity extends Activity {
}
