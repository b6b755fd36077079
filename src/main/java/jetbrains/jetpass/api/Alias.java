package jetbrains.jetpass.api;

/**
 * A former id of an item, retired when the item was merged ("MERGE") or deleted ("DELETE").
 */
public interface Alias {
    String getId();

    String getAction();
}
