package android.databinding;

/**
 * The app's binding component, as data binding generates it: the app's bindings use no instance
 * binding adapters, so it declares none.
 */
public interface DataBindingComponent {
}
