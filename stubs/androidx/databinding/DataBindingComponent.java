// Stand-in for androidx.databinding's DataBindingComponent (databinding-runtime is an AAR): type only.
package androidx.databinding;

public interface DataBindingComponent {
}
