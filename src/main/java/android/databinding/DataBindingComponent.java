package android.databinding;

/**
 * The binding adapters the app's bindings may be given; the app's layouts use only the library's
 * static adapters, so it has none.
 */
public interface DataBindingComponent {
}
