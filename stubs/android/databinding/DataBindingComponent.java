package android.databinding;

/**
 * Stand-in for the data binding runtime's DataBindingComponent, which no registry serves. The
 * app's bindings declare no binding adapters, so it has no members; they are given null.
 */
public interface DataBindingComponent {
}
