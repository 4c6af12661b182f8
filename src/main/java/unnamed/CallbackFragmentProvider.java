package unnamed;

/** The app's shared constants (implemented by the classes that use them). */
public interface CallbackFragmentProvider {
}
