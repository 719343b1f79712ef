// Stand-in for androidx.databinding's ViewDataBinding (databinding-runtime is an AAR): type only.
package androidx.databinding;

public abstract class ViewDataBinding {
}
