package jetbrains.jetpass.api;

/**
 * An item with a name.
 */
public interface NamedItem extends IdItem {
    String getName();
}
